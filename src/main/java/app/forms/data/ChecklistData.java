/*
 * Holds checklists by code in a read-only map and hands them to form fields: fields with a
 * placeholder get the whole map, while fields with options get the list named by their extraCode
 * and refresh their selected items.
 */
package app.forms.data;

import app.form.model.FormField;
import app.logging.Logger;
import app.support.AppUtilsKt;

import com.belroren.mcommons.mforms.model.CheckListItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ChecklistData {

    final public Map<String, Collection<CheckListItem>> checklists;

    public ChecklistData(Map<String, Collection<CheckListItem>> checklists) {
        this.checklists = Collections.unmodifiableMap(checklists);
    }

    public void attachChecklists(Collection<FormField> fields) {
        final Map<String, Collection<CheckListItem>> checklist = checklists;
        for (FormField field : fields) {
            if (field.hasPlaceholder) {
                AppUtilsKt.checkNotNull(checklist);
                field.checkListsByCode = checklist;
            } else if (field.hasOptions) {
                String name = field.extraCode;
                // A code with no list only logs a warning and leaves the field as it was; fields
                // with neither flag are skipped.
                Collection<CheckListItem> items = checklist.get(name);
                if (items != null) {
                    AppUtilsKt.checkNotNull(items);
                    field.checkListItems = items;
                    field.refreshSelectedItems();
                } else {
                    Logger.warn("ChecklistData", "Checklist with code " + name + " missing");
                }
            }
        }
    }
}
