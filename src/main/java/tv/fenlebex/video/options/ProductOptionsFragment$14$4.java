package tv.fenlebex.video.options;

import android.view.View;

import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.purchase.PurchaseDialogLauncher;

class ProductOptionsFragment$14$4 implements View.OnClickListener {
   final VodContentDetailsDto val$alternate;
   final VodContentDetailsDto val$content;
   final ProductOptionsFragment$14 this$1;

   /**
    * The argument order is alternate first, then content.
    */
   ProductOptionsFragment$14$4(ProductOptionsFragment$14 callback, VodContentDetailsDto alternate, VodContentDetailsDto content) {
      this.this$1 = callback;
      this.val$alternate = alternate;
      this.val$content = content;
   }

   @Override
   public void onClick(View view) {
      // The purchase dialog always opens for the alternate, even when content is set.
      PurchaseDialogLauncher.showVodPurchase(this.val$alternate, new ProductOptionsFragment$14$4$1(this), this.this$1.this$0.r());
   }
}
