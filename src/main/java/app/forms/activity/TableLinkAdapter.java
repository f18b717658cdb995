/*
 * Supplies CursorSpinnerAdapter with row views for table links, handing the context, document
 * reference and listener to its parent.
 */
package app.forms.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.forms.data.DocumentRef;
import app.forms.data.FormIdentity;
import app.forms.section.CursorSpinnerAdapter;
import app.resources.LayoutRes;
import app.ui.list.ItemSelectListener;

public class TableLinkAdapter extends CursorSpinnerAdapter {


    public TableLinkAdapter(Context context, DocumentRef documentRef, ItemSelectListener<FormIdentity> listener) {
        super(context, documentRef, listener, false);
    }

    @Override
    public SpinnerHolder newHolder(ViewGroup parent, boolean dropDown) {
        // Drop-down rows and plain rows share one layout; the dropDown flag only reaches the
        // holder.
        View view = LayoutInflater.from(context).inflate(LayoutRes.mobile_forms_table_link_item, parent, false);
        return new SpinnerHolder(view, this, dropDown);
    }

}
