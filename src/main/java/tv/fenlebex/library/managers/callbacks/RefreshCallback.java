package tv.fenlebex.library.managers.callbacks;

/**
 * Callback when config data will be refreshed
 */
public interface RefreshCallback {
    /**
     * ConfigStore.refreshRemote reports through onFinished and refreshFromJson through
     * onSucceeded.
     */
    public void onFinished();

    public void onSucceeded();
}
