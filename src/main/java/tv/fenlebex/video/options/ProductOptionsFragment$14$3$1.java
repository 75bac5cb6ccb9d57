package tv.fenlebex.video.options;

import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.manager.StoreManager;

class ProductOptionsFragment$14$3$1 implements Task<ContentInfo> {
   final ProductOptionsFragment$14$3 this$2;

   ProductOptionsFragment$14$3$1(ProductOptionsFragment$14$3 listener) {
      this.this$2 = listener;
   }

   @Override
   public ContentInfo run() throws Exception {
      return this.fetchShareInfo();
   }

   /**
    * Runs inside the background task, not the click handler, and looks up share info by the item's
    * external URL.
    */
   public ContentInfo fetchShareInfo() throws Exception {
      return StoreManager.getInstance().getContentInfo(this.this$2.val$dto.getExternalUrl());
   }
}
