package tv.fenlebex.video.layouts.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.fenlebex.utils.DeviceUtils;

/**
 * Adds spacing after each item, on the side that follows the layout direction.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Only the trailing side gets spacing, so the last item also keeps a gap after it and the
     * first item has none before it.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (DeviceUtils.isRtl())
            outRect.left = spacing;
        else
            outRect.right = spacing;
    }
}
