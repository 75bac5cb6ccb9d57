/*
 * Shows a full-screen dialog whose WebView loads the registration page, and lets that page close
 * the dialog through a JavaScript bridge. onCreateView configures the WebView and registers this
 * fragment as "JSInterface". onStart stretches the dialog window and loads the page.
 * closeRegistration, called from the page's script, removes the fragment on the UI thread.
 * show(Activity) is the entry point for callers that hold a plain Activity.
 */
package tv.fenlebex.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import tv.fenlebex.utils.AbstractAppDialogFragment;
import tv.fasternet.stb.R;

public class RegistrationFragment extends AbstractAppDialogFragment {

    private static final String TAG = RegistrationFragment.class.getSimpleName();

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);

        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Passing true also drops disk-cached files, so the page is fetched fresh.
        webView.clearCache(true);
        String ua = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 " +
                "(KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
        webView.getSettings().setUserAgentString(ua);
        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // Only methods annotated with @JavascriptInterface, here closeRegistration, can be called
        // from the page's script through the JSInterface name.
        webView.addJavascriptInterface(this, "JSInterface");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The size is set here because the dialog window exists only after the dialog is
            // created. When the fragment is not shown as a dialog, getDialog is null and this step
            // is skipped.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Loading in onStart rather than in onCreateView reloads the page each time the fragment
        // starts.
        webView.loadUrl("https://registration.example");
    }

    public void show(Activity activity) {
        if (activity != null) {
            // The cast assumes a FragmentActivity, and a null activity means nothing is shown.
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (manager != null) {
                show(manager, TAG);
            }
        }
    }

    @JavascriptInterface
    public void closeRegistration() {
        // Bridge calls arrive on a WebView background thread, so the fragment transaction is
        // posted to the UI thread.
        requireActivity().runOnUiThread(() -> requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commit());
    }
}
