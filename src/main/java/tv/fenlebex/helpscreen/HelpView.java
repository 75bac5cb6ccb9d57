/*
 * Builds one help tooltip as a LinearLayout and moves it so its icon lines up with the anchor
 * point from HelpConfig. The constructor stores the config, mode and message key and then calls
 * setupViews. setupViews picks one of six tooltip layouts from the vertical placement, the
 * horizontal alignment and the layout direction, swaps the icon by tooltip mode and fills the
 * message and instruction texts. onLayout then reads the measured sizes of the whole view and of
 * the icon and places the view with setX and setY, so the icon field must already be set by
 * setupViews.
 */
package tv.fenlebex.helpscreen;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Handling the views in the help-tooltip.
 *
 */
public class HelpView extends LinearLayout {
    /**
     * Read by both setupViews and onLayout, so the same placement and alignment choose the layout
     * and the positioning formula.
     */
    private HelpConfig config;
    private int tooltipMode;
    /**
     * Kept as a field because onLayout uses the icon's measured width and height as the offset
     * from the anchor.
     */
    private ImageView icon;
    private TextKey messageKey;

    /**
     * HelpView constructor.
     */
    public HelpView(Context context, int tooltipMode, HelpConfig config, final TextKey text_key) {
        super(context);

        this.config = config;
        this.tooltipMode = tooltipMode;
        this.messageKey = text_key;

        // Runs after the fields are assigned because it reads config, tooltipMode and messageKey.
        setupViews();
    }

