/*
 * These tests check how finished visits reach the web service's folder for staff member 0001. One
 * path is returning to the main screen with a crypt password set. Another is having no crypt
 * password, which blocks sending. The last is the ServiceSendData service that is started when a
 * visit ends. Each test confirms a send by the file that arrives, its decrypted or Base64-decoded
 * text, and the Gesendet flag in WinDIA-NFC.ini or CVars.workItems. The two service tests poll up
 * to 100 times at 50 ms, about five seconds, because the sending finishes off the test's thread.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SendTest extends AppTest {

    /** A finished, unsent visit at Brandt (102) today, as the settings file keeps it. */
    private static String unsentVisit() {
        // Every key carries the index 0, so this is one work item with Gesendet=0. Datum is
        // computed with CTools.actualDate, so the visit's date always equals the day the test
        // runs.
        return "wi:MitarbeiterIdx:0=1\nwi:MitarbeiterName:0=Berger, Anna\nwi:KundeIdx:0=102\n"
                + "wi:KundeDsGUID:0=a1b2c3d4-0102-4000-8000-000000000102\nwi:KundeName:0=Brandt, Dieter\n"
                + "wi:Index:0=0\nwi:Info:0=Arzt informiert\nwi:Datum:0=" + CTools.actualDate() + "\n"
                + "wi:Start:0=08:00\nwi:Status:0=1\nwi:Gesendet:0=0\nwi:IdxTour:0=0\nwi:Ende:0=08:20\n";
    }

    /** The files the web service received in the staff member's folder. */
    private List<Path> received() throws Exception {
        Path folder = serverData.resolve("NFC").resolve("0001");
        // Files.list would throw on a folder that does not exist, so an empty list is returned and
        // the "nothing sent" assertions still work.
        if (!Files.isDirectory(folder))
            return List.of();
        // Try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(folder)) {
            return files.collect(Collectors.toList());
        }
    }

    @Test
    public void finishedVisitIsSentEncrypted() throws Exception {
        startServer();
        ActivityController<NFCMainActivity> main = loggedIn();
        pickCustomer(main, 4);
        ActivityController<ActivityWork> work = startVisit(main);
        // Swiping the end-with-change button opens a dialog whose text field takes the info for
        // the visit.
        swipe(work.get().findViewById(R.id.imgButEndeChange), 350);
        ((EditText) shadowOf(dialog()).getView()).setText("Arzt informiert");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The sending is expected once the main screen is active again, so the toast and file
        // checks come only after this return.
        back(main);

        assertTrue(toast(), toast().contains("Gesendete Dateien : 1"));
        List<Path> sent = received();
        assertEquals(1, sent.size());
        // The file name ends in the customer number 102 with the suffix 11.
        assertTrue(sent.get(0).getFileName().toString().endsWith("_102.11"));
        // The file decrypts with the same ClCryptCrossPlattform arguments that loggedIn() receives
        // by default in these tests, so it was stored encrypted.
        String plain = new ClCryptCrossPlattform("ATS", "geheim").Entschlüsseln(read(sent.get(0).toFile()));
        assertTrue(plain, plain.contains("PatiNr=102\n"));
        assertTrue(plain, plain.contains("Info=Arzt informiert\n"));
        // The sent state is also written back into the settings file, not only kept in memory.
        assertTrue(read(new File(ats, "WinDIA-NFC.ini")).contains("wi:Gesendet:0=1\n"));
    }

    @Test
    public void nothingIsSentWithoutCryptPassword() throws Exception {
        startServer();
        // An empty first argument means no crypt password is set; the second argument preloads the
        // unsent visit.
        loggedIn("", unsentVisit());
        assertEquals("Kein Verschlüsselungspasswort festgelegt.\nBitte Einstellungen prüfen.", toast());
        assertTrue(received().isEmpty());
    }

    @Test
    public void endedVisitStartsTheServiceThatSendsIt() throws Exception {
        startServer();
        ActivityController<NFCMainActivity> main = loggedIn("", "");
        pickCustomer(main, 4);
        ActivityController<ActivityWork> work = startVisit(main);
        // Services started earlier are cleared, so the next started service is the one that ending
        // the visit starts.
        shadowOf(app).clearStartedServices();
        swipe(work.get().findViewById(R.id.imgButEnde), 350);
        back(main);
        // Robolectric does not run started services by itself, so nothing has arrived yet at this
        // point.
        assertTrue(received().isEmpty());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceSendData.class.getName(), started.getComponent().getClassName());
        // The service is built from the captured intent and started with flags 0 and startId 1.
        Robolectric.buildService(ServiceSendData.class, started).create().startCommand(0, 1);
        File ini = new File(ats, "WinDIA-NFC.ini");
        // The loop waits for the flag in the settings file for at most 100 rounds of 50 ms,
        // because the upload completes on another thread.
        for (int i = 0; i < 100 && !read(ini).contains("wi:Gesendet:0=1\n"); i++)
            Thread.sleep(50);

        List<Path> sent = received();
        assertEquals(1, sent.size());
        // Even without a crypt password the file is not plain text: it decodes as MIME Base64, and
        // the MIME decoder tolerates the line breaks.
        String plain = new String(Base64.getMimeDecoder().decode(read(sent.get(0).toFile())), "UTF-8");
        assertTrue(plain, plain.contains("PatiNr=102\n"));
        assertTrue(CVars.workItems.get(0).gesendet);
        assertTrue(read(ini).contains("wi:Gesendet:0=1\n"));
    }

    @Test
    public void serviceDoesNotWaitForTheServerOnTheMainThread() throws Exception {
        // No startServer() is called here; slowServer replies "OK" only after the latch is counted
        // down.
        loggedIn("", unsentVisit());
        CountDownLatch answer = new CountDownLatch(1);
        slowServer(answer, "OK");
        Robolectric.buildService(ServiceSendData.class).create().startCommand(0, 1);
        // The flag is still false after startCommand has returned, which shows that the request to
        // the server did not block that call.
        assertFalse(CVars.workItems.get(0).gesendet);
        answer.countDown();
        for (int i = 0; i < 100 && !CVars.workItems.get(0).gesendet; i++)
            Thread.sleep(50);
        assertTrue(CVars.workItems.get(0).gesendet);
    }
}
