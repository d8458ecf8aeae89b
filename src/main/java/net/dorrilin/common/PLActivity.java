package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;

/**
 * Base of the app's activities: takes its title from the "title" extra, reports the screen to
 * analytics, and cancels the background tasks it started when it is destroyed.
 */
public class PLActivity extends AppCompatActivity implements Organization.OrganizationsLoadedCallback
{
	/**
	 * Every access to tasks is made under this list's own lock.
	 */
	private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

	/** The options menu, once it is created. */
	protected Menu action_menu;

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
				// cancel(true) interrupts a running task. AsyncTask then calls onCancelled instead
				// of onPostExecute.
				task.cancel(true);
			}
			tasks.clear();
		}
		super.onDestroy();
	}

	/** The screen's name for analytics; the title unless a subclass names it otherwise. */
	protected String getAnalyticsViewTitle()
	{
		// A null title becomes the string "null".
		return String.valueOf(getTitle());
	}

	/**
	 * Loads the image at url in the background, scaled to width x height; the callback gets it on
	 * the main thread. The returned task lets a caller detach its callback again (cancelCallback)
	 * when its view is reused for another item.
	 */
	public PLUtil.LoadBitmapTask loadBitmap(String url, int width, int height, PLUtil.BitmapLoadedCallback callback)
	{
		// This task is not added to tasks, so onDestroy does not cancel it.
		PLUtil.LoadBitmapTask task = new PLUtil.LoadBitmapTask(url, width, height, callback);
		// The thread pool lets several loads run at once, instead of queueing on AsyncTask's
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onHomePressed();
			// Returning true consumes Up, so the superclass never handles it.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Up in the action bar: leaves the screen. */
	public void onHomePressed()
	{
		finish();
	}

	/** Organization.loadOrganizationsWithCompletion's answer, for the screens that ask for it. */
	@Override
	public void organizationsLoaded(List<Organization> organizations)
	{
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
