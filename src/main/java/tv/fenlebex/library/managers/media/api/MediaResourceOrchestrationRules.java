package tv.fenlebex.library.managers.media.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The middleware's media resource orchestration rules: one body for channels, one for other
 * content. A rule set made with the no-argument constructor (the default) has neither.
 */
public class MediaResourceOrchestrationRules implements Serializable {

    @SerializedName("channel")
    private MediaResourceOrchestrationBody channelBody;

    @SerializedName("other")
    private MediaResourceOrchestrationBody otherBody;

    public MediaResourceOrchestrationRules() {
    }

    public MediaResourceOrchestrationBody getChannelBody() {
        return channelBody;
    }

    public MediaResourceOrchestrationBody getOtherBody() {
        return otherBody;
    }

    @Override
    public String toString() {
        return "MediaResourceOrchestrationRules{channel=" + channelBody + ", other=" + otherBody + '}';
    }
}
