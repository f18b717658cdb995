/*
 * Holds the content provider URI for completed forms, parsed once when the class loads.
 */
package app.forms.data;

import android.net.Uri;

import app.comm.session.BaseModel;

public final class CompletedFormsUri extends BaseModel {
    public static final Uri contentUri;

    static {
        contentUri = Uri.parse("content://forms.provider.example/completed_forms");
    }
}
