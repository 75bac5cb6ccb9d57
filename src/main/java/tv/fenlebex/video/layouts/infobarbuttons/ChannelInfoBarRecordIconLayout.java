/*
 * Record button of the channel info bar with three looks: disabled, record and stop.
 * checkRecordStatus runs a background task that checks three things: whether the channel allows
 * instant recording, whether it already has recordings, and what state its live product has in the
 * store. The callback then maps the resulting pair to a look. Each show method sets the icon,
 * clickability and the status field together, so getIconStatus reports the look last shown. The
 * button starts disabled after inflation.
 */
package tv.fenlebex.video.layouts.infobarbuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * This class takes care of rendering proper record button in channel
 * info bar, that takes care of showing current recording state,
 * has click ability and also depends on whether given channel is
 * recording or not.
 *
 */
public class ChannelInfoBarRecordIconLayout extends AbstractChannelInfoBarLayout {

    /**
     * Starts as DISABLED, matching the look onFinishInflate shows.
     */
    private RecordStatus status = RecordStatus.DISABLED;
    private ThemeConfig enabledState = null;
    private ThemeConfig disabledState = null;
    private ThemeConfig stopState = null;

    private static RecordIconSet icons = new RecordIconSet(
            R.drawable.cib_record_disabled_icon,
            R.drawable.cib_record_enabled_icon,
            R.drawable.cib_record_stop_icon);

    public ChannelInfoBarRecordIconLayout(Context context) {
        super(context);
    }

    public ChannelInfoBarRecordIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public ChannelInfoBarRecordIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    protected void updateIcons() {
        RecordIconSet set = null;
        // Only the "record" type, in any case, fills the three states. Otherwise they stay null
        // and the show methods change only clickability and status.
        if (StringUtils.isNotEmpty(type) && type.equalsIgnoreCase("record"))
            set = icons;
        else
            Logger.warn("ChannelInfoBarStatusLayout", "Invalid type: " + (StringUtils.isNotEmpty(type) ? type : "[null]"));

        if (set != null) {
            enabledState = ThemeConfig.create().setImageResId(set.enabledIcon);
            disabledState = ThemeConfig.create().setImageResId(set.disabledIcon);
            stopState = ThemeConfig.create().setImageResId(set.stopIcon);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        showDisabledIcon();
    }

    public void checkRecordStatus(final UserChannel channel) {
        new BackgroundTask<>(new Task<Pair<Boolean, ProductState>>() {
            @Override
            public Pair<Boolean, ProductState> run() throws Exception {
                return getRecordingStatus();
            }

            public Pair<Boolean, ProductState> getRecordingStatus() throws Exception {
                // A null channel, or one that does not allow instant recording, yields (false,
                // UNAVAILABLE), which ends as the disabled icon.
                if(channel != null && channel.canInstantRecord()) {
                    boolean isRecording;
                    List recordingList =
                            ContentManager.getInstance().getRecordingsForChannel(channel.getChannelId());
                    // Any recording at all for the channel counts as recording; a null or empty
                    // list counts as not recording.
                    if(recordingList != null && recordingList.size() > 0)
                        isRecording = true;
                    else
                        isRecording = false;

                    // Kept when the store lookup throws, including when no product comes back and
                    // getState is called on null. The button is then disabled instead of the task
                    // failing.
                    ProductState state = ProductState.UNAVAILABLE;
                    try {
                        state = StoreManager.getInstance().getProductOfType(
                                String.valueOf(channel.getChannelId()), ProductType.LIVE).
                                getState();
                    } catch (Exception e) {
                        Logger.error("ChannelInfoBarRecordIconLayout", e);
                    }

                    return new Pair<>(isRecording, state);
                } else
                    return new Pair<>(false, ProductState.UNAVAILABLE);
            }
        }, new RestCallback<Pair<Boolean, ProductState>>() {
            @Override
            public void onSuccess(Pair<Boolean, ProductState> result) {
                handleStatus(result);
            }

            public void handleStatus(Pair<Boolean, ProductState> result) {
                // Recording takes precedence over product state, so (true, PAYABLE) still shows
                // the stop icon.
                if(result.first == true)
                    showStopIcon();
                else {
                    // Example: (false, PAYABLE), (false, UNAVAILABLE) and (false,
                    // IN_OTHER_SUBSCRIPTION) disable the button; any other product state shows the
                    // record icon.
                    switch(result.second) {
                        case PAYABLE:
                        case UNAVAILABLE:
                        case IN_OTHER_SUBSCRIPTION:
                            showDisabledIcon();
                            break;
                        default:
                            showRecordIcon();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // An exception in the background task disables the button.
                showDisabledIcon();
            }
        }).execute();
    }

    public void showRecordIcon() {
        if (enabledState != null)
            ThemeHelper.applyTheme(icon, enabledState);

        setClickable(true);
        status = RecordStatus.RECORD;
    }

    public void showDisabledIcon() {
        if (disabledState != null)
            ThemeHelper.applyTheme(icon, disabledState);

        setClickable(false);
        status = RecordStatus.DISABLED;
    }

    public void showStopIcon() {
        if (stopState != null)
            ThemeHelper.applyTheme(icon, stopState);

        setClickable(true);
        status = RecordStatus.STOP_RECORD;
    }

    public RecordStatus getIconStatus() {
        return status;
    }

    /**
     * Holder of drawable ids; the constructor takes the disabled id first, then enabled, then
     * stop.
     */
    private static class RecordIconSet {

        public int disabledIcon;
        public int enabledIcon;
        public int stopIcon;

        public RecordIconSet(int disabledResId, int enabledResId, int stopResId) {
            disabledIcon = disabledResId;
            enabledIcon = enabledResId;
            stopIcon = stopResId;
        }
    }

    /**
     * Values getIconStatus can return, one for each show method.
     */
    public static enum RecordStatus {
        DISABLED,
        RECORD,
        STOP_RECORD
    }
}
