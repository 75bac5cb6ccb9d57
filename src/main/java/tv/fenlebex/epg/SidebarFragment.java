/*
 * Shows the EPG sidebar's up and down navigation arrows on a themed background. Both arrows start
 * enabled once the view is created.
 */
package tv.fenlebex.epg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class SidebarFragment extends Fragment {
    private ImageView arrowUp;
    private ImageView arrowDown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_epg_sidebar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        arrowUp = view.findViewById(R.id.fragment_epg_sidebar_arrow_up);
        arrowDown = view.findViewById(R.id.fragment_epg_sidebar_arrow_down);

        updateArrows(true, true);
        ThemeHelper.applyTheme(view, ThemeConfig.create().setBackgroundColorKey("color-deselected"));
    }

    /**
     * Each arrow is set on its own flag: true shows the plain drawable and false shows its
     * _selected variant. The method must run after onViewCreated, since the arrow fields are null
     * before then.
     */
    public void updateArrows(boolean upEnabled, boolean downEnabled) {
        if (upEnabled) {
            arrowUp.setImageDrawable(ThemeHelper.getDrawable(R.drawable.epg_navigation_indicator_up, false));
        } else {
            arrowUp.setImageDrawable(ThemeHelper.getDrawable(R.drawable.epg_navigation_indicator_up_selected, false));
        }

        if (downEnabled) {
            arrowDown.setImageDrawable(ThemeHelper.getDrawable(R.drawable.epg_navigation_indicator_down, false));
        } else {
            arrowDown.setImageDrawable(ThemeHelper.getDrawable(R.drawable.epg_navigation_indicator_down_selected, false));
        }
    }
}
