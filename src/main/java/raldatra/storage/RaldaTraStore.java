/*
 * Storage contract for action types and activities, opened and closed through lifecycle calls;
 * ActivitySubmitService and FetchActionTypesRequest bracket their writes with onStop, onReady and
 * onStart.
 */
package raldatra.storage;

import android.database.Cursor;

import app.settings.api.LifecycleObserver;
import app.tasks.model.Task;

import com.belroren.mcommons.raldatra.model.ActionType;

import java.util.Map;

public interface RaldaTraStore extends LifecycleObserver {
    String getSyncToken(String domain, int companyId);

    /**
     * Returns the local id of the row written, or -1 on failure.
     */
    long saveActivity(String domain, Task task);

    void deleteActivityByRef(String domain, int companyId, long ref);

    Cursor queryActivities(String domain, int companyId, String type, String[] keyValues);

    Task findActivity(long localId);

    void insertActionType(String domain, int companyId, ActionType actionType);

    void deleteActionType(String domain, int companyId, String code);

    void saveActionTypesSyncToken(String domain, int companyId, String code);

    Map<String, ActionType> loadActionTypes();
}
