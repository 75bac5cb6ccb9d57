/*
 * Shows a full-screen search dialog that takes a query from typing, a confirm control or voice
 * recognition, runs the search off the main thread and serves the results per tab. onCreateView
 * wires the views, restores any cached query, criteria and results from the search provider, and
 * attaches the tab pager. performSearch reads the query and the host screen's source type, shows
 * the progress overlay and hands off to runSearch. Its callback stores the list in the shared
 * results field through onResultsLoaded and refreshes the pager adapter. getResultsForTab filters
 * that same field, so it reflects whichever cache load or search ran last.
 */
package tv.fenlebex.search;

import app.remote.keymap.RemoteKeyMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import tv.fenlebex.epg.EpgBaseFragment;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.content.model.ContentApi;
import tv.fenlebex.library.managers.search.impl.SearchProviderImpl;
import tv.fenlebex.library.managers.content.model.CachedSearchResults;
import tv.fenlebex.library.managers.content.model.ContentItem;
import tv.fenlebex.library.managers.content.model.ContentType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.CurrentFragmentProvider;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.mycontent.v2.tabs.MyContentFragment;
import tv.fenlebex.search.adapter.SearchResultTabPagerAdapter;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fenlebex.widgets.ViewPagerIndicator.TabPageIndicator;
import tv.fasternet.stb.R;

public class SearchDialogFragment extends DialogFragment {
    /**
     * Used both as the log tag and as the fragment tag that show() checks, so at most one dialog
     * is added under it.
     */
    public static final String TAG = SearchDialogFragment.class.getName();

    FrameLayout resultsContainer;
    ImageView searchIcon;
    private ThemmedEditText searchInput;
    private TabPageIndicator tabIndicator;
    private ViewPager resultsPager;
    private View confirmArrow;
    private SearchOptionsRelativeLayout optionsLayout;
    private FullScreenProgressOverlay progressOverlay;
    private View resultsContent;
    /**
     * Null until a cached profile or a finished search fills it; onResultsLoaded replaces it whole
     * and getResultsForTab reads it.
     */
    private List<ContentItem> results = null;

    private View.OnClickListener optionsClickListener = this::onOptionsClick;
    /**
     * Shared by the OK button and the confirm arrow, whichever one onCreateView leaves active for
     * the build.
     */
    private View.OnClickListener confirmClickListener = this::onConfirmClick;

