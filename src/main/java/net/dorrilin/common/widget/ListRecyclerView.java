package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.R;

/**
 * A vertical list: a RecyclerView with a LinearLayoutManager, row taps reported to an
 * OnRecyclerViewItemSelectedListener, a divider below each row whose PLRecyclerViewHolder asks for
 * one (plain view holders always get one), and an optional empty view shown instead of the list
 * while the adapter is missing or has no rows.
 */
public class ListRecyclerView extends RecyclerView
{
	private final ItemSelectionHelper itemSelectionHelper;
	private View emptyView;

	/**
	 * Only changes that can alter the row count are watched.
	 */
	private final AdapterDataObserver emptyObserver = new AdapterDataObserver()
	{
		@Override
		public void onChanged()
		{
			updateEmptyView();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount)
		{
			updateEmptyView();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount)
		{
			updateEmptyView();
		}
	};

	public ListRecyclerView(Context context)
	{
		this(context, null);
	}

	public ListRecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ListRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setLayoutManager(new LinearLayoutManager(context));
		addItemDecoration(new DividerDecoration(context));
		itemSelectionHelper = new ItemSelectionHelper(this);
	}

	public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener)
	{
		itemSelectionHelper.setListener(listener);
	}

	/**
	 * The view shown, with this list hidden, while the adapter is missing or empty.
	 */
	public void setEmptyView(View emptyView)
	{
		this.emptyView = emptyView;
		updateEmptyView();
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		Adapter<?> oldAdapter = getAdapter();
		if (oldAdapter != null)
		{
			// The old adapter loses the observer so it no longer toggles the empty view.
			oldAdapter.unregisterAdapterDataObserver(emptyObserver);
		}

		super.setAdapter(adapter);

		if (adapter != null)
		{
			adapter.registerAdapterDataObserver(emptyObserver);
		}

		// Runs for a null adapter too, which counts as empty.
		updateEmptyView();
	}

	/**
	 * Scrolls so the row at position sits offset pixels below the top of the list. Without a
	 * LinearLayoutManager this only scrolls the row into view.
	 */
	public void scrollToPositionWithOffset(int position, int offset)
	{
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager)
		{
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
		}
		else
		{
			scrollToPosition(position);
		}
	}

	private void updateEmptyView()
	{
		if (emptyView == null)
		{
			return;
		}

		Adapter<?> adapter = getAdapter();
		boolean empty = adapter == null || adapter.getItemCount() == 0;

		// Both visibilities are set, so the empty view must not be a child of this list.
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Draws a one-line divider under each row that asks for one.
	 */
	private static class DividerDecoration extends ItemDecoration
	{
		private final Paint paint = new Paint();
		private final int height;

		DividerDecoration(Context context)
		{
			paint.setColor(ContextCompat.getColor(context, R.color.list_divider));
			paint.setStyle(Paint.Style.FILL);
			// At least 1 px, even when the dimension rounds to 0.
			height = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.list_divider_height));
		}

		private boolean shouldDecorate(RecyclerView parent, View child)
		{
			ViewHolder holder = parent.getChildViewHolder(child);
			if (holder instanceof PLRecyclerViewHolder)
			{
				return ((PLRecyclerViewHolder) holder).shouldDecorate();
			}

			// A row with no holder gets no divider; any other holder always gets one.
			return holder != null;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state)
		{
			// Reserves the divider's height below the row; onDraw paints into that gap.
			outRect.set(0, 0, 0, shouldDecorate(parent, view) ? height : 0);
		}

		@Override
		public void onDraw(Canvas canvas, RecyclerView parent, State state)
		{
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			for (int i = 0; i < parent.getChildCount(); i++)
			{
				View child = parent.getChildAt(i);
				if (!shouldDecorate(parent, child))
				{
					continue;
				}

				// RecyclerView.LayoutParams, which every child of a RecyclerView has.
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				// Adding translationY keeps the divider with its row during item animations.
				int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
				canvas.drawRect(left, top, right, top + height, paint);
			}
		}
	}
}
