/*
 * Draws a short tick and a time label for each bookmark over a seek bar, turns a tap near a tick
 * into a seek, and turns a long press into a delete confirmation. setBookmarks stores the list,
 * media type and duration, and updatePositions converts each offset into an x pixel in a TreeMap;
 * the map is rebuilt on every size change. dispatchDraw paints from that map, and the gesture
 * listener queries the same map with floor and ceiling lookups to find the nearest tick. The
 * paints, padding values and gesture detector are created only in onFinishInflate, so the layout
 * relies on being inflated with a child whose id is seek_bar.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.TreeMap;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.VodInfoOverlay;
import tv.fasternet.stb.R;

public class BookmarksContainerLayout extends RelativeLayout {
    private static final String TAG = BookmarksContainerLayout.class.getSimpleName();

    /**
     * Kept so positions can be recomputed when the view is resized.
     */
    private List<Bookmark> bookmarks;
    /**
     * Denominator for mapping offsets to pixels, in the same unit as Bookmark.getOffset().
     */
    private long duration;
    /**
     * Horizontal inset of the seek bar track on each side, taken from the child seek bar.
     */
    private int seekBarPadding;
    private int seekBarPaddingBottom;
    private Paint progressPaint;
    private Paint textPaint;
    /**
     * Height of a single digit, used as the gap between the tick bottom and the label baseline.
     */
    private float textHeight = 0;
    /**
     * Half of the thumb's gross size; dispatchDraw halves it again for the tick's half-length.
     */
    private int thumbRadius;
    /**
     * Keys are x pixels in view coordinates; bookmarks that round to the same pixel overwrite each
     * other, so the later one in the list wins.
     */
    private TreeMap<Integer, Bookmark> bookmarkPositions;
    private GestureDetectorCompat gestureDetector;
    private OnSeekToBookmarkListener seekListener;
    /**
     * Maximum pixel distance between a touch and a tick for the tick to count as hit.
     */
    private int hitTolerance;
    private MediaType2 mediaType;

    public BookmarksContainerLayout(Context context) {
        super(context);
        init();
    }

    public BookmarksContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookmarksContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Clears the ViewGroup default of skipping its own drawing pass.
        setWillNotDraw(false);
    }

    public void setOnSeekToBookmarkListener(OnSeekToBookmarkListener listener) {
        seekListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressPaint = new Paint();
        progressPaint.setColor(ThemeHelper.resolveColor("color-progress"));
        // The tick line is twice as thick as the seek bar track.
        progressPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_height) * 2);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_xxs));

        Rect bounds = new Rect();
        // Measures only the digit "0" as a representative label height.
        textPaint.getTextBounds("0", 0, 0 + 1, bounds);
        textHeight = bounds.height();

        thumbRadius = getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_thumb_gross_size) / 2;
        seekBarPaddingBottom = getResources().getDimensionPixelSize(R.dimen.cib_vod_seekbar_padding_bottom);

        VideoSeekBar bar = findViewById(R.id.seek_bar);
        seekBarPadding = bar.getImplicitSeekBarPadding();

        hitTolerance = getResources().getDimensionPixelSize(R.dimen.cib_vod_bookmark_hit_tolerance);

        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            // Set in onDown and read by the tap and long-press callbacks of the same gesture.
            private Bookmark selectedBookmark = null;

            @Override
            public boolean onDown(MotionEvent e) {
                selectedBookmark = null;
                if (bookmarkPositions != null) {
                    int x = (int) e.getX();
                    // A missing neighbour becomes Integer.MAX_VALUE, so its distance dwarfs any
                    // tolerance. Example: ticks at 100 and 160 with tolerance 20, a touch at 140
                    // gives distances 20 and 40 and selects 160; a touch at 125 gives 35 and 25
                    // and selects nothing.
                    Integer c = bookmarkPositions.ceilingKey(x);
                    Integer f = bookmarkPositions.floorKey(x);
                    if (c == null) {
                        c = Integer.MAX_VALUE;
                    }

                    if (f == null) {
                        f = Integer.MAX_VALUE;
                    }

                    int diffc = Math.abs(x - c);
                    int difff = Math.abs(x - f);

                    // pick the nearest bookmark if it lies within the hit tolerance
                    int min = Math.min(diffc, difff);
                    if (min <= hitTolerance) {
                        // On equal distances the floor tick is chosen.
                        Integer pos = diffc >= difff ? f : c;
                        selectedBookmark = bookmarkPositions.get(pos);
                        // Returning true makes dispatchTouchEvent skip the children, so the seek
                        // bar does not also react to a touch on a tick.
                        return true;
                    }
                }
                // False lets the event fall through to the children via super.dispatchTouchEvent.
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (selectedBookmark != null && seekListener != null) {
                    seekListener.onSeekToBookmark(selectedBookmark.getOffset());
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (selectedBookmark != null) {
                    // The context must be a FragmentActivity, or this cast throws.
                    ConfirmDialogs.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                            TextKey.BEETV_BOOKMARKS_CONFIRM_DELETE_TITLE,
                            TextKey.BEETV_BOOKMARKS_CONFIRM_DELETE_SUBTITLE,
                            new ConfirmDialogs.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    deleteBookmark(selectedBookmark.getContentUid(), selectedBookmark.getOffset(), selectedBookmark.getType());
                                }
                            });
                }
            }
        };

        gestureDetector = new GestureDetectorCompat(getContext(), listener);
    }

    /**
     * The manager call runs on a BackgroundTask; success does nothing, so the tick stays drawn
     * until setBookmarks is called with a new list.
     */
    private void deleteBookmark(final String contentId, final int position, final BookmarkCallback bookmarkType) {
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                // Uses the media type from the last setBookmarks call.
                BookmarkManagerImpl.getInstance().deleteBookmark(contentId, mediaType, position, bookmarkType);
                return true;
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean bookmarkDeletedSuccessfully) {
            }

            @Override
            public void onFailure(Throwable th) {
                // On failure only a localized toast is shown.
                String message = LocalizationManager.getInstance().get(TextKey.BEETV_BOOKMARKS_DELETE_ERROR, String.class);
                ToastHelper.showToast(getContext(), message);
            }
        }).execute();
    }

    /**
     * Replaces all bookmark state at once and rebuilds the pixel map immediately.
     */
    public void setBookmarks(MediaType2 mediaType, List<Bookmark> bookmarks, long duration) {
        this.mediaType = mediaType;
        this.bookmarks = bookmarks;
        this.duration = duration;
        updatePositions();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePositions();
    }

    /**
     * Does nothing while bookmarks is null, leaving any previous map in place. Example: width 1000
     * and padding 50 give a 900 px track; offset 30 of duration 120 maps to 225, stored at key
     * 275.
     */
    private void updatePositions() {
        if (bookmarks != null) {
            // A fresh map drops positions computed for an older width.
            bookmarkPositions = new TreeMap<>();

            int width = getWidth() - seekBarPadding * 2;
            for (Bookmark bookmark : bookmarks) {
                double relative = bookmark.getOffset() / (double) duration * width;
                int x = (int) Math.round(relative);
                bookmarkPositions.put(x + seekBarPadding, bookmark);
            }
            // postInvalidate requests a redraw and may be called off the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the ticks and labels end up on top of the seek bar.
        super.dispatchDraw(canvas);

        if (bookmarkPositions != null) {
            // Centres ticks in the height above the bottom padding. Example: height 100, bottom
            // padding 20 and thumbRadius 16 put the centre at 40 and draw the tick from 32 to 48,
            // with the label baseline at 48 plus textHeight.
            int heightCenter = (getHeight() - seekBarPaddingBottom) / 2;
            int radius = thumbRadius / 2;
            float bottom = heightCenter + radius;
            float textPosY = bottom + textHeight;
            float top = heightCenter - radius;

            for (Integer pos : bookmarkPositions.keySet()) {
                canvas.drawLine(pos.intValue(), top, pos.intValue(), bottom, progressPaint);
                String text = VodInfoOverlay.formatTime(bookmarkPositions.get(pos).getOffset(), true);
                canvas.drawText(text, pos.intValue(), textPosY, textPaint);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees each event first; when it consumes one, the children never
        // receive it.
        return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    public interface OnSeekToBookmarkListener {
        /**
         * Receives the bookmark offset unchanged, in the bookmark's own unit.
         */
        void onSeekToBookmark(int position);
    }
}
