/*
 * Shows a fan of cast-device targets on an arc around a touch point and flings the current content
 * to the one the finger is released over. showDevices places the arc by how near the point is to
 * the screen edges, builds one FlingTarget per device (at most 15) and starts listening for device
 * add and remove events. onTouchEvent tracks a hovered target on move; on release over a target it
 * loads FlingInfo from the content provider in the background, then startFling asks CastManager to
 * fling it, and handleFlingResponse hides the view and reports failure. Drawing goes into a static
 * bitmap shared by all instances and is then copied to the view canvas. onFinishInflate,
 * onSizeChanged and onAttachedToWindow must all have run before showDevices, which itself returns
 * early until the view has a size.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.device.api.ConnectionState;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.PlaybackState;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class FlingView extends View implements DeviceListener, EventListener {

    /**
     * One device slot: position is the circle centre on the arc, bounds is the rectangle its icon
     * is drawn into.
     */
    private class FlingTarget {
        public Point position;
        public RectF bounds;
        public CastDevice2 device;

        public FlingTarget(Point position, RectF bounds, CastDevice2 device) {
            this.position = position;
            this.bounds = bounds;
            this.device = device;
        }
    }

    /**
     * Which edge region the touch point lies in; it selects the start angle, the sweep and the arc
     * and touch rectangle offsets.
     */
    private enum ArcPosition {
        CENTER,
        TOP,
        CENTER_LEFT,
        CENTER_RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    // Shared bitmap/canvas to implement double-buffering.
    private static Bitmap sharedBitmap = null;
    /**
     * Both bitmap and canvas are static and created once, sized by the first instance's
     * onSizeChanged, and reused by every instance afterwards.
     */
    private static Canvas sharedCanvas = null;

    // The number of degrees that the arc spans; depends on the target count.
    private static int arcSweep = 360;

    // References
    private WeakReference<FlingLayerLayout> layerRef = null;

    // Misc
    private final Matrix bitmapMatrix = new Matrix();
    /**
     * Null until showDevices runs; onDraw draws only a cleared bitmap while it is null.
     */
    private Point center = null;
    private RectF arcRect = new RectF();
    private RectF touchRect = new RectF();
    /**
     * Built by showDevices and rebuilt when devices are added or removed; index order follows
     * computePoints.
     */
    private List<FlingTarget> deviceTargets = null;
    /**
     * Hovered and selected targets are drawn in their own colours; selection wins when both point
     * at the same slot.
     */
    private FlingTarget hoveredTarget = null;
    private FlingTarget selectedTarget = null;
    /**
     * While true every touch event is swallowed, so a second fling cannot start.
     */
    private boolean flingInProgress = false;
    private BitmapDrawable deviceIcon;
    private BitmapDrawable chromecastIcon;
    /**
     * Width over height of the device icon; used to size the bounds of both icon kinds.
     */
    private double iconAspectRatio;
    private float textOffset;
    private String failureText = "";
    private Handler mainHandler;
    private FlingContentProvider contentProvider;

    // Layout
    private int touchRadius;
    private int touchPadding;
    private int iconPadding;
    private int textMargin;
    private int arcRadius;
    private int targetRadius;
    private int highlightedColor;
    private int selectedColor;

    // Rotation angle
    private int startAngle;
    private int sweepAngle;

    private Paint circleStrokePaint;
    private Paint clearPaint;
    private Paint arcPaint;
    private Paint highlightPaint;
    private Paint iconPaint;
    private Paint labelPaint;

    private GestureDetectorCompat gestureDetector;
    /**
     * Returning true on tap-up makes the detector report a tap, which onTouchEvent treats as a
     * request to close.
     */
    private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    };


    /**
     * Any state other than connecting or connected closes the view; the dismiss is posted to the
     * main looper so view changes run there.
     */
    @Override
    public void onStatusChanged(ConnectionState state) {
        switch (state) {
            case CONNECTING:
            case CONNECTED:
            case CONNECTED_IDLE:
                break;
            default:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
        }
    }

    @Override
    public void onPlaybackChanged(final PlaybackState localPlayback) {}

    public FlingView(Context context) {
        super(context);
    }

    public FlingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainHandler = new Handler(Looper.getMainLooper());
        Resources res = getContext().getResources();
        touchRadius = res.getDimensionPixelSize(R.dimen.fling_touch_circle_radius);
        touchPadding = res.getDimensionPixelSize(R.dimen.fling_touch_circle_padding);
        iconPadding = res.getDimensionPixelSize(R.dimen.fling_device_icon_padding);
        textMargin = res.getDimensionPixelSize(R.dimen.fling_device_text_margin);
        arcRadius = res.getDimensionPixelSize(R.dimen.fling_arc_radius);
        // Targets use the same radius as the centre touch circle.
        targetRadius = touchRadius;
        highlightedColor = ThemeHelper.resolveColor("fling-device-highlighted-color");
        selectedColor = ThemeHelper.resolveColor("fling-device-selected-color");

        circleStrokePaint = new Paint();
        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setColor(ThemeHelper.resolveColor("fling-touch-circle-color"));
        circleStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.fling_touch_circle_stroke_width));
        circleStrokePaint.setStyle(Paint.Style.STROKE);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.FILL);
        // SRC mode with a transparent colour writes transparent pixels, cutting holes in the arc
        // around each target and the centre.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(ThemeHelper.resolveColor("fling-arc-color"));

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(highlightedColor);

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setFilterBitmap(true);
        iconPaint.setDither(true);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_l));

        Rect txtBounds = new Rect();
        labelPaint.getTextBounds("O", 0, 1, txtBounds);
        Rect lowercaseBounds = new Rect();
        labelPaint.getTextBounds("o", 0, 1, lowercaseBounds);
        // Mean height of upper and lower case O, used to place label baselines. The Rect heights
        // are ints, so the sum is halved with integer division: 21 and 14 give 17.
        textOffset = (txtBounds.height() + lowercaseBounds.height()) / 2;

        gestureDetector = new GestureDetectorCompat(getContext(), tapListener);


        deviceIcon = ThemeManager.getInstance()
                .getThemedImage(R.drawable.fling_device_icon);

        chromecastIcon = ThemeManager.getInstance()
                .getThemedImage(R.drawable.chromecast);

        // Only the device icon's ratio is computed; the chromecast icon is drawn into the same
        // bounds.
        iconAspectRatio = (double)deviceIcon.getBitmap().getWidth() /
                (double)deviceIcon.getBitmap().getHeight();

        failureText = LocalizationManager.getInstance()
                .get(TextKey.BEETV_FLING_FLING_FAILED_TEXT, String.class);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // On an unsupported build no bitmap is made, and onDraw then returns without drawing.
        if (DeviceUtils.isUnsupportedBuild()) {
            return;
        }

        // Created only once, so a later size change keeps the first bitmap size.
        if (sharedBitmap == null) {
            sharedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        if (sharedCanvas == null) {
            sharedCanvas = new Canvas(sharedBitmap);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (flingInProgress) { return true; }

        float x = event.getX();
        float y = event.getY();
        // A touch counts as on a target within 1.5 target radii of its centre; a radius of 40
        // gives 60 px.
        double distanceCheck = targetRadius * 1.5f;


        // On release the first target in list order that is close enough is selected; the fling
        // runs in two background steps, first loading FlingInfo and then the fling itself.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (final FlingTarget target : deviceTargets) {
                double distance = distance(x, y, target.position.x, target.position.y);
                if (distance < distanceCheck) {
                    selectedTarget = target;
                    invalidate();

                    // Display progress indicator.
                    FlingLayerLayout layer = getLayer();
                    if (layer != null) {
                        layer.moveProgressBar(target.position.x, target.position.y);
                    }

                    // Fling info is loaded off the UI thread. On failure it is logged and handled
                    // as a failed fling.
                    new BackgroundTask<FlingInfo>(
                            new Task<FlingInfo> () {
                                @Override public FlingInfo run() throws Exception {
                                    return loadFlingInfo();
                                }
                                public FlingInfo loadFlingInfo() throws Exception {
                                    return contentProvider.getFlingContentInfo();
                                }
                            },
                            new RestCallback<FlingInfo>() {
                                @Override public void onSuccess (final FlingInfo flingInfo) {
                                    handleFlingInfo(flingInfo);
                                }
                                public void handleFlingInfo (final FlingInfo flingInfo) {
                                    startFling(target.device, flingInfo);
                                }
                                @Override public void onFailure (final Throwable t) {
                                    Logger.error("FlingView", t);
                                    FlingView.this.handleFlingResponse(false);
                                }
                            }).execute();

                    // Returning here keeps the gesture detector from seeing this release, so a
                    // release on a target does not close the view.
                    return true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (hoveredTarget == null) {
                // A new hover is searched for only inside touchRect, which bounds the arc plus a
                // target radius.
                if (touchRect.contains(x, y)) {
                    for (FlingTarget target : deviceTargets) {
                        double distance = distance(x, y, target.position.x, target.position.y);

                        if (distance < distanceCheck) {
                            hoveredTarget = target;
                            invalidate();
                            return true;
                        }
                    }
                }
            } else {
                // Verify that it is still hovered.
                if (!touchRect.contains(x, y)) {
                    hoveredTarget = null;
                    invalidate();
                    return true;
                } else {
                    // A hovered target is dropped once the finger moves farther than the hit
                    // distance from it.
                    double distance = distance(x, y, hoveredTarget.position.x, hoveredTarget.position.y);

                    if (distance > distanceCheck) {
                        hoveredTarget = null;
                        invalidate();
                        return true;
                    }
                }
            }
        }

        // A tap outside of the targets closes the view.
        if (gestureDetector.onTouchEvent(event)) {
            // Events that returned earlier never reach the detector; any other tap closes the
            // view.
            dismiss();
            return false;
        }
        return true;
    }


    /**
     * The view registers as a CastManager listener before flinging, so a dropped connection during
     * the fling closes it through onStatusChanged.
     */
    private void startFling(final CastDevice2 device, final FlingInfo flingInfo) {

        // With no device or no fling info the fling is reported as failed.
        if (device != null && flingInfo != null) {

            CastManager.getInstance().addListener(FlingView.this);

            flingInProgress = true;


            new BackgroundTask<Boolean>(
                    new Task<Boolean> () {
                        @Override public Boolean run() throws Exception {
                            return performFling();
                        }
                        public Boolean performFling() throws Exception {
                            Logger.debug("FlingView", "perform fling");
                            return CastManager.getInstance().flingContent(
                                    new ContentRequest(flingInfo.contentId, flingInfo.contentType),
                                    flingInfo.startPosition,
                                    device,
                                    flingInfo.metadata
                            );
                        }
                    },
                    new RestCallback<Boolean>() {
                        @Override public void onSuccess (final Boolean result) {
                            onFlingResult(result);
                        }
                        public void onFlingResult (final Boolean flingRequestSuccessful) {
                            // handleFlingResponse clears flingInProgress and dismisses for both
                            // outcomes; only on failure does it also reset the targets, hide the
                            // progress bar and show the toast.
                            FlingView.this.handleFlingResponse(flingRequestSuccessful.booleanValue());

                            if ((device.getDeviceType() == DeviceType.STB) && flingRequestSuccessful) {
                                flingInProgress = false;
                                invalidate();
                                dismiss();
                            }
                        }
                        @Override public void onFailure (final Throwable t) {
                            FlingView.this.handleFlingResponse(false);
                        }
                    }).execute();
        } else {
            handleFlingResponse(false);
        }
    }


    /**
     * Also used for a failed FlingInfo load, so it runs whether or not a fling request was sent.
     */
    private void handleFlingResponse(boolean wasSuccessful) {
        Logger.debug("FlingView", "perform fling onFlingResponse " + wasSuccessful);

        flingInProgress = false;
        invalidate();
        dismiss();

        if (!wasSuccessful) {

            this.selectedTarget = null;
            this.hoveredTarget = null;

            FlingLayerLayout layer = getLayer();

            if (layer != null) {
                layer.hideProgressBar();
            }

            Toast.makeText(getContext(), failureText, Toast.LENGTH_LONG).show();

            // On success the listener is left to dismiss to remove, which handleFlingResponse has
            // already called above.
            CastManager.getInstance().removeListener(this);
        }
    }


    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Returns without showing anything if the view has no size, there are no devices or there is
     * no content provider.
     */
    public void showDevices(int x, int y, List<CastDevice2> devices, FlingContentProvider contentProvider) {
        if(getWidth() == 0 || getHeight() == 0) {
            // we have not been layed out yet, do not make it visible until that time.
            return;
        }
        if (devices == null || devices.size() == 0) {
            return;
        }

        if (contentProvider == null) { return; }
        this.contentProvider = contentProvider;
        this.flingInProgress = false;


        // At most 15 devices are shown; the rest are dropped.
        if (devices.size() > 15) {
            devices = devices.subList(0, 15);
        }

        // Each device takes 24 degrees, so 5 devices sweep (360*5)/15 = 120 and 15 sweep 360. A
        // single device gets 15 degrees, though its point sits at the arc middle anyway.
        if (devices.size() == 1) {
            arcSweep = 15;
        } else {
            arcSweep = (360 * devices.size()) / 15;
        }

        hoveredTarget = null;
        selectedTarget = null;
        setVisibility(View.VISIBLE);
        // Keeps the centre at least touchRadius + touchPadding from every edge so the centre
        // circle fits.
        x = clampToBounds(x, getWidth());
        y = clampToBounds(y, getHeight());
        center = new Point(x, y);

        // Order matters: the position needs the clamped centre, the touch rectangle copies the arc
        // rectangle, and the targets need the arc rectangle and both angles.
        ArcPosition position = getPosition(center);

        setArcRect(position);
        setTouchRect(position);
        startAngle = getStartAngle(position);
        sweepAngle = getSweepAngle(position);

        deviceTargets = createTargets(devices);

        postInvalidate();

        int supportedDeviceMask = CastManager.getInstance().getSupportedDeviceTypes();
        // Device add and remove events are followed only when cast devices are among the supported
        // types.
        if (DeviceTypeMask.CAST.contains(supportedDeviceMask)) {
            EventBus.getInstance().register(this,
                    new ManagerEvent[]{ManagerEvent.CAST_DEVICE_ADDED, ManagerEvent.CAST_DEVICE_REMOVED});
        }
    }


    /**
     * Hides the layer and this view and stops both the connection and the device-event listening.
     */
    private void dismiss() {

        FlingLayerLayout layer = getLayer();
        if (layer != null) {
            layer.dismiss();
        }
        CastManager.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this, ManagerEvent.CAST_DEVICE_ADDED, ManagerEvent.CAST_DEVICE_REMOVED);
        setVisibility(View.GONE);
        hoveredTarget = null;
        selectedTarget = null;
    }


    /**
     * The layer is held weakly; null before attach or once it has been collected.
     */
    private FlingLayerLayout getLayer() {
        if (layerRef != null) {
            return layerRef.get();
        }
        return null;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // The parent must be a FlingLayerLayout or the cast throws.
        FlingLayerLayout layer = (FlingLayerLayout)parent;
        layerRef = new WeakReference<>(layer);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    /**
     * Example with d = 50 and size 1000: 10 becomes 50, 990 becomes 950, 400 stays.
     */
    private int clampToBounds(int value, int size) {
        int d = touchRadius + touchPadding;
        return Math.min(Math.max(d, value), size - d);
    }

    /**
     * Canvas angles start at the positive x axis and grow clockwise, since y points down. The four
     * edge-free or single-edge positions centre the arc on up, down, right or left: 5 devices at
     * CENTER give -90 - 60 = -150, an arc from -150 to -30. Corners use a fixed quarter arc
     * pointing into the screen.
     */
    private int getStartAngle(ArcPosition position) {

        if (position == ArcPosition.CENTER) {
            return -90 - (arcSweep / 2);
        } else if (position == ArcPosition.TOP) {
            return 90 - (arcSweep / 2);
        } else if (position == ArcPosition.CENTER_LEFT) {
            return -(arcSweep / 2);
        } else if (position == ArcPosition.CENTER_RIGHT) {
            return 180 - (arcSweep / 2);
        } else if (position == ArcPosition.TOP_LEFT) {
            return 0;
        } else if (position == ArcPosition.TOP_RIGHT) {
            return 90;
        } else if (position == ArcPosition.BOTTOM_LEFT) {
            return -90;
        } else if (position == ArcPosition.BOTTOM_RIGHT) {
            return -180;
        }

        return 0;
    }

    /**
     * Corners always sweep 90 degrees whatever the device count; other positions use arcSweep.
     */
    private int getSweepAngle(ArcPosition position) {

        if (position == ArcPosition.CENTER ||
                position == ArcPosition.TOP ||
                position == ArcPosition.CENTER_LEFT ||
                position == ArcPosition.CENTER_RIGHT) {

            return arcSweep;

        }

        return 90;

    }

    /**
     * An edge counts as near when the centre is closer than arcRadius to it. Left and right are
     * checked first, and a point near only the bottom falls through to CENTER, whose arc points
     * up. With arcRadius 300 and width 1920, x = 100 is left and x = 1700 is right.
     */
    private ArcPosition getPosition(Point center) {
        boolean left = center.x < arcRadius;
        boolean top = center.y < arcRadius;
        boolean right = center.x > getWidth() - arcRadius;
        boolean bottom = center.y > getHeight() - arcRadius;

        if (left) {
            if (top) {
                return ArcPosition.TOP_LEFT;
            } else if (bottom) {
                return ArcPosition.BOTTOM_LEFT;
            }

            return ArcPosition.CENTER_LEFT;
        } else if (right) {
            if (top) {
                return ArcPosition.TOP_RIGHT;
            } else if (bottom) {
                return ArcPosition.BOTTOM_RIGHT;
            }

            return ArcPosition.CENTER_RIGHT;
        } else if (top) {
            return ArcPosition.TOP;
        }

        return ArcPosition.CENTER;
    }


    private void setArcRect(ArcPosition position) {
        // A square of side 2*arcRadius centred on the touch point, later used both to draw the
        // wedge and as the circle the targets sit on.
        arcRect.set(0, 0, arcRadius * 2, arcRadius * 2);

        int dy = 0;
        int dx = 0;

        // For TOP the circle centre moves touchRadius up; for CENTER_LEFT and CENTER_RIGHT it
        // moves touchRadius left or right, toward the near edge.
        if (position == ArcPosition.TOP) {
            dy = -touchRadius;
        } else if (position == ArcPosition.CENTER_LEFT) {
            dx = -touchRadius;
        } else if (position == ArcPosition.CENTER_RIGHT) {
            dx = touchRadius;
        }

        float originX = arcRect.centerX();
        float originY = arcRect.centerY();

        arcRect.offset(
                center.x  + dx - originX,
                center.y + dy - originY
        );
    }

    /**
     * Starts as the arc rectangle grown by targetRadius on every side, then the sides the arc does
     * not reach are cut back to touchRadius beyond the centre.
     */
    private void setTouchRect(ArcPosition position) {
        touchRect.set(arcRect);
        touchRect.inset(-targetRadius, -targetRadius);

        int d = touchRadius;


        if (position == ArcPosition.CENTER || position == ArcPosition.BOTTOM_LEFT || position == ArcPosition.BOTTOM_RIGHT) {
            touchRect.bottom = center.y + d;
        }

        if (position == ArcPosition.TOP || position == ArcPosition.TOP_LEFT || position == ArcPosition.TOP_RIGHT) {
            touchRect.top = center.y - d;
        }

        if (position == ArcPosition.CENTER_LEFT || position == ArcPosition.TOP_LEFT || position == ArcPosition.BOTTOM_LEFT) {
            touchRect.left = center.x - d;
        }

        if (position == ArcPosition.CENTER_RIGHT || position == ArcPosition.TOP_RIGHT || position == ArcPosition.BOTTOM_RIGHT) {
            touchRect.right = center.x + d;
        }
    }

    /**
     * Icon width is 2*targetRadius - iconPadding and height follows the aspect ratio: radius 40,
     * padding 20 and ratio 1.5 give 60 by 40. Devices are matched to points by index, so device 0
     * sits at the start angle, device 1 at the end and the rest in between.
     */
    private List<FlingTarget> createTargets(List<CastDevice2> devices) {
        List<FlingTarget> targets = new ArrayList<>(devices.size());
        List<Point> points = computePoints(devices.size(), (int) arcRect.centerX(), (int) arcRect.centerY(), startAngle, sweepAngle);

        float width = (targetRadius * 2) - iconPadding;
        float height = (float) (width / iconAspectRatio);

        int i = 0;

        for (Point position : points) {
            RectF bounds = new RectF(0, 0, width, height);
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            bounds.offset(
                    position.x - centerX,
                    position.y - centerY
            );

            targets.add(new FlingTarget(position, bounds, devices.get(i++)));
        }

        return targets;
    }

    /**
     * Points come out as start, end, then the interior ones in order. For 4 points over 96 degrees
     * from offset a: a, a+96, a+32, a+64. Fifteen points get a sweep of 14*24 = 336 so the first
     * and last do not coincide as they would at 360.
     */
    private List<Point> computePoints(int count, int centerX, int centerY, int angleOffset, int sweep) {
        List<Point> points = new ArrayList<>(count);

        if (count > 0) {
            if (count == 1) {
                points.add(pointOnCircle(angleOffset + (sweep / 2), centerX, centerY));
            } else {
                if (count == 15) {
                    sweep = (count - 1) * 24;
                }

                double angle = angleOffset;
                points.add(pointOnCircle(angle, centerX, centerY));
                angle = angleOffset + sweep;
                points.add(pointOnCircle(angle, centerX, centerY));

                // Space between each point, excluding start and end.
                int n = count - 2;

                if (n > 0) {
                    double space = (double) sweep / (n + 1);

                    for (int i = 1; i <= n; i++) {
                        double pointAngle = angleOffset + i * space;
                        points.add(pointOnCircle(pointAngle, centerX, centerY));
                    }
                }
            }
        }

        return points;
    }

    private Point pointOnCircle(double angle, int x, int y) {
        double rad = Math.toRadians(angle);
        // targetRadius/2 is integer division; radius 40 and arcRadius 300 give 320, so angle 0
        // lands at (x+320, y).
        double radius = targetRadius / 2 + arcRadius;

        return new Point(
                (int) Math.round(x + (radius * Math.cos(rad))),
                (int) Math.round(y + (radius * Math.sin(rad)))
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sharedCanvas == null) {
            return;
        }
        // The shared bitmap is cleared first since it keeps the previous frame.
        sharedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (center != null) {
            // useCenter true draws a filled wedge back to the arc centre rather than a band.
            sharedCanvas.drawArc(arcRect, startAngle, sweepAngle, true, arcPaint);

            for (FlingTarget target : deviceTargets) {
                sharedCanvas.drawCircle(
                        target.position.x,
                        target.position.y,
                        targetRadius + touchPadding,
                        clearPaint
                );

                // Targets are matched by position rather than by identity.
                if (selectedTarget != null && target.position.equals(selectedTarget.position)) {
                    highlightPaint.setColor(selectedColor);
                } else if (hoveredTarget != null && target.position.equals(hoveredTarget.position)) {
                    highlightPaint.setColor(highlightedColor);
                } else {
                    // An idle target takes the arc colour, so only the transparent ring shows it
                    // apart from the wedge.
                    highlightPaint.setColor(arcPaint.getColor());
                }

                sharedCanvas.drawCircle(
                        target.position.x,
                        target.position.y,
                        targetRadius,
                        highlightPaint
                );

                if (target.device.getDeviceType() == DeviceType.CHROMECAST) {
                    sharedCanvas.drawBitmap(
                            chromecastIcon.getBitmap(),
                            null,
                            target.bounds,
                            iconPaint
                    );
                } else {
                    sharedCanvas.drawBitmap(
                            deviceIcon.getBitmap(),
                            null,
                            target.bounds,
                            iconPaint
                    );
                }

                String label = target.device.getName();

                if (label != null) {
                    int x = target.position.x;
                    int y = target.position.y;
                    int labelOffset = targetRadius + touchPadding + textMargin;
                    // The label goes on the side away from the centre. A target directly above or
                    // below gets a centred label: below adds textOffset because y is the baseline,
                    // above uses the offset alone. Otherwise the label is left aligned to the
                    // right of the target or right aligned to its left.
                    int dx = center.x - target.position.x;
                    int labelY;

                    if (dx == 0) {
                        labelY = center.y - target.position.y < 0 ? (int) (y + (labelOffset + textOffset)) : y - labelOffset;
                        labelPaint.setTextAlign(Paint.Align.CENTER);
                    } else {
                        if (dx < 0) {
                            x += labelOffset;
                            labelPaint.setTextAlign(Paint.Align.LEFT);
                        } else {
                            x -= labelOffset;
                            labelPaint.setTextAlign(Paint.Align.RIGHT);
                        }

                        labelY = (int) (y + (textOffset / 2.0f));
                    }

                    // The label uses the same colour as its circle, so it follows hover and
                    // selection.
                    labelPaint.setColor(highlightPaint.getColor());
                    sharedCanvas.drawText(label, x, labelY, labelPaint);
                }
            }

            // Drawn last so the centre hole and ring lie on top of the wedge and any overlapping
            // target.
            sharedCanvas.drawCircle(center.x, center.y, touchRadius + touchPadding, clearPaint);
            sharedCanvas.drawCircle(center.x, center.y, touchRadius, circleStrokePaint);
        }


        // Copies the shared bitmap onto the view canvas with an identity matrix.
        canvas.drawBitmap(sharedBitmap, bitmapMatrix, null);

    }


    @Override
    public void onEventReceived(ManagerEvent eventType, Event event) {
        if (eventType == ManagerEvent.CAST_DEVICE_ADDED || eventType == ManagerEvent.CAST_DEVICE_REMOVED) {
            Logger.debug("FlingView", "Received event " + eventType);

            new BackgroundTask<List<CastDevice2>>(
                    new Task<List<CastDevice2>> () {
                        @Override public List<CastDevice2> run() throws Exception {
                            return loadDevices();
                        }
                        public List<CastDevice2> loadDevices() throws Exception {
                            return DeviceManagerImpl.getInstance().getDevices(
                                    CastManager.getInstance().getSupportedDeviceTypes()
                            );
                        }
                    },
                    new RestCallback<List<CastDevice2>>() {
                        @Override public void onSuccess (final List<CastDevice2> result) {
                            handleDevices(result);
                        }
                        public void handleDevices(List<CastDevice2> devices) {
                            // Rebuilds the targets, recomputing the start and sweep angles for the
                            // new device count around the last touch point.
                            if (devices.size() > 15) {
                                devices = devices.subList(0, 15);
                            }
                            if (devices.size() == 1) {
                                arcSweep = 15;
                            } else {
                                arcSweep = (360 * devices.size()) / 15;
                            }
                            ArcPosition position = getPosition(center);
                            startAngle = getStartAngle(position);
                            sweepAngle = getSweepAngle(position);
                            deviceTargets = createTargets(devices);
                            postInvalidate();
                        }
                        @Override public void onFailure (final Throwable t) {
                            Logger.error("FlingView", t);
                        }
                    }).execute();
        }
    }
}
