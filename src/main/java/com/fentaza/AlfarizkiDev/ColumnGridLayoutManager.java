/*
 * Sets the grid's column count from the width of the attached RecyclerView. On attach the span
 * count is recomputed. If the view has no width yet, a one-shot global layout listener repeats the
 * computation after layout. On tablets, the count chosen is the one whose column width comes
 * closest to the screen width divided by the current count; otherwise the count is left as it was.
 * The spanCount field mirrors every setSpanCount call, so each recomputation starts from the last
 * count applied.
 */
package com.fentaza.AlfarizkiDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	
	protected WeakReference<RecyclerView> recyclerViewRef = 
			new WeakReference<RecyclerView>(null);

	protected final int computeSpanCount(int initialSpanCount)
	{
		int computedSpanCount = initialSpanCount;
		
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null)
		{
			if (recyclerView.getWidth() == 0)
			{
				// Recycler view width is currently unknown (not set)
				// so update the number of columns in a global layout 
				// listener, instead.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
						new GlobalLayoutSpanUpdater(recyclerView));
			}
			else
			{
				// If the recycler view width has been set, use it to calculate 
				// column number
				Context context = recyclerView.getContext();
				if (ScreenUtils.isTablet(context))
				{
					int width = recyclerView.getWidth();
					int screenWidth = ScreenUtils.getScreenWidth(context);
					int minWidth = 
							screenWidth / initialSpanCount;
					int currentBestSpanCount = initialSpanCount;
					int currentBestDistance = Integer.MAX_VALUE;
					int prevDistance = Integer.MAX_VALUE;
					// Tries at most nine counts, from initialSpanCount up to initialSpanCount + 8,
					// and stops once the distance starts growing. For example, with screen 1200,
					// initial 3 and width 1000, the target is 400: span 3 gives 333 (distance 67),
					// span 4 gives 250 (distance 150), so the loop breaks and 3 is kept.
					for (int i = 0; i < 9; i++)
					{
						int span = initialSpanCount + i;
						int spanWidth = 
								width / span;
						int distance = Math.abs(spanWidth - minWidth);
						// Only a strictly smaller distance wins, so on a tie the smaller count is
						// kept.
						if (distance < currentBestDistance)
						{
							currentBestDistance = distance;
							currentBestSpanCount = span;
						}
						else
						{
							if (distance > prevDistance)
							{
								// No better possibilities to be found.
								break;
							}
						}
						
						prevDistance = distance;
					}
					computedSpanCount = currentBestSpanCount;
				}
			}
		}
		
		return computedSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// Clearing the reference means a later computeSpanCount call with no view returns its
		// input unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	public ColumnGridLayoutManager(Context context, int initialSpanCount)
	{
		super(context, initialSpanCount);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	protected final class GlobalLayoutSpanUpdater
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			RecyclerView recyclerView = this.recyclerView;
			
			// Remove the listener and assign the span count
			if (Build.VERSION.SDK_INT < 
					Build.VERSION_CODES.JELLY_BEAN)
			{
				// The listener is removed before recomputing so each registration fires only once.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// Reads the outer spanCount at layout time and applies the result through the view's
			// layout manager, which the cast requires to be a GridLayoutManager.
			int columns = 
					computeSpanCount(spanCount);
			((GridLayoutManager) this.recyclerView.getLayoutManager())
			    .setSpanCount(columns);
		}
		
		public GlobalLayoutSpanUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
	}
	
}
