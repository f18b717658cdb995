/*
 * Bundles a code-and-description item with form links, document links, hidden form codes, allowed
 * template types and two flags, so they travel together in one Parcel. Instances come only from a
 * Parcel. The private constructor lets super(in) read the superclass fields, then reads each field
 * in the order writeToParcel writes them after code and description.
 */
package com.belroren.mcommons.mforms.model;

import android.os.Parcel;

import app.form.model.DocumentLink;
import app.form.model.FormLink;

import com.belroren.mcommons.model.AbstractItem;

/**
 * Parcelable wrapper for several models
 *
 */
public final class FormSubject extends AbstractItem {

    public final FormLink link;
    public final FormLink[] extraLinks;
    public final String[] hiddenFormCodes;
    public final boolean readOnly;

    public final DocumentLink[] documentLinks;
    public final DocumentLink submitDocumentLink;
    public final String[] allowedTemplateTypes;
    public final boolean mandatoryEnabled;

    private FormSubject(Parcel in) {
        super(in);

        // readParcelable needs the link type's class loader to find its CREATOR. A null link
        // written by writeParcelable reads back as null.
        this.link = in.readParcelable(FormLink.class.getClassLoader());
        this.extraLinks = in.createTypedArray(FormLink.CREATOR);
        this.hiddenFormCodes = in.createStringArray();
        // Booleans travel as a single byte, 1 for true, so any non-zero byte reads as true.
        this.readOnly = in.readByte() != 0;
        this.documentLinks = in.createTypedArray(DocumentLink.CREATOR);
        this.submitDocumentLink = in.readParcelable(DocumentLink.class.getClassLoader());
        this.allowedTemplateTypes = in.createStringArray();
        this.mandatoryEnabled = in.readByte() != 0;

    }

    public static final Creator<FormSubject> CREATOR = new Creator<FormSubject>() {
        @Override
        public FormSubject createFromParcel(Parcel in) {
            return new FormSubject(in);
        }

        @Override
        public FormSubject[] newArray(int size) {
            return new FormSubject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Code and description must go first, because the constructor reads them through super(in)
        // before reading its own fields.
        parcel.writeString(code);
        parcel.writeString(description);
        parcel.writeParcelable(link, i);
        parcel.writeTypedArray(extraLinks, i);
        parcel.writeStringArray(hiddenFormCodes);
        parcel.writeByte((byte) (readOnly ? 1 : 0));
        parcel.writeTypedArray(documentLinks, i);
        parcel.writeParcelable(submitDocumentLink, i);
        parcel.writeStringArray(allowedTemplateTypes);
        parcel.writeByte((byte) (mandatoryEnabled ? 1 : 0));
    }
}
