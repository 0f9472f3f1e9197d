/*
 * Drives the customer list through AppTest's gesture helpers, starting from a logged-in user on
 * the main screen. The list is opened with main menu item2, and each activity it starts is built
 * by next() from the intents the previous one queued. The tests check adapter rows, the list's
 * selected position, the main screen text, the dial intents, toasts and the newpati.dia file in
 * the data folder. Removing the SIM inside a test changes only that test, because device() sets it
 * present again before each test.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CustomerTest extends AppTest {

    /**
     * Every path into the list goes through main's menu, so the list intent is looked up among the
     * activities main started.
     */
    private ActivityController<ActivityListeKunden> customers(ActivityController<NFCMainActivity> main) {
        menu(main.get(), R.id.item2);
        return next(main.get(), ActivityListeKunden.class);
    }

    /**
     * Expects every adapter item to be a CKunde; an item of another type would fail the cast.
     */
    private static String row(ListAdapter a, int i) {
        return ((CKunde) a.getItem(i)).NameVorname();
    }

    @Test
    public void pickACustomerFromTheList() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        ListAdapter rows = customers(main).get().getListAdapter();
        // Rows 0 and 1 are fixed entries ahead of the three customers from pati.dia, so the
        // customers fill rows 3 to 5 and the count is 6.
        assertEquals("Kunde, Ohne Name", row(rows, 0));
        assertEquals("Pflegearbeit", row(rows, 1));
        assertEquals("Adler, Clara", row(rows, 3));
        assertEquals(6, rows.getCount());

        // After the pick, main's info text names the customer and the start button shows, ready
        // for the swipe that startVisit makes.
        pickCustomer(main, 4);
        assertEquals("Warte auf Einsatzbeginn\nfür Brandt, Dieter ...",
                ((TextView) main.get().findViewById(R.id.infoText)).getText().toString());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.imgStartWork).getVisibility());
    }

    @Test
    public void letterJumpsAndNameSearch() throws Exception {
        ActivityController<ActivityListeKunden> list = customers(loggedIn());
        menu(list.get(), R.id.subku26);
        assertEquals(5, list.get().getListView().getSelectedItemPosition());
        menu(list.get(), R.id.subku21);
        assertEquals(3, list.get().getListView().getSelectedItemPosition());

        menu(list.get(), R.id.action_search);
        AlertDialog search = dialog();
        ((EditText) shadowOf(search).getView()).setText("br");
        press(search, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, list.get().getListView().getSelectedItemPosition());

        menu(list.get(), R.id.action_search);
        ((EditText) shadowOf(dialog()).getView()).setText("  ");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, list.get().getListView().getSelectedItemPosition());
    }

    @Test
    public void customerDetailsAndDialTheirPhone() throws Exception {
        ActivityController<ActivityListeKunden> list = customers(loggedIn());
        // Context item 0 on row 3 opens the details screen, so details are found among the
        // activities the list started.
        context(list.get(), list.get().getListView(), 3, 0);
        ActivityController<ActivityKundenDetails> details = next(list.get(), ActivityKundenDetails.class);
        StringBuilder all = new StringBuilder();
        ListAdapter rows = details.get().getListAdapter();
        int phone = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            CInfoItem item = (CInfoItem) rows.getItem(i);
            all.append(item.title).append(" | ").append(item.info).append('\n');
            if ("0341-11111".equals(item.info))
                phone = i;
        }
        String text = all.toString();
        for (String expected : new String[] {"Gartenweg 3", "14.03.1941", "Hund im Haus", "K-17",
                "0341-11111", "Schlüssel beim Nachbarn", "Diabetes mellitus Typ 2", "Insulingabe"})
            assertTrue(expected + " in\n" + text, text.contains(expected));
        tap(details.get().getListView(), phone);
        // The dial URI drops the hyphen of the listed number.
        assertEquals("tel:034111111", dialIntent(details.get()));
    }

    @Test
    public void dialFromTheListNeedsASim() throws Exception {
        ActivityController<ActivityListeKunden> list = customers(loggedIn());
        // Context item 1 dials the customer's number, and item 6 dials the emergency number.
        context(list.get(), list.get().getListView(), 3, 1);
        assertEquals("tel:034111111", dialIntent(list.get()));
        context(list.get(), list.get().getListView(), 3, 6);
        assertEquals("tel:112", dialIntent(list.get()));

        SimCard.present = false;
        context(list.get(), list.get().getListView(), 3, 1);
        // Without a SIM the same gesture queues no dial intent and shows a toast instead.
        assertNull(dialIntent(list.get()));
        assertEquals("Auf diesem Gerät kann nicht telefoniert werden.", toast());
    }

    @Test
    public void newCustomerIsSavedSortedAndADuplicateIsRefused() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        ActivityController<ActivityListeKunden> list = customers(main);
        // List menu item1 leads back to main, which starts the form, so the form is looked up from
        // main once main is in front again.
        menu(list.get(), R.id.item1);
        back(main);
        ActivityController<ActivityNewPati> form = next(main.get(), ActivityNewPati.class);
        View save = form.get().findViewById(R.id.btnSave);
        fill(form.get(), "Bauer", "Franz", "A123456789", "Feldweg 2", "12345 Lindenau", "01.02.1940", "2");
        assertTrue(save.isEnabled());
        save.performClick();
        back(main);
        // The first new customer gets index -10000, and its fields are stored in the order name,
        // first name, town, street, insurance number, care level, born.
        assertTrue(read(new File(ats, "newpati.dia")).contains("-10000;Bauer;Franz;12345 Lindenau;Feldweg 2;A123456789;2;01.02.1940;"));
        ActivityController<ActivityListeKunden> again = next(main.get(), ActivityListeKunden.class);
        // The new name sorts into row 4, between the customers of rows 3 and 4 before.
        assertEquals("Bauer, Franz", row(again.get().getListAdapter(), 4));

        menu(again.get(), R.id.item1);
        back(main);
        form = next(main.get(), ActivityNewPati.class);
        fill(form.get(), "Bauer", "Franz", "A123456789", "Feldweg 2", "12345 Lindenau", "01.02.1940", "2");
        form.get().findViewById(R.id.btnSave).performClick();
        back(main);
        // Entering the same data a second time saves nothing and ends with this toast.
        assertEquals("Der eingegebene Kunde existiert bereits.", toast());
    }
}
