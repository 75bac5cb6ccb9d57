/*
 * Paints one cell of the horizontal EPG grid as an image view. The cell shows a band across the
 * lower two fifths, a left border, the program title as returned by ParentalControl.maskTitle, and
 * a run of status icons for reminders, recordings, purchases and timeshift. Paints, icons and the
 * ID collections are static and shared by every item. loadResources must run before any item
 * draws, and refreshRecordingIds and refreshPurchasedIds refill the collections on background
 * tasks that onDraw reads at draw time. A click plays the program, a long click opens the EPG
 * dialog, and the focus flag switches the cell to the focus paints. Each item checks its own
 * timeshift state in the background when it is built.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.SystemCategory;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fasternet.stb.R;

/**
 * A program item drawn in the horizontal EPG
 */
public class HorizontalProgramItem extends AppCompatImageView implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnLongClickListener {

    //Resources
    private static short iconSize;
    private static short textPadding;
    private static Paint borderPaint;
    private static Paint backgroundPaint;
    private static Paint focusFramePaint;
    private static Paint focusBackgroundPaint;
    private static TextPaint textPaint;
    private static TextPaint focusTextPaint;
    private static Drawable reminderIcon;
    private static Drawable timeshiftIcon;
    private static Drawable recordIcon;
    private static Drawable purchaseIcon;
    /**
     * Both sets are replaced whole by refreshRecordingIds rather than changed in place, so a draw
     * sees either the old set or the new one.
     */
    private static volatile Set<String> recordingIds = new HashSet<>();
    private static volatile Set<String> reminderIds = new HashSet<>();
    /**
     * Replaced by refreshPurchasedIds with the list from StoreManager; onDraw checks it with
     * contains.
     */
    private static List<String> purchasedIds = new ArrayList<>();

    //Properties
    private boolean focused;
    /**
     * Null for filler cells built with the one-argument constructor; those draw only the left
     * border.
     */
    private Program program;
    private long categoryId;
    /**
     * Scratch bounds for the next icon slot. onDraw recomputes them on every draw and layoutIcons
     * advances them after each icon.
     */
    private int iconLeft;
    private int iconTop;
    private int iconRight;
    private int iconBottom;
    private int iconSpacing;
    private boolean showTimeshift = false;

    public HorizontalProgramItem(Context context) {
        super(context);
    }

