/*
 * Supplies the module system with one table schema (a new RaldaTraDao) and one source (whatever
 * ActivitySubmitService.getInstance returns for the app), at priority 10.
 */
package com.belroren.mcommons.raldatra;

import raldatra.storage.ActivitySubmitService;
import raldatra.storage.RaldaTraDao;
import app.comm.session.BaseSource;
import app.comm.session.TableSchema;
import com.belroren.mcommons.module.AbstractMCommonsModule;

import java.util.Collections;
import java.util.List;

public class RaldaTraModule extends AbstractMCommonsModule {
    @Override
    public List<TableSchema> getTaskList() {
        // singletonList returns an immutable one-element list, so callers cannot add to it.
        return Collections.singletonList(new RaldaTraDao());
    }

    @Override
    public List<BaseSource> getStepList() {
        return Collections.singletonList(ActivitySubmitService.getInstance(app));
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
