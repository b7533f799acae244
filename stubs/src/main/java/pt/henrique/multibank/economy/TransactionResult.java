// Stand-in of the MultiBank API (from the calls in economy/MultiBankProvider); not the real plugin.
package pt.henrique.multibank.economy;

public final class TransactionResult {

    private final boolean success;
    private final String message;

    public TransactionResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
