package tv.fenlebex.video.options;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.playout.multivariant.PlayableSelectionListener;
import tv.fenlebex.video.playback.PlayConfig;

class ProductOptionsFragment$14$5$1 implements PlayableSelectionListener {
   final ProductOptionsFragment$14$5 this$2;

   ProductOptionsFragment$14$5$1(ProductOptionsFragment$14$5 listener) {
      this.this$2 = listener;
   }

   /**
    * Plays the media picked in the multivariant dialog, using the alternate's details rather than
    * the content's.
    */
   @Override
   public void onPlayableSelected(MediaDto media) {
      int startPosition;
      // Start position is 0 for a null year, otherwise the year times 60. For example, 3 gives
      // 180.
      if(this.this$2.val$alternate.getYear() == null) {
         startPosition = 0;
      } else {
         startPosition = this.this$2.val$alternate.getYear().intValue() * 60;
      }

      ((MainActivity)this.this$2.this$1.this$0.r()).playVod(media.getMediaId(), this.this$2.this$1.this$0.categoryId, null, this.this$2.val$alternate.getDuration(), startPosition, media.getSources(), this.this$2.val$alternate.getExternalUrl(), PlayConfig.StartMode.NORMAL);
   }
}
