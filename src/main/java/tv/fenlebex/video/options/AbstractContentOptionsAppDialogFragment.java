/*
 * Builds a full-screen options dialog for one content item, with a details area, an actions list
 * and an optional bottom strip of tabbed recommendations, related web hits or product contents.
 * onCreateView inflates and themes the layout and decides which bottom-strip tabs exist from a
 * theme bit mask, search readiness and the user's recommendation setting. It then wires focus,
 * touch and key handling for TV remotes, tablets and RTL layouts, and finally calls
 * onViewCreatedHook for subclasses. Subclasses load the content through ContentLoadCallback,
 * bracketed by showLoading, and supply navigation to the previous or next content and fling data.
 * Parental lock changes arrive through an event-bus listener that is registered only between
 * onResume and onPause.
 */
package tv.fenlebex.video.options;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.fling.FlingContentProvider;
import tv.fenlebex.fling.FlingInfo;
import tv.fenlebex.fling.FlingLayerLayout;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.content.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.search.impl.SearchProviderImpl;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.parentallock.ParentalLockDialog;
import tv.fenlebex.utils.AbstractAppDialogFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.utils.web.WebPageLauncher;
import tv.fenlebex.utils.youtube.YoutubePlayer;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.SpacingDecoration;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

/**
 * Base dialog fragment showing content details, its actions and a bottom strip with
 * recommendations, related web hits or product contents.
 */
public abstract class AbstractContentOptionsAppDialogFragment extends AbstractAppDialogFragment implements DialogInterface.OnKeyListener {

    public static final String TAG = AbstractContentOptionsAppDialogFragment.class.getName();

    /**
     * These tab flags are static, so every instance of every subclass shares them, and each
     * onCreateView rewrites them before they are read for visibility, focus and tab selection.
     */
    protected static boolean showRecommendations = true;
    protected static boolean showRelatedWebHits = true;
    /**
     * Starts false, and onCreateView also resets it to false on each creation, so the product tab
     * begins hidden unless a subclass sets it again after that point.
     */
    protected static boolean showProductContents;

    protected View recommendedSeparator1;
    protected View recommendedSeparator2;

    protected HelpScreenLayout helpScreenLayout;

    protected TextView contentTitle;
    protected TextView contentProperties;
    protected TextView contentDescription;
    protected TextView contentDescriptionTitle;
    protected ThemedTextView notInSubscriptionText;
    protected PosterImageView contentImage;
    protected View contentLoadingAnimation;
    protected View contentDescriptionContainer;
    protected ContentOptionsActionsLayout actionsContainer;
    protected ProgressBar actionsLoadingAnimation;
    protected ContentOptionsRecyclerView bottomStripRecyclerView;
    protected ThemedTextView bottomStripNoContentText;
    protected ThemedTextView recommendationsTitle;
    protected ThemedTextView relatedWebHitsTitle;
    protected ThemedTextView productContentsTitle;
    protected ThemedTextView productPriceText;
    protected LinearLayout bottomStripHolder;
    protected View contentOptionsHolder;
    protected ProgressBar loadingSpinner;
    protected FlingLayerLayout flingLayerLayout;
    protected FullScreenProgressOverlay actionLoadingOverlay;
    protected ProgramOptionsMainContentLayout mainProgramOptionsContent;
    protected LinearLayout contentTitleLayout;
    protected View arrowLeftView;
    protected View arrowRightView;
    protected LinearLayoutManager layoutManager;
    /**
     * Pixel spacing between bottom-strip items, read in onCreateView and passed to the recycler's
     * SpacingDecoration.
     */
    protected int dividerSize;

    /**
     * Shared by both parental registrations, so a single callback path serves lock and unlock. Any
     * other event reaching it is ignored.
     */
    private EventListener parentalEventListener = new EventListener() {
        @Override
        public void onEventReceived(ManagerEvent e, Event event) {
            if (e == ManagerEvent.PARENTAL_UNLOCKED || e == ManagerEvent.PARENTAL_LOCKED) {
                onParentalStatusChanged(e);
            }
        }
    };

