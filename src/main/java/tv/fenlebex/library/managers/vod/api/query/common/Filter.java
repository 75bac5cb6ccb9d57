/*
 * Builds the GraphQL filter argument shared by the query builders, collecting an age rating and
 * lists of stream protocols and device profiles into one object literal. Each part is rendered
 * separately to a string that is empty when the part is unset. The non-empty parts are joined by
 * commas and wrapped under either filter or contentFilter, and the built Filter keeps only that
 * final text.
 */
package tv.fenlebex.library.managers.vod.api.query.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.vod.model.DeviceType;
import tv.fenlebex.library.managers.vod.model.StreamType;

public final class Filter {
    private final String text;

    private Filter(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static final class FilterBuilder {
        /**
         * Zero or negative means no age restriction, and zero is also the value when setAgeRating
         * is never called.
         */
        private int ageRating;
        private List<StreamType> mediaResourceProtocols;
        private List<DeviceType> mediaResourceProfiles;
        /**
         * Chooses the argument name only: true writes contentFilter, and false, the default,
         * writes filter.
         */
        private boolean content;

        public FilterBuilder setAgeRating(int ageRating) {
            this.ageRating = ageRating;
            return this;
        }

        public FilterBuilder setMediaResourceProtocols(List<StreamType> mediaResourceProtocols) {
            this.mediaResourceProtocols = mediaResourceProtocols;
            return this;
        }

        public FilterBuilder setMediaResourceProfiles(List<DeviceType> mediaResourceProfiles) {
            this.mediaResourceProfiles = mediaResourceProfiles;
            return this;
        }

        public FilterBuilder setContent(boolean content) {
            this.content = content;
            return this;
        }

        public Filter build() {
            return new Filter(buildText());
        }

        private String buildText() {
            StringBuffer buffer = new StringBuffer();
            List<String> arguments = new ArrayList<>();
            // Only a positive rating is written, so setAgeRating(0) and setAgeRating(-1) both drop
            // the entry.
            String ageRating = this.ageRating <= 0 ? "" : "ageRating:" + this.ageRating;
            if (!ageRating.isEmpty()) {
                arguments.add(ageRating);
            }
            String mediaResourceProtocols = buildMediaResourceProtocols();
            if (!mediaResourceProtocols.isEmpty()) {
                arguments.add(mediaResourceProtocols);
            }
            String mediaResourceProfiles = buildMediaResourceProfiles();
            if (!mediaResourceProfiles.isEmpty()) {
                arguments.add(mediaResourceProfiles);
            }
            // When every part is empty, the whole filter text is empty, which keeps the query
            // builders from writing a comma before their next argument. For example, ageRating 16
            // with content true and a protocol list [P] gives
            // contentFilter:{ageRating:16,mediaResourceProtocol:[P]}.
            if (!arguments.isEmpty()) {
                buffer.append(content ? "contentFilter:" : "filter:");
                buffer.append("{");
                buffer.append(TextUtils.join(",", arguments));
                buffer.append("}");
            }
            return buffer.toString();
        }

        private String buildMediaResourceProtocols() {
            StringBuffer buffer = new StringBuffer();
            if (mediaResourceProtocols != null && !mediaResourceProtocols.isEmpty()) {
                buffer.append("mediaResourceProtocol:");
                buffer.append("[");
                buffer.append(TextUtils.join(",", mediaResourceProtocols));
                buffer.append("]");
            }
            return buffer.toString();
        }

        private String buildMediaResourceProfiles() {
            StringBuffer buffer = new StringBuffer();
            if (mediaResourceProfiles != null && !mediaResourceProfiles.isEmpty()) {
                buffer.append("mediaResourceProfile:");
                buffer.append("[");
                buffer.append(TextUtils.join(",", mediaResourceProfiles));
                buffer.append("]");
            }
            return buffer.toString();
        }
    }
}
