/*
 * Builds the GraphQL document for the VOD library overview: a vodLibrary field whose arguments
 * come from an optional Filter and CategoryFilter. Its selection is the CategoriesTemplate with
 * the per-category content count filled in. Each call to build reads the builder's current fields,
 * so the setters may be called in any order beforehand.
 */
package tv.fenlebex.library.managers.vod.api.query.library;

import tv.fenlebex.library.managers.vod.api.query.common.CategoryFilter;
import tv.fenlebex.library.managers.vod.api.query.common.Filter;

public class VodLibraryQuery {

    private final String text;

    private VodLibraryQuery(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static final class VodLibraryQueryBuilder {
        private Filter filter;
        private CategoryFilter categoryFilter;
        /**
         * Page size per category; it stays 0 when setCount is never called, and that 0 is written
         * into first: as is.
         */
        private int count;

        public VodLibraryQueryBuilder setCategoryFilter(CategoryFilter categoryFilter) {
            this.categoryFilter = categoryFilter;
            return this;
        }

        public VodLibraryQueryBuilder setFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public VodLibraryQueryBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public VodLibraryQuery build() {
            return new VodLibraryQuery(buildQuery());
        }

        private String buildQuery() {
            return
                    "{"
                            + "vodLibrary"
                            + buildArguments()
                            + "{"
                            + buildCountClause()
                            + "}"
                            + "}";
        }

        private String buildCountClause() {
            return CategoriesTemplate.text.replace("%COUNT%", String.valueOf(count));
        }

        private String buildArguments() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (filter != null) {
                builder.append(filter.getText());
            }

            if (categoryFilter != null) {
                // A comma is written only when the filter produced text, so a category filter
                // alone gives (categoryFilter:[A]).
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(categoryFilter.getText());
            }

            return builder.append(")").toString();
        }
    }
}
