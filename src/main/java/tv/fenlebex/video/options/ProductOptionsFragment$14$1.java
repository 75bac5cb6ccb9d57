package tv.fenlebex.video.options;

import android.view.View;

import tv.fenlebex.fling.FlingInfo;

class ProductOptionsFragment$14$1 implements View.OnClickListener {
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$1(ProductOptionsFragment$14 callback) {
      this.this$1 = callback;
   }

   @Override
   public void onClick(View view) {
      boolean available;
      // Pre-order is checked on the content when present, otherwise on the alternate.
      if(this.this$1.val$content != null) {
         available = this.this$1.this$0.checkPreOrderAvailable(this.this$1.val$content);
      } else {
         available = this.this$1.this$0.checkPreOrderAvailable(this.this$1.val$alternate);
      }

      if(available) {
         // Passed as a lambda, so createFlingInfo runs when the controller calls it, not at click
         // time.
         this.this$1.this$0.flingController.startFling(() -> this.getFlingSession());
      }

   }

   private FlingInfo getFlingSession() {
      return this.this$1.this$0.createFlingInfo();
   }
}
