package tv.fenlebex.video.options;

import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.PageSourceType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.video.layouts.ClickAction;

/**
 * Receives the action list for an item and turns each action into a click handler bound to the
 * content and alternate captured here.
 */
class ProductOptionsFragment$14 extends RestCallback<List<ContentAction>> {
   final VodContentDetailsDto val$alternate;
   final VodContentDetailsDto val$content;
   final ProductOptionsFragment this$0;

   ProductOptionsFragment$14(ProductOptionsFragment fragment, VodContentDetailsDto content, VodContentDetailsDto alternate) {
      this.this$0 = fragment;
      this.val$content = content;
      this.val$alternate = alternate;
   }

   private ArrayList<ClickAction> buildActionItems(List<ContentAction> actions) {
      ArrayList<ClickAction> items = new ArrayList<>();
      Iterator iterator = actions.iterator();

      while(iterator.hasNext()) {
         ContentAction action = (ContentAction)iterator.next();
         // Purchase-like actions share one listener. Favorite and share actions prefer the content
         // and fall back to the alternate.
         switch(action) {
         case PURCHASE:
         case PRE_ORDER:
         case PURCHASE_PACKAGE:
            items.add(new ClickAction(action, this.createPurchaseClickListener(this.val$content, this.val$alternate)));
            continue;
         case PLAY:
            items.add(new ClickAction(action, this.createPlayClickListener(this.val$content, this.val$alternate)));
            continue;
         case WATCH_TRAILER:
            items.add(new ClickAction(action, this.createTrailerClickListener(this.val$alternate)));
            continue;
         case FLING:
            items.add(new ClickAction(action, new ProductOptionsFragment$14$1(this)));
            continue;
         case MARK_FAVORITE:
            if(this.val$content != null) {
               items.add(new ClickAction(action, this.createFavoriteClickListener(this.val$content, true)));
               continue;
            }

            items.add(new ClickAction(action, this.createFavoriteClickListener(this.val$alternate, true)));
            continue;
         case UNMARK_FAVORITE:
            if(this.val$content != null) {
               items.add(new ClickAction(action, this.createFavoriteClickListener(this.val$content, false)));
               continue;
            }

            items.add(new ClickAction(action, this.createFavoriteClickListener(this.val$alternate, false)));
            continue;
         case SHARE:
            if(this.val$content != null) {
               items.add(new ClickAction(action, this.createShareClickListener(this.val$content)));
               continue;
            }

            if(this.val$alternate != null) {
               items.add(new ClickAction(action, this.createShareClickListener(this.val$alternate)));
               continue;
            }

            // When both items are null, share logs an error and adds no button.
            Logger.error(ProductOptionsFragment.TAG2, "Failed to share content. Video item is null");
            continue;
         default:
            // Any other action is bound straight onto actionsLayout and adds no entry to items.
            this.this$0.bindParentalAction(action, this.this$0.actionsLayout);
         }
      }

      return items;
   }

   private View.OnClickListener createFavoriteClickListener(VodContentDetailsDto details, boolean favorite) {
      return new ProductOptionsFragment$14$2(this, details, favorite);
   }

   private View.OnClickListener createPlayClickListener(VodContentDetailsDto content, VodContentDetailsDto alternate) {
      return new ProductOptionsFragment$14$5(this, content, alternate);
   }

   private View.OnClickListener createPurchaseClickListener(VodContentDetailsDto content, VodContentDetailsDto alternate) {
      return new ProductOptionsFragment$14$4(this, alternate, content);
   }

   private View.OnClickListener createShareClickListener(VodContentDetailsDto details) {
      return new ProductOptionsFragment$14$3(this, details);
   }

   private View.OnClickListener createTrailerClickListener(VodContentDetailsDto details) {
      return new ProductOptionsFragment$14$6(this, details);
   }

   /**
    * Reloads both details in the background, then refreshContent redraws with them.
    */
   final void refreshPurchaseState(VodContentDetailsDto content, VodContentDetailsDto alternate) {
      (new BackgroundTask<>(new ProductOptionsFragment$14$7(this, content, alternate), new ProductOptionsFragment$14$8(this))).execute();
   }

   @Override
   public void onFailure(Throwable error) {
      // On failure, only arrow focus is re-enabled.
      this.this$0.setArrowsFocusable(true);
   }

   @Override
   public void onSuccess(List<ContentAction> actions) {
      // Cleared first so a repeated load does not add to the previous actions.
      this.this$0.actionsLayout.clearActions();
      this.this$0.actionsLayout.setContentType(PageSourceType.MOVIE);
      int visibility;
      // 8 is View.GONE and 0 is View.VISIBLE. An empty list hides the whole options holder.
      if(actions.size() == 0) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      this.this$0.contentOptionsHolder.setVisibility(visibility);
      ArrayList<ClickAction> items = this.buildActionItems(actions);
      this.this$0.actionsLayout.setActions(items);
      this.this$0.actionsLoadingAnimation.setVisibility(8);
      // Visibility follows the layout's count after setActions, not the size of the incoming list.
      if(this.this$0.actionsLayout.getCount() > 0) {
         this.this$0.actionsLayout.setVisibility(0);
      } else {
         this.this$0.actionsLayout.setVisibility(8);
      }

      if(DeviceUtils.isTablet()) {
         this.this$0.optionsEntireHolder.scrollTo(0, 0);
      } else {
         // The title is focused first, then the actions. If the actions cannot take focus, focus
         // stays on the title.
         this.this$0.contentTitle.requestFocus();
         this.this$0.actionsLayout.requestFocus();
      }

      // The description ScrollView gets focus only when no action can take focus and
      // isUnsupportedBuild is true.
      if(!this.this$0.actionsLayout.hasFocusableItems() && this.this$0.contentDescriptionContainer != null && this.this$0.contentDescriptionContainer instanceof ScrollView && DeviceUtils.isUnsupportedBuild()) {
         this.this$0.contentDescriptionContainer.requestFocus();
      }

      // The right arrow is assumed present whenever the left one is.
      if(this.this$0.arrowLeftView != null) {
         this.this$0.arrowLeftView.setFocusable(true);
         this.this$0.arrowRightView.setFocusable(true);
      }

   }
}
