package tv.fenlebex.video.options;

import android.util.Pair;

import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.messages.Logger;

/**
 * Hands the loaded pair and the captured key to loadContent. Failures are logged under TAG2.
 */
class ProductOptionsFragment$9 extends BaseOptionsFragment.ContentLoadCallback<Pair<VodContentDetailsDto, VodContentDetailsDto>> {
   final ProductOptionsFragment this$0;
   final String val$key;

   ProductOptionsFragment$9(ProductOptionsFragment fragment, String key) {
      // The qualified super call binds the inner ContentLoadCallback to this fragment.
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
      Logger.error(ProductOptionsFragment.TAG2, error);
   }
}
