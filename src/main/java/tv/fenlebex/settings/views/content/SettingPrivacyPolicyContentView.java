/*
 * Shows the privacy policy page in an embedded WebView. The constructor inflates the layout, keeps
 * the WebView and sets a plain WebViewClient so that links load inside the view instead of an
 * external browser, then starts loading. loadPolicyUrl reads the policy URL from configuration
 * inside a BackgroundTask and appends the short language code as the query. When that succeeds, it
 * makes the WebView visible, enables JavaScript, loads the page and hides the progress indicator.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fasternet.stb.R;

public class SettingPrivacyPolicyContentView extends AbstractSettingsContentView {

    private WebView webView;

    public SettingPrivacyPolicyContentView(Context context) {
        super(context);

        // always set the child view
        View containerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_privacy_policy,
                this, false);

        this.webView = containerView.findViewById(R.id.web_view);
        this.webView.setWebViewClient(new WebViewClient());

        addView(containerView);

        loadPolicyUrl();
    }

    private void loadPolicyUrl() {
        showProgress();

        BackgroundTask<String> task = new BackgroundTask<>(new Task<String>() {
            @Override
            public String run() throws Exception {
                String url = ConfigurationManagerImpl.getInstance().get(
                        "local.PRIVACY_POLICY_URL", String.class);

                // The language goes in as a bare query value, not a key=value pair: a configured
                // URL ending in /privacy with language "en" becomes /privacy?en.
                return url + "?"+ LocalizationManager.getInstance().getShortLanguage();
            }
        }, new RestCallback<String>() {
            @Override
            public void onSuccess(String url) {
                onPolicyUrl(url);
            }

            // Runs only after the URL is known, so visibility, JavaScript and loading are applied
            // together; progress is hidden once loadUrl has started the page load.
            public void onPolicyUrl(String url) {
                webView.setVisibility(View.VISIBLE);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);

                hideProgress();
            }
        });

        task.execute();
    }
}
