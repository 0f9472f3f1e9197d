package com.ATS.NFC;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartWritesDemoDataAndAsksForTheServer() {
        NFCMainActivity main = launch().get();

        assertEquals(" WinDIA NFC", main.getActionBar().getTitle());
        assertEquals(" Startfenster", main.getActionBar().getSubtitle());
        assertEquals("Version 1.24.05.13", ((TextView) main.findViewById(R.id.lblVersion)).getText().toString());
        for (String demo : new String[] {"pfleger.dia", "pati.dia", "gebmalst.dia"})
            assertTrue(demo, new File(ats, demo).isFile());
        assertTrue(CVars.isDemo);
        assertEquals(90, CVars.Kunden.size());
        assertTrue(message(dialog()).contains("Server-Adresse"));
        press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        next(main, ActivityOptionen.class);
    }
}
