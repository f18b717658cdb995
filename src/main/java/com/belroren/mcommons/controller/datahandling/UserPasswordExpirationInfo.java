/*
 * An immutable, serializable record of a user's password expiry state: whether the password has
 * expired, whether a warning applies, and how many days remain.
 */
package com.belroren.mcommons.controller.datahandling;

import app.util.StringUtils;

import java.io.Serializable;

public class UserPasswordExpirationInfo implements Serializable {
    public static final long serialVersionUID = 1;
    public final int daysBeforeExpiry;
    public final boolean passwordExpired;
    public final boolean passwordExpiryWarning;

    public UserPasswordExpirationInfo() {
        this.passwordExpired = false;
        this.passwordExpiryWarning = false;
        // The default reports no expiry and no warning, with Integer.MAX_VALUE days left, the
        // largest value an int can hold.
        this.daysBeforeExpiry = Integer.MAX_VALUE;
    }

    @Override
    public String toString() {
        StringBuilder builder = StringUtils.startBuilder("UserPasswordExpirationInfo{passwordExpired=");
        builder.append(this.passwordExpired);
        builder.append(", passwordExpiryWarning=");
        builder.append(this.passwordExpiryWarning);
        builder.append(", daysBeforeExpiry=");
        builder.append(this.daysBeforeExpiry);
        builder.append('}');
        return builder.toString();
    }

    /**
     * All three values are stored as given, and nothing checks that they agree with each other.
     */
    public UserPasswordExpirationInfo(boolean passwordExpired, boolean passwordExpiryWarning, int daysBeforeExpiry) {
        this.passwordExpired = passwordExpired;
        this.passwordExpiryWarning = passwordExpiryWarning;
        this.daysBeforeExpiry = daysBeforeExpiry;
    }
}
