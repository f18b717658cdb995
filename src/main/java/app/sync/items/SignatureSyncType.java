/*
 * Declares a sync source named Signatures at version 0 that exposes no columns.
 */
package app.sync.items;

import app.comm.session.BaseSource;

public class SignatureSyncType extends BaseSource {

    @Override
    public String getSourceName() {
        return "Signatures";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public String[] getColumns() {
        return new String[0];
    }
}
