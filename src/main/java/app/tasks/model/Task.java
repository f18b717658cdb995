/*
 * Holds one task record and moves it between three forms: built from values, read from a database
 * row through a Cursor, or flattened into and restored from a Parcel. The Parcel write and read
 * sequences mirror each other field by field, so they must change together. equals and hashCode
 * cover the same full set of fields, so two tasks match only when every value matches, including
 * the local flags isInserting and updated.
 */
package app.tasks.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import app.forms.util.MobileFormsUtils;

import java.text.SimpleDateFormat;

public class Task implements Parcelable {

    /**
     * Stays -1 when a task is built from values; only the Cursor and Parcel constructors set a
     * real id.
     */
    public long id = -1;

    /**
     * Filled from the kco column of a row.
     */
    public int kindCode;

    /**
     * Nullable; stays null unless the row or parcel carries a value, and hasRef tests exactly
     * that.
     */
    public Long ref;

    public String type;

    /**
     * keyPart1 to keyPart3 map to the key1, key2 and key3 columns.
     */
    public String keyPart1;

    public String keyPart2;

    public String keyPart3;

    public String userId;

    public String userName;

    public long dateTime;

    public String subject;

    public String description;

    public String actionType;

    /**
     * Stored in the database as an integer, where any value above zero reads as true.
     */
    public boolean todo;

    /**
     * Nullable; null means no due date, and formatDateTime then returns an empty string.
     */
    public Long dueDateTime;

    public int status;

    public String priority;

    public String progressNotes;

    /**
     * isInserting and updated are set only from a row or a parcel; the value constructor leaves
     * both false.
     */
    public boolean isInserting;

    public boolean updated;

