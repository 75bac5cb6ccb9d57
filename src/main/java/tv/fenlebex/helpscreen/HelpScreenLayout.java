/*
 * Shows an overlay that walks the user through an ordered sequence of help tooltips, one HelpView
 * at a time. Callers set the id order with setHelpSequence and then register a HelpConfig for each
 * id; once every id in the sequence is registered, the first tooltip is shown. Taps, horizontal
 * flings and remote keys step forward or back, and stepping past the end or pressing back calls
 * close. Each id's hundreds band maps to a HelpSection whose shown flag lives in shared
 * preferences, so close marks the section as seen and a later start for that section is dropped.
 */
package tv.fenlebex.helpscreen;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.view.GestureDetectorCompat;
import app.DensityUtils;
import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.helpscreen.callback.ChannelListCallback;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Implements EventListener only to hear USER_LANGUAGE_CHANGED, which initialize registers for.
 */
public class HelpScreenLayout extends RelativeLayout implements EventListener {
	
	TextView closeAllButton;
	/**
	 * Ensures registerHelpItem starts the sequence at most once; reset clears it so a new sequence
	 * can start.
	 */
	private boolean sequenceStarted;
	private View remindersDemoView;
	private ChannelListCallback channelListCallback;	
	private LinearLayout closeButton;
	/**
	 * Help configs keyed by help id; the first registration for an id is kept and later ones are
	 * ignored until reset clears the map.
	 */
	private Map<Integer, HelpConfig> helpItems = new HashMap<>();
	/**
	 * Fixed map from help id to tooltip text, filled once in initialize and never cleared by
	 * reset; an id missing here gives HelpView a null text.
	 */
	private Map<Integer, TextKey> helpTexts = new HashMap<>();	
	/**
	 * Order in which ids are shown; sequenceIndex points into it.
	 */
	private List<Integer> helpSequence = new ArrayList<>();
	private int sequenceIndex = 0;
	private HelpView currentHelpView;
	
    private GestureDetectorCompat gestureDetector;
	/**
	 * toString prefixes the name with an underscore and is appended to the preference key, so PLAY
	 * becomes the suffix "_PLAY".
	 */
	public static enum HelpSection {
		HOME,
		WHATSON,
		VIDEO,
		EPG,
		PLAY,
		DETAILS;
		
		@Override
		public String toString() {
			return "_" + this.name();
		}
	}
    CloseHelpListener closeListener;

    /**
     * The listener is called from close after the overlay is hidden and before reset runs.
     */
    public void setOnCloseHelpListener(CloseHelpListener listener){
        this.closeListener = listener;
    }

    public HelpScreenLayout(Context context) {
		super(context);
		initialize();
	}

