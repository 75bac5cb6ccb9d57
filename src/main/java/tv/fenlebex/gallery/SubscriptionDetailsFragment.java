/*
 * Shows one subscription in a full-screen dialog: its title, poster, description, price and
 * period, an ownership badge, the subscribe or unsubscribe actions that apply, and a horizontal
 * strip of the channels and movies it contains. Only the subscription id travels in the fragment
 * arguments. onStart reads it, and loadSubscription fetches the subscription, its status and its
 * ownership on a background task. showSubscription then fills the views, calls updateActions and,
 * when the id changed, calls onBottomStripSelection to fetch and order the contents. Arrow
 * buttons, tablet swipes and the navigator move to the adjacent subscription through the same load
 * path, while purchase and unsubscribe flows reload the shown subscription and notify the shared
 * static Refreshable listener.
 */
package tv.fenlebex.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.apache.commons.lang3.tuple.ImmutableTriple;

import app.remote.keymap.RemoteKeyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import tv.fenlebex.MainActivity;
import tv.fenlebex.dialogs.MessageDialogFragment;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.api.model.RentalPeriodUnit;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionOption;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.purchase.PurchaseListener;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.utils.AbstractAppDialogFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.listeners.KeyEventListener;
import tv.fenlebex.utils.listeners.SizeChangedListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.layouts.ClickAction;
import tv.fenlebex.video.layouts.ContentOptionsActionsLayout;
import tv.fenlebex.video.layouts.ContentOptionsRecyclerView;
import tv.fenlebex.video.layouts.ContentOptionsScrollView;
import tv.fenlebex.video.layouts.ProgramOptionsMainContentLayout;
import tv.fenlebex.video.layouts.recycler.SpacingDecoration;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

/**
 * Dialog fragment whose views are bound once in onCreateView and refilled on every load; the
 * subscription field records which subscription is currently shown.
 */
public class SubscriptionDetailsFragment extends AbstractAppDialogFragment {
    private static final String TAG = SubscriptionDetailsFragment.class.getSimpleName();

    private ProgramOptionsMainContentLayout mainLayout;

    /**
     * Currently displayed subscription, null until the first successful load. showSubscription
     * compares ids with it to decide whether the bottom strip must be refetched, and the
     * bottom-strip fetch reads its id.
     */
    private Subscription2 subscription = null;

    private TextView titleView;
    private PosterImageView posterImage;
    private TextView descriptionView;
    private TextView descriptionTitleView;

    private ContentOptionsActionsLayout actionsContainer;

    /**
     * loadingAnimation covers the whole load of a subscription, while actionsLoadingSpinner covers
     * only the rebuild of the action buttons.
     */
    private View loadingAnimation;
    private ProgressBar actionsLoadingSpinner;

    private ThemedTextView callOperatorText;
    private ThemedTextView activePeriodText;
    private ThemedTextView priceText;
    private ThemedTextView priceValue;
    private ThemedTextView activeText;
    private ThemedTextView noContentText;
    private ThemedTextView productContentsTitle;
    /**
     * Overlay shown while an unsubscribe request runs; on success showUnsubscribedMessage puts a
     * message on it, and on failure showError hides it.
     */
    private FullScreenProgressOverlay actionLoadingOverlay;

    private LinearLayout descriptionHolder;
    private ContentOptionsScrollView contentOptionsScroll;
    private ContentOptionsRecyclerView bottomStripRecyclerView;
    /**
     * Spinner for the bottom-strip fetch only, separate from the subscription loading animation.
     */
    private ProgressBar loadingSpinner;

    /**
     * Last measured size of the bottom strip, written by its size listener. viewHeight sets item
     * and image sizes in the strip and stays 0 until the strip has been measured, so a fetch that
     * finishes earlier gets zero sizes.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Gap between strip items in pixels; SpacingDecoration uses it, and it is also added to each
     * item width.
     */
    private int itemSpacing;

    private LinearLayout titleLayout;

    /**
     * Replaced by a new instance each time contents arrive, because item and image sizes are
     * passed to the constructor.
     */
    private GalleryAdapter adapter;

    /**
     * Held only in this field and not in the arguments, so a fragment recreated by the system has
     * no navigator, and arrow or swipe navigation then does nothing.
     */
    private SubscriptionNavigator navigator;

    /**
     * Static, so a single listener is shared by every instance, and setListener on any instance
     * replaces it for all of them. It is refreshed after a purchase completes or an unsubscribe
     * succeeds.
     */
    private static Refreshable listener;

    /**
     * Interface with methods to get next and previous subscriptions.
     */
    public interface SubscriptionNavigator {
        /**
         * Returns next or previous subscription.
         *
         * @param next gets next subscription or previous if set to false
         */
        Subscription2 getAdjacentSubscription(boolean next);
    }

