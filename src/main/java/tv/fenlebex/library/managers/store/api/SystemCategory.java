/*
 * Lists the built-in store categories, each with a negative string id and a translation key for
 * its label. The other getters return constants: every category reports itself as a system leaf of
 * ON_DEMAND type with age rating 0. Purchase group ids, parent id and tag all come back null, so
 * callers must handle those nulls.
 */
package tv.fenlebex.library.managers.store.api;

import java.util.ArrayList;

import tv.fenlebex.library.i18n.TranslationKey;
import tv.fenlebex.library.managers.store.api.model.ProductType;

public enum SystemCategory {

  MY_VODS("-1", TranslationKey.BEETV_VOD_SYSTEM_CATEGORY_MY_MOVIES),

  MOVIE_SYSTEM_RECOMMENDATIONS("-2", TranslationKey.BEETV_VOD_SYSTEM_CATEGORY_RECOMMENDED),

  TOP_RATED("-3", TranslationKey.BEETV_VOD_SYSTEM_CATEGORY_TOP_RATED),

  MOST_WATCHED("-4", TranslationKey.BEETV_VOD_SYSTEM_CATEGORY_MOST_WATCHED),

  MOST_PURCHASED("-5", TranslationKey.BEETV_VOD_SYSTEM_CATEGORY_MOST_PURCHASED),

  FAVORITES("-6", TranslationKey.BEETV_VOD_SYSTEM_CATEGORY_FAVORITES),

  ;

  private String id;
  private TranslationKey localizationKey;

  /**
   * Ctor
   *
   * @param id
   * @param localizationKey
   */
  SystemCategory(String id, TranslationKey localizationKey) {
    this.id = id;
    this.localizationKey = localizationKey;
  }

  public String getId() {
    return id;
  }

  public boolean isSystem() {
    // Boolean.TRUE is unboxed, so this is always true.
    return Boolean.TRUE;
  }

  public boolean isLeaf() {
    return Boolean.TRUE;
  }

  public TranslationKey getLocalizationKey() {
    return localizationKey;
  }

  public ProductType getType() {
    return ProductType.ON_DEMAND;
  }

  public ArrayList<String> getPurchaseGroupIds() {
    // Returns null, not an empty list, so iterating the result without a check throws
    // NullPointerException.
    return null;
  }

  public String getParentId() {
    return null;
  }

  public int getAgeRating() {
    return 0;
  }

  public String getTag() {
    return null;
  }

}
