/*
 * Lists the actions offered on a content item, each with a fixed display order and a content type
 * that can be changed at run time.
 */
package tv.fenlebex.library.managers.content.api.action;

import tv.fenlebex.library.managers.content.api.PageSourceType;

public enum ContentAction {

    /**
     * The order numbers run from 1 to 27 in declaration order, so each equals ordinal() plus one.
     */
    PARENTAL_LOCK_RESET(1),
    PARENTAL_UNLOCK(2),

    WATCH_LIVE(3),
    PLAY(4),
    SWITCH_TO_CHANNEL(5),
    WATCH_TRAILER(6),

    PURCHASE(7),
    PURCHASE_PACKAGE(8),

    RECORD(9),
    DELETE_RECORDING(10),
    SET_REMINDER(11),
    UNSET_REMINDER(12),
    RECORD_SERIES(13),
    DELETE_RECORDED_SERIES(14),
    SAVE_RECORDING(15),
    SAVE_EPISODE(16),

    FLING(17),
    MARK_FAVORITE(18),
    UNMARK_FAVORITE(19),
    RECOMMEND(20),
    SHARE(21),

    SUBSCRIBE(22),
    UNSUBSCRIBE(23),
    PAY_PER_VIEW(24),
    PRE_ORDER(25),
    SUSPEND_SERIES_RECORDING(26),
    RESUME_SERIES_RECORDING(27);

    ContentAction(int orderedPosition) {
        this.orderedPosition = orderedPosition;
    }

    /**
     * Enum constants are single shared instances, so setContentType changes the value for every
     * holder of that constant; contentType stays null until it is set.
     */
    private PageSourceType contentType;
    private int orderedPosition;

    public int getOrderedPosition() {
        return orderedPosition;
    }

    public PageSourceType getContentType() {
        return contentType;
    }

    public void setContentType(PageSourceType contentType) {
        this.contentType = contentType;
    }

}
