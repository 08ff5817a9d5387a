package app.purchase;

/**
 * What the purchase screen shows: nothing yet, loading, the offered plan, a finished purchase or
 * an error. empty() and loading() are single instances, so equals tells them apart.
 */
public abstract class PurchaseState {

    private static final PurchaseState EMPTY = new PurchaseState() {
    };

    private static final PurchaseState LOADING = new PurchaseState() {
    };

    public static PurchaseState empty() {
        return EMPTY;
    }

    public static PurchaseState loading() {
        return LOADING;
    }

    public static PurchaseState successMessage(String message) {
        return new PurchaseStateSuccessMessage(message);
    }

    public static PurchaseState success() {
        return new PurchaseStateSuccess();
    }

    public static PurchaseState error(Throwable error) {
        return new PurchaseStateError(error);
    }

    /** The plan is loaded; message describes it. */
    public static class PurchaseStateSuccessMessage extends PurchaseState {
        private final String message;

        PurchaseStateSuccessMessage(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }

    /** The plan was bought. */
    public static class PurchaseStateSuccess extends PurchaseState {
    }

    /** Loading or buying the plan failed. */
    public static class PurchaseStateError extends PurchaseState {
        private final Throwable error;

        PurchaseStateError(Throwable error) {
            this.error = error;
        }

        public Throwable error() {
            return error;
        }
    }
}
