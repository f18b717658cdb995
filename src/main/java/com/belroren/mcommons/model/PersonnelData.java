/*
 * An immutable record of one person's personnel fields together with the company code kco. It
 * defines no equals or hashCode of its own, so two instances compare by identity even when every
 * field matches.
 */
package com.belroren.mcommons.model;

import java.io.Serializable;

public class PersonnelData implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * Shared placeholder with kco -1 and every string empty. User puts it in place of null
     * personnel data so callers can read the fields without checking for null.
     */
    public static final PersonnelData EMPTY = new PersonnelData(-1, "", "", "", "", "", "", "");

    public final int kco;
    public final String prPersno;
    public final String prName;
    public final String prTradelist;
    public final String swrPtrade;
    public final String fmvCode;
    public final String stlCode;
    public final String swrEmail;

    public PersonnelData(int kco, String prPersno, String prName, String prTradelist, String swrPtrade, String fmvCode, String stlCode, String swrEmail) {
        this.kco = kco;
        this.prPersno = prPersno;
        this.prName = prName;
        this.prTradelist = prTradelist;
        this.swrPtrade = swrPtrade;
        this.fmvCode = fmvCode;
        this.stlCode = stlCode;
        this.swrEmail = swrEmail;
    }

    /**
     * Every string field is wrapped in quotes, so a null field prints as 'null' and an empty one
     * as ''.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PersonnelData{");
        sb.append("kco=").append(kco);
        sb.append(", prPersno='").append(prPersno).append('\'');
        sb.append(", prName='").append(prName).append('\'');
        sb.append(", prTradelist='").append(prTradelist).append('\'');
        sb.append(", swrPtrade='").append(swrPtrade).append('\'');
        sb.append(", fmvCode='").append(fmvCode).append('\'');
        sb.append(", stlCode='").append(stlCode).append('\'');
        sb.append(", swrEmail='").append(swrEmail).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
