/*
 * Collects an authorization PIN for one user id, sends it through LoginController, and tells the
 * hosting activity about a successful login through OnAuthPinInputListener. newInstance stores the
 * user id and whether to show a registration link in the arguments bundle, and later code reads
 * them back from there. onCreateView inflates and themes the layout, then wires both the submit
 * button and the keyboard Done action to submitPin. submitPin and the two login callbacks share
 * loginPending and the spinner fade, so only one request runs at a time. An error becomes a
 * localized message in ErrorDialogFragment, while success is handed to the listener.
 */
package tv.fenlebex.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.login.LoginController;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.DeviceAlreadyConnectedToDifferentSubscriberException;
import tv.fenlebex.library.managers.user.api.DeviceLimitReachedException;
import tv.fenlebex.library.managers.user.api.GeoBlockingException;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewFadeUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class AuthPinInputFragment extends AbstractFragment implements LoginController.SimpleCallback
{
    private static final String TAG = AuthPinInputFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back by getUserId and onCreateView.
     */
    private static final String USER_ID = "USER_ID";
    private static final String REGISTRATION_BUTTON = "REGISTRATION_BUTTON";
    /**
     * Assigned in onAttach from the host context and called by onLoginSuccess, so the host must
     * implement OnAuthPinInputListener.
     */
    OnAuthPinInputListener listener;
    private ThemmedEditText pinInput;
    private View loadingSpinner;
    /**
     * Duration of the spinner fade, read from the platform's short animation time in onCreateView.
     */
    private int shortAnimTime;
    /**
     * True from the moment a PIN is sent until either login callback runs, so a second submit from
     * the button or the Done key is ignored.
     */
    private boolean loginPending;

    private View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            submitPin();
        }
    };

    /**
     * Masking is toggled by swapping the input type between the password and visible-password
     * variants. Both keep TYPE_CLASS_TEXT, so the field accepts any text, not only digits.
     */
    private final View.OnClickListener showPinClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            boolean shouldPinBeVisible = ((CheckBox) v).isChecked();
            if (shouldPinBeVisible)
            {
                pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else
            {
                pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            pinInput.setSelection(pinInput.getText().length());//Keep the cursor at the end after the input type changes.
        }
    };

    public AuthPinInputFragment()
    {
    }

    /**
     * consumerId must be non-null, because putLong takes a primitive and auto-unboxing a null Long
     * throws. LoginActivity passes -1L when no user was chosen.
     */
    public static Fragment newInstance(Long consumerId, boolean shouldShowRegistrationButton)
    {
        AuthPinInputFragment loginFragment = new AuthPinInputFragment();
        Bundle args = new Bundle();
        args.putLong(USER_ID, consumerId);
        args.putBoolean(REGISTRATION_BUTTON, shouldShowRegistrationButton);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    /**
     * Relies on the arguments set by newInstance. A fragment built through the bare constructor
     * has no arguments, so this call would fail.
     */
    private long getUserId()
    {
        return getArguments().getLong(USER_ID);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host without the interface fails here, at attach time, and not later on a successful
        // login. The exception is rethrown with a message that names the host.
        try
        {
            listener = (OnAuthPinInputListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnAuthPinInputListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_authpin_input, container, false);
        pinInput = view.findViewById(R.id.fragment_authpin_input_pin_input);
        ThemmedButton submitButton = view.findViewById(R.id.fragment_authpin_button_authorize);
        ThemedTextView registrationTextView = view.findViewById(R.id.fragment_authpin_text_view_register);
        submitButton.setOnClickListener(submitClickListener);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Only the Done action submits. Returning false in every case leaves the key event
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitPin();
                }
                return false;
            }
        });

        CheckBox showPassword = view.findViewById(R.id.show_auth_pin);
        showPassword.setOnClickListener(showPinClickListener);
        ThemeHelper.applyThemeToChild(view, R.id.fragment_authpin_text, ThemeConfig.create().setTextFromKey(TextKey.BEETV_AUTHORIZATION).setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyThemeToChild(view, R.id.fragment_authpin_help_text, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyThemeToChild(view, R.id.fragment_show_authpin_text, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(pinInput, ThemeConfig.create().setHintFromKey(TextKey.BEETV_ENTER_AUTHORIZATION_PIN).setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(submitButton, ThemeConfig.create().setTextFromKey(TextKey.BEETV_AUTHORIZE).setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xl).setStateColorKeys(new String[]{"color-button-light", "color-button"}));
        ThemeHelper.applyTheme(registrationTextView, ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));

        // The registration link becomes visible only when the arguments request it and
        // DeviceUtils.isUnsupportedBuild is false. Otherwise the view keeps the visibility set in
        // the layout.
        if (getArguments().getBoolean(REGISTRATION_BUTTON) && !DeviceUtils.isUnsupportedBuild())
        {
            CharSequence registrationText = Html.fromHtml(LocalizationManager.lookupTranslation(getContext(), TextKey.BEETV_NO_AUTH_CODE_RECEIVED.getKey()));
            SpannableStringBuilder linkClickableSpannableTextBuilder = new SpannableStringBuilder(registrationText);
            // Html.fromHtml turns each anchor in the translation into a URLSpan. Each one is
            // replaced, so a tap opens RegistrationFragment and does not follow the link's
            // address.
            URLSpan[] urlSpans = linkClickableSpannableTextBuilder.getSpans(0, registrationText.length(), URLSpan.class);
            for (URLSpan span : urlSpans)
            {
                makeLinkClickable(linkClickableSpannableTextBuilder, span);
            }
            registrationTextView.setVisibility(View.VISIBLE);
            registrationTextView.setText(linkClickableSpannableTextBuilder);
            registrationTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        ThemeHelper.applyThemeToChild(view, R.id.separator_1, ThemeConfig.create().setBackgroundColorKey("color-text"));
        ThemeHelper.applyThemeToChild(view, R.id.input_layout_1, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.show_auth_pin_layout, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.fragment_authpin_help_text, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));

        // LinkMovementMethod makes the URLSpans produced by Html.fromHtml respond to taps. Here
        // the help text keeps its real links.
        TextView textView = (ThemedTextView) view.findViewById(R.id.fragment_authpin_help_text);
        textView.setText(Html.fromHtml(LocalizationManager.getInstance().get(TextKey.BEETV_AUTHORIZATION_HELP_TEXT, String.class)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ThemedTextView showPinText = view.findViewById(R.id.fragment_show_authpin_text);
        showPinText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_AUTHORIZATION_SHOW_PIN_TEXT, String.class));

        return view;
    }

    /**
     * Swaps span for a ClickableSpan over the same range with the same flags. The URL span is then
     * removed, so only the new handler reacts to a tap.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // The range and flags are read while the span is still attached. After removeSpan,
        // getSpanStart and getSpanEnd return -1.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                RegistrationFragment fragment = new RegistrationFragment();
                fragment.show(getActivity());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * An empty or whitespace-only PIN only refocuses the field. Otherwise, unless a login is
     * already pending, the spinner is toggled on and the trimmed PIN is sent. Every sent request
     * toggles the spinner, and each callback toggles it back, so the two must stay paired.
     */
    private void submitPin()
    {
        if (TextUtils.isEmpty(pinInput.getText().toString().trim()))
        {
            pinInput.requestFocus();
        }
        else if (!loginPending)
        {
            loginPending = true;
            ViewFadeUtils.toggleFade(loadingSpinner, shortAnimTime);
            // The PIN is trimmed again here, so " 1234 " is sent as "1234". Passing this means the
            // result arrives in either onLoginError or onLoginSuccess.
            LoginController.loginUser(getUserId(), pinInput.getText().toString().trim(), this);
        }
    }

    @Override
    public void onLoginError(Throwable error)
    {
        // The flag is cleared before the dialog work, so the user can retry even if showing the
        // dialog throws.
        loginPending = false;
        try
        {
            // Reverses the fade that submitPin started.
            ViewFadeUtils.toggleFade(loadingSpinner, shortAnimTime);

            // The general message is the default. The checks below replace it for four exception
            // types, and any other error keeps it.
            String errorMessage = LocalizationManager.getInstance().get(TextKey.BEETV_GENERAL_ERROR, String.class);

            if (error instanceof DeviceLimitReachedException)
            {
                errorMessage = LocalizationManager.getInstance().get(TextKey.BEETV_DEVICE_LIMIT_REACHED_ERROR, String.class);
            }
            else if (error instanceof InvalidAuthenticationPinException)
            {
                errorMessage = LocalizationManager.getInstance().get(TextKey.BEETV_INVALID_PIN, String.class);
            }
            else if (error instanceof DeviceAlreadyConnectedToDifferentSubscriberException)
            {
                // Every %UID% placeholder in the translation is replaced with this device's UID.
                errorMessage = LocalizationManager.getInstance().get(TextKey.BEETV_AUTH_FAILED_DEVICE_ALREADY_CONNECTED_TO_DIFFERENT_SUBSCRIBER, String.class)
                                                                 .replaceAll("%UID%", DeviceManagerImpl.getInstance().getDeviceUid());
            }
            else if (error instanceof GeoBlockingException)
            {
                errorMessage = LocalizationManager.getInstance().get(TextKey.BEETV_GEO_BLOCK_DESCRIPTION, String.class);
            }

            ErrorDialogFragment.newInstance(errorMessage, 0)
                    .show(getFragmentManager(), ErrorDialogFragment.class.toString());
        }
        catch (Exception e)
        {
            // A failure while building or showing the error dialog is only logged, so the
            // exception does not propagate to the login callback's caller.
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onLoginSuccess()
    {
        // Resets the flag and the spinner the same way as the error path, then notifies the host.
        // In LoginActivity this notification is onAuthPinValid.
        loginPending = false;
        ViewFadeUtils.toggleFade(loadingSpinner, shortAnimTime);
        listener.onAuthPinValid();
    }

    /**
     * Contract for the host activity, enforced by the cast in onAttach.
     */
    public interface OnAuthPinInputListener
    {
        void onAuthPinValid();
    }

}
