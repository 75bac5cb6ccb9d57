/*
 * Builds the GraphQL document that fetches a single content item with the summary fields only,
 * without fragments. The builder keeps an optional id and Filter, and buildArguments joins them
 * inside parentheses. buildQuery places ContentSummaryFields as the selection of the content
 * field.
 */
package tv.fenlebex.library.managers.vod.api.query.library;

import tv.fenlebex.library.managers.vod.api.query.common.Filter;

public class ContentQuery {
    private final String text;

    private ContentQuery(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static final class ContentQueryBuilder {
        private String id;
        private Filter filter;

        public ContentQueryBuilder setFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public ContentQueryBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ContentQuery build() {
            return new ContentQuery(buildQuery());
        }

        private String buildQuery() {
            return
                    "{"
                            + "content"
                            + buildArguments()
                            + "{"
                            + ContentSummaryFields.text
                            + "}"
                            + "}";
        }

        /**
         * Arguments follow the same order as in the other builders, filter first and then id. The
         * check on a length above 1 skips the comma when the filter is absent or its text is
         * empty, so an id of "3" alone yields (id:"3").
         */
        private String buildArguments() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (filter != null) {
                builder.append(filter.getText());
            }

            if (id != null && !id.isEmpty()) {
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append("id:").append('"' + id + '"');
            }

            return builder.append(")").toString();
        }
    }
}
