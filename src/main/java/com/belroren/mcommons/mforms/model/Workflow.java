/*
 * Holds a workflow's code, description and group code, built from a database Cursor row, a JSON
 * object or a Parcel. The Cursor and JSON paths read the same keys: wfp_code, wfp_desc and
 * wfg_code. writeToParcel writes code and description before groupCode so the Parcel constructor
 * can read the first two through super(in).
 */
package com.belroren.mcommons.mforms.model;

import android.database.Cursor;
import android.os.Parcel;

import com.belroren.mcommons.model.AbstractItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representation of a workflow.
 *
 */
public class Workflow extends AbstractItem {

    public String groupCode;

    /**
     * This single shared instance uses empty strings. Because groupCode is public and mutable,
     * changing it on empty affects every place that uses empty.
     */
    public static final Workflow empty = new Workflow("", "", "");

    public Workflow(String id, String name, String groupCode) {
        super(id, name);
        this.groupCode = groupCode;
    }

    public static Workflow fromCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("wfp_code"));
        String name = cursor.getString(cursor.getColumnIndex("wfp_desc"));
        String groupCode = cursor.getString(cursor.getColumnIndex("wfg_code"));

        return new Workflow(id, name, groupCode);
    }

    /**
     * getString throws JSONException when any of the three keys is missing, so a partial object
     * fails instead of yielding a Workflow with gaps.
     */
    public static Workflow fromJson(JSONObject json) throws JSONException {
        String id = json.getString("wfp_code");
        String name = json.getString("wfp_desc");
        String groupCode = json.getString("wfg_code");

        return new Workflow(id, name, groupCode);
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
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeString(description);
        // groupCode must stay last, matching the Parcel constructor, which reads it only after
        // super(in).
        parcel.writeString(groupCode);
    }

    private Workflow(Parcel in) {
        super(in);
        this.groupCode = in.readString();
    }

    public static final Creator<Workflow> CREATOR = new Creator<Workflow>() {
        @Override
        public Workflow createFromParcel(Parcel in) {
            return new Workflow(in);
        }

        @Override
        public Workflow[] newArray(int size) {
            return new Workflow[size];
        }
    };
}
