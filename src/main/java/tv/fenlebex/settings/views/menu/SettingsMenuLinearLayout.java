/*
 * Stacks the settings menu blocks in a vertical layout and ties them together. It moves D-pad
 * focus across block boundaries and sends row clicks to one item listener. Clicks on rows that
 * carry a user first have to pass a PIN dialog. addCategories has to run before the lookup and
 * focus methods return anything, because until then categoryLayouts is null. Each block notifies
 * this layout through its category listener, and this layout then clears the other blocks.
 */
package tv.fenlebex.settings.views.menu;

import app.remote.keymap.RemoteKeyMap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.settings.contract.SettingsCategoryListener;
import tv.fenlebex.settings.contract.SettingsItemListener;
import tv.fenlebex.settings.contract.SettingsMarker;
import tv.fenlebex.settings.item.menu.SettingsCategoryModel;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;

public class SettingsMenuLinearLayout extends LinearLayout {

    /**
     * Null until addCategories runs. Its order is the order in which the blocks were added as
     * child views, and the up/down focus logic depends on that order.
     */
    private List<SettingsMenuCategoryLayout> categoryLayouts;
    private SettingsItemListener itemSelectedListener;
    private SettingsMarker selectPreviousListener;

    /**
     * Remote key codes are first mapped onto standard key codes. On key down, up and down move
     * between rows, including across blocks, and the event is consumed when a target exists. On
     * key up, a down press with no row focused sends focus to the first row. Every other event
     * falls through to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = RemoteKeyMap.translateKey(event.getKeyCode());
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            SettingsMenuSubcategoryLayout nextFocusLayout = null;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                nextFocusLayout = getNextFocusDownLayout();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                nextFocusLayout = getNextFocusUpLayout();
            }
            if(nextFocusLayout != null){
                nextFocusLayout.requestFocus();
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // For example, if focus is outside the menu, the down press is not consumed on key
            // down because there is no focused row to move from. The release then focuses the
            // first row of the first block.
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !hasFocusedSubcategory()){
                SettingsMenuSubcategoryLayout firstSubcategoryLayout = getFirstSubcategoryLayout();
                if(firstSubcategoryLayout!=null){
                    firstSubcategoryLayout.requestFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public SettingsMenuLinearLayout(Context context) {
        super(context);
    }

    public SettingsMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsMenuLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds one block per model, in list order. Each block gets a listener that keeps a single
     * selection across the whole menu.
     */
    public void addCategories(List<SettingsCategoryModel> categories) {
        //Create and add categories
        categoryLayouts = new ArrayList<>();
        for (SettingsCategoryModel category : categories) {
            SettingsMenuCategoryLayout categoryView = new SettingsMenuCategoryLayout(getContext(), category, new SettingsCategoryListener() {
                @Override
                public void onSubcategorySelected(SettingsMenuCategoryLayout category, final SettingsMenuSubcategoryLayout subcategory) {
                    // Clearing every other block leaves the focus dot and row selection only in
                    // the block that was just clicked.
                    for (SettingsMenuCategoryLayout categoryLayout : categoryLayouts) {
                        if(!categoryLayout.equals(category)){
                            categoryLayout.clearSelection();
                        }
                    }
                    // Rows without a user are forwarded right away. Rows with a user are forwarded
                    // only after onPinVerified. If the PIN is cancelled, nothing is forwarded, but
                    // the row's selected state set by its block stays.
                    if(!subcategory.getSubcategoryModel().hasUser()){
                        if(itemSelectedListener != null){
                            itemSelectedListener.onItemSelected(subcategory);
                        }
                    }else{
                        PinDialogFragment pinDialogFragment = PinDialogFragment.newInstance(subcategory.getSubcategoryModel().getUser(), "SETTINGS_PIN_DIALOG");
                        pinDialogFragment.setListener(new PinDialogFragment.PinDialogListener() {
                            @Override
                            public void onPinVerified() {
                                if(itemSelectedListener != null){
                                    itemSelectedListener.onItemSelected(subcategory);
                                }
                            }

                            @Override
                            public void onPinCancelled() {
                            }
                        });
                        // The context must be a FragmentActivity, or this cast throws a
                        // ClassCastException when a user row is clicked.
                        pinDialogFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(), PinDialogFragment.TAG);
                    }
                }
            });
            categoryLayouts.add(categoryView);
            addView(categoryView);
        }
    }

    public void setOnSettingsMenuItemSelectedListener(SettingsItemListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnSettingsMenuSelectPreviousListener(SettingsMarker listener) {
        this.selectPreviousListener = listener;
    }

    /**
     * Finds the first block that already has a row whose callback is this type. It then reloads
     * that block's rows for that type and selects the row at index parameter. A block whose rows
     * have not loaded yet cannot match. If no block matches, nothing happens.
     */
    public void selectSubcategory(final SettingsType callback, Integer parameter) {
        SettingsMenuCategoryLayout categoryLayout = (SettingsMenuCategoryLayout) CollectionUtils.find(categoryLayouts, new Predicate() {
            @Override
            public boolean apply(Object o) {
                return hasMatchingSubcategory((SettingsMenuCategoryLayout) o);
            }

            public boolean hasMatchingSubcategory(SettingsMenuCategoryLayout categoryLayout) {
                return CollectionUtils.find(categoryLayout.getSubcategoryLayouts(), new Predicate() {
                    @Override
                    public boolean apply(Object o) {
                        SettingsMenuSubcategoryLayout subcategoryLayout = (SettingsMenuSubcategoryLayout)o;
                        return isMatch(subcategoryLayout);
                    }

                    public boolean isMatch(SettingsMenuSubcategoryLayout subcategoryLayout) {
                        return subcategoryLayout.getSubcategoryModel().getCallback() == callback;
                    }
                }) != null;
            }
        });
        if(categoryLayout != null){
            categoryLayout.loadSubcategories(callback, parameter);
        }
    }

    /**
     * Marks the first row whose callback equals the type as selected and returns true. It does not
     * deselect other rows, does not move focus and does not call the item listener. It returns
     * false when no row matches.
     */
    public boolean selectByType(SettingsType type){
        for (SettingsMenuCategoryLayout categoryLayout : categoryLayouts) {
            if(categoryLayout != null && categoryLayout.getSubcategoryLayouts() != null) {
                for (SettingsMenuSubcategoryLayout menuSubcategoryLayout : categoryLayout.getSubcategoryLayouts()) {
                   if(menuSubcategoryLayout.getSubcategoryModel().getCallback().equals(type)){
                       menuSubcategoryLayout.setSelected(true);
                       return true;
                   }
                }
            }
        }
        return false;
    }

    /**
     * Returns the selected item of the first block that reports one, or null.
     */
    public View getSelectedMenuItem() {
        for (SettingsMenuCategoryLayout categoryLayout : categoryLayouts) {
            View subcategoryView = categoryLayout.getSelectedSubcategoryView();
            if(subcategoryView != null){
                return subcategoryView;
            }
        }
        return null;
    }

    /**
     * Returns the first row of the first block, or null when there are no blocks or that block has
     * no rows.
     */
    public SettingsMenuSubcategoryLayout getFirstSubcategoryLayout() {
        if(categoryLayouts != null && !categoryLayouts.isEmpty() && categoryLayouts.get(0) != null){
            return categoryLayouts.get(0).getFirstSubcategory();
        }else {
            return null;
        }
    }

    /**
     * Reports whether any row of any block has focus itself. dispatchKeyEvent uses this to decide
     * whether a down release should pull focus into the menu.
     */
    public boolean hasFocusedSubcategory(){
        if(categoryLayouts != null){
            for (int i = 0; i < categoryLayouts.size(); i++) {
                SettingsMenuCategoryLayout categoryLayout = categoryLayouts.get(i);
                if(categoryLayout != null && categoryLayout.getSubcategoryLayouts() != null) {
                    for (SettingsMenuSubcategoryLayout subcategoryLayout : categoryLayout.getSubcategoryLayouts()) {
                        if(subcategoryLayout.isFocused()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first selected row, checking blocks in order and then rows in order.
     */
    public SettingsMenuSubcategoryLayout getSelectedSubcategory(){
        if(categoryLayouts != null){
            for (SettingsMenuCategoryLayout categoryLayout : categoryLayouts) {
                if(categoryLayout != null && categoryLayout.getSubcategoryLayouts() != null) {
                    for (SettingsMenuSubcategoryLayout subcategoryLayout : categoryLayout.getSubcategoryLayouts()) {
                        if(subcategoryLayout.isSelected()){
                            return subcategoryLayout;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies only to rows that exist now. Rows created later by a reload in a block do not get
     * this id unless the method is called again.
     */
    public void setNextFocusRightViewIdToSubcategories(int id){
        if(categoryLayouts != null){
            for (SettingsMenuCategoryLayout categoryLayout : categoryLayouts) {
                if(categoryLayout != null && categoryLayout.getSubcategoryLayouts() != null) {
                    for (SettingsMenuSubcategoryLayout subcategoryLayout : categoryLayout.getSubcategoryLayouts()) {
                        subcategoryLayout.setNextFocusRightId(id);
                    }
                }
            }
        }
    }

    /**
     * From the focused row it returns the next row in the same block, or else the first row of the
     * next block. On the last row of the last block it returns that same row, so the key is
     * consumed and focus stays where it is. For example, with blocks A (2 rows) and B (3 rows),
     * focus on A[1] gives B[0]. If no row is focused, it returns the first row of the first block.
     * If the next block has no rows, the result is null and the key goes to normal dispatch.
     */
    public SettingsMenuSubcategoryLayout getNextFocusDownLayout(){
        if(categoryLayouts == null){
            return null;
        }

        for (int i = 0; i < categoryLayouts.size(); i++) {
            SettingsMenuCategoryLayout categoryLayout = categoryLayouts.get(i);
            if(categoryLayout != null && categoryLayout.getSubcategoryLayouts() != null) {
                for (int j = 0; j < categoryLayout.getSubcategoryLayouts().size(); j++) {
                    SettingsMenuSubcategoryLayout subcategoryLayout = categoryLayout.getSubcategoryLayouts().get(j);
                    if(subcategoryLayout != null && subcategoryLayout.isFocused()){
                        int nextInnerIndex = j + 1;
                        if(nextInnerIndex < categoryLayout.getSubcategoryLayouts().size()){
                            return categoryLayout.getSubcategoryLayouts().get(nextInnerIndex);
                        }else{
                            int nextIndex = i+1;
                            if(nextIndex == categoryLayouts.size()){
                                return subcategoryLayout;
                            }else{
                                SettingsMenuCategoryLayout nextCategoryLayout = categoryLayouts.get(nextIndex);
                                if(nextCategoryLayout != null){
                                    return nextCategoryLayout.getFirstSubcategory();
                                }
                            }
                        }
                    }
                }
            }
        }

        if(categoryLayouts.size() > 0){
            SettingsMenuCategoryLayout categoryLayout = categoryLayouts.get(0);
            return categoryLayout.getFirstSubcategory();
        }
        return null;
    }

    /**
     * Mirrors getNextFocusDownLayout but moves upwards. It returns the previous row in the block,
     * or else the last row of the previous block. It returns null from the very first row, or when
     * no row is focused, so the key then goes to normal dispatch. For example, focus on B[0] gives
     * A[1].
     */
    public SettingsMenuSubcategoryLayout getNextFocusUpLayout(){
        if(categoryLayouts == null){
            return null;
        }

        for (int i = 0; i < categoryLayouts.size(); i++) {
            SettingsMenuCategoryLayout categoryLayout = categoryLayouts.get(i);
            if(categoryLayout != null && categoryLayout.getSubcategoryLayouts() != null) {
                for (int j = 0; j < categoryLayout.getSubcategoryLayouts().size(); j++) {
                    SettingsMenuSubcategoryLayout subcategoryLayout = categoryLayout.getSubcategoryLayouts().get(j);
                    if (subcategoryLayout != null && subcategoryLayout.isFocused()) {
                        int nextInnerIndex = j - 1;
                        if (nextInnerIndex >= 0) {
                            return categoryLayout.getSubcategoryLayouts().get(nextInnerIndex);
                        } else {
                            int nextIndex = i - 1;
                            if(nextIndex < 0){
                                return null;
                            }
                            SettingsMenuCategoryLayout previousCategoryLayout = categoryLayouts.get(nextIndex);
                            if(previousCategoryLayout!= null){
                                return previousCategoryLayout.getLastSubcategory();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


}
