/*
 * Turns a list of category values into the GraphQL argument text categoryFilter:[A,B]. The nested
 * builder assembles that text, and the outer object keeps it unchanged for VodLibraryQuery to
 * splice into its argument list. TextUtils.join writes each element through its toString form.
 */
package tv.fenlebex.library.managers.vod.api.query.common;

import android.text.TextUtils;

import java.util.List;

import tv.fenlebex.library.managers.vod.model.VodCategoryType;

public class CategoryFilter {
    private final String text;

    private CategoryFilter(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static final class CategoryFilterBuilder {
        private List<VodCategoryType> categories;

        public CategoryFilterBuilder setCategories(List<VodCategoryType> categories) {
            this.categories = categories;
            return this;
        }

        public CategoryFilter build() {
            return new CategoryFilter(buildText());
        }

        private String buildText() {
            StringBuffer buffer = new StringBuffer();
            // A null or empty list leaves the text empty rather than writing categoryFilter:[].
            if (categories != null && !categories.isEmpty()) {
                buffer.append("categoryFilter:");
                buffer.append("[");
                buffer.append(TextUtils.join(",", categories));
                buffer.append("]");
            }
            return buffer.toString();
        }
    }
}
