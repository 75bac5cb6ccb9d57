/*
 * Runs the programme guide screen: a category picker, a paged strip of days and a container
 * holding either a vertical or a horizontal guide component. On show, categories are fetched in
 * the background and a default is picked. The titles are measured and the channels of the chosen
 * category are loaded. The chosen date, category and channels are offered through public getters
 * to the guide components, which are built with this fragment. The orientation comes from a theme
 * value, a saved preference may override it, and onStop writes it back. Remote keys open the
 * category list, focus the date strip, toggle orientation or build a channel number, and a
 * main-thread handler reloads the days just after midnight.
 */
package tv.fenlebex.epg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import app.DensityUtils;
import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.epg.horizontal.HorizontalEpgManager;
import tv.fenlebex.epg.layouts.horizontal.HorizontalProgramItem;
import tv.fenlebex.epg.vertical.VerticalEpgFragment;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.layouts.ChannelNumberSelectionLayout;
import tv.fenlebex.widgets.PagingHorizontalScrollView.PagingAdapter;
import tv.fenlebex.widgets.PagingHorizontalScrollView.PagingHorizontalScrollView;
import tv.fasternet.stb.R;

/**
 * Implements KeyEventHandler so remote keys reach onKeyDown; onKeyUp consumes none of them.
 */
public class EpgFragment extends AbstractFragment implements KeyEventHandler {
    private static final String TAG = EpgFragment.class.getSimpleName();

    /**
     * Preference key holding the name of an Orientation constant; onStop writes it and
     * resolveOrientation reads it back through Orientation.valueOf.
     */
    private static final String EPG_ORIENTATION_KEY = "epg_orientation_key";

    /**
     * Static, so every instance shares it: toggleEpgType sets it and only onEpgLoaded clears it,
     * so further toggle requests are dropped until the new guide component reports it has loaded.
     */
    private static boolean switchingEpgType;

    private ListView categoriesListView;
    private TextView categoryNameText;
    private ImageView categoriesListOpenIcon;
    private ImageView categoriesIcon;
    private LinearLayout dateContainer;
    private PagingHorizontalScrollView scrollView;
    private View progressBar;
    private View channelsProgressBar;
    private FrameLayout epgContainer;
    private ImageView epgTypeIcon;
    private View categoriesListOpenButton;
    private ChannelNumberSelectionLayout channelNumberSelection;

    private Handler mHandler;
    private SharedPreferences preferences;
    private MainActivity mainActivity;

    /**
     * Pixel width of the widest category title, computed in applyCategories; it is -1 until then,
     * and setCategory skips its icon-or-name header choice for any width of zero or less.
     */
    private int categoryWidth;
    private UserChannelCategory selectedCategory;

    private List<UserChannelCategory> categories;
    private List<UserChannel> channels;
    /**
     * Day chosen in the date strip; loadDates resets it to today and DateAdapter.onItemSelected
     * replaces it.
     */
    private Date selectedDate;
    private Date currentDate;
    private CategoryLoadTask categoryLoadTask;
    private EpgComponent currentEpgView;
    /**
     * Orientation given by the theme in onCreateView; the two BOTH_ values let the user toggle,
     * while VERTICAL and HORIZONTAL fix the orientation.
     */
    private Orientation defaultOrientation;
    /**
     * Orientation actually on screen, only ever VERTICAL or HORIZONTAL as set by showVerticalEpg
     * and showHorizontalEpg; it is also what onStop saves.
     */
    private Orientation currentOrientation;

    private DateAdapter dateAdapter;

    /**
     * onStart posts this just after the next midnight, or runs it at once when the day already
     * changed. Reloading the days also moves selectedDate back to today before the strip is
     * rebuilt and the guide resumed. It never posts itself again; only the next onStart schedules
     * another run.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadDates();
            scrollView.populate();
            currentEpgView.onResume();
        }
    };

    /**
     * Receives the number typed digit by digit in channelNumberSelection. Numbers are looked up in
     * the category of type ALL, so when another type is shown the list selection and the category
     * switch first, with categoryWidth so the header layout is recomputed. Positioning is skipped
     * before categories load or when no category has type ALL.
     */
    private ChannelNumberSelectionLayout.ChannelNumberListener channelNumberSelectedListener =
            new ChannelNumberSelectionLayout.ChannelNumberListener() {
        @Override
        public void onChannelNumberSelected(int channelNumber) {
            if (categories != null) {
                // switch to "All" categories
                UserChannelCategory allCategory = CollectionUtils.find(categories, cat -> isAllCategory(cat));
                if (allCategory != null) {
                    if (selectedCategory.getType().equals(allCategory.getType())) {
                        currentEpgView.setPosition(channelNumber);
                    } else {
                        categoriesListView.setSelection(categories.indexOf(allCategory));
                        setCategory(allCategory, true, categoryWidth);
                    }
                    currentEpgView.setPosition(channelNumber);
                }
            }
            // In vertical orientations the guide component is paused after the jump, as
            // toggleEpgType also does after showing the vertical guide.
            if (Orientation.VERTICAL_ORIENTATIONS.contains(getOrientation())) {
                currentEpgView.onPause();
            }
        }

        private boolean isAllCategory(UserChannelCategory cat) {
            return cat.getType() == ChannelType.ALL;
        }
    };

