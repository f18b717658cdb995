/*
 * Picks Android input filters for a form field from its type. INT and DEC get numeric filters, and
 * CHAR gets a length limit parsed from an x(N) format. Each numeric filter builds the text the
 * edit would produce, then returns null to accept the edit or an empty string to drop the typed
 * text.
 */
package app.forms.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import app.form.model.FormField;
import app.logging.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FieldFilters {

  public static final InputFilter[] NO_FILTERS = new InputFilter[0];
  public static final Pattern LENGTH_PATTERN = Pattern.compile("x\\((\\d+)\\)");

  /**
   * Returns a one-element array, or the shared empty NO_FILTERS when the type is unknown, a CHAR
   * format is null, or the format does not match x(N).
   */
  public static InputFilter[] filtersFor(FormField field) {
    InputFilter filter = null;
    final String type = field.getType();
    if ("INT".equals(type)) {
      filter = new IntegerFilter();
    } else if ("DEC".equals(type)) {
      filter = new DecimalFilter();
    } else if ("CHAR".equals(type)) {
      String format = field.format;
      if (format != null) {
        // An empty format falls back to the default limit, while a null format gets no filter at
        // all.
        if (TextUtils.isEmpty(format)) {
          format = "x(1900)";
        }

        final Matcher matcher = LENGTH_PATTERN.matcher(format);
        if (!matcher.matches()) {
          Logger.warn("FieldFormatHelper", "Form field '" + format + "' is not valid");
        } else {
          // For example, x(40) yields group "40" and a 40-character limit. A number beyond int
          // range makes parseInt throw here.
          int length = Integer.parseInt(matcher.group(1));
          filter = new InputFilter.LengthFilter(length);
        }
      }
    }
    return filter != null ? new InputFilter[]{ filter } : NO_FILTERS;
  }

  public static final class IntegerFilter implements InputFilter {

    private IntegerFilter() {
      // Do nothing.
    }

    @Override
    public CharSequence filter(
      CharSequence source, int start, int end, Spanned dest, int dstart, int dend
    ) {
      String result = dest.subSequence(0, dstart) +
        source.toString() +
        dest.subSequence(dend, dest.length());
      if (result.equals("-")) {
        // Allow negative sign.
        return null;
      }
      try {
        // Values outside int range, such as 2147483648, fail to parse and are rejected like
        // non-digits.
        Integer.parseInt(result);
        return null;
      } catch (NumberFormatException nfe) {
        // An empty result also fails to parse when the field is cleared. Because a deletion's own
        // source is already empty, returning "" still lets the deletion happen.
        return "";
      }
    }
  }

  public static final class DecimalFilter implements InputFilter {
    private DecimalFilter() {
      // Do nothing.
    }

    @Override
    public CharSequence filter(
      CharSequence source, int start, int end, Spanned dest, int dstart, int dend
    ) {
      final String result = dest.subSequence(0, dstart) +
        source.toString() +
        dest.subSequence(dend, dest.length());
      int integer = result.length();
      int decimal = 0;
      int dot = result.indexOf('.');
      if (dot != -1) {
        // decimal counts the characters after the first dot. integer then counts every character
        // except that dot and a leading minus, so the 50 limit covers both sides. For example,
        // -12.345 gives decimal 3 and integer 5.
        decimal = integer - dot - 1;
        integer--;
      }
      if (integer > 0 && result.charAt(0) == '-') {
        --integer;
      }
      return decimal > 10 || integer > 50 ? "" : null;
    }
  }
}
