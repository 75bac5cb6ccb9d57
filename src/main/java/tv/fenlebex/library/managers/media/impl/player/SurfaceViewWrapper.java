/*
 * Supplies a plain SurfaceView, created from the given context in the constructor, as the player
 * view, and ignores display mode requests.
 */
package tv.fenlebex.library.managers.media.impl.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewProvider;

public class SurfaceViewWrapper implements PlayerViewProvider {

    private SurfaceView surfaceView;

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void setDisplayMode(int displayMode) {
    }

    public SurfaceViewWrapper(Context ctx) {
        surfaceView = new SurfaceView(ctx);
    }

}
