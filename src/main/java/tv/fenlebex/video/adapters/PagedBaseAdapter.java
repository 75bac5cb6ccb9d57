/*
 * Base for list adapters that page content a day at a time and report each load's item count to an
 * attached paged list layout, if one was set.
 */
package tv.fenlebex.video.adapters;

import android.widget.BaseAdapter;

import tv.fenlebex.video.layouts.PagedListLayout;

public abstract class PagedBaseAdapter extends BaseAdapter {

    protected PagedListLayout listener;

    public void setListener( PagedListLayout listener)
    {
        this.listener = listener;
    }

    public void notifyItemCountChanged( int count )
    {
        if ( listener != null )
        {
            listener.scrollToPosition(count);
        }
    }

    public abstract void loadPreviousDay();
    public abstract void loadNextDay();
}
