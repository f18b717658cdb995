package com.belroren.mcommons.model;

import app.model.ListItem;

import java.io.Serializable;

/**
 * Implemented by objects that are to be displayed on lists in
 * list dialogs.
 */
public interface ListDialogElem extends Serializable, ListItem {
}
