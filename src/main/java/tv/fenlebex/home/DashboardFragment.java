/*
 * Hosts the dashboard's widgets. It adds the current/next, most-watched and promotions fragments
 * into one container. Once that container is laid out, it refreshes the main menu and shows five
 * help hints placed at fractions of the container's size. It answers the activity's first-row and
 * key queries, and its key handlers never consume a key.
 */
package tv.fenlebex.home;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.utils.AbstractFragment;
import tv.fasternet.stb.R;

public class DashboardFragment extends AbstractFragment implements FirstRowAware, KeyEventHandler {
    private LinearLayout widgetContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        widgetContainer = view.findViewById(R.id.dashboard_widget_container);

        // The callback gets the container's bounds after layout. Each hint is placed at left and
        // top plus a fraction of the container's width and height.
        HelpUtils.whenLaidOut(widgetContainer, new GlobalLayoutCallback() {
            @Override
            public void onGlobalLayout(final int left, final int top, final int right, final int bottom) {
                final MainActivity main = (MainActivity) getActivity();
                main.refreshMainMenu();

                // Help hints placed relative to the widget container
                HelpUtils.showHelp(main, 103, new HelpConfig(
                        left + widgetContainer.getWidth() / 4,
                        top + widgetContainer.getHeight() / 4,
                        true,
                        HelpConfig.HorizontalAlignment.CENTER
                ));
                HelpUtils.showHelp(main, 104, new HelpConfig(
                        left + widgetContainer.getWidth() / 2,
                        top + widgetContainer.getHeight() / 4,
                        true,
                        HelpConfig.HorizontalAlignment.CENTER
                ));
                HelpUtils.showHelp(main, 105, new HelpConfig(
                        left + widgetContainer.getWidth() / 2,
                        top + widgetContainer.getHeight() / 2,
                        true,
                        HelpConfig.HorizontalAlignment.CENTER
                ));

                HelpUtils.showHelp(main, 100, new HelpConfig(
                        left + widgetContainer.getWidth() / 2,
                        top + widgetContainer.getHeight() / 6,
                        true,
                        HelpConfig.HorizontalAlignment.RIGHT
                ));

                HelpUtils.showHelp(main, 101, new HelpConfig(
                        left + widgetContainer.getWidth() / 4,
                        top + widgetContainer.getHeight() / 6,
                        true,
                        HelpConfig.HorizontalAlignment.CENTER
                ));
            }
        });

        // After a re-creation, the child fragment manager may already hold the widgets. The
        // current/next tag is checked for all three, so they are not added twice.
        if (getChildFragmentManager().findFragmentByTag(CurrentNextShowFragment.class.getName()) == null) {
            addWidgets();
        }
        return view;
    }

    private void addWidgets() {
        final FragmentManager fragmentManager = getChildFragmentManager();

        // Three separate transactions are committed in this order, so the widgets go into the
        // container as current/next, then most-watched, then promotions.
        fragmentManager.beginTransaction().add(widgetContainer.getId(), new CurrentNextShowFragment(), CurrentNextShowFragment.class.getName()).commit();
        fragmentManager.beginTransaction().add(widgetContainer.getId(), new MostWatchedWidgetFragment(), MostWatchedWidgetFragment.class.getName()).commit();
        fragmentManager.beginTransaction().add(widgetContainer.getId(), new PromotionsWidgetFragment(), PromotionsWidgetFragment.class.getName()).commit();
    }

    @Override
    public boolean isFirstRow() {
        // Returns false when getView() gives no view or the current/next container is not found.
        final View view = getView();

        if (view != null) {
            final View currentNextShow = view.findViewById(R.id.current_next_show_container);

            if (currentNextShow != null) {
                return currentNextShow.hasFocus();
            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false reports the key as not handled here; onKeyUp does the same.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

}
