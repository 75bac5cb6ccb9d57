/*
 * Full-screen dialog that runs a DVB channel scan for as long as its view exists. onCreateDialog
 * builds a full-screen window with no title, and onCreateView inflates and themes the layout with
 * zeroed counters and hooks the back key. onStart registers this fragment with the DVB manager
 * singleton and starts the scan, and onDestroyView unregisters it and stops the scan. showProgress
 * is the entry point and adds at most one instance to an activity's fragment manager, found by
 * tag.
 */
package tv.fenlebex.settings.progress;

import app.remote.keymap.RemoteKeyMap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import tv.fenlebex.library.managers.playback.ScanProgressListener;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.settings.views.dialogs.DialogCallbacks;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fasternet.stb.R;

/**
 * Progress Dialog Fragment
 * <p>
 * Full screen dialog that shows the scan progress and the number of channels found.
 */
public class ProgressDialogFragment extends DialogFragment implements ScanProgressListener {


    /**
     * The fully qualified class name serves as the fragment tag, so showProgress can find an
     * instance that is already shown.
     */
    public static final String TAG = ProgressDialogFragment.class.getName();



    private ThemedTextView progressText;

    private ThemedTextView channelsFoundText;

    private ThemedTextView channelsFoundNumber;

    private ProgressBar progressBar;

    private RelativeLayout container;

    /**
     * A BackAction that closes the dialog through dismissDialog.
     */
    private DialogCallbacks.BackAction backAction = () -> ProgressDialogFragment.this.dismissDialog();

    private int state;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private Handler handler;



    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public ProgressDialogFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_progress, container);

        // getDialog is non-null here because a DialogFragment creates its dialog in onCreateDialog
        // before it calls onCreateView.
        getDialog().setOnKeyListener(this::handleKey);

        this.container = view.findViewById(R.id.dialog_fragment_progress_container);

        channelsFoundText = view.findViewById(R.id.channels_found_text);
        channelsFoundNumber = view.findViewById(R.id.channels_found_number);
        progressText = view.findViewById(R.id.progress_text);
        progressBar = view.findViewById(R.id.progress_bar);

        // Each new view starts with the count and the progress at zero.
        channelsFoundNumber.setText(String.valueOf(0));
        progressText.setText("0%");
        progressBar.setProgress(0);

        applyTheme(view);

        handler = new Handler(Looper.getMainLooper());

        return view;
    }


    /**
     * Closes the dialog when the back key is pressed
     */
    private boolean handleKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // The raw code is translated with RemoteKeyMap before the comparison, so the back check
        // runs on the translated value.
        keyCode = RemoteKeyMap.translateKey(keyCode);

        // Acting only on the down event closes the dialog once per press, and returning true
        // consumes the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Resets state, registers this fragment as the scan listener of the DVB manager and
        // starts the scan.
        state = 0;

        // Registering before start means any progress the scan reports from its first moment
        // reaches this fragment.
        GenericDvbManager.getInstance().setListener(this);

        GenericDvbManager.getInstance().start();
    }


    /**
     * Apply theme for current dialog
     *
     * @param view root view
     */
    private void applyTheme(View view) {
        ThemeHelper.applyTheme(container, ThemeConfig.create()
                .setBackgroundResId(R.drawable.image_background));

        ThemeHelper.applyTheme(view, ThemeConfig.create().setBackgroundColorKey("color-deselected"));

        ThemeHelper.applyTheme(progressText, ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xxl)
                .setTextColorKey("color-text"));

        ThemeHelper.applyTheme(channelsFoundText, ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xxl)
                .setTextColorKey("color-text"));

        ThemeHelper.applyTheme(channelsFoundNumber, ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xxl)
                .setTextColorKey("color-text"));
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);

        // requestFeature has to run before any content is set on the window, which is why it
        // happens here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }


    /**
     * Show progress dialog if it is not shown yet
     *
     * @param activity current activity
     */
    public static void showProgress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Does nothing when a fragment with this tag already exists, so repeated calls do not
        // stack dialogs.
        if (fm.findFragmentByTag(TAG) == null) {
            ProgressDialogFragment progressDialog = new ProgressDialogFragment();

            progressDialog.show(fm, TAG);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the container background set in applyTheme, then stops the scan.
        ThemeHelper.setBackground(container, null);

        // The listener is cleared before stop so that scan callbacks no longer reach a fragment
        // whose views are gone.
        GenericDvbManager.getInstance().setListener(null);

        GenericDvbManager.getInstance().stop();
    }


    private void dismissDialog() {
        dismiss();
    }
}
