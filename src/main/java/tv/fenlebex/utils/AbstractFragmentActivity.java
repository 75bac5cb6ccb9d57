/*
 * Base activity that wraps its context with Calligraphy and, while the activity is started,
 * listens on the event bus for layout-direction changes, storing the latest right-to-left flag in
 * a static field that any code can read through getLayoutRtl.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.LayoutDirectionChangedEvent;
import tv.fenlebex.library.managers.events.ManagerEvent;

public class AbstractFragmentActivity extends FragmentActivity implements EventListener {
    /**
     * Shared by every instance and subclass, so the last LAYOUT_DIRECTION_CHANGED received by any
     * started activity sets the value for all of them; it stays false until such an event arrives.
     */
    private static Boolean layoutRtl = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with the unregister in onStop, so an activity only receives
        // direction changes between onStart and onStop.
        EventBus.getInstance().register(this, true, new ManagerEvent[]{ ManagerEvent.LAYOUT_DIRECTION_CHANGED });
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this, ManagerEvent.LAYOUT_DIRECTION_CHANGED);
    }

    /**
     * Static, so the flag can be read without an activity instance.
     */
    public static Boolean getLayoutRtl() {
        return layoutRtl;
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event payload) {
        if (event == ManagerEvent.LAYOUT_DIRECTION_CHANGED) {
            // The cast assumes this event's payload is a LayoutDirectionChangedEvent; any other
            // payload type would throw ClassCastException here.
            layoutRtl = ((LayoutDirectionChangedEvent)payload).getRightToLeft();
        }
    }
}
