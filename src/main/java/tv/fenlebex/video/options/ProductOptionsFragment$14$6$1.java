package tv.fenlebex.video.options;

import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.vod.dto.MediaDto;

class ProductOptionsFragment$14$6$1 implements Task<MediaDto> {
   final ProductOptionsFragment$14$6 this$2;

   ProductOptionsFragment$14$6$1(ProductOptionsFragment$14$6 listener) {
      this.this$2 = listener;
   }

   @Override
   public MediaDto run() throws Exception {
      return this.findPlayableMedia();
   }

   /**
    * Runs inside the background task, so preview validation happens off the click handler.
    */
   public MediaDto findPlayableMedia() {
      return this.this$2.findFirstAvailableMedia(this.this$2.val$content);
   }
}
