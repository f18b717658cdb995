/*
 * Represents a local file as a Document identified only by its path. Its description serves as the
 * display name and its category as the parent folder. Only description, category and path are
 * parcelled, and the creator passes them straight back to the public constructor.
 */
package com.belroren.mcommons.mforms.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.model.Document;

/**
 * Represents a local document with a description and a category.
 *
 */
public final class OaDocument extends Document {

    public final String documentDescription;
    public final String documentCategory;

    public OaDocument(final String documentDescription, final String documentCategory,
                      final String localPath) {
        // The superclass gets fixed values here: -1 for both numeric arguments and empty strings
        // for the two text arguments. Only localPath comes from the caller.
        super(-1L, "", "", localPath, -1L);
        this.documentDescription = documentDescription;
        this.documentCategory = documentCategory;
    }

    @Override
    public String getParentFolder() {
        return documentCategory;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return documentDescription;
    }

    @Override
    public String getThumbnailPath() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(documentDescription);
        parcel.writeString(documentCategory);
        parcel.writeString(localPath);
    }

    public static final ParcelCreator CREATOR = new ParcelCreator();

    public static final class ParcelCreator implements Parcelable.Creator<OaDocument> {

        @Override
        public OaDocument createFromParcel(final Parcel parcel) {
            // Java evaluates the three reads left to right, which matches the write order of
            // description, category, path.
            return new OaDocument(parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public OaDocument[] newArray(final int size) {
            return new OaDocument[size];
        }
    }
}
