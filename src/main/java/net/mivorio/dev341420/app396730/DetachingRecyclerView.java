/*
 * A RecyclerView that removes its adapter every time it is detached from a window, so no adapter
 * stays attached to a view that is off screen.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views already shown, not only the
        // adapter reference.
        swapAdapter(null, true);
    }
}
