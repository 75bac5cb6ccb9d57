/*
 * Shows one promotion, picked by id, in a content-options dialog, with an optional strip of
 * recommended VOD posters under it. onCreateView binds and themes the views and sets the focus
 * paths. It also reads the theme flag that decides whether recommendations appear. onStart then
 * starts two independent background tasks: one finds the promotion and shows either its title,
 * description and picture or its web page in the WebView; the other fetches recommended items for
 * the strip. The strip's size listener stores the poster sizes that the recommendations adapter is
 * later built with. Choosing a poster opens its VOD dialog and closes this one after a delay.
 */
package tv.fenlebex.promotions;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.library.managers.content.api.contentlist.dto.ContentItem;
import tv.fenlebex.library.managers.content.impl.PromotionsManagerImpl;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.listeners.SizeChangedListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.adapters.PosterListAdapter;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.RecyclerTouchHandler;
import tv.fenlebex.video.layouts.recycler.SpacingDecoration;
import tv.fenlebex.video.options.AbstractContentOptionsAppDialogFragment;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

/**
 * Extends the base content-options dialog, whose view fields (contentTitle,
 * bottomStripRecyclerView, dividerSize, layoutManager and others) are assigned here rather than
 * declared. The navigation, parental and fling hooks are overridden to do nothing or return null.
 */
public class PromotionOptionsFragment extends AbstractContentOptionsAppDialogFragment {

    /**
     * Argument key for the promotion id: newInstance writes it and onStart reads it.
     */
    private static final String PROMOTION_BUNDLE_ARG = "PROMOTION_BUNDLE_ARG";

    private FrameLayout webViewProgress;
    private WebView webView;
    private View closeButton;
    private PosterListAdapter adapter;
    /**
     * Poster sizes written by the strip's size listener and read when the recommendations adapter
     * is built in onStart. They stay 0 until the strip has been measured.
     */
    private int stripWidth;
    private int imageWidth;
    private int imageHeight;

