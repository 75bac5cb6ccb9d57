/*
 * Overlay that checks whether some content may be flung, looks up cast devices and passes them to
 * a FlingView drawn around a point, or else shows a toast and closes. startFling verifies playback
 * in the background and, if it is allowed, calls showFlingAt at the overlay's centre. showFlingAt
 * places a loading label and a progress circle at the point and runs the device lookup. A
 * touch-down or the back key dismisses the overlay, which cancels a lookup still in progress.
 * Views and localized messages are set in onFinishInflate, which must have run before any of this.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class FlingLayerLayout extends RelativeLayout {

    /* GUI */

    private FlingView flingView;
    private ProgressBar progressBar;
    private ThemedTextView loadingText;

    /* Helpers */

    private BackgroundTask<DeviceLookupResult> currentTask;
    private Handler mainHandler;

    /* Fields */

    private int touchRadius;
    /**
     * Start empty and are filled from localization in onFinishInflate.
     */
    private String noDevicesMessage = "";
    private String notPossibleMessage = "";

    /* Constructors */

    public FlingLayerLayout(Context context) {
        super(context);
    }

    public FlingLayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingLayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainHandler = new Handler(Looper.getMainLooper());

        touchRadius = getContext().getResources()
            .getDimensionPixelSize(R.dimen.fling_touch_circle_radius);

        flingView = findViewById(R.id.fling_view);
        progressBar = findViewById(R.id.fling_progress);
        loadingText = findViewById(R.id.fling_text);

        setBackgroundColor(ThemeHelper.resolveColor("fling-overlay-background-color"));
        ThemeHelper.applyTheme(loadingText, ThemeConfig.create()
            .setTextSizeResId(R.dimen.font_size_l)
            .setTextFromKey(TextKey.BEETV_FLING_LOADING_TEXT)
            .setTextColorKey("color-text"));

        // A radius of 40 px, for example, gives an 80 by 80 px progress bar.
        RelativeLayout.LayoutParams progressParams = (LayoutParams) progressBar.getLayoutParams();
        progressParams.width = touchRadius * 2;
        progressParams.height = touchRadius * 2;
        progressBar.setLayoutParams(progressParams);

        noDevicesMessage =
            LocalizationManager.getInstance().get(TextKey.BEETV_FLING_NO_DEVICES_TEXT, String.class);
        notPossibleMessage = LocalizationManager.getInstance().get(
            TextKey.BEETV_FLING_OF_CONTENT_NOT_POSSIBLE_TEXT,
            String.class);
    }

    /**
     * The task returns true when verifyPlayback throws one of the four listed refusals and false
     * when it passes, so true means flinging is not possible. Any other exception reaches
     * onFailure, which gives the same toast and dismissal.
     */
    public void startFling(final FlingContentProvider provider) {
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                try {
                    ContentOptionsProvider.getInstance().verifyPlayback(
                        new ContentRequest(provider.getFlingContentInfo().contentId,
                            provider.getFlingContentInfo().contentType));
                    return false;
                } catch (ContentNotPurchasedException | ContentParentallyLockedException | ProgramBarredException | PlayoutOnMobileNetworkException e) {
                    return true;
                }
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!result) {
                    showFlingAt(getWidth() / 2, getHeight() / 2, provider);
                } else {
                    ToastHelper.showToast(getContext(), notPossibleMessage);
                    dismiss();
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                Logger.error("FlingLayerLayout", error);
                ToastHelper.showToast(getContext(), notPossibleMessage);
                dismiss();
            }
        }).execute();
    }

    public void showFlingAt(final int x, final int y, final FlingContentProvider provider) {

        if (DeviceUtils.isUnsupportedBuild()) {
            Logger.error("FlingLayerLayout", "Trying to show Fling view on STB, should not happen!");
            return;
        }

        flingView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        // The label is centred on x and its top set at y - 2 * radius: with radius 40 and y 500
        // that is 420, while the circle spans 460 to 540.
        loadingText.setX(x - (loadingText.getWidth() / 2));
        loadingText.setY(y - (2 * touchRadius));
        loadingText.setVisibility(View.VISIBLE);

        progressBar.setX(x - touchRadius);
        progressBar.setY(y - touchRadius);
        progressBar.setVisibility(View.VISIBLE);

        currentTask = new BackgroundTask<>(new Task<DeviceLookupResult>() {
            @Override
            public DeviceLookupResult run() throws Exception {
                int deviceTypeMask = CastManager.getInstance().getSupportedDeviceTypes();
                // A device type mask of 0 means no device type may be flung to. It is reported as
                // a failed lookup, not as an empty list.
                return deviceTypeMask != 0 ? DeviceLookupResult.withDevices(
                    DeviceManagerImpl.getInstance().getDevices(deviceTypeMask)) : DeviceLookupResult.failed();
            }
        }, new RestCallback<DeviceLookupResult>() {
            @Override
            public void onSuccess(final DeviceLookupResult result) {
                clearCallbacks();
                if (!result.success) {
                    ToastHelper.showToast(getContext(), notPossibleMessage);
                    dismiss();
                } else if (result.devices != null && result.devices.size() > 0) {
                    flingView.showDevices(x, y, result.devices, provider);
                } else {
                    ToastHelper.showToast(getContext(), noDevicesMessage);
                    dismiss();
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                // A thrown lookup error is reported as no devices, not as not possible.
                clearCallbacks();
                ToastHelper.showToast(getContext(), noDevicesMessage);
                dismiss();
            }
        });
        currentTask.execute();
    }

    /**
     * Removes every pending callback and message on the main handler and hides the loading views,
     * while the overlay itself stays visible for the device view.
     */
    private void clearCallbacks() {
        mainHandler.removeCallbacksAndMessages(null);
        loadingText.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down that reaches the overlay closes it; other actions are not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
            return true;
        }
        return false;
    }

    public void dismiss() {
        hideProgressBar();
        // Only a task that exists, has not been cancelled and has not finished is cancelled, and
        // cancel is passed false.
        if (currentTask != null && !currentTask.isCancelled() && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            currentTask.cancel(false);
        }
        loadingText.setVisibility(GONE);
        setVisibility(GONE);
    }

    public void moveProgressBar(int x, int y) {
        // Returns early if onFinishInflate has not yet set the view; otherwise centres the circle
        // on x, y.
        if (progressBar == null) {
            return;
        }
        progressBar.setX(x - touchRadius);
        progressBar.setY(y - touchRadius);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(GONE);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the overlay and is consumed; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }
}
