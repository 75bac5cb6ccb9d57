package tv.fenlebex.video.options;

import android.util.Pair;

import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

/**
 * Hands both loaded details and the key captured at creation to loadContent. Failures are only
 * printed.
 */
class ProductOptionsFragment$11 extends BaseOptionsFragment.ContentLoadCallback<Pair<VodContentDetailsDto, VodContentDetailsDto>> {
   final ProductOptionsFragment this$0;
   final String val$key;

   ProductOptionsFragment$11(ProductOptionsFragment fragment, String key) {
      // ContentLoadCallback is an inner class of BaseOptionsFragment, so this qualified call binds
      // it to the given fragment as its outer instance.
      fragment.super();
      this.this$0 = fragment;
      this.val$key = key;
   }

   @Override
   protected void onContentLoaded(Pair<VodContentDetailsDto, VodContentDetailsDto> pair) {
      this.this$0.loadContent(pair.first, pair.second, this.val$key);
   }

   @Override
   public void onFailure(Throwable error) {
      error.printStackTrace();
   }
}
