/*
 * Keeps a player's progress bar, start and end time labels, flipping title views and seek tooltip
 * in step with the program on screen and the playback position. Callers bind a program through
 * showProgram, which stores it as currentProgram, animates the title flipper and sets the bar up
 * depending on whether the program is selected, airing, upcoming or over; updateProgress then
 * feeds player positions in seconds from the program start. The seekPosition field is shared
 * state: -1 means idle, the seek methods set it in milliseconds, and seekCallback resets it when
 * the stream controller answers. Parental lock events rebind the current program so its masked
 * title is rewritten.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.joda.time.DateTime;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.info.RecordingInfo2;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerState;
import tv.fenlebex.library.managers.media.api.mediaplayer.SeekDirection;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewFadeUtils;
import tv.fenlebex.utils.ViewFadeUtils.AlphaLevel;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.player.PlaybackProgressApi;
import tv.fenlebex.video.player.PlayerListener;
import tv.fasternet.stb.R;

public class PlaybackProgressController implements EventListener {
	/**
	 * Chooses the animation pair bindProgram uses; ANIMATE_NONE flips nothing and makes the label
	 * fades take 0 ms.
	 */
	public enum SlideDirection {ANIMATE_LEFT, ANIMATE_RIGHT, ANIMATE_DOWN, ANIMATE_UP, ANIMATE_NONE};
	
	private static final String logTag = PlaybackProgressController.class.getSimpleName();
	
	private final VideoSeekBarLayout seekBar;
	private final TextView startTimeView;
	private final TextView endTimeView;
	/**
	 * Set by bindProgram and cleared by clearProgram; the seek methods and isLiveEdge read it
	 * directly, so a program must be bound before they run.
	 */
	private Program currentProgram;
	/**
	 * Compared with currentProgram by id to decide whether a seek moves within the playing stream
	 * or starts the bound program at a position.
	 */
	private Program selectedProgram; // might differ from the currently played program.
	private UserChannel currentChannel;
	
	private final ViewFlipper nameFlipper;
	private final TextView primaryNameView;
	private final TextView secondaryNameView;
	private final TextView seekProgressView;
	private final TextView seekTooltipView;

	private final PlaybackProgressApi streamController;

	/**
	 * Pixel padding of the seek bar, added to the thumb centre when placing the labels; being
	 * static, the most recently constructed controller sets it for every instance.
	 */
	private static int thumbOffsetX;
	/**
	 * Milliseconds from program start of a pending seek, or -1 when idle; while it is not -1,
	 * updateProgress ignores player updates so the bar does not jump back.
	 */
	private long seekPosition = -1;
	/**
	 * Set from outside through setPlaybackState; LIVE_STREAMING makes the seek methods take the
	 * position from the wall clock instead of the player.
	 */
	private PlayerState playbackState = PlayerState.INIT;
	
	private final Animation slideInLeft;
	private final Animation slideOutRight;
	
	private final Animation slideInRight;
	private final Animation slideOutLeft;
	
	private final Animation slideInUp;
	private final Animation slideOutDown;
	
	private final Animation slideInDown;
	private final Animation slideOutUp;
	
	/**
	 * Shared by every stream-controller request; success and failure both set seekPosition back to
	 * -1, which lets updateProgress move the bar again.
	 */
	private final RestCallback<Boolean> seekCallback = new RestCallback<Boolean>() {
		public void onSuccess( Boolean data ){
			resetSeekPosition(data);
		}

		public void resetSeekPosition(Boolean data) {
			seekPosition = -1;
		}

		@Override
		public void onFailure(Throwable throwable) {
			seekPosition = -1;
		}
	};

	/**
	 * The seekProgressTooltip argument is stored as seekProgressView and the seekProgressView
	 * argument as seekTooltipView, so callers must pass the views in that order.
	 */
	public PlaybackProgressController(Context context, VideoSeekBarLayout seekBar, PlayerListener listener, PlaybackProgressApi streamController, TextView startTime, TextView endTime, ViewFlipper nameFlipper, TextView titleView1, TextView titleView2, TextView title, TextView seekProgressTooltip, TextView seekProgressView) {
		this.seekBar = seekBar;
		this.seekBar.setOnSeekListener(listener);
		
		this.startTimeView = startTime;
		this.endTimeView = endTime;
		this.nameFlipper = nameFlipper;
		this.primaryNameView = titleView1;
		this.secondaryNameView = titleView2;
		this.seekProgressView = seekProgressTooltip;
		this.seekTooltipView = seekProgressView;
		
		this.streamController = streamController;
		this.slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		this.slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		
		this.slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		this.slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		
		this.slideInUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
		this.slideOutDown = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
		
		this.slideInDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
		this.slideOutUp = AnimationUtils.loadAnimation(context, R.anim.slide_out_up);
		
		// The six plain text views get only the text colour key; the same config object is then
		// extended with a background and a larger size before being applied to seekProgressView
		// alone.
		ThemeConfig themeTextKey = ThemeConfig.create().setTextColorKey("color-text");
		ThemeHelper.applyTheme(startTime, themeTextKey);
		ThemeHelper.applyTheme(endTime, themeTextKey);
		ThemeHelper.applyTheme(primaryNameView, themeTextKey);
		ThemeHelper.applyTheme(secondaryNameView, themeTextKey);
		ThemeHelper.applyTheme(seekTooltipView, themeTextKey);
		ThemeHelper.applyTheme(title, themeTextKey);

		themeTextKey
				.setBackgroundColorKey("color-player")
				.setTextSizeResId(R.dimen.font_size_xl);
		ThemeHelper.applyTheme(this.seekProgressView, themeTextKey);

		thumbOffsetX = context.getResources().getDimensionPixelSize(R.dimen.cib_seek_bar_padding_width);

		// Only the two parental events are subscribed; onEventReceived ignores every other case.
		EventBus.getInstance().register(this, true, ManagerEvent.PARENTAL_LOCKED, ManagerEvent.PARENTAL_UNLOCKED);
	}

	/**
	 * Applied only when no seek is pending and a program is bound. A position below 1 is raised to
	 * 1, for example 0 becomes 1, which also meets the seconds >= 1 rule that lets
	 * updateSeekTooltip show the tooltip.
	 */
	public void updateProgress(Long position, Long bufferedPosition, Long duration, String programId) {
		if( seekPosition != -1 || currentProgram == null ){
			return;
		}
		
		// Since && binds tighter than ||, this reads: a null id while the selected program is the
		// current one, or an id equal to the current program's.
		if( programId == null && selectedProgram != null && selectedProgram.getProgramId().equals(currentProgram.getProgramId()) || currentProgram.getProgramId().equals(programId) ){
			seekBar.setMax(duration.intValue());
			
	        if( position < 1 ){
	        	position = 1l;
	        }
			
			seekBar.setProgress(position.intValue());
			seekBar.setSecondaryProgress(bufferedPosition.intValue());
			updateSeekTooltip(position.intValue()); 
		}
	}
	
	/**
	 * Clamps the end to now for a program still airing and is true when the position is within one
	 * second of that end or past it. Example: started 30 min ago, position 1,799,500 ms gives
	 * difference 500 ms, 0 s, true; position 1,797,000 ms gives 3 s, false.
	 */
	private boolean isPositionInProgram( long positionMillis ){
		long startMillis = currentProgram.getStartMillis();
		long endMillis = currentProgram.getEndMillis();
		
		if( endMillis >= System.currentTimeMillis() ){
			endMillis = System.currentTimeMillis();
		}
		
		long duration = endMillis - startMillis;
		long difference = duration - positionMillis;
		
		return TimeUnit.MILLISECONDS.toSeconds(difference) <= 1;
	}
	
	/**
	 * Compares bar progress in seconds with whole seconds elapsed since the program start.
	 * Example: started 1800.4 s ago with progress 1799 gives 1800 - 1799 = 1, so true.
	 */
	public boolean isLiveEdge(){
		long position = seekBar.getProgress();
		long difference = System.currentTimeMillis() - currentProgram.getStartMillis();
		
		return TimeUnit.MILLISECONDS.toSeconds(difference) - position <= 1;
	}

	/**
	 * A hard lock or any unlock rebinds without animation, so the title is rewritten in the
	 * visible view through ParentalControl.maskTitle; soft locks change nothing here.
	 */
	@Override
	public void onEventReceived(ManagerEvent event, Event eventData) {
        switch (event){
			case PARENTAL_LOCKED:
				if( eventData instanceof ParentalLockEvent){
					ParentalLockEvent parentalLockEvent = (ParentalLockEvent)eventData;
					if( parentalLockEvent.getType().equals(ParentalLockEvent.LockType.HARD) ){
						bindProgram(currentProgram, SlideDirection.ANIMATE_NONE);		
					}
				}
				break;
			case PARENTAL_UNLOCKED:
				bindProgram(currentProgram, SlideDirection.ANIMATE_NONE);
				break;
			default:
				break;
		}
	}

	private RecordingInfo2 fetchRecordingForCurrent()
			throws Exception {
		return ContentManager.getInstance().getRecordingOptions(currentProgram.getChannelId());
	}

	/**
	 * Loads the channel's recording options on a background task and does nothing when they are
	 * null. The start position is a pending seek, else the time since start when live, else the
	 * player position converted from seconds; the limit is the live edge when the selected program
	 * is the airing current one, otherwise the program length.
	 */
	public void seekForward(){
		new BackgroundTask<RecordingInfo2>(() -> fetchRecordingForCurrent(), new RestCallback<RecordingInfo2>() {
			public void onSuccess( RecordingInfo2 data ){
				applyRecording(data);
			}

			public void applyRecording(RecordingInfo2 data) {
				if( data == null ){
					return;
				}

				boolean programChanged = !Objects.equals(currentProgram.getProgramId(), selectedProgram.getProgramId());
				long startMillis = currentProgram.getStartMillis();
				long position = isSeeking() ? seekPosition : playbackState == PlayerState.LIVE_STREAMING ? System.currentTimeMillis() - startMillis : TimeUnit.SECONDS.toMillis(MediaPlayerManager.getInstance().getCurrentPosition());
				long end = currentProgram.getEndMillis() - startMillis;
				long max = currentProgram.getProgramId().equals(selectedProgram.getProgramId()) && selectedProgram.isAiring() ? System.currentTimeMillis() - startMillis : end;
				long newPosition = MediaPlayerManager.getInstance().computeSeekPosition(SeekDirection.FORWARD, position, max);

				seekPosition = newPosition;

				seekBar.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(seekPosition) );
				showSeekTooltip();
				updateSeekTooltip((int) TimeUnit.MILLISECONDS.toSeconds(seekPosition));

				// Away from the end the stream is repositioned; near the end a finished program
				// leads to playNextProgram, an airing one not yet live to playStream, and one
				// already live ends the seek.
				if( !isPositionInProgram(newPosition) ){
					if( programChanged ){
						playStreamAt(currentProgram.getProgramId(), seekPosition);
					} else {
						seekStream(seekPosition);
					}
				} else if( currentProgram.getEndMillis() < System.currentTimeMillis() ){
					playNextProgram(currentProgram.getProgramId());
				} else if( playbackState != PlayerState.LIVE_STREAMING ){
					playStream(currentProgram.getChannelId());
				} else {
					stopSeeking();
				}
			}
		}).execute();
	}
	
	/**
	 * Looks up the program with the given id through EpgManager on a background task, then starts
	 * it from position 0.
	 */
	private void playNextProgram(String programId){
		Logger.debug(logTag, "Try to play next program...");

		new BackgroundTask<Program>(() -> fetchProgram(programId), new RestCallback<Program>() {
			public void onSuccess( Program program ){
				applyNextProgram(program);
			}

			public void applyNextProgram(Program program) {
				playStreamAt(program.getProgramId(), 0);
			}
		}).execute();
	}

	private static Program fetchProgram(String programId)
			throws Exception {
		return EpgManager.getInstance().getProgramById(programId);
	}
	
	private boolean isSeeking(){
		return seekPosition != -1;
	}
	
	/**
	 * Like seekForward but with no live-edge branch: it always repositions, starting the bound
	 * program when it differs from the selected one. With no pending seek and a different program,
	 * rewinding starts from the time elapsed if it is airing, else from its full duration, so a
	 * finished program is rewound from its end.
	 */
	public void seekBackward()
    {        
		new BackgroundTask<RecordingInfo2>(() -> fetchRecording(), new RestCallback<RecordingInfo2>() {
			public void onSuccess( RecordingInfo2 data ){
				applyRecording(data);
			}

			public void applyRecording(RecordingInfo2 data) {
				if( data == null ){
					return;
				}

				boolean programChanged = !Objects.equals(currentProgram.getProgramId(), selectedProgram.getProgramId());
				long startMillis = currentProgram.getStartMillis();
				long position = isSeeking() ? seekPosition : programChanged ? currentProgram.isAiring() ? System.currentTimeMillis() - startMillis : currentProgram.getDurationMillis() : playbackState == PlayerState.LIVE_STREAMING ? System.currentTimeMillis() - startMillis : TimeUnit.SECONDS.toMillis(MediaPlayerManager.getInstance().getCurrentPosition());

				seekPosition = MediaPlayerManager.getInstance().computeSeekPosition(SeekDirection.REWIND, position, currentProgram.getEndMillis() - startMillis);

				seekBar.setProgress( (int) TimeUnit.MILLISECONDS.toSeconds(seekPosition) );
				showSeekTooltip();
				updateSeekTooltip((int) TimeUnit.MILLISECONDS.toSeconds(seekPosition));

				if( programChanged ){
					playStreamAt(currentProgram.getProgramId(), seekPosition);
				} else {
					seekStream(seekPosition);
				}
			}
		}).execute();
    }

	private RecordingInfo2 fetchRecording()
			throws Exception {
		return ContentManager.getInstance().getRecordingOptions(currentProgram.getChannelId());
	}

	/**
	 * Returns -1 while idle, otherwise milliseconds from program start.
	 */
	public Long getSeekPosition(){
		return seekPosition;
	}
	
	public Program getCurrentProgram(){
		return currentProgram;
	}
	
	public boolean isCurrentProgramSelected(){
		return currentProgram != null && selectedProgram != null && currentProgram.getProgramId().equals(selectedProgram.getProgramId());
	}

	/**
	 * Also hands the channel to the seek bar.
	 */
	public void setCurrentChannel(UserChannel channel){
        currentChannel = channel;
        seekBar.loadChannel( channel );
    }
    
    public UserChannel getCurrentChannel() 
    {
        return currentChannel;
    }
    
    public void setSelectedProgram(Program program){
    	selectedProgram = program;
    }
    
    /**
     * jumpToTime is in milliseconds and is passed on as whole seconds, e.g. 90,500 becomes 90;
     * without it the offset is -1. A null program here still goes to applyProgram, which resets
     * the bar but leaves the labels' text.
     */
    public void showProgram( Program program, SlideDirection slide, PlayConfig playConfig ){
    	if( playConfig != null && playConfig.getJumpToTime() != null ){
    		applyProgram(program, slide, (int) TimeUnit.MILLISECONDS.toSeconds(playConfig.getJumpToTime()) );	
    	} else {
    		applyProgram(program, slide, -1);
    	}
    }
    
    /**
     * A null program blanks the labels and bar through clearProgram.
     */
    public void showProgram( Program program, SlideDirection slide ){
    	if( program != null ){
    		applyProgram(program, slide, -1);
    	} else {
    		clearProgram();
    	}
    }
    
    /**
     * Binding comes first because it sets currentProgram, which updateSeekBar's tooltip text
     * reads.
     */
    private void applyProgram( Program program, SlideDirection slide, int offset ){
    	bindProgram(program, slide);
        updateSeekBar(program, offset);
    }
    
    /**
     * Stores the program even when null. Without animation the visible title view is rewritten in
     * place; otherwise the text goes into the hidden view, which the flipper then brings in.
     */
    private void bindProgram(Program program, SlideDirection slide) {
    	currentProgram = program;
    	if ( program != null && nameFlipper != null ){
    		long duration = 150;
    		TextView out = null;
    		if( slide == SlideDirection.ANIMATE_NONE ){
    			out = nameFlipper.getCurrentView().getId() == R.id.show_name1 ? primaryNameView : secondaryNameView;
    			duration = 0;
    		} else {
    			out = nameFlipper.getCurrentView().getId() == R.id.show_name1 ? secondaryNameView : primaryNameView;
    		}
    		
    		SlideDirection direction = slide;
    		// Right-to-left layouts swap left and right only; up and down stay as given.
    		if( DeviceUtils.isRtl() ){
    			direction = opposite(slide);
    		}
    		
        	switch( direction ){
        		case ANIMATE_RIGHT:
        			nameFlipper.setInAnimation( slideInRight );
        			nameFlipper.setOutAnimation( slideOutLeft );
        			nameFlipper.showNext();
        			break;
        		case ANIMATE_LEFT:
        			nameFlipper.setInAnimation(slideInLeft);
        			nameFlipper.setOutAnimation(slideOutRight);
        			nameFlipper.showPrevious();
        			break;
				case ANIMATE_UP:
					nameFlipper.setInAnimation(slideInUp);
					nameFlipper.setOutAnimation(slideOutDown);
					nameFlipper.showNext();
					break;
				case ANIMATE_DOWN:
					nameFlipper.setInAnimation(slideInDown);
					nameFlipper.setOutAnimation(slideOutUp);
					nameFlipper.showNext();
					break;
        		default:
        			break;
        	}
        	
        	// The fade runs for 150 ms, or 0 ms when there is no animation.
        	ViewFadeUtils.setTextWithFade( startTimeView, formatTime( new DateTime( program.getStartDate() ) ), AlphaLevel.HALF_ALPHA, duration );
        	ViewFadeUtils.setTextWithFade( endTimeView, formatTime( new DateTime( program.getEndDate() ) ), AlphaLevel.HALF_ALPHA, duration );
            
        	out.setText(ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()));
        }
	}

	/**
	 * Swaps ANIMATE_LEFT and ANIMATE_RIGHT and returns every other value unchanged.
	 */
	private SlideDirection opposite( SlideDirection direction ){
		return direction == SlideDirection.ANIMATE_RIGHT 
				? SlideDirection.ANIMATE_LEFT 
				: direction == SlideDirection.ANIMATE_LEFT 
						? SlideDirection.ANIMATE_RIGHT 
						: direction;
	}
	
	/**
	 * Hour and minutes are formatted separately by LocalizationManager and joined with a colon.
	 */
	private String formatTime( DateTime time ){
		return LocalizationManager.getInstance().formatHour( time.toLocalTime() ) + ":" + LocalizationManager.getInstance().formatTime( time.toLocalTime(), true );
	}
    
    /**
     * Blanks only the title view currently shown, then clears currentProgram before resetting the
     * bar through the null branch of updateSeekBar.
     */
    private void clearProgram(){
    	TextView out = nameFlipper.getCurrentView().getId() == R.id.show_name1 ? primaryNameView : secondaryNameView;
    	
    	out.setText( "" );
    	startTimeView.setText( "" );
    	endTimeView.setText( "" );
    	
		currentProgram = null;
		
		updateSeekBar(null, -1);
    }
    
    /**
     * A missing program, selected program or id disables the bar at zero with the tooltip hidden
     * and fetches nothing. Otherwise the max is the duration in seconds and the state depends on
     * selection and timing; a program not started and not upcoming leaves progress and seek state
     * unchanged.
     */
    private void updateSeekBar(Program program, int offset){
    	boolean showThumb = false;
    	boolean showTooltip = false;
    	
    	if( program == null ||
    			selectedProgram == null ||
    			program.getProgramId() == null ){
    		
    		seekBar.setSeekState(false, false);
        	seekBar.hideThumb();

        	seekBar.setProgress(0);
        	seekBar.setSecondaryProgress(0);

        	hideSeekTooltip();
    	} else {
    		seekBar.setMax(program.getDurationSeconds());
    		
    		if( program.getProgramId().equals( selectedProgram.getProgramId() ) ){
        		if( program.isAiring() ){        			
        			int end = elapsedSeconds(program);
        			
        			seekBar.setSeekState(true, false);
					seekBar.setSecondaryProgress(end);

        			// Only while live streaming does the bar jump to the elapsed point and the
        			// tooltip get shown; otherwise only the buffered mark moves.
        			if( playbackState == PlayerState.LIVE_STREAMING){
        				seekBar.setProgress(end);
        				updateSeekTooltip(end);
        				
            			showTooltip = true;    				
        			} 
        			showThumb = true;
        		} else if( !program.hasStarted() ){
        			if (program.isUpcoming()) {
            			seekBar.setSeekState(false, false);
						seekBar.hideThumb();

            			seekBar.setProgress(0);
            			seekBar.setSecondaryProgress(0);
					}
				} else {
					seekBar.setSeekState(true, true);
					seekBar.setMax(program.getDurationSeconds());

					seekBar.setSecondaryProgress(program.getDurationSeconds());
					seekBar.setProgress(program.getDurationSeconds());

					showThumb = true;
				}
        		
        	} else if( program.isAiring() ){      			
        		int end = elapsedSeconds(program);
        		
        		seekBar.setSeekState(true, false);
				seekBar.setProgress(end);
				seekBar.setSecondaryProgress(end);
				showThumb = true;
			} else if( !program.hasStarted() ){
				if (program.isUpcoming()) {
					seekBar.setSeekState(false, false);
					seekBar.hideThumb();

					seekBar.setProgress(0);
					seekBar.setSecondaryProgress(0);
				}
			} else {
				seekBar.setSeekState(true, true);
				
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(program.getDurationSeconds());
				showThumb = true;
			}
    		
    		// Final copies so the anonymous callback can read the flags chosen above.
    		final boolean shouldShowThumb = showThumb;
			final boolean shouldShowToolTip = showTooltip;

    		// Thumb visibility waits for the recording options: null hides it whatever the branch
    		// chose, non-null shows it only if the branch asked. A failed fetch leaves the thumb
    		// as it was and still applies the tooltip choice.
    		new BackgroundTask<RecordingInfo2>(() -> fetchRecordingFor(program), new RestCallback<RecordingInfo2>() {
				public void onSuccess( RecordingInfo2 data ){
					applyRecording(data);
				}

				public void applyRecording(RecordingInfo2 data) {		
					if( data == null ){							
						seekBar.hideThumb();
					} else if( shouldShowThumb ){
						seekBar.showThumb();
					}
					
					if( shouldShowToolTip ){
						showSeekTooltip();
					} else {
						hideSeekTooltip();
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					if( shouldShowToolTip ){
						showSeekTooltip();
					} else {
						hideSeekTooltip();
					}
				}
			}).execute();        
    	}
    }
    
    private static RecordingInfo2 fetchRecordingFor(Program program)
			throws Exception {
		return ContentManager.getInstance().getRecordingOptions(program.getChannelId());
	}
    
    /**
     * Clamped to the program length. Example: a one-hour program that ended ten minutes ago gives
     * min(4,200,000, 3,600,000) ms, so 3600.
     */
    private int elapsedSeconds(Program program){
    	long start = program.getStartMillis();    	
    	long max = program.getEndMillis() - start;  
		long current = System.currentTimeMillis();					
		long value = Math.min(current - start, max);
		
		return (int) TimeUnit.MILLISECONDS.toSeconds(value); 
    }
    
    private void hideSeekTooltip(){
    	seekTooltipView.setVisibility( View.INVISIBLE );
    }
    
    private void showSeekTooltip(){
    	seekTooltipView.setVisibility( View.VISIBLE );
    }
    
    public void updateSeekTooltip(int seconds) {
    	// Shows the tooltip only if it is hidden, the progress label is exactly INVISIBLE and at
    	// least one second is given.
    	if( seekTooltipView.getVisibility() != View.VISIBLE && seekProgressView.getVisibility() == View.INVISIBLE && seconds >= 1 ){
    		showSeekTooltip();
    	}

        seekTooltipView.setText( formatProgramTime( currentProgram, seconds ) );

        int tooltipWidth = seekTooltipView.getMeasuredWidth();

        // A width of 0 means the view has not been measured yet, so positioning is skipped until a
        // later call.
        if (tooltipWidth == 0) {
            return;
        }

        int thumbCenterX = seekBar.getThumb().getBounds().centerX();
        // Centres the tooltip on the thumb. Example: offset 20, thumb centre 300, width 80 gives
        // 20 + 300 - 40 = 280.
        int offsetX = thumbOffsetX + thumbCenterX - tooltipWidth / 2;

        seekTooltipView.setX(offsetX);
		int thumbTop = seekBar.getThumb().getBounds().top;
		seekTooltipView.setY( thumbTop );

        // The progress label takes the bar's own progress, not the seconds argument.
        if( seekProgressView.getVisibility() == View.VISIBLE ){
            seekProgressView.setText(formatProgramTime(currentProgram, seekBar.getProgress()));

            int progressWidth = seekProgressView.getMeasuredWidth();
            offsetX = thumbOffsetX + thumbCenterX - progressWidth / 2;

            seekProgressView.setX(offsetX);
        }
    }

    /**
     * The two labels always end up in opposite states: true shows the progress label and hides the
     * tooltip.
     */
    public void setTimeLabelsVisible(boolean visible) {
		seekTooltipView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		seekProgressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Turns seconds from program start into the wall-clock time at that point; with no program the
     * text is empty.
     */
    private String formatProgramTime( Program program, int seconds ){
    	if( program == null ){
    		return "";
    	} else {
	    	long milli = program.getStartMillis() + TimeUnit.SECONDS.toMillis(seconds);
	    	DateTime time = new DateTime( milli );
	    	
	    	return LocalizationManager.getInstance().formatTimeWithPattern( time.toLocalTime(), "%s:%s:%02d" );
    	}
    }
	
	/**
	 * Goes through setFavorite with the channel id; seekCallback frees the bar when it answers.
	 */
	private void playStream(String channelId){
		streamController.setFavorite(channelId, seekCallback);
	}
	
	private void seekStream(long position){
		// Milliseconds are truncated to whole seconds, so 95,700 ms becomes 95.
		streamController.setLastPosition(TimeUnit.MILLISECONDS.toSeconds(position), seekCallback);
	}
	
	private void stopSeeking(){
    	// This path has no callback, so seekPosition is reset here.
    	streamController.clearHistory();
		seekPosition = -1;
	}
    
    private void playStreamAt(String programId, long position){
    	// Seconds are truncated as in seekStream; seekCallback resets the pending seek.
    	streamController.setProgramPosition(programId, TimeUnit.MILLISECONDS.toSeconds(position), seekCallback);
    }

	/**
	 * True while no seek is pending.
	 */
	public boolean isIdle(){
		return seekPosition == -1;
	}

	/**
	 * Holds the bar at its current position while the user drags it.
	 */
	public void startSeek(){
		// Bar seconds become milliseconds to match the other seek paths; progress 0 gives 0, not
		// -1, so even the start counts as pending.
		seekPosition = TimeUnit.SECONDS.toMillis(seekBar.getProgress());
	}

	/**
	 * Seeks the stream to the held position; the seek callback releases the bar.
	 */
	public void finishSeek(){
		// Does nothing when no seek is held.
		if( seekPosition != -1 ){
			seekStream(seekPosition);
		}
	}

	public void setPlaybackState(PlayerState state){
		this.playbackState = state;
	}
}
