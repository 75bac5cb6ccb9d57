/*
 * Builds the GraphQL document that fetches one category and its contents, selected by an optional
 * id and an optional Filter. buildArguments renders those into a parenthesised list, and
 * buildQuery wraps the ContentConnectionFragment selection inside a category field. The request
 * therefore asks for up to 10000 contents at once.
 */
package tv.fenlebex.library.managers.vod.api.query.library;

import tv.fenlebex.library.managers.vod.api.query.common.Filter;

public class CategoryQuery {

    private final String text;

    private CategoryQuery(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static final class CategoryQueryBuilder {
        private String id;
        private Filter filter;

        public CategoryQueryBuilder setFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public CategoryQueryBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public CategoryQuery build() {
            return new CategoryQuery(buildQuery());
        }

        private String buildQuery() {
            return
                    "{"
                            + "category"
                            + buildArguments()
                            + "{"
                            + ContentConnectionFragment.text
                            + "}"
                            + "}";
        }

        private String buildArguments() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (filter != null) {
                builder.append(filter.getText());
            }

            // The opening parenthesis makes the length 1, so a comma is added only when the filter
            // wrote text. Id "5" with no filter gives (id:"5"), and with ageRating 12 it gives
            // (filter:{ageRating:12},id:"5").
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
