/*
 * Describes a document template row read from a database Cursor and offers it to list dialogs
 * through ListDialogElem, using its sequence as the code.
 */
package com.belroren.mcommons.mforms.model;

import android.database.Cursor;

import com.belroren.mcommons.model.ListDialogElem;

data class DocumentTemplate(@JvmField val sequence: Long,
                            val kco: Int,
                            val type: String,
                            val docId: Long,
                            @JvmField val pagelistId: Long,
                            private val description: String,
                            val downloadType: DownloadType) : ListDialogElem {

    /**
     * Columns are looked up by name, so the query must select columns named sequence, kco, type,
     * docId, pagelistId, description and downloadType. Any downloadType text that matches no
     * constant becomes UNKNOWN.
     */
    constructor(cursor: Cursor) : this(
            cursor.getLong(cursor.getColumnIndex("sequence")),
            cursor.getInt(cursor.getColumnIndex("kco")),
            cursor.getString(cursor.getColumnIndex("type")),
            cursor.getLong(cursor.getColumnIndex("docId")),
            cursor.getLong(cursor.getColumnIndex("pagelistId")),
            cursor.getString(cursor.getColumnIndex("description")),
            DownloadType.fromCode(cursor.getString(cursor.getColumnIndex("downloadType")))
    )

    override fun getDescription(): String = description

    /**
     * The code is the sequence as decimal text, so sequence 17 gives code "17".
     */
    override fun getCode(): String = sequence.toString()

}
