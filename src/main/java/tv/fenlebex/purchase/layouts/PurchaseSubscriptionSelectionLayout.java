/*
 * Builds a vertical list with one inflated row per subscription and tells a callback which
 * subscription was clicked. addSubscription fills the period and price labels from the price item
 * in the subscription's purchase info, hides the audio and quality parts, and makes the row
 * focusable and clickable. It tags the row with a random UUID and maps that tag to the
 * subscription and callback. onClick and onTouch look rows up through that map, and clearItems
 * empties views and map together.
 */
package tv.fenlebex.purchase.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.UUID;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.store.api.model.Price;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.PriceType;
import tv.fenlebex.library.managers.store.api.model.RentalPeriodUnit;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fasternet.stb.R;

public class PurchaseSubscriptionSelectionLayout extends LinearLayout implements
                                                                      View.OnClickListener,
                                                                      View.OnTouchListener
{
    /**
     * Maps each row's UUID tag to its subscription wrapper and the callback passed with it.
     */
    HashMap<String, Pair<SubscriptionEntry, SubscriptionSelectionCallback>> itemsByTag;

    @Override
    public void onClick(final View pView)
    {
        String tag = (String)pView.getTag();
        Pair<SubscriptionEntry, SubscriptionSelectionCallback> pair = itemsByTag.get(tag);
        if (pair != null)
        {
            // The callback gets the subscription itself; tags without a mapping are ignored.
            pair.second.onSubscriptionSelected(pair.first.getSubscription());
        }
    }

    @Override
    public boolean onTouch(View pView, MotionEvent pMotionEvent)
    {
        if (pMotionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            onClick(pView);
        }
        // Returning true consumes all touch events, so a tap is reported once, on finger lift,
        // through onClick.
        return true;
    }

    /**
     * Constructs a {@link PurchaseSubscriptionSelectionLayout} object.
     */
    public PurchaseSubscriptionSelectionLayout(Context pContext)
    {
        super(pContext);
        initFields();
    }

    /**
     * Constructs a {@link PurchaseSubscriptionSelectionLayout} object.
     */
    public PurchaseSubscriptionSelectionLayout(Context pContext, AttributeSet pAttributeSet)
    {
        super(pContext, pAttributeSet);
        initFields();
    }

    /**
     * Constructs a {@link PurchaseSubscriptionSelectionLayout} object.
     */
    public PurchaseSubscriptionSelectionLayout(Context pContext, AttributeSet pAttributeSet, int pI)
    {
        super(pContext, pAttributeSet, pI);
        initFields();
    }

    /**
     * Called by every constructor so the map exists before any add, click or clear.
     */
    private void initFields()
    {
        itemsByTag = new HashMap<String, Pair<SubscriptionEntry, SubscriptionSelectionCallback>>();
    }

    /**
     * Appends one row for the subscription, and a null subscription adds nothing. Rows are not
     * deduplicated, they accumulate until clearItems, and each call can pass its own callback.
     */
    public void addSubscription(Subscription2 pSubscription, SubscriptionSelectionCallback pCallback)
    {
        if (pSubscription == null)
        {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The row shows only this single price item from the subscription's purchase info.
        PriceItem priceItem = pSubscription.getPurchaseInfo().getPriceItem();

        View itemLayout = inflater.inflate(
                R.layout.layout_purchase_dialog_purchaseable_item, null);
        ThemeHelper.setBackground(itemLayout, getBackgroundFocusDrawable());

        ThemedTextView rentalPeriodText = itemLayout.findViewById(
                R.id.purchaseable_item_rental_period);
        {
            RentalPeriodUnit rentalPeriodUnit = priceItem.getRentalPeriodUnit();
            // FIXED shows the localized unit text. DAY, MONTH and HOUR show the value and the
            // unit, with an S suffix on the key from 2 upward. Any other unit leaves the inflated
            // text untouched.
            switch (rentalPeriodUnit)
            {
                case FIXED:
                    String periodLocalizationKey = RentalPeriodUnit.getLocalizationConstant(
                            rentalPeriodUnit);
                    rentalPeriodText.setText(
                            LocalizationManager.getInstance().get(periodLocalizationKey, String.class));
                    break;
                case DAY:
                case MONTH:
                case HOUR:
                    periodLocalizationKey = RentalPeriodUnit.getLocalizationConstant(rentalPeriodUnit);

                    // Example: value 1 with MONTH uses the bare key and shows "1 " plus its text,
                    // while value 6 uses the key with S appended.
                    if (priceItem.getRentalPeriodValue() >= 2)
                    {
                        periodLocalizationKey += "S";
                    }

                    rentalPeriodText.setText(priceItem.getRentalPeriodValue() + " " + LocalizationManager
                            .getInstance().get(periodLocalizationKey, String.class));
                    break;
                default:
                    break;
            }
        }

        Price rentalPrice = priceItem.getPrice();
        ThemedTextView rentalPriceText = itemLayout.findViewById(
                R.id.purchaseable_item_price);
        {
            // Currency prices are shown as plain formatted text; other types get the formatted
            // amount with a scaled sign image spanning one character. No call-operator text is
            // added here.
            if (rentalPrice.getType() == PriceType.CURRENCY)
            {
                rentalPriceText.setText(LocalizationManager.getInstance().formatPrice(
                        rentalPrice.getCurrency(), rentalPrice.getAmount()
                ));
            }
            else
            {
                String text = LocalizationManager.getInstance().formatPrice(
                        rentalPrice.getCurrency(), rentalPrice.getAmount()
                );
                int posi = text.length() - 2;
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                BitmapDrawable drawable = ThemeManager.getInstance().getThemedImage(R.drawable.purchase_pp_sign);

                // The image target size is the text line height plus 5 pixels, passed on to
                // scaleBitmap.
                int desiredSize = rentalPriceText.getLineHeight() + 5;

                Bitmap bitmapOrg = drawable.getBitmap();
                Bitmap resizedBitmap =
                        ThemeManager.getInstance().scaleBitmap(bitmapOrg, desiredSize
                        );

                ssb.setSpan(new ImageSpan(getContext(), resizedBitmap), posi, posi + 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                rentalPriceText.setText(ssb);
            }
        }

        {
            ThemedTextView audios = itemLayout.findViewById(R.id.purchaseable_item_audios);
            LinearLayout qualityIconsHolder = itemLayout.findViewById(
                    R.id.purchaseable_item_quality_icons_holder);

            // This config is applied to the period and price labels below, not to the audio view.
            ThemeConfig themeConfig = ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l);

            // subscriptions carry no media, so audio and quality info stay hidden
            audios.setVisibility(GONE);

            qualityIconsHolder.removeAllViews();
            qualityIconsHolder.setVisibility(GONE);

            {
                // The random UUID tag is the key into itemsByTag, read back in onClick and when
                // the row is registered below.
                String tag = UUID.randomUUID().toString();
                itemLayout.setTag(tag);

                // Subscription rows are always focusable, enabled and clickable, so
                // focusFirstEnabled picks the first row.
                itemLayout.setFocusableInTouchMode(true);
                itemLayout.setFocusable(true);
                itemLayout.setEnabled(true);
                itemLayout.setOnClickListener(this);
                itemLayout.setOnTouchListener(this);
            }

            {
                ThemeHelper.applyTheme(rentalPeriodText, themeConfig);
                ThemeHelper.applyTheme(rentalPriceText, themeConfig);
            }

        }

        {
            // Checked before addView, so only the first row gets a listener that consumes up
            // presses mapped by RemoteKeyMap, which keeps focus from moving upward out of the top
            // row.
            if (getChildCount() == 0)
            {
                itemLayout.setOnKeyListener(new OnKeyListener()
                {
                    @Override
                    public boolean onKey(View pV, int pI, KeyEvent pKeyEvent)
                    {
                        return RemoteKeyMap.translateKey(pI) == KeyEvent.KEYCODE_DPAD_UP;
                    }
                });
            }

            addView(itemLayout);
        }

        Pair item = new Pair(new SubscriptionEntry(pSubscription, priceItem),
                             pCallback);
        // The tag is read back from the view, so it matches the UUID set above.
        itemsByTag.put((String)itemLayout.getTag(), item);
    }

    /**
     * Focused rows use the color resolved for color-focus-background; the empty state set, added
     * last because the first matching state wins, draws nothing in every other state.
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
     * Empties rows and the tag map together so old tags no longer resolve.
     */
    public void clearItems()
    {
        removeAllViewsInLayout();
        removeAllViews();
        itemsByTag.clear();
    }

    /**
     * Focuses the first enabled row and returns true, or returns false when there are no rows.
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
     * Holder that lets onClick hand the row's subscription to the callback.
     */
    private static class SubscriptionEntry<T>
    {
        private Subscription2 subscription;

        public SubscriptionEntry(Subscription2 pMedia, PriceItem pPriceItem)
        {
            subscription = pMedia;
        }

        public Subscription2 getSubscription()
        {
            return subscription;
        }
    }
}
