/*
 * Provides one process-wide EventManager. For each ManagerEvent type it keeps two ordered maps of
 * weakly held listeners: callbacks in one are posted to the Android main looper, and callbacks in
 * the other each run on a new thread. register and unregister edit these maps under the instance
 * lock. dispatch checks that the event fits its type, then hands each live listener an
 * EventRunnable. Callbacks run after dispatch returns, and a listener referenced only by the bus
 * can be garbage collected and stop receiving events.
 */
package tv.fenlebex.library.managers.events;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.event.api.EventManager;
import tv.fenlebex.library.messages.Logger;

public class EventBus implements EventManager 
{
	
	private static EventBus instance;
	/**
	 * Static, but assigned in the constructor, so it is set once the singleton is first created.
	 */
	private static Handler mainHandler;
	
	/**
	 * For each type, listeners are keyed by their hashCode. LinkedHashMap keeps registration
	 * order, which is the order dispatch walks them.
	 */
	private 
	
	HashMap<ManagerEvent, LinkedHashMap<Integer, WeakReference<EventListener>>> 
		mainThreadListeners = new HashMap<ManagerEvent, LinkedHashMap<Integer,WeakReference<EventListener>>>();
	
	
	private HashMap<ManagerEvent, LinkedHashMap<Integer, WeakReference<EventListener>>> 
		backgroundListeners = new HashMap<ManagerEvent, LinkedHashMap<Integer,WeakReference<EventListener>>>();

	
	private EventBus() 
	{
		mainHandler = new Handler(Looper.getMainLooper());
		
		HandlerThread handlerThread = new HandlerThread(EventBus.class.getName());
		handlerThread.start();
	}
	

	/**
	 * Creates the singleton lazily under the class lock, so concurrent first calls all get the
	 * same instance.
	 */
	public static synchronized EventManager getInstance()
	{
		if (instance == null)
			instance = new EventBus();
		return instance;
	}
	
	

	@Override
	public boolean register(EventListener listener, ManagerEvent... types)
			throws IllegalArgumentException 
	{
		// Without an explicit choice, listeners go to the background map, so their callbacks run
		// on new threads.
		return register (listener, false, types);
	}



	@Override
	public synchronized boolean register(EventListener listener, boolean isMainThread, ManagerEvent... types) throws IllegalArgumentException {
		if (listener == null || types == null)
			throw new IllegalArgumentException("classRef or types is null!");
		
		boolean ret = false;
		for (ManagerEvent type : types) 
		{
			HashMap<ManagerEvent, LinkedHashMap<Integer, WeakReference<EventListener>>> map = 
					isMainThread ? mainThreadListeners : backgroundListeners;
			
			LinkedHashMap<Integer, WeakReference<EventListener>> listeners = map.get(type);
			if (listeners == null) 
			{
				listeners = new LinkedHashMap<Integer, WeakReference<EventListener>>();
				map.put(type, listeners);
			}

			// A listener already present under its hashCode is left alone, so registering it twice
			// for a type changes nothing.
			if (!listeners.containsKey(listener.hashCode())) 
			{
				listeners.put(listener.hashCode(), new WeakReference<EventListener>(listener));
			}

			// Becomes true as soon as one type is processed, even if the listener was already
			// there. An empty types array returns false.
			ret = true;
		}
		return ret;
	}
	
	

	@Override
	public synchronized boolean unregister(EventListener listener, ManagerEvent... types)
			throws IllegalArgumentException {
		if (listener == null || types == null)
			throw new IllegalArgumentException("classRef or types is null!");
		
		boolean ret = false;
		
		for (ManagerEvent type : types) 
		{
			
			LinkedHashMap<Integer, WeakReference<EventListener>> mainListeners = mainThreadListeners.get(type);
			// Removal is tried in both maps, so the caller need not remember which thread mode was
			// used. The result is true if either map held the listener for any of the types.
			if (mainListeners != null && mainListeners.size() > 0) 
				ret = mainListeners.remove(listener.hashCode()) != null || ret;
			
			
			LinkedHashMap<Integer, WeakReference<EventListener>> backgroundListenerList = backgroundListeners.get(type);
			if (backgroundListenerList != null && backgroundListenerList.size() > 0) 
				ret = backgroundListenerList.remove(listener.hashCode()) != null || ret;

		}

		return ret;
	}
	
	
	
	
	@Override
	public synchronized boolean dispatch(ManagerEvent type, Event event) throws IllegalArgumentException {
		if (type == null)
			throw new IllegalArgumentException("Type should be defined");
		

		// The event must pass its type's class check. On a mismatch nothing is sent and false is
		// returned.
		if (!type.checkEventClassMatch(event))
		{
			Logger.debug("EventManager", String.format("dispatchEvent of type %s - cannot dispatch event, type cannot be matched with event argument", type.toString()));
			return false;
		}
		
		// Progress events are not logged. Every other type logs its name and, when present, the
		// event's toString.
		if (type != ManagerEvent.PLAYER_PROGRESS_CHANGED) {
			if (event == null) {
				Logger.debug("EventManager", String.format("dispatchEvent of type %s", type.toString()));			
			} else {
				Logger.debug("EventManager", String.format("dispatchEvent, type %s, event: %s", type.toString(), event.toString()));
			}
		}

		boolean ret = false;

		// Main-thread listeners are queued before background threads start. The result is true if
		// either group had a live listener.
		if (dispatchTo (mainThreadListeners.get(type), mainHandler, type, event))
			ret = true;

		if (dispatchTo (backgroundListeners.get(type), null, type, event))
			ret = true;
		
		return ret;
	}
	


	private boolean dispatchTo (LinkedHashMap<Integer, WeakReference<EventListener>> listeners,
							Handler handler,
								ManagerEvent type,
							Event event)
	{
		if (listeners == null)
			return false;
		

		boolean ret = false;
		
		for (Object key : listeners.keySet()) 
		{
			WeakReference<EventListener> ref = listeners.get(key);
			if (ref == null)
				continue;
			try 
			{
				// A cleared weak reference is skipped, but its entry is not removed here.
				if (ref.get() != null) 
				{
					// The runnable holds a strong reference, so the listener stays reachable until
					// its callback has run.
					EventRunnable r = new EventRunnable(type, ref.get(), event);
					
					// without a handler the listener is called on a new thread
					if (handler != null)
						handler.post(r);
					else
						new Thread(r).start();
						
					ret = true;
				}
			} catch (Exception e) 
			{
				// An exception from posting or from starting the thread is logged, and the loop
				// moves on to the next listener.
				Logger.error("EventManager", String.format("Exception when dispatching event of type %s: %s",type, e.getMessage()));
			}
			
		}  
		return ret;
	}

	
	@Override
	public boolean dispatch(ManagerEvent type) throws IllegalArgumentException {
		// Sends the type with a null event, which must still pass the type's class check.
		return dispatch(type, null);
	}


	/**
	 * Carries one callback; run calls the listener directly, on whichever thread executes the
	 * runnable.
	 */
	private class EventRunnable implements Runnable {
		private ManagerEvent type;
		private EventListener listener;
		private Event event;

		private EventRunnable(ManagerEvent type, EventListener listener,
				Event event) {
			this.type = type;
			this.listener = listener;
			this.event = event;
		}

		@Override
		public void run() 
		{
			listener.onEventReceived(type, event);
		}
	}

}
