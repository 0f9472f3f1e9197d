package com.ATS.NFC;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Window;
import android.widget.AdapterView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.WebService;

/**
 * The device the app expects (storage mounted, permissions granted as at install, NFC, a SIM),
 * the app's static state as at a fresh process start, and the user's gestures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimCard.class)
public abstract class AppTest {
    /** The app keeps its state in static fields: each test starts it as a new process would. */
    private static final Class<?>[] STATEFUL = {CVars.class, CTools.class, NFCMainActivity.class,
            ActivityListeKunden.class, ActivityListeTouren.class, ActivityWork.class,
            ActivityFileContent.class};
    private static Map<Field, Object> fresh;

    protected Application app;
    protected File ats;
    protected Path serverData;
    private WebService server;
    private HttpServer slow;

    @Before
    public void device() throws Exception {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SimCard.present = true;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ats = new File(Environment.getExternalStorageDirectory(), "ATS");
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
        if (slow != null)
            slow.stop(0);
    }

    private static void freshProcess() throws IllegalAccessException {
        if (fresh == null) {
            fresh = new HashMap<>();
            for (Class<?> c : STATEFUL)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        fresh.put(f, f.get(null));
                    }
        }
        for (Map.Entry<Field, Object> e : fresh.entrySet())
            e.getKey().set(null, e.getValue());
    }

    /** Starts the web service stand-in on a copy of its data folder (stubs/data). */
    protected void startServer() throws IOException {
        serverData = Files.createTempDirectory("wws");
        try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, serverData.resolve(p.getFileName()));
        }
        server = new WebService(serverData, 62022).start();
    }

    /** A web service that answers every request with the text once the latch opens (at most 5 s). */
    protected void slowServer(CountDownLatch open, String text) throws IOException {
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 62022), 0);
        slow.createContext("/wws.asmx/", ex -> {
            try {
                open.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] answer = ("<?xml version=\"1.0\"?><string xmlns=\"http://tempuri.org/\">" + text + "</string>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        slow.start();
    }

    /** From here on AsyncTasks run on a thread of their own, as on a device. */
    protected static ExecutorService tasksInBackground() {
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    /** Waits until the background tasks have ended, then lets the main looper run. */
    protected static void await(ExecutorService tasks) throws InterruptedException {
        tasks.shutdown();
        tasks.awaitTermination(10, TimeUnit.SECONDS);
        idle();
    }

    /** Writes a file into the app's data folder. */
    protected void file(String name, String content) throws IOException {
        ats.mkdirs();
        Files.write(new File(ats, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The server files of stubs/data on the phone, as after a download. */
    protected void serverFilesOnPhone() throws IOException {
        for (String name : new String[] {"pati.dia", "pfleger.dia", "gebmalst.dia", "patibem.dia",
                "patidia.dia", "pativer.dia", "gebkat.dia", "mandtel.dia", "mandant.ini"})
            file(name, read(new File("stubs/data", name)));
    }

    /** The settings file as the app writes it, with the last user (staff number or -1). */
    protected void settings(String lastUser, String address, String cryptCode) throws Exception {
        CTools.getExternalStorage();
        CVars.iisAddress = address;
        CVars.sCryptCode = cryptCode;
        CTools.writeSetsToIni();
        File ini = new File(ats, "WinDIA-NFC.ini");
        String text = read(ini).replace("LastUser=-1", "LastUser=" + lastUser);
        freshProcess();
        file("WinDIA-NFC.ini", text);
    }

    /** Staff member 1 (Anna Berger) logged in with her password, server 127.0.0.1. */
    protected ActivityController<NFCMainActivity> loggedIn() throws Exception {
        return loggedIn("geheim", "");
    }

    /** Logged in, with the given crypt password and more lines in the settings file. */
    protected ActivityController<NFCMainActivity> loggedIn(String cryptCode, String iniLines) throws Exception {
        return loggedIn("127.0.0.1", cryptCode, iniLines);
    }

    /** Logged in, with the given server address. */
    protected ActivityController<NFCMainActivity> loggedIn(String address, String cryptCode, String iniLines) throws Exception {
        serverFilesOnPhone();
        settings("1", address, cryptCode);
        file("WinDIA-NFC.ini", read(new File(ats, "WinDIA-NFC.ini")) + iniLines);
        ActivityController<NFCMainActivity> main = launch();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ActivityController<ActivityLogin> login = next(main.get(), ActivityLogin.class);
        ((EditText) login.get().findViewById(R.id.pwd)).setText("geheim");
        login.get().findViewById(R.id.btnAnmelden).performClick();
        back(main);
        return main;
    }

    /** Picks the customer list row (3 Adler, 4 Brandt, 5 Zimmer); the main screen returns. */
    protected void pickCustomer(ActivityController<NFCMainActivity> main, int row) {
        menu(main.get(), R.id.item2);
        tap(next(main.get(), ActivityListeKunden.class).get().getListView(), row);
        back(main);
    }

    /** Swipes the main screen's start button to the right, which opens the visit. */
    protected ActivityController<ActivityWork> startVisit(ActivityController<NFCMainActivity> main) {
        swipe(main.get().findViewById(R.id.imgStartWork), 350);
        return next(main.get(), ActivityWork.class);
    }

    /** Fills the new-customer form: name, first name, insurance no., street, town, born, care level. */
    protected static void fill(ActivityNewPati form, String... values) {
        int[] ids = {R.id.tbxNachName, R.id.tbxVorName, R.id.tbxIdNumber, R.id.tbxStreet,
                R.id.tbxPlzOrt, R.id.tbxGeboren, R.id.tbxPst};
        for (int i = 0; i < ids.length; i++)
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }

    /** The activity comes to the front again, as when the one it started finishes. */
    protected static void back(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
        idle();
    }

    /** A tour plan for staff member 1, dated today. */
    protected void tourPlanToday() throws IOException {
        String today = CTools.actualDate();
        file("0001.dia", read(new File("stubs/data/0001.dia")).replace("17.12.2026", today));
    }

    /** Android's start of the launcher activity. */
    protected ActivityController<NFCMainActivity> launch() {
        ActivityController<NFCMainActivity> c = Robolectric.buildActivity(NFCMainActivity.class)
                .create().start().resume().visible();
        idle();
        return c;
    }

    /** Lets the main looper run; background tasks (AsyncTask) run as they are started. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Opens the activity that a previous one started, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // an activity started from a worker thread may come a little later
        for (int n = 0; i == null && n < 100; n++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            idle();
            i = shadowOf(from).getNextStartedActivity();
        }
        while (i != null && (i.getComponent() == null
                || !i.getComponent().getClassName().equals(type.getName())))
            i = shadowOf(from).getNextStartedActivity();
        if (i == null)
            throw new AssertionError(type.getSimpleName() + " was not started");
        ActivityController<T> c = Robolectric.buildActivity(type, i).create().start().resume().visible();
        idle();
        return c;
    }

    protected static boolean menu(Activity a, int id) {
        boolean r = a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return r;
    }

    /** A swipe to the right over the given distance. */
    protected static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20 + dx, 20, 0));
        idle();
    }

    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    protected static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    protected static String dialIntent(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && !Intent.ACTION_DIAL.equals(i.getAction()))
            i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    /** An NFC tag whose NDEF text record holds the given text, as Android delivers it. */
    protected static Intent tag(String text) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("de", text)));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** A long press on a list row, then the context menu item at the given position. */
    protected static boolean context(Activity a, ListView list, int row, int item) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
        boolean r = a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(item));
        idle();
        return r;
    }
}
