package tv.fenlebex.library.managers.media.api.mediaplayer;

import android.view.View;
import android.view.ViewGroup;

/**
 * Interface methods are implicitly public and abstract, so the modifiers here change nothing.
 */
public abstract interface PlayerSurface {

    /**
     * Show surface
     */
    public abstract void show();

    /**
     * Hide surface
     */
    public abstract void hide();

    /**
     * Get PlayerSurface view
     */
    public abstract View getView();

    /**
     * Set PlayerSurface dimensions
     */
    public abstract void setDimensions(int width, int height);

    /**
     * Set PlayerSurface LayoutParams
     */
    public abstract void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    /**
     * Set PlayerSurface margins
     */
    public abstract void setMargins(int left, int top, int right, int bottom);

    /**
     * Set whether the PlayerSurface view is focusable.
     */
    public abstract void setViewFocusable(boolean isFocusable);
}
