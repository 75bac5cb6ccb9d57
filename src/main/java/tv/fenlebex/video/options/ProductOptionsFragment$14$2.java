package tv.fenlebex.video.options;

import android.view.View;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

/**
 * Adds or removes favorites for the given details, depending on the favorite flag.
 */
class ProductOptionsFragment$14$2 implements View.OnClickListener {
   final VodContentDetailsDto val$dto;
   final boolean val$favorite;
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$2(ProductOptionsFragment$14 callback, VodContentDetailsDto dto, boolean favorite) {
      this.this$1 = callback;
      this.val$dto = dto;
      this.val$favorite = favorite;
   }

   @Override
   public void onClick(View view) {
      // The overlay is shown before the task starts. The success callback hides it.
      this.this$1.this$0.showActionOverlay();
      (new BackgroundTask<>(new ProductOptionsFragment$14$2$1(this), new ProductOptionsFragment$14$2$2(this))).execute();
   }
}
