package tv.fenlebex.video.options;

import android.view.View;

import java.util.Iterator;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.media.impl.MediaResourceProvider;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.playback.PlayConfig;

class ProductOptionsFragment$14$6 implements View.OnClickListener {
   final VodContentDetailsDto val$content;
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$6(ProductOptionsFragment$14 callback, VodContentDetailsDto content) {
      this.this$1 = callback;
      this.val$content = content;
   }

   /**
    * Returns the first media, in list order, whose previews are non-empty and pass validation.
    * Returns null when none qualifies.
    */
   final MediaDto findFirstAvailableMedia(VodContentDetailsDto details) {
      Iterator iterator = details.getMediaList().iterator();

      MediaDto media;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         media = (MediaDto)iterator.next();
      } while(media.getPreviews().isEmpty() || !MediaResourceProvider.getInstance().validate(media.getPreviews()));

      return media;
   }

   /**
    * Plays the trailer from the media's previews. Nothing happens when the cast result is null.
    */
   final void playMediaItem(VodContentDetailsDto details, MediaDto media) {
      MainActivity activity = (MainActivity)this.this$1.this$0.r();
      if(activity != null) {
         int startPosition;
         if(details.getYear() == null) {
            startPosition = 0;
         } else {
            startPosition = details.getYear().intValue() * 60;
         }

         activity.playTrailer(details.getId(), this.this$1.this$0.categoryId, null, details.getDuration(), startPosition, media.getPreviews(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
      }
   }

   /**
    * Uses the first media's sources, not its previews. An empty media list throws.
    */
   private void playResume(VodContentDetailsDto details) {
      MainActivity activity = (MainActivity)this.this$1.this$0.r();
      if(activity != null) {
         int startPosition;
         if(details.getYear() == null) {
            startPosition = 0;
         } else {
            startPosition = details.getYear().intValue() * 60;
         }

         activity.playTrailer(details.getId(), this.this$1.this$0.categoryId, null, details.getDuration(), startPosition, ((MediaDto)details.getMediaList().get(0)).getSources(), details.getExternalUrl(), PlayConfig.StartMode.NORMAL);
      }
   }

   @Override
   public void onClick(View view) {
      // With related contents, the fragment's alternate content plays if loaded; otherwise an
      // error shows. Without related contents, a background search picks the first valid preview.
      if(!this.val$content.getRelatedContents().isEmpty() && this.this$1.this$0.alternateContent != null) {
         this.playResume(this.this$1.this$0.alternateContent);
      } else if(this.val$content.getRelatedContents().isEmpty()) {
         (new BackgroundTask<>(new ProductOptionsFragment$14$6$1(this), new ProductOptionsFragment$14$6$2(this))).execute();
      } else {
         this.this$1.this$0.showMessage(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR);
      }

   }
}
