package tv.fenlebex.vod.widgets;

import app.remote.keymap.RemoteKeyMap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import tv.fenlebex.utils.DeviceUtils;

/**
 * GridView with RTL support.
 * Left and right key events are remapped when RTL is detected.
 */
public class RtlGridView extends GridView {


    /**
     * Class constructor
     *
     * @param context context object
     */
    public RtlGridView(Context context) {
        super(context);
    }

    /**
     * Class constructor
     *
     * @param context context object
     * @param attrs attribute set object
     */
    public RtlGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Class constructor
     *
     * @param context context object
     * @param attrs attribute set object
     * @param defStyle layout style
     */
    public RtlGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In RTL, a key that translates to left or right is passed on as RemoteKeyMap.getScanCode
        // of that same direction. All other keys, and every key in LTR, go through unchanged.
        if (DeviceUtils.isRtl()) {
            int realKey = RemoteKeyMap.translateKey(keyCode);
            if (realKey == KeyEvent.KEYCODE_DPAD_LEFT) {
                return super.onKeyDown(RemoteKeyMap.getScanCode(KeyEvent.KEYCODE_DPAD_LEFT), event);
            } else if (realKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return super.onKeyDown(RemoteKeyMap.getScanCode(KeyEvent.KEYCODE_DPAD_RIGHT), event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
