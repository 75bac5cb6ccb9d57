package tv.fenlebex.video.options;

import android.util.Pair;

import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

/**
 * Reloads the details used by refreshPurchaseState.
 */
class ProductOptionsFragment$14$7 implements Task<Pair<VodContentDetailsDto, VodContentDetailsDto>> {
   final VodContentDetailsDto val$alternate;
   final VodContentDetailsDto val$content;
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$7(ProductOptionsFragment$14 callback, VodContentDetailsDto content, VodContentDetailsDto alternate) {
      this.this$1 = callback;
      this.val$content = content;
      this.val$alternate = alternate;
   }

   @Override
   public Pair<VodContentDetailsDto, VodContentDetailsDto> run() throws Exception {
      return this.loadVodPair();
   }

   /**
    * The first element is always the alternate's fresh details. The second is the content's, or
    * null when content is null. The alternate must be non-null.
    */
   public Pair<VodContentDetailsDto, VodContentDetailsDto> loadVodPair() throws Exception {
      return this.val$content != null?new Pair<>(VodManagerImpl.getInstance().getContentDetails(this.val$alternate.getId()), VodManagerImpl.getInstance().getContentDetails(this.val$content.getId())):new Pair<>(VodManagerImpl.getInstance().getContentDetails(this.val$alternate.getId()), null);
   }
}
