/*
 * Gives ChooseDistrictBase this app's rules. Login is required when it is forced or when public
 * information is off, and going to login opens Login. Going home passes the chosen host name and
 * the current auth token to SdkUtil, then opens BottomBarActivity.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;

import net.dorrilin.common.ChooseDistrictBase;
import net.dorrilin.rewrite.util.SdkUtil;

public class ChooseDistrict extends ChooseDistrictBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Boolean organizationRequiresLogin()
    {
        return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToLogin()
    {
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomescreen(String hostName)
    {
        // Host and token are set before BottomBarActivity starts.
        SdkUtil.INSTANCE.setHostName(hostName);
        SdkUtil.INSTANCE.setLoginToken(PLUtil.getAuthToken());
        startActivity(new Intent(this, BottomBarActivity.class));
    }
}