    /**
     * Receives either PARENTAL_UNLOCKED or PARENTAL_LOCKED, and only while the fragment is
     * resumed.
     */
    protected abstract void onParentalStatusChanged(ManagerEvent event);

    /**
     * Called when the image long-press starts a fling, not when the view is built, so it should
     * describe the content shown at that moment.
     */
    protected abstract FlingInfo getContentFlingInfo();

    public AbstractContentOptionsAppDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog created in onCreateDialog already exists by the time a DialogFragment runs
        // onCreateView, which is why getDialog() can be used further down in this method.
        View contentView = inflater.inflate(R.layout.dialog_fragment_program_options, container);

        // The product tab is switched off before any bottom-strip decision is made, so the
        // visibility and focus code below always treats it as absent for a new view.
        showProductContents = false;

        // Horizontal and not reversed. The bottom-strip recycler uses it near the end of this
        // method.
        layoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);

        // Only some layout variants include the arrows. The left arrow's presence stands in for
        // both, so both are themed and tagged together.
        if (contentView.findViewById(R.id.arrow_left_view) != null) {
            arrowLeftView = contentView.findViewById(R.id.arrow_left_view);
            setupArrowTag(arrowLeftView, "ARROW_LEFT_TAG");
            arrowRightView = contentView.findViewById(R.id.arrow_right_view);
            setupArrowTag(arrowRightView, "ARROW_RIGHT_TAG");

            // In RTL the two arrow images are swapped, so each arrow's picture still points toward
            // the content it opens.
            ThemeHelper.applyThemeToChild(contentView, R.id.arrow_left_image, ThemeConfig.create().setImageResId(
                    ThemeHelper.selectIfRtl(R.drawable.cib_previous_show_arrow, R.drawable.cib_next_show_arrow)));
            ThemeHelper.applyThemeToChild(contentView, R.id.arrow_right_image, ThemeConfig.create().setImageResId(
                    ThemeHelper.selectIfRtl(R.drawable.cib_next_show_arrow, R.drawable.cib_previous_show_arrow)));
        }

        // theme value decides whether recommendations and related web hits are shown
        try {
            // The theme value is a bit mask: bit 1 enables recommendations and bit 2 enables
            // related web hits. For example "3" enables both, "2" enables web hits only and "0"
            // enables neither.
            String configString = ThemeManager.getInstance().get("content-options-layout", String.class);
            int config = Integer.parseInt(configString);
            showRecommendations = (config & 1) > 0;
            showRelatedWebHits = (config & 2) > 0;
        } catch (Exception ex) {
            // Any failure, such as a non-numeric value, falls back to showing both tabs rather
            // than hiding them.
            showRecommendations = true;
            showRelatedWebHits = true;
            Logger.error(String.format("Exception while parsing theme value for %s : %s", "content-options-layout", ex.getMessage()));
        }

        // additional checks whether to show related web search
        showRelatedWebHits &= SearchProviderImpl.getInstance().isReady();

        // recommendations are shown only if the logged-in user allows them
        try {
            // When no user is logged in, the exception leaves showRecommendations at the value
            // taken from the theme.
            if (!UserManager.getInstance().getLoggedInUser().isVodRecommend())
                showRecommendations = false;
        } catch (NoUserLoggedInException e) {
            Logger.error("AbstractContentOptionsAppDialogFragment", e.getMessage());
        }

        helpScreenLayout = contentView.findViewById(R.id.help_view_layout);
        contentTitle = contentView.findViewById(R.id.content_title);
        contentProperties = contentView.findViewById(R.id.content_properties);
        contentDescription = contentView.findViewById(R.id.content_description);
        contentDescriptionTitle = contentView.findViewById(R.id.content_description_title);
        notInSubscriptionText = contentView.findViewById(R.id.content_not_in_your_subscription_text);
        contentImage = contentView.findViewById(R.id.content_image);
        contentLoadingAnimation = contentView.findViewById(R.id.program_options_content_loading_animation);
        actionsContainer = contentView.findViewById(R.id.actions_container);
        contentOptionsHolder = contentView.findViewById(R.id.content_options_holder);
        actionsLoadingAnimation = contentView.findViewById(R.id.actions_container_loading_animation);
        contentDescriptionContainer = contentView.findViewById(R.id.content_description_container);
        bottomStripRecyclerView = contentView.findViewById(R.id.content_options_bottom_strip_recycler_view);
        bottomStripNoContentText = contentView.findViewById(R.id.bottom_strip_no_content_text);
        recommendationsTitle = contentView.findViewById(R.id.content_recommendations_title);
        relatedWebHitsTitle = contentView.findViewById(R.id.content_related_web_hits_title);
        productPriceText = contentView.findViewById(R.id.product_price_text);
        productContentsTitle = contentView.findViewById(R.id.product_contents_title);
        bottomStripHolder = contentView.findViewById(R.id.content_options_bottom_strip_holder);
        loadingSpinner = contentView.findViewById(R.id.loading_spinner);
        actionLoadingOverlay = contentView.findViewById(R.id.action_loading_overlay);
        contentTitleLayout = contentView.findViewById(R.id.content_title_layout);

        flingLayerLayout = contentView.findViewById(R.id.fling_view_layout);

        ThemeHelper.applyTheme(bottomStripNoContentText, ThemeConfig.create().setTextFromKey(TextKey.BEETV_NO_CONTENT).setTextColorKey("color-text-disabled"));

        recommendedSeparator1 = contentView.findViewById(R.id.recommended_separator1);
        recommendedSeparator2 = contentView.findViewById(R.id.recommended_separator2);
        ThemeHelper.applyTheme(recommendedSeparator1, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ThemeHelper.applyTheme(recommendedSeparator2, ThemeConfig.create().setBackgroundColorKey("color-separator"));

        mainProgramOptionsContent = contentView.findViewById(R.id.main_program_options_content);
        // Swipes on the main content area go to flingListener, which maps them to navigateContent.
        mainProgramOptionsContent.setOnFlingListener(flingListener);

        ThemeConfig themeConfig = ThemeConfig.create().setTextColorKey("color-text-highlighted");
        // content title
        ThemeHelper.applyTheme(contentTitle, themeConfig);
        // recommendations title
        ThemeHelper.applyTheme(recommendationsTitle, themeConfig);
        // related web hits title
        ThemeHelper.applyTheme(relatedWebHitsTitle, themeConfig);
        // product contents title
        ThemeHelper.applyTheme(productContentsTitle, themeConfig);
        // The highlighted-text config is reused here with a larger size added. This text stays
        // hidden until a subclass shows it.
        ThemeHelper.applyTheme(notInSubscriptionText, themeConfig.setTextSizeResId(R.dimen.font_size_l));
        notInSubscriptionText.setVisibility(View.GONE);

        themeConfig = ThemeConfig.create().setTextColorKey("color-text");
        ThemeHelper.applyTheme(contentProperties, themeConfig);
        ThemeHelper.applyTheme(contentDescription, themeConfig);
        ThemeHelper.applyTheme(contentDescriptionTitle, themeConfig);

        // Long-pressing the poster opens the fling layer. Returning true consumes the press so no
        // click follows.
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                flingLayerLayout.startFling(new FlingContentProvider() {
                    @Override
                    public FlingInfo getFlingContentInfo() {
                        return AbstractContentOptionsAppDialogFragment.this.getContentFlingInfo();
                    }
                });
                return true;
            }
        });

        if (DeviceUtils.isUnsupportedBuild()) {
            if (contentDescriptionContainer != null){
                contentDescriptionContainer.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Runs when the description loses focus while the actions container
                        // already holds focus and has at least one item. It then explicitly
                        // requests focus on the container and moves its selection to the first
                        // entry.
                        if (!hasFocus && actionsContainer.getCount() > 0 && actionsContainer.hasFocus()) {
                            actionsContainer.requestFocus();
                            actionsContainer.setSelection(0);
                        }
                    }
                });
            }
        }

        // touches inside the actions container keep the outer scroll view from scrolling,
        // touches elsewhere let it scroll again
        if (DeviceUtils.isTablet()) {
            try {
                // manage touch events on whole scroll view
                final ContentOptionsScrollView contentOptionsScrollView = contentView.findViewById(R.id.content_options_entire_holder);
                // Only some layouts wrap everything in this scroll view. Without it no swipe or
                // touch handling is set up here.
                if (contentOptionsScrollView != null) {
                    contentOptionsScrollView.setOnFlingListenerAndContainer(
                            new ContentOptionsScrollView.SwipeCallback() {
                                @Override
                                public void onSwipeRight() {
                                    // Same direction mapping as flingListener: a swipe right goes
                                    // to the previous content and a swipe left goes to the next.
                                    navigateContent(false);
                                }

                                @Override
                                public void onSwipeLeft() {
                                    navigateContent(true);
                                }
                            },
                            mainProgramOptionsContent);

                    actionsContainer.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Asks the parent not to intercept this gesture and re-enables
                            // scrolling. Returning false lets the actions container still handle
                            // the touch itself.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            contentOptionsScrollView.setShouldDisableScroll(false);
                            return false;
                        }
                    });

                    contentOptionsScrollView.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The hit test uses screen coordinates on both sides. If the container
                            // sits at (100, 200) with size 300x80, its rect spans x 100–400 and y
                            // 200–280. A raw touch at (150, 250) is inside, so scrolling is
                            // disabled and the event is consumed.
                            View actionsContainer = v.findViewById(R.id.actions_container);
                            if (actionsContainer != null) {
                                int[] location = new int[2];
                                actionsContainer.getLocationOnScreen(location);
                                RectF actionsRect = new RectF(location[0], location[1], location[0] + actionsContainer.getWidth(), location[1] + actionsContainer.getHeight());

                                float absMotionX = event.getRawX();
                                float absMotionY = event.getRawY();
                                if (actionsRect.contains(absMotionX, absMotionY)) {
                                    actionsContainer.getParent().requestDisallowInterceptTouchEvent(false);
                                    contentOptionsScrollView.setShouldDisableScroll(true);
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                }
            } catch (Exception ex) {
                // Any failure while wiring tablet touch handling is only logged, and the dialog
                // continues without it.
                Logger.debug("AbstractContentOptionsAppDialogFragment", ex);
            }
        }

        if (contentDescriptionContainer != null) {
            // A transparent fill with a themed border, so only an outline shows around the
            // description.
            GradientDrawable strokeDrawable = new GradientDrawable();
            strokeDrawable.setColor(Color.TRANSPARENT);
            strokeDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width), ThemeHelper.resolveColor("color-border"));

            // state list to handle showing stroke only for selected states
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable uses the first entry whose states match. The empty state set added
            // last matches everything, so it has to stay at the end or it would hide the stroke
            // states.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, strokeDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, strokeDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, strokeDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_activated}, strokeDrawable);
            // no drawable for all other states
            stateListDrawable.addState(new int[]{}, null);

            ThemeHelper.setBackground(contentDescriptionContainer, stateListDrawable);
        }

        /* Apply themes */

        ThemeHelper.applyTheme(contentTitle, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_xxl));
        ThemeHelper.applyTheme(contentProperties, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(contentDescription, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(contentDescriptionTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_OPTION_DESCRIPTION).setTextSizeResId(R.dimen.font_size_l).setTypeface(ThemeFontKey.BOLD));

        ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_OPTION_RECOMMENDATIONS).setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_CONTENT_RELATED_WEB_SEARCH).setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_PRODUCT_CONTENTS_TEXT).setTextSizeResId(R.dimen.font_size_l));

        // With no tab enabled, the whole strip is removed, including its spinner and empty text.
        // Otherwise the holder is shown and each tab title is made clickable and focusable only
        // when its flag is set.
        if(!showProductContents && !showRecommendations && !showRelatedWebHits){
            bottomStripRecyclerView.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.GONE);
            bottomStripNoContentText.setVisibility(View.GONE);
            bottomStripHolder.setVisibility(View.GONE);
        }
        else {
            bottomStripHolder.setVisibility(View.VISIBLE);

            if(showProductContents) {
                productContentsTitle.setFocusable(true);
                productContentsTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking a tab title only changes which title is selected and how it is
                        // colored. Loading the strip's items is left to other code.
                        selectTab(v);
                    }
                });
            }
            else {
                productContentsTitle.setFocusable(false);
                productContentsTitle.setOnClickListener(null);
            }

            if(showRecommendations) {
                recommendationsTitle.setFocusable(true);
                recommendationsTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(v);
                    }
                });
            }
            else {
                recommendationsTitle.setFocusable(false);
                recommendationsTitle.setOnClickListener(null);
            }
            if(showRelatedWebHits) {
                relatedWebHitsTitle.setFocusable(true);
                relatedWebHitsTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(v);
                    }
                });
            }
            else {
                relatedWebHitsTitle.setFocusable(false);
                relatedWebHitsTitle.setOnClickListener(null);
            }
        }

        // The separators are only ever switched on here. When no tab is enabled they keep the
        // visibility set in the layout.
        if(showRelatedWebHits || showRecommendations || showProductContents){
            recommendedSeparator1.setVisibility(View.VISIBLE);
            recommendedSeparator2.setVisibility(View.VISIBLE);
        }

        // Each tab title's visibility follows its flag, so a disabled tab takes no space in the
        // strip.
        relatedWebHitsTitle.setVisibility(showRelatedWebHits ? View.VISIBLE : View.GONE);
        recommendationsTitle.setVisibility(showRecommendations ? View.VISIBLE : View.GONE);
        productContentsTitle.setVisibility(showProductContents ? View.VISIBLE : View.GONE);
        // Routes dialog key events to onKey below.
        getDialog().setOnKeyListener(this);

        // On unsupported builds the remote drives focus explicitly. Each tab title gets its own
        // state list showing the border only when focused, since one StateListDrawable should not
        // be shared as the background of several views. Up from a title goes to the description
        // and down goes to the recycler.
        if (DeviceUtils.isUnsupportedBuild()) {
            GradientDrawable strokeDrawable = new GradientDrawable();
            strokeDrawable.setColor(Color.TRANSPARENT);
            strokeDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width), ThemeHelper.resolveColor("color-border"));

            // state list to handle showing stroke only for focused state
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, strokeDrawable);
            stateListDrawable.addState(new int[]{}, null);
            ThemeHelper.setBackground(recommendationsTitle, stateListDrawable);

            stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, strokeDrawable);
            stateListDrawable.addState(new int[]{}, null);
            ThemeHelper.setBackground(relatedWebHitsTitle, stateListDrawable);

            stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, strokeDrawable);
            stateListDrawable.addState(new int[]{}, null);
            ThemeHelper.setBackground(productContentsTitle, stateListDrawable);

            recommendationsTitle.setNextFocusUpId(R.id.content_description_container);
            relatedWebHitsTitle.setNextFocusUpId(R.id.content_description_container);
            productContentsTitle.setNextFocusUpId(R.id.content_description_container);

            recommendationsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
            relatedWebHitsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
            productContentsTitle.setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);

            // Up from the recycler lands on the holder, whose focus listener below passes focus on
            // to the selected tab title.
            bottomStripRecyclerView.setNextFocusUpId(R.id.content_options_bottom_strip_holder);

            bottomStripHolder.setFocusable(true);
            bottomStripHolder.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus is redirected to whichever enabled tab title is currently selected
                    // through selectTab. If none is, the holder gives up focus.
                    if (hasFocus) {
                        if (showRecommendations && recommendationsTitle.isSelected()) {
                            recommendationsTitle.requestFocus();
                        }
                        else if (showRelatedWebHits && relatedWebHitsTitle.isSelected()) {
                            relatedWebHitsTitle.requestFocus();
                        }
                        else if (showProductContents && productContentsTitle.isSelected()) {
                            productContentsTitle.requestFocus();
                        }
                        else {
                            v.clearFocus();
                        }
                    }
                }
            });
        } else {
            // On other builds the recycler itself never takes focus.
            bottomStripRecyclerView.setFocusable(false);
        }

        if (DeviceUtils.isRtl()) {
            contentTitle.setGravity(Gravity.RIGHT);
            contentProperties.setGravity(Gravity.RIGHT);
            if (contentDescriptionContainer != null) {
                // In RTL the description is padded on its right, reusing a dimension that is
                // otherwise a margin size.
                contentDescriptionContainer.setPadding(0, 0, (int) getResources().getDimension(R.dimen.program_options_content_properties_margin_top), 0);
            }
        }

        dividerSize = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);

        bottomStripRecyclerView.setLayoutManager(layoutManager);
        bottomStripRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        bottomStripRecyclerView.addItemDecoration(new SpacingDecoration(dividerSize));

        // Called last, so subclasses see every view bound, themed and wired.
        onViewCreatedHook(contentView);

        return contentView;
    }

    protected void onViewCreatedHook(View contentView) {
        // use this hook in extending classes to add custom functionality at the end of onCreateView.
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only key-down events are handled, so each press acts once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The raw key code is first translated by the remote key map, and the checks below use
            // the translated value.
            int keyMessage = RemoteKeyMap.translateKey(keyCode);

            if (keyMessage == 2030) {
                dismiss();
                ((MainActivity) getActivity()).showDashboard();
                return true;
            } else if (keyMessage == KeyEvent.KEYCODE_GUIDE) {
                dismiss();
                ((MainActivity) getActivity()).openEpg(true);
                return true;
            }

            if (keyMessage == KeyEvent.KEYCODE_BACK) {
                // Back is consumed only to close an open fling layer. Otherwise false is returned
                // and the dialog's normal key handling goes ahead.
                if (flingLayerLayout != null && flingLayerLayout.isShown()) {
                    flingLayerLayout.dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exactly one title ends up selected and shown in normal text color, with the other two shown
     * disabled. Any view that is neither the recommendations title nor the web-hits title selects
     * the product tab. The selected state is what the holder's focus listener uses to pick where
     * focus goes.
     */
    public void selectTab(View tabTitle) {
        if(tabTitle == recommendationsTitle) {
            ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextColorKey("color-text"));
            ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextColorKey("color-text-disabled"));
            ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextColorKey("color-text-disabled"));

            recommendationsTitle.setSelected(true);
            relatedWebHitsTitle.setSelected(false);
            productContentsTitle.setSelected(false);
        }
        else if(tabTitle == relatedWebHitsTitle) {
            ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextColorKey("color-text"));
            ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextColorKey("color-text-disabled"));
            ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextColorKey("color-text-disabled"));

            recommendationsTitle.setSelected(false);
            relatedWebHitsTitle.setSelected(true);
            productContentsTitle.setSelected(false);
        } else {
            ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextColorKey("color-text"));
            ThemeHelper.applyTheme(relatedWebHitsTitle, ThemeConfig.create().setTextColorKey("color-text-disabled"));
            ThemeHelper.applyTheme(recommendationsTitle, ThemeConfig.create().setTextColorKey("color-text-disabled"));

            recommendationsTitle.setSelected(false);
            relatedWebHitsTitle.setSelected(false);
            productContentsTitle.setSelected(true);
        }
    }

    /**
     * The shared listener is registered once per parental event, and onPause below unregisters both.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(parentalEventListener, true, new ManagerEvent[]{ManagerEvent.PARENTAL_UNLOCKED});
        EventBus.getInstance().register(parentalEventListener, true, new ManagerEvent[]{ManagerEvent.PARENTAL_LOCKED});
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each event is unregistered separately, matching the two separate registrations in
        // onResume, so no parental callback arrives while paused.
        EventBus.getInstance().unregister(parentalEventListener, ManagerEvent.PARENTAL_UNLOCKED);
        EventBus.getInstance().unregister(parentalEventListener, ManagerEvent.PARENTAL_LOCKED);
    }

    /**
     * The tag string is what handleArrowTag compares, so it must be "ARROW_LEFT_TAG" or
     * "ARROW_RIGHT_TAG" for the arrow to navigate.
     */
    public void setupArrowTag(View view, String tag) {
        view.setTag(tag);

        ThemeHelper.setBackground(view, ContentOptionsActionsLayout.getFocusDrawable());
        view.setOnFocusChangeListener(focusChangeListener);
        view.setOnClickListener(arrowClickListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window drops its title, goes full screen and uses the themed background image
        // instead of the dialog default. requestFeature is called on the new dialog before any
        // content is set, as Android requires.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);

        // no title, full screen
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));

        return dialog;
    }

    public void showInActivity(Activity activity) {
        // A null activity is ignored. Otherwise it must be a FragmentActivity, because of the
        // cast, and the dialog is shown under TAG.
        if (activity == null)
            return;

        androidx.fragment.app.FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fm != null) {
            show(fm, TAG);
        }
    }

    /**
     * Closes the options dialog.
     *
     * @param v the clicked view
     */
    private void closeOptions(View v) {
        Logger.debug("AbstractContentOptionsAppDialogFragment", "Closing options: AbstractContentOptionsAppDialogFragment");
        dismiss();
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        // Gaining focus on an arrow navigates at once, just as clicking it does, so moving remote
        // focus onto an arrow already switches content.
        if (hasFocus) {
            handleArrowTag(v);
        }
    }

    private void onArrowPressed(View v) {
        handleArrowTag(v);
    }

    private void handleArrowTag(View v) {
        Object o = v.getTag();
        // Views without a String tag, or with any other string, do nothing. Left goes to the
        // previous content and right goes to the next.
        if (o != null && o instanceof String) {
            String s = (String) o;
            if (s.equals("ARROW_LEFT_TAG")) {
                navigateContent(false);
            } else if (s.equals("ARROW_RIGHT_TAG")) {
                navigateContent(true);
            }
        }
    }

    /**
     * true means the next content and false the previous. Arrows, swipes and flings all end here.
     */
    protected abstract void navigateContent(boolean next);

    /**
     * Both outcomes hide the loading animation and reveal the content and title again, undoing
     * showLoading. A null result is treated as nothing to show, so onContentLoaded only ever
     * receives a non-null value.
     */
    protected abstract class ContentLoadCallback<T> extends RestCallback<T> {
        @Override
        public void onSuccess(T result) {
            contentLoadingAnimation.setVisibility(View.GONE);
            mainProgramOptionsContent.setVisibility(View.VISIBLE);
            if (contentTitleLayout != null) {
                contentTitleLayout.setVisibility(View.VISIBLE);
            }

            if (result == null) {
                return;
            }

            onContentLoaded(result);
        }

        @Override
        public void onFailure(Throwable t) {
            contentLoadingAnimation.setVisibility(View.GONE);
            mainProgramOptionsContent.setVisibility(View.VISIBLE);
            if (contentTitleLayout != null) {
                contentTitleLayout.setVisibility(View.VISIBLE);
            }
        }

        protected abstract void onContentLoaded(T result);
    }

    protected void showLoading() {
        contentLoadingAnimation.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the layout's size while loading, so the dialog does not
        // jump.
        mainProgramOptionsContent.setVisibility(View.INVISIBLE);
        if (contentTitleLayout != null) {
            contentTitleLayout.setVisibility(View.INVISIBLE);
        }

        // The description is scrolled back to the top so newly loaded content starts at its
        // beginning.
        if (contentDescriptionContainer != null && contentDescriptionContainer instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) contentDescriptionContainer;
            scrollView.scrollTo(0, 0);
        }
    }

    protected void showActionOverlay() {
        actionLoadingOverlay.show();
    }

    /**
     * This and startActionOverlay delegate to the overlay's own showSaved and showRemoved states.
     * Nothing here checks which state the overlay is in.
     */
    protected void hideActionOverlay() {
        actionLoadingOverlay.showSaved();
    }

    protected void startActionOverlay() {
        actionLoadingOverlay.showRemoved();
    }

    protected void stopActionOverlay() {
        actionLoadingOverlay.hide();
    }

    /**
     * Reports only whether the overlay view is VISIBLE. It does not say which overlay state is
     * shown.
     */
    protected boolean isActionOverlayVisible() {
        return actionLoadingOverlay.getVisibility() == View.VISIBLE;
    }

    protected void showError(TextKey errorTextKey) {
        // The overlay is stopped first so it does not stay over the error. When the key has no
        // localized text, no dialog is shown.
        stopActionOverlay();
        String message = LocalizationManager.getInstance().get(errorTextKey, String.class);
        if (message != null) {
            MessageDialogFragment d = new MessageDialogFragment(message);
            d.show(getFragmentManager(), "ErrorDialogFragment");
        }
    }

    protected void closeDelayed() {
        // Waits 500 ms on the main thread before dismissing, which leaves time for feedback such
        // as a toast or overlay state to be seen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    /**
     * Public so subclasses or layouts can attach it to their close controls.
     */
    public OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            closeOptions(v);
        }
    };

    /**
     * The two arrows share this listener and arrowClickListener, and the view's tag decides the
     * direction.
     */
    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            onFocusChanged(v, hasFocus);
        }
    };

    private OnClickListener arrowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onArrowPressed(v);
        }
    };

    /**
     * Default fling listener, navigating to the previous or next content.
     */
    public ProgramOptionsMainContentLayout.SwipeCallback flingListener = new ProgramOptionsMainContentLayout.SwipeCallback() {
        @Override
        public void onSwipeRight() {
            navigateContent(false);
        }

        @Override
        public void onSwipeLeft() {
            navigateContent(true);
        }
    };

    /**
     * Returns true when the action is one of the two parental actions and has been added with its
     * handler, and false otherwise, so callers can bind other actions themselves. Reset applies a
     * hard lock and shows a confirmation toast, while unlock opens the parental lock dialog.
     */
    protected boolean bindParentalAction(ContentAction action, ContentOptionsActionsLayout actionsLayout) {
        if (action == ContentAction.PARENTAL_LOCK_RESET) {
            actionsLayout.addOption(action, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParentalControl.lock(ParentalLockEvent.LockType.HARD);
                    ToastHelper.showSuccessToast(getActivity(), LocalizationManager.getInstance().get(TextKey.BEETV_PARENTAL_LOCK_MESSAGE, String.class));
                }
            });
            return true;
        } else if (action == ContentAction.PARENTAL_UNLOCK) {
            actionsLayout.addOption(action, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParentalLockDialog.show(null, getActivity());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Registers one help item. The order in which items appear comes from setHelpScreenIds.
     */
    protected void showHelpScreen(int helpId, HelpConfig config) {
        helpScreenLayout.registerHelpItem(helpId, config);
    }

    protected void setHelpScreenIds(List<Integer> helpIds) {
        helpScreenLayout.setHelpSequence(helpIds);
    }

    /**
     * Web pages open their link as is. For a YouTube hit, only the link's "v" query parameter is
     * passed, so a link ending in watch?v=abc123 plays abc123, and a link without that parameter
     * passes null. Any other hit type is ignored.
     */
    protected void onItemSelected(ContentWebResourceHit webHit) {
        Logger.info("AbstractContentOptionsAppDialogFragment", "on item selected " + webHit.toString());

        switch (webHit.getType()) {
            case WEB_PAGE:
                WebPageLauncher.openPage(getView().getContext(), webHit.getLink());
                break;
            case YOUTUBE_VIDEO:
                // The video id is read from the link's "v" parameter, while web pages receive the
                // raw string.
                YoutubePlayer.play(getView().getContext(), Uri.parse(webHit.getLink()).getQueryParameter("v"));
                break;
            default:
                break;
        }
    }
}
