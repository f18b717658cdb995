package app.forms.activity;

import app.comm.session.CommunicationHelper;
import app.forms.data.MobileFormsHelper;

import raldatra.storage.ActivitySubmitService;

public final class FormServices {

    public final CommunicationHelper<?> services;

    public final int actionBase;

    public MobileFormsHelper mobileForms;

    public ActivitySubmitService workbench;

    /**
     * Extensions are looked up by name once at construction; one of another type makes its cast
     * throw.
     */
    public FormServices(CommunicationHelper<?> services, int tag) {
        this.services = services;
        this.actionBase = tag;

        CommunicationHelper<?> service = services;
        this.mobileForms = (MobileFormsHelper) service.findExtension("MobileForms");
        CommunicationHelper<?> service2 = this.services;
        this.workbench = (ActivitySubmitService) service2.findExtension("RaldaTra");
    }
}
