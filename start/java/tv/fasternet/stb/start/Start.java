package tv.fasternet.stb.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. Android is the app's host; here Robolectric is.
 * Starts the stand-in middleware from stubs/ (when it is in the build) on 127.0.0.1, builds the
 * manifest's launcher activity under the manifest's Application, keeps the main looper running,
 * follows each activity the app starts, delivers the keys of -Dkeys one by one to the window in
 * front, and after each step prints what is on screen and writes target/screens/stepN.png.
 *
 * -Dkeys="text:127.0.0.1 DPAD_DOWN text:8080 DPAD_CENTER": KEYCODE_ names without the prefix,
 * text:WORD, which is typed into the focused text field, or ime, the keyboard's Done on that field.
 * While it settles, the main looper's clock runs with the real time, as a device's does.
 * -Dmodel=NAME sets the device's model (Build.MODEL), which picks the remote's key map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private Activity front;
    private int step;
    private int toasts;
    private final Set<SurfaceView> surfaces = new HashSet<>();

    private String launcher;
    private int rebooted;

    @Test
    public void start() throws Exception {
        startMiddleware();
        String model = System.getProperty("model");
        if (model != null) {
            ShadowBuild.setModel(model);
        }
        // the host's media player plays any stream (a minute long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        installProviders();
        launcher = launcherActivity();
        Class<?> launcherClass;
        try {
            launcherClass = Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity " + launcher + " is not in the build yet.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, launcher);
        front = (Activity) Robolectric.buildActivity(launcherClass.asSubclass(Activity.class), intent).setup().get();
        settle();
        show("start");
        String keys = System.getProperty("keys", "").trim();
        if (keys.isEmpty()) {
            return;
        }
        for (String key : keys.split("\\s+")) {
            deliver(key);
            settle();
            show(key);
        }
    }

    /** Starts stubs' middleware through reflection, so that the start runs before stubs/ exist. */
    private void startMiddleware() {
        try {
            Class<?> server = Class.forName("stubs.middleware.Middleware");
            Object address = server.getMethod("startForRun").invoke(null);
            System.out.println("Stand-in middleware: " + address);
        } catch (ClassNotFoundException e) {
            System.out.println("Stand-in middleware: not in the build yet");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String manifest() throws Exception {
        return new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** Creates the manifest's content providers, as the host does when the app's process starts. */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        Matcher m = Pattern.compile("<provider\\s+android:name=\"([^\"]+)\"\\s+android:authorities=\"([^\"]+)\"([^>]*)>").matcher(manifest());
        while (m.find()) {
            ProviderInfo info = new ProviderInfo();
            info.authority = m.group(2);
            info.grantUriPermissions = m.group(3).contains("android:grantUriPermissions=\"true\"");
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(m.group(1))).create(info);
        }
    }

    private static String launcherActivity() throws Exception {
        String manifest = manifest();
        Matcher m = Pattern.compile("<activity\\s+android:name=\"([^\"]+)\"((?:(?!</activity>).)*?)android.intent.category.LAUNCHER",
                Pattern.DOTALL).matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return m.group(1);
    }

    /**
     * Runs the main looper, its clock moving on with the real time that passes, and lets the app's
     * background work finish; follows started activities.
     */
    private void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + Long.getLong("settleMillis", 8000);
        long clock = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
            makeSurfaces(front.getWindow().getDecorView());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                busy = true;
                follow(next);
            }
            // a box that reboots starts the launcher activity again
            int reboots = shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).getTimesRebooted();
            if (reboots > rebooted) {
                rebooted = reboots;
                busy = true;
                System.out.println("The box reboots");
                follow(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), launcher));
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** As Android does for a shown SurfaceView, makes its surface once (Robolectric makes none). */
    private void makeSurfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && surfaces.add((SurfaceView) v)) {
            ShadowSurfaceView shadow = Shadow.extract(v);
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(shadow.getFakeSurfaceHolder());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                makeSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private void follow(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("Started outside the app: " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Starting " + cls.getName());
            front = Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            System.out.println("Started " + intent.getComponent().getClassName() + ", which is not in the build yet: " + intent);
        }
    }

    private void deliver(String key) {
        System.out.println("> " + key);
        Window window = frontWindow();
        if (key.startsWith("text:")) {
            View focus = field(window);
            if (focus instanceof EditText) {
                // As a keyboard types: at the cursor, which then stands after the text.
                Editable text = ((EditText) focus).getText();
                text.insert(Math.max(0, Selection.getSelectionEnd(text)), key.substring(5));
            } else if (focus instanceof TextView) {
                ((TextView) focus).append(key.substring(5));
            } else {
                System.out.println("No text field has focus: " + focus);
            }
            return;
        }
        if (key.equals("ime")) {
            View focus = field(window);
            if (focus instanceof TextView) {
                ((TextView) focus).onEditorAction(EditorInfo.IME_ACTION_DONE);
            } else {
                System.out.println("No text field has focus: " + focus);
            }
            return;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + key);
        }
        press(window, code);
    }

    /** The view the keyboard types into: the focused view inside a row that reports itself focused. */
    public static View field(Window window) {
        View focus = window.getCurrentFocus();
        while (focus instanceof ViewGroup && ((ViewGroup) focus).getFocusedChild() != null) {
            focus = ((ViewGroup) focus).getFocusedChild();
        }
        return focus;
    }

    /** Presses the key in the window; the tests press keys as the start does. */
    public static void press(Window window, int code) {
        // As the window's root does: the key goes through the activity or dialog to the focused
        // view, and a direction key that nobody handled moves the focus.
        View decor = window.getDecorView();
        leaveTouchMode(decor);
        boolean handled = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = focusDirection(code);
        if (!handled && direction != 0) {
            View focus = window.getCurrentFocus();
            View next = focus != null ? focus.focusSearch(direction) : null;
            if (next != null) {
                next.requestFocus(direction);
            } else if (focus == null) {
                decor.restoreDefaultFocus();
            }
        }
    }

    /** A key takes the window out of touch mode, as its root does, so buttons can take the focus. */
    public static void leaveTouchMode(View decor) {
        try {
            Object root = decor.getViewRootImpl();
            Method local = root.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
            local.setAccessible(true);
            local.invoke(root, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int focusDirection(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            case KeyEvent.KEYCODE_TAB: return View.FOCUS_FORWARD;
            default: return 0;
        }
    }

    private Window frontWindow() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            return dialog.getWindow();
        }
        return front.getWindow();
    }

    /** The dialog in front: the last shown that still shows (closing one uncovers the one below). */
    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void show(String label) throws Exception {
        step++;
        System.out.println("== step " + step + " (" + label + "): " + (front == null ? "no activity" : front.getClass().getName())
                + (front != null && front.isFinishing() ? " (finishing)" : ""));
        if (front == null) {
            return;
        }
        if (front instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) front).getSupportFragmentManager().getFragments()) {
                System.out.println("   fragment: " + f.getClass().getName() + (f.isVisible() ? "" : " (hidden)"));
            }
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("   dialog: " + dialog.getClass().getName());
            printTexts(dialog.getWindow().getDecorView());
        }
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        printTexts(front.getWindow().getDecorView());
        View focus = frontWindow().getCurrentFocus();
        System.out.println("   focus: " + (focus == null ? "none" : describe(focus)));
        screenshot(frontWindow().getDecorView());
    }

    private static void printTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String t : texts) {
            System.out.println("   text: " + t);
        }
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static String describe(View v) {
        String id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId());
        return v.getClass().getSimpleName() + id;
    }

    private void screenshot(View root) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // as the window draws a frame: at the current frame time, so a view's animation is drawn where it is now
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, "step" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file);
    }
}
