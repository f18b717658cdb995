/*
 * Serializable strategy that turns the current cursor row into a Parcelable entity.
 */
package com.belroren.mcare.model;

import android.database.Cursor;
import android.os.Parcelable;

import java.io.Serializable;

public interface EntityFactory extends Serializable {

    Parcelable createEntity(Cursor cursor);
}
