package tv.fenlebex.video.options;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.playout.multivariant.MultiVariantDialogFragment;
import tv.fenlebex.video.playback.PlayConfig;

class ProductOptionsFragment$14$5 implements View.OnClickListener {
   final VodContentDetailsDto val$alternate;
   final VodContentDetailsDto val$content;
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$5(ProductOptionsFragment$14 callback, VodContentDetailsDto content, VodContentDetailsDto alternate) {
      this.this$1 = callback;
      this.val$content = content;
      this.val$alternate = alternate;
   }

   /**
    * Keeps only FREE and PURCHASED media, in list order. All other purchase types are dropped.
    */
   private List<MediaDto> filterPlayable(VodContentDetailsDto details) {
      List<MediaDto> playable = new ArrayList<>();
      Iterator iterator = details.getMediaList().iterator();

      while(iterator.hasNext()) {
         MediaDto media = (MediaDto)iterator.next();
         switch(media.getPurchaseInfo().getPurchaseType()) {
         case FREE:
         case PURCHASED:
            playable.add(media);
            break;
         }
      }

      return playable;
   }

   private void openMultivariantPicker() {
      MultiVariantDialogFragment.show(this.val$alternate, new ProductOptionsFragment$14$5$1(this), this.this$1.this$0.r());
   }

   /**
    * Content path: plays the first media without filtering. A null cast result does nothing, and
    * an empty media list throws.
    */
   private void playFirstMedia(VodContentDetailsDto details) {
      MainActivity activity = (MainActivity)this.this$1.this$0.r();
      if(activity != null) {
         MediaDto media = (MediaDto)details.getMediaList().get(0);
         int startPosition;
         // A null year starts at 0; otherwise the start is the year times 60.
         if(details.getYear() == null) {
            startPosition = 0;
         } else {
            startPosition = details.getYear().intValue() * 60;
         }

         activity.playVod(media.getMediaId(), this.this$1.this$0.categoryId, null, details.getDuration(), startPosition, media.getSources(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
      }
   }

   /**
    * Exactly one playable media plays directly. Zero or several open the multivariant picker.
    */
   private void playFreeOrPurchased(VodContentDetailsDto details) {
      List<MediaDto> playable = this.filterPlayable(details);
      if(playable.size() == 1) {
         this.playMedia(details, playable.get(0));
      } else {
         this.openMultivariantPicker();
      }
   }

   private void playMedia(VodContentDetailsDto details, MediaDto media) {
      int startPosition;
      if(details.getYear() == null) {
         startPosition = 0;
      } else {
         startPosition = details.getYear().intValue() * 60;
      }

      ((MainActivity)this.this$1.this$0.r()).playVod(media.getMediaId(), this.this$1.this$0.categoryId, null, details.getDuration(), startPosition, media.getSources(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
   }

   @Override
   public void onClick(View view) {
      // Content, when present, plays without a pre-order check. The alternate plays only when
      // checkPreOrderAvailable allows it.
      if(this.val$content != null) {
         this.playFirstMedia(this.val$content);
      } else if(this.this$1.this$0.checkPreOrderAvailable(this.val$alternate)) {
         this.playFreeOrPurchased(this.val$alternate);
      }

   }
}
