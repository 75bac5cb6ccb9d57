/*
 * A clickable row in the settings menu for one subcategory, showing the entry's title and an oval
 * indicator that reflects selection. Clicking the inner layout calls setSelected(true). That
 * redraws the indicator and reports the row to the SettingsItemListener. Focus on the inner layout
 * is mirrored onto the title's selected state, which drives its text color. While attached to a
 * window the row listens for USER_LANGUAGE_CHANGED on the EventBus, registering in
 * onAttachedToWindow and unregistering in onDetachedFromWindow. On that event it retitles itself
 * and, if it is the selected defaults entry, reports itself to the listener again.
 */
package tv.fenlebex.settings.views.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.DensityUtils;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.settings.contract.SettingsItemListener;
import tv.fenlebex.settings.item.menu.SettingsEntry;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class SettingsMenuSubcategoryLayout extends LinearLayout implements EventListener {

    private static final String TAG = "SettingsMenuSubcategoryLayout";

    /**
     * Holds the indicator whose background is rebuilt on every setSelected call.
     */
    private View focusView;
    private TextView titleView;
    private SettingsItemListener listener;
    private LinearLayout parentLayout;
    private SettingsEntry subcategoryModel;

    /**
     * The listener is stored before bindViews, but bindViews never calls setSelected, so building
     * a row does not notify the listener.
     */
    public SettingsMenuSubcategoryLayout(Context context, SettingsEntry subcategoryModel, SettingsItemListener listener) {
        super(context);

        this.listener = listener;
        this.subcategoryModel = subcategoryModel;
        bindViews(subcategoryModel);
    }

    private void bindViews(SettingsEntry subcategoryModel) {
        // Inflating with this as root attaches the layout's children to this row, so the
        // findViewById calls below can find them.
        inflate(getContext(), R.layout.layout_settings_first_level_item, this);

        focusView = findViewById(R.id.focus_view);
        titleView = findViewById(R.id.title);
        parentLayout = findViewById(R.id.parent_layout);

        // The first title comes from getValue, whereas the language-change handler retitles
        // through the localization key from getCategory.
        titleView.setText(subcategoryModel.getValue());

        setLayoutBackground(parentLayout);
        setTitleTextColor(titleView);

        // Draws the unselected indicator directly rather than through setSelected, so no selection
        // event is fired during construction.
        setFocusIndicator(focusView, false);

        // Click and focus listeners sit on the inner layout, because that is the view that takes
        // focus, not this row.
        parentLayout.setOnClickListener(this::onParentClick);
        parentLayout.setOnFocusChangeListener(this::onFocusChange);
    }

    private void onParentClick(View view){
        // Calls setSelected(true) on every click, so clicking a row that is already selected still
        // notifies the listener again.
        this.setSelected(true);
    }

    /**
     * A focused row marks its title selected, which the title's ColorStateList maps to color-text.
     * Losing focus falls through to the disabled color.
     */
    private void onFocusChange(View view, boolean focused){
        if (focused) {
            setTitleSelected();
        }else{
            clearTitleSelected();
        }
    }

    @Override
    public boolean isFocused() {
        // Reports the inner layout's focus, since the row itself is not the view that takes focus.
        return parentLayout != null && parentLayout.isFocused();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this, true, ManagerEvent.USER_LANGUAGE_CHANGED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, ManagerEvent.USER_LANGUAGE_CHANGED);
    }

    /**
     * The indicator is redrawn for both true and false, but the listener hears only about
     * selection, never about deselection.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        setFocusIndicator(focusView, selected);

        if (listener != null && selected) {
            listener.onItemSelected(this);
        }
    }

    public SettingsEntry getSubcategoryModel() {
        return subcategoryModel;
    }

    /**
     * Rebuilt on every selection change. The first matching state wins, so the pressed and focused
     * entries shadow selected and activated: with selected they draw color-focus, otherwise
     * nothing. The wildcard entry must stay last.
     */
    private void setFocusIndicator(View focusIndicatorView, boolean selected) {

        // The drawables are created fresh on every call, so theme colors are looked up again each
        // time the selection changes.
        ShapeDrawable textShape = new ShapeDrawable(new OvalShape());
        textShape.getPaint().setColor(ThemeHelper.resolveColor("color-text"));

        ShapeDrawable focusShape = new ShapeDrawable(new OvalShape());
        focusShape.getPaint().setColor(ThemeHelper.resolveColor("color-focus"));

        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(Color.TRANSPARENT);

        StateListDrawable stateListDrawable = new StateListDrawable();
        if (selected) {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focusShape);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusShape);
        } else {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, colorDrawable);
        }
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, textShape);
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, textShape);
        stateListDrawable.addState(StateSet.WILD_CARD, colorDrawable);

        ThemeHelper.setBackground(focusIndicatorView, stateListDrawable);
    }

    private void setTitleTextColor(TextView titleView) {

        // The first matching row wins. The focused and not-focused rows between them cover every
        // state, so anything not focused, pressed, selected, activated or checked gets
        // color-text-disabled.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_focused},
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_activated},
                new int[] {android.R.attr.state_checked},
                new int[] {-android.R.attr.state_focused},
                new int[] {-android.R.attr.state_pressed},
                new int[] {-android.R.attr.state_selected},
                new int[] {-android.R.attr.state_activated},
                new int[] {-android.R.attr.state_checked},
        };

        // The colors pair up index by index with the states above, so both arrays must keep the
        // same length and order.
        int[] colors = new int[] {
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-text"),
                ThemeHelper.resolveColor("color-text"),
                ThemeHelper.resolveColor("color-text"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
        };

        ColorStateList colorsList = new ColorStateList(states, colors);
        titleView.setTextColor(colorsList);
    }

    private void setLayoutBackground(LinearLayout layout) {

        GradientDrawable focusBg = new GradientDrawable();
        focusBg.setColor(ThemeHelper.resolveColor("color-focus-background"));
        // The stroke width is 2 dp converted to pixels and truncated to an int.
        focusBg.setStroke((int) DensityUtils.dpToPx(2), ThemeHelper.resolveColor("color-focus-frame"));

        ColorDrawable transparentDrawable = new ColorDrawable();
        transparentDrawable.setColor(Color.TRANSPARENT);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focusBg);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusBg);
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, focusBg);
        // Selected on its own is not listed, so a selected row that is not focused, pressed or
        // activated gets a transparent background. Only the oval indicator then shows the
        // selection.
        stateListDrawable.addState(StateSet.WILD_CARD, transparentDrawable);

        ThemeHelper.setBackground(layout, stateListDrawable);
    }

    @Override
    public void onEventReceived(ManagerEvent managerEvent, Event event) {
        if (managerEvent == ManagerEvent.USER_LANGUAGE_CHANGED) {

            // Without a model, a category key or a title view there is nothing to localize, so the
            // event is ignored.
            if (subcategoryModel == null || subcategoryModel.getCategory() == null || titleView == null) {
                return;
            }

            Logger.debug(TAG, "USER_LANGUAGE_CHANGED received @ " + subcategoryModel.getCategory());
            // The category doubles as the localization key, and the result is requested as a
            // String.
            titleView.setText(LocalizationManager.getInstance().get(subcategoryModel.getCategory(), String.class));

            // Only a selected defaults subcategory reports itself again, so the listener can
            // rebuild its content in the new language. Other rows only change their title.
            if (isSelected() && subcategoryModel.getCallback() == SettingsType.DEFAULTS) {
                Logger.debug(TAG, "Defaults subcategory is selected, refresing its layout");

                if (listener != null) {
                    listener.onItemSelected(this);
                }
            }
        }
    }

    /**
     * ViewGroup.setSelected passes the flag down to its children, so the inner layout's selected
     * state follows setSelected on this row.
     */
    public View getSelectedItem() {
        LinearLayout parentLayout = findViewById(R.id.parent_layout);
        return parentLayout.isSelected() ? parentLayout : null;
    }

    private void setTitleSelected() {
        titleView.setSelected(true);
    }

    private void clearTitleSelected() {
        titleView.setSelected(false);
    }
}
