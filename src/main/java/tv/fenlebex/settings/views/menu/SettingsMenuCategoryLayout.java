/*
 * Builds one block of the settings menu: a localized title, an icon, a dot that shows when the
 * block holds the selection, and a column of subcategory rows. Rows come straight from the model's
 * entries when it has any. Otherwise they are loaded in the background, either as channel
 * categories or as user profiles, and the rows are rebuilt when that load finishes. Clicking a row
 * selects it, deselects its siblings and passes the row to the parent's listener. While the view
 * is attached, a language change re-localizes the title.
 */
package tv.fenlebex.settings.views.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.settings.contract.SettingsCategoryListener;
import tv.fenlebex.settings.contract.SettingsItemListener;
import tv.fenlebex.settings.item.menu.ChannelCategoriesMenuItem;
import tv.fenlebex.settings.item.menu.ProfilesMenuItem;
import tv.fenlebex.settings.item.menu.SettingsCategoryModel;
import tv.fenlebex.settings.item.menu.SettingsEntry;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

import static tv.fenlebex.settings.item.menu.SettingsType.ADD_USER;
import static tv.fenlebex.settings.item.menu.SettingsType.CATEGORY_LIST;
import static tv.fenlebex.settings.item.menu.SettingsType.USER;

public class SettingsMenuCategoryLayout extends LinearLayout implements EventListener {

    /**
     * Told about every row selection in this block. It may be null, and then a selection only
     * changes the local selected state.
     */
    private final SettingsCategoryListener listener;
    private TextView titleView;
    private View focusView;
    private LinearLayout firstLevelLayout;
    /**
     * Null until rows exist. It is swapped for a new list each time rows are reloaded, and its
     * order matches the order of the rows in firstLevelLayout.
     */
    private List<SettingsMenuSubcategoryLayout> subcategoryLayouts;
    /**
     * Kept so the title can be looked up again when the language changes.
     */
    private SettingsCategoryModel categoryModel;
    private ProgressBar progressBar;

    /**
     * Inflates and fills the whole layout right away. For models without static entries, this
     * already starts a background load.
     */
    public SettingsMenuCategoryLayout(Context context, SettingsCategoryModel model, SettingsCategoryListener listener) {
        super(context);
        this.listener = listener;
        bindModel(model);
    }

