package tv.fenlebex.video.options;

import java.util.Iterator;

import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.utils.strings.TextKey;

class ProductOptionsFragment$14$2$2 extends RestCallback<Boolean> {
   final ProductOptionsFragment$14$2 this$2;

   ProductOptionsFragment$14$2$2(ProductOptionsFragment$14$2 listener) {
      this.this$2 = listener;
   }

   /**
    * The overlay shown at click is hidden, and the purchase state is reloaded for the content and
    * this item's details.
    */
   public void onFavoriteSynced(Boolean result) {
      this.this$2.this$1.this$0.hideActionOverlay();
      this.this$2.this$1.refreshPurchaseState(this.this$2.this$1.val$content, this.this$2.val$dto);
   }

   @Override
   public void onFailure(Throwable error) {
      if(error instanceof RestApiException) {
         Iterator iterator = ((RestApiException)error).getErrors().iterator();

         while(iterator.hasNext()) {
            ApiError apiError = (ApiError)iterator.next();
            // Each API error is checked: code 71 shows the not-found message and 70 the
            // already-exists message. Other codes add nothing here.
            if(apiError.getCode() == 71) {
               this.this$2.this$1.this$0.showMessage(TextKey.BEETV_CONTENT_OPTION_FAVORITE_MOVIE_NOT_FOUND);
            } else if(apiError.getCode() == 70) {
               this.this$2.this$1.this$0.showMessage(TextKey.BEETV_CONTENT_OPTION_FAVORITE_MOVIE_EXISTS);
            }
         }

         // For API errors, the generic set or remove message follows only while the action overlay
         // is still visible. Other errors always show it.
         if(this.this$2.this$1.this$0.isActionOverlayVisible()) {
            if(this.this$2.val$favorite) {
               this.this$2.this$1.this$0.showMessage(TextKey.BEETV_CONTENT_OPTION_SET_FAVORITE_MOVIE_ERROR);
               return;
            }

            this.this$2.this$1.this$0.showMessage(TextKey.BEETV_CONTENT_OPTION_REMOVE_FAVORITE_ERROR);
         }
      } else if(this.this$2.val$favorite) {
         this.this$2.this$1.this$0.showMessage(TextKey.BEETV_CONTENT_OPTION_SET_FAVORITE_MOVIE_ERROR);
      } else {
         this.this$2.this$1.this$0.showMessage(TextKey.BEETV_CONTENT_OPTION_REMOVE_FAVORITE_ERROR);
      }

   }

   @Override
   public void onSuccess(Boolean result) {
      this.onFavoriteSynced(result);
   }
}
