/*
 * Covers logging in and out: choosing a staff member through main menu item4, the password gate on
 * the login button, logging out through the same item, the start dialog offering the last user
 * from the settings file, and a login screen built with no user chosen.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {

    @Test
    public void logInWithThePasswordAndOut() throws Exception {
        serverFilesOnPhone();
        // LastUser -1 remembers nobody, so launch asks no question and item4 opens the staff list.
        settings("-1", "127.0.0.1", "geheim");
        ActivityController<NFCMainActivity> main = launch();
        menu(main.get(), R.id.item4);
        ActivityController<ActivityListeMitarbeiter> list = next(main.get(), ActivityListeMitarbeiter.class);
        tap(list.get().getListView(), 0);
        back(main);
        ActivityController<ActivityLogin> login = next(main.get(), ActivityLogin.class);
        TextView pwd = login.get().findViewById(R.id.pwd);
        // A swipe over the info text is expected to leave the password field empty.
        swipe(login.get().findViewById(R.id.tvInfo), 350);
        assertEquals("", pwd.getText().toString());
        pwd.setText("falsch");
        // The login button stays disabled until the typed text equals the chosen user's password.
        assertFalse(login.get().findViewById(R.id.btnAnmelden).isEnabled());
        pwd.setText("geheim");
        assertTrue(login.get().findViewById(R.id.btnAnmelden).isEnabled());
        login.get().findViewById(R.id.btnAnmelden).performClick();
        back(main);

        assertEquals("Anna Berger,\nwarte auf nächste Aktion ...",
                ((TextView) main.get().findViewById(R.id.infoText)).getText().toString());
        assertEquals("1", CVars.user.index);

        // With a user logged in, the same item logs out: the user is cleared and main finishes.
        menu(main.get(), R.id.item4);
        assertNull(CVars.user);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void nextStartAsksForTheLastUserAndCancelLeavesNobodyLoggedIn() throws Exception {
        serverFilesOnPhone();
        settings("1", "127.0.0.1", "geheim");
        ActivityController<NFCMainActivity> main = launch();
        assertEquals("Sind Sie Berger, Anna?", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ActivityController<ActivityLogin> login = next(main.get(), ActivityLogin.class);
        // Cancelling the login leaves CVars.user null, even though the start question was
        // confirmed.
        login.get().findViewById(R.id.btnLoginBreak).performClick();
        back(main);
        assertNull(CVars.user);
    }

    @Test
    public void loginScreenWithoutAUserLetsNobodyIn() throws Exception {
        // Built without an intent from main, the screen has no user, so even the right password
        // keeps the button disabled.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((TextView) login.findViewById(R.id.pwd)).setText("geheim");
        assertFalse(login.findViewById(R.id.btnAnmelden).isEnabled());
    }
}
