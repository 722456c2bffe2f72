package com.ObviLix.sansinternet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, on tablets, raises the column count so each column's width stays close
 * to the column width used in portrait.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Has no initializer because an initializer would run after the super constructor and
	 * overwrite the value that setSpanCount stored during construction.
	 */
	protected int spanCount;

	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<>(null);

	/**
	 * One-shot listener that applies the computed span count once the RecyclerView has a width.
	 */
	protected final class SpanCountUpdater
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Removes itself first, so the relayout triggered by setSpanCount does not call it
			// again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)recyclerView.getLayoutManager())
					.setSpanCount(computeSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns defaultSpanCount when the view is detached or has no width yet. In the zero-width
	 * case it retries after the next layout. defaultSpanCount must be at least 1.
	 */
	protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultSpanCount; // not attached
		} else if (recyclerView.getWidth() == 0) {
			// need to wait until the recyclerView gets width set
			SpanCountUpdater spanCountUpdater =
					new SpanCountUpdater(recyclerView);
			ViewTreeObserver viewTree =
					recyclerView.getViewTreeObserver();
			viewTree.addOnGlobalLayoutListener(spanCountUpdater);
			return defaultSpanCount;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.isTablet(context)) {
			// Tablet.  Pick a column count between defaultSpanCount and
			// defaultSpanCount + 8 whose column width best conforms to the
			// portrait column width from ScreenUtils.getPortraitWidth
			int recyclerViewWidth = recyclerView.getWidth();
			// Example: with a portrait width of 1200 and a default of 3, the target is 400. A
			// width of 2000 then gives diffs of 266, 100, 0 and 67 for 3 to 6 columns, and the
			// result is 5.
			final int portraitThumbWidth =
					ScreenUtils.getPortraitWidth(context) / defaultSpanCount;
			int returnCol = defaultSpanCount;
			int minDiff = Integer.MAX_VALUE;
			// Starts at MAX_VALUE so the first iteration can never break.
			int prevDiff = minDiff;
			// Tries defaultSpanCount through defaultSpanCount + 8 and never returns fewer than the
			// default.
			for (int i = 0;i < 9;i++) {
				int colCount = defaultSpanCount + i;
				int thumbWidth = recyclerViewWidth / colCount;
				int diff = Math.abs(thumbWidth - portraitThumbWidth);
				if (diff < minDiff) {
					// always use the colCount with the minimum difference
					returnCol = colCount;
					minDiff = diff;
				} else if (diff > prevDiff) {
					// once it starts getting worse, stop looking
					break;
				}
				prevDiff = diff;
			}

			return returnCol;
		} else {
			// Phone.  Keep the default column count.
			return defaultSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		// Held weakly so this manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<>(recyclerView);

		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);

		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		// The first count, the one given to the constructor, is kept as the default that later
		// recomputations start from, so repeated attaches don't raise it further.
		if (this.spanCount == 0)
			this.spanCount = spanCount;
	}
}
