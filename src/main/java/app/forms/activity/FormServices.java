/*
 * Pairs a communication helper with an action base tag and looks up two extensions from it by name
 * when built; both are cast, so each name must map to the matching type.
 */
package app.forms.activity;

import app.comm.session.CommunicationHelper;
import app.forms.data.MobileFormsHelper;

import raldatra.storage.ActivitySubmitService;

public final class FormServices {

    public final CommunicationHelper<?> services;

    public final int actionBase;

    public MobileFormsHelper mobileForms;

    public ActivitySubmitService workbench;

    public FormServices(CommunicationHelper<?> services, int tag) {
        this.services = services;
        this.actionBase = tag;

        this.mobileForms = (MobileFormsHelper) services.findExtension("MobileForms");
        this.workbench = (ActivitySubmitService) services.findExtension("RaldaTra");
    }
}