    /**
     * checkTimeshift reads program.getSource(), so this constructor requires a non-null program.
     */
    public HorizontalProgramItem(Context context, Program program, long categoryId) {
        super(context);
        this.program = program;
        this.categoryId = categoryId;
        focused = false;
        // Only on builds where DeviceUtils.isUnsupportedBuild() returns true is the item made
        // focusable and set as its own focus listener.
        if (DeviceUtils.isUnsupportedBuild()) {
            setFocusable(true);
            setOnFocusChangeListener(this);
        }

        setLongClickable(true);
        setClickable(true);

        checkTimeshift();

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int canvasHeight = getHeight();
        int canvasWidth = getWidth();

        //Nothing more to draw on the cells which doesn't have a program to show
        if (program == null) {
            //Draw border on left side
            canvas.drawLine(0, 0, 0, canvasHeight, borderPaint);
            return;
        }


        // The text band covers the bottom two fifths, and the title baseline centers the text
        // within it. With height 100, titleLocation is 20, topSide is 60 and the band center is
        // 80. With ascent -20 and descent 5 the sum is -15, so the baseline is 87.5 and yTitle is
        // 87.
        float titleLocation = canvasHeight / 5f;
        float bottomSide = canvasHeight;
        float topSide = canvasHeight - 2f*titleLocation;
        float descenderAndAscender = textPaint.descent() + textPaint.ascent();
        float programTitleLine = (bottomSide + topSide) / 2f - descenderAndAscender / 2f;

        short yTitle = (short) programTitleLine;
        short progMargin = textPadding;

        //Draw background
        canvas.drawRect(0, topSide, canvasWidth, bottomSide, backgroundPaint);
        //Draw border on left side
        canvas.drawLine(0, 0, 0, canvasHeight, borderPaint);

        //If focused - draw the background and the frame
        if (focused) {

            // The focus rect is inset from the cell edges (2 on the left, 1 elsewhere), and the
            // frame is stroked along its outline.
            float left = 2;
            float top = 1;
            float right = canvasWidth - 1;
            float bottom = canvasHeight - 1;

            // Four separate segments forming the closed rectangle outline, as drawLines takes
            // pairs of end points.
            float[] pts = new float[] {
                    // line 1
                    left, top, right, top,
                    // line 2
                    right, top, right, bottom,
                    // line 3
                    right, bottom, left, bottom,
                    // line 4
                    left, bottom, left, top
            };

            canvas.drawRect(left, top, right, bottom, focusBackgroundPaint);
            canvas.drawLines(pts, focusFramePaint);
            canvas.drawText(ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()), progMargin,
                    yTitle, focusTextPaint);

        } else {
            //Not focused - just draw the program name in a regular color
            canvas.drawText(ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()), progMargin, yTitle, textPaint);
        }

        // Reset from textPadding on every draw because stacked mode halves it.
        iconSpacing = textPadding;
        boolean stacked = false;

        //If width is too short instead of drawing icons in a row, draw them stacked on top
        //of each other
        if (canvasWidth < iconSize * 3 + iconSpacing * 2) {
            iconSpacing /= 2;
            stacked = true;
        }

        //Reset the initial position of the icons
        iconLeft = canvasWidth - iconSize - iconSpacing;
        iconTop = textPadding;
        iconRight = iconLeft + iconSize;
        iconBottom = iconTop + iconSize;

        //Draw reminder icon if required
        if (reminderIds.contains(program.getProgramId())) {
            reminderIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            reminderIcon.draw(canvas);
            layoutIcons(stacked);
        }

        //Draw record icon if required
        if (recordingIds.contains(program.getProgramId())) {
            recordIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            recordIcon.draw(canvas);
            layoutIcons(stacked);
        }

        //Draw purchase icon if required
        if (purchasedIds.contains(program.getProgramId())) {
            purchaseIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            purchaseIcon.draw(canvas);
            layoutIcons(stacked);
        }

        //Draw timeshift icon if required
        if (showTimeshift) {
            timeshiftIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            timeshiftIcon.draw(canvas);
        }
    }

    /**
     * In row mode the slot moves left by one icon plus spacing. In stacked mode it moves down by
     * one icon plus half the padding and keeps the same horizontal position.
     */
    private void layoutIcons(boolean stacked) {
        if (stacked == false) {
            iconLeft -= iconSize + iconSpacing;
            iconRight = iconLeft + iconSize;
        } else {
            iconTop += iconSize + textPadding / 2;
            iconBottom = iconTop + iconSize;
        }
    }

    /**
     * Load all resources required by the program item
     * @param context Context used to load resources
     */
    public static void loadResources(Context context) {

        Typeface regular = Typeface.createFromAsset(context.getAssets(), 
        		ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR));

        textPadding = (short) context.getResources().getDimensionPixelSize(R.dimen.h_epg_program_item_text_padding);
        iconSize = (short) context.getResources().getDimensionPixelSize(R.dimen.epg_capabilities_icon_size);

        borderPaint = new Paint();
        borderPaint.setColor(ThemeHelper.resolveColor("color-epg-timeframe-border-dark"));

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));
        Paint progressPaint = new Paint();
        progressPaint.setColor(ThemeHelper.resolveColor("color-progress"));

        focusBackgroundPaint = new Paint();
        focusBackgroundPaint.setColor(ThemeHelper.resolveColor("color-focus-background"));

        focusFramePaint = new Paint();
        focusFramePaint.setColor(ThemeHelper.resolveColor("color-focus-frame"));
        focusFramePaint.setStyle(Paint.Style.STROKE);
        focusFramePaint.setStrokeWidth(2);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(regular);
        textPaint.setColor(ThemeHelper.resolveColor("color-text"));
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.font_size_m));

        focusTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        focusTextPaint.setTypeface(regular);
        focusTextPaint.setColor(ThemeHelper.resolveColor("color-focus"));
        focusTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_m));

        reminderIcon = ThemeHelper.getDrawable(R.drawable.icon_reminder_disabled, false);
        timeshiftIcon = ThemeHelper.getDrawable(R.drawable.epg_capability_timeshift, false);
        recordIcon = ThemeHelper.getDrawable(R.drawable.cib_record_enabled_icon, false);
        purchaseIcon = ThemeHelper.getDrawable(R.drawable.purchase_euro_sign, false);
    }

    /**
     * Loads the recorded and scheduled recordings and the reminders in the background
     * so that we can draw corresponding icons on the EPG
     */
    public static void refreshRecordingIds() {
        // Collects program IDs from both the recorded and the scheduled categories into one set,
        // then collects the reminder IDs. The callback is empty and no view is invalidated, so
        // icons change on the next redraw of each item.
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                List<RecordingItem> alreadyRecordedItems = MyContentDataProvider
                        .getCategoryItems(SystemCategory.SYSTEM_CATEGORY_RECORDED.getId());
                List<RecordingItem> scheduledItems = MyContentDataProvider.
                        getCategoryItems(SystemCategory.SYSTEM_CATEGORY_SCHEDULED.getId());

                Set<String> newRecordingIds = new HashSet<>();

                for (RecordingItem item : alreadyRecordedItems) {
                    newRecordingIds.add(item.getProgramId());
                }

                for (RecordingItem item : scheduledItems) {
                    newRecordingIds.add(item.getProgramId());
                }

                recordingIds = newRecordingIds;

                Set<String> newReminderIds = new HashSet<>();
                for (Reminder reminder : EpgManager.getInstance().getReminders()) {
                    newReminderIds.add(reminder.getProgramId());
                }
                reminderIds = newReminderIds;

                return true;
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean dataIsValid) {
            }
        }).execute();
    }

    /**
     * Loads the purchased product ids in the background so we can update the
     * icons drawn in the EPG
     */
    public static void refreshPurchasedIds() {
        // Replaces the purchased list on a background task; as with recordings, items pick up the
        // change only when they next redraw.
        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                purchasedIds = StoreManager.getInstance().getProductIds();
                return true;
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean dataIsValid) {
            }
        }).execute();
    }

    /**
     * Returns null when the view's context is not a MainActivity, and both click handlers then do
     * nothing.
     */
    private MainActivity getMainActivity() {
        Context context = getContext();
        return (context instanceof MainActivity) ? (MainActivity) context : null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Invalidates so that onDraw switches between the normal and the focus paints.
        if (hasFocus) {
            focused = true;
            v.invalidate();
        } else {
            focused = false;
            v.invalidate();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity main = getMainActivity();
        if (main != null && program != null) {
            PlayerDialogs.showEpgDialog(program, main);
        }
        // Always returns true, so the long click is consumed even when no dialog was shown.
        return true;
    }

    @Override
    public void onClick(View v) {
        openProgram();
    }

    /**
     * Opens this program item on its channel.
     */
    private void openProgram() {

        MainActivity main = getMainActivity();
        if (main != null && program != null) {
            ContentActions.playContent(program, categoryId, main);
        }
    }

    /**
     * Null for filler cells that have no program.
     */
    public Date getStartTime() {
        if(program != null) {
            return program.getStartDate();
        }

        return null;
    }

    public Date getEndTime() {
        if(program != null) {
            return program.getEndDate();
        }

        return null;
    }

    /**
     * Non-MW sources never show the timeshift icon and skip the background call. For MW sources,
     * ContentManager.isRecording runs off the UI thread. A true result sets the flag and redraws,
     * and a failure leaves the flag false and sets the view VISIBLE.
     */
    private void checkTimeshift() {
        if(program.getSource() != ContentSource.MW) {
            showTimeshift = false;
            return;
        }

        new BackgroundTask<>(new Task<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return ContentManager.getInstance().isRecording(program.getProgramId());
            }
        }, new RestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean timeshift) {

                if (timeshift.booleanValue()) {
                    showTimeshift = true;
                    invalidate();
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                setVisibility(VISIBLE);
            }
        }).execute();
    }
}
