package net.dorrilin.common.reach;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class ReachUtils {
    private static IBadgeCount mBadgeCount;
    private static IRefreshHomeScreen mRefreshHomeScreen;
    private static CheckBadgeCountTask loadBadgeCountTask;

    @SuppressLint("DefaultLocale")
    public static String getCookie() {
        String cookie = String.format("{'Cookie' : 'Authorization=%s" +
                        ";bbdomain=https://reach-server.example/" +
                        ";SameSite=None;Secure;'}",
                PLUtil.getAuthToken());
        return cookie;
    }

    @SuppressLint("DefaultLocale")
    public static String getTwoWayCommsWebUrl(String baseUrl) {
        String urlString = String.format("%sLogin?" +
                        "personID=%s&" +
                        "personName=%s&" +
                        "orgName=%s&" +
                        "bbdomain=https://%s/&" +
                        "authorization=%s&" +
                        "personRole=%s&" +
                        "isMobile=true",
                baseUrl,
                PLUtil.getMyAccountID(),
                Uri.encode(PLUtil.getLoginID()),
                Uri.encode(PLUtil.getOrgName()),
                PLUtil.getVirtualHost(),
                PLUtil.getAuthToken(),
                "None");

        // The names are encoded above; encode any other whitespace as %20.
        urlString = urlString.replaceAll("\\s", "%20");

        return urlString;
    }

    public static void checkBadgeCount() {
        if (!PLUtil.isNetworkOn() || !PLUtil.isLoggedIn() || !PLUtil.validateString(PLUtil.getReachDomainUrl())) {
            return;
        }
        PLUtil.setBadgeCountUpdate(true);

        if (loadBadgeCountTask == null ||
                loadBadgeCountTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadBadgeCountTask = new CheckBadgeCountTask();
            PLUtil.executeSerialAsyncTask(loadBadgeCountTask);
        }
    }

    public static void setBadgeCount(IBadgeCount badgeCount) {
        mBadgeCount = badgeCount;
    }

    public static void setHomeScreen(IRefreshHomeScreen homeScreen) {
        mRefreshHomeScreen = homeScreen;
    }

    public static void callRefresh() {
        mRefreshHomeScreen.refreshHomeScreen();
    }

    protected static class CheckBadgeCountTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            return Api.getBadgeCount(String.valueOf(PLUtil.getMyAccountID()), new VolleyFuture<>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    PLUtil.setReachBadgeCount(result.getJSONObject("body").getInt("unreadCount"));
                    if (mBadgeCount != null) {
                        mBadgeCount.setBadgeCountToHomeScreen();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            PLUtil.setBadgeCountUpdate(false);
        }
    }


    public interface IBadgeCount {
        void setBadgeCountToHomeScreen();
    }

    public interface IRefreshHomeScreen {
        void refreshHomeScreen();
    }
}
