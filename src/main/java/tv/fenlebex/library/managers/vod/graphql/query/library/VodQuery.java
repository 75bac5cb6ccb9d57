/*
 * Builds the text of a vodLibrary GraphQL query that selects the shared categories fragment, with
 * the optional Filter options and CategoryFilter joined into one argument list. The string is
 * produced once in build and only read afterwards.
 */
package tv.fenlebex.library.managers.vod.graphql.query.library;

import tv.fenlebex.library.managers.vod.api.query.common.CategoryFilter;
import tv.fenlebex.library.managers.vod.api.query.common.Filter;

public class VodQuery {

    private final String query;

    private VodQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static final class Builder {
        private CategoryFilter filter;
        private Filter options;

        public VodQuery build() {
            return new VodQuery(buildQuery());
        }

        public Builder setFilter(CategoryFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setOptions(Filter options) {
            this.options = options;
            return this;
        }

        private String buildQuery() {
            return "{vodLibrary" + buildArguments() + "{" + CategoriesFragment.categoriesFragment + "}}";
        }

        /**
         * Options come first and the filter second; a comma is added only when something was
         * written after the opening parenthesis. With options "a" and filter "b" the result is
         * "(a,b)", and with neither set it is "()".
         */
        private String buildArguments() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (options != null) {
                builder.append(options.getText());
            }
            if (filter != null) {
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(filter.getText());
            }
            builder.append(")");
            return builder.toString();
        }
    }
}
