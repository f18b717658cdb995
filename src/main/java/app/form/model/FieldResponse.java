/*
 * Models one answer to a form field as a single string value, plus the row, group and header
 * sequence numbers that place it and a set of choices. forType picks a subclass from the field's
 * type code. Each subclass overrides only the setters and typed getters it supports; the base
 * versions of those throw UnsupportedOperationException. Raw input comes in through updateValue or
 * setValueWithChoices, which subclasses use to check or normalise it. Answers leave through
 * getAnswerSet, writeValues (database columns) or a Parcel, whose first entry is the type so
 * CREATOR can rebuild the right subclass.
 */
package app.form.model;

import android.content.ContentValues;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import app.forms.util.MobileFormsUtils;
import app.logging.Logger;

import com.belroren.mcommons.mforms.model.OpenEdgeDecimal;
import com.belroren.mcommons.mforms.model.ResponseImage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FieldResponse implements Parcelable {

    /**
     * Single string form of every answer kind: comma-joined for multi-choice, "lat, lng" for
     * locations, "true"/"false" for booleans, an image reference for images.
     */
    public String value;
    /**
     * Set from linkKco in create, and overwritten with section.databaseLink.order whenever
     * updateValue sees a linked section.
     */
    public int row;
    public int groupSeq;
    public int headerSeq;
    public String type;
    public String text;
    /**
     * Parsed from a comma-separated string, then written back comma-joined by writeValues and as a
     * string array to parcels.
     */
    public Set<String> choices;

    /**
     * Assigns value straight to the field rather than through setValue, so the initial value is
     * neither trimmed nor checked by the subclass. text always starts as "".
     */
    public static FieldResponse create(FormField field, String value, int linkKco, String choices) {
        String type = field.getType();
        FieldResponse response = forType(type);
        int groupSeq = field.groupSeq;
        int headerSeq = field.seq;
        response.value = value;
        response.groupSeq = groupSeq;
        response.headerSeq = headerSeq;
        response.type = type;
        response.row = linkKco;
        response.text = "";
        List<String> choicesList = MobileFormsUtils.splitAndTrim(choices, ',');
        response.choices = new ArraySet<>(choicesList);
        return response;
    }

    /**
     * Returns a bare instance whose type is still null; create and CREATOR assign it afterwards.
     * RADIO and MULTI share MultiChoiceResponse, the three date codes share DateResponse, and SIG
     * and IMAGE share ImageResponse. A null type makes the String switch throw
     * NullPointerException.
     */
    public static FieldResponse forType(String type) {
        switch (type) {

            // Listed first but taken only when no case below matches, so any unlisted code gives a
            // response that ignores setValue.
            default:
                return new UnmodifiableResponse();

            case "COMBO":
                return new ComboResponse();

            case "CHAR":
                return new TextResponse();

            case "RADIO":
                return new MultiChoiceResponse();

            case "DEC":
                return new DecimalResponse();

            case "INT":
                return new IntegerResponse();

            case "LOCATION":
                return new LocationResponse();

            case "DATE":
            case "DATETIME":
            case "TIME":
                return new DateResponse();

            case "MULTI":
                return new MultiChoiceResponse();

            case "LOG":
                return new BooleanResponse();

            case "SIG":
            case "IMAGE":
                return new ImageResponse();

            case "PHOTO":
                return new PhotoResponse();

        }
    }

    /**
     * Leaves choices null, and getChoices and writeToParcel both need it set.
     */
    public FieldResponse() {
    }

    /**
     * Always builds the base class whatever the type, and takes groupSeq and headerSeq before type
     * and value, in a different order from the fields.
     */
    public FieldResponse(int groupSeq, int headerSeq, String type, String value, int row, String text, String choices) {
        this.value = value;
        this.row = row;
        this.groupSeq = groupSeq;
        this.headerSeq = headerSeq;
        this.type = type;
        this.text = text;
        List<String> choicesList = MobileFormsUtils.splitAndTrim(choices, ',');
        this.choices = new ArraySet<>(choicesList);
    }

    /**
     * PHOTO is not counted here, although PhotoResponse also handles images.
     */
    public boolean isImageType() {
        return "SIG".equals(type) || "IMAGE".equals(type);
    }

    /**
     * Sets the value of the field. For choice types, the value is cleared
     * if it is not one of the valid values.
     *
     * @param input      The value that was provided for this field.
     * @param properties A collection of the valid property values for this type
     */
    public void setValueWithChoices(String input, Collection<String> properties) {
        // The base version ignores properties; the choice, number, date and location subclasses
        // override this to validate or reformat.
        setValue(input);
    }

    /**
     * Updates the value of the field using the content of the section's link and,
     * if the response is previously unset, the raw value that was provided for the field.
     *
     * @param section    The section that contains the field.
     * @param input      The raw value that was provided for the field.
     * @param properties The values that are valid for this field.
     */
    public void updateValue(FormData section, String input, Collection<String> properties) {
        // A linked section's order replaces row even when the value is already set and nothing
        // else changes.
        if (section != null && section.linked) {
            row = section.databaseLink.order;
        }
        // An existing answer is kept; input only fills an empty response.
        if (isValueEmpty()) {
            if (FormData.isVariableName(input)) {
                String resolvedInput = input;
                if (section != null && section.linked) {
                    Logger.checkState();
                    // Drops the first and last characters and splits on dots. With one delimiter
                    // on each side of "order.qty", components is ["order", "qty"] and the key is
                    // "qty"; with no dot the whole inner text is the key.
                    if (FormData.VARIABLE_PATTERN.matcher(input).matches()) {
                        String strippedInput = input.substring(1, input.length() - 1);
                        String[] components = TextUtils.split(strippedInput, "\\.");
                        String key;
                        if (components.length < 2) {
                            key = components[0];
                        } else {
                            String table = components[0];
                            key = components[1];
                        }
                        // A variable absent from the section resolves to "" instead of null.
                        resolvedInput = section.variables.get(key);
                        if (resolvedInput == null) {
                            resolvedInput = "";
                        }
                    }
                    setValueWithChoices(resolvedInput, properties);
                    row = section.databaseLink.order;
                } else {
                    // A variable reference with no linked section clears the answer. On a
                    // BooleanResponse, "clearing" stores "false".
                    Logger.warn("FieldResponse", "Section context is not defined");
                    setValue("");
                }
            } else {
                // Literal input still goes through the subclass's validation.
                setValueWithChoices(input, properties);
            }
        }
    }

    /**
     * Sets the value, trimmed of surrounding whitespace.
     *
     * @param value The string value that should be assigned to the field.
     */
    public void setValue(String value) {
        // Null passes through unchanged, so value can stay null.
        if (value != null) {
            value = value.trim();
        }
        this.value = value;
    }

    /**
     * Overridable, unlike isValueEmpty, which is final and tests only the raw string;
     * BooleanResponse makes the two disagree for "false".
     */
    public boolean hasValue() {
        return !TextUtils.isEmpty(value);
    }

    public final boolean isValueEmpty() {
        return TextUtils.isEmpty(value);
    }

    /**
     * ImageResponse and PhotoResponse override this to allow empty only when value is the literal
     * "EMPTY".
     */
    public boolean isEmptyAllowed() {
        return true;
    }

    /**
     * This and the other typed accessors below throw unless the forType subclass for this type
     * overrides them, so callers must match the accessor to the type.
     */
    public String[] getValueArray() {
        throw new UnsupportedOperationException();
    }

    public Number getNumber() {
        throw new UnsupportedOperationException();
    }

    public Date getDate() {
        throw new UnsupportedOperationException();
    }

    public Location getLocation() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read-only view, so callers cannot change the choices through it.
     */
    public Set<String> getChoices() {
        return Collections.unmodifiableSet(choices);
    }

    public ResponseImage getImage(FormField field) {
        throw new UnsupportedOperationException();
    }

    public List<ResponseImage> getImages() {
        throw new UnsupportedOperationException();
    }

    public boolean getBooleanValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Used as is by the combo, text, unmodifiable, location, image and photo responses: no element
     * when empty, otherwise one StringValue holding the raw string.
     */
    public Set<FieldValue> getAnswerSet() {
        if (isValueEmpty()) {
            return Collections.emptySet();
        } else {
            return Collections.singleton(
                    (FieldValue) new FieldValue.StringValue(value)
            );
        }
    }

    public void setBooleanValue(boolean value) {
        throw new UnsupportedOperationException();
    }

    public void setDate(Date date) {
        throw new UnsupportedOperationException();
    }

    public void setImageList(List<ResponseImage> images) {
        throw new UnsupportedOperationException();
    }

    /**
     * Goes through the overridable setImageList, so only ImageResponse and PhotoResponse accept
     * images.
     */
    public final void setImages(ResponseImage... images) {
        setImageList(Arrays.asList(images));
    }

    public void setLocation(Location location) {
        throw new UnsupportedOperationException();
    }

    public void setValues(String... value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes every field except type into its column; choices is joined with commas.
     */
    public void writeValues(ContentValues values) {
        values.put("sme_value", this.value);
        values.put("sml_row", this.row);
        values.put("smg_seq", this.groupSeq);
        values.put("smh_seq", this.headerSeq);
        values.put("sme_text", this.text);
        values.put("sme_xlist", MobileFormsUtils.joinNonEmpty(",", this.choices));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR exactly, with type first.
        dest.writeString(this.type);
        dest.writeString(this.value);
        dest.writeInt(this.row);
        dest.writeInt(this.groupSeq);
        dest.writeInt(this.headerSeq);
        dest.writeString(this.text);
        dest.writeStringArray(this.choices.toArray(new String[0]));
    }

    @Override
    public String toString() {
        return value;
    }

    public static final Parcelable.Creator<FieldResponse> CREATOR = new Parcelable.Creator<FieldResponse>() {
        @Override
        public FieldResponse createFromParcel(Parcel source) {
            final String type = source.readString();
            // The type must be read before anything else so the right subclass is built; forType
            // does not record it, so it is assigned on the next line.
            final FieldResponse response = FieldResponse.forType(type);
            response.type = type;
            response.value = source.readString();
            response.row = source.readInt();
            response.groupSeq = source.readInt();
            response.headerSeq = source.readInt();
            response.text = source.readString();
            response.choices = new ArraySet<>(Arrays.asList(source.createStringArray()));
            return response;
        }

        @Override
        public FieldResponse[] newArray(int size) {
            return new FieldResponse[size];
        }
    };

    /**
     * Adds nothing: input is trimmed and stored without checking it against the choices.
     */
    public static class ComboResponse extends FieldResponse {

    }

    /**
     * Because setValue only logs, updateValue and setValueWithChoices leave the value alone, but
     * create and CREATOR still assign value directly.
     */
    public static class UnmodifiableResponse extends FieldResponse {

        @Override
        public void setValue(String value) {
            Logger.warn("FieldResponse", "Setting response on unmodifiable field");
        }
    }

    public static class TextResponse extends FieldResponse {

        @Override
        public void setValue(String value) {
            // Keeps the text exactly as given, including surrounding whitespace and null, unlike
            // the base class.
            this.value = value;
        }
    }

    public static class MultiChoiceResponse extends FieldResponse {

        @Override
        public void setValues(String... values) {
            // Joins without trimming; an element that contains a comma becomes two elements when
            // getValueArray splits it again.
            this.value = TextUtils.join(",", values);
        }

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // The whole input must equal one property, so a joined selection such as "a,b" is
            // cleared unless that exact string is itself a property. Empty input also logs and
            // clears.
            if (!TextUtils.isEmpty(input) && properties.contains(input)) {
                setValue(input);
            } else {
                Logger.warn("FieldResponse", "default value '" + input + "' missing from the possible value set");
                setValue("");
            }
        }

        @Override
        public String[] getValueArray() {
            if (isValueEmpty()) {
                return new String[0];
            } else {
                // Splits on commas, e.g. "a,b" gives ["a", "b"].
                return TextUtils.split(value, ",");
            }
        }

        @Override
        public Set<FieldValue> getAnswerSet() {
            if (isValueEmpty()) {
                return Collections.emptySet();
            } else {
                // LinkedHashSet keeps the stored order and drops repeats: "a,b,a" yields a then b.
                Set<FieldValue> answers = new LinkedHashSet<>();
                for (String val : getValueArray()) {
                    answers.add(new FieldValue.StringValue(val));
                }
                return answers;
            }
        }

    }

    public static class DecimalResponse extends FieldResponse {

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // Trims through the base setValue, parses, then stores the parsed Number's toString
            // form. Input that cannot be parsed is replaced by "".
            super.setValue(input);
            Number n = getNumber();
            if (n == null) {
                super.setValue("");
            } else {
                super.setValue(n.toString());
            }
        }

        @Override
        public Number getNumber() {
            try {
                // Any failure, including a null value, is turned into null.
                return OpenEdgeDecimal.parse(value);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Set<FieldValue> getAnswerSet() {
            if (isValueEmpty()) {
                return Collections.emptySet();
            } else {
                Number n = getNumber();
                return Collections.singleton(
                        (FieldValue) new FieldValue.DecimalValue(n)
                );
            }
        }
    }

    public static class IntegerResponse extends FieldResponse {

        @Override
        public Number getNumber() {
            try {
                // "12" gives 12. "12.5", "", null or anything beyond int range throws
                // NumberFormatException and gives null.
                return Integer.parseInt(value);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // For example, " 007 " is trimmed to "007", parsed to 7 and stored as "7", while "abc"
            // becomes "".
            super.setValue(input);
            Number n = getNumber();
            if (n == null) {
                super.setValue("");
            } else {
                super.setValue(String.valueOf(n.intValue()));
            }
        }

        @Override
        public Set<FieldValue> getAnswerSet() {
            if (isValueEmpty()) {
                return Collections.emptySet();
            } else {
                Number n = getNumber();
                return Collections.singleton(
                        (FieldValue) new FieldValue.IntegerValue(n)
                );
            }
        }
    }

    public static class LocationResponse extends FieldResponse {

        @Override
        public void setLocation(Location location) {
            if (location == null) {
                super.setValue("");
            } else {
                // Always writes a comma and a space between the parts, e.g. 51.5 and -0.12 become
                // "51.5, -0.12".
                super.setValue(location.getLatitude() + ", " + location.getLongitude());
            }
        }

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // Round trip that normalises: "51.5,-0.12" is parsed and rewritten as "51.5, -0.12";
            // anything that does not parse gives null, which setLocation stores as "".
            super.setValue(input);
            Location loc = getLocation();
            setLocation(loc); // setLocation formats the input
        }

        @Override
        public Location getLocation() {
            try {
                if (!isValueEmpty()) {
                    Location location = new Location("");
                    // Double.parseDouble tolerates the space after the comma. A value with no
                    // comma fails on coords[1]; that failure is caught below and gives null.
                    String[] coords = TextUtils.split(value, ",");
                    location.setLatitude(Double.parseDouble(coords[0]));
                    location.setLongitude(Double.parseDouble(coords[1]));
                    return location;
                }
            } catch (Exception e) {
                Logger.error("FieldResponse", "invalid coordinates");
            }
            return null;
        }
    }

    public static class DateResponse extends FieldResponse {

        /**
         * These formatters are shared by all instances and write ASCII digits (Locale.US).
         */
        public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
        public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        public static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        /**
         * Chosen lazily from type by getDate on first use, then reused for both parsing and
         * formatting.
         */
        public DateFormat formatter;

        @Override
        public void setDate(Date date) {
            if (date == null) {
                // A null date clears the value.
                setValue("");
            } else {
                try {
                    if (formatter == null) {
                        // Called only for its side effect of setting formatter; an unknown type
                        // throws here, and the catch below logs it and leaves the value unchanged.
                        getDate(); // chooses the formatter from type
                    }
                    setValue(formatter.format(date));
                } catch (RuntimeException e) {
                    Logger.warn("FieldResponse", "Exception formatting date '" + date + "'");
                }
            }
        }

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // Normalises the input to the formatter's pattern; text that does not parse gives
            // null, and setDate stores that as "".
            super.setValue(input);
            Date date = getDate();
            setDate(date); // setDate formats the input
        }

        @Override
        public Date getDate() {
            if (formatter == null) {
                switch (type) {
                    case "DATE":
                        formatter = DATE_FORMAT;
                        break;
                    case "TIME":
                        formatter = TIME_FORMAT;
                        break;
                    case "DATETIME":
                        formatter = DATETIME_FORMAT;
                        break;
                    default:
                        throw new RuntimeException("invalid type");
                }
            }
            try {
                if (!isValueEmpty()) {
                    // DateFormat.parse(String) accepts a matching prefix, so any trailing text is
                    // dropped when setValueWithChoices reformats the value.
                    return formatter.parse(value);
                }
            } catch (ParseException e) {
                Logger.warn("FieldResponse", "Exception parsing date '" + value + "'");
            }
            return null;
        }

        /**
         * Picks the FieldValue subclass that matches type; returns null when the value is empty or
         * does not parse.
         */
        public final FieldValue toAnswer() {
            Date date = getDate();
            if (date == null) {
                return null;
            } else {
                switch (type) {
                    case "DATE":
                        return new FieldValue.DateValue(date);
                    case "TIME":
                        return new FieldValue.TimeValue(date);
                    case "DATETIME":
                        return new FieldValue.DateTimeValue(date);
                    default:
                        throw new RuntimeException("invalid type");
                }
            }
        }

        @Override
        public Set<FieldValue> getAnswerSet() {
            if (isValueEmpty()) {
                return Collections.emptySet();
            } else if (toAnswer() != null) {
                return Collections.singleton(toAnswer());
            } else {
                return Collections.emptySet();
            }
        }
    }

    public static class ImageResponse extends FieldResponse {

        /**
         * Cache that setImageList fills, setValue clears and getImage fills lazily.
         */
        public ResponseImage image = null;

        @Override
        public void setImageList(List<ResponseImage> images) {
            if (images.isEmpty()) {
                setValue("");
            } else {
                // Only the first image is kept. The cache is assigned after setValue, because
                // setValue clears it.
                ResponseImage image = images.get(0);
                setValue(image.getReference());
                this.image = image;
            }
        }

        @Override
        public void setValue(String value) {
            super.setValue(value);
            // Dropping the cached image keeps it from describing a value that is no longer there.
            this.image = null;
        }

        @Override
        public ResponseImage getImage(FormField field) {
            if (image != null) {
                return image;
            } else {
                long pageListId;
                if (field != null) {
                    pageListId = field.pageListId;
                } else {
                    pageListId = 0;
                }
                // Parses only when the field supplies a non-zero page list id or a value exists. A
                // null result is not cached, so the next call tries again.
                if (pageListId != 0 || !isValueEmpty()) {
                    return (this.image = ResponseImage.parseFirstImage(this, pageListId));
                } else {
                    return null;
                }
            }
        }

        @Override
        public List<ResponseImage> getImages() {
            // Passes no field, so the page list id is 0 and an empty value yields an empty list.
            ResponseImage image = getImage(null);
            if (image == null) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(image);
            }
        }

        @Override
        public boolean isEmptyAllowed() {
            return "EMPTY".equals(value);
        }

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // nop
        }
    }

    public static class PhotoResponse extends FieldResponse {

        /**
         * Null means not loaded yet; setValue resets it to null, and getImage and getImages load
         * it on demand.
         */
        public List<ResponseImage> images;

        @Override
        public void setValueWithChoices(String input, Collection<String> properties) {
            // nop
        }

        @Override
        public void setImageList(List<ResponseImage> images) {
            // Saves before caching, and copies the list so later changes to the caller's list do
            // not reach the cache.
            ResponseImage.saveImages(this, images);
            this.images = new ArrayList<>();
            this.images.addAll(images);
        }

        @Override
        public void setValue(String value) {
            super.setValue(value);
            this.images = null;
        }

        @Override
        public ResponseImage getImage(FormField field) {
            if (this.images != null) {
                if (!this.images.isEmpty()) {
                    return this.images.get(0);
                } else {
                    return null;
                }
            } else {
                long pageListId = 0;
                if (field != null) {
                    pageListId = field.pageListId;
                }
                // On a cache miss only the first image is parsed and cached. After that, getImages
                // sees a non-null one-element list and does not call parseImages.
                ResponseImage image = ResponseImage.parseFirstImage(this, pageListId);
                if (image != null) {
                    this.images = new ArrayList<>();
                    this.images.add(image);
                }
                return image;
            }
        }

        @Override
        public List<ResponseImage> getImages() {
            if (this.images == null) {
                this.images = ResponseImage.parseImages(this);
            }
            // Read-only view of the cache.
            return Collections.unmodifiableList(this.images);
        }

        @Override
        public boolean isEmptyAllowed() {
            return "EMPTY".equals(value);
        }
    }

    public static class BooleanResponse extends FieldResponse {

        @Override
        public void setBooleanValue(boolean value) {
            this.value = String.valueOf(value);
        }

        @Override
        public void setValue(String value) {
            // Trims first, then overwrites with a value derived from the untrimmed argument: null
            // or "" becomes "false", anything else goes through BooleanValue.isTrue. The value is
            // therefore never empty after this call.
            super.setValue(value);
            if (TextUtils.isEmpty(value)) {
                this.value = String.valueOf(false);
            } else {
                this.value = String.valueOf(FieldValue.BooleanValue.isTrue(value));
            }
        }

        @Override
        public boolean getBooleanValue() {
            // Compares with "true" case-insensitively, so a stored "TRUE" also counts.
            return String.valueOf(true).equalsIgnoreCase(value);
        }

        @Override
        public Set<FieldValue> getAnswerSet() {
            if (isValueEmpty()) {
                return Collections.emptySet();
            } else {
                Boolean checked = getBooleanValue();
                return Collections.singleton((FieldValue) new FieldValue.BooleanValue(checked));
            }
        }

        @Override
        public boolean hasValue() {
            // Here "has a value" means checked: a stored "false" counts as no value even though
            // isValueEmpty is false.
            return getBooleanValue();
        }
    }
}
