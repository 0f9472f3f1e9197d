/*
 * Exercises main menu items after a login: calling a colleague, company phones and the SIM check,
 * the info screen and its item that deletes new customers, and the locked options screen and what
 * Back writes. It also covers upload and download through the options menu against a local web
 * service serving a copy of stubs/data, and the exit question on Back. Each activity is reached
 * with menu() and next(), and back(main) brings main to the front again before the next step.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainMenuTest extends AppTest {

    @Test
    public void callAColleague() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        // Item5 opens the staff list in call mode, unlike item4, which logs in; tapping a row
        // dials and keeps the current user logged in.
        menu(main.get(), R.id.item5);
        ActivityController<ActivityListeMitarbeiter> staff = next(main.get(), ActivityListeMitarbeiter.class);
        assertEquals(" Wen möchten Sie anrufen?", String.valueOf(staff.get().getActionBar().getSubtitle()));
        tap(staff.get().getListView(), 0);
        back(main);
        assertEquals("tel:034190002", dialIntent(main.get()));
        assertEquals("1", CVars.user.index);
    }

    @Test
    public void companyPhonesDialWithASimOnly() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item7);
        ActivityController<ActivityListeFirmaPhones> phones = next(main.get(), ActivityListeFirmaPhones.class);
        // stubs/data lists two company numbers, and row 1 is the one with this number.
        assertEquals(2, phones.get().getListAdapter().getCount());
        tap(phones.get().getListView(), 1);
        assertEquals("tel:034180001", dialIntent(phones.get()));

        SimCard.present = false;
        tap(phones.get().getListView(), 0);
        assertNull(dialIntent(phones.get()));
        assertEquals("Auf diesem Gerät kann nicht telefoniert werden.", toast());
    }

    @Test
    public void infoScreenListsDataAndDeletesNewCustomers() throws Exception {
        // The saved new customer raises the customer count after login from 3 to 4.
        file("newpati.dia", "20261217080000\n-10000;Bauer;Franz;12345 Lindenau;Feldweg 2;A1;2;01.02.1940;g1\n");
        ActivityController<NFCMainActivity> main = loggedIn();
        assertEquals(4, CVars.Kunden.size());
        menu(main.get(), R.id.item8);
        ActivityController<ActivityInfo> info = next(main.get(), ActivityInfo.class);
        String text = ((EditText) info.get().findViewById(R.id.tv)).getText().toString();
        // A file is listed with its size in bytes, so pati.dia shows 963.
        for (String expected : new String[] {"NFC-Einsatzerfassung-Version : 1.24.05.13", "Datenpfad : " + ats.getPath(),
                "pati.dia (963)", "Mitarbeiter : 2", "Kunden : 4", "Login : Berger, Anna"})
            assertTrue(expected + " in\n" + text, text.contains(expected));

        // Both files are created after the info screen opened, so only the refresh of subitem11
        // can show them; notiz.txt appears with size 1 and admin.dia is left out.
        file("admin.dia", "");
        file("notiz.txt", "x");
        menu(info.get(), R.id.subitem11);
        text = ((EditText) info.get().findViewById(R.id.tv)).getText().toString();
        assertTrue(text.contains("notiz.txt (1)"));
        assertFalse(text.contains("admin.dia"));

        // Subitem12 deletes newpati.dia and finishes the info screen; once main is back, the count
        // drops to 3.
        menu(info.get(), R.id.subitem12);
        assertTrue(info.get().isFinishing());
        assertFalse(new File(ats, "newpati.dia").exists());
        back(main);
        assertEquals(3, CVars.Kunden.size());
    }

    @Test
    public void optionsAreLockedUntilUnlockedAndWrittenOnBack() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item3);
        ActivityOptionen options = next(main.get(), ActivityOptionen.class).get();
        EditText folder = options.findViewById(R.id.editIISFolder);
        assertFalse(folder.isEnabled());
        // The folder field is disabled when options open and is enabled only by options item5.
        menu(options, R.id.item5);
        assertTrue(folder.isEnabled());
        folder.setText("NFC");
        ((EditText) options.findViewById(R.id.editCryptCode)).setText("neu");
        CVars.lastDataRefreshPati = "20261201080000";
        // Options item4 empties the stored refresh time of the customer data.
        menu(options, R.id.item4);
        assertEquals("", CVars.lastDataRefreshPati);

        // Back writes the settings: the crypt code into CVars, and the folder and address into the
        // ini as lines ending in a newline.
        options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("neu", CVars.sCryptCode);
        String ini = read(new File(ats, "WinDIA-NFC.ini"));
        assertTrue(ini, ini.contains("IISFolder=NFC\n"));
        assertTrue(ini, ini.contains("IISAddress=127.0.0.1\n"));
    }

    @Test
    public void optionsUploadAndDownloadByTheirMenuIds() throws Exception {
        startServer();
        // The extra ini lines add one unsent visit of staff member 1 to customer 102, dated today,
        // for the upload to find.
        ActivityController<NFCMainActivity> main = loggedIn("http://127.0.0.1:62022", "", "wi:MitarbeiterIdx:0=1\nwi:KundeIdx:0=102\n"
                + "wi:Datum:0=" + CTools.actualDate() + "\nwi:Start:0=08:00\nwi:Gesendet:0=0\nwi:Ende:0=08:20\n");
        menu(main.get(), R.id.item3);
        ActivityController<ActivityOptionen> options = next(main.get(), ActivityOptionen.class);
        // Subitem22 uploads: exactly one file appears under NFC/0001 in the server's copy, and the
        // visit is marked sent.
        menu(options.get(), R.id.subitem22);
        Path folder = serverData.resolve("NFC").resolve("0001");
        assertEquals(1, Files.list(folder).count());
        assertTrue(CVars.workItems.get(0).gesendet);

        back(main);
        menu(main.get(), R.id.item3);
        options = next(main.get(), ActivityOptionen.class);
        // With gebkat.dia removed, the first download of subitem32 loads the catalog again, and
        // the second finds it current.
        Files.delete(new File(ats, "gebkat.dia").toPath());
        menu(options.get(), R.id.subitem32);
        assertEquals(" Download erfolgreich !", String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getTitle()));
        assertTrue(new File(ats, "gebkat.dia").isFile());
        assertTrue(message(dialog()).contains("GebKat-Leistungen neu geladen."));
        menu(options.get(), R.id.subitem32);
        assertTrue(message(dialog()).contains("GebKat-Leistungen sind aktuell."));
    }

    @Test
    public void backKeyAsksAndExits() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        // Deleting the ini shows that confirming the exit writes it again, starting with the
        // logged-in user's number.
        Files.delete(new File(ats, "WinDIA-NFC.ini").toPath());
        Activity a = main.get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("  Beenden", String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getTitle()));
        assertFalse(a.isFinishing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(read(new File(ats, "WinDIA-NFC.ini")).startsWith("LastUser=1\n"));
    }
}
