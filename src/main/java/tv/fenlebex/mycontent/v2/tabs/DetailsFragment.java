/*
 * Full-screen dialog that lists the recordings of one collection through a details presenter
 * fragment and routes remote D-pad keys to that list. The caller supplies the collection, theme,
 * localization and action listener through newInstance. The presenter is built from them once the
 * view exists and placed in the child container. Any parental lock change closes the dialog.
 */
package tv.fenlebex.mycontent.v2.tabs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider;
import tv.fenlebex.android.mycontent.module.lib.MyContentActions;
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider;
import tv.fenlebex.android.mycontent.module.lib.contract.DetailsContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract;
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;
import tv.fenlebex.android.mycontent.module.presentation.DetailsPresenterFactory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractParentalLockDialogFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class DetailsFragment extends AbstractParentalLockDialogFragment {
    private DetailsContract.DetailsView presenter;
    private RecordingCollection content;
    private ThemeProvider themeProvider;
    private LocalizationProvider localization;
    private MyContentActions listener;

    /**
     * Use this factory rather than the constructor, because the presenter needs all four values.
     */
    public static DetailsFragment newInstance(RecordingCollection content, ThemeProvider provider,
                                              LocalizationProvider localizationProvider, MyContentActions myContentActions) {
        DetailsFragment fragment = new DetailsFragment();
        fragment.content = content;
        fragment.themeProvider = provider;
        fragment.localization = localizationProvider;
        fragment.listener = myContentActions;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_content_v2_details, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window feature must be requested before the dialog content is set, and that happens
        // later, so it is done here.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
        // Key events are intercepted at the dialog level and offered to the list before the
        // dialog's default handling.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> onKey(dialog1, keyCode, event));
        return dialog;
    }

    private boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
        // Only key-down events are handled. Key-up and unhandled keys return false, so the
        // dialog's default handling, such as Back closing it, still applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Nothing is consumed before onViewCreated sets the presenter, or when the list has no
            // direction keys.
            if (presenter != null && presenter.getList().getListView().getDirectionKeys() != null) {
                return handleKey(key, presenter.getList().getListView().getDirectionKeys());
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (content == null) {
            // Recreated by the system without newInstance, so the fields were never set.
            dismissAllowingStateLoss();
            return;
        }
        presenter = DetailsPresenterFactory.Companion.create(content, themeProvider, localization, listener);
        // The heading is a fixed localized recordings title, not the collection's name.
        ThemeHelper.applyTheme(view.findViewById(R.id.title), ThemeConfig.create()
                .setTextColorKey("color-text-highlighted")
                .setTextSizeResId(R.dimen.font_size_xxl)
                .setText(LocalizationManager.getInstance().translate(TextKey.BEETV_MY_CONTENT_RECORDINGS.getKey())));
        // The presenter must itself be a Fragment; if the factory returned anything else, the cast
        // would throw ClassCastException.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, (Fragment) presenter).commit();
    }

    private boolean handleKey(int keyCode, RecordingListContract.DirectionKeys directionKeys) {
        // Centre selects and the arrows move. Each returns whether the list consumed the key, and
        // any other key is reported as unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return directionKeys.select();
            case KeyEvent.KEYCODE_DPAD_UP:
                return directionKeys.move(RecordingListContract.DirectionKeys.Direction.UP);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return directionKeys.move(RecordingListContract.DirectionKeys.Direction.RIGHT);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return directionKeys.move(RecordingListContract.DirectionKeys.Direction.LEFT);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return directionKeys.move(RecordingListContract.DirectionKeys.Direction.DOWN);
            default:
                return false;
        }
    }

    @Override
    protected void onParentalLockChanged() {
        // Closes the dialog on any lock change; the browse tab reloads its own list separately.
        dismissAllowingStateLoss();
    }
}