    /**
     * We prepare our views to show by setting them depending on the tooltip mode (thus icon)
     * and location on the screen.
     *
     */
    private void setupViews() {
        // Inflate the layout matching the configuration
        if(config.verticalPlacement == HelpConfig.VerticalPlacement.BOTTOM) {
            if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.LEFT) {
                // Under right-to-left layout the left and right layouts are swapped, so LEFT
                // inflates the right-hand layout and RIGHT inflates the left-hand one.
                if(DeviceUtils.isRtl())
                    inflate(getContext(), R.layout.help_tooltip_right, this);
                else
                    inflate(getContext(), R.layout.help_tooltip_left, this);
            }  else if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.RIGHT) {
                if(DeviceUtils.isRtl())
                    inflate(getContext(), R.layout.help_tooltip_left, this);
                else
                    inflate(getContext(), R.layout.help_tooltip_right, this);
            } else {
                // CENTER inflates the same layout whatever the layout direction.
                inflate(getContext(), R.layout.help_tooltip_center, this);
            }
        } else if(config.verticalPlacement == HelpConfig.VerticalPlacement.TOP) {
            // TOP uses the upside layouts with the same left/right swap under right-to-left
            // layout.
            if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.LEFT) {
                if(DeviceUtils.isRtl())
                    inflate(getContext(), R.layout.help_tooltip_upside_right, this);
                else
                    inflate(getContext(), R.layout.help_tooltip_upside_left, this);
            }  else if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.RIGHT) {
                if(DeviceUtils.isRtl())
                    inflate(getContext(), R.layout.help_tooltip_upside_left, this);
                else
                    inflate(getContext(), R.layout.help_tooltip_upside_right, this);
            } else {
                inflate(getContext(), R.layout.help_tooltip_upside_center, this);
            }
        }

        // Fetch the interactive elements
        TextView text = findViewById(R.id.help_view_text);
        TextView instructions = findViewById(R.id.help_view_instructions);
        icon = findViewById(R.id.help_view_icon);

        // Pick the icon matching the tooltip mode; unknown modes keep the layout's icon
        switch(tooltipMode) {
            case 100:
            case 300:
            case 400:
            case 401:
            case 402:
            case 500:
            case 501:
            case 506:
            case 507: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_tap));
                break;
            }

            // These modes pass swipe-left first to selectIfRtl, while 502 and 504 below pass the
            // same two drawables in the opposite order, so the two groups always get opposite
            // swipe icons.
            case 101:
            case 102:
            case 200:
            case 201:
            case 301:
            case 600:
            case 601: {
                icon.setImageDrawable(getResources().getDrawable(ThemeHelper.selectIfRtl(R.drawable.help_icon_swipe_left, R.drawable.help_icon_swipe_right)));
                break;
            }

            case 103: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_navigation));
                break;
            }

            case 104: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_info));
                break;
            }

            case 105:
            case 406: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_menu));
                break;
            }

            case 106: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_blue));
                break;
            }

            case 107:
            case 509:
            case 510: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_ok));
                break;
            }

            case 403:
            case 511: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_red));
                break;
            }

            case 404:
            case 512: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_green));
                break;
            }

            case 405:
            case 513: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_yellow));
                break;
            }

            case 502:
            case 504: {
                icon.setImageDrawable(getResources().getDrawable(ThemeHelper.selectIfRtl(R.drawable.help_icon_swipe_right, R.drawable.help_icon_swipe_left)));
                break;
            }

            case 503: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_longpress));
                break;
            }

            case 505: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_vertical));
                break;
            }

            case 508: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_vertical));
                break;
            }

            case 514: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_horizontal));
                break;
            }

            case 515: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_up));
                break;
            }

            case 516: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_right));
                break;
            }

            case 517: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.help_icon_stb_left));
                break;
            }

            default:
                break;
        }

        // Set the message text and the navigation instructions
        ThemeHelper.applyTheme(text, ThemeConfig.create().setTextFromKey(messageKey));
        // The instruction line depends only on the build check, never on the tooltip mode.
        if(DeviceUtils.isUnsupportedBuild())
            ThemeHelper.applyTheme(instructions, ThemeConfig.create().setTextFromKey(TextKey.BEETV_HELP_INSTRUCTIONS));
        else
            ThemeHelper.applyTheme(instructions, ThemeConfig.create().setTextFromKey(TextKey.BEETV_SWIPE_TO_NAVIGATE));
        // Wrap-content sizes let the view measure to its inflated content; its place on screen
        // comes from setX and setY in onLayout, not from relative layout rules.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout runs first so that getWidth, getHeight and the icon's size hold the
        // values the offsets below are computed from; each layout pass recomputes the position
        // from the config.
        super.onLayout(changed, left, top, right, bottom);
        if(config.verticalPlacement == HelpConfig.VerticalPlacement.BOTTOM) {
            // In left-to-right layout the left edge lands half an icon left of anchorX, e.g.
            // anchorX 500 and icon width 40 give x 480.
            if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.LEFT) {
                if(DeviceUtils.isRtl()) {
                    // The right edge lands half an icon right of anchorX, e.g. anchorX 500, view
                    // width 300 and icon width 40 give x 220, so the right edge is at 520.
                    setX(config.anchorX - getWidth() + icon.getWidth()/2);
                } else
                    setX(config.anchorX - icon.getWidth()/2);
                // BOTTOM keeps the top edge half an icon above anchorY, e.g. anchorY 400 and icon
                // height 40 give y 380; integer division drops the half pixel of an odd size.
                setY(config.anchorY - icon.getHeight()/2);
            }  else if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.RIGHT) {
                if(DeviceUtils.isRtl()) {
                    // Under RTL the left edge sits half an icon left of anchorX.
                    setX(config.anchorX - icon.getWidth()/2);
                } else
                    setX(config.anchorX - getWidth() + icon.getWidth()/2);
                setY(config.anchorY - icon.getHeight()/2);
            } else {
                // The view's middle sits on anchorX, e.g. anchorX 500 and width 300 give x 350.
                setX(config.anchorX - getWidth()/2);
                setY(config.anchorY - icon.getHeight()/2);
            }
        } else if(config.verticalPlacement == HelpConfig.VerticalPlacement.TOP) {
            if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.LEFT) {
                if(DeviceUtils.isRtl()) {
                    setX(config.anchorX - getWidth() + icon.getWidth()/2);
                } else
                    setX(config.anchorX - icon.getWidth()/2);
                // TOP puts the bottom edge half an icon below anchorY, e.g. anchorY 400, view
                // height 120 and icon height 40 give y 300, so the bottom edge is at 420.
                setY(config.anchorY - getHeight() + icon.getHeight()/2);
            }  else if(config.horizontalAlignment == HelpConfig.HorizontalAlignment.RIGHT) {
                if(DeviceUtils.isRtl()) {
                    setX(config.anchorX - icon.getWidth()/2);
                } else
                    setX(config.anchorX - getWidth() + icon.getWidth()/2);
                setY(config.anchorY - getHeight() + icon.getHeight()/2);
            } else {
                setX(config.anchorX - getWidth()/2);
                // Same vertical rule as the other TOP cases, with the view centred on anchorX as
                // in the BOTTOM centre case.
                setY(config.anchorY - getHeight() + icon.getHeight()/2);
            }
        }
    }
}
