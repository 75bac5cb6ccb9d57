package tv.fenlebex.video.options;

import tv.fenlebex.purchase.PurchaseListener;

class ProductOptionsFragment$14$4$1 implements PurchaseListener {
   final ProductOptionsFragment$14$4 this$2;

   ProductOptionsFragment$14$4$1(ProductOptionsFragment$14$4 listener) {
      this.this$2 = listener;
   }

   @Override
   public void onPurchaseCompleted() {
      // After a completed purchase, details for both items are reloaded so the actions reflect it.
      this.this$2.this$1.refreshPurchaseState(this.this$2.val$content, this.this$2.val$alternate);
   }
}
