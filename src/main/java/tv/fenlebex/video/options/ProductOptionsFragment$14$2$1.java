package tv.fenlebex.video.options;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.MediaDto;

class ProductOptionsFragment$14$2$1 implements Task<Boolean> {
   final ProductOptionsFragment$14$2 this$2;

   ProductOptionsFragment$14$2$1(ProductOptionsFragment$14$2 listener) {
      this.this$2 = listener;
   }

   @Override
   public Boolean run() throws Exception {
      return this.syncFavorite();
   }

   /**
    * Runs inside the background task. A null dto or an empty media list skips the server call but
    * still returns true, so the success path runs.
    */
   public Boolean syncFavorite() throws Exception {
      if(this.this$2.val$dto != null && !this.this$2.val$dto.getMediaList().isEmpty()) {
         List<String> mediaIds = new ArrayList<>();
         Iterator iterator = this.this$2.val$dto.getMediaList().iterator();

         while(iterator.hasNext()) {
            // Every media id of the item goes into a single add or remove call.
            mediaIds.add(((MediaDto)iterator.next()).getMediaId());
         }

         if(this.this$2.val$favorite) {
            VodManagerImpl.getInstance().addFavorites(mediaIds);
         } else {
            VodManagerImpl.getInstance().removeFavorites(mediaIds);
         }
      }

      return Boolean.valueOf(true);
   }
}
