package tv.fenlebex.video.player;

/**
 * Told when a channel row of the channel list is clicked.
 */
public interface ChannelActionHandler {

    void onChannelClicked(String channelId, int position);
}
