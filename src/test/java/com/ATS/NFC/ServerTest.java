/*
 * These tests cover the app's exchanges with the test web server. They include the master-data
 * download, server settings that a download delivers, fetching and refreshing the tour plan,
 * downloading a software update or failing to, and showing a server file. serverFile writes into
 * the serverData folder that startServer() serves. Several tests replace the fixed date in
 * 0001.dia with today's date, so the plan always has tours for the day of the run. The tests that
 * answer through slowServer or tasksInBackground check that the screen goes on while the server
 * has not answered or the task has not finished.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

public class ServerTest extends AppTest {

    private void serverFile(String name, String content) throws Exception {
        // The content is written as UTF-8 so that umlauts such as those in the tour rows arrive
        // intact.
        Files.write(serverData.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void masterDataDownloadWritesAndDecodesTheFiles() throws Exception {
        startServer();
        // The remarks file is stored on the server encrypted with the same ClCryptCrossPlattform
        // arguments the app uses.
        serverFile("patibem.dia", new ClCryptCrossPlattform("ATS", "geheim")
                .Verschlüsseln("pati_nr;bemerkung;\r\n102;Hintereingang benutzen;\r\n"));
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item6);

        AlertDialog done = dialog();
        assertEquals(" Download erfolgreich !", String.valueOf(shadowOf(done).getTitle()));
        String loaded = message(done);
        // Each of these lines must appear in the message of the success dialog.
        for (String line : new String[] {"Einsatzplan ist aktuell.", "Firmenkennung geladen.", "Firmentelefone geladen.",
                "Kundendaten neu geladen.", "Mitarbeiter neu geladen.", "Bemerkungen neu geladen.",
                "GebKat-Leistungen neu geladen.", "Mandant neu geladen."})
            assertTrue(line + " in\n" + loaded, loaded.contains(line));
        assertTrue(new File(ats, "institut.dia").isFile());
        // The saved copy contains ¤, which the plain text written at the start of this test does
        // not contain, so the file is stored on the phone in its downloaded form.
        // CVars.Bemerkungen holds the decoded row instead.
        assertTrue(read(new File(ats, "patibem.dia")).contains("¤"));
        assertEquals("Hintereingang benutzen", CVars.Bemerkungen.get(0).bemerkung);
        assertEquals("102", CVars.Bemerkungen.get(0).kundeID);

        // a phone with mobile data alone: no Wi-Fi network at all
        Field networks = ShadowConnectivityManager.class.getDeclaredField("networkTypeToNetworkInfo");
        networks.setAccessible(true);
        ((Map<?, ?>) networks.get(null)).remove(ConnectivityManager.TYPE_WIFI);
        // On mobile data alone the staff list counts as current, and no line reports a reload.
        menu(main.get(), R.id.item6);
        String again = message(dialog());
        assertTrue(again, again.contains("Mitarbeiter sind aktuell."));
        assertFalse(again, again.contains("neu geladen."));
    }

    @Test
    public void serverSettingsOutlastTheDownload() throws Exception {
        startServer();
        // This server.dia sets a Wi-Fi address and UseOnlyAsTimeStamp. The download must apply
        // both to CVars and also persist them in WinDIA-NFC.ini.
        serverFile("server.dia", "IISAddressWlan=http://127.0.0.1:62022\nUseOnlyAsTimeStamp=1\n");
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item6);
        assertTrue(message(dialog()).contains("Server-Angaben aktualisiert ..."));
        assertTrue(CVars.useOnlyAsTimeStamp);
        assertEquals("http://127.0.0.1:62022", CVars.iisFirma);
        String ini = read(new File(ats, "WinDIA-NFC.ini"));
        assertTrue(ini, ini.contains("IISAddressWlan=http://127.0.0.1:62022\n"));
        assertTrue(ini, ini.contains("UseOnlyAsTimeStamp=1\n"));
    }

    @Test
    public void withoutToursTheyAreFetchedOnRequest() throws Exception {
        startServer();
        // The plan is read and dated today first, then deleted, so the app finds no plan after
        // login. The same text is put back before the dialog is confirmed.
        String plan = read(serverData.resolve("0001.dia").toFile()).replace("17.12.2026", CTools.actualDate());
        Files.delete(serverData.resolve("0001.dia"));
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item1);
        assertEquals("Keine Einsätze vorhanden.\nNeue Daten abrufen ?", message(dialog()));

        serverFile("0001.dia", plan);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming fetches the plan and opens the tour list with its two rows.
        ActivityController<ActivityListeTouren> tours = next(main.get(), ActivityListeTouren.class);
        assertEquals(2, tours.get().getListAdapter().getCount());
        tap(tours.get().getListView(), 0);
        back(main);
        // Picking the first tour sets the main screen to wait for that customer's visit.
        assertEquals("Warte auf Einsatzbeginn\nfür Adler, Clara ...",
                ((TextView) main.get().findViewById(R.id.infoText)).getText().toString());
        ActivityController<ActivityListeLeistungen> planned = next(main.get(), ActivityListeLeistungen.class);
        // The planned services of the picked tour can be listed from the main screen; row 2 is
        // checked.
        assertEquals("Grundpflege", ((CGebKatLeistung) planned.get().getListAdapter().getItem(2)).bezeichnung);
    }

    @Test
    public void tourListRefreshesFromTheServer() throws Exception {
        startServer();
        String plan = read(serverData.resolve("0001.dia").toFile()).replace("17.12.2026", CTools.actualDate());
        serverFile("0001.dia", plan);
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item1);
        ActivityController<ActivityListeTouren> tours = next(main.get(), ActivityListeTouren.class);
        assertEquals(2, tours.get().getListAdapter().getCount());

        // The first refresh finds the plan unchanged. Writing 0001.tsp and appending a third row
        // dated today makes the second refresh report an update, and the list then shows 3 rows.
        menu(tours.get(), R.id.subitem62);
        assertEquals("Einsatzplan ist aktuell.", toast());
        serverFile("0001.tsp", "20261217120000");
        serverFile("0001.dia", plan + "\r\n" + CTools.actualDate()
                + ";10:00 - 10:20;Zimmer, Erika;Bachstraße 21;{e0000001-0000-4000-8000-000000000003};205");
        menu(tours.get(), R.id.subitem62);
        assertEquals("Einsatzplan wurde aktualisiert.", toast());
        assertEquals(3, tours.get().getListAdapter().getCount());
    }

    @Test
    public void softwareUpdateIsDownloaded() throws Exception {
        startServer();
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item3);
        ActivityController<ActivityOptionen> options = next(main.get(), ActivityOptionen.class);
        menu(options.get(), R.id.item6);
        ActivityController<ActivityInfoUpdate> update = next(options.get(), ActivityInfoUpdate.class);
        // The update screen shows the server's version text beside the installed version.
        assertTrue(((TextView) update.get().findViewById(R.id.tvUpdate)).getText().toString()
                .startsWith("Version 1.26.12.01"));
        assertEquals("aktuelle Version 13.05.2024",
                ((TextView) update.get().findViewById(R.id.lblVersion)).getText().toString());
        update.get().findViewById(R.id.btnUpdate).performClick();
        back(options);

        // The downloaded APK must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(serverData.resolve("WinDIANFC.apk")),
                Files.readAllBytes(new File(ats, "WinDIANFC.apk").toPath()));
        assertEquals("Sie müssen die Installation nun manuell starten.", message(dialog()));
    }

    @Test
    public void updateCheckDoesNotHoldTheScreen() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item3);
        ActivityController<ActivityOptionen> options = next(main.get(), ActivityOptionen.class);
        CountDownLatch answer = new CountDownLatch(1);
        // The server holds its reply until the latch opens, so opening the update check must not
        // start ActivityInfoUpdate yet. The test thread keeps running meanwhile.
        slowServer(answer, "20261201080000");
        menu(options.get(), R.id.item6);
        assertNull(shadowOf(options.get()).peekNextStartedActivity());
        answer.countDown();
        next(options.get(), ActivityInfoUpdate.class);
    }

    @Test
    public void failedUpdateDownloadIsShown() throws Exception {
        startServer();
        // Without the APK on the server the download fails. The task runs on the executor from
        // tasksInBackground, and await waits for it before the toast is checked for that code.
        Files.delete(serverData.resolve("WinDIANFC.apk"));
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item3);
        ActivityController<ActivityOptionen> options = next(main.get(), ActivityOptionen.class);
        menu(options.get(), R.id.item6);
        ActivityController<ActivityInfoUpdate> update = next(options.get(), ActivityInfoUpdate.class);
        ExecutorService tasks = tasksInBackground();
        update.get().findViewById(R.id.btnUpdate).performClick();
        back(options);
        await(tasks);
        assertTrue(String.valueOf(toast()), String.valueOf(toast()).contains("8093"));
        // A failed download leaves no APK file behind.
        assertFalse(new File(ats, "WinDIANFC.apk").exists());
    }

    @Test
    public void fileContentIsFetchedFromTheServer() throws Exception {
        startServer();
        loggedIn();
        // CVars.getFileContentFrom must be set before the activity is built, because the activity
        // fetches the named file. idle() lets the fetch finish.
        CVars.getFileContentFrom = "pati.dia";
        ActivityFileContent view = Robolectric.buildActivity(ActivityFileContent.class).setup().get();
        idle();
        String shown = ((EditText) view.findViewById(R.id.tv)).getText().toString();
        assertTrue(shown, shown.startsWith("Aktuelle Online Kunden ..\n\n"));
        assertTrue(shown, shown.contains("101;1;Adler;Clara;"));
        assertEquals("pati - Daten ...", String.valueOf(view.getTitle()));
    }
}
