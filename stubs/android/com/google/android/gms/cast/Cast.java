/*
 * Stand-in for com.google.android.gms.cast.Cast of play-services-cast (the GoogleApiClient Cast
 * API), which no registry here serves. A Cast device is a device: this plain stand-in plays the
 * receiver application in memory, so the app's code runs against it. The GoogleApiClient,
 * PendingResult and Status around it are Google Play services' own (play-services-base).
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Cast {

    /** Status text of the receiver application once it runs. */
    public static final String RECEIVER_READY_STATUS = "Ready To Cast";

    private static final Api.ClientKey<CastClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<CastOptions> API = new Api<>("Cast.API", new Api.AbstractClientBuilder<CastClient, CastOptions>() {
        @Override
        public CastClient buildClient(Context context, Looper looper, ClientSettings settings, CastOptions options,
                                      GoogleApiClient.ConnectionCallbacks callbacks,
                                      GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new CastClient(options);
        }
    }, CLIENT_KEY);

    public static final CastApi CastApi = new CastApi.CastApiImpl();

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onActiveInputStateChanged(int activeInputState) {
        }

        public void onStandbyStateChanged(int standbyState) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        final CastDevice castDevice;
        final Listener castListener;

        private CastOptions(Builder builder) {
            this.castDevice = builder.castDevice;
            this.castListener = builder.castListener;
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener castListener;

            public Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    /** The Cast API calls on a connected client. */
    public interface CastApi {

        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

        PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId);

        String getApplicationStatus(GoogleApiClient client);

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        final class CastApiImpl implements CastApi {

            @Override
            public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
                CastClient c = client(client);
                // getWasLaunched is true when no application is recorded on this client or a
                // relaunch is asked. With one already recorded and relaunchIfRunning false it is
                // false, even when applicationId differs, and the new id then replaces the old
                // one.
                boolean launched = c.applicationId == null || relaunchIfRunning;
                c.applicationId = applicationId;
                c.sessionId = UUID.randomUUID().toString();
                c.applicationStatus = RECEIVER_READY_STATUS;
                // The listener is called at once on the caller's thread, and the result returned
                // below is already complete with success; the real API asks the Cast device to
                // launch and completes later.
                if (c.options.castListener != null) {
                    c.options.castListener.onApplicationStatusChanged();
                }
                return PendingResults.immediatePendingResult(new ConnectionResultImpl(Status.RESULT_SUCCESS, c, launched));
            }

            @Override
            public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
                CastClient c = client(client);
                // Joining succeeds only for the application this same client launched, since
                // nothing is shared across clients; the real API joins whatever runs on the
                // device.
                Status status = applicationId.equals(c.applicationId) ? Status.RESULT_SUCCESS : new Status(2005, "Application not running");
                return PendingResults.immediatePendingResult(new ConnectionResultImpl(status, c, false));
            }

            @Override
            public String getApplicationStatus(GoogleApiClient client) {
                return client(client).applicationStatus;
            }

            @Override
            public double getVolume(GoogleApiClient client) {
                return client(client).volume;
            }

            @Override
            public void setVolume(GoogleApiClient client, double volume) throws IOException {
                CastClient c = client(client);
                // Any value is stored and the listener told at once, with no device round trip.
                c.volume = volume;
                if (c.options.castListener != null) {
                    c.options.castListener.onVolumeChanged();
                }
            }

            @Override
            public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
                CastClient c = client(client);
                c.callbacks.put(namespace, callbacks);
                if (callbacks instanceof RemoteMediaPlayer) {
                    ((RemoteMediaPlayer) callbacks).attach(c.options.castDevice);
                }
            }

            @Override
            public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
                client(client).callbacks.remove(namespace);
            }

            private static CastClient client(GoogleApiClient client) {
                if (!client.isConnected()) {
                    throw new IllegalStateException("GoogleApiClient is not connected yet.");
                }
                return client.getClient(CLIENT_KEY);
            }
        }
    }

    private static final class ConnectionResultImpl implements ApplicationConnectionResult {
        private final Status status;
        private final ApplicationMetadata metadata;
        private final String applicationStatus;
        private final String sessionId;
        private final boolean launched;

        ConnectionResultImpl(Status status, CastClient client, boolean launched) {
            this.status = status;
            // The name is built from the id here rather than reported by a receiver.
            this.metadata = new ApplicationMetadata(client.applicationId, "Cast receiver " + client.applicationId);
            this.applicationStatus = client.applicationStatus;
            this.sessionId = client.sessionId;
            this.launched = launched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return metadata;
        }

        @Override
        public String getApplicationStatus() {
            return applicationStatus;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return launched;
        }
    }

    /** The connection to one Cast device: the receiver application it runs, in memory. */
    static final class CastClient implements Api.Client {
        final CastOptions options;
        final Map<String, MessageReceivedCallback> callbacks = new ConcurrentHashMap<>();
        String applicationId;
        String applicationStatus;
        String sessionId;
        double volume = 1.0;
        private boolean connected;

        CastClient(CastOptions options) {
            this.options = options;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Connects at once with success, without binding to Google Play services as the real
            // Cast client does.
            connected = true;
            callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
        }

        @Override
        public void disconnect() {
            connected = false;
            applicationId = null;
            applicationStatus = null;
            callbacks.clear();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            signOutCallbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "CastClient " + applicationId + " " + applicationStatus);
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
