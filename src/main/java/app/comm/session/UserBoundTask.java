/*
 * Base for a task tied to a user and an owner lifecycle observer. At construction it captures the
 * user's company id and domain plus a service name and operation. Subclasses handle a response
 * body and a server time string.
 */
package app.comm.session;

import com.belroren.mcommons.model.User;

import app.m1x.submit.ApiResponseBody;
import app.settings.api.LifecycleObserver;

public abstract class UserBoundTask<T extends LifecycleObserver> {
    public final T owner;
    public final int companyId;
    public final String domain;
    public final String serviceName;
    public final String operation;

    public UserBoundTask(User user, T owner, String serviceName, String operation) {
        this.owner = owner;
        this.companyId = user.kco;
        this.domain = user.domain;
        String personnelNumber = user.personnelData.prPersno;
        this.serviceName = serviceName;
        this.operation = operation;
    }

    public abstract void onSuccess(ApiResponseBody result);

    public abstract void onSyncTime(String serverTime);
}
