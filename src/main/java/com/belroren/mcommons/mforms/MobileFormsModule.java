/*
 * Plugs the mobile forms feature into the module framework. register stores the app config,
 * initialises the check-list utilities and registers a DownloadReportListener for cloud messages
 * under the key GetReportFile. The task and step lists each wrap one helper built from that stored
 * config.
 */
package com.belroren.mcommons.mforms;

import app.base.ui.AppConfig;
import app.comm.session.BaseSource;
import app.comm.session.TableSchema;
import app.forms.data.DownloadReportListener;
import app.forms.data.MobileFormsCacheHelper;
import app.forms.data.MobileFormsHelper;
import app.checklist.util.CheckListUtils;

import com.belroren.mcommons.module.AbstractMCommonsModule;
import com.belroren.mcommons.service.CloudMessagingListenerService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MobileFormsModule extends AbstractMCommonsModule {

    @Override
    public List<TableSchema> getTaskList() {
        return Collections.singletonList(new MobileFormsCacheHelper(app));
    }

    @Override
    public List<BaseSource> getStepList() {
        return Collections.singletonList(MobileFormsHelper.getInstance(app));
    }

    @Override
    public void register(AppConfig app) {
        // This must run before getTaskList and getStepList, because both build their helpers from
        // this field.
        this.app = app;
        CheckListUtils.init(app);
        CloudMessagingListenerService.registerHandler("GetReportFile", new DownloadReportListener());
    }

    @Override
    public Collection<String> getNames(boolean forServer) {
        // The same six config names are returned whether forServer is true or false.
        return Arrays.asList(
                "MFPHOTOMAXHEIGHT",
                "MFPHOTOMAXWIDTH",
                "MFDAYSHIST",
                "SY/MFWRKFLO",
                "MFPHOTOMAXNUMBER",
                "MFHIDETASKTAB"
        );
    }
}
