/*
 * Builds the panel of search-criteria checkboxes in code once the layout has been inflated.
 * onFinishInflate creates one checkbox per entry in the static criteria table, gives each one a
 * drawn oval indicator, checks them all, and wires a prompt that reveals the hidden checkbox row.
 * checkBoxCriteria maps each checkbox back to its criterion, and both the getter and the setter of
 * the checked criteria go through it, so they only take effect after inflation has filled it.
 */
package tv.fenlebex.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import tv.fenlebex.library.managers.content.model.SearchCriteria;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class SearchOptionsRelativeLayout extends RelativeLayout {
    /**
     * Also decides which criteria get checkboxes: four in all. HashMap iteration order is
     * unspecified, so the order on screen follows the map rather than the order of the put calls.
     */
    private static final HashMap<SearchCriteria, TextKey> localizationKeys = new HashMap<>();

    static {
        localizationKeys.put(SearchCriteria.NAME, TextKey.BEETV_SEARCH_VIEW_CRITERIA_NAME);
        localizationKeys.put(SearchCriteria.DESCRIPTION, TextKey.BEETV_SEARCH_VIEW_CRITERIA_DESCRIPTION);
        localizationKeys.put(SearchCriteria.CAST, TextKey.BEETV_SEARCH_VIEW_CRITERIA_CAST);
        localizationKeys.put(SearchCriteria.GENRE, TextKey.BEETV_SEARCH_VIEW_CRITERIA_GENRE);
    }

    private static String TAG = SearchOptionsRelativeLayout.class.getSimpleName();
    private LinearLayout optionsContainer;
    private TextView showOptionsText;
    /**
     * Keyed weakly by checkbox, while optionsContainer keeps the boxes as children; it stays null
     * until initCheckBoxes runs.
     */
    private WeakHashMap<ThemmedCheckBox, SearchCriteria> checkBoxCriteria = null;

    public SearchOptionsRelativeLayout(Context context) {
        super(context);
    }

    public SearchOptionsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchOptionsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // initCheckBoxes must run before styleCheckBoxes, which walks the container's children.
        // Passing null checks every box and skips showOptions, which matters because
        // showOptionsText has not been looked up yet at this point.
        optionsContainer = findViewById(R.id.options_checkbox_container);
        initCheckBoxes(optionsContainer);
        styleCheckBoxes(optionsContainer);
        setCheckedSearchCriteria(null);

        showOptionsText = findViewById(R.id.show_options_text);
        setStateableTextColor(showOptionsText);

        ThemeHelper.applyTheme(showOptionsText, ThemeConfig.create().setTextFromKey(TextKey.BEETV_SEARCH_VIEW_SHOW_OPTIONS).setTextSizeResId(R.dimen.font_size_l));

        showOptionsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions();
            }
        });
    }

    /**
     * Returns null when no boxes exist; otherwise returns the criteria of the checked boxes, which
     * is an empty list if the user has unchecked them all. Order follows the map's key iteration.
     */
    public List<SearchCriteria> getCheckedSearchCriteria() {
        if (checkBoxCriteria == null || checkBoxCriteria.isEmpty()) {
            return null;
        }

        List<SearchCriteria> checkedCriteria = new ArrayList<SearchCriteria>();
        for (ThemmedCheckBox checkBox : checkBoxCriteria.keySet()) {
            if (checkBox.isChecked()) {
                checkedCriteria.add(checkBoxCriteria.get(checkBox));
            }
        }

        return checkedCriteria;
    }

    /**
     * Null or empty criteria check every box; otherwise only boxes whose criterion is in the list
     * are checked. For example, [CAST] checks only the cast box and, because it is non-empty, also
     * opens the panel. Does nothing before the boxes are built.
     */
    public void setCheckedSearchCriteria(List<SearchCriteria> criteria) {
        if (checkBoxCriteria != null && !checkBoxCriteria.isEmpty()) {
            for (ThemmedCheckBox checkBox : checkBoxCriteria.keySet()) {
                checkBox.setChecked(criteria == null || criteria.size() == 0 || criteria.contains(checkBoxCriteria.get(checkBox)));
            }

            if (criteria != null && criteria.size() > 0) {
                showOptions();
            }
        }
    }

    /**
     * Focus moves into the container so that remote navigation lands on the checkboxes.
     */
    private void showOptions() {
        showOptionsText.setVisibility(View.GONE);
        optionsContainer.setVisibility(View.VISIBLE);
        optionsContainer.requestFocus();
    }

    /**
     * A new map and an emptied container mean repeated calls do not duplicate boxes. Each checkbox
     * is created before the key check, so a missing key only skips adding it; the static table
     * provides a key for every entry.
     */
    private void initCheckBoxes(LinearLayout optionsContainer) {
        checkBoxCriteria = new WeakHashMap<>();
        // remove all previous options
        optionsContainer.removeAllViews();

        for (SearchCriteria criteria : localizationKeys.keySet()) {
            ThemmedCheckBox checkBox = new ThemmedCheckBox(getContext());
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            );

            TextKey key = localizationKeys.get(criteria);
            if (key == null) {
                Logger.error(TAG, "localizationKey is null");
                continue;
            }
            ThemeHelper.applyTheme(checkBox, ThemeConfig.create().setTextFromKey(key).setTextColorKey("color-text"));
            // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
            // second time.
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_l));
            setStateableTextColor(checkBox);

            optionsContainer.addView(checkBox);
            checkBoxCriteria.put(checkBox, criteria);
        }
    }

    /**
     * New drawables are built for each box, because shared instances would share their state and
     * bounds. The checked state draws the check image, inset by iconInset, over a black oval;
     * every other state draws the oval alone.
     */
    private void styleCheckBoxes(LinearLayout optionsContainer) {
        Resources resources = getContext().getResources();
        int paddingLeft = resources.getDimensionPixelSize(R.dimen.search_options_checkbox_padding_left);
        int checkBoxMarginRight = resources.getDimensionPixelSize(R.dimen.search_options_checkbox_margin_right);
        int iconInset = resources.getDimensionPixelSize(R.dimen.search_options_icon_padding);

        int size = resources.getDimensionPixelSize(R.dimen.search_options_checkbox_size);
        // Text starts after the indicator. For example, a padding of 10 px and a size of 30 px
        // give 40 px.
        int checkBoxPaddingLeft = paddingLeft + size;

        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setIntrinsicHeight(size);
            oval.setIntrinsicWidth(size);
            oval.setBounds(new Rect(0, 0, size, size));
            oval.getPaint().setColor(Color.BLACK);

            BitmapDrawable checkBitmap = (BitmapDrawable) ThemeHelper.getDrawable(R.drawable.search_criteria_check, true);

            if (checkBitmap != null) {
                checkBitmap.setFilterBitmap(true);
            }

            Drawable[] checkBoxDrawables = {oval, new InsetDrawable(checkBitmap, iconInset)};
            LayerDrawable layerDrawableChecked = new LayerDrawable(checkBoxDrawables);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, layerDrawableChecked);
            // The wildcard entry must come after the checked entry, because StateListDrawable uses
            // the first entry that matches.
            states.addState(StateSet.WILD_CARD, oval);

            // The cast relies on initCheckBoxes having added only ThemmedCheckBox children.
            ThemmedCheckBox checkBox = (ThemmedCheckBox) optionsContainer.getChildAt(i);
            checkBox.setButtonDrawable(states);

            ViewUtils.setLeftPadding(checkBox, checkBoxPaddingLeft);
            ViewUtils.setRightMargin((ViewGroup.MarginLayoutParams) checkBox.getLayoutParams(), checkBoxMarginRight);
        }
    }


    /**
     * Focused views use the focus colour, and all others fall through to the wildcard text colour.
     * The colours are resolved once, at call time.
     */
    private void setStateableTextColor(TextView textView) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                StateSet.WILD_CARD
        };

        int[] colors = new int[]{
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-text")
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        textView.setTextColor(colorStateList);
    }
}
