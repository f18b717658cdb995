/*
 * Drives the change-password screen for a signed-in user against the server. Each refused entry is
 * typed in, the alert's message is read and the alert is dismissed; the server's stored password
 * stays unchanged throughout. An accepted entry finishes the screen and stores the new password on
 * the server, and in the first test the session is no longer active afterward. The second test
 * turns on the server's passwordCheckStrength setting, which adds character-class and no-space
 * rules.
 */
package com.belroren.mcommons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.base.ui.AppConfig;
import app.base.ui.ChangePasswordFragment;
import app.dialog.MessageDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void weakOrMismatchedPasswordIsRefusedAndAGoodOneChangesIt() {
        StandInServer server = StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ChangePasswordFragment form = form(screen);

        // Too short: only the length rule appears, as one bulleted line.
        assertEquals("• at least 6 characters", refusal(screen, form, "abc", "abc"));
        // Long enough but the two entries differ, so the mismatch is the only message.
        assertEquals("• The passwords do not match.", refusal(screen, form, "alice999", "alice998"));
        // Neither refusal reached the server.
        assertEquals("alice123", server.password("LOCAL", "ALICE"));

        enter(form, "alice999", "alice999");
        // The test waits for the screen to finish before reading the stored password.
        Session.await(() -> screen.isFinishing() ? true : null);
        assertEquals("alice999", server.password("LOCAL", "ALICE"));
        assertFalse(((AppConfig<?>) RuntimeEnvironment.getApplication()).isSessionActive());
    }

    @Test
    public void strengthRulesAskForEveryCharacterClassAndNoSpaces() {
        StandInServer server = StandIn.fresh();
        // Set before sign-in and before the screen is built, so the stricter rules apply to this
        // screen.
        server.setting("passwordCheckStrength", true);
        Session.signIn("ALICE", "alice123");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ChangePasswordFragment form = form(screen);

        // "ab c" has a space, four characters, no upper-case letter and no digit, but has
        // lower-case, so every rule except lower-case is listed.
        String refused = refusal(screen, form, "ab c", "ab c");
        assertTrue(refused, refused.contains("no spaces") && refused.contains("at least six characters")
                && refused.contains("upper-case") && refused.contains("digit") && !refused.contains("lower-case"));
        // Alice1234 has upper, lower, digit and no space, so only the special-character rule
        // remains.
        assertEquals("• at least one special character", refusal(screen, form, "Alice1234", "Alice1234"));

        // Alice12# meets every rule: eight characters, upper, lower, digit, a special character
        // and no space.
        enter(form, "Alice12#", "Alice12#");
        Session.await(() -> screen.isFinishing() ? true : null);
        assertEquals("Alice12#", server.password("LOCAL", "ALICE"));
    }

    /**
     * Idles first so the fragment added during setup can be found by its tag.
     */
    private static ChangePasswordFragment form(ChangePasswordActivity screen) {
        Ui.idle();
        return (ChangePasswordFragment) screen.getSupportFragmentManager().findFragmentByTag("ChangePasswordFragment");
    }

    private static void enter(ChangePasswordFragment form, String password, String repeated) {
        form.passwordField.setText(password);
        form.repeatField.setText(repeated);
        // Runs the form's change directly, without a button tap.
        form.attemptChange();
    }

    /** The message of the alert that refuses the new password (the alert is closed again). */
    private static String refusal(ChangePasswordActivity screen, ChangePasswordFragment form, String password, String repeated) {
        enter(form, password, repeated);
        String message = ((MessageDialog) Ui.dialog(screen, "mcm:alertDialog")).alertMessage.toString();
        // Dismisses the alert so the next refusal finds a newly shown one under the same tag.
        screen.dismissMCommonsDialog(-7);
        // Lets the dismissal complete before the form is used again.
        Ui.idle();
        return message;
    }
}
