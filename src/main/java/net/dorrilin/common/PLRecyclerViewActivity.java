package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * An activity showing one list (layout pl_recycler_view): the list, an empty text shown while the
 * list has no rows, and a loading overlay. Row taps arrive at onItemSelected. A "logo" extra (a
 * drawable resource) is shown as the action bar's logo.
 */
public abstract class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener
{
	protected ListRecyclerView listView;
	private TextView emptyView;
	private View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pl_recycler_view);

		listView = findViewById(android.R.id.list);
		emptyView = findViewById(android.R.id.empty);
		loadingView = findViewById(R.id.pl_recycler_view_loading);

		listView.setEmptyView(emptyView);
		listView.setOnItemSelectedListener(this);

		int logo = getIntent().getIntExtra("logo", 0);
		ActionBar actionBar = getSupportActionBar();
		if (logo != 0 && actionBar != null)
		{
			actionBar.setLogo(logo);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
		}
	}

	public RecyclerView.Adapter<?> getAdapter()
	{
		return listView.getAdapter();
	}

	public void setAdapter(RecyclerView.Adapter<?> adapter)
	{
		listView.setAdapter(adapter);
	}

	/**
	 * Covers the list with the loading overlay, or takes the overlay away.
	 */
	public void showLoading(boolean loading)
	{
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * The text shown while the list has no rows.
	 */
	public void setEmptyText(CharSequence text)
	{
		emptyView.setText(text);
	}

	public void setEmptyText(int resId)
	{
		setEmptyText(getText(resId));
	}

	/**
	 * Replaces the list with the message: the adapter is removed and the message shown as the
	 * empty text.
	 */
	public void showError(CharSequence message)
	{
		listView.setAdapter(null);
		setEmptyText(message);
	}
}
