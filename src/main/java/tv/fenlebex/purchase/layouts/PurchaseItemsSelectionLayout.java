/*
 * Builds a vertical list of purchasable price rows for a product, one inflated row per price item,
 * and reports the chosen row to a listener. addItems sorts purchase groups by their cheapest price
 * and each group's prices ascending. It then skips or replaces rows that repeat an offer for the
 * same owner, fills period, price and media details, and tags each row with a random UUID. That
 * tag keys both itemsByTag, which click, touch and selection lookups use, and the PurchaseEntry
 * list, which deduplication uses; clearItems resets views and both collections together. Rows
 * whose purchase info has client purchase disabled are shown but cannot be focused or clicked.
 */
package tv.fenlebex.purchase.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.store.api.model.AvailableProduct;
import tv.fenlebex.library.managers.store.api.model.Price;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.PriceType;
import tv.fenlebex.library.managers.store.api.model.PurchaseInfo;
import tv.fenlebex.library.managers.store.api.model.RentalPeriodUnit;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.model.VideoQuality;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class PurchaseItemsSelectionLayout extends LinearLayout implements View.OnClickListener,
                                                                          View.OnTouchListener
{
    /**
     * One entry per row currently shown, in insertion order; hasMatchingEntry reads it to skip or
     * replace repeated offers, so it has to stay in step with the child views.
     */
    private List<PurchaseEntry>                              entries;
    /**
     * Maps each row view's UUID tag to the data behind that row and the listener to notify when it
     * is clicked.
     */
    private HashMap<String, Pair<SelectedItem, PurchaseSelectionListener>> itemsByTag;

    @Override
    public void onClick(final View pView)
    {
        // The tag was set by addItems; a view whose tag has no mapping, for example after
        // clearItems, is ignored.
        String tag = (String)pView.getTag();
        Pair<SelectedItem, PurchaseSelectionListener> pair = itemsByTag.get(tag);
        if (pair != null)
        {
            // The listener receives the product (stored as the row's group) and the media, which
            // is null when the rows were built without media.
            pair.second.onPurchaseSelected(pair.first.getGroup(), pair.first.getMedia());
        }
    }

    /**
     * Returns the price item behind the row holding focus, or, when no child has focus, behind the
     * first selected child; null if neither yields a mapped row.
     */
    public PriceItem getSelectedPriceItem()
    {
        // getFocusedChild gives the direct child that has or contains focus, so focus inside a row
        // still resolves to that row's tag.
        if (getFocusedChild() != null)
        {
            String tag = (String)getFocusedChild().getTag();
            Pair<SelectedItem, PurchaseSelectionListener> pair = itemsByTag.get(tag);
            if (pair != null)
            {
                return pair.first.getPriceItem();
            }
        }
        else
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if (child.isSelected())
                {
                    Pair<SelectedItem, PurchaseSelectionListener> pair = itemsByTag.get(
                        (String)child.getTag());
                    if (pair != null)
                    {
                        return pair.first.getPriceItem();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getSelectedPriceItem, but returns the purchase info group the row came from.
     */
    public PurchaseInfo getSelectedPurchaseInfoItem()
    {
        if (getFocusedChild() != null)
        {
            String tag = (String)getFocusedChild().getTag();
            Pair<SelectedItem, PurchaseSelectionListener> pair = itemsByTag.get(tag);
            if (pair != null)
            {
                return pair.first.getPurchaseInfo();
            }
        }
        else
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if (child.isSelected())
                {
                    Pair<SelectedItem, PurchaseSelectionListener> pair = itemsByTag.get(
                        (String)child.getTag());
                    if (pair != null)
                    {
                        return pair.first.getPurchaseInfo();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouch(View pView, MotionEvent pMotionEvent)
    {
        // Only the finger lift counts as a click, so one tap triggers one selection.
        if (pMotionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            onClick(pView);
        }
        // Returning true consumes every touch event, so the view's own click handling does not
        // also run and onClick is not called twice for one tap.
        return true;
    }

    /**
     * Constructs a {@link PurchaseItemsSelectionLayout} object.
     */
    public PurchaseItemsSelectionLayout(Context pContext)
    {
        super(pContext);
        initFields();
    }

    /**
     * Constructs a {@link PurchaseItemsSelectionLayout} object.
     */
    public PurchaseItemsSelectionLayout(Context pContext, AttributeSet pAttributeSet)
    {
        super(pContext, pAttributeSet);
        initFields();
    }

    /**
     * Constructs a {@link PurchaseItemsSelectionLayout} object.
     */
    public PurchaseItemsSelectionLayout(Context pContext, AttributeSet pAttributeSet, int pI)
    {
        super(pContext, pAttributeSet, pI);
        initFields();
    }

    /**
     * Called by every constructor so both collections exist before any add, click or clear.
     */
    private void initFields()
    {
        itemsByTag = new HashMap<String, Pair<SelectedItem, PurchaseSelectionListener>>();
        entries = new ArrayList<PurchaseEntry>();
    }

    /**
     * Returns true when the same offer for the same owner is already listed at the same or a
     * lower price. A listed offer that cannot be purchased is removed in favour of one that can.
     */
    private boolean hasMatchingEntry(List<PurchaseEntry> pEntries, PriceItem pPriceItem,
                                     PurchaseInfo pPurchaseInfo, String pOwnerId)
    {
        // Only an entry with the same owner id and the same offer per isSameItem is considered;
        // other entries are passed over.
        for (PurchaseEntry e : pEntries)
        {
            PriceItem p2 = e.priceItem;
            if (e.ownerId.equals(pOwnerId) && isSameItem(pPriceItem, p2))
            {
                boolean t = e.online;
                // Worked case: a shown 4.99 row and a new 5.99 row for the same offer; the shown
                // one is not dearer, so the new row is skipped if the shown one is purchasable or
                // the new one is not, and otherwise the shown row is dropped and the new one
                // added. A shown row dearer than the new one does not match, and both rows remain.
                if (Double.compare(p2.getPrice().getAmount(), pPriceItem.getPrice().getAmount()) <= 0)
                {
                    if (t || !pPurchaseInfo.getClientPurchaseEnabled())
                    {
                        return true;
                    }
                    else
                    {
                        // Removes the entry from the entries field, which addItems passes in as
                        // pEntries, together with its view; the method returns right after, so the
                        // loop does not go on over the changed list.
                        entries.remove(e);
                        removeViewByTag(e.getViewTag());
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Two offers count as the same when currency, price type, rental period value and unit and
     * billing type all match; the amount is not compared, so offers differing only in price
     * collide.
     */
    private boolean isSameItem(PriceItem pItem1, PriceItem pItem2)
    {
        return pItem1.getPrice().getCurrency().equals(pItem2.getPrice().getCurrency()) &&
            pItem1.getPrice().getType() == pItem2.getPrice().getType() &&
            pItem1.getRentalPeriodValue() == pItem2.getRentalPeriodValue() &&
            pItem1.getRentalPeriodUnit() == pItem2.getRentalPeriodUnit() &&
            pItem1.getBillingType() == pItem2.getBillingType();
    }

    /**
     * Removes the first child whose tag equals pTag; every child here was tagged by addItems, and
     * nothing happens when no child matches.
     */
    private void removeViewByTag(String pTag)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if (v.getTag().equals(pTag))
            {
                removeViewAt(i);
                return;
            }
        }
    }

    /**
     * Appends one row per price item of the purchase groups that survive filterPurchaseInfo for
     * the given subscriptions. Nothing is added for a null product, for null or empty purchase
     * info, or for an empty filtered list. Rows accumulate across calls until clearItems.
     */
    public void addItems(AvailableProduct pProduct, MediaDto pMediaDto,
                         List<Subscription> pSubscriptions,
                         PurchaseSelectionListener pPurchaseSelectionListener)
    {
        if (pProduct == null)
        {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (pProduct.getPurchaseInfo() == null || pProduct.getPurchaseInfo().isEmpty())
        {
            return;
        }
        // Only the groups returned here are shown; the unfiltered purchase info is used only for
        // the emptiness check above.
        ArrayList<PurchaseInfo> purchaseInfos = pProduct.filterPurchaseInfo(pSubscriptions);
        if (purchaseInfos.isEmpty())
        {
            return;
        }

        // Groups are ordered by their cheapest price, so rows of cheaper groups come first and
        // reach the deduplication check earlier.
        sortGroupsByPrice(purchaseInfos);

        for (PurchaseInfo purchaseInfo : purchaseInfos)
        {
            // Sorting each group's prices before its loop means cheaper offers within a group are
            // added first, so a later dearer duplicate in that group meets the not-dearer check in
            // hasMatchingEntry.
            sortPricesAscending(purchaseInfo.getPriceList());
            for (PriceItem priceItem : purchaseInfo.getPriceList())
            {
                // Rows are deduplicated per media when media is given, otherwise per product.
                String ownerId = (pMediaDto != null) ? pMediaDto.getMediaId() : pProduct.getId();
                // Skipped rows create no view and no entry; this check may also remove an earlier,
                // non-purchasable row.
                if (hasMatchingEntry(entries, priceItem, purchaseInfo, ownerId))
                {
                    continue;
                }

                ThemeConfig themeConfig = ThemeConfig.create().setTextSizeResId(
                    R.dimen.font_size_l);

                // Inflated with a null parent, so the row takes default layout params when addView
                // attaches it.
                View itemLayout = inflater.inflate(
                    R.layout.layout_purchase_dialog_purchaseable_item, null);
                // Each row gets its own drawable instance that shows the theme focus color only
                // while focused.
                ThemeHelper.setBackground(itemLayout, getBackgroundFocusDrawable());

                setRentalPeriod(itemLayout, priceItem, themeConfig);
                setPrice(itemLayout, priceItem.getPrice(), purchaseInfo, themeConfig);
                setQualityInfo(itemLayout, pMediaDto, themeConfig);

                boolean purchaseInteractive = purchaseInfo.getClientPurchaseEnabled();
                setItemInteractive(itemLayout, purchaseInteractive);
                // Must run before addView, since it checks whether this is the first child.
                setKeyListener(itemLayout);

                // A random UUID tag links the view to itemsByTag and to its PurchaseEntry;
                // removeViewByTag and the click and selection lookups find rows through it.
                String tag = UUID.randomUUID().toString();
                itemLayout.setTag(tag);
                addView(itemLayout);

                // The pair stores the row data and the listener given to this call, so rows from
                // different addItems calls can report to different listeners.
                Pair item = new Pair(new SelectedItem(pProduct, purchaseInfo, priceItem, pMediaDto),
                                     pPurchaseSelectionListener);

                // Recording the client-purchase flag here lets a later purchasable duplicate
                // replace this row in hasMatchingEntry.
                entries.add(
                    new PurchaseEntry(priceItem, purchaseInfo.getClientPurchaseEnabled(), ownerId,
                                      tag));
                itemsByTag.put(tag, item);
            }
        }
    }

    /**
     * Fills the period label. FIXED shows the localized text for that unit alone. DAY, MONTH and
     * HOUR show the value and then the localized unit, using the key with S appended when the
     * value is 2 or more. Any other unit leaves the label empty.
     */
    private void setRentalPeriod(View pItemLayout, PriceItem pPriceItem, ThemeConfig pThemeConfig)
    {
        ThemedTextView rentalPeriodText = pItemLayout.findViewById(
            R.id.purchaseable_item_rental_period);
        RentalPeriodUnit rentalPeriodUnit = pPriceItem.getRentalPeriodUnit();
        String period = "";
        switch (rentalPeriodUnit)
        {
            case FIXED:
                String periodLocalizationKey = RentalPeriodUnit.getLocalizationConstant(
                    rentalPeriodUnit);
                period = LocalizationManager.getInstance().get(periodLocalizationKey, String.class);
                break;
            case DAY:
            case MONTH:
            case HOUR:
                periodLocalizationKey = RentalPeriodUnit.getLocalizationConstant(rentalPeriodUnit);

                // Example: value 3 with DAY uses the DAY key plus S and shows "3 " followed by
                // that localized text; value 1 keeps the bare key.
                if (pPriceItem.getRentalPeriodValue() >= 2)
                {
                    periodLocalizationKey += "S";
                }

                period = pPriceItem.getRentalPeriodValue() + " " + LocalizationManager
                    .getInstance().get(periodLocalizationKey, String.class);
                break;
            default:
                break;
        }
        rentalPeriodText.setText(period);
        ThemeHelper.applyTheme(rentalPeriodText, pThemeConfig);
    }

    /**
     * Builds the price label in a SpannableStringBuilder. Currency prices show the amount
     * formatted with their currency. Other price types show the amount formatted without currency,
     * followed by a scaled sign image. Unpurchasable offers get the localized
     * BEETV_PURCHASE_CALL_OPERATOR text appended in both cases.
     */
    private void setPrice(View pItemLayout, Price pRentalPrice, PurchaseInfo pPurchaseInfo,
                          ThemeConfig pThemeConfig)
    {
        TextView rentalPriceText = pItemLayout.findViewById(
            R.id.purchaseable_item_price);

        boolean clientPurchaseEnabled = pPurchaseInfo.getClientPurchaseEnabled();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (pRentalPrice.getType() == PriceType.CURRENCY)
        {
            ssb.append(LocalizationManager.getInstance().formatPrice(
                pRentalPrice.getCurrency(), pRentalPrice.getAmount()
            ));
            if (!clientPurchaseEnabled)
            {
                ssb.append(" ").append(LocalizationManager.getInstance().get(
                    TextKey.BEETV_PURCHASE_CALL_OPERATOR, String.class));
            }
        }
        else
        {
            // trailing spaces leave room for the price sign image
            String text = LocalizationManager.getInstance().formatPrice(
                null, pRentalPrice.getAmount()
            ) + "   ";
            // Example: a formatted "120" becomes "120   " (length 6), so posi is 4 and the image
            // span covers the second of the three trailing spaces, with one space on each side.
            int posi = text.length() - 2;
            ssb.append(text);
            BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(R.drawable.purchase_pp_sign);

            // The image target size is the price text's line height plus 5 pixels, passed on to
            // scaleBitmap.
            int desiredSize = rentalPriceText.getLineHeight() + 5;

            Bitmap bitmapOrg = drawable.getBitmap();
            Bitmap resizedBitmap =
                ThemeManager.getInstance().scaleBitmap(bitmapOrg, desiredSize
                );

            ssb.setSpan(new ImageSpan(getContext(), resizedBitmap), posi, posi + 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (!clientPurchaseEnabled)
            {
                ssb.append(" ").append(LocalizationManager.getInstance().get(
                    TextKey.BEETV_PURCHASE_CALL_OPERATOR, String.class));
            }
        }
        rentalPriceText.setText(ssb);
        ThemeHelper.applyTheme(rentalPriceText, pThemeConfig);
    }

    /**
     * With no media, the audio list and quality icons are cleared and hidden. Otherwise audio
     * languages are listed one per line, or a localized missing-value text is shown when there are
     * none, and the icon holder is refilled and shown.
     */
    private void setQualityInfo(View pItemLayout, MediaDto pMediaDto, ThemeConfig pThemeConfig)
    {
        TextView audios = pItemLayout.findViewById(R.id.purchaseable_item_audios);
        LinearLayout qualityIconsHolder = pItemLayout.findViewById(
            R.id.purchaseable_item_quality_icons_holder);

        if (pMediaDto == null)
        {
            audios.setText("");
            audios.setVisibility(GONE);
            qualityIconsHolder.removeAllViews();
            qualityIconsHolder.setVisibility(GONE);
        }
        else
        {
            List<String> languages = pMediaDto.getAudioLanguageNames();
            if (languages.isEmpty())
            {
                audios.setText(LocalizationManager.getInstance().get(
                    TextKey.BEETV_MULTI_VARIANT_ATTRIBUTE_VALUE_MISSING, String.class));
            }
            else
            {
                audios.setText(StringUtils.join(languages, "\n"));
            }

            // Cleared first so the inflated holder only contains the icons added below.
            qualityIconsHolder.removeAllViews();
            // A quality other than UHD, HD or SD leaves this icon without a drawable, but it is
            // still added to the holder.
            ImageView qualityIcon = new ImageView(getContext());
            if (pMediaDto.getType() == VideoQuality.UHD)
            {
                qualityIcon.setImageDrawable(
                    ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_quality_uhd));
            }
            else if (pMediaDto.getType() == VideoQuality.HD)
            {
                qualityIcon.setImageDrawable(
                    ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_quality_hd));
            }
            else if (pMediaDto.getType() == VideoQuality.SD)
            {
                qualityIcon.setImageDrawable(
                    ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_quality_sd));
            }
            // All icons share the height from quality_icon_image_height, with width wrapping the
            // content; the padding is 5 raw pixels on each side.
            int sizeDimen = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);

            qualityIcon.setPadding(5, 0, 5, 0);
            qualityIcon.setScaleType(ImageView.ScaleType.CENTER);
            qualityIcon.setAdjustViewBounds(true);
            qualityIcon.setLayoutParams(
                new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                 sizeDimen));
            qualityIconsHolder.addView(qualityIcon);

            // When the media reports isAvailable, a second icon from icon_content_3d is added
            // after the quality icon.
            if (pMediaDto.isAvailable())
            {
                ImageView img3d = new ImageView(getContext());
                img3d.setPadding(5, 0, 5, 0);
                img3d.setScaleType(ImageView.ScaleType.CENTER);
                img3d.setAdjustViewBounds(true);
                img3d.setImageDrawable(
                    ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_content_3d));
                img3d.setLayoutParams(
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                     sizeDimen));
                qualityIconsHolder.addView(img3d);
            }
            audios.setVisibility(VISIBLE);
            qualityIconsHolder.setVisibility(VISIBLE);
        }
        // The theme is applied to the audio text even when it is hidden.
        ThemeHelper.applyTheme(audios, pThemeConfig);
    }

    /**
     * Purchasable rows become focusable, enabled and clickable through this layout's listeners.
     * Other rows are disabled with their listeners removed, so focusFirstEnabled skips them and
     * taps on them are not reported.
     */
    private void setItemInteractive(View pItemLayout, boolean pPurchaseInteractive)
    {
        pItemLayout.setFocusableInTouchMode(pPurchaseInteractive);
        pItemLayout.setFocusable(pPurchaseInteractive);
        pItemLayout.setEnabled(pPurchaseInteractive);
        pItemLayout.setOnClickListener(pPurchaseInteractive ? this : null);
        pItemLayout.setOnTouchListener(pPurchaseInteractive ? this : null);
    }

    /**
     * Only the row added while the layout is still empty gets this listener. It consumes up
     * presses, as mapped by RemoteKeyMap, so focus does not move upward out of the top row, and it
     * lets every other key through.
     */
    private void setKeyListener(View pItemLayout)
    {
        if (getChildCount() == 0)
        {
            pItemLayout.setOnKeyListener(new OnKeyListener()
            {
                @Override
                public boolean onKey(View pV, int pI, KeyEvent pKeyEvent)
                {
                    return RemoteKeyMap.translateKey(pI) == KeyEvent.KEYCODE_DPAD_UP;
                }
            });
        }
    }

    /**
     * Orders purchase groups by the lowest amount in each group's price list; each list needs at
     * least one item, since Collections.min throws on an empty collection.
     */
    private void sortGroupsByPrice(List<PurchaseInfo> pPurchaseInfos)
    {
        Collections.sort(pPurchaseInfos, new Comparator<PurchaseInfo>()
        {
            @Override
            public int compare(PurchaseInfo pPurchaseInfo, PurchaseInfo pPurchaseInfo2)
            {
                return compareGroupsByMinPrice(pPurchaseInfo, pPurchaseInfo2);
            }

            public int compareGroupsByMinPrice(PurchaseInfo pPurchaseInfo1,
                                               PurchaseInfo pPurchaseInfo2)
            {
                // Example: group A priced 9.99 and 2.99 and group B priced 4.99 have minima 2.99
                // and 4.99, so A sorts before B.
                PriceItem minPriceGroup1 = Collections.min(pPurchaseInfo1.getPriceList(),
                                                           new Comparator<PriceItem>()
                                                           {
                                                               @Override
                                                               public int compare(PriceItem pO,
                                                                                  PriceItem pO2)
                                                               {
                                                                   return comparePrices(pO, pO2);
                                                               }

                                                               public int comparePrices(
                                                                   PriceItem pPriceItem,
                                                                   PriceItem pPriceItem2)
                                                               {
                                                                   Double price1 =
                                                                       pPriceItem.getPrice()
                                                                                 .getAmount();
                                                                   Double price2 =
                                                                       pPriceItem2.getPrice()
                                                                                  .getAmount();
                                                                   return Double.compare(price1,
                                                                                         price2
                                                                   );
                                                               }
                                                           }
                );

                PriceItem minPriceGroup2 = Collections.min(pPurchaseInfo2.getPriceList(),
                                                           new Comparator<PriceItem>()
                                                           {
                                                               @Override
                                                               public int compare(PriceItem pO,
                                                                                  PriceItem pO2)
                                                               {
                                                                   return comparePrices(pO, pO2);
                                                               }

                                                               public int comparePrices(
                                                                   PriceItem pPriceItem,
                                                                   PriceItem pPriceItem2)
                                                               {
                                                                   Double price1 =
                                                                       pPriceItem.getPrice()
                                                                                 .getAmount();
                                                                   Double price2 =
                                                                       pPriceItem2.getPrice()
                                                                                  .getAmount();
                                                                   return Double.compare(price1,
                                                                                         price2
                                                                   );
                                                               }
                                                           }
                );

                // Groups with equal minimum amounts compare as equal and, because Collections.sort
                // is stable, keep their order from filterPurchaseInfo.
                return Double
                    .compare(minPriceGroup1.getPrice().getAmount(), minPriceGroup2.getPrice().getAmount());

            }
        }
        );
    }

    /**
     * Sorts the given price list ascending by amount, using Double.compare for a consistent total
     * order.
     */
    private void sortPricesAscending(List<PriceItem> pPriceItems)
    {
        Collections.sort(pPriceItems, new Comparator<PriceItem>()
        {
            @Override
            public int compare(PriceItem pO, PriceItem pO2)
            {
                return comparePrices(pO, pO2);
            }

            public int comparePrices(PriceItem pPriceItem, PriceItem pPriceItem2)
            {
                Double price1 = pPriceItem.getPrice().getAmount();
                Double price2 = pPriceItem2.getPrice().getAmount();
                return Double.compare(price1, price2);
            }
        }
        );
    }

    /**
     * Focused rows get the theme color resolved for color-focus-background, and the empty state
     * set matches every other state and draws nothing. The focused entry must be added first
     * because StateListDrawable uses the first matching state.
     */
    public static StateListDrawable getBackgroundFocusDrawable()
    {
        ColorDrawable focusedBackgroundColor = new ColorDrawable();
        focusedBackgroundColor.setColor(ThemeHelper.resolveColor("color-focus-background"));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{ android.R.attr.state_focused }, focusedBackgroundColor);
        drawable.addState(new int[]{ }, null);
        return drawable;
    }

    /**
     * Removes all rows and forgets both the dedup entries and the tag map, so the next addItems
     * starts from an empty list and stale tags no longer resolve.
     */
    public void clearItems()
    {
        removeAllViewsInLayout();
        removeAllViews();
        entries.clear();
        itemsByTag.clear();
    }

    /**
     * Focuses the first enabled row, which addItems makes enabled only for purchasable offers;
     * returns false when there are no rows or all of them are disabled.
     */
    public boolean focusFirstEnabled()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if (!v.isEnabled())
            {
                continue;
            }
            v.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Immutable data behind one row: the product passed as the group, the purchase info group, the
     * price item and the optional media.
     */
    public static class SelectedItem
    {
        private final AvailableProduct group;
        private final MediaDto                 media;
        private final PriceItem                priceItem;
        private final PurchaseInfo             purchaseInfo;

        public SelectedItem(AvailableProduct pGroup, PurchaseInfo pPurchaseInfo,
                            PriceItem pPriceItem, MediaDto pMedia)
        {
            group = pGroup;
            media = pMedia;
            priceItem = pPriceItem;
            purchaseInfo = pPurchaseInfo;
        }

        public AvailableProduct getGroup()
        {
            return group;
        }

        public MediaDto getMedia()
        {
            return media;
        }

        public PriceItem getPriceItem()
        {
            return priceItem;
        }

        public PurchaseInfo getPurchaseInfo()
        {
            return purchaseInfo;
        }
    }

    /**
     * Returns the map's live values view, so later adds or clears show through it; the iteration
     * order is HashMap order, not row order.
     */
    public Collection<Pair<SelectedItem, PurchaseSelectionListener>> getItems()
    {
        return itemsByTag.values();
    }
}