    /**
     * Requests free-form dictation from the system recognizer; request code 201 is matched again
     * in onActivityResult to collect the recognized text.
     */
    private void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(intent, 201);
        } catch (ActivityNotFoundException e) {
            Logger.debug(TAG, "Speech Recognizer activity not found");
            // Without a speech recognizer, this falls back to opening a store listing instead;
            // without a store either, the tap does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://market.android.com/details?id=APP_PACKAGE_NAME"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException noStore) {
                Logger.debug(TAG, "No store to open either");
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful result for request 201 is handled; the first recognition candidate is
        // put into the input so that performSearch reads it exactly as if it had been typed.
        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String query = result.get(0);
            searchInput.setText(query);
            performSearch();
        }
        // The result is always passed on to the base fragment, whether or not it was handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.dialog_fragment_search, container);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Remote key codes are translated through RemoteKeyMap before they are compared;
                // only the down event of the matching key is consumed, so the up event and every
                // other key fall through to the dialog's default handling.
                int key = RemoteKeyMap.translateKey(keyCode);
                // translated remote key that moves focus back to the search input
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == 2035) {
                    searchInput.requestFocus();
                    return true;
                }
                return false;
            }
        });

        searchInput = layout.findViewById(R.id.search_input_edittext);
        tabIndicator = layout.findViewById(R.id.search_tab_indicator);
        resultsPager = layout.findViewById(R.id.search_results_pager);
        confirmArrow = layout.findViewById(R.id.search_confirm_arrow);
        // The microphone icon is shown only on builds that DeviceUtils does not flag as
        // unsupported; those flagged builds keep the plain OK button instead.
        if (!DeviceUtils.isUnsupportedBuild()) {
            ImageView micIcon = layout.findViewById(R.id.search_mic_icon);
            ThemeHelper.applyTheme(micIcon, ThemeConfig.create().setImageResId(R.drawable.mic));
            micIcon.setVisibility(View.VISIBLE);
            micIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startVoiceSearch();
                }
            });
        }
        progressOverlay = layout.findViewById(R.id.search_results_progress);
        resultsContent = layout.findViewById(R.id.search_results_content);
        resultsContainer = layout.findViewById(R.id.search_results_container);
        searchIcon = layout.findViewById(R.id.search_icon);
        View okButton = layout.findViewById(R.id.search_ok_button);
        // If the pager has four pages, matching tab indices 0 to 3 in getResultsForTab, a limit of
        // 3 keeps every page alive from any position while swiping.
        resultsPager.setOffscreenPageLimit(3);

        optionsLayout = layout.findViewById(R.id.search_options_container);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                // The soft keyboard is hidden before searching so it does not cover the results;
                // returning true consumes the search action, and other actions are left to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    performSearch();
                    return true;
                }
                return false;
            }
        });


        // Unsupported builds use the OK button; other builds hide it and show the confirm arrow,
        // and both run the same listener.
        if (DeviceUtils.isUnsupportedBuild()) {
            okButton.setOnClickListener(confirmClickListener);
        } else {
            okButton.setVisibility(View.GONE);
            confirmArrow.setVisibility(View.VISIBLE);
            confirmArrow.setOnClickListener(confirmClickListener);
        }

        // Must come after the findViewById calls, because theming reads resultsContainer,
        // searchIcon and confirmArrow.
        applyThemeToViews(layout);

        // Restores the last query, criteria and results. Non-empty cached criteria also open the
        // options panel through setCheckedSearchCriteria. If no user is logged in, the exception
        // is only logged and the dialog opens empty.
        try {
            CachedSearchResults cached = SearchProviderImpl.getInstance().getProfile();
            if (cached != null) {
                searchInput.setText(cached.getQuery());
                optionsLayout.setCheckedSearchCriteria(cached.getCriteria());
                results = cached.getResults();
            }
        } catch (NoUserLoggedInException e) {
            Logger.error(TAG, e.getMessage());
        }

        // The child fragment manager makes the pages belong to this dialog rather than to the
        // activity; populate runs after setViewPager so the tabs can be built from the attached
        // adapter.
        SearchResultTabPagerAdapter adapter = new SearchResultTabPagerAdapter(getChildFragmentManager());
        resultsPager.setAdapter(adapter);
        tabIndicator.setViewPager(resultsPager);
        tabIndicator.populate();

        // Results content becomes visible here only when the cache supplied a non-empty list;
        // otherwise it stays hidden until onResultsLoaded runs.
        if (results != null && results.size() > 0) {
            resultsPager.requestFocus();
            resultsContent.setVisibility(View.VISIBLE);
        }

        // In right-to-left layouts the pager starts on its last page, for example index 3 with
        // four pages, instead of index 0.
        if (DeviceUtils.isRtl()) {
            resultsPager.setCurrentItem(resultsPager.getAdapter().getCount() - 1);
        } else {
            resultsPager.setCurrentItem(0);
        }

        return layout;
    }

    private void performSearch() {
        String query = searchInput.getText().toString();
        ContentType sourceType = getCurrentSourceType();

        // Returns before the overlay is shown, so nothing is left waiting to be hidden;
        // StringUtils.isEmpty is true only for null or "", so a query of spaces is still searched.
        if (StringUtils.isEmpty(query)) return;

        // The overlay shown here is hidden in onResultsLoaded, or in onFailure when the search fails.
        progressOverlay.show();
        resultsPager.requestFocus();
        runSearch(query, sourceType);
    }

    /**
     * The checked criteria are read from optionsLayout when the background task runs, not when
     * performSearch is called; the source order is fixed from the type passed in.
     */
    private void runSearch(final String query, final ContentType sourceType) {
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return search();
            }

            public List<ContentItem> search() throws Exception {
                ContentApi searchProvider = SearchProviderImpl.getInstance();
                return searchProvider.searchContent(query, optionsLayout.getCheckedSearchCriteria(), buildSourceOrder(sourceType));
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(final Object response) {
                // The cast holds because run only ever returns the list that searchContent
                // produced.
                handleResults((List<ContentItem>) response);
            }

            public void handleResults(List<ContentItem> response) {
                onResultsLoaded(response);
            }

            @Override
            public void onFailure(Throwable error) {
                // The previous results and their visibility are left as they were, so a failed
                // search keeps the last list on screen.
                Logger.error("Error: " + error);
                progressOverlay.hide();
            }
            // On the app's executor: searchContent waits for searchers that run on AsyncTask's
            // serial executor, which this task would hold.
        }).start();
    }

    /**
     * Orders the sources by where the user came from. LIVE_TV gives LIVE_TV, EPG, VOD; any other
     * value, null included, gives EPG, LIVE_TV, VOD. Every list holds all three types, with VOD
     * always last.
     */
    private ArrayList<ContentType> buildSourceOrder(ContentType sourceType) {
        ArrayList<ContentType> sourceOrder = new ArrayList<>();
        if (sourceType == ContentType.LIVE_TV) {
            sourceOrder.add(ContentType.LIVE_TV);
            sourceOrder.add(ContentType.EPG);
            sourceOrder.add(ContentType.VOD);
        } else {
            sourceOrder.add(ContentType.EPG);
            sourceOrder.add(ContentType.LIVE_TV);
            sourceOrder.add(ContentType.VOD);
        }
        return sourceOrder;
    }

    /**
     * Maps the host's current fragment tag to a source type: the EPG screen gives LIVE_TV and the
     * MyContent screen gives EPG. Any other tag, or a host that is not a CurrentFragmentProvider,
     * gives null, which buildSourceOrder treats as the EPG-first order.
     */
    private ContentType getCurrentSourceType() {
        ContentType sourceType = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof CurrentFragmentProvider) {
            String tag = ((CurrentFragmentProvider) activity).getCurrentTag();
            if (tag.equals(EpgBaseFragment.class.getName())) {
                sourceType = ContentType.LIVE_TV;
            } else if (tag.equals(MyContentFragment.class.getName())) {
                sourceType = ContentType.EPG;
            }
        }
        return sourceType;
    }

    /**
     * The list is stored before notifyDataSetChanged so that anything the adapter reads back from
     * this fragment sees the new results. Focus then goes to the pager when there are results, or
     * to the tab indicator when the list is empty or null, so that it lands on a visible control.
     */
    private void onResultsLoaded(final List<ContentItem> results) {
        this.results = results;
        resultsPager.getAdapter().notifyDataSetChanged();
        progressOverlay.hide();
        resultsContent.setVisibility(View.VISIBLE);
        if (results != null && results.size() != 0) {
            resultsPager.requestFocus();
        } else {
            tabIndicator.requestFocus();
        }
    }

    /**
     * Null or empty results give null for every tab. Tab 0 returns the full list; tabs 1, 2 and 3
     * keep only PROGRAM, MOVIE and YOUTUBE items, and no item passes for any other index. For
     * example, [PROGRAM, MOVIE, PROGRAM] gives two items on tab 1 and none on tab 3.
     */
    public List<ContentItem> getResultsForTab(final int tabIndex) {
        if (results == null || results.size() == 0) {
            return null;
        }
        if (tabIndex == 0) {
            return results;
        }
        return CollectionUtils.filter(results, new Predicate() {
            @Override
            public boolean apply(final Object x) {
                final ContentItem item = (ContentItem) x;
                // && binds tighter than ||, so each type is tested only together with its own tab
                // index.
                return item.getType() == ContentType.PROGRAM && tabIndex == 1 ||
                        item.getType() == ContentType.MOVIE && tabIndex == 2 ||
                        item.getType() == ContentType.YOUTUBE && tabIndex == 3;
            }
        });
    }

    private void applyThemeToViews(final View layout) {
        ThemeHelper.applyTheme(resultsContainer, ThemeConfig.create().setBackgroundResId(R.drawable.image_background));
        ThemeHelper.applyTheme(searchIcon, ThemeConfig.create().setImageResId(R.drawable.search_icon));
        ThemeHelper.applyTheme(confirmArrow, ThemeConfig.create().setImageResId(R.drawable.search_confirm_arrow));

        ThemeHelper.applyThemeToChild(layout, R.id.search_tab_spacer, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
        // The whole dialog background gets the same deselected colour as the tab spacer.
        ThemeHelper.applyTheme(layout, ThemeConfig.create().setBackgroundColorKey("color-deselected"));

        ThemeHelper.applyTheme(searchInput, ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_xxl)
                .setHintFromKey(TextKey.BEETV_SEARCH_VIEW_SEARCH_PLACEHOLDER)
                .setTextColorKey("color-text"));
        // The hint uses the same resolved text colour as the typed text.
        searchInput.setHintTextColor(ThemeHelper.resolveColor("color-text"));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // requestFeature is called here, before any content view is set on the window, as the
        // platform requires.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    /**
     * Does nothing for an activity that is finishing. A dialog is added only when none is
     * registered under TAG, so repeated calls do not stack dialogs.
     */
    public static void show(final FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        final FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG) == null) {
            final DialogFragment fragment = new SearchDialogFragment();
            fragment.show(fm, TAG);
        }
    }

    private void onOptionsClick(final View v) {
        dismiss();
    }

    private void onConfirmClick(final View v) {
        performSearch();
    }

    // Release the drawables set on the views
    @Override
    public void onDestroyView() {
        // Clears the images from the container, search icon and confirm arrow after the base
        // teardown; confirmArrow is held as a plain View, so it is cast to ImageView to clear its
        // image.
        super.onDestroyView();
        ThemeHelper.setBackground(resultsContainer, null);
        searchIcon.setImageDrawable(null);
        ((ImageView) confirmArrow).setImageDrawable(null);
    }
}
