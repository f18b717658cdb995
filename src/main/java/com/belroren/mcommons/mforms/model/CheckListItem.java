package com.belroren.mcommons.mforms.model;

import com.belroren.mcommons.model.ListDialogElem;

/**
 * One item of a form checklist: its code, its position in the list, the text shown for it and the
 * score at which it counts as checked. Items are identified by their code, so an item that went
 * through a dialog (serialized and read back) still matches its checklist entry.
 */
public class CheckListItem implements ListDialogElem {
    private static final long serialVersionUID = 1L;

    public final String code;
    public final int sequence;
    public final String detail;
    public final double trueScore;

    public CheckListItem(String code, int sequence, String detail, double trueScore) {
        this.code = code;
        this.sequence = sequence;
        this.detail = detail;
        this.trueScore = trueScore;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return detail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CheckListItem)) {
            return false;
        }
        CheckListItem other = (CheckListItem) o;
        return code == null ? other.code == null : code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return detail;
    }
}
