/*
 * Collects channel digits into a text view, shows the layout, and submits once a timer expires.
 * Each digit restarts the timer: 500 ms once the text reaches the configured length, 3000 ms
 * otherwise. Submitting hides the layout, parses the text, fetches the current channel on a
 * background task, and calls the listener only when the entered number differs from the current
 * channel's.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fasternet.stb.R;

public class ChannelNumberSelectionLayout extends LinearLayout {

    private static final String TAG = ChannelNumberSelectionLayout.class.getSimpleName();
    /**
     * Static, so every instance shares the length most recently read from configuration in
     * onFinishInflate.
     */
    private static int numberLength;

    /**
     * Bound to the looper of the thread that constructs the view.
     */
    private Handler handler = new Handler();
    /**
     * hideAfterDelay submits the number, so the timer ending means a submit.
     */
    private Runnable hideRunnable = () -> hideAfterDelay();
    private ChannelNumberListener listener;
    private TextView numberView;
    /**
     * True until inflation finishes, then input is accepted only where
     * DeviceUtils.isUnsupportedBuild returns true.
     */
    private boolean enabled = true;

    public ChannelNumberSelectionLayout(Context context) {
        super(context);
    }

    public ChannelNumberSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelNumberSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChannelNumberSelectedListener(ChannelNumberListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        numberView = findViewById(R.id.number);
        enabled = DeviceUtils.isUnsupportedBuild();
        numberLength = ConfigurationManagerImpl.getInstance().get("local.CHANNEL_NUMBER_LENGTH", Integer.class);
    }

    public void appendDigit(int digit) {
        if (!enabled) {
            return;
        }

        if (getVisibility() != View.VISIBLE) {
            setVisibility(VISIBLE);
        }

        // Digits past the configured length are dropped but still restart the timer. Example: with
        // length 3, typing 1, 2, 5 yields "125" and the 500 ms timer, and a fourth digit is
        // ignored.
        if (numberView.getText().length() < numberLength) {
            numberView.append(Integer.toString(digit));
        }

        // a complete number is submitted almost immediately
        if (numberView.getText().length() == numberLength) {
            scheduleHideShort();
        } else {
            scheduleHideLong();
        }
    }

    /**
     * Submits right away, bypassing the timer, when any digit has been entered.
     */
    public void submitIfValid() {
        if (StringUtils.isNotEmpty(getNumberValue())) {
            submitNumber();
        }
    }

    private String getNumberValue() {
        return numberView.getText().toString();
    }

    private void scheduleHideLong() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
    }

    private void scheduleHideShort() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 500);
    }

    private void hideAfterDelay() {
        submitNumber();
    }

    /**
     * Clears the text synchronously, while the background task keeps its own copy of the parsed
     * number.
     */
    private void submitNumber() {
        setVisibility(GONE);

        Integer channelNumber = null;
        try {
            // Unparsable or empty text is logged and leaves channelNumber null, so the listener is
            // not called.
            channelNumber = DateUtils2.parseInt(getNumberValue());
        } catch (NumberFormatException ignored) {
            Logger.warn(TAG, "Inserted text cannot be cast to number");
        }

        if (channelNumber != null && listener != null) {
            final Integer finalNumber = channelNumber;
            new BackgroundTask<>(() -> fetchCurrentChannel(), new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel currentChannel) {
                    // Requires a known current channel and skips the listener when the number
                    // matches the channel already playing.
                    if (currentChannel != null && currentChannel.getNumber() != finalNumber) {
                        listener.onChannelNumberSelected(finalNumber);
                    }
                }
            }).execute();
        }

        numberView.setText("");
    }

    /**
     * Called from the BackgroundTask, so the channel lookup stays off the calling thread.
     */
    private static UserChannel fetchCurrentChannel() throws Exception {
        return ChannelManagerImpl.getInstance().getCurrentChannel();
    }

    public interface ChannelNumberListener {
        void onChannelNumberSelected(int channelNumber);
    }
}
