package app.dialog;

import android.database.Cursor;

import androidx.lifecycle.MutableLiveData;

import app.ui.list.SelectableCursorAdapter;

import com.belroren.mcommons.model.ListDialogElem;

/**
 * Selection model of the list-with-search dialog: the rows (cursor), the selected row index and
 * element, and the selection as observable data (null when nothing is selected).
 */
public class FormsHelper implements SelectableCursorAdapter.SelectionListener {
    public int selectedPosition = -1;
    public ListDialogElem selectedItem;
    public Cursor cursor;
    public final MutableLiveData<ListDialogElem> selection = new MutableLiveData<>();
}
