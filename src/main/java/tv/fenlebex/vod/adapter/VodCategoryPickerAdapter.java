/*
 * Array adapter for a category picker list, where each row shows a category's name and an arrow
 * indicator that appears only for non-leaf categories. Styling (state backgrounds, text size,
 * separator and arrow image) happens once, when a row view is inflated. The name and the indicator
 * are rebound on every call, so recycled rows stay correct.
 */
package tv.fenlebex.vod.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class VodCategoryPickerAdapter extends ArrayAdapter<VodCategoryDto> {

	private LayoutInflater inflater;

	VodCategoryPickerAdapter(Context ctx, List<VodCategoryDto> data) {
		super(ctx, R.layout.epg_categories_picker_item, data);
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.epg_categories_picker_item, parent, false);
			ColorDrawable normal = new ColorDrawable();
			normal.setColor(Color.TRANSPARENT);

			ColorDrawable focused = new ColorDrawable();
			focused.setColor(ThemeHelper.resolveColor("color-focus-background"));

			StateListDrawable stateDrawable = new StateListDrawable();
			// StateListDrawable uses the first state that matches, so focused, pressed and
			// selected rows all get the focus background, and the WILD_CARD entry must stay last
			// as the fallback.
			stateDrawable.addState(new int[] {android.R.attr.state_focused}, focused);
			stateDrawable.addState(new int[] {android.R.attr.state_pressed}, focused);
			stateDrawable.addState(new int[] {android.R.attr.state_selected}, focused);
			stateDrawable.addState(StateSet.WILD_CARD, normal);

			ThemeHelper.setBackground(view, normal);
			ThemeHelper.applyTheme(view.findViewById(R.id.category_name), ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));
			// Replaces the plain transparent background set above with the state-dependent one.
			ThemeHelper.setBackground(view, stateDrawable);
			view.findViewById(R.id.bottom_seperator).setBackgroundColor(ThemeHelper.resolveColor("color-separator"));
			ImageView indicator = view.findViewById(R.id.category_indicator_multi);
			indicator.setImageDrawable(ThemeHelper.getDrawable(R.drawable.cib_next_show_arrow, false));

		}
		// This binding runs for new and recycled rows alike.
		VodCategoryDto category = getItem(position);
		TextView categoryName = view.findViewById(R.id.category_name);
		categoryName.setText(category.getName());

		ImageView indicator = view.findViewById(R.id.category_indicator_multi);
		// INVISIBLE rather than GONE keeps the indicator's space, so every row keeps the same
		// layout.
		if (category.isLeaf()) {
			indicator.setVisibility(View.INVISIBLE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
		return view;
	}
}
