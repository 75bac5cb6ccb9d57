package tv.fenlebex.library.managers.messaging.model;

import com.google.gson.annotations.SerializedName;

/**
 * An enum with all currently supported channel push messaging protocols.
 *
 */
public enum StreamType
{
    /**
     * Polling messaging protocol.
     */
    @SerializedName("poll") POLL,

    /**
     * Push messaging protocol with Nginx streaming server.
     */
    @SerializedName("nginxstream") NGINX_STREAM
}
