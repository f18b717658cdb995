/*
 * Runs on the main thread after contacts load and opens the picker only while owner.isActive() is
 * true.
 */
package app.forms.activity;

public class ContactsLoadRunnable implements Runnable {

    public final BaseSubmitFormActivity owner;

    public ContactsLoadRunnable(BaseSubmitFormActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.isActive()) {
            owner.launchContactPicker();
        }
    }
}
