/*
 * Decides whether a field response satisfies a link rule. FalseCondition never matches,
 * SetCondition looks for a shared answer value, and NumericCondition tests the response's number
 * against parsed ranges. A null or empty response fails every condition. A response with no answer
 * set or number matches whenever the condition has something to test.
 */
package app.form.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LinkCondition {
  public abstract boolean matches(FieldResponse value);

  public static class FalseCondition extends LinkCondition {
    private FalseCondition() {
    }

    @Override public boolean matches(FieldResponse value) {
      return false;
    }
  }

  public static class SetCondition extends LinkCondition {
    public Set<FieldValue> tags;

    public SetCondition(String separator, Collection<String> values) {
      tags = FieldValue.parseValues(separator, values);
    }

    @Override public boolean matches(FieldResponse value) {
      if (value == null || value.isValueEmpty()) return false;

      Set<FieldValue> fieldValues = value.getAnswerSet();
      // A non-empty response without an answer set still matches if any tags exist: tags {A}
      // match, and an empty tag set does not.
      if (fieldValues == null || fieldValues.isEmpty()) return !tags.isEmpty();

      return !Collections.disjoint(tags, fieldValues);
    }
  }

  public static class NumericCondition extends LinkCondition {
    public List<NumericRange> ranges;

    public NumericCondition(Collection<String> values) {
      ranges = new ArrayList<>(values.size());
      for (String value : values) {
        NumericRange range = new NumericRange(value);
        // A string that fits no range form, such as "abc" or "-3", leaves all three values null
        // and is dropped.
        if (range.exactValue != null
            || range.lowerBound != null
            || range.upperBound != null) {
          ranges.add(range);
        }
      }
    }

    @Override public boolean matches(FieldResponse value) {
      if (value == null || value.isValueEmpty()) return false;

      Number number = value.getNumber();
      // As in SetCondition, a non-empty response without a number matches as long as some range
      // was parsed.
      if (number == null) return !ranges.isEmpty();

      for (NumericRange range : ranges) {
        if (range.matches(number)) return true;
      }
      return false;
    }
  }

  public static class NumericRange {
    /**
     * Only unsigned decimals such as 4 or 4.5 are accepted, with optional spaces around them and
     * the symbols.
     */
    public static final Pattern rangePattern = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*$");
    public static final Pattern greaterPattern = Pattern.compile("^\\s*>\\s*(\\d+(?:\\.\\d+)?)\\s*$");
    public static final Pattern lessPattern = Pattern.compile("^\\s*<\\s*(\\d+(?:\\.\\d+)?)\\s*$");
    public static final Pattern exactPattern = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*$");
    public final Double exactValue;
    public final Double lowerBound;
    public final Double upperBound;
    public final boolean inclusive;

    public NumericRange(String range) {
      // The forms are tried in order: exact, span, greater-than, less-than. "10-20" gives
      // inclusive bounds 10 and 20, and ">5" gives an exclusive lower bound of 5.
      Matcher m = exactPattern.matcher(range);
      if (m.matches()) {
        exactValue = Double.parseDouble(m.group(1));
        lowerBound = null;
        upperBound = null;
        inclusive = true;
        return;
      }

      m = rangePattern.matcher(range);
      if (m.matches()) {
        exactValue = null;
        lowerBound = Double.parseDouble(m.group(1));
        upperBound = Double.parseDouble(m.group(2));
        inclusive = true;
        return;
      }

      m = greaterPattern.matcher(range);
      if (m.matches()) {
        exactValue = null;
        lowerBound = Double.parseDouble(m.group(1));
        upperBound = null;
        inclusive = false;
        return;
      }

      m = lessPattern.matcher(range);
      if (m.matches()) {
        exactValue = null;
        lowerBound = null;
        upperBound = Double.parseDouble(m.group(1));
        inclusive = false;
        return;
      }

      // With every bound null, matches would accept any number, which is why NumericCondition
      // discards this state.
      exactValue = null;
      lowerBound = null;
      upperBound = null;
      inclusive = false;
    }

    public boolean matches(Number number) {
      double dvalue = number.doubleValue();
      if (exactValue != null) {
        return exactValue.doubleValue() == dvalue;
      }
      // For [10, 20], the value 20 matches. For > 5, the value 5 fails and 5.1 matches.
      if (inclusive) {
        return (lowerBound == null || lowerBound <= dvalue)
            && (upperBound == null || upperBound >= dvalue);
      } else {
        return (lowerBound == null || lowerBound < dvalue)
            && (upperBound == null || upperBound > dvalue);
      }
    }

    @Override public String toString() {
      if (exactValue != null) return "=" + exactValue;
      if (inclusive) return "[ " + lowerBound + " , " + upperBound + " ]";
      if (lowerBound != null) return "> " + lowerBound;
      if (upperBound != null) return "< " + upperBound;
      return "";
    }
  }
}
