/*
 * Gson-mapped holder for an orchestration settings payload: a preferred order list, an enable flag
 * and an ignore list, each read from a hyphenated JSON key.
 */
package tv.fenlebex.library.managers.media.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MediaResourceOrchestrationBody implements Serializable {

    @SerializedName("prefer-order")
    private List<String> preferOrder;

    /**
     * Boxed Boolean, so a payload without this key leaves it null rather than false, and callers
     * must handle that third state.
     */
    @SerializedName("orchestration-enabled")
    private Boolean orchestrationEnabled;

    @SerializedName("ignore")
    private List<String> ignoreList;

    public List<String> getPreferOrder() {
        return preferOrder;
    }

    public Boolean getOrchestrationEnabled() {
        return orchestrationEnabled;
    }

    public List<String> getIgnoreList() {
        return ignoreList;
    }

    @Override
    public String toString() {
        return "MediaResourceOrchestrationBody{" +
                "preferenceOrder=" + preferOrder +
                ", orchestrationEnabled=" + orchestrationEnabled +
                ", ignoreList=" + ignoreList +
                '}';
    }
}
