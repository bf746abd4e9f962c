/*
 * Picks a grid column count for a RecyclerView from the width it actually has, in landscape only.
 * The manager weakly holds the attached view, set on attach and cleared on detach, and recomputes
 * the span count on attach. If the view has no width yet, a one-shot global layout listener
 * recomputes once layout finishes.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Last value passed to setSpanCount, used as the starting count for computeSpanCount.
	 */
	protected int spanCount;
	/**
	 * Weak so the manager does not keep a detached RecyclerView alive; empty until attach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView view)
		{
			recyclerView = view;
			return;
		} // end constructor

		@Override
		public final void onGlobalLayout()
		{
			// Removing itself first makes the listener fire only once; the older removal method is
			// used below Jelly Bean.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
			return;
		} // end onGlobalLayout

	} // end class GlobalLayoutListener

	public ColumnGridLayoutManager(Context context, int desiredNumColumns)
	{
		super(context, desiredNumColumns);
		return;
	} // end constructor

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Stores the computed count, so the next computation starts from it.
		setSpanCount(computeSpanCount(spanCount));
		return;
	} // end onAttachedToWindow

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
		return;
	} // end onDetachedFromWindow

	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null)
		{
			return(spanCount);
		}
		if(recyclerView.getWidth() == 0)
		{
			// Not laid out yet; recompute once the layout is done.
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return(spanCount);
		}
		Context context = recyclerView.getContext();
		if(ScreenUtils.isLandscape(context))
		{
			// Example: screen 1920 wide and spanCount 4 give 480; a 1600-wide view gives 400 at 4
			// columns (delta 80) and 320 at 5 (delta 160), so the loop breaks and keeps 4.
			int desiredColumnWidth = ScreenUtils.getScreenWidth(context)/spanCount;
			int width = recyclerView.getWidth();
			int countSeek = 9;
			int finalColumnCount = spanCount;
			int finalDelta = Integer.MAX_VALUE;
			int previousDelta = Integer.MAX_VALUE;
			// Pick the column count whose width is closest to the desired column width.
			for(int i=0; i<countSeek; i++)
			{
				int tempColumnCount = spanCount + i;
				int columnWidth = width/tempColumnCount;
				int delta = Math.abs(columnWidth - desiredColumnWidth);
				if(delta < finalDelta)
				{
					finalDelta = delta;
					finalColumnCount = tempColumnCount;
				}
				else
				{
					// Once the delta grows past the previous one, the search stops early instead
					// of trying all nine counts.
					if(delta > previousDelta)
					{
						break;
					}
				}
				previousDelta = delta;
			}
			return(finalColumnCount);
		}
		else
		{
			// Portrait keeps the stored count unchanged.
			return(spanCount);
		}
	} // end computeSpanCount

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
		return;
	} // end setSpanCount

} // end class ColumnGridLayoutManager
