/*
 * Questionnaire header plus its questions, built either from given values or from a database
 * cursor row. The cursor constructor reads only the header columns and leaves questions null for
 * the caller to fill, while id stays -1 for questionnaires built from values.
 */
package com.belroren.mcommons.questionnaire.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

public class Questionnaire implements Serializable
{
    public static final long serialVersionUID = 1L;

    public long id = -1;
    public int kco;
    public String code;
    public String description;
    public List<Question> questions;

    public Questionnaire(int kco, String code, String description, List<Question> questions)
    {
        this.kco = kco;
        this.code = code;
        this.description = description;
        this.questions = questions;
    }

    public Questionnaire(Cursor c)
    {
        this.id = c.getLong(c.getColumnIndex("Questionnaires__id"));
        this.kco = c.getInt(c.getColumnIndex("Questionnaires_kco"));
        this.code = c.getString(c.getColumnIndex("Questionnaires_hqd_code"));
        this.description = c.getString(c.getColumnIndex("Questionnaires_hqd_desc"));
    }
}
