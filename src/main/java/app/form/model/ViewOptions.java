/*
 * Parcelable contract for index visibility, given edit state, and index lookup.
 */
package app.form.model;

import android.os.Parcelable;

public interface ViewOptions extends Parcelable {
    boolean isVisible(int domainIndex, boolean editable);

    int findIndex(int displayIndex, boolean isRowView);
}
