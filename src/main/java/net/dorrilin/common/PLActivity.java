package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities: takes its title from the "title" extra, reports the screen to
 * analytics, and cancels the background tasks it started when it is destroyed.
 */
public class PLActivity extends AppCompatActivity
{
	private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		if (PLUtil.validateString(title))
		{
			setTitle(title);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PLUtil.analyticsSendView(getAnalyticsViewTitle());
	}

	@Override
	protected void onDestroy()
	{
		synchronized (tasks)
		{
			for (AsyncTask<?, ?, ?> task : tasks)
			{
				task.cancel(true);
			}
			tasks.clear();
		}
		super.onDestroy();
	}

	/** The screen's name for analytics; the title unless a subclass names it otherwise. */
	protected String getAnalyticsViewTitle()
	{
		return String.valueOf(getTitle());
	}

	public void addTask(AsyncTask<?, ?, ?> task)
	{
		synchronized (tasks)
		{
			tasks.add(task);
		}
	}

	public void removeTask(AsyncTask<?, ?, ?> task)
	{
		synchronized (tasks)
		{
			tasks.remove(task);
		}
	}
}
