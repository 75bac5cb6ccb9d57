/*
 * Builds and drives one channel's column of program views inside a LinearLayout. setItems comes
 * first: it stores the programs, clears the expansion marks and finds the airing program. populate
 * then empties the container and adds a top spacer, one VerticalProgramItem per program (marked
 * ones three rows tall) and, on unsupported builds, a focusable placeholder at the end. Because of
 * the spacer, program i sits at child i + 1, which the focus helpers and onKey depend on.
 */
package tv.fenlebex.epg.vertical;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.epg.layouts.vertical.VerticalProgramItem;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fasternet.stb.R;

public class VerticalProgramList implements View.OnKeyListener {
    private static final String TAG = VerticalProgramList.class.getSimpleName();

    private final int itemHeight;
    private final int selectedItemHeight;

    private final LinearLayout container;

    private final MainActivity activity;


    // number of item-height rows left empty above the first item
    private int topRowCount;

    private int viewWidth;

    private List<Program> items;
    // items which are marked for expansion
    private HashSet<String> markedIds = new HashSet<String>();

    private int playingIndex;


    private long categoryId;

    public VerticalProgramList(LinearLayout container, MainActivity activity, long categoryId) {
        this.container = container;
        this.activity = activity;
        this.categoryId = categoryId;

        short padding = (short) (this.activity.getResources().getDimension(R.dimen.vertical_epg_item_padding_horizontal) / this.activity.getResources().getDisplayMetrics().density);

        this.container.setPadding(padding, 0, padding, 0);

        itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.vertical_epg_item_height_small);
        // Marked programs take three normal rows.
        selectedItemHeight = itemHeight * 3;

    }

    public int getCount() {
        // Stays 0 until setItems gets a non-null list.
        if (items == null) return 0;
        return items.size();
    }

    /**
     * Invalidates the child views
     */
    public void invalidateChildren() {
        if (hasItems()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                container.getChildAt(i).invalidate();
            }
        }

    }

    /**
     * Updates the background images of the program items.
     */
    public void updateImages() {
        if (hasItems()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof VerticalProgramItem) {
                    ((VerticalProgramItem) container.getChildAt(i)).setImageBackground();
                }
            }
        }
    }

    private boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public void setItems(List<Program> items) {
        // Marks are cleared even for a null list, which keeps the previous programs and playing
        // index.
        markedIds.clear();
        if (items != null) {
            this.items = items;
            computePlayingIndex();
        }
    }

    public void populate(int imageSetting, int maxItemCount, int topRowCount) {
        if (hasItems()) {
            container.setFocusable(true);
            container.removeAllViews(); //remove old views from previous channel

            // The width is read when populate runs and is used for every row it adds.
            this.viewWidth = container.getWidth();
            this.topRowCount = topRowCount;

            // Marks are set before views are built, because each item's height is fixed from its
            // mark when it is created.
            preloadMarked(items.size(), maxItemCount, imageSetting);
            addItemViews();
        } else {
            container.removeAllViews(); // Remove any dummy loading views
            container.setFocusable(false);
        }
    }

    private void preloadMarked(int itemsTotal, int maxItemCount, int imageSetting) {
        // Half the free rows plus one, when more than one row is free: maxItemCount 10 with 4
        // programs gives 6 / 2 + 1 = 4. With 5 and 4 it gives 0, which is raised to 1 below;
        // imageSetting under 1 marks nothing.
        int imagesToPreload = maxItemCount - itemsTotal > 1 ? (maxItemCount - itemsTotal) / 2 + 1 : 0;
        if (imageSetting >= 1) markUpcoming(Math.max(1, imagesToPreload));
    }

    private void markUpcoming(int count) {
        int markCount = 0;
        // Marks up to count programs after the playing one, skipping programs without an image or
        // already marked; fewer are marked if the list ends first.
        for (int j = playingIndex + 1; j < items.size(); j++) {
            Program program = items.get(j);
            if (!isMarked(program) && program.hasImage()) {
                markedIds.add(program.getProgramId());
                if (++markCount == count) return;
            }
        }
    }

    private void computePlayingIndex() {
        // Index of the first airing program; if none airs, it ends at items.size(), one past the
        // last.
        playingIndex = 0;
        for (Program program : items) {
            if (program.isAiring()) return;
            playingIndex++;
        }
    }

    public int getPlayingIndex() {
        return playingIndex;
    }

    private void addItemViews() {
        View topSpareView = new View(activity);

        // Spacer of topRowCount normal rows, for example 2 * itemHeight, pushing the first program
        // down.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.viewWidth, topRowCount * itemHeight);

        topSpareView.setLayoutParams(layoutParams);

        topSpareView.setFocusable(false);
        container.addView(topSpareView);

        for (int i = 0; i < items.size(); i++) {
            Program program = items.get(i);

            boolean isMarked = isMarked(program);
            int height = isMarked ? selectedItemHeight : itemHeight;
            VerticalProgramItem view = new VerticalProgramItem(activity, isMarked, program, categoryId);
            // Every item sends its keys to onKey.
            view.setOnKeyListener(this);
            view.setLayoutParams(new FrameLayout.LayoutParams(this.viewWidth, height));
            container.addView(view);
        }

        if (DeviceUtils.isUnsupportedBuild()) {
            // focusable placeholder that hands focus back to the last program item
            View placeholder = new View(activity);
            placeholder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            placeholder.setFocusable(true);
            placeholder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Child items.size() is the last program, because the spacer is child 0.
                        VerticalProgramItem child = (VerticalProgramItem) container.getChildAt(items.size());
                        scrollAncestor(container, child.getScrollY());
                        child.requestFocus();
                    }
                }
            });
            container.addView(placeholder);
        }

    }

    public void requestFocusOnPlaying() {
        // Posting defers focus until work already queued on the calling thread's looper has run;
        // the +1 skips the spacer.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Requesting focus on currently playing index: " + playingIndex);
                requestFocusAt(playingIndex + 1);
            }
        });
    }

    public void requestFocusOnEnd() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Child items.size() is the last program.
                requestFocusAt(items.size());
            }
        });
    }

    private void requestFocusAt(int index) {
        if (items != null) {
            // Indexes past the end go to the last program: when nothing airs, playingIndex + 1 is
            // items.size() + 1 and becomes items.size().
            if (index > items.size()) index = items.size();
            final View child = container.getChildAt(index);
            if (child != null) {
                // Scrolls by the child's top, relative to the current scroll; focus is requested
                // only on unsupported builds, 250 ms later.
                scrollAncestor(container, (int) child.getY());
                if (DeviceUtils.isUnsupportedBuild()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "Request focus on Program");
                            child.requestFocus();
                        }
                    }, 250);
                }
            }
        }
    }

    /**
     * Scrolls the nearest vertical EPG scroll view ancestor by the given offset
     */
    public ViewParent scrollAncestor(View view, int verticalOffset) {
        // Climbs parents to the view with id vertical_epg_scrollView and scrolls it by
        // verticalOffset from its current position; every path returns null.
        if (view.getId() == R.id.vertical_epg_scrollView) {
            view.scrollBy(0, verticalOffset);
            return null;
        } else {
            final ViewParent parent = view.getParent();
            if (parent == null) return null;
            return scrollAncestor((View) parent, verticalOffset);
        }
    }

    private boolean isMarked(Program program) {
        String id = program.getProgramId();
        if (markedIds != null && !markedIds.isEmpty()) {
            return markedIds.contains(id);
        }
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Remote key codes are mapped through RemoteKeyMap before any comparison.
            keyCode = RemoteKeyMap.translateKey(keyCode);
            // Down on the last program leaves the list: the scroll view moves, focus goes to the
            // next-day text if present, and the key is consumed either way.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && container.getChildAt(items.size()).equals(container.getFocusedChild())) {
                scrollAncestor(container, container.getScrollY());
                View nextDayText = activity.findViewById(R.id.next_day_text);
                if (nextDayText != null) {
                    nextDayText.requestFocus();
                }
                return true;
            } else if (keyCode == 2031) {
                // For translated key 2031, the focused item's program goes to ContentActions; the
                // key is consumed only when a child has focus.
                VerticalProgramItem focusedChild = (VerticalProgramItem) container.getFocusedChild();
                if (focusedChild != null) {
                    Program program = focusedChild.getProgram();
                    if (program != null && activity != null) {
                        ContentActions.handleAction(keyCode, program, categoryId, activity);
                    }
                    return true;
                }
            }
        }
        // Unhandled keys and key-up events return false, so default focus navigation runs.
        return false;
    }
}
