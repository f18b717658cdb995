/*
 * Checks the JSON parsing helpers of MobileFormsUtils under Robolectric: workflow and element
 * arrays, the lenient number and date parsers, and turning a category object into its stored row.
 * Each test builds its JSON in place and asserts on the parsed result, so no state passes between
 * tests.
 */
package app.forms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import app.form.model.SectionRow;
import com.belroren.mcommons.mforms.model.Workflow;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileFormsUtilsTest {

    @Test
    public void workflowWithAMissingKeyIsSkippedAndTheRestKeptInOrder() throws Exception {
        JSONArray array = new JSONArray()
                .put(new JSONObject().put("wfp_code", "W1").put("wfp_desc", "Review").put("wfg_code", "G"))
                .put(new JSONObject().put("wfp_code", "W2"))
                .put(new JSONObject().put("wfp_code", "W3").put("wfp_desc", "Sign off").put("wfg_code", "G"));
        // Three objects go in and the second has only wfp_code, so it is dropped. A size of 2 with
        // W3 at index 1 proves both the skip and that the order is kept.
        List<Workflow> workflows = MobileFormsUtils.parseWorkflows(array);
        assertEquals(2, workflows.size());
        assertEquals("W3", workflows.get(1).getCode());
        assertEquals("Sign off", workflows.get(1).getDescription());
    }

    @Test
    public void elementsKeepMissingFieldsAsNullAndSkipNonObjects() throws Exception {
        // The first entry is a plain string rather than an object, so only the second becomes a
        // row. Its smy_desc is JSON null and must come back as Java null.
        JSONArray array = new JSONArray().put("not an object")
                .put(new JSONObject().put("smf_code", "SNAG").put("smy_seq", "2").put("smy_desc", JSONObject.NULL));
        List<SectionRow> rows = MobileFormsUtils.parseElements(array);
        assertEquals(1, rows.size());
        assertEquals("SNAG", rows.get(0).formCode);
        assertEquals("2", rows.get(0).sectionSequence);
        assertNull(rows.get(0).sectionDescription);
    }

    @Test
    public void numbersDropSeparatorsAndFallBackOnText() {
        // "1,234" gives 1234 once the comma is dropped. "n/a" cannot be parsed, so the default 7
        // comes back, and parseIntOrZero gives 0 for "x".
        assertEquals(1234, MobileFormsUtils.parseIntOrDefault("1,234", 7));
        assertEquals(7, MobileFormsUtils.parseIntOrDefault("n/a", 7));
        assertEquals(0, MobileFormsUtils.parseIntOrZero("x"));
        // 02/01/1970 read as dd/MM/yyyy is 2 January 1970, one day after the epoch, so the result
        // is 1.
        assertEquals(1, MobileFormsUtils.parseEpochDay("dd/MM/yyyy", "02/01/1970"));
    }

    @Test
    public void categoryJsonBecomesItsStoredRow() throws Exception {
        // The first argument 3 lands in the row's kco column. cta_dormant is stored under dormant
        // rather than under its JSON key.
        ContentValues values = MobileFormsUtils.parseCategory(3, new JSONObject()
                .put("cta_code", "PLB").put("cta_desc", "Plumbing").put("cta_dormant", true)).toContentValues();
        assertEquals("PLB", values.getAsString("cta_code"));
        assertEquals("Plumbing", values.getAsString("cta_desc"));
        assertEquals(Integer.valueOf(3), values.getAsInteger("kco"));
        assertEquals(Boolean.TRUE, values.getAsBoolean("dormant"));
    }
}
