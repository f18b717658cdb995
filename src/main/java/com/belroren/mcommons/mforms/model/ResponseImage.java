/*
 * Links an image to a field response cell. It converts between the comma-separated reference
 * string in FieldResponse.value and a list of ResponseImage objects. parseImages and
 * parseFirstImage split that string and pass each piece to parseImage. parseImage treats a
 * digits-plus-image-extension name as a remote id and anything else as a local path; saveImages
 * reverses this through getReference. The remote flag is set once in the constructor, and
 * getReference, getExtension and isLocalPathEmpty all branch on it.
 */
package com.belroren.mcommons.mforms.model;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import app.form.model.FieldResponse;
import app.form.model.SectionPosition;
import app.support.AppUtilsKt;

import com.belroren.mcommons.model.Document;
import com.belroren.mcommons.model.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an image associated with a {@link FieldResponse}.
 *
 */
public final class ResponseImage extends Document {

    /**
     * Matches a whole reference such as "123.JPG", with group 1 as the digits and group 2 as the
     * extension. Because it is used with matches(), "a123.jpg" does not match.
     */
    public static final Pattern pattern = Pattern.compile("(\\d+)\\.(jpeg|png|jpg)", Pattern.CASE_INSENSITIVE);

    public int kco;
    public final int tableLinkOrder;
    public final int sectionSequence, fieldSequence;
    public long completedFormSequence;

    public String description;

    public final String removeExtension;
    public boolean remote;

    /**
     * In this shorter form, kco and completedFormSequence both start at 0.
     */
    public ResponseImage(final String remoteId, final String removeExtension,
                         final String localPath, final int tableLinkOrder,
                         final int sectionSequence, final int fieldSequence) {
        this(0, remoteId, removeExtension, localPath, tableLinkOrder, sectionSequence,
                fieldSequence, 0);
    }

    public ResponseImage(final int kco, final String remoteId, final String removeExtension,
                         final String localPath, final int tableLinkOrder,
                         final int sectionSequence, final int fieldSequence,
                         final long completedFormSequence) {
        // The last argument is the current clock time in milliseconds, so every construction,
        // copies and unparcelling included, passes a fresh value.
        super(0, "", remoteId, localPath, System.currentTimeMillis());

        this.kco = kco;
        this.removeExtension = removeExtension;
        this.tableLinkOrder = tableLinkOrder;
        this.sectionSequence = sectionSequence;
        this.fieldSequence = fieldSequence;
        this.completedFormSequence = completedFormSequence;

        // Empty localPath with remoteId "123" gives remote true. Any non-empty localPath gives
        // false, and so does an empty path with an empty id.
        this.remote = TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(this.remoteId);
    }

    /**
     * kco is used only as the default remote id for a reference that does not match; it is not
     * stored in the image. "45.png" gives remote id 45 and extension png. "/sd/a.jpg" becomes the
     * local path, with the kco text as remote id. The method returns null when the local path is
     * empty or "EMPTY" and the remote id is "0"; for example, reference "EMPTY" with kco 0 returns
     * null.
     */
    public static ResponseImage parseImage(final FieldResponse response, final long kco,
                                                   final String reference) {
        String remoteId = String.valueOf(kco), remoteExtension = "jpg";
        String localPath = "";
        final int tableLinkOrder = response.row, sectionSequence = response.groupSeq, fieldSequence = response.headerSeq;

        final Matcher matcher = pattern.matcher(reference);

        if (matcher.matches()) {
            remoteId = matcher.group(1);
            remoteExtension = matcher.group(2);
        } else {
            localPath = reference;
        }

        return (!"EMPTY".equals(localPath) && !TextUtils.isEmpty(localPath)) || !"0".equals(remoteId)
                ? new ResponseImage(remoteId, remoteExtension, localPath,
                tableLinkOrder, sectionSequence, fieldSequence)
                : null;
    }

    /**
     * No file content is copied here. The result keeps the same ids and numbers but points
     * localPath at a new file from createPhotoFileWithName, so remote becomes false. Description
     * is not carried over.
     */
    public ResponseImage copyToTempFile(final Context context) {
        final File file = AppUtilsKt.createPhotoFileWithName(context, "image", ".jpg");
        final String path = file.getAbsolutePath();

        return new ResponseImage(this.kco, this.remoteId, this.removeExtension, path,
                this.tableLinkOrder, this.sectionSequence, this.fieldSequence, this.completedFormSequence);
    }

