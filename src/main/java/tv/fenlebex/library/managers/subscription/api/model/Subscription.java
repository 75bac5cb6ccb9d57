package tv.fenlebex.library.managers.subscription.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.store.api.model.TimeWindow;

/**
 * An active subscription of the user: the id of the subscription (as Subscription2 has it), the id
 * of this activation and its renewal status.
 */
public class Subscription implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("activeSubscriptionId")
    private String activeSubscriptionId;

    @SerializedName("status")
    private SubscriptionOption status;

    @SerializedName("validFrom")
    private long validFrom;

    @SerializedName("validTo")
    private long validTo;

    public String getId() {
        return id;
    }

    public String getActiveSubscriptionId() {
        return activeSubscriptionId;
    }

    public SubscriptionOption getStatus() {
        return status;
    }

    /**
     * The time the subscription is valid in, from validFrom to validTo (milliseconds).
     */
    public TimeWindow getPeriod() {
        return new TimeWindow(validFrom, validTo);
    }

    @Override
    public String toString() {
        return "Subscription [id=" + id + ", activeSubscriptionId=" + activeSubscriptionId + ", status=" + status + "]";
    }
}