    /*
        Events
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subscription lives only while the view is in a window. The matching unregister in
        // onDetachedFromWindow stops events from reaching a detached view.
        EventBus.getInstance().register(this, true, ManagerEvent.USER_LANGUAGE_CHANGED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, ManagerEvent.USER_LANGUAGE_CHANGED);
    }

    private void bindModel(SettingsCategoryModel model) {
        //Inflate main view and getReference for views
        inflate(getContext(), R.layout.layout_settings_category, this);
        this.categoryModel = model;
        ImageView imageView = findViewById(R.id.settings_category_icon);
        focusView = findViewById(R.id.settings_category_focus_view);
        titleView = findViewById(R.id.settings_category_title);
        firstLevelLayout = findViewById(R.id.settings_category_first_level_layout);
        progressBar = findViewById(R.id.progressBar3);
        //setup main view properies
        titleView.setText(LocalizationManager.getInstance().get(model.getTitleKey(), String.class));
        imageView.setImageDrawable(model.getIcon());
        // The divider and title colours are looked up by theme key, so they follow whichever theme
        // is active.
        ThemeHelper.applyThemeToChild(this, R.id.settings_category_divider, ThemeConfig.create().setBackgroundColorKey("color-separator"));
        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColorKey("color-text-highlighted"));
        // The focus view starts transparent and only shows the oval when setSelected(true) is
        // called on it.
        setFocusTitleDrawable(focusView);
        //create first level layouts
        if(model.getEntries() != null){
            subcategoryLayouts = new ArrayList<>();
            for (SettingsEntry entry : model.getEntries()) {
                SettingsMenuSubcategoryLayout entryLayout = new SettingsMenuSubcategoryLayout(getContext(), entry, new SettingsItemListener() {
                    @Override
                    public void onItemSelected(SettingsMenuSubcategoryLayout selectedLayout) {
                        // Marking focusView selected shows the focus dot for this block. The
                        // parent clears the dot on the other blocks through clearSelection.
                        SettingsMenuCategoryLayout.this.focusView.setSelected(true);
                        for (SettingsMenuSubcategoryLayout subcategoryLayout : SettingsMenuCategoryLayout.this.subcategoryLayouts) {
                            // Only the sibling rows are deselected. The clicked row's own selected
                            // state is left as the row set it.
                            if (!subcategoryLayout.equals(selectedLayout)) {
                                subcategoryLayout.setSelected(false);
                            }
                        }
                        if (listener != null) {
                            listener.onSubcategorySelected(SettingsMenuCategoryLayout.this, selectedLayout);
                        }
                    }
                });
                subcategoryLayouts.add(entryLayout);
                this.firstLevelLayout.addView(entryLayout);
            }
        }else{
            // Only the two dynamic menu models map to a loader type. Any other model without
            // entries gets null, so loadSubcategories returns at once and subcategoryLayouts stays
            // null.
            SettingsType settingsType = model instanceof ChannelCategoriesMenuItem ? CATEGORY_LIST
                        : model instanceof ProfilesMenuItem ? USER
                        : null;
            loadSubcategories(settingsType, null);
        }
    }

    /**
     * Replaces the rows of this block with freshly loaded ones. The parent also calls it to reload
     * a block and then select a row. selectedIndex picks the row to select and focus once loading
     * ends, and null means none. A null type, or a type other than CATEGORY_LIST or USER, does
     * nothing.
     */
    public void loadSubcategories(SettingsType type, final Integer selectedIndex){
        if(type == null){
            return;
        }

        Task action = null;

        if(type == CATEGORY_LIST){
            action = new Task() {
                @Override
                public Object run() throws Exception {
                    return loadEntries();
                }
                public List<SettingsEntry> loadEntries() throws Exception {
                    // Only categories of type ALL or FAVORITES become rows. Every other channel
                    // category is left out.
                    List<UserChannelCategory> filteredResultList = CollectionUtils.filter(ChannelManagerImpl.getInstance().getAllCategories(), new Predicate() {
                        @Override
                        public boolean apply(Object o) {
                            return isCategoryVisible((UserChannelCategory)o);
                        }

                        public boolean isCategoryVisible(UserChannelCategory category) {
                            return  category.getType() == ChannelType.ALL
                                    || category.getType() == ChannelType.FAVORITES;
                        }
                    });

                    List<SettingsEntry> listItems = new ArrayList<>(filteredResultList.size());
                    for (UserChannelCategory category : filteredResultList) {
                        // Each row keeps the category title as its text and the category id as its
                        // parameter, tagged CATEGORY_LIST.
                        listItems.add(new SettingsEntry(category.getTitle(), CATEGORY_LIST, category.getId()));
                    }

                    return listItems;
                }
            };
        } else if(type == USER){
            action = new Task() {
                @Override
                public Object run() throws Exception {
                    return loadEntries();
                }
                public List<SettingsEntry> loadEntries() throws Exception {
                    List<UserProfile> profileList = UserManager.getInstance().getProfiles();
                    // The profile list is sorted in place by name, ignoring case. For example,
                    // "bob" and "Alice" end up as Alice, bob.
                    Collections.sort(profileList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareProfiles((UserProfile) o1, (UserProfile) o2);
                        }

                        public int compareProfiles(UserProfile profile1, UserProfile profile2) {
                            return profile1.getName().compareToIgnoreCase(profile2.getName());
                        }
                    });
                    //set profiles to list items
                    List<SettingsEntry> items = new ArrayList<>(profileList.size());
                    // The add-user row always goes first, so profile rows start at index 1. With
                    // the example above, the rows are Add user, Alice, bob, and a selectedIndex of
                    // 2 points at bob.
                    items.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_PROFILES_ADD_USER, ADD_USER));
                    for (final UserProfile profile : profileList) {
                        // Every profile row carries the profile id and PinType.PARENTAL.
                        items.add(new SettingsEntry(profile.getName(), USER, profile.getProfileId(), PinType.PARENTAL));
                    }
                    return items;
                }
            };
        }

        if(action != null){
            // Old rows are taken out of the container and the field before loading.
            progressBar.setVisibility(View.VISIBLE);
            firstLevelLayout.setVisibility(View.GONE);
            // A null or empty list has nothing to remove. The field is only reset when rows were
            // actually removed.
            if(subcategoryLayouts != null && subcategoryLayouts.size()>0){
                for (SettingsMenuSubcategoryLayout view : subcategoryLayouts) {
                    firstLevelLayout.removeView(view);
                }
                subcategoryLayouts = new ArrayList<SettingsMenuSubcategoryLayout>();
            }
            // The BackgroundTask runs the chosen Task and passes its list to onSuccess. If it
            // fails, the callback goes to onFailure instead.
            new BackgroundTask<List<SettingsEntry>>(action, new RestCallback<List<SettingsEntry>>() {
                @Override
                public void onSuccess(List<SettingsEntry> result) {
                    onEntriesLoaded(result);
                }

                public void onEntriesLoaded(List<SettingsEntry> entries) {
                    // A null or empty result hides the progress bar and leaves the container
                    // hidden.
                    progressBar.setVisibility(View.GONE);
                    if(entries != null && entries.size() > 0){
                        // The row listeners below read this field when they are clicked, not when
                        // they are created. So they always deselect against the most recent list.
                        subcategoryLayouts = new ArrayList<SettingsMenuSubcategoryLayout>();
                        firstLevelLayout.setVisibility(View.VISIBLE);
                        for (final SettingsEntry userEntry : entries) {
                            SettingsMenuSubcategoryLayout entryLayout = new SettingsMenuSubcategoryLayout(getContext(), userEntry, new SettingsItemListener() {
                                @Override
                                public void onItemSelected(SettingsMenuSubcategoryLayout selectedLayout) {
                                    SettingsMenuCategoryLayout.this.focusView.setSelected(true);
                                    for (SettingsMenuSubcategoryLayout subcategoryLayout : subcategoryLayouts) {
                                        if (!subcategoryLayout.equals(selectedLayout)) {
                                            subcategoryLayout.setSelected(false);
                                        }
                                    }
                                    if (listener != null) {
                                        listener.onSubcategorySelected(SettingsMenuCategoryLayout.this, selectedLayout);
                                    }
                                }
                            });
                            subcategoryLayouts.add(entryLayout);
                            SettingsMenuCategoryLayout.this.firstLevelLayout.addView(entryLayout);
                        }
                        if(selectedIndex != null && subcategoryLayouts.size() > 0){
                            int subCategoryIndex = 0;
                            // Out-of-range indexes fall back to the first row. For example, with 3
                            // rows, an index of 5 fails 2 >= 5 and row 0 is selected, while an
                            // index of 2 passes and row 2 is selected.
                            if(subcategoryLayouts.size()-1 >= selectedIndex){
                                subCategoryIndex = selectedIndex;
                            }
                            SettingsMenuSubcategoryLayout layout = subcategoryLayouts.get(subCategoryIndex);
                            layout.setSelected(true);
                            layout.requestFocus();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // The old rows were already removed before loading began, so a failed load
                    // leaves this block with no visible rows.
                    progressBar.setVisibility(View.GONE);
                    firstLevelLayout.setVisibility(View.GONE);
                }
            }).execute();
        }
    }

    /**
     * Hides the focus dot and deselects every row. The parent calls this on each block other than
     * the one just clicked.
     */
    public void clearSelection(){
        focusView.setSelected(false);
        if(subcategoryLayouts != null){
            for (SettingsMenuSubcategoryLayout layout : subcategoryLayouts) {
                layout.setSelected(false);
            }
        }
    }

    /**
     * Returns the live list and not a copy. It may be null when this block has no rows yet, and it
     * is replaced on each reload.
     */
    public List<SettingsMenuSubcategoryLayout> getSubcategoryLayouts(){
        return subcategoryLayouts;
    }


    /**
     * Returns null when there are no rows, so callers moving focus between blocks need to handle a
     * block with no rows.
     */
    public SettingsMenuSubcategoryLayout getFirstSubcategory() {
        if(subcategoryLayouts!=null && subcategoryLayouts.size()>0){
            return subcategoryLayouts.get(0);
        }
        return null;
    }

    public SettingsMenuSubcategoryLayout getLastSubcategory() {
        if(subcategoryLayouts!=null && subcategoryLayouts.size()>0){
            return subcategoryLayouts.get(subcategoryLayouts.size()-1);
        }
        return null;
    }

    /**
     * Selected state draws an oval in the theme's "color-focus" colour. Any other state matches
     * the wildcard entry, which is transparent. The wildcard is added last because a state list
     * stops at its first match.
     */
    private void setFocusTitleDrawable(View indicatorView){
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(ThemeHelper.resolveColor("color-focus"));
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(Color.TRANSPARENT);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, shapeDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, colorDrawable);
        ThemeHelper.setBackground(indicatorView, stateListDrawable);
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event eventData) {
        // The title is fetched again from the stored model's key, so it appears in the new
        // language without rebuilding the layout.
        if(event == ManagerEvent.USER_LANGUAGE_CHANGED){
            titleView.setText(LocalizationManager.getInstance().get(categoryModel.getTitleKey(), String.class));
        }
    }

    /**
     * Asks each row in turn for its selected item and returns the first one that is not null.
     */
    public View getSelectedSubcategoryView() {
        for (SettingsMenuSubcategoryLayout layout : subcategoryLayouts) {
            View selected = layout.getSelectedItem();
            if(selected != null){
                return selected;
            }
        }
        return null;
    }
}
