package app.purchase;

/**
 * What the purchase screen asks of its view model.
 */
public enum PurchaseAction {
    PURCHASE;

    public static PurchaseAction purchase() {
        return PURCHASE;
    }
}
