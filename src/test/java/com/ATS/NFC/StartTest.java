/*
 * These tests check two kinds of start. A first start without data writes the demo files, loads
 * the demo customers and asks for the server, taking its address from a server.dia on the phone
 * even when IISFolder comes first. The other start runs with permissions denied and loads data
 * only after storage and phone state are granted.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstStartWritesDemoDataAndAsksForTheServer() throws Exception {
        // a server file on the phone that names the folder before the address
        file("server.dia", "IISFolder=NFC\nIISAddress=http://127.0.0.1:62022\n");
        // Launching writes pfleger.dia, pati.dia and gebmalst.dia and loads 90 demo customers.
        NFCMainActivity main = launch().get();

        assertEquals(" WinDIA NFC", main.getActionBar().getTitle());
        assertEquals(" Startfenster", main.getActionBar().getSubtitle());
        assertEquals("Version 1.24.05.13", ((TextView) main.findViewById(R.id.lblVersion)).getText().toString());
        for (String demo : new String[] {"pfleger.dia", "pati.dia", "gebmalst.dia"})
            assertTrue(demo, new File(ats, demo).isFile());
        assertTrue(CVars.isDemo);
        assertEquals(90, CVars.Kunden.size());
        assertTrue(message(dialog()).contains("Server-Adresse"));
        // Confirming the server question opens ActivityOptionen with the address from server.dia
        // already set.
        press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        next(main, ActivityOptionen.class);
        assertEquals("http://127.0.0.1:62022", CVars.iisAddress);
    }

    @Test
    public void storageGrantedWithoutAccountsStartsTheApp() throws Exception {
        serverFilesOnPhone();
        // the last user is no longer in the staff list
        settings("9", "127.0.0.1", "geheim");
        String[] asked = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
        // With all three permissions denied, no customers are loaded at launch.
        shadowOf(app).denyPermissions(asked);
        ActivityController<NFCMainActivity> main = launch();
        assertNull(CVars.Kunden);
        menu(main.get(), R.id.item6);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The result for request code 2 denies GET_ACCOUNTS but grants storage and phone state.
        // That is enough for idle() to load the 3 customers.
        main.get().onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(3, CVars.Kunden.size());
        assertNull(CVars.user);
    }
}
