/*
 * Checks how a Priority becomes ContentValues for a database write: the code and kco columns are
 * written, and _id is written only when the id is nonzero.
 */
package com.belroren.mcare.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeValueTest {

    @Test
    public void unsavedRowIsWrittenWithoutIdAndSavedRowWithIt() {
        ContentValues unsaved = new Priority(0, 7, "P1", "Urgent", false).toContentValues();
        // An id of 0 counts as unsaved, so the values leave _id out.
        assertFalse(unsaved.containsKey("_id"));
        assertEquals("P1", unsaved.getAsString("cta_code"));
        assertEquals(Integer.valueOf(7), unsaved.getAsInteger("kco"));
        assertEquals(Long.valueOf(12), new Priority(12, 7, "P1", "Urgent", false).toContentValues().getAsLong("_id"));
    }
}
