package tv.fenlebex.mainMenu;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Specific implementation of a menu item which shows a specific layout if selected.
 *
 * Adds some methods like {@link #getMainContentFragmentClass()} so that we can easily launch the main content related
 * to this menu item.
 */
public abstract class AbstractContentMenuItemView extends AbstractMenuItemView {

    /**
     * Launches a main content fragment
     */
    public interface ContentLauncher {

        /**
         * Launches the specified main content fragment class with the specified arguments
         *
         * @param contentFragmentClass The content fragment class being launched
         * @param args The arguments to pass to the fragment
         */
        void launchFragment(Class<? extends Fragment> contentFragmentClass, Bundle args);
    }

    /**
     * Constructor
     *
     * @param context Parent context.
     */
    public AbstractContentMenuItemView(Context context) {
        // This class adds no state. View setup, broadcast registration and event registration all
        // happen in the super constructor, which already calls the subclass getters.
        super(context);
    }

    /**
     * @return The fragment class that's related to this menu item
     */
    public abstract Class<? extends Fragment> getMainContentFragmentClass();
}