    /**
     * Focusing an arrow navigates at once, so moving D-pad focus onto an arrow is enough to switch
     * subscription, without a click.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                onArrowSelected(v);
            }
        }
    };

    /**
     * Touch or confirm on an arrow takes the same path as focus.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onArrowSelected(v);
        }
    };

    /**
     * Only the up-navigation callback does work: leaving the bottom strip upward puts focus on the
     * description holder. Key presses inside the strip are ignored here.
     */
    private KeyEventListener<Object> keyListener = new KeyEventListener<Object>() {
        @Override
        public void onKeyPressed(int keyCode) {
        }

        @Override
        public void onKeyPressed(Object item, int keyCode) {
        }

        @Override
        public void onNavigateUp() {
            descriptionHolder.requestFocus();
        }
    };

    /**
     * Sets the navigator for this details fragment.
     */
    private void setNavigator(SubscriptionNavigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Creates subscription details fragment as a dialog and sets the navigator for it.
     */
    public static SubscriptionDetailsFragment newInstance(Subscription2 subscription, SubscriptionNavigator navigator) {
        // A null subscription throws here. The passed object is used for nothing but its id;
        // onStart reads the id back under the same key and fetches the full subscription.
        SubscriptionDetailsFragment fragment = new SubscriptionDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("SUBSCRIPTION_ID", subscription.getId());
        fragment.setArguments(arguments);
        fragment.setNavigator(navigator);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        LinearLayoutManager mLayoutManagerList;

        // Separators, the contents title and the arrows in this layout are switched on or off and
        // themed below.
        view = inflater.inflate(R.layout.dialog_fragment_subscription_details, container);
        mLayoutManagerList = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);

        // The recommendation and web-hit titles are hidden; this screen shows only the product
        // contents strip.
        view.findViewById(R.id.content_recommendations_title).setVisibility(View.GONE);
        view.findViewById(R.id.content_related_web_hits_title).setVisibility(View.GONE);

        // Arrow views exist only in some layouts, so arrow setup is skipped when the left arrow is
        // absent. The right arrow is assumed present whenever the left one is.
        if (view.findViewById(R.id.arrow_left_view) != null) {
            setupArrowButton(view.findViewById(R.id.arrow_left_view), "ARROW_LEFT_TAG");
            setupArrowButton(view.findViewById(R.id.arrow_right_view), "ARROW_RIGHT_TAG");

            // selectIfRtl picks between the previous and next drawables by layout direction, so
            // the two arrow images swap under one direction, while the tags still make left mean
            // previous and right mean next.
            ThemeHelper.applyThemeToChild(view, R.id.arrow_left_image, ThemeConfig.create().setImageResId(ThemeHelper.selectIfRtl(R.drawable.cib_previous_show_arrow, R.drawable.cib_next_show_arrow)));
            ThemeHelper.applyThemeToChild(view, R.id.arrow_right_image, ThemeConfig.create().setImageResId(ThemeHelper.selectIfRtl(R.drawable.cib_next_show_arrow, R.drawable.cib_previous_show_arrow)));
        }

        titleView = view.findViewById(R.id.subscription_title);
        TextView propertiesView = view.findViewById(R.id.subscription_properties);
        descriptionView = view.findViewById(R.id.subscription_description);
        descriptionTitleView = view.findViewById(R.id.subscription_description_title);
        posterImage = view.findViewById(R.id.subscription_image);
        loadingAnimation = view.findViewById(R.id.subscription_loading_animation);
        actionsContainer = view.findViewById(R.id.actions_container);
        actionsLoadingSpinner = view.findViewById(R.id.actions_container_loading_animation);
        noContentText = view.findViewById(R.id.bottom_strip_no_content_text);
        productContentsTitle = view.findViewById((R.id.product_contents_title));
        bottomStripRecyclerView = view.findViewById(R.id.content_options_bottom_strip_recycler_view);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        actionLoadingOverlay = view.findViewById(R.id.action_loading_overlay);
        titleLayout = view.findViewById(R.id.subscription_title_layout);
        mainLayout = view.findViewById(R.id.main_subscription_layout);
        descriptionHolder = view.findViewById(R.id.subscription_description_holder);
        activeText = view.findViewById(R.id.subscription_active_text);
        priceText = view.findViewById(R.id.subscription_price_text);
        priceValue = view.findViewById(R.id.subscription_price_value);
        callOperatorText = view.findViewById(R.id.subscription_call_operator_text);
        activePeriodText = view.findViewById(R.id.subscription_active_period_text);

        ThemeHelper.applyThemeToChild(view, R.id.subscription_options_holder, ThemeConfig.create().setBackgroundColorKey("color-background-transparent-light"));

        View separator1 = view.findViewById(R.id.recommended_separator1);
        separator1.setVisibility(View.VISIBLE);
        View separator2 = view.findViewById(R.id.recommended_separator2);
        separator2.setVisibility(View.VISIBLE);

        ThemeHelper.applyTheme(separator1, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ThemeHelper.applyTheme(separator2, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        // Shared text configs; each applyTheme call below sets a text size on the config before
        // passing it on.
        ThemeConfig themeTextConfig = ThemeConfig.create().setTextColorKey("color-text");
        ThemeConfig themeHighlightedConfig = ThemeConfig.create().setTextColorKey("color-text-highlighted");
        ThemeHelper.applyTheme(callOperatorText, themeTextConfig.setTextSizeResId(R.dimen.font_size_xl));
        ThemeHelper.applyTheme(activePeriodText, themeTextConfig.setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(priceText, themeTextConfig.setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(priceValue, themeTextConfig.setTextSizeResId(R.dimen.font_size_xl));
        ThemeHelper.applyTheme(titleView, themeHighlightedConfig.setTextSizeResId(R.dimen.font_size_xxl));
        ThemeHelper.applyTheme(propertiesView, themeTextConfig.setTextSizeResId(R.dimen.font_size_m));
        ThemeHelper.applyTheme(descriptionView, themeTextConfig.setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(productContentsTitle, ThemeConfig.create().setTextFromKey(TextKey.BEETV_SUBSCRIPTION_CONTENTS_TEXT).setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(activeText, ThemeConfig.create().setTextColorKey("color-text-highlighted")
                .setTextSizeResId(R.dimen.font_size_m));

        ThemeHelper.applyTheme(descriptionTitleView, ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_l)
                .setTypeface(ThemeFontKey.BOLD)
                .setTextColorKey("color-text"));

        // The contents title acts as the filter button of the strip: it is focusable and
        // clickable, and a click refetches both content types.
        productContentsTitle.setVisibility(View.VISIBLE);
        productContentsTitle.setFocusable(true);
        productContentsTitle.setClickable(true);

        productContentsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomStripSelection(v);
            }
        });

        // On tablets the whole content scrolls and horizontal swipes navigate: a swipe right loads
        // the previous subscription, a swipe left the next. The scroll view is offered focus
        // before its descendants.
        if (DeviceUtils.isTablet()) {
            contentOptionsScroll = view.findViewById(R.id.content_options_entire_holder);
            contentOptionsScroll.setOnFlingListenerAndContainer(new ContentOptionsScrollView.SwipeCallback() {
                @Override
                public void onSwipeRight() {
                    navigateSubscription(false);
                }

                @Override
                public void onSwipeLeft() {
                    navigateSubscription(true);
                }
            }, mainLayout);
            contentOptionsScroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            contentOptionsScroll.setFocusable(true);
            contentOptionsScroll.setFocusableInTouchMode(true);
        }

        // Border-only drawable used for every highlighted state of the description holder; the
        // transparent fill keeps the text behind it visible.
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setColor(Color.TRANSPARENT);
        borderDrawable.setStroke(getResources()
                        .getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
                ThemeHelper.resolveColor("color-border"));
        // StateListDrawable uses the first state set that matches, and an empty set matches any
        // state. The no-border fallback must therefore stay last, or it would hide the border in
        // every state.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, borderDrawable);
        selector.addState(new int[]{android.R.attr.state_focused}, borderDrawable);
        selector.addState(new int[]{android.R.attr.state_selected}, borderDrawable);
        selector.addState(new int[]{android.R.attr.state_activated}, borderDrawable);
        selector.addState(new int[]{}, null);
        ThemeHelper.setBackground(descriptionHolder, selector);

        // Explicit focus links between the description and the strip, and from the description to
        // the left arrow, so D-pad moves do not depend on the default focus search.
        bottomStripRecyclerView
                .setNextFocusUpId(R.id.subscription_description_holder);

        descriptionHolder
                .setNextFocusDownId(R.id.content_options_bottom_strip_recycler_view);
        descriptionHolder.setNextFocusLeftId(R.id.arrow_left_view);

        ThemeHelper.setBackground(activeText, new WaveRibbonDrawable(view.getContext()));

        descriptionTitleView.setText(LocalizationManager.getInstance().get(TextKey.BEETV_CONTENT_OPTION_DESCRIPTION, String.class));
        activeText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_ACTIVE_TEXT, String.class));
        // The active badge stays hidden until showSubscription learns that the subscription is
        // owned.
        activeText.setVisibility(View.GONE);

        bottomStripRecyclerView.setOnKeyEventPressed(keyListener);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.dashboard_current_next_channel_divider_item);

