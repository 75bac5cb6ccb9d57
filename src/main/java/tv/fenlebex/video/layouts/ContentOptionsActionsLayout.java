/*
 * Builds a vertical, focusable list of content actions for remote-control navigation, where each
 * row shows a localized label and an icon. A shared static table maps each ContentAction to its
 * text key, icon and view id. Callers add ClickAction pairs through addOption or addOptions;
 * actions missing from the table are dropped, and the rest are appended to the options list and
 * drawn by the inner adapter. When a row is bound, setContentType can change the label and icon of
 * the PLAY action. onMeasure lets the list grow to its full content height instead of scrolling.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class ContentOptionsActionsLayout extends ListView {
    private static final String TAG = ContentOptionsActionsLayout.class.getSimpleName();
    /**
     * Rows in the order they were added; the adapter reads this list directly, so it must change
     * only together with a refresh of the adapter.
     */
    private List<ClickAction> options = new ArrayList<>();
    /**
     * Static, so every instance shares one table. It is never changed after the static block, and
     * getView copies an entry before altering it.
     */
    private static HashMap<ContentAction, ActionEntry> optionDisplays = new HashMap<>();
    private PageSourceType contentType;

    static {

        // Each entry holds a label key, an icon and a distinct view id. RESUME_SERIES_RECORDING
        // reuses the RECORD_SERIES label but gets its own id, so those two rows can still be told
        // apart.
        optionDisplays.put(ContentAction.WATCH_LIVE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_WATCH_LIVE, R.drawable.content_options_watch_tv, R.id.content_options_1));
        optionDisplays.put(ContentAction.PLAY, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_PLAY_FROM_START, R.drawable.content_options_watch_tv, R.id.content_options_2));
        optionDisplays.put(ContentAction.SWITCH_TO_CHANNEL, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_SWITCH_TO_CHANNEL, R.drawable.content_options_watch_tv, R.id.content_options_3));
        optionDisplays.put(ContentAction.PURCHASE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_PURCHASE, R.drawable.icon_purchase, R.id.content_options_4));
        optionDisplays.put(ContentAction.PURCHASE_PACKAGE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_PURCHASE_PACKAGE, R.drawable.icon_purchase, R.id.content_options_21));
        optionDisplays.put(ContentAction.WATCH_TRAILER, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_TRAILER, R.drawable.content_options_trailer, R.id.content_options_5));
        optionDisplays.put(ContentAction.RECORD, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_RECORD, R.drawable.content_options_record, R.id.content_options_6));
        optionDisplays.put(ContentAction.DELETE_RECORDING, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_DELETE_RECORDING, R.drawable.icon_delete_recording, R.id.content_options_7));
        optionDisplays.put(ContentAction.RECORD_SERIES, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_RECORD_SERIES, R.drawable.content_options_record, R.id.content_options_8));
        optionDisplays.put(ContentAction.DELETE_RECORDED_SERIES, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_DELETE_SERIES_RECORDING, R.drawable.content_options_record, R.id.content_options_9));
        optionDisplays.put(ContentAction.SAVE_RECORDING, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_SAVE_RECORDING, R.drawable.content_options_record, R.id.content_options_10));
        optionDisplays.put(ContentAction.SAVE_EPISODE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_SAVE_EPISODE, R.drawable.content_options_record, R.id.content_options_11));
        optionDisplays.put(ContentAction.SET_REMINDER, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_SET_REMINDER, R.drawable.content_options_reminder, R.id.content_options_12));
        optionDisplays.put(ContentAction.UNSET_REMINDER, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_UNSET_REMINDER, R.drawable.content_options_reminder, R.id.content_options_13));
        optionDisplays.put(ContentAction.FLING, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_FLING, R.drawable.chromecast, R.id.content_options_14));
        optionDisplays.put(ContentAction.MARK_FAVORITE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_MARK_FAVOURITE, R.drawable.content_options_favourite, R.id.content_options_15));
        optionDisplays.put(ContentAction.UNMARK_FAVORITE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_UNMARK_FAVOURITE, R.drawable.content_options_favourite_enabled, R.id.content_options_16));
        optionDisplays.put(ContentAction.RECOMMEND, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_RECOMMEND, R.drawable.content_options_watch_tv, R.id.content_options_17));
        optionDisplays.put(ContentAction.SHARE, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_SHARE, R.drawable.content_options_share, R.id.content_options_18));
        optionDisplays.put(ContentAction.PARENTAL_LOCK_RESET, new ActionEntry(TextKey.BEETV_PARENTAL_LOCK_OPTION, R.drawable.content_locked_icon_enabled, R.id.content_options_19));
        optionDisplays.put(ContentAction.PARENTAL_UNLOCK, new ActionEntry(TextKey.BEETV_PARENTAL_UNLOCK_OPTION, R.drawable.content_locked_icon_enabled, R.id.content_options_20));
        optionDisplays.put(ContentAction.PAY_PER_VIEW, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_PAY_PER_VIEW, R.drawable.icon_purchase, R.id.content_options_22));
        optionDisplays.put(ContentAction.PRE_ORDER, new ActionEntry(TextKey.BEETV_PURCHASE_PREORDER, R.drawable.icon_purchase, R.id.content_options_23));
        optionDisplays.put(ContentAction.SUBSCRIBE, new ActionEntry(TextKey.BEETV_SUBSCRIPTION_SUBSCRIBE, R.drawable.icon_purchase, R.id.content_options_24));
        optionDisplays.put(ContentAction.UNSUBSCRIBE, new ActionEntry(TextKey.BEETV_SUBSCRIPTION_UNSUBSCRIBE, R.drawable.icon_purchase, R.id.content_options_25));
        optionDisplays.put(ContentAction.SUSPEND_SERIES_RECORDING, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_CANCEL_SERIES_RECORDING, R.drawable.icon_cancel_recording, R.id.content_options_26));
        optionDisplays.put(ContentAction.RESUME_SERIES_RECORDING, new ActionEntry(TextKey.BEETV_CONTENT_OPTION_RECORD_SERIES, R.drawable.content_options_record, R.id.content_options_27));
    }

    /**
     * Returns a new drawable on each call, so each row owns its background. StateListDrawable
     * picks the first state that matches, so pressed, focused and selected all show the theme
     * focus colour, and the WILD_CARD transparent state must stay last as the fallback.
     */
    public static StateListDrawable getFocusDrawable() {
        ColorDrawable colorFocused = new ColorDrawable();
        colorFocused.setColor(ThemeHelper.resolveColor("color-focus-background"));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, colorFocused);
        states.addState(new int[]{android.R.attr.state_focused}, colorFocused);
        states.addState(new int[]{android.R.attr.state_selected}, colorFocused);
        ColorDrawable transparentBackground = new ColorDrawable();
        transparentBackground.setColor(Color.TRANSPARENT);
        states.addState(StateSet.WILD_CARD, transparentBackground);
        return states;
    }

    public ContentOptionsActionsLayout(Context context) {
        super(context);
        init(context);
    }

    public ContentOptionsActionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentOptionsActionsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor runs this, so an adapter is always present; the casts to ActionsAdapter in
     * addOption, addOptions and clear depend on it.
     */
    private void init(Context context) {
        setAdapter(new ActionsAdapter(context));
        setDivider(null);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setEnabled(true);
        setFocusable(true);
        // Lets the row views take focus themselves, which is why each row is given the focus
        // drawable and setFocusable in getView.
        setItemsCanFocus(true);
        requestFocus();
    }

    /**
     * Adds one row if the action is in the table, otherwise returns silently. Duplicates are not
     * checked, so adding the same action twice lists it twice with the same view id.
     */
    public void addOption(ContentAction option, View.OnClickListener listener) {
        if (!optionDisplays.containsKey(option))
            return;

        optionDisplays.get(option).copy();

        options.add(new ClickAction(option, listener));

        ((ActionsAdapter) getAdapter()).refresh();
    }

    /**
     * Filters the given list against the table, keeping its order, then appends the survivors
     * after any rows already present and refreshes once, not once per row.
     */
    public void addOptions(ArrayList<ClickAction> options) {
        ArrayList<ClickAction> availableOptions = new ArrayList<>();
        for (ClickAction clickAction : options) {
            if (!optionDisplays.containsKey(clickAction.getItem()))
                continue;

            ActionEntry entry = optionDisplays.get(clickAction.getItem()).copy();
            if (entry == null) {
                continue;
            }

            availableOptions.add(clickAction);
        }

        this.options.addAll(availableOptions);

        ((ActionsAdapter) getAdapter()).refresh();
    }

    /**
     * Returns false on an empty list, so the caller can move focus somewhere else.
     */
    public boolean selectFirst() {
        boolean set = false;

        if (getCount() > 0) {
            setSelection(0);
            set = true;
        }

        return set;
    }

    /**
     * requestFocusFromTouch leaves touch mode before the selection is set, so the last row can
     * show as selected; on an empty list nothing changes and false is returned.
     */
    public boolean selectLast() {
        boolean set = false;

        if (getCount() > 0) {
            requestFocusFromTouch();
            setSelection(getCount() - 1);
            set = true;
        }

        return set;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode sits in the top two bits of a MeasureSpec, so the size is shifted right by two
        // (2147483647 >> 2 = 536870911) to fit. With AT_MOST and that bound, the list measures
        // every row and reports its full height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    class ActionsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ActionsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * notifyDataSetChanged makes the ListView call getCount and getView again for every
         * visible row.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's view id, which together with hasStableIds ties the id to the
            // action and not to its position. An action missing from the table logs an error and
            // gets id 0.
            ActionEntry value = optionDisplays.get(options.get(position).getItem());
            long id = 0;
            if (value == null) {
                Logger.error(TAG, "ProgramOptionDisplayValue is null");
            } else {
                id = value.viewId;
            }

            return id;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;

            // Views are recycled: a new view is inflated, themed and given a holder only once, and
            // every field set below has to be set again on each bind.
            if (v == null) {
                v = inflater.inflate(R.layout.layout_content_options_action_item, parent, false);
                ThemeHelper.setBackground(v, getFocusDrawable());
                holder = new ViewHolder();
                holder.iconView = v.findViewById(R.id.action_icon);
                holder.titleText = v.findViewById(R.id.action_text);
                ThemeHelper.applyTheme(holder.titleText, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_xl));
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            ClickAction clickAction = options.get(position);
            ContentAction action = clickAction.getItem();
            View.OnClickListener onClickListener = clickAction.getClickListener();
            // Normally always found, since rows are filtered on add; if the lookup fails, the view
            // is returned without being rebound.
            ActionEntry optionDisplayValue = optionDisplays.get(action);
            if (optionDisplayValue == null) {
                Logger.error(TAG, "ProgramOptionDisplayValue is null");
                return v;
            }
            // The copy takes the per-row overrides below, so the shared static entry is never
            // changed.
            ActionEntry entry = optionDisplayValue.copy();
            if (contentType == null) {
            } else if (contentType == PageSourceType.MOVIE) {
                if (action == ContentAction.PLAY) {
                    entry.iconRes = R.drawable.content_options_video;
                    entry.option = TextKey.BEETV_CONTENT_OPTION_WATCH;
                }
            } else if (contentType == PageSourceType.RECORDING) {
                if (action == ContentAction.PLAY) {
                    entry.iconRes = R.drawable.content_options_watch_tv;
                    entry.option = TextKey.BEETV_CONTENT_OPTION_PLAY_FROM_START;
                }
            } else if (contentType == PageSourceType.PROGRAM) {
                if (action == ContentAction.PLAY) {
                    entry.iconRes = R.drawable.content_options_watch_tv;
                    entry.option = TextKey.BEETV_CONTENT_OPTION_PLAY_FROM_START;
                }
            }
            // Reads the label only after the content-type overrides, so a movie PLAY row shows the
            // watch text and not play-from-start.
            String actionText = LocalizationManager.getInstance().get(entry.option, String.class);

            if (action == ContentAction.PURCHASE) {
                entry.iconRes = R.drawable.icon_purchase;
            }
            holder.titleText.setText(actionText);
            ThemeHelper.applyTheme(holder.iconView, ThemeConfig.create().setImageResId(entry.iconRes));

            // A null listener leaves whatever listener the recycled view already had.
            if (onClickListener != null) {
                v.setOnClickListener(onClickListener);
            }

            // Gives each row the view id of its action, for example PLAY rows use
            // content_options_2.
            v.setId(entry.viewId);
            v.setEnabled(true);
            v.setFocusable(true);

            // On builds DeviceUtils reports as unsupported, the first row consumes the up key so
            // focus does not leave the list upward. Every other bind clears the listener, because
            // a recycled former first row would otherwise keep it.
            if (position == 0 && DeviceUtils.isUnsupportedBuild()) {
                v.setOnKeyListener((view, keyCode, keyEvent) -> isUpKey(view, keyCode, keyEvent));
            } else {
                v.setOnKeyListener(null);
            }

            return v;
        }

        /**
         * Ignores the view and the event action, so both the down and the up events of the up key
         * are consumed.
         */
        private boolean isUpKey(View v, int keyCode, KeyEvent event) {
            return RemoteKeyMap.translateKey(keyCode) == KeyEvent.KEYCODE_DPAD_UP;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Every row stays enabled, which matches areAllItemsEnabled and lets the list's own
         * selection reach any row.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        class ViewHolder {
            ImageView iconView;
            ThemedTextView titleText;
        }
    }

    /**
     * True when at least one action row is listed; every row takes focus.
     */
    public boolean hasActions() {
        return !options.isEmpty();
    }

    /**
     * Empties the rows and detaches the child views without asking for a new layout, then the
     * notify rebuilds from the now empty list.
     */
    public void clear() {
        options.clear();
        removeAllViewsInLayout();
        ((ActionsAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Used only when rows are bound; it applies to rows bound after this call, so set it before
     * adding options or refresh afterwards.
     */
    public void setContentType(PageSourceType itemType) {
        contentType = itemType;
    }

    /**
     * Holds the label key, icon resource and view id for one action; its fields are mutable so
     * that getView can override them on a copy.
     */
    private static class ActionEntry {
        TextKey option;
        int iconRes;
        int viewId;

        ActionEntry(TextKey option, int iconRes, int viewId) {
            this.option = option;
            this.iconRes = iconRes;
            this.viewId = viewId;
        }

        ActionEntry copy() {
            return new ActionEntry(this.option, this.iconRes, this.viewId);
        }
    }
}
