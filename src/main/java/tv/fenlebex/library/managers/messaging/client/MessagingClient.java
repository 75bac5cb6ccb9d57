/*
 * Keeps one long-lived HTTP stream open to a push server for the logged-in user and turns the JSON
 * arrays it delivers into EventBus events. Login and resume events call connect, which fetches
 * messaging options from the middleware, takes the first nginxstream entry and enqueues an
 * OAuth1-signed OkHttp call. The call's callback reads the body chunk by chunk and passes each
 * complete message to handleMessage, while logout and pause call disconnect. A failed call, an
 * ended stream or a missing option goes through restart, which disconnects and posts connect on a
 * private handler thread after a random delay. The shared status field gates this cycle: connect
 * proceeds only from STOPPED, restart acts only when not STOPPED, and each change is broadcast as
 * an event.
 */
package tv.fenlebex.library.managers.messaging.client;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.CommandInvokedEvent;
import tv.fenlebex.library.managers.events.EasMessageEvent;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.MessagingClientStatusEvent;
import tv.fenlebex.library.managers.events.ResourceChangedEvent;
import tv.fenlebex.library.managers.messaging.client.response.MessagingOptionsList;
import tv.fenlebex.library.managers.messaging.model.MessagingStatus;
import tv.fenlebex.library.managers.messaging.model.StreamType;
import tv.fenlebex.library.managers.messaging.model.message.BsMessage;
import tv.fenlebex.library.managers.messaging.model.message.Command;
import tv.fenlebex.library.managers.messaging.model.message.EasMessageBody;
import tv.fenlebex.library.managers.messaging.model.message.MessagingOption;
import tv.fenlebex.library.managers.messaging.model.message.ResourceChangedBody;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1SigningInterceptor;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;

/**
 * Push messaging client that keeps a stream connection to the Nginx streaming server and dispatches received messages.
 *
 */
public class MessagingClient implements EventListener
{
    /**
     * This object instance.
     */
    private static MessagingClient instance;

    /**
     * Handler instance.
     */
    private Handler handler;

    /**
     * Messaging client status.
     */
    MessagingStatus status;

    /**
     * Reference to current stream call (in order to be able to cancel it).
     */
    private Call call;

