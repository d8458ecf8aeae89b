package net.dorrilin.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * A fragment showing one list (layout pl_recycler_view): the list, an empty text shown while the
 * list has no rows, and a loading overlay. Row taps arrive at onItemSelected, and the fragment
 * has an options menu. setAdapter, setEmptyText and showLoading may be called before the view
 * exists (the values are applied when it is created) and from any thread.
 */
public abstract class PLRecyclerViewFragment extends Fragment implements OnRecyclerViewItemSelectedListener
{
	protected ListRecyclerView listView;
	private TextView emptyView;
	private View loadingView;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private RecyclerView.Adapter<?> adapter;
	private CharSequence emptyText;
	private boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.pl_recycler_view, container, false);

		listView = view.findViewById(android.R.id.list);
		emptyView = view.findViewById(android.R.id.empty);
		loadingView = view.findViewById(R.id.pl_recycler_view_loading);

		listView.setEmptyView(emptyView);
		listView.setOnItemSelectedListener(this);
		updateViews();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		if (listView != null)
		{
			listView.setAdapter(null);
		}

		listView = null;
		emptyView = null;
		loadingView = null;

		super.onDestroyView();
	}

	public void setAdapter(RecyclerView.Adapter<?> adapter)
	{
		this.adapter = adapter;
		runOnMainThread(this::updateViews);
	}

	/**
	 * Covers the list with the loading overlay, or takes the overlay away.
	 */
	public void showLoading(boolean loading)
	{
		this.loading = loading;
		runOnMainThread(this::updateViews);
	}

	/**
	 * The text shown while the list has no rows.
	 */
	public void setEmptyText(CharSequence text)
	{
		this.emptyText = text;
		runOnMainThread(this::updateViews);
	}

	private void runOnMainThread(Runnable runnable)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			mainHandler.post(runnable);
		}
	}

	/**
	 * Puts the stored adapter, empty text and loading state on the views, if they exist.
	 */
	private void updateViews()
	{
		if (listView == null)
		{
			return;
		}

		if (listView.getAdapter() != adapter)
		{
			listView.setAdapter(adapter);
		}

		emptyView.setText(emptyText);
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
