/*
 * The host app extends this abstract class to style the module, and each abstract method returns
 * the theme object for one kind of view. BrowseFragment, for one, reads createBrowseStyle once in
 * onCreateView and colours its views from it.
 */
package tv.fenlebex.android.mycontent.module.lib;

import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys;

/**
 * The app's styling of the module's views, one theme per view kind.
 */
public abstract class ThemeProvider {

    public abstract RecordingCardContract.Themes.RecordingCardTheme createChannelStyle();

    public abstract RecordingItemContract.RecordingRowContract.RecordingRowTheme createRecordingStyle();

    /**
     * Returns the details header's theme, while createHeaderStyle below returns the recording
     * list's theme; go by the return types, not the names.
     */
    public abstract RecordingHeaderContract.Themes.RecordingHeaderTheme createDialogStyle();

    public abstract RecordingListContract.Themes.RecordingListTheme createHeaderStyle();

    public abstract RemoteKeys.Themes.RemoteKeysTheme createBrowseStyle();
}
