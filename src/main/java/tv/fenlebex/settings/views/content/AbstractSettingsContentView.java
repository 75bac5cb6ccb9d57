/*
 * Base frame for one settings page. It builds a vertical list of rows from SettingItem objects and
 * keeps that list for later lookups. It also reports progress, messages and errors to the fragment
 * that owns the SettingsContentLayout it is attached to. The constructor adds a hidden, centered
 * ProgressBar as the first child, and subclasses add their content after it. The parent link is a
 * weak reference set in onAttachedToWindow and dropped in onDetachedFromWindow, so the notify
 * helpers reach the fragment only while the view is attached. buildSettingLayout must run before
 * getSettingItemView, clearContent or isLastItemFocused can find any rows.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.List;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.item.field.ButtonSettingItem;
import tv.fenlebex.settings.item.field.DateSettingItem;
import tv.fenlebex.settings.item.field.DeleteSettingItem;
import tv.fenlebex.settings.item.field.EditTextSettingItem;
import tv.fenlebex.settings.item.field.NumberSelectSettingItem;
import tv.fenlebex.settings.item.field.PinEditTextSettingItem;
import tv.fenlebex.settings.item.field.PinSettingItem;
import tv.fenlebex.settings.item.field.RadioSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.item.field.SettingItemType;
import tv.fenlebex.settings.item.field.SwitchSettingItem;
import tv.fenlebex.settings.item.field.option.CallbackSettingItem;
import tv.fenlebex.settings.item.field.option.UserAvatarSettingItem;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.settingitem.AvatarSettingDropdownItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingButtonItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDateItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDeleteItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingEditTextItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingNumberSelectItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingPinEditTextItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingRadioItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingSwitchItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingTextItemLayout;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;

public abstract class AbstractSettingsContentView extends FrameLayout {

    /**
     * The row list made by the most recent buildSettingLayout call. It stays null until then, and
     * while it is null every lookup below returns null or false, or does nothing.
     */
    private LinearLayout settingLayout = null;
    /**
     * Weak, so this view does not keep its parent layout alive. It is null before attach and after
     * detach.
     */
    private WeakReference<SettingsContentLayout> layoutRef;
    /**
     * This view's own spinner, separate from the progress that the parent fragment shows through
     * notifyParentNext.
     */
    private ProgressBar progressBar;

    protected AbstractSettingsContentView(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        // The spinner keeps its natural size and sits centered in the frame. It starts GONE, so it
        // takes no space until showProgress is called.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);
    }

    /**
     * By default the view goes straight into this frame, drawn over earlier children. The
     * scrollable subclass overrides this to append to its row list instead.
     */
    protected void addItemView(View itemView) {
        addView(itemView);
    }

    /**
     * Returns the row at index in list order, or null before a list is built. ViewGroup.getChildAt
     * also returns null rather than throwing for an index outside 0..count-1.
     */
    protected View getSettingItemView(int index) {
        if(settingLayout != null) {
            return settingLayout.getChildAt(index);
        }
        return null;
    }

    /**
     * Turns each item into a row view chosen by its getType(), in list order. A type not listed
     * here adds no row and shifts the index of every later row in getSettingItemView. Each branch
     * casts to the class that type expects, so an item whose type and class disagree throws
     * ClassCastException. A null list gives an empty layout. The result replaces the stored list,
     * so later lookups see only the latest build.
     */
    protected LinearLayout buildSettingLayout(List<SettingItem> settingItems) {
        LinearLayout settingLayout = new LinearLayout(getContext());
        settingLayout.setOrientation(LinearLayout.VERTICAL);

        if(settingItems != null) {
            for (SettingItem settingItem : settingItems) {
                if(settingItem.getType() == SettingItemType.EDIT_TEXT) {
                    View settingItemView = new SettingEditTextItemLayout(getContext(), (EditTextSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.RADIO) {
                    View settingItemView = new SettingRadioItemLayout(getContext(), (RadioSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.SWITCH) {
                    View settingItemView = new SettingSwitchItemLayout(getContext(), (SwitchSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.DROPDOWN) {
                    View settingItemView;
                    // DROPDOWN rows share one item type, so the avatar picker is told apart by its
                    // class and gets its own layout. Both kinds are handed over as
                    // CallbackSettingItem.
                    if(settingItem instanceof UserAvatarSettingItem) {
                        settingItemView = new AvatarSettingDropdownItemLayout(getContext(), (CallbackSettingItem)settingItem);
                    } else {
                        settingItemView = new SettingDropdownItemLayout(getContext(), (CallbackSettingItem)settingItem);
                    }
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.DATE_SELECT) {
                    View settingItemView = new SettingDateItemLayout(getContext(), (DateSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.PIN_EDIT_TEXT) {
                    View settingItemView = new SettingPinEditTextItemLayout(getContext(), (PinEditTextSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.DELETE) {
                    View settingItemView = new SettingDeleteItemLayout(getContext(), (DeleteSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.TEXT) {
                    // TEXT rows expect a PinSettingItem. They become the SettingTextItemLayout
                    // rows that clearContent empties.
                    View settingItemView = new SettingTextItemLayout(getContext(), (PinSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.BUTTON) {
                    View settingItemView = new SettingButtonItemLayout(getContext(), (ButtonSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                } else if(settingItem.getType() == SettingItemType.NUMBER_SELECT) {
                    View settingItemView = new SettingNumberSelectItemLayout(getContext(), (NumberSelectSettingItem)settingItem);
                    settingLayout.addView(settingItemView);
                }
            }
        }
        this.settingLayout = settingLayout;
        return this.settingLayout;
    }

    /**
     * Empties the text shown in the page's read-only text rows.
     */
    protected void clearContent() {
        if (settingLayout != null) {
            for (int i = 0; i < settingLayout.getChildCount(); i++) {
                View row = settingLayout.getChildAt(i);
                if (row instanceof SettingTextItemLayout) {
                    ((SettingTextItemLayout) row).clearText();
                }
            }
        }
    }

    /**
     * Checks only the final row of the list. isFocused is true only when that row view itself
     * holds focus, not when a child inside it does. An empty or unbuilt list gives false.
     */
    public boolean isLastItemFocused() {
        if(settingLayout != null) {
            if(settingLayout.getChildCount() > 0) {
                View view = settingLayout.getChildAt(settingLayout.getChildCount() - 1);
                if(view != null) {
                    return view.isFocused();
                }
            }
        }
        return false;
    }

    protected SettingsContentLayout getContentLayout() {
        // Null before attach, after detach, or once the parent has been collected, so every caller
        // checks for null.
        return this.layoutRef != null ? this.layoutRef.get() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // The direct parent must be a SettingsContentLayout; attaching this view under any other
        // parent throws ClassCastException here.
        this.layoutRef = new WeakReference<>((SettingsContentLayout) parent);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the reference here stops the notify helpers from reaching the fragment as soon
        // as the view leaves the window.
        if(this.layoutRef != null) {
            this.layoutRef.clear();
            this.layoutRef = null;
        }
    }

    /**
     * Asks the parent fragment to show its progress, and does nothing while detached. Subclasses
     * call it before starting a save.
     */
    protected void notifyParentNext() {
        SettingsContentLayout layout = getContentLayout();
        if(layout != null) {
            layout.getParentFragment().showProgress();
        }
    }

    /**
     * Reports a successful save through the fragment's progress message, using the generic saved
     * text.
     */
    public void onOptionSaved() {
        notifyParentMessage(TextKey.BEETV_CONTENT_OPTION_SAVED);
    }

    public void notifyParentMessage(TextKey textKey) {
        SettingsContentLayout layout = getContentLayout();
        if(layout != null) {
            layout.getParentFragment().showProgressMessage(textKey);
        }
    }

    protected void onSaveError() {
        showError(TextKey.BEETV_SETTINGS_SAVE_ERROR);
    }

    /**
     * Hides the fragment's progress first so it does not stay up after a failure, then shows the
     * localized text as a toast. The toast needs only the context, so it appears even while
     * detached.
     */
    protected void showError(TextKey textKey) {
        SettingsContentLayout layout = getContentLayout();
        if (layout != null) {
            layout.getParentFragment().hideProgress();
        }

        String errorText = LocalizationManager.getInstance().get(textKey, String.class);
        ToastHelper.showToast(getContext(), errorText);
    }

    /**
     * Affects only this view's spinner, not the fragment's progress.
     */
    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
