package app.mobile.account;

import com.belroren.mcommons.model.User;

/**
 * Process wide holder of the signed-in account: set when a session is resumed, cleared with the
 * local data.
 */
public final class AccountState {
    private static volatile User user;

    private AccountState() {
    }

    public static void setUser(User value) {
        user = value;
        // The resumed session's user also signs the web-service requests again (the library
        // forgets its user when it is initialised in a new process).
        if (value != null) {
            app.m1x.submit.WebServiceConsumer.setUser(value);
        }
    }

    public static void clear() {
        user = null;
    }
}
