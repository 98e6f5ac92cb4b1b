package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that adjusts its span count to the width of the
 * attached {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive. It is
     * empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    /** The count given at construction, the base that each width is measured against. */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
        this.initialSpanCount = initialSpanCount;
    }

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		// Re-computes the span count from the initial one, adjusted to the width when it is known.
		setSpanCount(computeSpanCount(initialSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

    @Override
    public void setSpanCount(int spanCount) {
        // Keep track of the last span count set. A re-attach computes it again from the
        // initial count.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Width not known yet - listen for layout and update the span
            // count again.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return initialSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ThemeUtils.useAdaptiveColumns(context)) {
                int width = recyclerView.getWidth();
                int columnsWidth = ThemeUtils.getColumnsWidth(context);
                // Picks the count whose column width is closest to columnsWidth /
                // initialSpanCount. Example: columnsWidth 600 and initial 2 give a target of 300.
                // With width 1080, counts 2 to 5 give widths 540, 360, 270 and 216 (diffs 240, 60,
                // 30, 84), so the result is 4.
                int targetWidth = columnsWidth / initialSpanCount;
                int bestSpanCount = initialSpanCount;
                int bestDiff = Integer.MAX_VALUE;
                // It tries at most 9 counts and never returns fewer than initialSpanCount.
                for (int rollingSpanCount = initialSpanCount; rollingSpanCount < initialSpanCount + 9; rollingSpanCount++) {
                    int columnWidth = width / rollingSpanCount;
                    int diff = Math.abs(columnWidth-targetWidth);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestSpanCount = rollingSpanCount;
                    } else if (diff > bestDiff) {
                        // The difference falls and then rises as the count grows, so the first
                        // increase ends the search.
                        break;
                    }
                }
                return bestSpanCount;
            } else {
                return initialSpanCount;
            }
        }
    }

    protected final class GlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so each registration runs only once.
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The RecyclerView's layout manager must be a GridLayoutManager, or this cast throws.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
