/*
 * Shows a horizontal strip of 24 hour slots, each minuteWidth*60 pixels wide, and reports its
 * scroll offset to an EpgPage so the page can keep other lists aligned with it. Drag scrolls
 * forward the computed offset through requestListener.onScrolled. selectHour computes an offset
 * that centres a given hour and pushes it the same way. setSelectedDate and updateCurrentHour
 * decide which slots are drawn as past. The inner TimelineAdapter reads currentHour, selectedHour
 * and minuteWidth from this view at bind time. The width and the listener must be set before
 * scrolling or selecting, because offsets depend on the width and the listener is called without a
 * null check.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.LocalDateTime;

import java.util.Calendar;
import java.util.Date;

import tv.fenlebex.epg.horizontal.EpgPage;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ScrollPositions;
import tv.fasternet.stb.R;

/**
 * List with hours, sent from our logic to sync list positions together
 */
public class HorizontalTimelineRecyclerView extends RecyclerView {

    private Date date;
    private EpgPage requestListener;
    private HourSelectionListener hourListener;

    private int minuteWidth = 0;
    /**
     * Last stored scroll state; -1 until the list is first dragged or goes idle.
     */
    private int scrollState = -1;
    /**
     * Hour highlighted by the adapter; null means no slot is highlighted.
     */
    private Integer selectedHour = null;
    /**
     * Hour slot that contains the present, measured from date. It is -1 when date is in the future
     * and -10 once more than a day has passed. It stays MIN_VALUE until updateCurrentHour runs,
     * and while it does, binding leaves each slot's past state as it was.
     */
    private int currentHour = Integer.MIN_VALUE;

    private boolean scrollWhenTablet = false;

