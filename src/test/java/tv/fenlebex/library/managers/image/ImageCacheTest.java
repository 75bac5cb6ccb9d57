/*
 * Checks that ImageCache fetches a poster from the middleware that Core.login brings up, and that
 * a second request for the same image is delivered once, to the view-taking callback only. Each
 * test logs in first and keeps the session in a field, and the @After method closes it. Callbacks
 * do not return to the caller, so their results reach the test thread through atomic holders.
 * Core.waitFor polls those holders until the expected value appears.
 */
package tv.fenlebex.library.managers.image;

import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import android.widget.ImageView;

import tv.fenlebex.library.Core;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Native graphics: BitmapFactory then behaves as on a device (a default image that is a theme attribute decodes to null). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class ImageCacheTest {

    /**
     * JUnit makes a new test instance per method, so each test must assign this before logout
     * reads it.
     */
    private Core.Session session;

    @After
    public void logout() throws Exception {
        session.close();
    }

    @Test
    public void imagesAreLoadedFromTheMiddleware() throws Exception {
        session = Core.login();
        AtomicReference<BitmapDrawable> loaded = new AtomicReference<>();

        // No view is passed, and this test overrides only the one-argument onLoaded and waits on
        // it.
        ImageCache.getInstance().loadImage(session.middleware.base() + "/images/poster/p1.png", ImageType.POSTER, null,
                new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable drawable) {
                        loaded.set(drawable);
                    }
                });

        Core.waitFor(() -> loaded.get() != null);
        // A positive width shows that a real bitmap was decoded from the served file, which needs
        // the native graphics mode set on the class.
        assertTrue(loaded.get().getBitmap().getWidth() > 0);
    }

    @Test
    public void aCachedImageReachesTheViewCallbackOnce() throws Exception {
        session = Core.login();
        String url = session.middleware.base() + "/images/poster/p1.png";
        ImageView view = new ImageView(InitializationManager.getInstance().getContext());
        // The two counters tell the overloads apart: the one taking an ImageView bumps withView,
        // the other bumps withoutView.
        AtomicInteger withView = new AtomicInteger();
        AtomicInteger withoutView = new AtomicInteger();
        ImageCallback counting = new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable drawable) {
                withoutView.incrementAndGet();
            }

            @Override
            public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                withView.incrementAndGet();
            }
        };

        ImageCache.getInstance().loadImage(url, ImageType.POSTER, view, counting);
        // The first load has to finish before the second one for the second to be answered from
        // what the first fetched.
        Core.waitFor(() -> withView.get() > 0);

        // the second load finds the image in the cache
        withView.set(0);
        ImageCache.getInstance().loadImage(url, ImageType.POSTER, view, counting);
        Core.waitFor(() -> withView.get() > 0);
        // withView was reset before the second load, so this counts only its deliveries.
        // withoutView was never reset, so zero covers both loads.
        assertEquals(1, withView.get());
        assertEquals(0, withoutView.get());
    }
}
