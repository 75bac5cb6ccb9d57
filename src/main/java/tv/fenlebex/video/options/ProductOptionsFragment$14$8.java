package tv.fenlebex.video.options;

import android.util.Pair;

import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

class ProductOptionsFragment$14$8 extends BaseOptionsFragment.ContentLoadCallback<Pair<VodContentDetailsDto, VodContentDetailsDto>> {
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$8(ProductOptionsFragment$14 callback) {
      callback.this$0.super();
      this.this$1 = callback;
   }

   @Override
   protected void onContentLoaded(Pair<VodContentDetailsDto, VodContentDetailsDto> pair) {
      // Feeds the reloaded pair to refreshContent. The first element is the alternate, the second
      // the content or null.
      this.this$1.this$0.refreshContent(pair.first, pair.second);
   }

   @Override
   public void onFailure(Throwable error) {
      error.printStackTrace();
   }
}
