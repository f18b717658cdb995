/*
 * Wraps form field values in typed objects parsed from strings by a field type code. parseValues
 * trims each input, picks a subclass by type, and collects the results in a HashSet, so equal
 * values collapse into one entry. Equality needs the same concrete class and an equal wrapped
 * value, except that StringValue compares a case-folded form. Date, time and date-time values
 * parse fixed patterns, and can also be built from a java.util.Date in the system default zone.
 */
package app.form.model;

import android.text.TextUtils;

import com.belroren.mcommons.mforms.model.OpenEdgeDecimal;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import app.logging.Logger;

public abstract class FieldValue<T> {
    public T value;

    public FieldValue(T value) {
        this.value = value;
    }

    /**
     * Blank input for DEC, INT, LOG, DATE, DATETIME and TIME adds nothing. A value that fails to
     * parse is logged and skipped, and an unknown type yields an empty set, so the result can be
     * smaller than the input.
     */
    public static Set<FieldValue> parseValues(String type, Collection<String> values) {
        final Set<FieldValue> parsed = new HashSet<>();
        for (String value : values) {
            // Trimming lets " 42 " become "42", which Integer.parseInt would otherwise reject.
            if (value != null) value = value.trim();
            FieldValue fv = null;
            try {
                switch (type) {
                    case "LOCATION":
                    case "SIG":
                    case "PHOTO":
                    case "IMAGE":
                    case "CHAR":
                    case "RADIO":
                    case "COMBO":
                    case "MULTI":
                        // Text-like types keep empty strings. A null entry throws inside the
                        // StringValue constructor, and the catch below logs and skips it.
                        fv = new StringValue(value);
                        break;
                    case "DEC":
                        if (!TextUtils.isEmpty(value)) fv = new DecimalValue(OpenEdgeDecimal.parse(value));
                        break;
                    case "INT":
                        if (!TextUtils.isEmpty(value)) fv = new IntegerValue(Integer.parseInt(value));
                        break;
                    case "DATE":
                        fv = DateValue.parse(value);
                        break;
                    case "DATETIME":
                        fv = DateTimeValue.parse(value);
                        break;
                    case "TIME":
                        fv = TimeValue.parse(value);
                        break;
                    case "LOG":
                        // "YES" gives true, while "no", "0" or any other non-empty text gives
                        // false.
                        if (!TextUtils.isEmpty(value)) fv = new BooleanValue(BooleanValue.isTrue(value));
                        break;
                    default:
                        // ignore unknown types
                }
            } catch (Exception e) {
                // Catches every exception per value, including NumberFormatException and
                // DateTimeParseException, so one bad entry doesn't stop the loop.
                Logger.i("FieldValue", "Invalid value given", e);
            }
            // Duplicates merge here. For CHAR, "abc" and "ABC" end up as one entry.
            if (fv != null) parsed.add(fv);
        }
        return parsed;
    }

    public static final class StringValue extends FieldValue<String> {

        // Case-insensitive form used for equality
        public String normalized;

        public StringValue(String value) {
            super(value);
            // Folds through upper case and then lower case, so "Abc" becomes "ABC" and then "abc".
            // This folded form drives both equals and hashCode.
            normalized = value.toUpperCase().toLowerCase();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (o.getClass() != StringValue.class) return false;
            StringValue that = (StringValue) o;
            return normalized.equals(that.normalized);
        }

        @Override
        public int hashCode() {
            return normalized.hashCode();
        }
    }

    public abstract static class NumberValue extends FieldValue<Number> {
        public NumberValue(Number value) {
            super(value);
        }
    }

    public static class DecimalValue extends NumberValue {
        public DecimalValue(Number value) {
            super(value);
        }
    }

    public static class IntegerValue extends NumberValue {
        public IntegerValue(Number value) {
            super(value);
        }
    }

    public static class BooleanValue extends FieldValue<Boolean> {
        /**
         * isTrue compares these without regard to case.
         */
        public static final String[] TRUE_VALUES = new String[]{"1", "y", "yes", "true"};

        public BooleanValue(Boolean value) {
            super(value);
        }

        /**
         * Returns false for null, because equalsIgnoreCase(null) is false.
         */
        public static boolean isTrue(String value) {
            boolean matches = false;
            for (String match : TRUE_VALUES) {
                if (match.equalsIgnoreCase(value)) {
                    matches = true;
                    break;
                }
            }
            return matches;
        }
    }

    public static class DateValue extends FieldValue<LocalDate> {
        /**
         * Four-digit year, two-digit month and two-digit day, joined by hyphens.
         */
        public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        public DateValue(LocalDate value) {
            super(value);
        }

        public DateValue(Date date) {
            // Converts the instant in the device's default zone, so the same Date can map to
            // different days on devices in different zones.
            super(ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).toLocalDate());
        }

        public static DateValue parse(String value) {
            if (TextUtils.isEmpty(value)) return null;
            // Input that doesn't match the pattern throws DateTimeParseException, which
            // parseValues catches and logs.
            return new DateValue(LocalDate.from(formatter.parse(value)));
        }
    }

    public static class TimeValue extends FieldValue<LocalTime> {
        /**
         * Uses 24-hour hours and minutes; seconds aren't accepted.
         */
        public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

        public TimeValue(LocalTime value) {
            super(value);
        }

        public TimeValue(Date date) {
            super(ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).toLocalTime());
        }

        public static TimeValue parse(String value) {
            if (TextUtils.isEmpty(value)) return null;
            return new TimeValue(LocalTime.from(formatter.parse(value)));
        }
    }

    public static class DateTimeValue extends FieldValue<LocalDateTime> {
        /**
         * Combines the date pattern and the 24-hour time pattern, separated by one space.
         */
        public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        public DateTimeValue(LocalDateTime value) {
            super(value);
        }

        public DateTimeValue(Date date) {
            super(ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).toLocalDateTime());
        }

        public static DateTimeValue parse(String value) {
            if (TextUtils.isEmpty(value)) return null;
            return new DateTimeValue(LocalDateTime.from(formatter.parse(value)));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Compares exact classes, so an IntegerValue and a DecimalValue never match, even when
        // they wrap the same number.
        if (getClass() != o.getClass()) return false;
        FieldValue that = (FieldValue) o;
        return value.equals(that.value);
    }

    // Same hash for every value; equals decides
    @Override
    public int hashCode() {
        // Because every value hashes alike, the set in parseValues compares each new value against
        // every entry already held.
        return Void.TYPE.hashCode();
    }

    @Override
    public String toString() {
        // Returns null rather than "null" when no value is held.
        return value == null ? null : value.toString();
    }
}
