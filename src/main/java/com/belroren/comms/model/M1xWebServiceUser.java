package com.belroren.comms.model;

import app.m1x.submit.WebServiceConsumer;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a user and its current session on the M1x Web Service.
 * <p>
 * {@link #valid} is <code>true</code> when both the session key and the session end date are present.
 * <p>
 * {@link #markInvalid(int)} clears {@link #valid} and keeps the error code in {@link #lastErrorCode}.
 */

public class M1xWebServiceUser implements Serializable {

    public static final long serialVersionUID = 1L;

    public final String id;
    public final String password;
    public final String domain;
    public final String role;
    public final String sessionKey;
    public final String authToken;
    public final String sessionEndDT;
    public boolean valid;
    public int lastErrorCode;

    public M1xWebServiceUser(String id, String password, String domain, String role, String sessionKey,
                String authToken, String sessionEndDT) {
        super();
        this.id = id;
        this.password = password;
        this.domain = domain;
        this.role = role;
        this.sessionKey = sessionKey;
        this.authToken = authToken;
        this.sessionEndDT = sessionEndDT;
        // valid is set only here and cleared only by markInvalid, so once a user is marked invalid
        // it never becomes valid again.
        valid = isSessionComplete();
    }

    public boolean isSessionComplete() {
        // An empty key or end date counts as no session. A null key or end date throws
        // NullPointerException.
        return !sessionKey.isEmpty() && !sessionEndDT.isEmpty();
    }

    public void markInvalid(int errorCode) {
        valid = false;
        lastErrorCode = errorCode;
    }

    public boolean isSessionExpired() {
        Date endDate = WebServiceConsumer.parseDate(sessionEndDT);
        Date now = new Date();
        // An end date that parses to null counts as not expired, so the session is still treated
        // as usable.
        return (endDate == null ? false : now.after(endDate));
    }

}