        // Records the strip size whenever it changes; handleItems reads viewHeight when contents
        // arrive.
        bottomStripRecyclerView.setOnSizeChangedListener(new SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                viewWidth = w;
                viewHeight = h;
            }
        });
        // Placeholder adapter with no items and zero sizes, so the strip has an adapter before the
        // first fetch; handleItems replaces it with a sized one.
        adapter = new GalleryAdapter(R.layout.layout_product_contents_list_item, new ArrayList(), 0, 0, 0, 0);
        bottomStripRecyclerView.setLayoutManager(mLayoutManagerList);
        bottomStripRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bottomStripRecyclerView.addItemDecoration(new SpacingDecoration(itemSpacing));
        bottomStripRecyclerView.setAdapter(adapter);

        // Key handling for the whole dialog after remote key translation. It acts only on key
        // down, so each press is handled once.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                keyCode = RemoteKeyMap.translateKey(keyCode);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // remote key that opens the dashboard
                    if (keyCode == 2030) {
                        // Dismisses before switching screens; returning true consumes the press.
                        dismiss();
                        ((MainActivity) getActivity()).showDashboard();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_GUIDE) {
                        // The guide key closes the dialog, opens the programme guide and consumes
                        // the key.
                        dismiss();
                        ((MainActivity) getActivity()).openEpg(true);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back dismisses explicitly but still returns false, so the dialog's
                        // default back handling also sees the key.
                        dismiss();
                    }
                }

                return false;
            }
        });

        return view;
    }

    /**
     * The tag is what onArrowSelected reads to choose the direction, so the strings set here must
     * match its checks.
     */
    private void setupArrowButton(View view, String tag) {
        view.setTag(tag);
        ThemeHelper.setBackground(view, ContentOptionsActionsLayout.getFocusDrawable());
        view.setOnFocusChangeListener(focusListener);
        view.setOnClickListener(clickListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-screen, title-less dialog over the themed background image. requestFeature has to
        // run before the dialog's content is set, which happens after this method returns.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
        return dialog;
    }

    /**
     * Maps the arrow tag to a direction: left is previous and right is next. A view without a
     * string tag, or with any other tag, does nothing.
     */
    private void onArrowSelected(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof String) {
            String tagValue = (String) tag;
            if (tagValue.equals("ARROW_LEFT_TAG")) { // previous subscription
                navigateSubscription(false);
            } else if (tagValue.equals("ARROW_RIGHT_TAG")) { // next subscription
                navigateSubscription(true);
            }
        }
    }

    /**
     * Runs on every start, including a return to a stopped dialog, and always forces a reload, so
     * the shown subscription, its status and its actions are refreshed each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        String subscriptionId = null;

        if (args != null) {
            subscriptionId = args.getString("SUBSCRIPTION_ID");
        }

        if (subscriptionId != null) {
            loadSubscription(subscriptionId, true);
        }
    }

    /**
     * Requires an activity that is a FragmentActivity; the class name is used as the fragment tag.
     */
    public void showIn(Activity activity) {
        show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
    }

    /**
     * Writes the static field, so the listener applies to every instance, not just this one.
     */
    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    /**
     * Fetches the contents of the current subscription for the chosen filter view and rebuilds the
     * strip. The strip is emptied and the spinner shown first, so items from a previous
     * subscription or filter do not linger while the request runs.
     */
    private void onBottomStripSelection(final View view) {
        Logger.debug(TAG, "onBottomStripSelection " + view);

        loadingSpinner.setVisibility(View.VISIBLE);
        noContentText.setVisibility(View.GONE);

        adapter.setItems(new ArrayList<AvailableProduct>());
        adapter.notifyDataSetChanged();

        // The contents title is greyed out, then the chosen view is recoloured and selected. When
        // the chosen view is the contents title itself, the second step wins and it ends up in the
        // normal text colour.
        ThemeConfig themeTextUnfocused = ThemeConfig.create().setTextColorKey("color-text-disabled");
        ThemeHelper.applyTheme(productContentsTitle, themeTextUnfocused);

        ThemeConfig themeTextFocused = ThemeConfig.create().setTextColorKey("color-text");
        ThemeHelper.applyTheme(view, themeTextFocused);
        view.setSelected(true);

        // Tag MOVIE limits the fetch to on-demand products and CHANNEL to live ones; any other
        // view, including the contents title, requests both types.
        final ProductType[] types;
        if (view.getTag() != null && view.getTag().equals("MOVIE")) {
            productContentsTitle.setSelected(false);
            types = new ProductType[]{ProductType.ON_DEMAND};
        } else if (view.getTag() != null && view.getTag().equals("CHANNEL")) {
            productContentsTitle.setSelected(false);
            types = new ProductType[]{ProductType.LIVE};
        } else {
            types = new ProductType[]{ProductType.ON_DEMAND, ProductType.LIVE};
        }

        // Without a loaded subscription no request is made.
        if (subscription != null) {
            new BackgroundTask<>(
                    new Task<ArrayList<AvailableProduct>>() {
                        @Override
                        public ArrayList<AvailableProduct> run() throws Exception {
                            return loadCategoryItems();
                        }

                        public ArrayList<AvailableProduct> loadCategoryItems() throws Exception {
                            // Asks the store for the products in this subscription's category,
                            // restricted to the chosen types. The result is cast to ArrayList, so
                            // the store must return one.
                            return (ArrayList<AvailableProduct>) StoreManager.getInstance().getCategoryItems(subscription.getId(), true, types);
                        }
                    },
                    new RestCallback<ArrayList<AvailableProduct>>() {
                        @Override
                        public void onSuccess(ArrayList<AvailableProduct> item) {
                            handleItems(item);
                        }

                        public void handleItems(ArrayList<AvailableProduct> bottomStripItems) {
                            // The reply can arrive after the dialog is dismissed; without this
                            // check, getResources and the views would be used on a detached
                            // fragment.
                            if (!isAdded()) {
                                return;
                            }

                            if ((bottomStripItems != null) && (bottomStripItems.size() > 0)) {
                                // Item images keep the aspect ratio of the portrait image
                                // dimensions and fill the strip height. For example, a 200 by 300
                                // dimension gives a ratio of 0.667; with a strip height of 240 the
                                // image is 160 wide, and with a spacing of 16 each item takes 176.
                                int bottomStripRecyclerHeight = viewHeight;
                                int imageHeightMid = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
                                int imageWidthMid = getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
                                float imageAspectRatio = imageWidthMid / (float) imageHeightMid;
                                int imageWidth = (int) (imageAspectRatio * bottomStripRecyclerHeight);
                                int bottomItemSize = imageWidth + itemSpacing;

                                ArrayList<AvailableProduct> liveItems = new ArrayList<>();
                                ArrayList<AvailableProduct> movieItems = new ArrayList<>();

                                // Sorts the products into live and on-demand buckets; a product of
                                // any other type is left out of the strip.
                                for (int i = 0; i < bottomStripItems.size(); i++) {
                                    switch (bottomStripItems.get(i).getType()) {
                                        case LIVE:
                                            liveItems.add(bottomStripItems.get(i));
                                            break;
                                        case ON_DEMAND:
                                            movieItems.add(bottomStripItems.get(i));
                                            break;
                                    }
                                }

                                // live items sorted by channel number, followed by movie items
                                Map<String, AvailableProduct> map = mapByChannelNumber(liveItems);
                                // Live items come back in ascending channel number, and only for
                                // channels found in the channel map. Movies follow in the order
                                // the store returned them.
                                ArrayList<AvailableProduct> items = sortByChannelNumber(map);
                                items.addAll(movieItems);

                                // A new adapter is built because the sizes are constructor
                                // arguments; the placeholder from onCreateView had zeros.
                                adapter = new GalleryAdapter(R.layout.layout_product_contents_list_item, items, bottomItemSize, bottomStripRecyclerHeight, imageWidth,
                                        bottomStripRecyclerHeight);
                                bottomStripRecyclerView.setAdapter(adapter);
                                bottomStripRecyclerView.setVisibility(View.VISIBLE);
                            } else {
                                // A null or empty result hides the strip and shows the no-content
                                // text.
                                bottomStripRecyclerView.setVisibility(View.GONE);
                                noContentText.setVisibility(View.VISIBLE);
                            }

                            loadingSpinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // A failure is shown the same way as an empty result, and the spinner
                            // is cleared.
                            bottomStripRecyclerView.setVisibility(View.GONE);
                            loadingSpinner.setVisibility(View.GONE);
                            noContentText.setVisibility(View.VISIBLE);
                        }
                    }
            ).execute();
        }
    }

    /**
     * Orders map entries by the numeric value of their keys, so channel 3 comes before channel 12,
     * where string order would put 12 first. Keys come from String.valueOf of an int in
     * mapByChannelNumber, so Integer.valueOf parses them.
     */
    private ArrayList<AvailableProduct> sortByChannelNumber(Map<String, AvailableProduct> channelNumberMap) {
        List<Map.Entry<String, AvailableProduct>> list = new ArrayList<Map.Entry<String, AvailableProduct>>(channelNumberMap.entrySet());
        ArrayList<AvailableProduct> items = new ArrayList<>();
        Collections.sort(list, new Comparator<Map.Entry<String, AvailableProduct>>() {
            @Override
            public int compare(Map.Entry<String, AvailableProduct> first, Map.Entry<String, AvailableProduct> second) {
                return Integer.valueOf(first.getKey()).compareTo(Integer.valueOf(second.getKey()));
            }
        });
        for (int i = 0; i < list.size(); i++) {
            items.add(list.get(i).getValue());
        }
        return items;
    }

    /**
     * Keys each live product by the number of the channel named by its first item's id. Products
     * whose channel is not in the user's channel map are dropped, and when two products share a
     * channel number only the later one is kept. If the channel map cannot be loaded, because no
     * user is logged in or the REST call fails, an empty map is returned, and the strip then shows
     * movies only.
     */
    private HashMap<String, AvailableProduct> mapByChannelNumber(ArrayList<AvailableProduct> liveItems) {
        Map<String, UserChannel> allChannels = new HashMap<>();
        HashMap<String, AvailableProduct> channelNumberMap = new HashMap<>();

        try {
            allChannels = ChannelManagerImpl.getInstance().getChannelMap();
        } catch (NoUserLoggedInException | RestApiException e) {
            e.printStackTrace();
            return channelNumberMap;
        }

        for (int i = 0; i < liveItems.size(); i++) {
            // Only the first contained item identifies the channel, so each live product must
            // contain at least one item.
            String channelId = liveItems.get(i).getItems().get(0).getId();
            UserChannel channel = allChannels.get(channelId);
            if (channel == null) {
                continue;
            }
            int channelNumber = channel.getNumber();
            channelNumberMap.put(String.valueOf(channelNumber), liveItems.get(i));
        }

        return channelNumberMap;
    }

    /**
     * Loads the subscription together with its status and ownership and shows it.
     *
     * @param subscriptionId id of the subscription to load
     * @param force          show the subscription even if it is already the displayed one
     */
    private void loadSubscription(final String subscriptionId, final boolean force) {
        // A null id is ignored before the loading state is shown, so the current content stays
        // visible.
        if (subscriptionId == null) {
            return;
        }

        // Hides the content and shows the loading animation; SubscriptionLoadCallback undoes this
        // on both success and failure.
        showLoading();

        new BackgroundTask<>(
                new Task<ImmutableTriple<Subscription2, Subscription, Boolean>>() {
                    @Override
                    public ImmutableTriple<Subscription2, Subscription, Boolean> run() throws Exception {
                        return loadSubscriptionStatus();
                    }

                    public ImmutableTriple<Subscription2, Subscription, Boolean> loadSubscriptionStatus() throws Exception {
                        // One call returns the subscription, its status record and whether the
                        // user owns it, as the left, middle and right of the triple.
                        return SubscriptionManager.getInstance().getSubscriptionStatus(subscriptionId);
                    }
                },
                new SubscriptionLoadCallback<ImmutableTriple<Subscription2, Subscription, Boolean>>() {
                    @Override
                    protected void handleResult(ImmutableTriple<Subscription2, Subscription, Boolean> extendedSubscription) {
                        // Ownership is unboxed here, so the right element must not be null.
                        showSubscription(extendedSubscription.getLeft(), extendedSubscription.getMiddle(), extendedSubscription.getRight().booleanValue(), force);
                    }
                }
        ).execute();
    }

    /**
     * Shared completion for subscription loads. Both outcomes end the loading state and reveal the
     * layout, and a null result leaves the revealed layout unchanged instead of calling
     * handleResult.
     */
    private abstract class SubscriptionLoadCallback<T> extends RestCallback<T> {
        @Override
        public void onSuccess(T item) {
            loadingAnimation.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }

            if (item == null) {
                return;
            }

            handleResult(item);
        }

        @Override
        public void onFailure(Throwable e) {
            loadingAnimation.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }

        protected abstract void handleResult(T item);
    }

    private void showLoading() {
        loadingAnimation.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.INVISIBLE);

        if (titleLayout != null) {
            titleLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns without change for a null subscription. The strip is refetched only when the id
     * differs from the shown one, compared ignoring case. With force true, a reload of the same id
     * still redraws the texts, poster, price and actions but keeps the strip; without force, such
     * a reload does nothing.
     */
    private void showSubscription(Subscription2 newSubscription, Subscription extendedData, boolean isOwned, boolean force) {
        if (newSubscription == null) {
            return;
        }
        boolean needsReloadBottomStrip = false;
        if (subscription == null || !newSubscription.getId().equalsIgnoreCase(subscription.getId())) {
            needsReloadBottomStrip = true;
        }

        if (!force && !needsReloadBottomStrip) {
            return;
        }
        // Stored before onBottomStripSelection runs, since that fetch reads the id from this
        // field.
        this.subscription = newSubscription;
        // The actions stay hidden and their spinner shown until updateActions rebuilds them.
        actionsContainer.setVisibility(View.GONE);
        actionsLoadingSpinner.setVisibility(View.VISIBLE);

        titleView.setText(newSubscription.getTitle());

        // The callback sets the image only on the view it is handed, and skips a null view.
        newSubscription.loadPoster(posterImage.getImageView(), new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable loadedImage, ImageView imageView) {
                if (imageView != null) {
                    imageView.setImageDrawable(loadedImage);
                }
            }
        });


        String description = newSubscription.getDescription();

        // A null or empty description hides the description title and clears the text, so nothing
        // from a previous subscription remains.
        if (StringUtils.isNotEmpty(description)) {
            if (descriptionTitleView != null)
                descriptionTitleView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        } else {
            if (descriptionTitleView != null)
                descriptionTitleView.setVisibility(View.GONE);
            descriptionView.setText("");
        }

        updateActions(newSubscription, extendedData, isOwned);

        if (needsReloadBottomStrip) {
            onBottomStripSelection(productContentsTitle);
        }

        // Builds the period text from a localized format containing %PERIOD%. FIXED uses the
        // unit's own localized text. HOUR, DAY and MONTH use the singular key for values below 2;
        // for 2 or more they append S to the key and prefix the number, so DAY with 3 gives 3, a
        // space, then the text for the plural day key. Any other unit leaves the period empty.
        String purchasePeriodFormat = LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_PURCHASE_PERIOD, String.class);
        PriceItem priceItem = newSubscription.getPurchaseInfo().getPriceItem();
        String purchasePeriod = "";
        String period = "";
        RentalPeriodUnit rentalPeriodUnit = priceItem.getRentalPeriodUnit();
        long rentalPeriodValue = priceItem.getRentalPeriodValue();
        switch (rentalPeriodUnit) {
            case FIXED:
                purchasePeriod = LocalizationManager.getInstance().get(RentalPeriodUnit.getLocalizationConstant(rentalPeriodUnit), String.class);
                break;
            case HOUR:
            case DAY:
            case MONTH:
                String dateUnit = RentalPeriodUnit.getLocalizationConstant(rentalPeriodUnit);
                if (rentalPeriodValue >= 2) {
                    dateUnit = dateUnit + "S";
                    purchasePeriod = rentalPeriodValue + " ";
                }
                purchasePeriod += LocalizationManager.getInstance().get(dateUnit, String.class);
                break;
        }

        // Any failure here, such as a missing format, price or currency, puts the generic error
        // title in the period text and logs it. The price value then keeps whatever it showed
        // before.
        try {
            period = purchasePeriodFormat.replace("%PERIOD%", purchasePeriod);
            priceValue.setText(LocalizationManager.getInstance().formatPrice(priceItem.getPrice().getCurrency(), priceItem.getPrice().getAmount()));
            priceText.setText(period);
        } catch (Exception e) {
            priceText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_GENERAL_ERROR_DIALOG_TITLE, String.class));
            Logger.error(TAG, e);
        }

        // The active badge follows ownership on every show.
        activeText.setVisibility(isOwned ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the navigator for the next or previous subscription and force-loads it. Without a
     * navigator nothing happens, and a null neighbour is logged and ignored.
     */
    private void navigateSubscription(boolean next) {
        if (navigator != null) {
            Subscription2 adjacentSubscription = navigator.getAdjacentSubscription(next);
            if (adjacentSubscription == null) {
                Logger.error(TAG, "getNextPreviousSubscription returned null");
            } else {
                loadSubscription(adjacentSubscription.getId(), true);
            }
        }
    }

    /**
     * Rebuilds the action buttons and status texts from type, status and ownership. An EXTRA
     * subscription that is owned and recurring gets an unsubscribe action when client purchase and
     * the local unsubscribe option are both enabled, otherwise the call-operator text. Owned but
     * not recurring, it gets a subscribe action if client purchase is enabled, plus an
     * available-till date. Not owned, it gets a subscribe action if client purchase is enabled.
     * Other types get no actions, only the call-operator text worded for unsubscribe or subscribe
     * by ownership.
     */
    private void updateActions(final Subscription2 newSubscription, Subscription subscriptionStatusOptions, boolean isOwned) {
        // All status texts start hidden so nothing from the previous subscription survives, and
        // each branch turns on only what applies. The operator text is made invisible rather than
        // gone, so it keeps its space in the layout.
        callOperatorText.setVisibility(View.INVISIBLE);
        actionsContainer.setVisibility(View.GONE);
        activePeriodText.setVisibility(View.GONE);
        actionsLoadingSpinner.setVisibility(View.VISIBLE);

        // Clearing first keeps actions from the previous subscription out of the new list.
        actionsContainer.clear();
        ArrayList<ClickAction> actions = new ArrayList<>();

        if (newSubscription.getType() == SubscriptionType.EXTRA) {
            if (isOwned) {
                if (subscriptionStatusOptions.getStatus() == SubscriptionOption.RECURRING) {
                    if (newSubscription.getPurchaseInfo().getClientPurchaseEnabled()) {
                        Boolean isUnsubscribeEnabled = ConfigurationManagerImpl.getInstance().get("local.UNSUBSCRIBE_OPTION_ENABLED", Boolean.class);

                        if (isUnsubscribeEnabled) {
                            actions.add(new ClickAction(ContentAction.UNSUBSCRIBE, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Unsubscribing is guarded by the system PIN. The cancel
                                    // request runs only after the PIN is verified, and cancelling
                                    // the PIN dialog does nothing.
                                    PinDialogFragment pinDialog = PinDialogFragment.newInstance(PinType.SYSTEM, "SUBSCRIPTION_PIN_DIALOG");
                                    pinDialog.setListener(new PinDialogFragment.PinDialogListener() {
                                        @Override
                                        public void onPinVerified() {
                                            showActionProgress();

                                            new BackgroundTask<>(
                                                    new Task<Boolean>() {
                                                        @Override
                                                        public Boolean run() throws Exception {
                                                            return cancelSubscription();
                                                        }

                                                        public Boolean cancelSubscription() throws Exception {
                                                            return SubscriptionManager.getInstance().canSubscribe(newSubscription, SubscriptionOption.CANCELED);
                                                        }
                                                    },
                                                    new RestCallback<Boolean>() {
                                                        @Override
                                                        public void onSuccess(Boolean autoRenewCanceled) {
                                                            handleCancelResult(autoRenewCanceled);
                                                        }

                                                        public void handleCancelResult(Boolean autoRenewCanceled) {
                                                            // On success the overlay shows the unsubscribed
                                                            // message, the subscription is force-reloaded so its
                                                            // status and actions reflect the change, and the
                                                            // shared listener is refreshed.
                                                            showUnsubscribedMessage();
                                                            loadSubscription(newSubscription.getId(), true);

                                                            if (listener != null) {
                                                                listener.refresh();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable e) {
                                                            // A failure hides the overlay and shows a localized
                                                            // error dialog.
                                                            showError(TextKey.BEETV_SUBSCRIPTION_UNSUBSCRIBE_ERROR);
                                                        }
                                                    }
                                            ).execute();
                                        }

                                        @Override
                                        public void onPinCancelled() {
                                        }
                                    });

                                    pinDialog.show(getActivity().getSupportFragmentManager(), PinDialogFragment.TAG);
                                }
                            }));
                        } else {
                            callOperatorText.setVisibility(View.VISIBLE);
                            callOperatorText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_UNSUBSCRIBE_CALL_OPERATOR, String.class));
                        }
                    } else {
                        callOperatorText.setVisibility(View.VISIBLE);
                        callOperatorText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_UNSUBSCRIBE_CALL_OPERATOR, String.class));
                    }
                } else {
                    if (newSubscription.getPurchaseInfo().getClientPurchaseEnabled()) {
                        actions.add(new ClickAction(ContentAction.SUBSCRIBE, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After a completed purchase, the same subscription is
                                // force-reloaded and the shared listener refreshed.
                                PurchaseDialogLauncher.showSubscriptionPurchase(newSubscription, new PurchaseListener() {

                                    @Override
                                    public void onPurchaseComplete() {
                                        loadSubscription(newSubscription.getId(), true);

                                        if (listener != null) {
                                            listener.refresh();
                                        }
                                    }
                                }, getActivity());
                            }
                        }));
                    }
                    // The end of the status period is read as milliseconds for Date, formatted as
                    // a localized date and put in place of %PERIOD%.
                    Date end = new Date(subscriptionStatusOptions.getPeriod().getEndTime());

                    String date = LocalizationManager.getInstance().formatDate(end);

                    activePeriodText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIPTION_AVAILABLE_TILL, String.class)
                            .replace("%PERIOD%", date));
                    activePeriodText.setVisibility(View.VISIBLE);
                }
            } else {
                if (newSubscription.getPurchaseInfo().getClientPurchaseEnabled()) {
                    actions.add(new ClickAction(ContentAction.SUBSCRIBE, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same purchase flow as for an owned subscription that is not
                            // recurring.
                            PurchaseDialogLauncher.showSubscriptionPurchase(newSubscription, new PurchaseListener() {

                                @Override
                                public void onPurchaseComplete() {
                                    loadSubscription(newSubscription.getId(), true);

                                    if (listener != null) {
                                        listener.refresh();
                                    }
                                }
                            },  getActivity());
                        }
                    }));
                }
            }
        } else {
            // Non-EXTRA subscriptions get no action from here; only the operator text is shown.
            callOperatorText.setVisibility(View.VISIBLE);

            if (isOwned) {
                callOperatorText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_UNSUBSCRIBE_CALL_OPERATOR, String.class));
            } else {
                callOperatorText.setText(LocalizationManager.getInstance().get(TextKey.BEETV_SUBSCRIBE_CALL_OPERATOR, String.class));
            }
        }

        actionsLoadingSpinner.setVisibility(View.GONE);

        // When actions exist they are shown. On builds where DeviceUtils.isUnsupportedBuild holds,
        // the first action is selected in a later message, after the new options are laid out.
        // With no actions on those builds, the description holder takes focus instead.
        if (actions.size() > 0) {
            actionsContainer.addOptions(actions);
            actionsContainer.setVisibility(View.VISIBLE);
            if (DeviceUtils.isUnsupportedBuild()) {
                new Handler().post(() -> layoutActions());
            }
        } else {
            actionsContainer.setVisibility(View.GONE);
            if (DeviceUtils.isUnsupportedBuild()) {
                descriptionHolder.requestFocus();
            }
        }

        // Tablets scroll back to the top. Otherwise focus goes to the title and then to the
        // actions; a GONE actions container cannot take focus, so the title keeps it when there
        // are no actions.
        if (DeviceUtils.isTablet()) {
            contentOptionsScroll.scrollTo(0, 0);
        } else {
            titleView.requestFocus();
            actionsContainer.requestFocus();
        }
    }

    private void layoutActions() {
        // Runs from a posted message, so the options added by updateActions already exist when the
        // first one is selected.
        actionsContainer.selectFirst();
    }

    /**
     * Hides the action progress and shows a dialog with the localized error message.
     *
     * @param textKey - localisation text key.
     */
    protected void showError(TextKey textKey) {
        hideActionProgress();
        // If the key has no translation, no dialog is shown, though the progress overlay is still
        // hidden.
        String message =  LocalizationManager.getInstance().translate(textKey.getKey());
        if (message != null) {
            MessageDialogFragment dialog = new MessageDialogFragment(message);
            dialog.show(getParentFragmentManager(), "ErrorDialogFragment");
        }
    }

    /**
     * Shown after the PIN is verified and before the cancel request starts.
     */
    private void showActionProgress() {
        actionLoadingOverlay.show();
    }

    private void showUnsubscribedMessage() {
        actionLoadingOverlay.showMessage(TextKey.BEETV_UNSUBSCRIBED_SUCCESSFULLY);
    }

    private void hideActionProgress() {
        actionLoadingOverlay.hide();
    }
}