    public static ResponseImage fromPhoto(final SectionPosition position, final Photo photo) {
        // SectionPosition fields map to differently named ones: sectionId becomes the table link
        // order, sequence the section sequence, and flags the field sequence.
        final int tableLinkOrder = position.sectionId, sectionSequence = position.sequence, fieldSequence = position.flags;

        return new ResponseImage("", "", photo.localPath, tableLinkOrder, sectionSequence,
                fieldSequence);
    }

    public static List<ResponseImage> parseImages(final FieldResponse response) {
        final String value = response.value;
        // TextUtils.split returns an empty array for an empty string, so a null or empty value
        // yields an empty list.
        final String[] references = TextUtils.split(value == null ? "" : value, ",");

        final List<ResponseImage> result = new ArrayList<>();

        for (String reference : references) {
            final ResponseImage image = parseImage(response, 0, reference);
            if (image != null) {
                result.add(image);
            }
        }

        return result;
    }

    public static ResponseImage parseFirstImage(final FieldResponse response, final long kco) {
        final String value = response.value;
        // String.split on "" yields one empty element. A null value therefore reaches parseImage
        // as an empty reference, which returns null only when kco is 0; any other kco gives a
        // remote image whose id is that kco.
        final String reference = (value == null ? "" : value).split(",")[0];

        return parseImage(response, kco, reference);
    }

    /**
     * A local file takes priority. Otherwise a remote image with id 45 and extension png gives
     * "45.png", and an image with neither gives an empty string.
     */
    public String getReference() {
        if (hasLocalFile()) return this.localPath;
        else if (remote) return "" + this.remoteId + "." + (remote ? removeExtension : extension);
        else return "";
    }

    public boolean hasLocalFile() {
        return !TextUtils.isEmpty(this.localPath);
    }

    /**
     * Image order is kept, and an image without a reference leaves an empty slot, as in
     * "/x/a.jpg,,45.png".
     */
    public static void saveImages(final FieldResponse response, final List<ResponseImage> images) {
        final List<String> references = new ArrayList<>(images.size());

        for (ResponseImage image : images) {
            references.add(image.getReference());
        }

        response.setValue(TextUtils.join(",", references));
    }

    @Override
    public String getParentFolder() {
        return "sy_mobcfield";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return description == null ? "Mobile Forms Field Response" : description;
    }

    @Override
    public String getThumbnailPath() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the reads in CREATOR. Description and remote are not written;
     * remote is recomputed by the constructor from the path and id.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.kco);
        parcel.writeInt(this.tableLinkOrder);
        parcel.writeInt(this.sectionSequence);
        parcel.writeInt(this.fieldSequence);
        parcel.writeLong(this.completedFormSequence);
        parcel.writeString(this.localPath);
        parcel.writeString(this.remoteId);
        parcel.writeString(this.removeExtension);
    }

    @Override
    public String getExtension() {
        return remote ? removeExtension : extension;
    }

    /**
     * This returns the remote flag rather than testing localPath: it is true only for a remote
     * image with no local path, and false for an image with neither path nor id.
     */
    @Override
    public boolean isLocalPathEmpty() {
        return remote;
    }

    public static final Creator<ResponseImage> CREATOR = new Creator<ResponseImage>() {
        @Override
        public ResponseImage createFromParcel(Parcel in) {
            final int kco = in.readInt();
            final int tableLinkOrder = in.readInt();
            final int sectionSequence = in.readInt();
            final int fieldSequence = in.readInt();
            final long completedFormSequence = in.readLong();
            final String localPath = in.readString();
            final String remoteId = in.readString();
            final String removeExtension = in.readString();
            return new ResponseImage(kco, remoteId, removeExtension, localPath, tableLinkOrder, sectionSequence, fieldSequence, completedFormSequence);
        }

        @Override
        public ResponseImage[] newArray(int size) {
            return new ResponseImage[size];
        }
    };
}
