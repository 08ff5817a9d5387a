package account2;

/**
 * Told by LogoutHandler after a forced logout has run.
 */
public interface AlertPresenter {

    void onForcedLogout();
}
