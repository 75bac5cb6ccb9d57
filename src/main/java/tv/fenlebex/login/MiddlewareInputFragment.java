/*
 * Lets the user enter the middleware server address and port, pre-filled from the stored
 * "local.MIDDLEWARE_ADDRESS" setting, and hands them to LoginController. The host activity must
 * implement OnMiddlewareAddressListener, and onAttach checks this before any view exists.
 * onCreateView splits the stored value into the two fields, themes the views, and wires both the
 * save button and the keyboard Done action to saveAddress. The clear button only empties the
 * fields. Once a non-empty address is saved, the listener's onAddressSaved is called so the host
 * can move on.
 */
package tv.fenlebex.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.login.LoginController;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewFadeUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class MiddlewareInputFragment extends AbstractFragment {

    private static final String TAG = MiddlewareInputFragment.class.getSimpleName();

    private OnMiddlewareAddressListener listener;
    private ThemmedEditText addressInput, portInput;
    private View loadingSpinner;

    /**
     * Platform short animation duration in milliseconds, read in onCreateView and used for each
     * spinner fade.
     */
    private int shortAnimTime;

    /**
     * The arguments are an empty Bundle, and nothing reads them back.
     */
    public static Fragment newInstance() {
        MiddlewareInputFragment fragment = new MiddlewareInputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here, at attach time, with a message
        // naming the context instead of a bare cast error.
        try {
            listener = (OnMiddlewareAddressListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMiddlewareAddressListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_middleware_input, container, false);
        addressInput = view.findViewById(R.id.fragment_middlewear_input_ip_input);
        portInput = view.findViewById(R.id.fragment_middlewear_input_port_input);
        ThemmedButton saveButton = view.findViewById(R.id.fragment_middlewear_input_save);
        ThemmedButton clearButton = view.findViewById(R.id.fragment_middlewear_input_clear);
        saveButton.setOnClickListener(saveClickListener);
        clearButton.setOnClickListener(clearClickListener);

        loadingSpinner = view.findViewById(R.id.loading_spinner);

        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both start empty, so a missing or unparsable setting leaves the fields blank and the
        // port falls back to 80 below.
        String address = "", port = "";

        try {
            address = ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class);
            try {
                // The first two colon-separated parts form the address, the third is the port
                String[] connection = address.split(":");
                address = connection[0] + ":" + connection[1];
                port = connection[2];
            } catch (Exception e) {
                // A null setting also lands here, because split throws on it, and the empty check
                // below then leaves the address field untouched.
                Logger.error(TAG, "Error parsing address", e);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unhandled error", e);
        }
        if (!TextUtils.isEmpty(address)) {
            addressInput.setText(address);
        }

        // An empty parsed port is replaced by 80, so the port field is never blank when the
        // fragment first appears.
        if (!TextUtils.isEmpty(port)) {
            portInput.setText(port);
        } else {
            portInput.setText("80");
        }

        portInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int editorAction,
                                          KeyEvent key) {
                if (editorAction == EditorInfo.IME_ACTION_DONE) {
                    saveAddress();
                }
                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs after the save.
                return false;
            }
        });

        // Labels, hints and colours come from text keys and colour keys resolved by ThemeHelper,
        // not from the layout.
        ThemeHelper.applyThemeToChild(view, R.id.fragment_middlewear_input_server_address, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_SERVER_ADDRESS)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_m)
                .setBackgroundColorKey("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.fragment_middlewear_input_server_port, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_SERVER_PORT)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_m)
                .setBackgroundColorKey("color-background-transparent-light"));
        ThemeHelper.applyTheme(addressInput, ThemeConfig.create()
                .setHintFromKey(TextKey.BEETV_ENTER_ADDRESS)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(portInput, ThemeConfig.create()
                .setHintFromKey(TextKey.BEETV_ENTER_PORT_NO)
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(saveButton, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_SAVE)
                .setTextColorKey("color-text-highlighted")
                .setTextSizeResId(R.dimen.font_size_xl)
                .setStateColorKeys(new String[]{"color-button-light", "color-button"}));
        ThemeHelper.applyTheme(clearButton, ThemeConfig.create()
                .setTextFromKey(TextKey.BEETV_CLEAR)
                .setTextColorKey("color-text-highlighted")
                .setTextSizeResId(R.dimen.font_size_xl)
                .setStateColorKeys(new String[]{"color-button-light", "color-button"}));

        ThemeHelper.applyThemeToChild(view, R.id.separator_1, ThemeConfig.create()
                .setBackgroundColorKey("color-text"));
        ThemeHelper.applyThemeToChild(view, R.id.separator_2, ThemeConfig.create()
                .setBackgroundColorKey("color-text"));
        ThemeHelper.applyThemeToChild(view, R.id.input_layout_1, ThemeConfig.create()
                .setBackgroundColorKey("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.input_layout_2, ThemeConfig.create()
                .setBackgroundColorKey("color-background-transparent-light"));

        return view;
    }

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing does not restore the default port of 80, so a save right after clearing
            // passes an empty port.
            addressInput.setText("");
            portInput.setText("");
            addressInput.requestFocus();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveAddress();
        }
    };

    private void saveAddress() {
        // The address is trimmed before the emptiness check, so whitespace-only input counts as
        // empty and only moves focus back to the field.
        String address = addressInput.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            addressInput.requestFocus();
        } else {

            ViewFadeUtils.toggleFade(loadingSpinner, shortAnimTime);

            // Both values are trimmed again here, and the port is not checked, so an empty port
            // string reaches the controller as is.
            LoginController.setMiddlewareAddress(addressInput.getText().toString().trim(),
                    portInput.getText().toString().trim());

            ViewFadeUtils.toggleFade(loadingSpinner, shortAnimTime);

            // The listener is notified only on the non-empty path, after setMiddlewareAddress has
            // returned.
            listener.onAddressSaved();
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts its context to.
     */
    public interface OnMiddlewareAddressListener {
        void onAddressSaved();
    }
}
