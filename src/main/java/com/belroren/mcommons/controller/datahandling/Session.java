/*
 * Holds one login session (an id, a start time, a user, some flags and the current activity class)
 * and works out from them whether the session is expired or invalid. Each check combines the
 * session's own flag with the state of its user and, when one is set, the static current user on
 * WebServiceConsumer, so either user can end the session. toString reports an end time derived
 * from the same fixed span that isExpired uses. A PropertyChangeSupport is created with the
 * session itself as its source.
 */
package com.belroren.mcommons.controller.datahandling;

import app.m1x.submit.WebServiceConsumer;
import com.belroren.mcommons.model.PhotoParentInfo;
import com.belroren.mcommons.model.User;
import app.util.StringUtils;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public abstract class Session implements Serializable {
    public static final long serialVersionUID = 7L;
    public Class<?> currentActivityClass;
    public boolean expired;
    public String id;
    public boolean invalid;
    @Deprecated
    public PhotoParentInfo photoParent;
    public PropertyChangeSupport pCSupport;
    public long startTime;
    public User user;

    public Session(String id, long startTime, User user) {
        this.id = id;
        this.startTime = startTime;
        this.user = user;
        currentActivityClass = null;
        // The session is passed as the event source, so listeners see this session object in each
        // change event.
        pCSupport = new PropertyChangeSupport(this);
    }

    // A session lasts 18 hours from its start time
    public boolean isExpired() {
        // The clock test is strict, so at exactly startTime + 64800000 ms the session is still
        // live. The user must be non-null or this throws.
        return expired || System.currentTimeMillis() > startTime + 64800000 || user.isSessionExpired() || (WebServiceConsumer.currentUser != null ? WebServiceConsumer.currentUser.isSessionExpired() : false);
    }

    @Override
    public String toString() {
        StringBuilder builder = StringUtils.startBuilder("Session{id='");
        StringUtils.appendAll(builder, id, '\'', ", startTime=");
        builder.append(startTime);
        builder.append(", endTime=");
        // The end time is not stored; it is recomputed from startTime with the same 64800000 ms
        // span.
        builder.append(startTime + 64800000);
        builder.append(", invalid=");
        builder.append(invalid);
        builder.append(", expired=");
        builder.append(expired);
        builder.append(", user=");
        builder.append(user);
        builder.append(", currentActivityClass=");
        builder.append(currentActivityClass);
        builder.append('}');
        return builder.toString();
    }

    public boolean isInvalid() {
        // Any of three things marks the session invalid: its own flag, its user's valid field
        // being false, or a set global current user that is not valid.
        return invalid || !user.valid || (WebServiceConsumer.currentUser != null ? !WebServiceConsumer.currentUser.valid : false);
    }
}