    public HorizontalTimelineRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalTimelineRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalTimelineRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setHasFixedSize(true);
        LinearLayoutManager horizontalManager = new LinearLayoutManager(context);
        horizontalManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(horizontalManager);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only DRAGGING and IDLE are stored. When a drag turns into a fling, SETTLING is
                // ignored and the value stays DRAGGING, so the fling's motion is still forwarded
                // until the list goes idle.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollState = newState;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // On builds flagged by DeviceUtils.isUnsupportedBuild, forwarding depends only on
                // scrollWhenTablet. On other builds, only motion while the stored state is
                // DRAGGING is forwarded, so scrolls applied from outside are not reported back to
                // the page.
                if (DeviceUtils.isUnsupportedBuild()) {
                    if (!scrollWhenTablet) {
                        return;
                    }
                } else if (scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {  // user is not driving, ignore it
                    return;
                }
                int offset = getListScrollX();
                // The second argument is -1 here and -10 from selectHour, which lets the page tell
                // the two callers apart.
                requestListener.onScrolled(offset, -1);

            }
        });
        setAdapter(new TimelineAdapter(getContext()));
    }

    /**
     * Uses the device's current hour of day, not the hour counted from date.
     */
    public void scrollToNow() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        selectHour(hour);
    }

    public void clearSelectedHour() {
        selectedHour = null;
    }

    private void selectHour(int hour) {
        // Centres the hour slot in the view. Example: minuteWidth 4 gives 240-pixel slots, so with
        // a width of 1000 and hour 10 the offset is 2400 - (500 - 120) = 2020.
        int offset = hour * (minuteWidth * 60) - (getWidth() / 2 - (minuteWidth * 60) / 2);
        // The new highlight is only drawn after the adapter rebinds; this method does not call
        // notifyDataChanged.
        selectedHour = hour;

        requestListener.onScrolled(offset, -10);

        if (hourListener != null) {
            hourListener.onHourSelected(hour);
        }
    }

    public void setSelectedDate(Date date) {
        this.date = date;
        updateCurrentHour();
    }

    public void updateCurrentHour() {
        if (date == null) {
            return;
        }

        // Minutes from the start of date until now. Example: with date at midnight and the time
        // now 14:30, this gives 870, so currentHour becomes 870 / 60 = 14.
        int currentTimeInMinutes = (int) ((System.currentTimeMillis() - date.getTime()) / 60000L);
        if (currentTimeInMinutes < 0) {
            currentHour = -1;
        } else if (currentTimeInMinutes > 24 * 60) {
            currentHour = -10;
        } else {
            currentHour = currentTimeInMinutes / 60;
        }
        // Rebinds all 24 slots so their past state matches the new currentHour.
        notifyDataChanged();
    }

    public void setOnRequestHorizontalScrollListener(EpgPage listener) {
        requestListener = listener;
    }

    public void setOnHourSelectedListener(HourSelectionListener listener) {
        hourListener = listener;
    }

    /**
     * Converts the visible position into a pixel offset from the first slot. Example: with first
     * visible item 3 and minuteWidth 4, the result is 720 minus what
     * ScrollPositions.getStartOffset reports for the first child. With no children attached it
     * returns 0.
     */
    public int getListScrollX() {
        View firstViewInScroll = getChildAt(0);
        if (firstViewInScroll == null) {
            return 0;
        }
        return (((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() * minuteWidth * 60)
                - ScrollPositions.getStartOffset(firstViewInScroll);
    }

    public void setMinuteWidth(int width) {
        minuteWidth = width;
    }

    /**
     * Builds the 24 hour cells. Label, highlight, past state and width all come from the outer
     * view's fields, so they change only when the view rebinds.
     */
    private class TimelineAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final int highlightColor;
        private final GradientDrawable dividerDrawable;

        public TimelineAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            highlightColor = ThemeHelper.resolveColor("color-epg-timeframe-background");

            int lineColor = ThemeHelper.resolveColor("color-separator");

            // Same colour with alpha 0, so the divider fades from the separator colour at the top
            // to transparent at the bottom.
            int transparentLineColor = Color.argb(0, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
            dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lineColor, transparentLineColor});
        }

        @Override
        public int getItemCount() {
            // One slot per hour of a single day, so position and hour are the same number.
            return 24;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTimeSlotHolder(parent, viewType);
        }

        public TimeSlotViewHolder createTimeSlotHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_h_epg_timeline_item, parent, false);

            ThemeHelper.applyThemeToChild(view, R.id.time, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m));
            TimeSlotViewHolder holder = new TimeSlotViewHolder(view);

            ThemeHelper.setBackground(holder.leftDivider, dividerDrawable);
            ThemeHelper.setBackground(holder.rightDivider, dividerDrawable);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTimeSlot((TimeSlotViewHolder) holder, position);
        }

        public void bindTimeSlot(TimeSlotViewHolder holder, int position) {
            // Hours from the current hour on are drawn as not past, and with a future date (-1)
            // all are. Earlier hours are drawn as past, and after a full day (-10) all are.
            if ((currentHour >= 0 && position >= currentHour) || currentHour == -1) {
                holder.timeText.setInPast(false);
            } else if ((currentHour >= 0 && position < currentHour) || currentHour == -10) {
                holder.timeText.setInPast(true);
            }

            if (selectedHour != null && selectedHour == position) {
                holder.itemView.setBackgroundColor(highlightColor);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Builds a time on today's date at the slot's hour, minute 0, only so it can be
            // formatted in the locale's short time style.
            LocalDateTime parsedTime = new LocalDateTime(DateUtils3.now())
                    .withHourOfDay(position % 24)
                    .withMinuteOfHour(0)
                    .withSecondOfMinute(0);
            String formattedTime = LocalizationManager.getInstance().formatShortTime(parsedTime.toDate());
            holder.timeText.setText(formattedTime);

            // The slot width follows minuteWidth. Layout params are only reset when the width
            // differs, which avoids a relayout on every bind.
            int sizeInPixels = minuteWidth * 60;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (layoutParams.width != sizeInPixels) {
                layoutParams.width = sizeInPixels;
                holder.itemView.setLayoutParams(layoutParams);
            }
        }

        public class TimeSlotViewHolder extends RecyclerView.ViewHolder {
            public final HorizontalEpgItemTextView timeText;
            public final View leftDivider;
            public final View rightDivider;

            public TimeSlotViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.time);
                leftDivider = itemView.findViewById(R.id.left_divider);
                rightDivider = itemView.findViewById(R.id.right_divider);

                // The right divider shares the left divider's gradient and is mirrored so the two
                // face each other.
                ViewUtils.mirrorHorizontally(rightDivider);
            }
        }
    }

    public interface HourSelectionListener {
        public void onHourSelected(int hour);
    }

    /**
     * Safe to call before an adapter is attached; it does nothing then.
     */
    public void notifyDataChanged() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
