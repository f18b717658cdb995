/*
 * Holds a content-compared key set. The shown constructor passes its items to checkArrayNotEmpty
 * and always sets otherItems to an empty array and tag to null. equals compares both arrays
 * element by element and the tag through isSameOrEqual, and hashCode is built from the same parts.
 */
package app.form.model;

import java.util.Arrays;

import app.support.AppUtilsKt;

public final class FormKeys {

    public final String tag;
    public final String[] items;
    public final String[] otherItems;

    public FormKeys(String... items) {
        String[] otherItems = new String[0];
        AppUtilsKt.checkArrayNotEmpty(items);
        AppUtilsKt.requireNoNullElements(otherItems);
        // Stores the caller's array directly, so later changes to that array show through here.
        this.items = items;
        this.otherItems = otherItems;
        tag = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormKeys formKeys = (FormKeys) o;

        if (!Arrays.equals(items, formKeys.items)) return false;
        if (!Arrays.equals(otherItems, formKeys.otherItems)) return false;
        return AppUtilsKt.isSameOrEqual(tag, formKeys.tag);

    }

    @Override
    public int hashCode() {
        // Arrays.hashCode follows element contents, which keeps it consistent with the
        // Arrays.equals checks.
        int result = Arrays.hashCode(items);
        result = 31 * result + Arrays.hashCode(otherItems);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }
}
