package app.forms.activity;

import app.forms.data.FormEventListener;

/**
 * Form event listener that also shows a message sent by the form (FormFragment.showMessage): the
 * message is stored, then refreshMessage shows it.
 */
public abstract class FormSessionListener implements FormEventListener {
    public String message;

    public abstract void refreshMessage();
}
