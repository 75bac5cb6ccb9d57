package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fasternet.stb.R;

/**
 * The program grid of the horizontal EPG: one row per channel, in the order of the channel
 * column, each row holding the day's programs as items whose width is their length in minutes
 * times the minute width. Gaps in a row are filled with empty items.
 */
public class ProgramsRecyclerView extends RecyclerView {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private int minuteWidth;
    /** The time the user is at: now when the guide focuses a channel, kept by UP/DOWN. */
    private long focusedTime;
    /** The programme focused last at focusedTime. */
    private View timeTarget;

    public ProgramsRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public ProgramsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgramsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * @param programs   programs of each row, keyed by the row (channel) position; null rows are empty
     * @param date       start of the shown day
     * @param categoryId the selected category, handed to each item for playback
     * @param imageMode  the theme's epg-images setting; the program items draw no images
     */
    public void setPrograms(int minuteWidth, Context context, Map<Integer, List<Program>> programs, Date date,
                            long categoryId, int imageMode) {
        this.minuteWidth = minuteWidth;
        setAdapter(new ProgramRowAdapter(getContext(), programs, date.getTime(), categoryId));
    }

    /**
     * Scrolls the enclosing horizontal scroll view so that the current time is in the middle.
     */
    public void scrollToNow() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof HorizontalScrollView)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return;
        }
        final HorizontalScrollView scrollView = (HorizontalScrollView) parent;
        long minutes = (DateUtils3.currentTimeMillis() - DateUtils3.today().getTime()) / 60000;
        scrollView.scrollTo((int) (minutes * minuteWidth) - scrollView.getWidth() / 2, 0);
    }

    /**
     * Scrolls to the channel's row and, once it is laid out, focuses its programme that airs now,
     * or else the one nearest to now.
     */
    public void scrollToChannel(int index) {
        if (getAdapter() != null && index >= 0 && index < getAdapter().getItemCount()) {
            focusedTime = DateUtils3.currentTimeMillis();
            scrollToPosition(index);
            post(() -> {
                View target = programAt(index);
                if (target != null) {
                    target.requestFocus();
                }
            });
        }
    }

    /**
     * The focusable programme of the row at focusedTime, or else the one nearest to it; null when
     * the row is not laid out.
     */
    private View programAt(int index) {
        ViewGroup row = (ViewGroup) getLayoutManager().findViewByPosition(index);
        timeTarget = null;
        long best = Long.MAX_VALUE;
        for (int i = 0; row != null && i < row.getChildCount(); i++) {
            HorizontalProgramItem item = (HorizontalProgramItem) row.getChildAt(i);
            long distance = item.isFocusable() ? Math.max(0, Math.max(item.getStartTime().getTime() - focusedTime,
                    focusedTime + 1 - item.getEndTime().getTime())) : Long.MAX_VALUE;
            if (distance < best) {
                best = distance;
                timeTarget = item;
            }
        }
        return timeTarget;
    }

    /**
     * Down or up from a programme goes to the next or previous channel's programme at the time the
     * user is at: kept from one channel to the next, else the focused programme's start.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View found = super.focusSearch(focused, direction);
        if ((direction == FOCUS_DOWN || direction == FOCUS_UP) && focused instanceof HorizontalProgramItem) {
            if (focused != timeTarget) {
                focusedTime = ((HorizontalProgramItem) focused).getStartTime().getTime();
            }
            View target = programAt(getChildAdapterPosition((View) focused.getParent()) + (direction == FOCUS_DOWN ? 1 : -1));
            return target != null ? target : found;
        }
        return found;
    }

    /**
     * Right on the last programme of a row or left on the first switches the guide to the next or
     * previous day.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focused = findFocus();
        if (event.getAction() == KeyEvent.ACTION_DOWN && focused instanceof HorizontalProgramItem) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                boolean forward = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;
                ViewGroup row = (ViewGroup) focused.getParent();
                int next = row.indexOfChild(focused) + (forward ? 1 : -1);
                while (next >= 0 && next < row.getChildCount() && !row.getChildAt(next).isFocusable()) {
                    next += forward ? 1 : -1;
                }
                if (next < 0 || next >= row.getChildCount()) {
                    ((EpgFragment) FragmentManager.findFragment(this)).switchDay(forward);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private class ProgramRowAdapter extends RecyclerView.Adapter<LinearLayoutHolder> {
        private final Context context;
        private final Map<Integer, List<Program>> programs;
        private final long dayStart;
        private final long categoryId;
        private final int rowHeight;

        ProgramRowAdapter(Context context, Map<Integer, List<Program>> programs, long dayStart, long categoryId) {
            this.context = context;
            this.programs = programs;
            this.dayStart = dayStart;
            this.categoryId = categoryId;
            this.rowHeight = context.getResources().getDimensionPixelSize(R.dimen.h_epg_row_height);
        }

        @Override
        public int getItemCount() {
            return programs.size();
        }

        @Override
        public LinearLayoutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(MINUTES_PER_DAY * minuteWidth, rowHeight));
            return new LinearLayoutHolder(row);
        }

        @Override
        public void onBindViewHolder(LinearLayoutHolder holder, int position) {
            LinearLayout row = holder.layout;
            row.removeAllViews();
            List<Program> rowPrograms = programs.get(position);
            if (rowPrograms == null) {
                rowPrograms = Collections.emptyList();
            }
            long dayEnd = dayStart + MINUTES_PER_DAY * 60000L;
            long cursor = dayStart;
            for (Program program : rowPrograms) {
                long start = Math.max(program.getStartMillis(), dayStart);
                long end = Math.min(program.getEndMillis(), dayEnd);
                if (end <= start || end <= cursor) {
                    continue;
                }
                start = Math.max(start, cursor);
                if (start > cursor) {
                    addItem(row, new HorizontalProgramItem(context), cursor, start);
                }
                addItem(row, new HorizontalProgramItem(context, program, categoryId), start, end);
                cursor = end;
            }
            if (cursor < dayEnd) {
                addItem(row, new HorizontalProgramItem(context), cursor, dayEnd);
            }
        }

        private void addItem(LinearLayout row, HorizontalProgramItem item, long from, long to) {
            int width = (int) ((to - from) / 60000L) * minuteWidth;
            row.addView(item, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
