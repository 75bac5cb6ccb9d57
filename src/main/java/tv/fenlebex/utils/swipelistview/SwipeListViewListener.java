package tv.fenlebex.utils.swipelistview;

/**
 * Events of a SwipeListView row: taps on its front and back views and swipes that open or
 * dismiss it.
 */
public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);

    void onClosed(int position);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onClickFrontView(int position);

    void onClickBackView(int position, boolean option);

    void onDismiss(int[] reverseSortedPositions);

    void onChoiceChanged(int position, boolean selected);
}
