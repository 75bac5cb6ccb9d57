/*
 * Builds the rows of a category picker list, each showing the name of one CategoryItem. Each row
 * has a transparent background that switches to the theme's focus color when the row is focused,
 * pressed or selected. Theme styling is applied only when a row view is first inflated, and
 * recycled rows keep it. The name text is rebound on every getView call.
 */
package tv.fenlebex.mycontent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class CategoryPickerAdapter extends ArrayAdapter<CategoryPickerAdapter.CategoryItem> {

    private LayoutInflater inflater;

    public CategoryPickerAdapter(Context context, List<CategoryItem> list) {
        super(context, R.layout.epg_categories_picker_item, list);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only new views are styled here. A recycled convertView already carries its background,
        // separator color and text size from its first inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_content_series_picker_item, parent, false);

            ColorDrawable transparentColor = new ColorDrawable();
            transparentColor.setColor(Color.TRANSPARENT);

            ColorDrawable focusColor = new ColorDrawable();
            // The color is resolved once per new row, so a theme change made after inflation does
            // not reach rows that are recycled.
            focusColor.setColor(ThemeHelper.resolveColor("color-focus-background"));

            StateListDrawable itemBackground = new StateListDrawable();
            // StateListDrawable checks states in the order they were added and uses the first
            // match. The three focus-like states therefore come first, and the WILD_CARD entry,
            // which matches any state, must stay last as the fallback.
            itemBackground.addState(new int[]{android.R.attr.state_focused}, focusColor);
            itemBackground.addState(new int[]{android.R.attr.state_pressed}, focusColor);
            itemBackground.addState(new int[]{android.R.attr.state_selected}, focusColor);
            itemBackground.addState(StateSet.WILD_CARD, transparentColor);
            ThemeHelper.setBackground(convertView, transparentColor);

            ThemeHelper.applyTheme(convertView.findViewById(R.id.category_name), ThemeConfig.create()
                    .setTextSizeResId(R.dimen.font_size_m));
            ThemeHelper.setBackground(convertView, itemBackground);

            // set seperator color
            convertView.findViewById(R.id.bottom_seperator).setBackgroundColor(ThemeHelper.resolveColor("color-separator"));
        }

        // set the data
        CategoryItem categoryItem = getItem(position);
        ((TextView) convertView.findViewById(R.id.category_name)).setText(categoryItem.name);

        return convertView;
    }

    /**
     * Plain holder for one picker entry. Only name is read by this adapter; id, key and
     * localizationKey are not read here.
     */
    public static class CategoryItem {
        public String name;
        public String id;
        public String key;
        public String localizationKey;

        public CategoryItem(String name, String id, String key, String localizationKey) {
            this.name = name;
            this.id = id;
            this.key = key;
            this.localizationKey = localizationKey;
        }
    }
}
