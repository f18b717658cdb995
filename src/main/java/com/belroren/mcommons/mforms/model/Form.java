/*
 * Models a form made of sections, with a SectionGraph index built from the section list. Both
 * filling constructors set the fields and then call rebuildGraph. The Parcel constructor reads the
 * fields in the same order writeToParcel writes them. The graph is never written to the Parcel; it
 * is rebuilt from the sections when read. Equality and hash code depend on code alone.
 */
package com.belroren.mcommons.mforms.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.form.model.FormSection;
import app.form.model.SectionGraph;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;
import java.util.List;

/**
 * Object representation of a Mobile Form. Contains its sections.
 *
 */
public class Form implements Parcelable, ListDialogElem {

    public static final Creator<Form> CREATOR = new Creator<Form>() {
        @Override
        public Form createFromParcel(Parcel in) {
            return new Form(in);
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };

    public final boolean completed;

    public final String code;
    public final String description;

    /**
     * The list can still be changed after construction, so call rebuildGraph after any change to
     * keep graph in step with it.
     */
    public final List<FormSection> sections;
    public final String group;
    public final String printForm;
    public final SectionGraph graph;


    public Form(final String code, final String description, final boolean completed, final String group,
                final String printForm) {
        this.code = code;
        this.description = description;
        this.sections = new ArrayList<>();
        this.completed = completed;
        this.group = group;
        this.printForm = printForm;
        this.graph = new SectionGraph();

        rebuildGraph();
    }

    public Form(Parcel in) {
        this.code = in.readString();
        this.description = in.readString();
        this.sections = in.createTypedArrayList(FormSection.CREATOR);
        this.completed = in.readByte() != 0;
        this.group = in.readString();
        this.printForm = in.readString();
        this.graph = new SectionGraph();

        rebuildGraph();
    }

    /**
     * update {@link Form#graph} based on {@link Form#sections}
     */
    public final void rebuildGraph() {
        final SectionGraph graph = this.graph;
        final List<FormSection> sections = this.sections;

        // Clearing first drops entries for sections that were removed since the last rebuild.
        graph.sections.clear();

        for (FormSection section : sections) {
            final SectionGraph.SectionEntry entry = new SectionGraph.SectionEntry(section);
            final int sequence = section.sequence;

            // Entries are keyed by section sequence, so a later section with the same sequence
            // replaces the earlier one.
            graph.sections.put(sequence, entry);

            // Key 0 receives an entry built only from the start section's sequence. If several
            // non-retired start sections exist, the last one in list order is kept; with start
            // sections 5 and 9, key 0 refers to 9.
            if (section.startSection && !section.retired) {
                graph.sections.put(0, new SectionGraph.SectionEntry(sequence));
            }
        }
    }

    /**
     * The default form has a null code and description. It therefore equals any other Form whose
     * code is null, and its hashCode is 0.
     */
    public Form() {
        this(null, null, false, "", "");
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Form)) {
            return false;
        }

        Form form = (Form) o;

        return this.code == null ? form.code == null : this.code.equals(form.code);
    }

    @Override
    public int hashCode() {
        return this.code == null ? 0 : this.code.hashCode();
    }

    @Override
    public String toString() {
        return "Form{" +
                "code='" + code + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeString(description);
        parcel.writeTypedList(sections);
        // The flag is stored as one byte, 1 or 0, and the constructor reads it back by testing for
        // non-zero.
        parcel.writeByte((byte) (completed ? 1 : 0));
        parcel.writeString(group);
        parcel.writeString(printForm);
    }
}
