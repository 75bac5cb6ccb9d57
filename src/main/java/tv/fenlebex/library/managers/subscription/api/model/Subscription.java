package tv.fenlebex.library.managers.subscription.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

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

    public String getId() {
        return id;
    }

    public String getActiveSubscriptionId() {
        return activeSubscriptionId;
    }

    public SubscriptionOption getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Subscription [id=" + id + ", activeSubscriptionId=" + activeSubscriptionId + ", status=" + status + "]";
    }
}
