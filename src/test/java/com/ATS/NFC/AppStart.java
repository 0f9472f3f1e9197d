/*
 * Launches the main activity as Android would, prints the visible texts of the screen along with
 * any dialog and toast, and renders the window into target/screen.png. When the server property is
 * set and a dialog is showing after launch, it confirms that dialog and opens the options screen
 * from the activities main started. It unlocks and fills the options fields, sends Back so options
 * finish, and hands their result to main before printing the screen again. Password fields are
 * printed as a placeholder, never as their text.
 */
package com.ATS.NFC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does (README: "Start the app"), prints what the screen shows and
 * saves target/screen.png. Not part of the test run (surefire takes *Test classes only).
 * With -Dserver=ADDRESS -Dcrypt=PASSWORD it then points the app at that web service the app's own
 * way: the connection dialog leads to Options, whose fields are unlocked and filled.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityController<NFCMainActivity> main = launch();
        show(main.get());
        String server = System.getProperty("server");
        if (server != null && ShadowDialog.getLatestDialog() != null) {
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            Intent opened = shadowOf(main.get()).peekNextStartedActivity();
            ActivityOptionen options = next(main.get(), ActivityOptionen.class).get();
            // In options, item5 enables the locked fields; MainMenuTest checks this for the folder
            // field.
            menu(options, R.id.item5);
            ((EditText) options.findViewById(R.id.editIISAddress)).setText(server);
            ((EditText) options.findViewById(R.id.editCryptCode)).setText(System.getProperty("crypt", ""));
            show(options);
            // Back is what makes options store the values and finish with a result code.
            options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Robolectric does not pass results back by itself, so the result code and intent of
            // options are delivered to main by hand.
            shadowOf(main.get()).receiveResult(opened, shadowOf(options).getResultCode(),
                    shadowOf(options).getResultIntent());
            back(main);
            show(main.get());
        }
        File png = new File("target/screen.png");
        View window = main.get().getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which includes the action bar;
        // native graphics mode makes draw() produce real pixels.
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void show(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName() + ": " + a.getActionBar().getTitle()
                + " / " + a.getActionBar().getSubtitle());
        texts(a.getWindow().getDecorView());
        // instanceof is false for null and for dialogs of other kinds, so dialog() never casts the
        // wrong type here.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing())
            System.out.println("[dialog] " + shadowOf(dialog()).getTitle() + ": " + message(dialog()));
        // The latest toast of the whole run is read, so a toast shown before the first show() is
        // printed again on the second.
        if (toast() != null)
            System.out.println("[toast] " + toast());
    }

    /**
     * Walks the view tree depth first; an invisible or gone view hides its whole subtree.
     */
    private static void texts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + (((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "(Passwort)" : ((TextView) v).getText()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i));
    }
}
