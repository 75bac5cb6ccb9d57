/*
 * Assembles the GraphQL document that fetches one content item or collection with full content and
 * media details. The builder gathers an optional Filter, id and categoryId, and buildArguments
 * turns them into the parenthesised argument list. buildQuery then wraps the
 * CollectionFieldsFragment selection in a content field and appends the two fragment definitions
 * it spreads.
 */
package tv.fenlebex.library.managers.vod.api.query.content;

import tv.fenlebex.library.managers.vod.api.query.common.ContentFieldsFragment;
import tv.fenlebex.library.managers.vod.api.query.common.Filter;
import tv.fenlebex.library.managers.vod.api.query.common.MediaFieldsFragment;

public class ContentCollectionQuery {
    private final String text;

    private ContentCollectionQuery(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static final class ContentCollectionQueryBuilder {
        private String id;
        private Filter filter;
        private String categoryId;

        public ContentCollectionQueryBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ContentCollectionQueryBuilder setFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public ContentCollectionQueryBuilder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public ContentCollectionQuery build() {
            return new ContentCollectionQuery(buildQuery());
        }

        /**
         * The fragment definitions must follow the closing brace of the operation, since a GraphQL
         * document lists them as separate top-level definitions.
         */
        private String buildQuery() {
            return
                    "{"
                            + "content"
                            + buildArguments()
                            + "{"
                            + CollectionFieldsFragment.text
                            + "}"
                            + "}"
                            + ContentFieldsFragment.text
                            + MediaFieldsFragment.text;
        }

        private String buildArguments() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (filter != null) {
                builder.append(filter.getText());
            }

            if (id != null && !id.isEmpty()) {
                // The builder already holds the opening parenthesis, so a length above 1 means an
                // earlier argument was written and needs a comma, while an empty filter text
                // leaves the length at 1. For example, filter ageRating 16 and categoryId "7" give
                // (filter:{ageRating:16},categoryId:"7"), and nothing set gives ().
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append("id:").append('"' + id + '"');
            }

            if (categoryId != null && !categoryId.isEmpty()) {
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append("categoryId:").append('"' + categoryId + '"');
            }

            return builder.append(")").toString();
        }
    }
}