    /**
     * Finds and themes the header, category list, date strip and guide container, then reads the
     * theme orientation and shows the first guide component. onAttach has already stored the
     * preferences, which lets resolveOrientation(true) consult the saved orientation here. Each UI
     * event is routed to one named private handler of this class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_epg, container, false);
        View categoryListShortcut = mainView.findViewById(R.id.category_list_shortcut);
        ThemeHelper.applyTheme(categoryListShortcut,
                ThemeConfig.create().setBackgroundResId(R.drawable.remote_shortcut_yellow));
        // The remote shortcut badge is shown only when DeviceUtils.isUnsupportedBuild is true; the
        // same test switches several help IDs and focus behaviours below.
        if (!DeviceUtils.isUnsupportedBuild()) {
            categoryListShortcut.setVisibility(View.GONE);
        }

        categoryNameText = mainView.findViewById(R.id.category_name_text);
        categoryNameText.setOnFocusChangeListener((v, hasFocus) -> onCategoryNameFocusChange(v, hasFocus));
        // Starts unfocusable so D-pad moves skip the header until the category key in onKeyDown
        // makes it focusable; closeCategoriesList turns this off again.
        categoryNameText.setFocusable(false);
        HelpUtils.whenLaidOut(categoryNameText, (x, y, w, h) -> showCategoryNameHelp(x, y, w, h));
        categoriesListOpenButton = mainView.findViewById(R.id.categories_list_open_button);
        categoriesListOpenButton.setOnClickListener(v -> onCategoriesListOpenClicked(v));
        ThemeHelper.applyTheme(categoryNameText,
                ThemeConfig.create()
                        .setTextColorKey("color-text")
                        .setTextFromKey(TextKey.BEETV_CHANNEL_LIST_TOP_CATEGORY_TITLE)
                        .setTextSizeResId(R.dimen.font_size_m));

        categoriesListOpenIcon = mainView.findViewById(R.id.categories_list_open_icon);
        ThemeHelper.applyTheme(categoriesListOpenIcon,
                ThemeConfig.create().setImageResId(R.drawable.list_open_icon));
        categoriesIcon = mainView.findViewById(R.id.categories_icon);

        categoriesListView = mainView.findViewById(R.id.categories_listview);
        categoriesListView.setOnFocusChangeListener((v, hasFocus) -> onCategoriesListFocusChange(v, hasFocus));
        // Also unfocusable until opened by key; focus leaving the list closes it through
        // onCategoriesListFocusChange.
        categoriesListView.setFocusable(false);
        categoriesListView.setOnKeyListener((v, keyCode, event) -> onCategoriesListKey(v, keyCode, event));
        categoriesListView.setOnItemClickListener((p, v, pos, id) -> onCategoryItemClicked(p, v, pos, id));
        ThemeHelper.applyTheme(categoriesListOpenButton,
                ThemeConfig.create().setBackgroundColorKey("color-deselected"));

        View datePickerPrev = mainView.findViewById(R.id.day_switch_prev);
        ThemeHelper.applyTheme(datePickerPrev, ThemeConfig.create().setImageResId(
                ThemeHelper.selectIfRtl(R.drawable.epg_channel_left, R.drawable.epg_channel_right)
        ));
        // Both day arrows share dayClickListener, which tells them apart by view ID.
        datePickerPrev.setOnClickListener(dayClickListener);
        View datePickerNext = mainView.findViewById(R.id.day_switch_next);
        ThemeHelper.applyTheme(datePickerNext, ThemeConfig.create().setImageResId(
                ThemeHelper.selectIfRtl(R.drawable.epg_channel_right, R.drawable.epg_channel_left)
        ));
        datePickerNext.setOnClickListener(dayClickListener);

        dateContainer = mainView.findViewById(R.id.date_picker_container);
        scrollView = mainView.findViewById(R.id.scroll_view);
        // Three days are visible at once in the paged strip.
        scrollView.setNumberOfItemsInViewport(3);
        scrollView.setRequestEpgFocusListener(() -> onRequestEpgFocus());
        scrollView.setFocusable(false);
        scrollView.setOnFocusChangeListener((v, hasFocus) -> onScrollViewFocusChange(v, hasFocus));

        dateAdapter = new DateAdapter();
        // Dates load before the adapter is attached, so the strip starts with its list filled and
        // selectedDate already set to today.
        loadDates();
        scrollView.setAdapter(dateAdapter);

        // In right-to-left locales the date container is still laid out left to right, arrows
        // included.
        if (DeviceUtils.isRtl()) {
            dateContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        HelpUtils.whenLaidOut(scrollView, (x, y, w, h) -> showDateHelp(x, y, w, h));


        progressBar = mainView.findViewById(R.id.epg_progressbar);
        channelsProgressBar = mainView.findViewById(R.id.epg_channels_progressbar);
        epgContainer = mainView.findViewById(R.id.epg_container);
        epgTypeIcon = mainView.findViewById(R.id.epg_type_icon);
        epgTypeIcon.setOnClickListener(v -> onEpgTypeClicked(v));
        // The orientation icon's help uses ID 403 on isUnsupportedBuild devices and 400 otherwise,
        // matching the help sequences registered further down.
        if (DeviceUtils.isUnsupportedBuild()) {
            HelpUtils.whenLaidOut(epgTypeIcon, (x, y, w, h) -> showEpgTypeHelp(x, y, w, h));
        } else {
            HelpUtils.whenLaidOut(epgTypeIcon, (x, y, w, h) -> showEpgOrientationHelp(x, y, w, h));
        }
        if (DeviceUtils.isUnsupportedBuild()) {
            HelpUtils.whenLaidOut(epgContainer, (x, y, w, h) -> showEpgContainerHelp(x, y, w, h));
        }

        // The theme value epg-orientation is parsed as a number: 1 fixes horizontal, 2 fixes
        // vertical, 3 allows both starting horizontal, and 4 or any other number allows both
        // starting vertical. The toggle icon is visible only when both are allowed. A missing or
        // non-numeric value lands in the catch with the same result as 4.
        try {
            String orientationStr = ThemeManager.getInstance().get("epg-orientation", String.class);
            int orientationInt = Integer.parseInt(orientationStr);
            switch (orientationInt) {
                case 3:
                    defaultOrientation = Orientation.BOTH_HORIZONTAL_DEFAULT;
                    epgTypeIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    defaultOrientation = Orientation.HORIZONTAL;
                    epgTypeIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    defaultOrientation = Orientation.VERTICAL;
                    epgTypeIcon.setVisibility(View.GONE);
                    break;
                case 4:
                default:
                    defaultOrientation = Orientation.BOTH_VERTICAL_DEFAULT;
                    epgTypeIcon.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            defaultOrientation = Orientation.BOTH_VERTICAL_DEFAULT;
            epgTypeIcon.setVisibility(View.VISIBLE);
        }

        View epgTypeShortcut = mainView.findViewById(R.id.epg_type_shortcut);
        // The red toggle badge appears only on isUnsupportedBuild devices whose theme allows both
        // orientations.
        if (!DeviceUtils.isUnsupportedBuild() || !Orientation.BOTH_ORIENTATIONS.contains(defaultOrientation)) {
            epgTypeShortcut.setVisibility(View.GONE);
        } else {
            ThemeHelper.applyTheme(epgTypeShortcut,
                    ThemeConfig.create().setBackgroundResId(R.drawable.remote_shortcut_red));
        }

        // Consults the saved preference; applyOrientation then creates the guide component and
        // sets currentOrientation.
        applyOrientation(resolveOrientation(true));

        // Main-looper handler that schedules refreshRunnable; onStart runs after onCreateView, so
        // the handler exists by the time it is used.
        mHandler = new Handler(Looper.getMainLooper());

        // Registers the help IDs shown in sequence; each is the ID a show...Help method below
        // passes to HelpUtils.showHelp, split by the same isUnsupportedBuild test. ID 400 is added
        // only when the orientation can be toggled, because its icon is GONE otherwise.
        if (DeviceUtils.isUnsupportedBuild()) {
            List<Integer> shortcutKeys = new ArrayList<>();
            shortcutKeys.add(403);
            shortcutKeys.add(404);
            shortcutKeys.add(405);
            shortcutKeys.add(406);
            ((MainActivity) getActivity()).setHelpSequence(shortcutKeys);
        } else {
            List<Integer> shortcutKeys = new ArrayList<>();
            if (Orientation.BOTH_ORIENTATIONS.contains(defaultOrientation)) {
                shortcutKeys.add(400);
            }
            shortcutKeys.add(401);
            shortcutKeys.add(402);
            ((MainActivity) getActivity()).setHelpSequence(shortcutKeys);
        }

        // Digits typed on the remote collect here, and channelNumberSelectedListener receives the
        // resulting number.
        channelNumberSelection = mainView.findViewById(R.id.channel_number_selection);
        channelNumberSelection.setChannelNumberSelectedListener(channelNumberSelectedListener);

        return mainView;
    }

    /**
     * Field initialisers run at construction, before onCreateView, so this listener is set when
     * the arrows use it even though it is declared below that method.
     */
    private View.OnClickListener dayClickListener = view -> onDayArrowClicked(view);