	public HelpScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public HelpScreenLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Runs from every constructor; child views are not bound here but in onFinishInflate.
	 */
	private void initialize() {
		setBackgroundColor(ThemeHelper.resolveColor("color-background-transparent-light"));
		gestureDetector = new GestureDetectorCompat(getContext(), new HelpGestureListener());
		// Ids are grouped by hundreds to match the HelpSection bands used in showCurrentHelp and
		// close.
		helpTexts.put(100, TextKey.BEETV_HELP_TAP_TO_WATCH);
		helpTexts.put(101, TextKey.BEETV_HELP_DRAG_FAVOURITES);
		helpTexts.put(102, TextKey.BEETV_HELP_DRAG_FOR_MORE_MENU_ITEMS);
		helpTexts.put(103, TextKey.BEETV_HELP_STB_NAVIGATION);
		helpTexts.put(104, TextKey.BEETV_HELP_STB_INFO);
		helpTexts.put(105, TextKey.BEETV_HELP_STB_SHOW_DASHBOARD);
		helpTexts.put(106, TextKey.BEETV_HELP_STB_SEARCH);
		helpTexts.put(107, TextKey.BEETV_HELP_STB_SELECT_USER);		
		helpTexts.put(200, TextKey.BEETV_HELP_SWIPE_FOR_MORE_CATEGORIES);
		helpTexts.put(201, TextKey.BEETV_HELP_SWIPE_TO_CHANGE_CATEGORY);		
		helpTexts.put(300, TextKey.BEETV_HELP_TAP_TO_SEE_DETAILS);	
		helpTexts.put(301, TextKey.BEETV_HELP_SWIPE_TO_BROWSE_CATEGORIES);
        helpTexts.put(400, TextKey.BEETV_HELP_TAP_TO_CHANGE_VIEW);
        helpTexts.put(401, TextKey.BEETV_HELP_TAP_TO_CHANGE_DAY);
        helpTexts.put(402, TextKey.BEETV_HELP_TAP_TO_CHOOSE_CATEGORY);
        helpTexts.put(403, TextKey.BEETV_HELP_STB_RED_KEY_TO_CHANGE_VIEW);
        helpTexts.put(404, TextKey.BEETV_HELP_STB_GREEN_KEY_TO_CHANGE_DAY);
        helpTexts.put(405, TextKey.BEETV_HELP_STB_YELLOW_KEY_TO_CHOOSE_CATEGORY);
        helpTexts.put(406, TextKey.BEETV_HELP_STB_MENU_GO_TO_MENU);
		helpTexts.put(500, TextKey.BEETV_HELP_TAP_TO_CHOOSE_CHANNEL);
		helpTexts.put(501, TextKey.BEETV_HELP_TAP_TO_SEE_SCHEDULE);	
		helpTexts.put(503, TextKey.BEETV_HELP_FLING_TO_TV);
		helpTexts.put(506, TextKey.BEETV_HELP_TAP_TO_SEE_MORE_DETAILS);
        helpTexts.put(504, TextKey.BEETV_HELP_SWIPE_FOR_PREVIOUS_PROGRAM_INFO);
        helpTexts.put(507, TextKey.BEETV_HELP_TAP_TO_CHOOSE_DIFFERENT_CHANNEL);
        helpTexts.put(502, TextKey.BEETV_HELP_SWIPE_FOR_PARENT_CAT);
        helpTexts.put(505, TextKey.BEETV_HELP_SWIPE_UPDOWN_TO_CHANGE_CHANNEL);
        helpTexts.put(508, TextKey.BEETV_HELP_STB_UPDOWN_TO_CHOOSE_CHANNEL);
        helpTexts.put(509, TextKey.BEETV_HELP_STB_OK_TO_SHOW_CIB);
        helpTexts.put(510, TextKey.BEETV_HELP_STB_OK_TO_SHOW_DETAILS);
        helpTexts.put(511, TextKey.BEETV_HELP_STB_RED_KEY_FOCUS_NOTIFICATIONS);
        helpTexts.put(512, TextKey.BEETV_HELP_STB_GREEN_KEY_TO_LOCK_CONTENT);
        helpTexts.put(513, TextKey.BEETV_HELP_STB_YELLOW_KEY_TO_CHANGE_AUDIO);
        helpTexts.put(514, TextKey.BEETV_HELP_STB_LEFTRIGHT_KEY_FOR_PREVIOUS_PROGRAM);
        helpTexts.put(515, TextKey.BEETV_HELP_STB_UP_KEY_SHOW_CHANNEL_LIST);
        helpTexts.put(516, TextKey.BEETV_HELP_STB_RIGHT_KEY_SHOW_SCHEDULE);
        helpTexts.put(517, TextKey.BEETV_HELP_STB_LEFT_KEY_PARENT_CAT);
		helpTexts.put(600, TextKey.BEETV_HELP_SWIPE_FOR_PREVNEXT_PROGRAM_INFO);
		helpTexts.put(601, TextKey.BEETV_HELP_SWIPE_FOR_MORE_REC);
        EventBus.getInstance().register(this, true, new ManagerEvent[]{ManagerEvent.USER_LANGUAGE_CHANGED});
     }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The switch below matches the translated code, not the raw one.
		keyCode = RemoteKeyMap.translateKey(keyCode);
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					close();
					break;
				}
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_RIGHT:{
					showNextHelp();
					break;
				}
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					showPreviousHelp();
					break;
				}
			}
		}
		// Returns true for every key, including codes not matched above, so the overlay consumes
		// them all.
		return true;
	}	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// closeButton stays null until inflation finishes, which is why onSizeChanged checks it
		// for null.
		closeButton = findViewById(R.id.help_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		ViewUtils.applyLayoutDirection(closeButton);
		setLayoutBackground(closeButton);

		// On unsupported builds the button is hidden and onSizeChanged also skips moving it.
		if (DeviceUtils.isUnsupportedBuild()) {
			closeButton.setVisibility(GONE);
		}
		
		closeAllButton = findViewById(R.id.help_close_all);
		ThemeHelper.applyTheme(closeAllButton, ThemeConfig.create()
				.setTextFromKey(TextKey.BEETV_CLOSE_ALL_TOOLTIPLS));
		
		remindersDemoView = findViewById(R.id.help_reminders_demo_image_view);
		ViewUtils.applyLayoutDirection(remindersDemoView);
		ThemeHelper.applyTheme(remindersDemoView, ThemeConfig.create().setImageResId(
				R.drawable.help_reminders_demo_image));
	}

	/**
	 * Builds a black rounded box with a 2dp border in the white50 colour and applies it as the
	 * layout background.
	 */
	private void setLayoutBackground(LinearLayout layout) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(getResources().getColor(R.color.black));
		int borderThicknessDp = 2;
		gd.setStroke((int) DensityUtils.dpToPx(borderThicknessDp), getResources().getColor(R.color.white50));
		gd.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius));
		ThemeHelper.setBackground(layout, gd);
	}

	
	/**
	 * After each registration checks whether every id in helpSequence now has a config; only then,
	 * and only once, is the first tooltip shown. For sequence [500, 501], registering 500 does
	 * nothing and registering 501 starts it, so the sequence must be set before the last item is
	 * registered.
	 */
	public void registerHelpItem(int itemId, HelpConfig item) {
		if(!helpItems.containsKey(itemId)) {
			helpItems.put(itemId, item);
		}
		// An empty sequence never starts anything here.
		if(helpSequence != null && !helpSequence.isEmpty()) {
			boolean startSequence = true;
			for(int id : helpSequence) {
				if(!helpItems.containsKey(id)){
					startSequence = false;
				}
			}
			if(startSequence && sequenceStarted == false) {
				sequenceStarted = true;
				showCurrentHelp();
			}
		}
	}
	
	public void setHelpSequence(List<Integer> helpSequence) {
		this.helpSequence.clear();
		this.helpSequence.addAll(helpSequence);
	}

	/**
	 * Ids are grouped by hundreds: 1xx HOME, 2xx WHATSON, 3xx VIDEO, 4xx EPG, 5xx PLAY. Ids of 600
	 * and above are checked against DETAILS here. If the section's stored flag is set, the whole
	 * sequence is dropped through reset(). Errors such as an out-of-range index are logged, not
	 * thrown.
	 */
	private void showCurrentHelp() {
		try {
			int helpSection = helpSequence.get(sequenceIndex);
			if(helpSection >= 100 && helpSection < 200) {
				if(isShown(HelpSection.HOME)){
					reset(); // reset the help sequence
					return;
				}
			}
			else if(helpSection >= 200 && helpSection < 300) {
				if(isShown(HelpSection.WHATSON)){
					reset(); // reset the help sequence
					return;
				}
			}
			else if(helpSection >= 300 && helpSection < 400) {
				if(isShown(HelpSection.VIDEO)){
					reset(); // reset the help sequence
					return;
				}
			}
			else if(helpSection >= 400 && helpSection < 500) {
				if(isShown(HelpSection.EPG)){
					reset(); // reset the help sequence
					return;
				}
			}
			else if(helpSection >= 500 && helpSection < 600) {
				if(isShown(HelpSection.PLAY)){
					reset(); // reset the help sequence
					return;
				}
			}
			else if(helpSection >= 600) {
				if(isShown(HelpSection.DETAILS)){
					reset(); // reset the help sequence
					return;
				}
			}
			// The overlay becomes visible only after the section check passes; a non-dismissable
			// first item is skipped through showNextHelp, which advances the index before showing.
			setVisibility(View.VISIBLE);
			if(helpItems.get(helpSequence.get(sequenceIndex)).dismissable) {
				currentHelpView = new HelpView(getContext(), helpSequence.get(sequenceIndex), helpItems.get(helpSequence.get(sequenceIndex)), helpTexts.get(helpSequence.get(sequenceIndex)));
				addView(currentHelpView);
			} else {
				showNextHelp();
			}
		} catch (Exception e) {
			Logger.error("HelpScreenLayout", e);
		}
	}
	
	 /**
	  * A fling counts only with at most 250px of vertical drift and over 120px of horizontal
	  * travel faster than 200px/s; a finger moving from x=600 to x=400 moves forward, from 400 to
	  * 600 moves back.
	  */
	 class HelpGestureListener extends GestureDetector.SimpleOnGestureListener {

	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                float velocityY) {
	           try {
	            if (Math.abs(e1.getY() - e2.getY()) > 250) // too much vertical movement
		                return false;
	            // right to left swipe
	            if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
	               showNextHelp();
	            }  else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
	               showPreviousHelp();
	            }
	        } catch (Exception e) {
	          Logger.error("HelpScreenLayout", "Exception occured in OnFling", e);
	          }
	           // Fling always reports unhandled; onTouchEvent returns true regardless.
	           return false;
	        }

	       @Override
	       public boolean onSingleTapUp(MotionEvent e) {
	    	   showNextHelp();
	        	return true;
	       }
	       
	    }
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed so nothing beneath the overlay receives it.
		gestureDetector.onTouchEvent(event);
		 return true;
	}
	
	/**
	 * Advances first, then removes the old tooltip, and calls close once the index runs past the
	 * end. Ids without a config or marked non-dismissable are skipped by recursing: for [500, 501,
	 * 502] at index 0 with 501 non-dismissable, 502 is shown next; if all remaining ids are
	 * skipped, the recursion ends in close.
	 */
	private void showNextHelp() {
		sequenceIndex++;
		removeHelpViews();
		if(sequenceIndex >= helpSequence.size()) {
			close();
		}else {
			HelpConfig item = helpItems.get(helpSequence.get(sequenceIndex));
			if (item == null) {
				showNextHelp();
				return;
			}
			if (item.dismissable == false) {
				showNextHelp();
				return;
			}
			currentHelpView = new HelpView(getContext(), helpSequence.get(sequenceIndex), helpItems.get(helpSequence.get(sequenceIndex)), helpTexts.get(helpSequence.get(sequenceIndex)));
			Integer currentHelpSequenceItem = helpSequence.get(sequenceIndex);
			// Ids 500 and 516 ask the channel list to open instead of updating the reminders
			// image, so that image keeps its previous visibility for them.
			if(currentHelpSequenceItem == 500 || currentHelpSequenceItem == 516) {
				if(channelListCallback != null){
					channelListCallback.showChannelListCallback();
				}
				
			} else {
				updateRemindersVisibility(currentHelpSequenceItem);
			}
			addView(currentHelpView);
		}
	}
	
	/**
	 * Steps back but never below 0; unlike showNextHelp it does not skip non-dismissable items,
	 * and an id without a config leaves no tooltip on screen while the index has still moved.
	 */
	private void showPreviousHelp() {
		if (sequenceIndex - 1 < 0) {
			sequenceIndex = 0;
		}else {
			sequenceIndex--;
		}
		removeHelpViews();
		HelpConfig item = helpItems.get(helpSequence.get(sequenceIndex));
		if (item == null){
			return;
		}
		Integer currentHelpSequenceItem = helpSequence.get(sequenceIndex);
		currentHelpView = new HelpView(getContext(), helpSequence.get(sequenceIndex), helpItems.get(helpSequence.get(sequenceIndex)), helpTexts.get(helpSequence.get(sequenceIndex)));
		updateRemindersVisibility(currentHelpSequenceItem);
		addView(currentHelpView);
	}
	
	//Show the reminders demo image only in reminders help tooltip
	private void updateRemindersVisibility(int helpId) {
		// 511 is the red-key notifications tooltip, the only one that shows the reminders demo
		// image.
		if(helpId == 511) {
			remindersDemoView.setVisibility(VISIBLE);
		}else {
			remindersDemoView.setVisibility(GONE);
		}
	}

	/**
	 * Hides the overlay, notifies the listener, then marks the section of one id as shown in
	 * preferences and resets all state. The index is stepped back one because showNextHelp has
	 * already moved past the end when it calls close: for [100, 101], stepping past 101 leaves
	 * index 2, close turns it into 1, and HOME is marked. After close the caller must set a
	 * sequence and register items again.
	 */
	public void close() {
		setVisibility(View.GONE);
		if(closeListener!=null)
        closeListener.onCloseHelp();
        
        if(sequenceIndex > 0) {
        	sequenceIndex--;
        }
        if(sequenceIndex < 0) {
        	sequenceIndex = 0;
        }
        // The index is clamped into range so the lookup below cannot go past the last id.
        if(helpSequence != null && helpSequence.size() > 0){
            if(sequenceIndex >= helpSequence.size()){
                sequenceIndex = helpSequence.size() - 1;
            }
            int helpSection = helpSequence.get(sequenceIndex);
            if(helpSection >= 100 && helpSection < 200) {
                setShown(HelpSection.HOME, true);
            } else if(helpSection >= 200 && helpSection < 300) {
                setShown(HelpSection.WHATSON, true);
            } else if(helpSection >= 300 && helpSection < 400) {
                setShown(HelpSection.VIDEO, true);
            } else if(helpSection >= 400 && helpSection < 500) {
                setShown(HelpSection.EPG, true);
            } else if(helpSection >= 500 && helpSection < 600) {
                setShown(HelpSection.PLAY, true);
            } else if(helpSection >= 600) {
                setShown(HelpSection.DETAILS, true);
            }
        }
        reset(); // reset the help sequence
	}
	
	/**
	 * Clears the sequence and registered configs but keeps helpTexts and the preference flags.
	 */
	private void reset() {
		 sequenceIndex = 0;
		if(currentHelpView!=null)
		{
			removeHelpViews();
		}
		currentHelpView = null;
		 sequenceStarted = false;
		helpSequence.clear();
		helpItems.clear();
	}
	
	/**
	 * Only the PLAY section's flag is checked; help is pending while that flag is unset.
	 */
	public boolean hasPendingHelp() {
		return !SharedPreferenceStore.create().getBoolean(sectionKey(HelpSection.PLAY), getContext());
	}
	
	/**
	 * Key is the HELP_SCREEN_SHOWN string followed by the section suffix, one flag per section.
	 */
	private String sectionKey(HelpSection section) {
		return PreferenceKey.HELP_SCREEN_SHOWN.toString() + section.toString();
	}
	
	private void setShown(HelpSection section, boolean shown) {
		SharedPreferenceStore.create().putBoolean(shown, sectionKey(section), getContext());
	}
	
	private boolean isShown(HelpSection section) {
		return SharedPreferenceStore.create().getBoolean(sectionKey(section), getContext());
	}
	
	public boolean isHelpSectionShown(HelpSection section)
	{
		return isShown(section);
	}
	
    public static interface CloseHelpListener {
        public void onCloseHelp();
    }

	public void setChannelListCallback(ChannelListCallback channelListCallback) {
		this.channelListCallback = channelListCallback;
	}
	
	/**
	 * Removes only HelpView children, leaving the close buttons and reminders image in place.
	 */
	private void removeHelpViews()
	{
		int childrenCount = getChildCount();
		for(int it=0;it<=childrenCount;it++)
		{
			View v = getChildAt(it);
			if(v instanceof HelpView)
				removeView(v);
		}
	}

	@Override
	public void onEventReceived(ManagerEvent eventId, Event eventData) {
		// Re-applies the close-all label so it follows the new user language.
		if(eventId == ManagerEvent.USER_LANGUAGE_CHANGED) { //Set tooltip text on language change
			ThemeHelper.applyTheme(closeAllButton, ThemeConfig.create()
					.setTextFromKey(TextKey.BEETV_CLOSE_ALL_TOOLTIPLS));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		final int deltaWidth = w - oldw;			
		if (!DeviceUtils.isUnsupportedBuild() && oldw != 0 && closeButton != null && deltaWidth != 0) {
			LayoutParams params = (LayoutParams) closeButton.getLayoutParams();
			params.rightMargin = params.rightMargin + deltaWidth;
			closeButton.setLayoutParams(params);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					HelpScreenLayout.this.requestLayout();
				}
			});
		}
	}	
}
