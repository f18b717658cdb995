/*
 * Exposes the option chosen in a single-select dialog to its listener.
 */
package app.dialog;

import com.belroren.mcommons.model.ListDialogElem;

public interface SingleSelectDialogContract extends SubTypeOptions {
    ListDialogElem getSelectedOption();
}
