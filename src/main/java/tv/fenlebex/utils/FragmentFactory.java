package tv.fenlebex.utils;

import androidx.fragment.app.Fragment;

import tv.fenlebex.library.messages.Logger;

/**
 * FragmentFactory is an utils class that encapsulates creation of Fragment.
 */
public class FragmentFactory {

    private static final String logTag = FragmentFactory.class.getSimpleName();

    /**
     * Factory method that creates new Fragment instance of given Class.
     *
     * @param fragmentClass - Class that is instance of fragment.
     * @returns instance of fragment or null if instance cannot be created.
     */
    public static Fragment createFragment(Class<? extends Fragment> fragmentClass) {
        // Returns null instead of throwing when creation fails, so callers must check the result.
        return (Fragment) instantiateFragment(fragmentClass);

    }

    private static Object instantiateFragment(Class<?> clazz) {
        Object fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor. Any failure is caught and
            // logged here.
            fragment = clazz.newInstance();
        }
        catch (Exception ex) {
            Logger.error("FragmentFactory", ex);
        }
        // Logged for every null result, in addition to the exception log above.
        if (fragment == null) {
            Logger.error(logTag, "Returning null object instance!");
        }
        return fragment;
    }

}
