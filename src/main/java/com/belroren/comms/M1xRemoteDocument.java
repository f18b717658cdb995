package com.belroren.comms;

import android.net.Uri;

import app.m1x.submit.IdentifiableRequest;
import com.belroren.comms.model.M1xWebServiceUser;

import okhttp3.HttpUrl;

/**
 * A document held by the M1x document service, read with a GET of Streaming/DownloadFile. The
 * session travels in the query string, as for streamed uploads.
 */
public class M1xRemoteDocument {

    public final M1xWebServiceUser user;
    public final IdentifiableRequest handler;
    /**
     * The selected document host's Streaming/DownloadFile address.
     */
    public final String url;
    public final String appName;
    public final String documentId;
    /**
     * What the caller names the download by ("Document", "ReportFile"); it is also sent as the file
     * type.
     */
    public final String transactionId;

    public M1xRemoteDocument(M1xWebServiceUser user, IdentifiableRequest handler, String url, String appName,
                             String documentId, String transactionId) {
        this.user = user;
        this.handler = handler;
        this.url = url;
        this.appName = appName;
        this.documentId = documentId;
        this.transactionId = transactionId;
    }

    /**
     * The full download address, e.g. .../Streaming/DownloadFile?transactionId=Document&SessionId=...
     * &fileName=1234&startByte=0&fileType=Document.
     */
    public String getUrl() {
        return HttpUrl.get(url).newBuilder()
                .addQueryParameter("transactionId", transactionId)
                .addQueryParameter("SessionId", user.sessionKey)
                .addQueryParameter("authToken", user.authToken)
                .addQueryParameter("sessionEndDT", user.sessionEndDT)
                .addQueryParameter("AppName", appName)
                .addQueryParameter("userId", user.id)
                .addQueryParameter("domain", user.domain)
                .addQueryParameter("fileName", documentId)
                .addQueryParameter("startByte", "0")
                .addQueryParameter("fileType", transactionId)
                .build()
                .toString();
    }

    public Uri getUri() {
        return Uri.parse(getUrl());
    }
}