    /**
     * Tap and long press act the same way. Each opens the VOD dialog for the poster at that
     * position, then closes this dialog after a delay. The item is read through the strip's
     * current adapter, so it comes from whichever adapter onStart last installed.
     */
    RecyclerTouchHandler.ClickListener itemListener = new RecyclerTouchHandler.ClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            PlayerDialogs.showVodDialog(((PosterListAdapter)bottomStripRecyclerView.getAdapter()).getItems().get(position), getActivity());
            closeDelayed();
        }

        @Override
        public void onItemLongClick(View view, int position) {
            PlayerDialogs.showVodDialog(((PosterListAdapter)bottomStripRecyclerView.getAdapter()).getItems().get(position), getActivity());
            closeDelayed();
        }
    };

    /**
     * Key handling for the strip. Both onKeyPressed forms open the VOD dialog, one by position in
     * the current adapter and one with the item passed in, and then close this dialog after a
     * delay.
     */
    KeyEventListener keyListener = new KeyEventListener<VodContentDto>() {
        @Override
        public void onKeyPressed(int position) {
            PlayerDialogs.showVodDialog(((PosterListAdapter)bottomStripRecyclerView.getAdapter()).getItems().get(position), getActivity());
            closeDelayed();
        }

        @Override
        public void onKeyPressed(VodContentDto vodContentDto, int focusPosition) {
            PlayerDialogs.showVodDialog(vodContentDto, getActivity());
            closeDelayed();
        }

        @Override
        public void onNavigateUp() {
            // Nothing happens when the description view is not bound. Otherwise focus moves to it
            // 50 ms later on the main thread.
            if (contentDescription == null)
                return;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentDescription.requestFocus();
                }
            }, 50);
        }
    };

    /**
     * The promotion id is stored in the arguments so it survives fragment recreation. onStart() reads it
     * back.
     */
    public static PromotionOptionsFragment newInstance(long promoId) {
        PromotionOptionsFragment fragment = new PromotionOptionsFragment();

        Bundle args = new Bundle();
        args.putLong(PROMOTION_BUNDLE_ARG, promoId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Must run before onStart, which uses adapter, webView, bottomStripHolder and
     * showRecommendations as set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_promotion_options, container);

        contentTitle = view.findViewById(R.id.content_title);
        contentDescription = view.findViewById(R.id.content_description);
        contentImage = view.findViewById(R.id.content_image);
        contentLoadingAnimation = view.findViewById(R.id.program_options_content_loading_animation);
        contentDescriptionContainer = view.findViewById(R.id.content_description_container);
        bottomStripRecyclerView = view.findViewById(R.id.content_options_bottom_strip_recycler_view);
        bottomStripNoContentText = view.findViewById(R.id.bottom_strip_no_content_text);
        recommendationsTitle = view.findViewById(R.id.content_recommendations_title);
        relatedWebHitsTitle = view.findViewById(R.id.content_related_web_hits_title);

        bottomStripHolder = view.findViewById(R.id.content_options_bottom_strip_holder);
        productContentsTitle = view.findViewById(R.id.product_contents_title);
        contentTitleLayout = view.findViewById(R.id.content_title_layout);
        webViewProgress = view.findViewById(R.id.web_view_progress);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        recommendedSeparator1 = view.findViewById(R.id.recommended_separator1);
        recommendedSeparator2 = view.findViewById(R.id.recommended_separator2);

        ThemeHelper.applyTheme(recommendedSeparator1, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ThemeHelper.applyTheme(recommendedSeparator2, ThemeConfig.create().setBackgroundColorKey("color-separator"));

        // These lookups return the same views already held in productContentsTitle and
        // relatedWebHitsTitle, so both headings start hidden.
        View productContents = view.findViewById(R.id.product_contents_title);
        productContents.setVisibility(View.GONE);

        View relatedWebHits = view.findViewById(R.id.content_related_web_hits_title);
        relatedWebHits.setVisibility(View.GONE);

        bottomStripRecyclerView.addOnItemTouchListener(new RecyclerTouchHandler(getActivity().getBaseContext(), itemListener));
        bottomStripRecyclerView.setOnKeyEventPressed(keyListener);
        // Posters fill the strip's height and keep the width-to-height ratio of the portrait
        // dimension resources. For example, dimensions of 120 by 180 give a ratio of 0.667; a 300
        // px strip then gives imageHeight 300, imageWidth 200 and stripWidth 200 plus dividerSize.
        bottomStripRecyclerView.setOnSizeChangedListener(new SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {

                int dHeight = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                int dWidth = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
                float aspectRatio = dWidth / (float) dHeight;

                imageHeight = h;
                imageWidth = (int) ((double) imageHeight * aspectRatio);
                stripWidth = imageWidth + dividerSize;
            }
        });

        // Set before any layout pass, so the size listener above already reads this value when it
        // computes stripWidth. SpacingDecoration uses the same spacing.
        dividerSize = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);

        layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);

        bottomStripRecyclerView.setLayoutManager(layoutManager);
        bottomStripRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bottomStripRecyclerView.addItemDecoration(new SpacingDecoration(dividerSize));
        bottomStripRecyclerView.setLayoutManager(layoutManager);
        // An empty adapter with zero sizes lets the strip have an adapter before recommendations
        // arrive. onStart swaps in a sized one once it has items.
        adapter = new PosterListAdapter(R.layout.layout_movie_products_recomended_list_item, new ArrayList<VodContentDto>(), 0, 0, 0, 0);
        bottomStripRecyclerView.setAdapter(adapter);

        try {
            // Bit 0 of the numeric theme value turns recommendations on: "3" gives 3 & 1 = 1, so
            // true, and "2" gives false. Any value that fails to parse lands in the catch, which
            // defaults to showing them.
            showRecommendations = (Integer.parseInt(ThemeManager.getInstance().get("content-options-layout", String.class)) & 1) > 0;
        } catch (Exception ex) {
            showRecommendations = true;

            Logger.error(String.format("Exception while parsing theme value for %s : %s",
                    "content-options-layout", ex.getMessage()));
        }

        // Lets D-pad focus stop on the heading on its way between the description and the strip.
        if (showRecommendations) {
            recommendationsTitle.setFocusable(true);
            recommendationsTitle.setTextIsSelectable(true);
        }

        // The progress overlay shows while a page loads. When loading finishes, the overlay is
        // hidden and focus moves into the WebView so remote keys reach the page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewProgress.setVisibility(View.GONE);
                webView.requestFocus();
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Every other action, and every key except back, returns
                // false and passes on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // While the page has history, back navigates inside the WebView and
                            // consumes the event.
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }

                            // With no history left, loading is stopped and the WebView reset.
                            // Returning false then lets the dialog handle back itself.
                            if (PromotionOptionsFragment.this.webView != null) {
                                PromotionOptionsFragment.this.webView.stopLoading();
                                PromotionOptionsFragment.this.webView.loadUrl("");
                                PromotionOptionsFragment.this.webView.reload();
                            }
                            break;
                    }
                }

                return false;
            }
        });

        try {
            // The same rule is evaluated again and overwrites the flag. The layout branch below
            // and the recommendations load in onStart() read this value.
            showRecommendations = (Integer.parseInt(ThemeManager.getInstance().get("content-options-layout", String.class)) & 1) > 0;
        } catch (Exception ex) {
            showRecommendations = true;

            Logger.error(String.format("Exception while parsing theme value for %s : %s",
                    "content-options-layout", ex.getMessage()));
        }

        relatedWebHitsTitle.setVisibility(View.GONE);
        ThemeConfig titleConfig = ThemeConfig.create().setTextColorKey("color-text-highlighted");
        ThemeHelper.applyTheme(contentTitle, titleConfig);
        // With recommendations on, the empty-state text and the heading are themed. With them off,
        // the strip area and heading are hidden. A weight sum of 0 makes LinearLayout add up its
        // children's weights instead, so the remaining content takes the freed space.
        if (showRecommendations) {
            ThemeHelper.applyTheme(bottomStripNoContentText, ThemeConfig.create().setTextFromKey(TextKey.BEETV_NO_CONTENT));
            ThemeHelper.applyTheme(recommendationsTitle, titleConfig);
        } else {
            bottomStripHolder.setVisibility(View.GONE);
            recommendationsTitle.setVisibility(View.GONE);
            View programOptionsHolder = view.findViewById(R.id.program_options_holder);
            if (programOptionsHolder != null && programOptionsHolder instanceof LinearLayout) {
                ((LinearLayout) programOptionsHolder).setWeightSum(0f);
            }
        }

        ThemeConfig normalTextConfig = ThemeConfig.create().setTextColorKey("color-text");
        ThemeHelper.applyTheme(contentDescription, normalTextConfig);

        // This button may be absent from the layout, so every use checks for null.
        closeButton = view.findViewById(R.id.close_btn_web_view);
        mainProgramOptionsContent = view.findViewById(R.id.main_program_options_content);
        if (closeButton != null) {
            // Resets the WebView the same way the back key does, then hands the click to the
            // inherited closeClickListener.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PromotionOptionsFragment.this.webView != null) {
                        PromotionOptionsFragment.this.webView.stopLoading();
                        PromotionOptionsFragment.this.webView.loadUrl("");
                        PromotionOptionsFragment.this.webView.reload();
                    }
                    closeClickListener.onClick(v);
                }
            });
            ThemeHelper.applyTheme(closeButton, ThemeConfig.create().setBackgroundResId(R.drawable.close_icon));
        }

        // The description gets a border in the theme's border color only when pressed, focused,
        // selected or activated. StateListDrawable uses the first matching entry, so the empty
        // state set must stay last: it matches every other state and gives no background.
        if (contentDescriptionContainer != null) {
            GradientDrawable defaultShape = new GradientDrawable();
            defaultShape.setColor(Color.TRANSPARENT);
            defaultShape.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
                                   ThemeHelper.resolveColor("color-border"));

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{ android.R.attr.state_pressed }, defaultShape);
            states.addState(new int[]{ android.R.attr.state_focused }, defaultShape);
            states.addState(new int[]{ android.R.attr.state_selected }, defaultShape);
            states.addState(new int[]{ android.R.attr.state_activated }, defaultShape);
            states.addState(new int[]{}, null); // default

            ThemeHelper.setBackground(contentDescription, states);
        }

        ThemeHelper.applyTheme(contentTitle, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_xxl));

        ThemeHelper.applyTheme(contentDescription, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));

        // This class never assigns contentDescriptionTitle, so each use of it is guarded against
        // null.
        if (contentDescriptionTitle != null)
            ThemeHelper.applyTheme(contentDescriptionTitle, ThemeConfig
                    .create()
                    .setTextFromKey(TextKey.BEETV_CONTENT_OPTION_DESCRIPTION)
                    .setTextSizeResId(R.dimen.font_size_m)
                    .setTypeface(ThemeFontKey.BOLD));

        ThemeHelper.applyTheme(recommendationsTitle,
                ThemeConfig
                        .create()
                        .setTextFromKey(TextKey.BEETV_CONTENT_OPTION_RECOMMENDATIONS)
                        .setTextSizeResId(R.dimen.font_size_l));

        // Down from any heading leads into the strip. Up from a heading goes to the description
        // container.
        recommendationsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        relatedWebHitsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        productContentsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);

        // Up arrow focusing
        recommendationsTitle.setNextFocusUpId(R.id.content_description_container);
        relatedWebHitsTitle.setNextFocusUpId(R.id.content_description_container);
        productContentsTitle.setNextFocusUpId(R.id.content_description_container);
        // Up from the strip goes to its holder, which is made focusable so it can take that focus.
        bottomStripRecyclerView.setNextFocusUpId(R.id.content_options_bottom_strip_holder);
        bottomStripHolder.setFocusable(true);

        onViewCreatedHook(view);
        // Dialog keys go to this fragment's onKey, which only defers to the base class.
        getDialog().setOnKeyListener(this);

        return view;
    }

    /**
     * Left empty, so requests for the next or previous item do nothing in this dialog.
     */
    @Override
    protected void navigateContent(boolean next) {

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return super.onKey(dialog, keyCode, event);
    }

    @Override
    protected void onParentalStatusChanged(ManagerEvent event) {
        // Do nothing
    }

    /**
     * No fling info is offered for a promotion.
     */
    @Override
    protected FlingInfo getContentFlingInfo() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // Without arguments the dialog shows a general error and loads nothing.
        if (args == null) {
            showError(TextKey.BEETV_GENERAL_ERROR);
            return;
        }

        long promoId = args.getLong(PROMOTION_BUNDLE_ARG);
        loadPromotion(promoId);

        // The two loads run independently, so the promotion and the recommendations can finish in
        // either order.
        if (showRecommendations) {
            BackgroundTask task = new BackgroundTask(new Task() {
                @Override
                public Object run() throws Exception {
                    return getRecommendations();
                }

                // Asks the VOD manager for 20 items of the RECOMMENDED category, off the main
                // thread.
                List<VodContentDto> getRecommendations() throws Exception {
                    return VodManagerImpl.getInstance().getContentsByTypes(
                            Collections.singletonList(VodCategoryType.RECOMMENDED), 20);
                }

            }, new RestCallback() {
                @Override
                public void onSuccess(Object o) {
                    onRecommendationsLoaded((List<VodContentDto>) o);
                }

                void onRecommendationsLoaded(List<VodContentDto> items) {
                    // A null or empty result shows the no-content text in place of the strip. A
                    // non-empty one replaces the adapter with one sized from the fields the size
                    // listener stored, which are still 0 if the strip was not measured yet.
                    boolean show = items != null && items.size() > 0;

                    if (show) {
                        bottomStripHolder.setVisibility(View.VISIBLE);
                        adapter = new PosterListAdapter(R.layout.layout_movie_products_recomended_list_item, items,
                                stripWidth, imageHeight,
                                imageWidth, imageHeight);
                        bottomStripRecyclerView.setAdapter(adapter);

                    } else {
                        bottomStripRecyclerView.setVisibility(View.GONE);
                        bottomStripNoContentText.setVisibility(View.VISIBLE); }
                }

                // On failure the whole strip holder is hidden, leaving no empty strip.
                @Override
                public void onFailure(Throwable ex) {
                    bottomStripHolder.setVisibility(View.GONE);
                }
            });

            task.execute();
        }

        // Scrolls the description back to the top 50 ms later on the main thread, so each start
        // opens at the beginning of the text.
        if (contentDescriptionContainer != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentDescriptionContainer.setScrollY(0);
                }
            }, 50);
        }
    }

    /**
     * Searches the promotions manager's content list off the main thread. The first item whose id
     * matches wins, and the result is null when none matches.
     */
    private void loadPromotion(long promoId) {

        BackgroundTask task = new BackgroundTask(new Task() {
            @Override
            public Object run() throws Exception {

                ContentItem promotion = null;
                for (ContentItem item : PromotionsManagerImpl.getInstance().getContentList()) {
                    if (item.getContentId() == promoId) {
                        promotion = item;
                        break;
                    }
                }
                return promotion;
            }

        }, new RestCallback() {
            @Override
            public void onSuccess(Object o) {
                showPromotion((ContentItem) o);
            }

            // A null promotion leaves the views as they were laid out and only stops the loading
            // animation.
            void showPromotion(ContentItem promotion) {
                if(promotion != null){
                    // TextUtils.isEmpty is true for a null or empty page. In that case the native
                    // title, description and picture are shown and the WebView and close button
                    // are hidden.
                    if (TextUtils.isEmpty(promotion.getWebPage())) {
                        webView.setVisibility(View.GONE);
                        if (closeButton != null)
                            closeButton.setVisibility(View.GONE);

                        contentTitle.setVisibility(View.VISIBLE);
                        contentDescription.setVisibility(View.VISIBLE);
                        contentImage.setVisibility(View.VISIBLE);
                        if (contentDescriptionTitle != null) {
                            contentDescriptionTitle.setVisibility(View.VISIBLE);
                        }

                        contentTitle.setText(promotion.getTitle());
                        contentDescription.setText(promotion.getDescription());
                        // The picture is fetched asynchronously, and the callback sets the
                        // drawable on the image view when it arrives.
                        promotion.loadPicture(contentImage.getImageView(), new ImageCallback() {
                            @Override
                            public void onLoaded(final BitmapDrawable drawable) {
                                contentImage.setImageDrawable(drawable);

                            }
                        });

                    } else {
                        // Promotions with a web page show the page, with the close button, in
                        // place of the native views.
                        webView.setVisibility(View.VISIBLE);
                        if (closeButton != null)
                            closeButton.setVisibility(View.VISIBLE);
                        webView.loadUrl(promotion.getWebPage());
                        contentTitle.setVisibility(View.GONE);
                        contentDescription.setVisibility(View.GONE);
                        contentImage.setVisibility(View.GONE);
                        if (contentDescriptionTitle != null) {
                            contentDescriptionTitle.setVisibility(View.GONE);
                        }
                    }

                    // Runs after either branch, so tablets never keep the close button for a found
                    // promotion.
                    if (DeviceUtils.isTablet()) {
                        if (closeButton != null) {
                            closeButton.setVisibility(View.GONE);
                        }
                    }
                }
                // The loading animation stops whether or not a promotion was found, and on failure
                // too.
                contentLoadingAnimation.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable ex) {
                contentLoadingAnimation.setVisibility(View.GONE);

            }
        });

        task.execute();
    }
}
