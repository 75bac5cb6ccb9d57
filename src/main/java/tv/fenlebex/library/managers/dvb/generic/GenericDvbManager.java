/*
 * Chooses a DVB playback manager by device model. initForModel records a vendor class name, the
 * DVB standard and a support flag in static fields, and getInstance later loads that class through
 * reflection as the singleton. If DVB is not supported or loading fails, the singleton is a plain
 * GenericDvbManager whose playback methods do nothing and return null, false or empty results.
 * initForModel has to run before the first getInstance, because the choice is fixed once the
 * instance exists.
 */
package tv.fenlebex.library.managers.dvb.generic;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.dvb.DvbUtils;
import tv.fenlebex.library.managers.playback.PlaybackManager;
import tv.fenlebex.library.managers.playback.ScanProgressListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewProvider;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.messages.Logger;

public class GenericDvbManager implements PlaybackManager {
	private static final String LOG_TAG = GenericDvbManager.class.getSimpleName();
	private static GenericDvbManager instance;
	/**
	 * Names the class that createInstance loads; it must be a GenericDvbManager subclass with a
	 * no-argument constructor, otherwise the lookup or cast throws and the generic fallback is
	 * used.
	 */
	private static String managerClassName = "";
	private static boolean dvbSupported = false;
	private static ProtocolStack dvbType;
	
	// selects the vendor DVB manager class for the current device model
	public static synchronized void initForModel(Boolean isDvbSupported) {
		// A false argument leaves all the static fields unchanged.
		if(isDvbSupported) {
			String model = Build.MODEL;
			switch (model) {
				case "Quad-Core Enjoy TV Box":
				case "XS":
					// These two models count as supported only when a tuner is available; without
					// one, the fields stay as they were.
					if(DvbUtils.isTunerAvailable()) {
						managerClassName = "library.geniatech.GeniatechDVBManager";
						dvbType = ProtocolStack.DVB_TERRESTRIAL;
						dvbSupported = true;
					}
					return;
				case "SH6B7C_SF001":
					managerClassName = "library.sen5.manager.SEN5DVBManager";
					dvbType = ProtocolStack.DVB_CABLE;
					dvbSupported = true;
					return;
				case "AOSP on ST6B5G_EU088_A":
					managerClassName = "library.sen5safeview.manager.SEN5DVBManager";
					dvbType = ProtocolStack.DVB_CABLE;
					dvbSupported = true;
					return;
				default:
					// An unlisted model turns support off, even if an earlier call had turned it
					// on.
					dvbSupported = false;
			}
		}
	}
	
	/**
	 * The instance is created on the first call and never replaced, so later initForModel calls do
	 * not change it.
	 */
	public static PlaybackManager getInstance() {
		if(instance == null) {
			createInstance();
		}
		return instance;
	}
	
	private static void createInstance() {
		if(dvbSupported) {
			try {
				Class<?> clazz = Class.forName(managerClassName);
				instance = (GenericDvbManager) clazz.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				Logger.info(LOG_TAG, "Fall back to generic dvb manager, reason: " +  e);
				createGenericInstance();
			}
		} else {
			createGenericInstance();
		}
	}
	
	private static void createGenericInstance() {
		Logger.debug(LOG_TAG, "Using generic DVBManager");
		instance = new GenericDvbManager();
	}
	
	public static boolean isDvbSupported() {
		return dvbSupported;
	}
	
	public static ProtocolStack getDvbType() {
		return dvbType;
	}
	
	@Override
	public void start() {
	
	}
	
	@Override
	public void setListener(ScanProgressListener listener) {
	
	}
	
	@Override
	public void stop() {
	
	}
	
	@Override
	public void release() {
	
	}
	
	@Override
	public PlayerViewProvider getPlayer() {
		return null;
	}
	
	@Override
	public String getCurrentStreamUrl() {
		return null;
	}
	
	@Override
	public String getCurrentChannelId() {
		return null;
	}
	
	@Override
	public MediaPlayer2 createPlayer(MediaPlayerManager manager, NativeSurfaceView surfaceView,
			PlayerViewProvider oldPlayerView, int width, int height) {
		return null;
	}
	
	@Override
	public boolean isPlaying() {
		return false;
	}
	
	/**
	 * Returns a fresh empty list, not null.
	 */
	@Override
	public List<Program> getEpgPrograms(Date date, Collection<String> eventIds) {
		return new ArrayList<>();
	}
	
}
