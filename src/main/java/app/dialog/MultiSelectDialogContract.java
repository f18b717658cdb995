/*
 * Exposes the options chosen in a multi-select dialog to its listener.
 */
package app.dialog;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;

public interface MultiSelectDialogContract extends SubTypeOptions {
    ArrayList<ListDialogElem> getSelectedOptions();
}
