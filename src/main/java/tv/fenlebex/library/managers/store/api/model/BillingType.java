package tv.fenlebex.library.managers.store.api.model;

/**
 * How a price item is billed: included in the subscription, paid once, or renewed each rental
 * period (the constant name is on the wire).
 */
public enum BillingType {
    INCLUDED,
    ONE_TIME,
    RECURRING
}
