/*
 * A list of data exceptions that starts with one entry, built from code 6 and a null invocation
 * key, and keeps the helper it was given.
 */
package com.belroren.mcommons.controller.datahandling;

import app.comm.session.CommunicationHelper;
import app.comm.session.DataException;
import app.comm.session.InvocationKey;

import java.util.ArrayList;

public class CommunicationHelper$1 extends ArrayList<DataException> {
    public final CommunicationHelper this$0;

    public CommunicationHelper$1(CommunicationHelper helper) {
        this.this$0 = helper;
        add(new DataException(6, (InvocationKey) null));
    }
}