    /**
     * Runnable that will be invoked on an attempt to reconnect.
     */
    private Runnable reconnectTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the handler thread after the delay set in restart, and does nothing unless
            // status is still STOPPED at that moment.
            connect();
        }
    };

    /**
     * Call's callback function - called when request is returned.
     */
    private Callback responseCallback = new Callback()
    {
        @Override
        public void onFailure(Call call, IOException e)
        {
            // Cancelling a call in disconnect also ends up here, but disconnect has already set
            // STOPPED, so the restart below only logs and skips.
            Logger.debug("MessagingClient", String.format("[onFailure] triggered with log %s", e.getMessage()));
            synchronized (MessagingClient.this)
            {
                // A failure of an earlier call is ignored once a newer call has replaced it.
                if (call != MessagingClient.this.call)
                {
                    return;
                }

                restart(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response)
        {
            // OkHttp runs this on its own dispatcher thread, so the synchronous read loop below
            // ties up that thread until the stream ends, fails or the thread is interrupted.
            if(!Thread.currentThread().isInterrupted())
            {
                if (response.body() != null)
                {
                    InputStream inStream = response.body().byteStream();

                    if (inStream != null)
                    {
                        final long contentLength = response.body().contentLength();

                        // The cast to int below needs the length to fit, and a longer body is
                        // refused before any reading.
                        if (contentLength > Integer.MAX_VALUE)
                        {
                            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                        }

                        // A streamed body usually reports -1 (unknown length), so it starts at
                        // 4096 bytes, and ByteArrayBuffer grows as bytes are appended.
                        int initialCapacity = (contentLength <= 0) ? 4096 : (int) contentLength;

                        ByteArrayBuffer buffer = new ByteArrayBuffer(initialCapacity);

                        try
                        {
                            byte[] tmp = new byte[4096];
                            int bytesRead;

                            // The loop ends at end of stream or on interrupt. A message can
                            // come in several reads, so the bytes build up until they end a
                            // JSON array or a ping, and only then go to handleMessage.
                            while ((bytesRead = inStream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted())
                            {
                                buffer.append(tmp, 0, bytesRead);

                                // The whole build-up is re-decoded after every read. For example,
                                // the reads "[{...", "...}" and "]" are held until the third, when
                                // the trimmed text ends with "]" and all three go out as one
                                // message.
                                byte[] result = buffer.toByteArray();
                                String received = new String(result, "UTF-8").trim();
                                if (received.endsWith("]") || received.endsWith("%p%"))
                                {
                                    buffer.clear();

                                    // The copy in result was taken before clear, so clearing the
                                    // buffer does not affect the bytes being handled.
                                    handleMessage(result);
                                }
                            }
                        }
                        catch (SocketException ex)
                        {
                            // Cancelling the call usually ends the read this way, which is why
                            // only a short line is logged here and the stream is not treated as an
                            // error.
                            Logger.error("MessagingClient", "Socket exception occurred while running");
                        }
                        catch (Exception ex)
                        {
                            Logger.error("MessagingClient", ex);
                        }
                        finally
                        {
                            try
                            {
                                // The stream is closed on every path out of the loop, and the
                                // restart check below runs afterwards whatever the outcome.
                                inStream.close();
                            }
                            catch (Exception ex)
                            {
                                Logger.error("MessagingClient", "Exception while trying to close input stream", ex);
                            }
                        }
                    }
                }

                // Stream has ended, try to connect again, unless a newer call has replaced this one
                synchronized (MessagingClient.this)
                {
                    // This matches the check in onFailure: a call that was replaced by a newer
                    // connect must not tear the newer one down.
                    if (call == MessagingClient.this.call)
                    {
                        restart("Stream closed");
                    }
                }
            }
        }
    };

    /**
     * Reference to event timers fired after EAS messages come.
     */
    private HashMap<EasMessageBody, Timer> eventTimers;

    /**
     * Private brief constructor.
     */
    private MessagingClient()
    {
        // Only these four lifecycle events reach onEventReceived, and each of them maps to connect
        // or disconnect there.
        EventBus.getInstance().register(this, new ManagerEvent[]{ManagerEvent.USER_LOGGED_IN, ManagerEvent.USER_LOGGED_OUT, ManagerEvent.APPLICATION_RESUMED, ManagerEvent.APPLICATION_PAUSED});

        // Set default state
        status = MessagingStatus.STOPPED;

        // Create handler on a dedicated thread
        HandlerThread handlerThread = new HandlerThread("MessagingClient");

        // The thread must be started before getLooper, which otherwise has no looper to return.
        handlerThread.start();

        // Delayed reconnects posted in restart run on this thread, keeping them off the caller's
        // thread.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Initialise static instance of MessagingClient manager.
     */
    public static void init()
    {
        Logger.debug("MessagingClient", "[init] called");

        // Repeat calls keep the first instance, so the EventBus registration and handler thread
        // are created only once.
        if (instance == null)
        {
            instance = new MessagingClient();
        }
    }

    /**
     * Try to find and establish connection to Nginx streaming server.
     */
    private synchronized void connect()
    {
        Logger.debug("MessagingClient", "[connect] called");

        // STARTING and STARTED also fail this check, so a second login or resume event cannot open
        // a parallel stream.
        if(status == MessagingStatus.STOPPED)
        {
            Logger.info("MessagingClient", "Starting messaging stream connection...");

            // STARTING is set before the blocking options request, so a failure inside the try
            // still sees a non-STOPPED status and restart schedules a retry.
            setStatus(MessagingStatus.STARTING);

            try
            {
                // Fetch messaging options from middleware
                MessagingOptionsList options = OkHttpRestApi.getInstance().<MessagingOptionsList>getList(MessagingOptionsList.class, buildOptionsUrl(), null).getData();

                // Obtain Nginx address if exists
                boolean nginxSupport = false;

                // Only the first option with the nginxstream type is used, because of the break
                // below, and other types such as poll are skipped.
                for(MessagingOption option : options.getOptions())
                {
                    if(option.getStreamType() != StreamType.NGINX_STREAM)
                    {
                        continue;
                    }

                    nginxSupport = true;

                    // A missing logged-in user throws here, and the exception is handled by the
                    // catch below like any other connect failure.
                    Consumer consumer = UserManager.getInstance().getLoggedInUser().getConsumer();
                    ConfigurationApi configurationManager  = ConfigurationManagerImpl.getInstance();

                    // The server's ping interval plus a local margin becomes the socket timeout.
                    // For example, 30 plus 10 gives 40 seconds, which is 40000 ms, so 40 seconds
                    // without any bytes, pings included, fails the read and triggers a restart.
                    int pingTimeout = configurationManager.get("msgpush.nginxstream.client.PING_INTERVAL", Integer.class);
                    Logger.debug("MessagingClient", String.format(Locale.US, "[connect] ping interval read as %d seconds", pingTimeout));
                    pingTimeout += configurationManager.get("local.MESSAGING_CLIENT_PING_INTERVAL_INCREASE", Integer.class);
                    pingTimeout = (int) TimeUnit.SECONDS.toMillis(pingTimeout);

                    // STARTED is set before the call is enqueued, so a callback that fails at once
                    // already finds a non-STOPPED status and reschedules.
                    setStatus(MessagingStatus.STARTED);

                    // Then create new connection using Nginx streaming server
                    this.call = createHttpClient(consumer, pingTimeout).newCall( new Request.Builder()
                            .url(option.getAddress() + "?type=nginxstream&takeover=true&channel=" + consumer.getToken())
                            .get()
                            .addHeader("Accept", "application/vnd.fenlebex+json;version=" + OkHttpRestApi.getVersion())
                            .build());



                    // enqueue returns at once, and all further work for this stream happens in
                    // responseCallback.
                    this.call.enqueue(responseCallback);

                    break;
                }

                // An options list without a stream entry is treated as a failure, so the client
                // keeps retrying at random intervals instead of staying idle.
                if(!nginxSupport)
                {
                    restart("Messaging options dont contain stream messaging type.");
                }
            }
            catch (Exception e)
            {
                // Covers network errors, null data and a null client from createHttpClient, and
                // each of them leads to a delayed retry.
                restart(e.getMessage());
            }
        }
        else
        {
            Logger.debug("MessagingClient", "Messaging already started");
        }
    }

    /**
     * Creates http client with suitable interceptors and authentication strategies for particular case.
     *
     * @param consumer User consumer instance
     * @param pingTimeout Ping timeout interval in milliseconds
     * @return new OkHttp client instance, or null if there is no consumer
     */
    private OkHttpClient createHttpClient(final Consumer consumer, final int pingTimeout)
    {
        // The builder stays null when there is no consumer, and in that case the method returns
        // null.
        OkHttpClient.Builder okHttpClientBuilder = null;
        OkHttpClient okHttpClient = null;
        Oauth1SigningInterceptor interceptor;

        if (consumer != null)
        {
            interceptor = new Oauth1SigningInterceptor.Builder()
                    .consumerKey(consumer.getConsumerKey())
                    .consumerSecret(consumer.getConsumerSecret())
                    .accessToken(consumer.getToken())
                    .accessSecret(consumer.getTokenSecret())
                    .build();

            // The same value serves as the connect and read timeout, so a silent stream times out
            // after one ping interval plus the margin.
            okHttpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(pingTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(pingTimeout, TimeUnit.MILLISECONDS);
        }

        try
        {
            // When http.proxyHost or http.proxyPort is not set, Integer.parseInt or the address
            // constructor throws, the empty catch absorbs it, and the client connects directly.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort"))));

            if (okHttpClientBuilder != null)
            {
                okHttpClientBuilder.proxy(proxy);
            }
        }
        catch (Exception ignored) {}

        // A proxy is applied only to a builder that exists, so a missing consumer never yields a
        // client.
        if (okHttpClientBuilder != null)
        {
            okHttpClient = okHttpClientBuilder.build();
        }

        return okHttpClient;
    }

    /**
     * Disconnect current Messaging Client and attempt to reconnect in random interval.
     *
     * @param reason Reason log
     */
    private synchronized void restart(String reason)
    {
        Logger.debug("MessagingClient", String.format("[restart] called (reason: %s), client status %s", reason, status));

        // A STOPPED status means disconnect already ran, through logout or pause, and a late
        // failure callback must not revive the connection.
        if (status != MessagingStatus.STOPPED)
        {
            // disconnect sets STOPPED, which connect requires, so the scheduled reconnect can
            // start a new stream.
            disconnect();

            // Random.nextInt needs a positive bound, so this configuration value must be at least
            // 1. With 30, the delay is 0 to 29 whole seconds.
            int maxDelayValue = ConfigurationManagerImpl.getInstance().get("msgpush.client.MESSAGING_RESTART_MAX_DELAY", Integer.class);

            // Retry after interval, between 0 and N seconds, where N is defined as configuration value
            Random r = new Random();
            // The random spread keeps many clients that lost the same server from reconnecting at
            // the same instant.
            int seconds = r.nextInt(maxDelayValue);

            Logger.info("MessagingClient", "Reconnect in " + seconds + " seconds.");

            // Literally try to reconnect
            handler.postDelayed(this.reconnectTask, TimeUnit.SECONDS.toMillis(seconds));
        }
        else
        {
            Logger.info("MessagingClient", "Skipping restart command, messaging client already stopped!");
        }
    }

    /**
     * Disconnect method for Messaging Client.
     */
    private synchronized void disconnect()
    {
        Logger.info("MessagingClient", "Disconnect from stream in progress...");

        // Status is set before the cancel so that the failure callback the cancel produces sees
        // STOPPED and does not schedule another reconnect.
        setStatus(MessagingStatus.STOPPED);

        if(call != null)
        {
            // The call reference is kept after cancelling, so a later callback for it still passes
            // the same-call check and reaches restart, which skips it because of STOPPED.
            call.cancel();
        }

        // Drops any reconnect that is still waiting, so logout or pause cannot be undone by a
        // retry that was queued earlier.
        handler.removeCallbacks(reconnectTask);
    }

    /**
     * Sets current messaging client status to new value passed as argument and dispatches event as well.
     *
     * @param clientStatus New messaging client value
     */
    private void setStatus(MessagingStatus clientStatus)
    {
        // The event is dispatched on every call, even when the new status equals the old one.
        status = clientStatus;

        // Listeners run on whichever thread changed the status: the caller of connect, the handler
        // thread or an OkHttp thread.
        EventBus.getInstance().dispatch(ManagerEvent.MESSAGING_CLIENT_STATUS_CHANGE, new MessagingClientStatusEvent(status));
    }

    /**
     * Return messaging client status.
     *
     * @return MessagingClientStatus enum
     */
    public MessagingStatus getStatus()
    {
        return status;
    }

    /**
     * Event listeners method - receives upstream events.
     *
     * @see EventListener
     *
     * @param type event type
     * @param e generic event object
     */
    @Override
    public void onEventReceived(ManagerEvent type, Event e)
    {
        Logger.debug("MessagingClient", String.format("[onEventReceived] called (EventType: %s)", type));

        // connect runs a blocking options request, so the caller that dispatched the login or
        // resume event waits for it.
        if(type == ManagerEvent.USER_LOGGED_IN)
        {
            connect();
        }
        else if(type == ManagerEvent.USER_LOGGED_OUT)
        {
            // Logout and pause both stop the stream and cancel pending reconnects, and a later
            // login or resume starts again from STOPPED.
            disconnect();
        }
        else if(type == ManagerEvent.APPLICATION_PAUSED)
        {
            disconnect();
        }
        else if(type == ManagerEvent.APPLICATION_RESUMED)
        {
            connect();
        }
    }

    /**
     * Builds full messaging options URL.
     *
     * @return full messaging options URL as String
     */
    private String buildOptionsUrl()
    {
        ConfigurationApi configurationManager  = ConfigurationManagerImpl.getInstance();

        String middlewareUrl = configurationManager.get("local.MIDDLEWARE_ADDRESS", String.class);
        String optionsUri = configurationManager.get("local.MESSAGING_OPTIONS_URL", String.class);

        // The two values are joined with nothing in between, so any slash has to be part of one of
        // them.
        return middlewareUrl + optionsUri;
    }

    /**
     * Return this class instance.
     *
     * @return this class instance
     */
    public static MessagingClient getInstance()
    {
        // Returns null until init has run.
        return instance;
    }

    /**
     * Parses a received stream chunk and dispatches the messages it contains.
     *
     * @param bytes received chunk
     */
    private void handleMessage(byte[] bytes)
    {
        try
        {
            // Any exception in parsing or dispatch is caught at the end of this method, so one bad
            // message is logged without closing the stream.
            if (bytes != null)
            {
                // Each message is decoded whole as UTF-8.
                String line = new String(bytes, "UTF-8");

                // Ping chunks carry no messages
                if(line.contains("%p%"))
                {
                    // The ping marker is removed, and the chunk is dropped only if nothing else
                    // remains.
                    Logger.debug("MessagingClient", "[onSuccess] received exact ping char %p%");
                    // For example, "%p%" alone becomes empty and is dropped, while "%p%[{...}]"
                    // keeps the array and goes on to parsing.
                    line = line.replace("%p%", "").trim();

                    if (line.isEmpty())
                    {
                        return;
                    }
                }

                Logger.debug("MessagingClient", String.format("[onSuccess] received message %s of size %d B, transform and check it's type now ", line, bytes.length));

                // Transform obtained message to Base object
                Gson gson = new Gson();
                Type collectionType = new TypeToken<List<BsMessage>>() {}.getType();
                // The stream sends a JSON array, so even a single message arrives as a list of
                // one, and text that is not an array throws into the catch below.
                List<BsMessage> messageList = gson.fromJson(line, collectionType);

                for(BsMessage m : messageList)
                {
                    // getBody converts the body to its typed class here, so the cast in each case
                    // below returns the already converted object.
                    if (m.getType() == null || m.getBody() == null)
                    {
                        Logger.error("MessagingClient", "Message with empty body not supported: " + line);
                        continue;
                    }

                    switch (m.getType())
                    {
                        case COMMAND_INVOKE:
                            Logger.debug("MessagingClient", String.format("message of type %s received, dispatching event ", m.getType()));

                            // The generic getBody infers Command from this assignment, and a body
                            // of another class would throw ClassCastException, which the outer
                            // catch logs.
                            Command command = m.getBody();

                            EventBus.getInstance().dispatch(ManagerEvent.COMMAND_INVOKE, new CommandInvokedEvent(command));
                            break;

                        case RESOURCE_CHANGED:
                            Logger.debug("MessagingClient", String.format("message of type %s received, dispatching event ", m.getType()));

                            // The typed body matches RESOURCE_CHANGED because getBody chooses the
                            // class from the same type field the switch uses.
                            ResourceChangedBody resourceBody = m.getBody();

                            EventBus.getInstance().dispatch(ManagerEvent.RESOURCE_CHANGED, new ResourceChangedEvent(resourceBody.getResource()));
                            break;

                        case EAS_MESSAGE:
                            // Check if allowed, if device type is STB - only then it's allowed to receive EAS messages
                            if (DeviceManagerImpl.getInstance().getCurrentDevice().getDeviceType() == DeviceType.ANDROID_STB || DeviceManagerImpl.getInstance().getCurrentDevice().getDeviceType() == DeviceType.STB)
                            {
                                // Only ANDROID_STB and STB devices get this far, and other device
                                // types skip EAS messages entirely.
                                EasMessageBody easBody = m.getBody();
                                EasMessageEvent easEventObj = new EasMessageEvent(easBody);

                                // UNKNOWN, the field's default when the JSON has no alert type,
                                // ends in the warning branch below.
                                switch (easEventObj.getMessage().getAlertEventType())
                                {
                                    case START_LIVE:
                                    case STOP_LIVE:

                                        Logger.debug("MessagingClient", String.format("EAS message of type %s received, dispatching event now ", easEventObj.getMessage().getAlertEventType()));
                                        EventBus.getInstance().dispatch(ManagerEvent.EAS_MESSAGE, easEventObj);

                                        break;

                                    // isActive for STATIC uses the start and end times with one
                                    // second of slack on each side, and a missing start or end
                                    // counts as active.
                                    case STATIC:

                                        // Check if alert is active, if yes - immediately dispatch, if not (already passed) - discard it, if alert is still to start - set timer
                                        if (easEventObj.getMessage().isActive())
                                        {
                                            EventBus.getInstance().dispatch(ManagerEvent.EAS_MESSAGE, easEventObj);
                                            continue;
                                        }
                                        else
                                        {
                                            // getTimeUntilStart never goes below zero, so a start
                                            // time already passed but not active gives 0 and the
                                            // message is discarded. A start 90 s ahead gives 90000
                                            // ms.
                                            if (easEventObj.getMessage().getTimeUntilStart() > 0)
                                            {
                                                if (this.eventTimers == null)
                                                {
                                                    this.eventTimers = new HashMap<>();
                                                }

                                                // Each delayed alert gets its own Timer thread,
                                                // named with the alert id.
                                                final Timer timer = new Timer("eas message delay trigger: " + easEventObj.getMessage().getAlertId());
                                                long afterTime = easEventObj.getMessage().getTimeUntilStart();
                                                final EasMessageBody easMessage = easEventObj.getMessage();
                                                final TimerTask easTask = new EasMessageTask(easMessage);

                                                synchronized (this)
                                                {
                                                    // EasMessageBody defines no equals or hashCode, so
                                                    // keys compare by identity and each received body
                                                    // gets its own entry. The lock is shared with the
                                                    // removal in the timer task.
                                                    this.eventTimers.put(easMessage, timer);
                                                }

                                                // The timer is cancelled and its entry removed once the alert has run.
                                                timer.schedule(new TimerTask()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            // The finally block cancels the timer and removes
                                                            // its map entry even when the alert task throws.
                                                            easTask.run();
                                                        }
                                                        finally
                                                        {
                                                            // Cancelling from inside its own task lets the Timer
                                                            // thread end once this one-shot run is done.
                                                            timer.cancel();
                                                            synchronized (MessagingClient.this)
                                                            {
                                                                eventTimers.remove(easMessage);
                                                            }
                                                        }
                                                    }
                                                }, afterTime);

                                                Logger.debug("MessagingClient", String.format("EAS message of type STATIC received, dispatching event at %s ", new Date(DateUtils3.currentTimeMillis() + afterTime)));
                                            }
                                            else
                                            {
                                                // Reached when the start time is zero or already
                                                // past, so the alert has no future start to wait
                                                // for.
                                                Logger.debug("MessagingClient", "EAS message of type STATIC received, discarding it since its type is static and time already passed!");
                                            }
                                        }

                                        break;

                                    default:
                                        Logger.warn("MessagingClient", "Unknown EAS message type!?!? " + easEventObj.getMessage().getAlertEventType());
                                }

                                // Ends the EAS case after any inner branch, including the
                                // unknown-type warning, so control never falls into the default
                                // case below.
                                break;
                            }
                            else
                            {
                                Logger.debug("MessagingClient", "EAS message received, but will be discarded since this device isnt stb");
                                // continue skips only this message, so later messages in the
                                // same array are still processed.
                                continue;
                            }

                        // Covers GENERIC and any other type with no case above: it is logged and
                        // skipped, and later messages in the array are still handled.
                        default:
                            Logger.error("MessagingClient", "Message received, but type not supported: " + line);
                            break;
                    }
                }
            }
            else
            {
                Logger.debug("MessagingClient", "[onSuccess] received empty message");
            }
        }
        catch (Exception ex)
        {
            Logger.error("MessagingClient", "[onSuccess] failed to parse or dispatch received message", ex);
        }
    }
}
