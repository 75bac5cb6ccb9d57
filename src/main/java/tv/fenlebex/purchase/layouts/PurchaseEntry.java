/*
 * Record of one purchase row already shown: its price item, whether client purchase is enabled,
 * the owning media or product id and the tag of its view.
 */
package tv.fenlebex.purchase.layouts;

import tv.fenlebex.library.managers.store.api.model.PriceItem;

public class PurchaseEntry
{
    protected PriceItem priceItem;
    protected boolean   online;
    protected String ownerId;
    private   String viewTag;

    protected PurchaseEntry(PriceItem pPriceItem, boolean pOnline, String pOwnerId, String pViewTag)
    {
        priceItem = pPriceItem;
        online = pOnline;
        ownerId = pOwnerId;
        viewTag = pViewTag;
    }

    public String getViewTag()
    {
        return viewTag;
    }
}