    /**
     * Focus reaching the header opens the list; on isUnsupportedBuild devices, losing focus makes
     * the header unfocusable again.
     */
    private void onCategoryNameFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            openCategoriesList();
        } else if (DeviceUtils.isUnsupportedBuild()) {
            v.setFocusable(false);
        }
    }

    /**
     * Centres the help on the header text using the laid-out x and y plus the view's own size; the
     * help ID follows the isUnsupportedBuild split.
     */
    private void showCategoryNameHelp(int x, int y, int w, int h) {
        if (DeviceUtils.isUnsupportedBuild()) {
            HelpUtils.showHelp((MainActivity) getActivity(), 405,
                    new HelpConfig(x + categoryNameText.getWidth() / 2, y + categoryNameText.getHeight() / 2, true, HelpConfig.HorizontalAlignment.LEFT));
        } else {
            HelpUtils.showHelp((MainActivity) getActivity(), 402,
                    new HelpConfig(x + categoryNameText.getWidth() / 2, y + categoryNameText.getHeight() / 2, true, HelpConfig.HorizontalAlignment.LEFT));
        }
    }

    /**
     * Toggles the list by whether it is currently shown.
     */
    private void onCategoriesListOpenClicked(View v) {
        if (categoriesListView.isShown()) {
            closeCategoriesList();
        } else {
            showCategoriesList();
        }
    }

    private void onCategoriesListFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            closeCategoriesList();
        }
    }

    /**
     * Keeps focus inside the open list: Up on the first row and Down on the last are consumed so
     * focus cannot leave, and Left or Right are always consumed. Back closes the list and
     * refreshes the guide. The key is re-read from the event through RemoteKeyMap, replacing the
     * keyCode parameter. Returning false leaves other keys to the list.
     */
    private boolean onCategoriesListKey(View v, int keyCode, KeyEvent event) {
        keyCode = RemoteKeyMap.translateKey(event.getKeyCode());
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (categoriesListView.getSelectedItemPosition() == 0) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (categoriesListView.getSelectedItemPosition() == categoriesListView.getAdapter().getCount() - 1) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;

            case KeyEvent.KEYCODE_BACK:
                if (categoriesListView.hasFocus()) {
                    closeCategoriesList();
                    currentEpgView.refresh();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Closes the list, then selects with width -1, which leaves the header layout as it is, and
     * without animation, which makes setCategory return focus to the date strip.
     */
    private void onCategoryItemClicked(AdapterView p, View v, int pos, long id) {
        closeCategoriesList();
        setCategory((UserChannelCategory) categoriesListView.getAdapter().getItem(pos), false, -1);
    }

    /**
     * Called by the strip when it hands focus back to the guide; the strip becomes unfocusable, so
     * D-pad moves cannot return to it until the date-strip key.
     */
    private void onRequestEpgFocus() {
        scrollView.setFocusable(false);
        currentEpgView.refresh();
    }

    /**
     * Any loss of focus makes the strip unfocusable again, mirroring onRequestEpgFocus.
     */
    private static void onScrollViewFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            v.setFocusable(false);
        }
    }

    private void showDateHelp(int x, int y, int w, int h) {
        if (DeviceUtils.isUnsupportedBuild()) {
            HelpUtils.showHelp((MainActivity) getActivity(), 404,
                    new HelpConfig(x + scrollView.getWidth() / 2, y + scrollView.getHeight() / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        } else {
            HelpUtils.showHelp((MainActivity) getActivity(), 401,
                    new HelpConfig(x + scrollView.getWidth() / 2, y + scrollView.getHeight() / 2, true, HelpConfig.HorizontalAlignment.CENTER));
        }
    }

    private void onEpgTypeClicked(View v) {
        toggleEpgType();
    }

    private void showEpgTypeHelp(int x, int y, int w, int h) {
        HelpUtils.showHelp((MainActivity) getActivity(), 403,
                new HelpConfig(x + epgTypeIcon.getWidth() / 2, y + epgTypeIcon.getHeight() / 2, true, HelpConfig.HorizontalAlignment.RIGHT));
    }

    private void showEpgOrientationHelp(int x, int y, int w, int h) {
        HelpUtils.showHelp((MainActivity) getActivity(), 400,
                new HelpConfig(x + epgTypeIcon.getWidth() / 2, y + epgTypeIcon.getHeight() / 2, true, HelpConfig.HorizontalAlignment.RIGHT));
    }

    /**
     * Unlike the other help methods, this centres on the w and h passed by the layout callback.
     */
    private void showEpgContainerHelp(int x, int y, int w, int h) {
        HelpUtils.showHelp((MainActivity) getActivity(), 406,
                new HelpConfig(x + w / 2, y + h / 2, true, HelpConfig.HorizontalAlignment.CENTER));
    }

    /**
     * Only builds the component for the orientation; each BOTH_ value shows the same view as its
     * fixed counterpart. All four constants have a case, so no current value reaches the throwing
     * branch.
     */
    private void applyOrientation(Orientation orientation) {
        switch (orientation) {
            case HORIZONTAL:
            case BOTH_HORIZONTAL_DEFAULT:
                showHorizontalEpg();
                break;
            case VERTICAL:
            case BOTH_VERTICAL_DEFAULT:
                showVerticalEpg();
                break;
            default:
                throw new IllegalStateException("Unknown or undeclared EPG orientation!");
        }
    }

    /**
     * Row views for the category list: state backgrounds and the separator colour are set only
     * when a row is inflated, and recycled rows just get the new title.
     */
    private class CategoryPickerAdapter extends ArrayAdapter<UserChannelCategory> {
        private LayoutInflater inflater;

        public CategoryPickerAdapter(Context context, List<UserChannelCategory> objects) {
            super(context, R.layout.epg_categories_picker_item, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserChannelCategory currentItem = getItem(position);

            TextView titleTextView;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.epg_categories_picker_item, parent, false);

                ColorDrawable normalBackground = new ColorDrawable();
                normalBackground.setColor(ThemeHelper.resolveColor("color-deselected"));
                ColorDrawable focusedBackground = new ColorDrawable();
                focusedBackground.setColor(ThemeHelper.resolveColor("color-focus-background"));

                // StateListDrawable uses the first state set that matches, so the wildcard entry
                // must stay last or it would hide the focused, pressed and selected backgrounds.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
                background.addState(new int[]{android.R.attr.state_pressed}, focusedBackground);
                background.addState(new int[]{android.R.attr.state_selected}, focusedBackground);
                background.addState(StateSet.WILD_CARD, normalBackground);
                ThemeHelper.setBackground(convertView, background);


                titleTextView = convertView.findViewById(R.id.category_name);

                ThemeHelper.applyTheme(convertView.findViewById(R.id.category_name),
                        ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));

                convertView.findViewById(R.id.bottom_seperator).setBackgroundColor(
                        ThemeHelper.resolveColor("color-separator"));
            } else {
                titleTextView = convertView.findViewById(R.id.category_name);
            }

            titleTextView.setText(currentItem.getTitle());

            return convertView;
        }
    }

    /**
     * Supplies one view per Date to the paged strip: createItemView fills the text, updateItemView
     * restyles by selection and focus, and onItemSelected publishes the chosen day.
     */
    private class DateAdapter extends PagingAdapter<Date> {
        @Override
        public View createItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
            View itemView = convertView;
            TextView dateText;
            View shortcutView;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.epg_date_picker_item, parent, false);
                shortcutView = itemView.findViewById(R.id.date_picker_shortcut);
                // INVISIBLE keeps room for the badge, which updateItemView shows on the selected
                // day; other builds use GONE and never show it.
                shortcutView.setVisibility(DeviceUtils.isUnsupportedBuild() ? View.INVISIBLE : View.GONE);
                dateText = itemView.findViewById(R.id.date_text);

                ThemeHelper.applyTheme(dateText,
                        ThemeConfig.create()
                                .setTextColorKey("color-text-disabled")
                                .setTextSizeResId(R.dimen.font_size_m));
                ThemeHelper.applyTheme(shortcutView,
                        ThemeConfig.create().setBackgroundResId(R.drawable.remote_shortcut_green));

                DateViewHolder dateViewHolder = new DateViewHolder();
                dateViewHolder.dateText = dateText;
                dateViewHolder.shortcutView = shortcutView;
                // The holder is stored under a view ID as tag key, leaving the plain tag free;
                // both adapter methods read it back from there.
                itemView.setTag(R.id.date_picker_view, dateViewHolder);
            }

            DateViewHolder viewHolder = (DateViewHolder) itemView.getTag(R.id.date_picker_view);
            String dateString = LocalizationManager.getInstance().formatRelativeDate(items.get(position), true);
            viewHolder.dateText.setText(dateString);

            return itemView;
        }

        @Override
        public void updateItemView(int position, View itemView, boolean selected, boolean focused) {
            if (itemView != null) {
                DateViewHolder viewHolder = (DateViewHolder) itemView.getTag(R.id.date_picker_view);
                viewHolder.shortcutView.setVisibility(DeviceUtils.isUnsupportedBuild() ?
                        (selected ? View.VISIBLE : View.INVISIBLE) : View.GONE);
                // Focus outranks selection, so a focused day shows the focus colour even when it
                // is also the selected one.
                if (focused) {
                    ThemeHelper.applyTheme(viewHolder.dateText,
                            ThemeConfig.create().setTextColorKey("color-focus"));
                } else if (selected) {
                    ThemeHelper.applyTheme(viewHolder.dateText,
                            ThemeConfig.create().setTextColorKey("color-text"));
                } else {
                    ThemeHelper.applyTheme(viewHolder.dateText,
                            ThemeConfig.create().setTextColorKey("color-text-disabled"));
                }
            }
        }

        @Override
        public void onItemSelected(int position, View view) {
            // From here getSelectedDate returns the new day; the guide component is then resumed.
            selectedDate = getItem(position);
            currentEpgView.onResume();
        }
    }

    private class DateViewHolder {
        public TextView dateText;
        public View shortcutView;
    }

    /**
     * Returns to the default category, comparing categories by type. If the default differs, the
     * list selection moves and the category is set with animation and the measured width. If it
     * matches, the guide component is only paused. Categories and selectedCategory must already be
     * loaded, as both are dereferenced.
     */
    public void selectCategory() {
        UserChannelCategory defCategory = pickDefaultCategory(categories);

        if (!selectedCategory.getType().equals(defCategory.getType())) {
            selectedCategory = defCategory;
            categoriesListView.setSelection(categories.indexOf(selectedCategory));
            setCategory(selectedCategory, true, categoryWidth);
        } else {
            getEpgView().onPause();
        }
    }

    /**
     * Also resets selectedDate and currentDate to now, taken as today's entry of the date list;
     * onStart compares currentDate to detect a day change.
     */
    private void loadDates() {
        List<Date> dates = EpgManager.getInstance().getDates();

        // The strip finds selectedDate by equality, and getDates stamps the days with its own
        // reading of the clock: a second reading may fall a millisecond later and match no day,
        // leaving the strip without a selection, so switching days does nothing.
        Date now = DateUtils3.now();
        // If no listed day is today, now keeps the fresh clock reading.
        for (Date date : dates) {
            if (DateUtils3.daysBetween(date, now) == 0) {
                now = date;
                break;
            }
        }
        selectedDate = currentDate = now;
        dateAdapter.setItems(dates);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any earlier posting so each start leaves at most one pending refresh.
        mHandler.removeCallbacks(refreshRunnable);
        Date today = DateUtils3.today();
        Date nextDate = DateUtils3.add(today, Calendar.DAY_OF_MONTH, 1);
        // Gap between now and the start of the next day.
        long delay = nextDate.getTime() - DateUtils3.now().getTime();
        if (delay > 0) {
            // Example: at 23:59:00 the gap is 60000 ms and the refresh runs after 70000 ms; at
            // 23:59:55 the gap is 5000 ms, and 15000 is raised to the 30000 ms floor.
            mHandler.postDelayed(refreshRunnable, Math.max(30000, delay + 10000)); // Add 10 seconds and wait at least 30 seconds
        }
        // If the day changed since the dates were loaded, refresh them
        if (currentDate != null && Math.abs(DateUtils3.daysBetween(today, currentDate)) > 0) {
            refreshRunnable.run();
        }
    }

    /**
     * Stores the activity and its default SharedPreferences before onCreateView needs them; a host
     * that is not MainActivity fails here with a ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mainActivity = (MainActivity) context;
            preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    /**
     * Hides the guide component, drops the pending midnight refresh and saves the orientation on
     * screen, which the next onCreateView restores when the theme allows both.
     */
    @Override
    public void onStop() {
        super.onStop();

        currentEpgView.onHide();
        mHandler.removeCallbacks(refreshRunnable);

        // save current epg view preference
        if (preferences != null) {
            preferences.edit().putString(EPG_ORIENTATION_KEY, getOrientation().name()).apply();
        }
    }

    /**
     * Swaps to the other orientation's component, and the static flag blocks a second toggle until
     * onEpgLoaded clears it. negate yields only VERTICAL or HORIZONTAL, so each call builds a new
     * component. setVisible(true) shows it at once, and the vertical one is then paused.
     */
    private void toggleEpgType() {
        if (switchingEpgType) {
            Logger.debug(TAG, "Switching epg type already in progress, will not switch");
            return;
        } else {
            switchingEpgType = true;
        }
        final Orientation oppositeOrientation = Orientation.negate(getOrientation());
        applyOrientation(oppositeOrientation);
        currentEpgView.setVisible(true);
        if (Orientation.VERTICAL_ORIENTATIONS.contains(getOrientation())) {
            currentEpgView.onPause();
        }
    }

    /**
     * Records VERTICAL before creating VerticalEpgFragment with this fragment and the child
     * fragment manager, then swaps it in through setEpgView.
     */
    private void showVerticalEpg() {
        Logger.info(TAG, "EPG displayed (vertical)");
        currentOrientation = Orientation.VERTICAL;
        final ThemeConfig themeConfig = ThemeConfig.create()
                .setImageResId(R.drawable.epg_type_icon_horizontal);
        ThemeHelper.applyTheme(epgTypeIcon, themeConfig);
        setEpgView(new VerticalEpgFragment(this, getChildFragmentManager()));
    }

    private void showHorizontalEpg() {
        Logger.info(TAG, "EPG displayed (horizontal)");
        currentOrientation = Orientation.HORIZONTAL;
        final ThemeConfig themeConfig = ThemeConfig.create()
                .setImageResId(R.drawable.epg_type_icon_vertical);
        ThemeHelper.applyTheme(epgTypeIcon, themeConfig);
        setEpgView(new HorizontalEpgManager(this));
    }

    /**
     * Order matters: the container is emptied and the old component gets onHide before the new one
     * creates its view, which is added and only then given onShow. On the first call there is no
     * old component.
     */
    private void setEpgView(EpgComponent viewComponent) {
        epgContainer.removeAllViews();
        if (currentEpgView != null) {
            currentEpgView.onHide();
        }
        currentEpgView = viewComponent;
        View epgView = currentEpgView.createView(LayoutInflater.from(getActivity()), epgContainer);
        epgContainer.addView(epgView);
        currentEpgView.onShow();
    }

    public EpgComponent getEpgView() {
        return currentEpgView;
    }

    /**
     * Brings the shown EPG view back to the playing channel, as the guide key asks for.
     */
    public void refresh() {
        if (currentEpgView != null) {
            currentEpgView.refresh();
        }
    }

    /**
     * Each show reloads categories; progressBar stays visible until applyCategories or onEpgLoaded
     * hides it.
     */
    @Override
    public void onShow() {
        super.onShow();

        progressBar.setVisibility(View.VISIBLE);

        loadCategories();
    }

    /**
     * Two stages: BackgroundTask fetches the list, and its success callback starts a
     * CategoryLoadTask that picks the default and updates the UI. The task is kept in
     * categoryLoadTask so onHide can cancel it.
     */
    private void loadCategories() {
        new BackgroundTask<>(() -> fetchCategories(), new RestCallback() {
            @Override
            public void onSuccess(Object o) {
                onCategoriesLoaded((List<UserChannelCategory>) o);
            }

            public void onCategoriesLoaded(List<UserChannelCategory> list) {
                categoryLoadTask = new CategoryLoadTask();
                categoryLoadTask.execute(list);
            }

        }).execute();
    }

    private static List fetchCategories() throws Exception {
        return ChannelManagerImpl.getInstance().getCategories(null, true);
    }

    /**
     * Asks ChannelManagerImpl for its selected category and falls back to the list's ALL category
     * only when that call throws. The local variable shadows the field, so the field is not
     * changed here.
     */
    private UserChannelCategory pickDefaultCategory(List<UserChannelCategory> list) {
        UserChannelCategory selectedCategory;
        try {
            selectedCategory = ChannelManagerImpl.getInstance().getSelectedCategory();
        } catch (Exception e) {
            Logger.error(TAG, e);
            selectedCategory = CollectionUtils.find(list, cat -> isAllCategory(cat));
        }
        return selectedCategory;
    }

    private static boolean isAllCategory(UserChannelCategory cat) {
        return cat.getType() == ChannelType.ALL;

    }

    public UserChannelCategory getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * doInBackground runs resolveCategories on a worker thread, which writes the field
     * selectedCategory; onPostExecute then applies the list on the main thread.
     */
    private class CategoryLoadTask extends AsyncTask<List<UserChannelCategory>, Void, List<UserChannelCategory>> {
        @Override
        protected List<UserChannelCategory> doInBackground(List<UserChannelCategory>... list) {
            return resolveCategories(list);
        }

        @Override
        protected void onPostExecute(List<UserChannelCategory> list) {
            applyCategories(list);
        }

        protected List<UserChannelCategory> resolveCategories(List<UserChannelCategory>[] list) {
            selectedCategory = pickDefaultCategory(list[0]);
            return list[0];
        }

        /**
         * categories is set even when the task is cancelled, but the adapter, width and selection
         * change only while the task is live and an activity exists. Widths are measured with a
         * Paint at font_size_m: titles of 118.4 and 96.7 pixels give categoryWidth 118.
         * setCategory with animation then loads the channels.
         */
        protected void applyCategories(List<UserChannelCategory> list) {
            categories = list;
            if (!isCancelled() && getActivity() != null) {
                categoryWidth = -1;
                categoriesListView.setAdapter(new CategoryPickerAdapter(getActivity(), list));
                Paint paint = new Paint();
                paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_m));
                for (UserChannelCategory cat : list) {
                    float textWidth = paint.measureText(cat.getTitle());
                    if (categoryWidth < textWidth) {
                        categoryWidth = (int) textWidth;
                    }
                }

                categoriesListView.setSelection(list.indexOf(selectedCategory));
                setCategory(selectedCategory, true, categoryWidth);

                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mapped key 2034 toggles the category list, 2033 moves focus to the date strip, and 2032
     * toggles orientation only when both are allowed; 2031 opens the details of a focused programme
     * of the horizontal guide. Any key that RemoteKeyMap maps to an index
     * is appended as a channel number digit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int mappedKey = RemoteKeyMap.translateKey(keyCode);
        if (mappedKey == 2034) {
            // The key toggles: header and list become focusable before opening, since both start
            // unfocusable, and closing refreshes the guide as Back in the list does.
            if (!categoriesListView.hasFocus()) {
                categoryNameText.setFocusable(true);
                categoriesListView.setFocusable(true);
                openCategoriesList();
            } else {
                closeCategoriesList();
                currentEpgView.refresh();
            }
            return true;
        } else if (mappedKey == 2033) {
            // The strip is focusable only for this request; it drops focusability again when focus
            // leaves.
            scrollView.setFocusable(true);
            focusEpg();
            return true;
        } else if (mappedKey == 2032 && Orientation.BOTH_ORIENTATIONS.contains(defaultOrientation)) {
            toggleEpgType();
            return true;
        } else if (mappedKey == 2031 && getView().findFocus() instanceof HorizontalProgramItem) {
            // INFO on a programme of the horizontal guide opens its details, as its long click does
            return getView().findFocus().performLongClick();
        }
        // Also reached when 2032 or 2031 arrive but their conditions fail, so those keys count as
        // digits if RemoteKeyMap maps them to an index.
        Integer index = RemoteKeyMap.indexForKey(keyCode);
        if (index != null) {
            channelNumberSelection.appendDigit(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The view ID picks the direction; any other view does nothing.
     */
    private void onDayArrowClicked(View v) {
        if (v.getId() == R.id.day_switch_prev) {
            switchDay(false);
        } else if (v.getId() == R.id.day_switch_next) {
            switchDay(true);
        }
    }

    /**
     * Moves the strip one day from the selected index, without animation.
     */
    public void switchDay(boolean forward) {
        Logger.info(TAG, "switchDay " + (forward ? "NEXT": "PREVIOUS"));
        int dayDelta = forward ? 1 : -1;
        scrollView.setCurrentItem(scrollView.getSelectedItemIndex() + dayDelta, false);
    }

    public void openCategoriesList() {
        showCategoriesList();
    }

    /**
     * Below Android O the strip itself is focused first; then the selected day view, if one
     * exists, takes focus.
     */
    public void focusEpg() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            scrollView.requestFocus();
        }
        if (scrollView.getSelectedItem() != null) {
            scrollView.focusSelectedItem();
        }
    }

    /**
     * Called when a guide component finishes loading: hides the progress bar and releases the
     * toggle lock.
     */
    public void onEpgLoaded() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        switchingEpgType = false;
    }

    /**
     * True when the selected day is the last one in the adapter.
     */
    public boolean isLastDay() {
        return scrollView.getSelectedItemIndex() == scrollView.getAdapter().getCount() - 1;
    }

    /**
     * The list is made as wide as the open button. On isUnsupportedBuild devices the list takes
     * focus, and the selected row is focused on a later pass of the message queue, after the list
     * has laid out its rows.
     */
    private void showCategoriesList() {
        if (categoriesListOpenIcon.getVisibility() == View.VISIBLE) {
            ThemeHelper.applyTheme(categoriesListOpenIcon,
                    ThemeConfig.create().setImageResId(R.drawable.list_close_icon));
        }
        categoriesListView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = categoriesListView.getLayoutParams();
        params.width = categoriesListOpenButton.getWidth();
        categoriesListView.setLayoutParams(params);
        if (DeviceUtils.isUnsupportedBuild()) {
            categoriesListView.requestFocus();
            categoriesListView.post(() -> focusSelectedCategory());
        }
    }

    /**
     * With no selected row, the first row is selected and focused; an empty list is left alone.
     */
    private void focusSelectedCategory() {
        View selectedView =  categoriesListView.getSelectedView();
        if (selectedView != null) {
            selectedView.requestFocus();
        } else if (categoriesListView.getCount() > 0) {
            categoriesListView.setSelection(0);
            selectedView = categoriesListView.getSelectedView();
            if (selectedView != null) {
                selectedView.requestFocus();
            }
        }
    }

    /**
     * INVISIBLE rather than GONE, so the list keeps its layout space.
     */
    private void closeCategoriesList() {
        if (categoriesListOpenIcon.getVisibility() == View.VISIBLE) {
            ThemeHelper.applyTheme(categoriesListOpenIcon,
                    ThemeConfig.create().setImageResId(R.drawable.list_open_icon));
        }
        categoriesListView.setVisibility(View.INVISIBLE);
        categoryNameText.setFocusable(false);
        categoriesListView.setFocusable(false);
    }

    /**
     * For a positive width, chooses between an icon-only and a named header. Example:
     * categoryWidth 240 with header text measuring 180 pixels gives icon only, except on
     * isUnsupportedBuild devices, which always keep the name. The title is written only while the
     * name is visible, and channels are loaded. Without animation, focus returns to the date
     * strip.
     */
    public void setCategory(UserChannelCategory cat, boolean enableAnimation, int width) {
        selectedCategory = cat;

        if (width > 0 && cat != null) {
            int textWidth = categoryNameText.getMeasuredWidth();

            Logger.debug(TAG, "changeCategory " + cat.getTitle());

            if (textWidth < width && !DeviceUtils.isUnsupportedBuild()) {
                // show only category icon
                categoriesListOpenIcon.setVisibility(View.GONE);
                categoryNameText.setVisibility(View.GONE);
                ThemeHelper.applyTheme(categoriesIcon,
                        ThemeConfig.create().setImageResId(R.drawable.epg_categories_icon));
                categoriesIcon.setVisibility(View.VISIBLE);
            } else {
                // show category name and list open icon
                categoriesListOpenIcon.setVisibility(View.VISIBLE);
                categoryNameText.setVisibility(View.VISIBLE);
                ThemeHelper.applyTheme(categoriesIcon,
                        ThemeConfig.create().setImageResId(R.drawable.epg_categories_icon));
                categoriesIcon.setVisibility(View.GONE);
            }
        }
        if (cat != null) {
            if (categoryNameText.getVisibility() == View.VISIBLE) {
                categoryNameText.setText(cat.getTitle());
            }
            loadChannels(cat.getId(), enableAnimation);
        }
        if (!enableAnimation) {
            focusEpg();
        }
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    public List<UserChannel> getChannels() {
        return channels;
    }

    /**
     * Shows the channel spinner and fetches the category's channels in the background. On success
     * the list replaces channels, and the guide component is made visible only for animated loads,
     * which also scroll the strip to selectedDate. On failure only the spinner is hidden and
     * channels keeps the previous list.
     */
    private void loadChannels(Long categoryId, boolean enableAnimation) {
        channelsProgressBar.setVisibility(View.VISIBLE);
        new BackgroundTask<>(() -> fetchChannels(categoryId), new RestCallback() {
            @Override
            public void onSuccess(Object o) {
                onChannelsLoaded((List<UserChannel>) o);
            }

            public void onChannelsLoaded(List<UserChannel> list) {
                channelsProgressBar.setVisibility(View.GONE);
                channels = list;

                currentEpgView.setVisible(enableAnimation);

                if (enableAnimation) {
                    scrollView.setCurrentItem(scrollView.getAdapter().indexOf(selectedDate), true);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                channelsProgressBar.setVisibility(View.GONE);
            }
        }).execute();
    }

    /**
     * categoryId is unboxed, so a null id throws here on the background thread.
     */
    private static List fetchChannels(Long categoryId) throws Exception{
        return ChannelManagerImpl.getInstance().getChannels(categoryId.longValue(), true);
    }

    /**
     * cancel(false) lets a running doInBackground finish; applyCategories then sees isCancelled
     * and skips the UI work.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (categoryLoadTask != null) {
            categoryLoadTask.cancel(false);
            categoryLoadTask = null;
        }
    }

    private Orientation getOrientation() {
        return resolveOrientation(false);
    }

    /**
     * Chooses the orientation to show. With useSavedPreference true, a saved preference is
     * consulted; it wins only when the theme allows both orientations, and a fixed theme
     * orientation always overrides a different saved one. Otherwise the orientation already
     * applied is kept, falling back to the theme default before any EPG view exists.
     */
    private Orientation resolveOrientation(boolean useSavedPreference) {
        if (useSavedPreference && preferences != null) {
            String savedEpgType = preferences.getString(EPG_ORIENTATION_KEY, null);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(savedEpgType)) {
                // A stored name matching no constant makes valueOf throw IllegalArgumentException.
                Orientation savedOrientation = Orientation.valueOf(savedEpgType);
                // Example: a VERTICAL theme with HORIZONTAL saved returns VERTICAL;
                // BOTH_VERTICAL_DEFAULT with HORIZONTAL saved returns HORIZONTAL.
                if (!Orientation.BOTH_ORIENTATIONS.contains(defaultOrientation) &&
                        savedOrientation != defaultOrientation) {

                    return defaultOrientation;
                }
                return savedOrientation;
            }
        }

        return currentOrientation == null ? defaultOrientation : currentOrientation;
    }

    /**
     * VERTICAL_ORIENTATIONS groups the two values that show the vertical component. negate returns
     * HORIZONTAL for either of them and VERTICAL for the rest, so a toggle never yields a BOTH_
     * value.
     */
    private enum Orientation {
        VERTICAL, HORIZONTAL, BOTH_VERTICAL_DEFAULT, BOTH_HORIZONTAL_DEFAULT;

        public static final EnumSet<Orientation> BOTH_ORIENTATIONS = EnumSet.of(BOTH_VERTICAL_DEFAULT, BOTH_HORIZONTAL_DEFAULT);
        public static final EnumSet<Orientation> VERTICAL_ORIENTATIONS = EnumSet.of(VERTICAL, BOTH_VERTICAL_DEFAULT);

        public static Orientation negate(Orientation orientation) {
            if (VERTICAL_ORIENTATIONS.contains(orientation)) {
                return HORIZONTAL;
            }

            return VERTICAL;
        }
    }
}
