/*
 * Checks the static helpers of CTools, CVars and the model classes directly, mostly without
 * screens. These cover parsing of web service answers, building of service addresses, the settings
 * file round trip, encrypted and plain data files, validation in the new-customer form and its
 * sorted insert, the send string and its checksum, birthday and duration arithmetic, the catalog's
 * flag and today's tour rows. Tests set CVars fields by hand before calling the helper; AppTest
 * restores those static fields before each test, so values set in one test never reach the next.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;


import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTest {

    /**
     * Builds the XML envelope the web service answers with, with CRLF after the declaration.
     */
    private static String wrap(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + text + "</string>";
    }

    @Test
    public void serverAnswers() {
        // The text inside the string element is returned as it is, but a bare number becomes a
        // bracketed error text; text that is not XML and a null answer get fixed messages.
        assertEquals("OK", CTools.getIISResponsAnswer(wrap("OK")));
        assertEquals("[8093] Fehler IIS", CTools.getIISResponsAnswer(wrap("8093")));
        assertEquals("Antwort unbekannt", CTools.getIISResponsAnswer("Service Unavailable"));
        assertEquals("keine Antwort", CTools.getIISResponsAnswer(null));

        // The bracketed number is read back as the error value; a timestamp and text in INI form
        // count as 0, a CSV header line as 2001 and an empty answer as 2000.
        assertEquals(8093, CTools.getIISResponsWert("[8093] Fehler IIS"));
        assertEquals(0, CTools.getIISResponsWert("20261201080000"));
        assertEquals(0, CTools.getIISResponsWert("[Institut]\r\nName=x"));
        assertEquals(2001, CTools.getIISResponsWert("pati_nr;name"));
        assertEquals(2000, CTools.getIISResponsWert(""));

        // Bracketed errors, exception texts, texts starting with error: and null are not usable
        // answers, while INI text and a timestamp are.
        assertFalse(CTools.isRespondIO("[8093] Fehler IIS"));
        assertFalse(CTools.isRespondIO("Fehler Exception :\nConnection refused"));
        assertFalse(CTools.isRespondIO("error:keine Verbindung"));
        assertFalse(CTools.isRespondIO(null));
        assertTrue(CTools.isRespondIO("[Institut]\r\nName=x"));
        assertTrue(CTools.isRespondIO("20261201080000"));
    }

    @Test
    public void addresses() {
        CVars.iisAddress = "127.0.0.1";
        // A bare host gets the scheme, port 62022 and the path ending in gfc.
        assertEquals("http://127.0.0.1:62022/wws.asmx/gfc", CTools.getIISAddress());
        CVars.iisAddress = "https://www.pflege.example:62022";
        // The https scheme and the www prefix are replaced, and false selects the pfc path.
        assertEquals("http://pflege.example:62022/wws.asmx/pfc", CTools.getIISAddress(false));
        CVars.iisFirma = "wlan.example";
        CVars.dataSendState = CVars.DataSendStateEnum.perWLAN;
        // With WLAN sending and a company host set, true builds the address from iisFirma instead
        // of iisAddress.
        assertEquals("http://wlan.example:62022/wws.asmx/gfc", CTools.getIISAddress(true));
        // This form keeps the host without scheme or port and ends in a slash.
        assertEquals("wlan.example/wws.asmx/pfc/", CVars.iisAddressKomplett(true));
        assertEquals("http://a.example:62022/wws.asmx/gfc/", CVars.iisAddressKomplett("http://a.example:62022", false));
        CVars.iisFirma = "";
        // With WLAN sending and no company host, the address is empty.
        assertEquals("", CTools.getIISAddress());
    }

    @Test
    public void settingsFileRoundTrip() throws Exception {
        CTools.getExternalStorage();
        CVars.iisAddress = "127.0.0.1";
        CVars.sCryptCode = "geheim";
        CVars.useLstgWahl = true;
        CVars.workItems = new Vector<>();
        // One visit from today that is unsent, and an old visit that was sent; only the first is
        // expected back after reading.
        CVars.workItems.add(visit("0", "102", CTools.actualDate(), false));
        CVars.workItems.add(visit("1", "101", "01.01.2020", true));
        CTools.writeSetsToIni();
        assertFalse(read(new File(ats, "WinDIA-NFC.ini")).contains("geheim"));

        CVars.iisAddress = CVars.sCryptCode = "";
        CVars.useLstgWahl = false;
        CVars.workItems = null;
        CTools.readIni();
        assertEquals("127.0.0.1", CVars.iisAddress);
        assertEquals("geheim", CVars.sCryptCode);
        assertTrue(CVars.useLstgWahl);
        assertEquals(1, CVars.workItems.size());
        CWorkItem back = CVars.workItems.get(0);
        assertEquals("102", back.KundeIdx);
        assertEquals("a1b2", back.KundeDsGUID);
        assertEquals("Grundpflege", back.lstgs.get(0).bezeichnung);
    }

    /**
     * Builds a visit of staff member 1 with one catalog service, id 10, catalog number 1, mark GP.
     */
    private static CWorkItem visit(String index, String kunde, String datum, boolean sent) {
        CWorkItem w = new CWorkItem(Long.parseLong(index));
        w.Index = index;
        w.MitarbeiterIdx = "1";
        w.MitarbeiterName = "Berger, Anna";
        w.KundeIdx = kunde;
        w.KundeDsGUID = "a1b2";
        w.KundeName = "Brandt, Dieter";
        w.Datum = datum;
        w.Start = "08:00";
        w.Ende = "08:20";
        w.gesendet = sent;
        CGebKatLeistung l = new CGebKatLeistung(10);
        l.lstgID = "10";
        l.bezeichnung = "Grundpflege";
        l.katalognr = "1";
        l.kennzeichen = "GP";
        w.lstgs.add(l);
        return w;
    }

    @Test
    public void encryptedMasterDataNeedsTheRightPassword() throws Exception {
        file("pati.dia", new ClCryptCrossPlattform("ATS", "geheim").Verschlüsseln(
                read(new File("stubs/data/pati.dia"))));
        CTools.getExternalStorage();
        CVars.sMandant = "ATS";
        CVars.sCryptCode = "geheim";
        CTools.readKunden();
        assertEquals(3, CVars.Kunden.size());
        assertEquals("Adler", CVars.Kunden.get(0).name);
        assertFalse(CVars.isDemo);

        CVars.sCryptCode = "falsch";
        CTools.readKunden();
        assertEquals(0, CVars.Kunden.size());
    }

    @Test
    public void diagnosisLineWithoutTextIsKept() throws Exception {
        CTools.getExternalStorage();
        // The second row has an empty diagnosis field but is kept with empty text, and a double
        // bar in a text becomes a comma and a space.
        file("patidia.dia", "nr;pati_nr;icd;diagnose;\r\n1;101;E11;Diabetes||Typ 2;\r\n2;102;I10;\r\n");
        CTools.readKundenDiagnosen();
        assertEquals(2, CVars.Diagnosen.size());
        assertEquals("Diabetes, Typ 2", CVars.Diagnosen.get(0).diagnose);
        assertEquals("102", CVars.Diagnosen.get(1).kundeID);
        assertEquals("", CVars.Diagnosen.get(1).diagnose);
    }

    @Test
    public void wrongPasswordIsShownAtStart() throws Exception {
        serverFilesOnPhone();
        file("pfleger.dia", new ClCryptCrossPlattform("ATS", "geheim").Verschlüsseln(
                read(new File("stubs/data/pfleger.dia"))));
        // The staff file is encrypted with another password than the one in the settings, so
        // launch shows the toast and loads no staff.
        settings("-1", "127.0.0.1", "falsch");
        launch();
        assertTrue(ShadowToast.showedToast("Verschlüsselungspasswort falsch!"));
        assertEquals(0, CVars.Users.size());
    }

    @Test
    public void adminFileSwitchesAdminModeOn() throws Exception {
        // An empty admin.dia is enough to switch admin mode on at launch.
        file("admin.dia", "");
        launch();
        assertTrue(CVars.isAdmin);
    }

    @Test
    public void sendStringCarriesNewCustomerAndChecksum() {
        CKunde neu = new CKunde(-10000);
        neu.index = "-10000";
        neu.name = "Bauer";
        neu.vorname = "Franz";
        neu.strasse = "Feldweg 2";
        neu.plzort = "12345 Lindenau";
        neu.versnummer = "A1";
        neu.geboren = "01.02.1940";
        neu.pflegestufe = "2";
        neu.dsguid = "g1";
        CVars.KundenNew = new Vector<>();
        CVars.KundenNew.add(neu);
        CWorkItem w = visit("0", "-10000", "17.12.2026", false);

        String s = w.getSendString();
        assertTrue(s, s.contains("PatiNr=-10000\nPatiDsGUID=a1b2\nEpGUID=null\nPatiNachName=Bauer\nPatiVorname=Franz\n"
                + "PatiStrasse=Feldweg 2\nPatiPlzOrt=12345 Lindenau\nPatiVNR=A1\nPatiGeboren=01.02.1940\nPatiPST=2\nPatiGUID=g1\n"));
        // Each service line is written as id, catalog number, mark and name, joined by colons.
        assertTrue(s, s.contains("[Lstgs]\nCount=1\n0=10:1:GP:Grundpflege\n"));
        // The checksum is the sum of the char values of everything before the last PS=; a body of
        // AB alone would give PS=131, 65 plus 66.
        String body = s.substring(0, s.lastIndexOf("PS="));
        int sum = 0;
        for (char c : body.toCharArray())
            sum += c;
        assertEquals("PS=" + sum, s.substring(s.lastIndexOf("PS=")));

        assertFalse(visit("0", "102", "17.12.2026", false).getSendString().contains("PatiNachName"));
    }

    @Test
    public void newCustomerFormChecksAndSortedInsertion() throws Exception {
        serverFilesOnPhone();
        CTools.getExternalStorage();
        CTools.readKunden();
        ActivityNewPati form = Robolectric.buildActivity(ActivityNewPati.class).setup().get();
        String[] valid = {"Aal", "Bert", "A1", "Teichweg 1", "12345 Lindenau", "01021950", "9"};
        fill(form, valid);
        assertTrue(form.findViewById(R.id.btnSave).isEnabled());
        // care level 5, no such date, a letter in the date, blank first name, an existing customer
        for (String[] wrong : new String[][] {
                {"Aal", "Bert", "A1", "Teichweg 1", "12345 Lindenau", "01021950", "5"},
                {"Aal", "Bert", "A1", "Teichweg 1", "12345 Lindenau", "31.13.1950", "9"},
                {"Aal", "Bert", "A1", "Teichweg 1", "12345 Lindenau", "0l.02.1950", "9"},
                {"Aal", " ", "A1", "Teichweg 1", "12345 Lindenau", "01021950", "9"},
                {"Adler", "Clara", "A1", "gartenweg 3", "12345 Lindenau", "01021950", "9"}}) {
            fill(form, wrong);
            // Each wrong row must leave Save disabled; the joined row names the failing case.
            assertFalse(String.join(";", wrong), form.findViewById(R.id.btnSave).isEnabled());
        }
        fill(form, valid);
        form.findViewById(R.id.btnSave).performClick();
        // The new name sorts ahead of every customer from pati.dia, into row 0.
        assertEquals("Aal, Bert", CVars.Kunden.get(0).NameVorname());
        assertEquals("01.02.1950", CVars.Kunden.get(0).geboren);

        form = Robolectric.buildActivity(ActivityNewPati.class).setup().get();
        // An empty birth date is saved as today, and the second new customer gets index -10001,
        // one below the first.
        fill(form, "Zorn", "Uwe", "A2", "Ring 4", "12345 Lindenau", "", "1");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Zorn, Uwe", CVars.Kunden.lastElement().NameVorname());
        assertEquals(CTools.actualDate(), CVars.Kunden.lastElement().geboren);
        assertEquals(-10001, CVars.Kunden.lastElement().idx);

        // a new name that is the start of an existing one goes in front of it
        form = Robolectric.buildActivity(ActivityNewPati.class).setup().get();
        fill(form, "Adler", "C", "A3", "Ring 5", "12345 Lindenau", "", "1");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Adler, C", CVars.Kunden.get(1).NameVorname());
        assertEquals("Adler, Clara", CVars.Kunden.get(2).NameVorname());

        // and so it does when the saved new customers are read back at the next start
        file("newpati.dia", "17.12.2026 08:00:00\n-10002;Adler;C;12345 Lindenau;Ring 5;A3;1;01.02.1950;g3\n");
        // readKunden reloads pati.dia without the new customers added above, and readKundenNew
        // adds the file's single line in sorted order.
        CTools.readKunden();
        CTools.readKundenNew();
        assertEquals(1, CVars.KundenNew.size());
        assertEquals("Adler, C", CVars.Kunden.get(0).NameVorname());
        assertEquals("Adler, Clara", CVars.Kunden.get(1).NameVorname());
    }

    @Test
    public void birthdaysAndAges() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        LocalDate today = LocalDate.now();
        // Someone born exactly 80 years ago today is 80 and has 0 days left to the birthday.
        assertEquals("80", CTools.getAlter(today.minusYears(80).format(f)));
        assertEquals(0, CTools.getDaysBirthDay(today.minusYears(80).format(f)));
        // days from today to this year's birthday, and the age shown: a birthday up to 5 days
        // ahead already counts
        for (int[] c : new int[][] {{-40, 80}, {3, 80}, {40, 79}}) {
            // Cases whose birthday falls in another year are skipped; of the rest, -40 days gives
            // 80, +3 gives 80 because it is within 5 days, and +40 gives 79.
            LocalDate birthday = today.plusDays(c[0]);
            if (birthday.getYear() == today.getYear())
                assertEquals(String.valueOf(c[1]), CTools.getAlter(birthday.minusYears(80).format(f)));
        }
        // A date without two-digit day and month gives no age and -2 days.
        assertEquals("", CTools.getAlter("1.1.1950"));
        assertEquals(-2, CTools.getDaysBirthDay("1.1.1950"));
    }

    @Test
    public void durationsFromTourTimes() {
        // Under an hour gives bare minutes, and longer spans give hours and minutes, with whole
        // hours ending in a space.
        assertEquals("30", CTools.getDauerFromText("08:00 - 08:30"));
        assertEquals("1 h 15 min", CTools.getDauerFromText("08:45 - 10:00"));
        assertEquals("2 h ", CTools.getDauerFromText("08:00 - 10:00"));
        // With a separator the text gets minutes, the separator and a space; a zero span or a
        // missing end time gives an empty text.
        assertEquals("20 min / ", CTools.getDauerFromText("09:00 - 09:20", "/"));
        assertEquals("", CTools.getDauerFromText("09:00 - 09:00"));
        assertEquals("", CTools.getDauerFromText("09:00"));
        // The last three parts of the version, read in reverse as day, month and year, give the
        // date text.
        assertEquals("13.05.2024", CTools.getVersionFormStamp("1.24.05.13"));
    }

    @Test
    public void catalogIsFilteredOnlyWhenItsFirstRowHasAMark() throws Exception {
        CTools.getExternalStorage();
        // After the timestamp and header lines, the first data row has an empty mark, so the flag
        // is false even though the second row has one.
        file("gebkat.dia", "261201080000\r\nnr;bezeichnung;katnr;kz;\r\n31;Einkauf;1;\r\n30;Körperpflege;1;KP\r\n");
        CTools.readGebKats();
        assertEquals(2, CVars.GebKats.size());
        assertFalse(CTools.isGebKatsWithKZ());
    }

    @Test
    public void tourRowsFromTodayWithAndWithoutServices() throws Exception {
        serverFilesOnPhone();
        CTools.getExternalStorage();
        CTools.readGebKats();
        String today = CTools.actualDate();
        // Only the rows dated today are kept, so the 2020 row drops out; of the services 10, 11
        // and 99, only 10 and 11 exist in the catalog, and the last row has no services column at
        // all.
        file("0001.dia", "Datum;T1;T2;T3;EpGUID;ID;Info;Schluessel;Lstgs\r\n"
                + "01.01.2020;07:00 - 07:30;Alt;;{e0};101;;;10\r\n"
                + today + ";08:00 - 08:30;Adler, Clara;Gartenweg 3;{e1};101;Klingeln 2x;K-17;10|11|99\r\n"
                + today + ";09:00 - 09:15;Brandt, Dieter;Am Markt 8;{e2};102;Treppe links;K-18\r\n");
        // readTouren needs a logged-in user, and the file for index 1 is named 0001.dia.
        CVars.user = new CMitarbeiter(1);
        CVars.user.index = "1";
        CTools.readTouren();
        assertEquals(2, CVars.Touren.size());
        assertEquals(2, CVars.Touren.get(0).lstgs.size());
        assertEquals("Hauswirtschaft", CVars.Touren.get(0).lstgs.get(1).bezeichnung);
        assertEquals("{e2}", CVars.Touren.get(1).EpGUID);
        assertEquals("K-18", CVars.Touren.get(1).schluessel);
    }
}
