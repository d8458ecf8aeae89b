package com.NY19000966.schoolwires.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the stored inbox messages (in the inbox list's order), starting at the one whose
 * id is the extra "id". Each message shown is marked read, and one can be deleted, which closes
 * the screen. The result carries readIndices (positions in the message list of the messages read
 * here) and deletedIndex (the deleted message's position, -1 for none).
 */
public class MessageViewPager extends PLActivity implements ViewPager.OnPageChangeListener {

    private List<InboxMessage> messages = new ArrayList<>();
    private final ArrayList<Integer> readIndices = new ArrayList<>();
    private int deletedIndex = -1;

    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_view_pager);
        setTitle(R.string.inbox);

        pager = findViewById(R.id.message_view_pager);
        pager.addOnPageChangeListener(this);

        updateResult();
        addTask(PLUtil.executePooledAsyncTask(new LoadMessagesTask(getIntent().getIntExtra("id", 0))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, R.id.message_view_pager_delete, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.message_view_pager_delete && !messages.isEmpty()) {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.message_view_pager_delete_confirm)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteMessage(pager.getCurrentItem());
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        markRead(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    protected String getAnalyticsViewTitle() {
        return "Inbox - Message";
    }

    /**
     * Marks the message read here and on the server; anonymous messages are kept only on this
     * device, as in the inbox list.
     */
    private void markRead(int position) {
        InboxMessage message = messages.get(position);
        if (message.getRead()) {
            return;
        }

        message.setRead(true);
        DatabaseUtil.update(message);
        if (!message.getAnonymous()) {
            Api.InboxMessagesMarkAsRead(String.valueOf(message.getId()), VolleyListener.stringNoop);
        }

        readIndices.add(position);
        updateResult();
    }

    private void deleteMessage(int position) {
        InboxMessage message = messages.get(position);
        if (!message.getAnonymous()) {
            Api.InboxMessagesDelete(String.valueOf(message.getId()), VolleyListener.stringNoop);
        }
        DatabaseUtil.deleteInboxMessages(Collections.singleton(message.getId()));

        deletedIndex = position;
        updateResult();
        finish();
    }

    private void updateResult() {
        Intent result = new Intent();
        result.putIntegerArrayListExtra("readIndices", readIndices);
        result.putExtra("deletedIndex", deletedIndex);
        setResult(RESULT_OK, result);
    }

    private static int indexOf(List<InboxMessage> messages, int id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills a page with the message; the body is fetched from the server when it is not stored
     * yet, and the page is filled again when it arrives.
     */
    private void bindPage(View page, final InboxMessage message) {
        ((TextView) page.findViewById(R.id.message_subject)).setText(message.getSubject());
        ((TextView) page.findViewById(R.id.message_date)).setText(message.getDate() != null ? message.getDate().toString("MMM d' at 'h:mm aaa") : "");

        TextView body = page.findViewById(R.id.message_body);
        if (message.getContent() != null) {
            body.setText(HtmlCompat.fromHtml(message.getContent(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            body.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }

        body.setText(message.getPlainText());
        Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject messageJSON) {
                message.setContent(messageJSON.optString("message"));
                message.setPlainText(messageJSON.optString("plaintext"));
                message.setAudioLength(messageJSON.optDouble("audioLength", 0));
                message.setAttachments(messageJSON.optJSONArray("attachments"));
                DatabaseUtil.update(message);

                View shown = pager.findViewWithTag(message);
                if (shown != null) {
                    bindPage(shown, message);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                PLLog.error("Unable to load message " + message.getId(), error);
            }
        });
    }

    /**
     * Reads the stored messages. A message opened from a stream card may not be stored yet; then
     * the inbox is fetched and stored first.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, List<InboxMessage>> {
        private final int id;

        LoadMessagesTask(int id) {
            this.id = id;
        }

        @Override
        protected List<InboxMessage> doInBackground(Void... params) {
            List<InboxMessage> stored = DatabaseUtil.getInboxMessages();
            if (indexOf(stored, id) != -1) {
                return stored;
            }

            try {
                final JSONArray list = Api.InboxMessagesGet(new VolleyFuture<JSONArray>()).get();
                DatabaseUtil.executeTransactionBlock(db -> {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject inboxJSON = list.optJSONObject(i);
                        if (inboxJSON != null) {
                            CommunityDataUtil.insertInboxMessage(inboxJSON, db);
                        }
                    }
                    return null;
                });
            } catch (InterruptedException | ExecutionException e) {
                PLLog.error("Unable to load the inbox", e);
            }
            return DatabaseUtil.getInboxMessages();
        }

        @Override
        protected void onPostExecute(List<InboxMessage> result) {
            int index = indexOf(result, id);
            if (index == -1) {
                finish();
                return;
            }

            messages = result;
            pager.setAdapter(new MessagePagerAdapter());
            pager.setCurrentItem(index, false);
            markRead(index);
        }
    }

    private class MessagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            InboxMessage message = messages.get(position);
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.message_page, container, false);
            page.setTag(message);
            bindPage(page, message);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
