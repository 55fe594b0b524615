/*
 * Grid layout manager that, once attached to a RecyclerView, may raise the span count so each
 * column's width comes as close as possible to a preferred width from DisplayUtils. The requested
 * count is kept in spanCount, and every recalculation starts from it, while the widened value goes
 * only to the superclass. If the view has no width yet, the calculation waits for a one-shot
 * global layout listener.
 */
package com.talrotix.orabisamuliharda;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak, so the layout manager does not keep a view alive; it is reset to an empty reference on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spans) {
		super(context, spans);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps its own copy of the count that was set, because calculateSpanCount starts from it.
		// The widened count is applied through super.setSpanCount and leaves this copy alone.
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Attach is the first point where a view, and so a width, is available.
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Returns spans unchanged when there is no view, when adaptive columns are off, or while the
	 * width is 0; in that last case a listener retries after layout. The result is never below
	 * spans.
	 */
	protected final int calculateSpanCount(int spans) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spans;
		}
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerViewSpanListener(recyclerView));
			return spans;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.useAdaptiveColumns(context)) {
			int width = recyclerView.getWidth();
			// Example: a columns width of 1200 with spans 2 gives colWidth 600. In an 1800-wide
			// view, 2 spans give 900 (diff 300), 3 give 600 (diff 0, best) and 4 give 450 (diff
			// 150, worse than the last), so 3 is returned.
			int colWidth = DisplayUtils.getColumnsWidth(context) / spans;
			int bestSpanCount = spans;
			int bestWidthDiff = Integer.MAX_VALUE;
			int prevWidthDiff = Integer.MAX_VALUE;
			// Try up to 9 span counts from the given one on and keep the one whose
			// column width is closest to the preferred one; stop once it gets worse.
			for (int i = 0; i < 9; i++) {
				int newSpanCount = spans + i;
				int newWidthDiff = Math.abs(width / newSpanCount - colWidth);
				if (newWidthDiff < bestWidthDiff) {
					bestSpanCount = newSpanCount;
					bestWidthDiff = newWidthDiff;
				} else if (newWidthDiff > prevWidthDiff) {
					return bestSpanCount;
				}
				prevWidthDiff = newWidthDiff;
			}
			return bestSpanCount;
		}
		return spans;
	}

	protected final class RecyclerViewSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public RecyclerViewSpanListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs once per registration; the older method
			// name is needed below Jelly Bean.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
