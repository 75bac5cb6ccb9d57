package tv.fenlebex.video.options;

import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Plays the first media with valid previews as a trailer.
 */
class ProductOptionsFragment$14$6$2 extends RestCallback<MediaDto> {
   final ProductOptionsFragment$14$6 this$2;

   ProductOptionsFragment$14$6$2(ProductOptionsFragment$14$6 listener) {
      this.this$2 = listener;
   }

   @Override
   public void onFailure(Throwable error) {
      this.this$2.this$1.this$0.showMessage(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
   }

   public void onMediaResolved(MediaDto media) {
      // Null means no media had valid previews. That case and a task failure both show the general
      // playback error.
      if(media != null) {
         this.this$2.playMediaItem(this.this$2.val$content, media);
      } else {
         this.this$2.this$1.this$0.showMessage(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
      }

   }

   @Override
   public void onSuccess(MediaDto media) {
      this.onMediaResolved(media);
   }
}
