package app.comm.session;

import com.belroren.mcommons.controller.datahandling.UserPasswordExpirationInfo;
import com.belroren.mcommons.model.User;

// is responsible for aggregating user state from the point of view of a user password
public class UserPasswordState {
    /**
     * Both fields are set once; the constructor checks neither for null.
     */
    public final UserPasswordExpirationInfo passwordInfo;
    public final User user;

    public UserPasswordState(User user, UserPasswordExpirationInfo passwordInfo) {
        this.user = user;
        this.passwordInfo = passwordInfo;
    }
}
