package tv.fenlebex.video.options;

import android.view.View;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.messages.PreferenceKey;

class ProductOptionsFragment$14$3 implements View.OnClickListener {
   final VodContentDetailsDto val$dto;
   final ProductOptionsFragment$14 this$1;

   ProductOptionsFragment$14$3(ProductOptionsFragment$14 callback, VodContentDetailsDto dto) {
      this.this$1 = callback;
      this.val$dto = dto;
   }

   @Override
   public void onClick(View view) {
      // The flag is set on click, before the lookup, so it is stored even if the lookup later
      // fails.
      SharedPreferenceStore.create().putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), this.this$1.this$0.p());
      // The overlay stays up until one of the task's callbacks hides it.
      this.this$1.this$0.actionLoadingOverlay.show();
      (new BackgroundTask<>(new ProductOptionsFragment$14$3$1(this), new ProductOptionsFragment$14$3$2(this))).execute();
   }
}
