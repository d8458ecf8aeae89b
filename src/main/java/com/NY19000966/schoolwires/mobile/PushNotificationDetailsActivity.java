/*
 * Lists the app's notification channels with an on/off label and opens the system's settings page
 * for a tapped channel. onCreate installs one ChannelAdapter. onResume refills it from
 * NotificationManager each time the screen comes back, so changes made in the system settings
 * appear on return. A row's state combines the app-wide notification switch with the channel's own
 * importance. A tap reads the channel back from the adapter by its position to build the settings
 * intent.
 */
package com.NY19000966.schoolwires.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * The app's notification channels and whether each is on: the app may notify and the channel is
 * not silenced. Tapping a channel opens its page in the system settings, where it is changed.
 */
public class PushNotificationDetailsActivity extends PLRecyclerViewActivity {
    /**
     * Set once in onCreate, refilled in onResume and read by onItemSelected by row position.
     */
    private ChannelAdapter adapter;

    /**
     * Finds the two text views once per inflated row so binding only sets their text.
     */
    private static class ChannelViewHolder extends PLRecyclerViewHolder {
        final TextView name;
        final TextView state;

        ChannelViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.push_channel_name);
            state = itemView.findViewById(R.id.push_channel_state);
        }
    }

    private class ChannelAdapter extends PLRecyclerViewAdapter<NotificationChannel, ChannelViewHolder> {
        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.push_notification_channel_row, parent, false));
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            NotificationChannel channel = getRow(position);
            // The whole app being blocked wins over the channel: a channel with importance above
            // NONE still reads as off when the app's notifications are disabled.
            boolean on = NotificationManagerCompat.from(PushNotificationDetailsActivity.this).areNotificationsEnabled()
                    && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            holder.name.setText(channel.getName());
            holder.state.setText(on ? R.string.push_channel_on : R.string.push_channel_off);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.push_details_title);
        setEmptyText(R.string.push_details_none);

        adapter = new ChannelAdapter();
        setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again each time: the user may have changed them in the system settings.
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Clearing first stops the list from growing by a full copy of the channels on every
        // resume.
        adapter.clear();
        adapter.addAll(manager.getNotificationChannels());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        NotificationChannel channel = adapter.getRow(position);
        // The system page is chosen by package name and channel id, so both extras are put to open
        // this one channel.
        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channel.getId());
        startActivity(intent);
    }
}
