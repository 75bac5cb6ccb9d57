/*
 * Pairs a ContentAction with a View.OnClickListener, storing both as passed to the constructor and
 * returning them through getters.
 */
package tv.fenlebex.video.layouts;

import android.view.View;

import tv.fenlebex.library.managers.content.api.action.ContentAction;

public class ClickAction
{
    ContentAction item;
    View.OnClickListener clickListener;

    public ClickAction(ContentAction item, View.OnClickListener clickListener){
        this.item = item;
        this.clickListener = clickListener;
    }
    public ContentAction getItem(){
        return item;
    }
    public View.OnClickListener getClickListener(){
        return clickListener;
    }
}
