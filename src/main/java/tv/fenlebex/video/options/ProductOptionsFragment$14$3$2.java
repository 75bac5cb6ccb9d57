package tv.fenlebex.video.options;

import android.content.Intent;

import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.helpers.ContentSharingIntents;

class ProductOptionsFragment$14$3$2 extends RestCallback<ContentInfo> {
   final ProductOptionsFragment$14$3 this$2;

   ProductOptionsFragment$14$3$2(ProductOptionsFragment$14$3 listener) {
      this.this$2 = listener;
   }

   @Override
   public void onFailure(Throwable error) {
      // Both outcomes hide the loading overlay that was shown at click time.
      this.this$2.this$1.this$0.actionLoadingOverlay.hide();
      Logger.error(ProductOptionsFragment.TAG2, error);
   }

   @Override
   public void onSuccess(ContentInfo info) {
      this.this$2.this$1.this$0.actionLoadingOverlay.hide();
      // The share-pressed flag is written again here, as well as at click.
      SharedPreferenceStore.create().putBoolean(true, PreferenceKey.SHARE_BUTTON_PRESSED_KEY.name(), this.this$2.this$1.this$0.p());
      // The shared image is taken from the content image view as currently shown.
      Intent intent = ContentSharingIntents.buildVodShareIntent(info, ShareImageUtils.saveViewToUri(this.this$2.this$1.this$0.contentImage.getImageView(), this.this$2.this$1.this$0.p()));
      // A null intent means there is nothing to share, so no chooser is started.
      if(intent != null) {
         intent = Intent.createChooser(intent, null);
         this.this$2.this$1.this$0.a(intent);
      }

   }
}