    /**
     * Sets every content field but not id, ref, isInserting or updated, which keep their defaults
     * of -1, null, false and false.
     */
    public Task(int kco, String type, String key1, String key2, String key3, long dateTime,
                String userId, String userName, String subject, String descr, String actionType,
                boolean todo, Long dueDateTime, int status, String priority, String progressNotes)
    {
        kindCode = kco;
        this.type = type;
        keyPart1 = key1;
        keyPart2 = key2;
        keyPart3 = key3;
        this.dateTime = dateTime;
        this.userId = userId;
        this.userName = userName;
        this.subject = subject;
        description = descr;
        this.actionType = actionType;
        this.todo = todo;
        this.dueDateTime = dueDateTime;
        this.status = status;
        this.priority = priority;
        this.progressNotes = progressNotes;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one sequence must
     * be matched in the other, or later fields are read from the wrong bytes.
     */
    public Task(Parcel source) {
        id = source.readLong();
        kindCode = source.readInt();
        // readValue restores the boxed Long written by writeValue, so a null ref comes back as
        // null.
        ref = (Long) source.readValue(Long.class.getClassLoader());
        type = source.readString();
        keyPart1 = source.readString();
        keyPart2 = source.readString();
        keyPart3 = source.readString();
        dateTime= source.readLong();
        userId = source.readString();
        userName = source.readString();
        subject = source.readString();
        description = source.readString();
        actionType = source.readString();
        // Booleans travel as a single byte, where any nonzero byte means true.
        todo = source.readByte() != 0;
        status = source.readInt();
        priority = source.readString();
        progressNotes = source.readString();
        // Read after progressNotes rather than next to dateTime, because that is where
        // writeToParcel puts it.
        dueDateTime = (Long) source.readValue(Long.class.getClassLoader());

        isInserting = source.readByte() != 0;
        updated = source.readByte() != 0;
    }

    /**
     * Reads a row by column name, so every column named here must be present in the cursor's
     * projection.
     */
    public Task(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        kindCode = cursor.getInt(cursor.getColumnIndex("kco"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        keyPart1 = cursor.getString(cursor.getColumnIndex("key1"));
        keyPart2 = cursor.getString(cursor.getColumnIndex("key2"));
        keyPart3 = cursor.getString(cursor.getColumnIndex("key3"));
        userId = cursor.getString(cursor.getColumnIndex("userId"));
        userName = cursor.getString(cursor.getColumnIndex("userName"));
        subject = cursor.getString(cursor.getColumnIndex("subject"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        actionType = cursor.getString(cursor.getColumnIndex("actionType"));
        todo = cursor.getInt(cursor.getColumnIndex("todo")) > 0;
        status = cursor.getInt(cursor.getColumnIndex("status"));
        priority = cursor.getString(cursor.getColumnIndex("priority"));
        progressNotes = cursor.getString(cursor.getColumnIndex("progressNotes"));
        dateTime = cursor.getLong(cursor.getColumnIndex("dateTime"));

        // The due date column index is kept so its null check can run further down.
        int idx = cursor.getColumnIndex("dueDateTime");
        id = cursor.getLong(cursor.getColumnIndex("id"));
        kindCode = cursor.getInt(cursor.getColumnIndex("kco"));
        int x = cursor.getColumnIndex("ref");
        // ref is set only when the column is not NULL, so hasRef stays false for rows without one.
        if (!cursor.isNull(x)) ref = cursor.getLong(x);
        type = cursor.getString(cursor.getColumnIndex("type"));
        keyPart1 = cursor.getString(cursor.getColumnIndex("key1"));
        keyPart2 = cursor.getString(cursor.getColumnIndex("key2"));
        keyPart3 = cursor.getString(cursor.getColumnIndex("key3"));
        userId = cursor.getString(cursor.getColumnIndex("userId"));
        userName = cursor.getString(cursor.getColumnIndex("userName"));
        subject = cursor.getString(cursor.getColumnIndex("subject"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        actionType = cursor.getString(cursor.getColumnIndex("actionType"));
        todo = cursor.getInt(cursor.getColumnIndex("todo")) > 0;
        status = cursor.getInt(cursor.getColumnIndex("status"));
        priority = cursor.getString(cursor.getColumnIndex("priority"));
        progressNotes = cursor.getString(cursor.getColumnIndex("progressNotes"));
        dateTime = cursor.getLong(cursor.getColumnIndex("dateTime"));
        // Same guard for the due date, which otherwise stays null.
        if (!cursor.isNull(idx)) {
            dueDateTime = cursor.getLong(idx);
        }
        // The flags are stored as integers; any value above zero counts as true.
        isInserting = cursor.getInt(cursor.getColumnIndex("isInserting"))  > 0;
        updated = cursor.getInt(cursor.getColumnIndex("updated")) > 0;
    }

    /**
     * Takes the date pattern from the date format the Context supplies, then formats dueDateTime
     * with it through MobileFormsUtils; when there is no due date the pattern is dropped and an
     * empty string is returned.
     */
    public String formatDateTime(Context ctx) {
        // The cast expects the platform to hand back a SimpleDateFormat, since that type is what
        // exposes the pattern string.
        String result = ((SimpleDateFormat)DateFormat.getDateFormat(ctx)).toPattern();
        if (dueDateTime != null) {
            result = MobileFormsUtils.formatDate(result, dueDateTime);
        } else {
            result = "";
        }
        return result;
    }

    public boolean hasRef() {
        return ref != null;
    }

    /**
     * Requires the exact Task class, so a subclass instance never equals a Task; primitive fields
     * are compared first, then each nullable field, where two nulls count as equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;
        if (this == object) {
            result = true;
        } else if (object != null && Task.class == object.getClass()) {
            Task task = (Task) object;
            if (id != task.id) {
                result = false;
            } else if (kindCode != task.kindCode) {
                result = false;
            } else if (dateTime != task.dateTime) {
                result = false;
            } else if (todo != task.todo) {
                result = false;
            } else if (status != task.status) {
                result = false;
            } else if (isInserting != task.isInserting) {
                result = false;
            } else if (updated != task.updated) {
                result = false;
            } else if (ref != null ? !ref.equals(task.ref) : task.ref != null) {
                result = false;
            } else if (type != null ? !type.equals(task.type) : task.type != null) {
                result = false;
            } else if (keyPart1 != null ? !keyPart1.equals(task.keyPart1) : task.keyPart1 != null) {
                result = false;
            } else if (keyPart2 != null ? !keyPart2.equals(task.keyPart2) : task.keyPart2 != null) {
                result = false;
            } else if (keyPart3 != null ? !keyPart3.equals(task.keyPart3) : task.keyPart3 != null) {
                result = false;
            } else if (userId != null ? !userId.equals(task.userId) : task.userId != null) {
                result = false;
            } else if (userName != null ? !userName.equals(task.userName) : task.userName != null) {
                result = false;
            } else if (subject != null ? !subject.equals(task.subject) : task.subject != null) {
                result = false;
            } else if (description != null ? !description.equals(task.description) : task.description != null) {
                result = false;
            } else if (actionType != null ? !actionType.equals(task.actionType) : task.actionType != null) {
                result = false;
            } else if (dueDateTime != null ? !dueDateTime.equals(task.dueDateTime) : task.dueDateTime != null) {
                result = false;
            } else if (priority != null ? !priority.equals(task.priority) : task.priority != null) {
                result = false;
            } else {
                result = progressNotes != null ? progressNotes.equals(task.progressNotes) : task.progressNotes == null;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Mixes the same fields equals compares, in a fixed order with the multiplier 31, so equal
     * tasks always hash alike.
     */
    @Override
    public int hashCode() {
        // Each long is folded by XOR-ing its high and low halves; for the default id of -1 this
        // gives 0xFFFFFFFF00000000, which casts to 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + kindCode;
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (keyPart1 != null ? keyPart1.hashCode() : 0);
        result = 31 * result + (keyPart2 != null ? keyPart2.hashCode() : 0);
        result = 31 * result + (keyPart3 != null ? keyPart3.hashCode() : 0);
        result = 31 * result + (int) (dateTime ^ (dateTime >>> 32));
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (actionType != null ? actionType.hashCode() : 0);
        // Booleans add 1 or 0.
        result = 31 * result + (todo ? 1 : 0);
        result = 31 * result + (dueDateTime != null ? dueDateTime.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        result = 31 * result + (progressNotes != null ? progressNotes.hashCode() : 0);
        result = 31 * result + (isInserting ? 1 : 0);
        result = 31 * result + (updated ? 1 : 0);
        return result;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract with Task(Parcel): nullable Longs use writeValue, booleans a
     * byte, and every other field its own typed write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(kindCode);
        dest.writeValue(ref);
        dest.writeString(type);
        dest.writeString(keyPart1);
        dest.writeString(keyPart2);
        dest.writeString(keyPart3);
        dest.writeLong(dateTime);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(subject);
        dest.writeString(description);
        dest.writeString(actionType);
        dest.writeByte((byte) (todo ? 1 : 0));
        dest.writeInt(status);
        dest.writeString(priority);
        dest.writeString(progressNotes);
        dest.writeValue(dueDateTime);
        dest.writeByte((byte) (isInserting ? 1 : 0));
        dest.writeByte((byte) (updated ? 1 : 0));
    }

    /**
     * Android looks up this static field to rebuild tasks from a parcel; it delegates to
     * Task(Parcel).
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            // Lets the platform allocate arrays when unparcelling lists of tasks.
            return new Task[size];
        }
    };
}
