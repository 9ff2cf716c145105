/*
 * A RecyclerView that clears its adapter whenever it is detached from a window; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package us.belberen.canadamaps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context c) {
        super(c);
    }

    public DetachingRecyclerView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public DetachingRecyclerView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current item views, not just the adapter
        // reference.
        swapAdapter(null, true);

    }

}
