package app.form.model;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import com.belroren.mcommons.mforms.model.OpenEdgeDecimal;

/**
 * Checks a field's answer against the field's initial values (smh_ivalues), the answers that send
 * a section to its error branch. {@link #isFlagged} returns true when the answer is one of them.
 */
public abstract class Validator {

    /**
     * @return true when the response holds one of the flagged answers
     */
    public abstract boolean isFlagged(FieldResponse response);

    /**
     * Text, choice and logical fields: the flagged values are parsed as answers of the field's
     * type and compared with the response's answer set.
     */
    public static class TextValidator extends Validator {
        public final Set<FieldValue> flagged;

        public TextValidator(String type, Collection<String> values) {
            this.flagged = FieldValue.parseValues(type, values);
        }

        @Override
        public boolean isFlagged(FieldResponse response) {
            if (response == null || flagged.isEmpty()) {
                return false;
            }
            return !Collections.disjoint(flagged, response.getAnswerSet());
        }
    }

    /**
     * INT and DEC fields: the flagged values are compared as numbers, so "5" matches "5.0".
     */
    public static class NumericValidator extends Validator {
        public final Collection<String> values;

        public NumericValidator(Collection<String> values) {
            this.values = values;
        }

        @Override
        public boolean isFlagged(FieldResponse response) {
            if (response == null || response.isValueEmpty()) {
                return false;
            }
            Number number = response.getNumber();
            if (number == null) {
                return false;
            }
            for (String value : values) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                try {
                    if (Double.compare(OpenEdgeDecimal.parse(value).doubleValue(), number.doubleValue()) == 0) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // not a number: cannot match
                }
            }
            return false;
        }
    }

    /**
     * Types without flagged answers: never flags.
     */
    public static class NullValidator extends Validator {

        public NullValidator(Collection<String> values) {
        }

        @Override
        public boolean isFlagged(FieldResponse response) {
            return false;
        }
    }
}
