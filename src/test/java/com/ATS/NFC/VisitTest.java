/*
 * These tests cover a visit on ActivityWork. A visit starts by a swipe or an NFC tag, shows a
 * running time, and gains services from text or the catalog or loses them. It ends by a swipe, by
 * the same tag or with an info. It is written to WinDIA-NFC.ini, and its ticker thread must stop
 * once the screen is destroyed. visit picks a customer row and starts; tourVisit picks the first
 * tour of the day instead. services reads the running visit's services from the static workInfo
 * field, which lets tests count additions and deletions.
 */
package com.ATS.NFC;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class VisitTest extends AppTest {

    /**
     * This helper reads a TextView's current text by view id.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The services of the running visit. */
    private static java.util.List<CGebKatLeistung> services() throws Exception {
        // f.get(null) works only because workInfo is static; its lstgs list holds the services of
        // the running visit.
        java.lang.reflect.Field f = ActivityWork.class.getDeclaredField("workInfo");
        f.setAccessible(true);
        return ((CWorkItem) f.get(null)).lstgs;
    }

    private ActivityController<ActivityWork> visit(ActivityController<NFCMainActivity> main, int row) {
        pickCustomer(main, row);
        return startVisit(main);
    }

    /** Today's first tour (Adler, planned services 10 and 11) picked from the tour list. */
    private ActivityController<ActivityWork> tourVisit(ActivityController<NFCMainActivity> main) {
        menu(main.get(), R.id.item1);
        // Row 0 of the tour list is the first tour of today's plan.
        tap(next(main.get(), ActivityListeTouren.class).get().getListView(), 0);
        back(main);
        return startVisit(main);
    }

    @Test
    public void swipeStartsAVisitWithARunningTime() throws Exception {
        ActivityController<ActivityWork> work = visit(loggedIn(), 3);
        assertEquals("Clara Adler", text(work.get(), R.id.tvKundenName));
        // The test waits just over two seconds, and idle() runs the pending updates, so the time
        // reads between 00:01 and 00:09.
        Thread.sleep(2100);
        idle();
        assertTrue(text(work.get(), R.id.tvZeit), text(work.get(), R.id.tvZeit).matches("00:0[1-9]"));
    }

    @Test
    public void shortSwipeStartsNothing() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        pickCustomer(main, 3);
        // A swipe of 250 starts nothing, while the swipes of 350 in the other tests do.
        swipe(main.get().findViewById(R.id.imgStartWork), 250);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void tagStartsAndTheSameTagEndsTheVisit() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        // The unknown number 4711 only produces a message. Tag 102 starts a visit, and the same
        // tag on the work screen ends it, which sets both NFC flags.
        main.newIntent(tag("4711"));
        idle();
        assertEquals("Kunde mit der Nummer 4711 nicht vorhanden.\n", text(main.get(), R.id.infoText));

        main.newIntent(tag("102"));
        idle();
        ActivityController<ActivityWork> work = next(main.get(), ActivityWork.class);
        assertEquals("Dieter Brandt", text(work.get(), R.id.tvKundenName));
        work.newIntent(tag("102"));
        idle();
        assertTrue(work.get().isFinishing());
        CWorkItem visit = CVars.workItems.get(0);
        assertTrue(visit.usedNFCzumStarten && visit.usedNFCzumBeenden);
        assertEquals("102", visit.KundeIdx);
    }

    @Test
    public void servicesAddedFromTextAndCatalogViewedAndDeleted() throws Exception {
        tourPlanToday();
        ActivityController<ActivityWork> work = tourVisit(loggedIn());
        // The first tour brings 2 planned services. Free text raises the visit to 3, a catalog row
        // to 4, and deleting row 3 brings it back to 3.
        assertEquals(2, CVars.TourItem.lstgs.size());

        menu(work.get(), R.id.item1);
        ((EditText) shadowOf(dialog()).getView()).setText("Verband wechseln");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, services().size());

        menu(work.get(), R.id.item4);
        ActivityController<ActivityListeGebKats> catalog = next(work.get(), ActivityListeGebKats.class);
        ListAdapter rows = catalog.get().getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Hauswirtschaft", ((CGebKatLeistung) rows.getItem(1)).bezeichnung);
        tap(catalog.get().getListView(), 1);
        assertEquals(4, services().size());

        menu(work.get(), R.id.item3);
        ActivityController<ActivityListeLstgsOnlyView> planned = next(work.get(), ActivityListeLstgsOnlyView.class);
        assertEquals("Schlüssel-Nr. K-17", ((CGebKatLeistung) planned.get().getListAdapter().getItem(1)).bezeichnung);

        menu(work.get(), R.id.item2);
        ActivityController<ActivityListeLeistungen> delete = next(work.get(), ActivityListeLeistungen.class);
        assertEquals("Verband wechseln", ((CGebKatLeistung) delete.get().getListAdapter().getItem(3)).bezeichnung);
        tap(delete.get().getListView(), 3);
        assertEquals(3, services().size());
        for (CGebKatLeistung l : services())
            assertNotEquals("Verband wechseln", l.bezeichnung);
    }

    @Test
    public void catalogRowsWithoutAMarkAreLoadedAndSent() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        // The catalog has a timestamp line and a header. Row 31 has an empty mark, row 32 has no
        // mark column, and row 40 has catalog number 4. Three rows are listed, and row index 2 is
        // the one named Waschen.
        file("gebkat.dia", "261201080000\r\nnr;bezeichnung;katnr;kz;\r\n30;Körperpflege;1;KP\r\n"
                + "31;Einkauf;1;\r\n32;Waschen;1\r\n40;Fahrdienst;4;FD\r\n");
        CTools.readGebKats();
        ActivityController<ActivityWork> work = visit(main, 3);
        menu(work.get(), R.id.item4);
        ActivityController<ActivityListeGebKats> catalog = next(work.get(), ActivityListeGebKats.class);
        assertEquals(3, catalog.get().getListAdapter().getCount());
        tap(catalog.get().getListView(), 2);
        swipe(work.get().findViewById(R.id.imgButEnde), 350);
        String sent = CVars.workItems.get(0).getSendString();
        // The chosen catalog row is the only service in the send string.
        assertTrue(sent, sent.contains("[Lstgs]\nCount=1\n0=32:1::Waschen\n"));
    }

    @Test
    public void swipeEndsAPlannedVisitAndWritesItToTheSettings() throws Exception {
        tourPlanToday();
        ActivityController<NFCMainActivity> main = loggedIn();
        ActivityController<ActivityWork> work = tourVisit(main);
        swipe(work.get().findViewById(R.id.imgButEnde), 350);
        assertTrue(work.get().isFinishing());
        back(main);

        assertEquals("Anna Berger,\nwarte auf nächste Aktion ...", text(main.get(), R.id.infoText));
        String ini = read(new File(ats, "WinDIA-NFC.ini"));
        assertTrue(ini, ini.contains("wi:KundeIdx:0=101\n"));
        // The ini also keeps the plan row's GUID for the tour visit and status 0.
        assertTrue(ini, ini.contains("wi:EpDsGUID:0={e0000001-0000-4000-8000-000000000001}\n"));
        assertTrue(ini, ini.contains("wi:Status:0=0\n"));
        assertTrue(ini, ini.contains("wi:KundeDsGUID:0=a1b2c3d4-0101-4000-8000-000000000101\n"));
    }

    /** The ticker threads of work screens. */
    private static Set<Thread> tickers() {
        // All live threads are snapshotted, and only those whose class is nested in ActivityWork
        // are kept.
        Set<Thread> all = new HashSet<>(Thread.getAllStackTraces().keySet());
        all.removeIf(t -> !t.getClass().getName().startsWith(ActivityWork.class.getName() + "$"));
        return all;
    }

    @Test
    public void secondTourWithoutPlannedServicesAsksForAnInfoAndTheScreenStopsItsTicker() throws Exception {
        tourPlanToday();
        // an earlier visit of the day, already sent
        ActivityController<NFCMainActivity> main = loggedIn("geheim", "wi:MitarbeiterIdx:0=1\nwi:KundeIdx:0=101\n"
                + "wi:Index:0=0\nwi:Datum:0=" + CTools.actualDate() + "\nwi:Start:0=08:00\nwi:Status:0=0\n"
                + "wi:Gesendet:0=1\nwi:IdxTour:0=0\nwi:Ende:0=08:20\n");
        Set<Thread> before = tickers();
        menu(main.get(), R.id.item1);
        tap(next(main.get(), ActivityListeTouren.class).get().getListView(), 1);
        back(main);
        ActivityController<ActivityWork> work = startVisit(main);
        Set<Thread> ticker = tickers();
        // Removing the threads that existed before leaves exactly the ticker of this screen.
        ticker.removeAll(before);
        assertEquals(1, ticker.size());

        View end = work.get().findViewById(R.id.imgButEnde);
        assertEquals(View.VISIBLE, end.getVisibility());
        swipe(end, 350);
        // The info dialog is prefilled, and the negative button leaves the visit running.
        assertEquals("Leistungen geändert.", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // a tap further right is no swipe
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 100 ms apart do not move, so no dialog may open.
        end.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 20, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 20, 0));
        idle();
        assertFalse(dialog().isShowing());

        swipe(end, 350);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming keeps the prefilled text as the visit's info.
        assertEquals("Leistungen geändert.", CVars.workItems.get(1).Info);
        work.pause().stop().destroy();
        Thread ends = ticker.iterator().next();
        // After destroy the ticker must end within 3 seconds.
        ends.join(3000);
        assertFalse(ends.isAlive());
    }

    @Test
    public void tourListWithoutTodaysToursShowsAPlaceholderWithoutPhones() throws Exception {
        // Moving the plan's date far ahead leaves no tour for today, so the list shows a single
        // placeholder row.
        file("0001.dia", read(new File("stubs/data/0001.dia")).replace("17.12.2026", "01.01.2099"));
        ActivityController<NFCMainActivity> main = loggedIn();
        menu(main.get(), R.id.item1);
        ActivityListeTouren tours = next(main.get(), ActivityListeTouren.class).get();
        assertEquals("Keine Tour für den " + CTools.actualDate(),
                ((CTourItem) tours.getListAdapter().getItem(0)).text3);
        ContextMenuBuilder menu = new ContextMenuBuilder(tours);
        tours.onCreateContextMenu(menu, tours.getListView(),
                new AdapterView.AdapterContextMenuInfo(tours.getListView().getChildAt(0), 0, 0));
        // The first context-menu item is hidden on the placeholder row.
        assertFalse(menu.getItem(0).isVisible());
    }

    @Test
    public void visitWithoutPlanEndsWithAnInfo() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        ActivityController<ActivityWork> work = visit(main, 4);
        // The end-with-change button asks for an info, stores it in the visit and marks the visit
        // as changed.
        swipe(work.get().findViewById(R.id.imgButEndeChange), 350);
        ((EditText) shadowOf(dialog()).getView()).setText("Arzt informiert");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        back(main);
        CWorkItem visit = CVars.workItems.get(0);
        assertEquals("Arzt informiert", visit.Info);
        assertTrue(visit.changed);
        assertTrue(read(new File(ats, "WinDIA-NFC.ini")).contains("wi:Info:0=Arzt informiert\n"));
    }

    @Test
    public void staffServiceShowsOnlyItsOwnEndButton() throws Exception {
        ActivityController<NFCMainActivity> main = loggedIn();
        // The negative number -980 opens a staff service, where only imgButEndeOnly is visible.
        // That button still ends the visit under that number.
        main.newIntent(tag("-980"));
        idle();
        ActivityController<ActivityWork> work = next(main.get(), ActivityWork.class);
        assertEquals(View.INVISIBLE, work.get().findViewById(R.id.imgButEnde).getVisibility());
        assertEquals(View.INVISIBLE, work.get().findViewById(R.id.imgButEndeChange).getVisibility());
        assertEquals(View.VISIBLE, work.get().findViewById(R.id.imgButEndeOnly).getVisibility());
        swipe(work.get().findViewById(R.id.imgButEndeOnly), 350);
        assertEquals("-980", CVars.workItems.get(0).KundeIdx);
    }
}
