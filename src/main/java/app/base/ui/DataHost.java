/*
 * Contract for screens that load, save and submit data, show and dismiss dialogs, route actions
 * and find their parent and child hosts. ViewHostFragment implements it by forwarding most calls
 * to its host activity and by walking up through getParentHost to find another host.
 */
package app.base.ui;

import android.content.Context;
import android.os.Bundle;

import app.comm.session.ContextTask;
import app.comm.session.DataException;
import app.comm.session.Response;

public interface DataHost {
    boolean canHandle(int code, boolean flag);

    // Not "dismissDialog": that name is taken by the final Activity.dismissDialog(int).
    void dismissMCommonsDialog(int dialogId);

    void fetchData(boolean flag, Object... args);

    Response fetchFromComm(Object... args);

    ViewHostFragment<?> findChildFragment(String tag);

    Context getContext();

    int getEventPriority(int code, DataException exception);

    DataHost getParentHost();

    /**
     * Returns true when the action was handled; ViewHostFragment.takeAction passes a false result
     * on to the activity's own handling.
     */
    boolean handleAction(int action, int which, Object data);

    boolean handleAsyncData(Bundle bundle, int requestCode, Response response);

    /**
     * In ViewHostFragment this is true only while the fragment is added, is not being removed and
     * has not been destroyed.
     */
    boolean isActive();

    void navigateTo(Class<?> target, boolean flag);

    @Deprecated
    void saveDataLegacy(Object... args);

    Response saveToComm(Object... args);

    void sendMessage(ContextTask task);

    void showDialog(int dialogId, int code, Object... args);

    void submitToComm(Object... args);

    void takeAction(int action, int which, Object data);
}
