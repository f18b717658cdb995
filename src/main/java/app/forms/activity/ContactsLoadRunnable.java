package app.forms.activity;

public class ContactsLoadRunnable implements Runnable {

    public final SubmitFormActivity2 owner;

    public ContactsLoadRunnable(SubmitFormActivity2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Shows the picker only if the owner is still active when this runs.
        if (owner.isActive()) {
            owner.launchContactPicker();
        }
    }
}
