/*
 * Shows the customer list from AdapterKunden and passes the user's choice back through the shared
 * CVars fields instead of a result intent. Tapping a row copies that customer into CVars.kunde and
 * closes the screen, while the home button clears CVars.kunde and sets StateBreak. A long press
 * builds a context menu: its first item opens ActivityKundenDetails, and its next six slots are
 * filled with up to six phone numbers of the customer, relatives and doctors.
 * onContextItemSelected reads each number back out of the item title to open the dialer. The
 * options menu jumps to the first entry in a letter group, opens a name-search dialog, or asks for
 * a new customer by setting CVars.aktualState and finishing.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.ATS.NFC.CVars.stateEnum;

public class ActivityListeKunden extends ListActivity implements AdapterView.OnItemClickListener {

    private AdapterKunden adapter;
    private static final int DIALOG_SUCHE = 1;
    /**
     * Static, so it keeps the last toast shown by showInfo, and hideInfo can cancel it even from a
     * newer instance of this activity.
     */
    private static Toast toast = null;
    /**
     * Starts true and is only ever set false, at the end of onCreate; until then hideInfo does
     * nothing.
     */
    private static Boolean isStart = true;

    // Context menu
    private CKunde kunde;
    /**
     * Next free context-menu slot while phone numbers are placed; it starts at 1 because slot 0 is
     * the info entry.
     */
    private int idx;
    // End context menu


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so it stands unless onItemClick or an options item replaces it before the
        // activity finishes.
        CVars.aktualState = stateEnum.StateButtonMenuBreak;

        // show ActionBar
        try {
            // getActionBar() can return null when the window has no action bar; the resulting
            // exception lands in the catch, which falls back to a plain window title.
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(" WinDIA NFC");
            actionBar.setSubtitle(" Ihre Auswahl ...");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        catch (Exception e) {
            setTitle(" Bitte eine Auswahl treffen ...");
        }

        this.adapter = new AdapterKunden(this);
        this.setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setFastScrollEnabled(true);

        // Context menu
        registerForContextMenu(getListView());

        // When a customer is already chosen, the list is scrolled to that customer so the user
        // returns to the same place.
        if (CVars.kunde != null) {
            showKunde();
        }
        // From here on, hideInfo may cancel toasts.
        isStart = false;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {

        // The state is set before the canUseApplication check, so the caller sees StateKundenWahl
        // even when it closes without a customer.
        CVars.aktualState = stateEnum.StateKundenWahl;
        if (!CVars.canUseApplication) {
            finish();
            return;
        }
        // Clears any tour selection, so the customer picked here is the only current selection.
        CVars.TourItem = null;
        CKunde k = (CKunde) adapter.getItem(position);

        // A new CKunde is built and filled field by field instead of storing the adapter item. A
        // field added to CKunde must also be copied here, or it keeps whatever the constructor
        // gives it.
        CVars.kunde = new CKunde(k.idx);
        CVars.kunde.index = k.index;
        CVars.kunde.dsguid = k.dsguid;
        CVars.kunde.pflegernr = k.pflegernr;

        CVars.kunde.name = k.name;
        CVars.kunde.vorname = k.vorname;
        CVars.kunde.tel1 = k.tel1;
        CVars.kunde.tel2 = k.tel2;
        CVars.kunde.mobil = k.mobil;
        CVars.kunde.strasse = k.strasse;
        CVars.kunde.plzort = k.plzort;

        CVars.kunde.arzt1 = k.arzt1;
        CVars.kunde.arzt1tel = k.arzt1tel;
        CVars.kunde.arzt2 = k.arzt2;
        CVars.kunde.arzt2tel = k.arzt2tel;
        CVars.kunde.ang1 = k.ang1;
        CVars.kunde.ang1tel1 = k.ang1tel1;
        CVars.kunde.ang1tel2 = k.ang1tel2;
        CVars.kunde.ang1mobil = k.ang1mobil;
        CVars.kunde.ang2 = k.ang2;
        CVars.kunde.ang2tel1 = k.ang2tel1;
        CVars.kunde.ang2tel2 = k.ang2tel2;
        CVars.kunde.ang2mobil = k.ang2mobil;

        // Variablen mit Eintragungen
        CVars.kunde.cave = k.cave;
        CVars.kunde.allerg = k.allerg;
        CVars.kunde.bemerkung = k.bemerkung;
        CVars.kunde.diagnose = k.diagnose;
        CVars.kunde.pflegestufe = k.pflegestufe;

        // Variablen mit Kategorien und Kategorie-Werten
        CVars.kunde.gebkat1 = k.gebkat1;
        CVars.kunde.gebkat2 = k.gebkat2;
        CVars.kunde.gebkat3 = k.gebkat3;
        CVars.kunde.gebkat4 = k.gebkat4;
        CVars.kunde.gebkat5 = k.gebkat5;

        CVars.kunde.geboren = k.geboren;

        CVars.kunde.isNew = k.isNew;

        // Control returns to the caller, which reads its result from CVars.kunde and
        // CVars.aktualState.
        finish();
    }

    /**
     * Looks through CVars.Kunden by comparing the index strings and uses the first match's
     * position as the list position. If nothing matches, the list stays where it is.
     */
    private void showKunde() {
        if (CVars.kunde == null) {
            return;
        }

        for (int i = 0; i < CVars.Kunden.size(); i++) {
            if (CVars.Kunden.get(i).index.equals(CVars.kunde.index)) {
                getListView().setSelection(i);
                return;
            }
        }
    }

    /**
     * Selects the first adapter row whose name starts with the search text, ignoring case. For
     * example, "mü" matches "Müller". Names shorter than the search text are skipped, which also
     * keeps substring within bounds.
     */
    private void searchInList() {
        if (CVars.Kundensuche == null || CVars.Kundensuche.equals("")) {
            return;
        }

        CKunde item;

        for (int i = 0; i < adapter.getCount(); i++) {
            item = (CKunde) adapter.getItem(i);
            if (CVars.Kundensuche.length() <= item.name.length()) {
                if (item.name.substring(0,  CVars.Kundensuche.length()).equalsIgnoreCase(CVars.Kundensuche)) {
                    getListView().setSelection(i);
                    return;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Any toast still on screen is cancelled before the dialog appears.
        hideInfo();
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // showDialog keeps the dialog after the first call, so this builder runs once per id and
        // the text field keeps the previous entry when the dialog is reopened.
        switch (id) {

            case DIALOG_SUCHE: {

                alert.setTitle("   Namenssuche ...");
                alert.setIcon(R.drawable.ic_action_search);

                // Eingabefeld als View für den Dialog festlegen
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint(" bitte Anfangsbuchstabe ...");
                input.setText("");
                input.setMaxLines(1);
                input.setSingleLine();
                alert.setView(input);


                // Cancelling clears the search text, so searchInList returns early on its next
                // call.
                alert.setNegativeButton(R.string.btnAbbrechen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Abbrechen-Button
                        CVars.Kundensuche = null;
                    }
                });

                // OK stores the trimmed entry and searches right away; an empty entry leaves the
                // selection unchanged.
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK-Button
                        CVars.Kundensuche = input.getText().toString().trim(); // Triggerbegriff wird ermittelt
                        searchInList();
                    }
                });

                return alert.create();
            }
        }
        // Ids other than DIALOG_SUCHE go to the default handling.
        return super.onCreateDialog(id);
    }

    //---------------------------------------------------------------------------------------------
    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menubuttons, menu);

        // The cast holds because only the list view is registered for context menus in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The pressed row is kept in a field, because onContextItemSelected needs it later and
        // only receives the MenuItem.
        this.kunde = (CKunde) adapter.getItem(info.position);
        menu.setHeaderIcon(R.drawable.info);

        // Rows with idx from -9999 to 0 get a menu with the app name as header. Its first item is
        // relabelled and is enabled only when index parses to a positive number. Slots 1 to 6 are
        // hidden, and the catch tolerates a menu with fewer items.
        if (this.kunde.idx <= 0 && this.kunde.idx > -10000) {
            menu.setHeaderTitle("  " + getString(R.string.app_name) + " ...");
            MenuItem mi1 = menu.getItem(0);
            mi1.setTitle(" Keine Info zur Auswahl");
            mi1.setEnabled(Integer.parseInt(this.kunde.index) > 0);
            for (int i = 1; i < 7; i++)
                try {
                    menu.getItem(i).setVisible(false);
                } catch (Exception e) {
                }
            return;
        }

        menu.setHeaderTitle(this.kunde.NameVorname());
        MenuItem mi1 = menu.getItem(0);
        mi1.setTitle(" " + getString(R.string.ctmKundeInfo));

        // The info entry is enabled for a positive index or one of -10000 and below. For example,
        // "-10003" enables it and "0" disables it.
        Integer val = Integer.parseInt(this.kunde.index);
        mi1.setEnabled(val > 0 || val <= -10000);

        MenuItem mis;

        // Rufnummern des Kunden und der Angehörigen anzeigen
        this.idx = 1;
        // Non-empty numbers take the next slot at idx in a fixed order: customer tel1, tel2,
        // mobil, then relatives and doctors. For example, tel1, mobil and ang1tel1 fill slots 1 to
        // 3, which leaves idx at 4, and slots 4 to 6 are hidden at the end.
        if (this.kunde.tel1 != null && !this.kunde.tel1.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" " + getString(R.string.ctmKundeTel) + "  " + this.kunde.tel1);
            mis.setVisible(true);
            idx += 1;
        }
        if (this.kunde.tel2 != null && !this.kunde.tel2.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" " + getString(R.string.ctmKundeTel) + "  " + this.kunde.tel2);
            mis.setVisible(true);
            idx += 1;
        }
        if (this.kunde.mobil != null && !this.kunde.mobil.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" " + getString(R.string.ctmKundeTel) + "  " + this.kunde.mobil);
            mis.setVisible(true);
            idx += 1;
        }

        if (this.kunde.ang1tel1 != null && !this.kunde.ang1tel1.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Angeh.1 :  " + this.kunde.ang1tel1);
            mis.setVisible(true);
            idx += 1;
        }
        if (this.kunde.ang2tel1 != null && !this.kunde.ang2tel1.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Angeh.2 :  " + this.kunde.ang2tel1);
            mis.setVisible(true);
            idx += 1;
            // From the fifth number on, a fill can bring idx to 7. That means all six slots are
            // used, so later numbers are dropped and the hiding loop is skipped.
            if (idx > 6) return;
        }

        if (this.kunde.ang1tel2 != null && !this.kunde.ang1tel2.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Angeh.1 :  " + this.kunde.ang1tel2);
            mis.setVisible(true);
            idx += 1;
            if (idx > 6) return;
        }
        if (this.kunde.ang2tel2 != null && !this.kunde.ang2tel2.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Angeh.2 :  " + this.kunde.ang2tel2);
            mis.setVisible(true);
            idx += 1;
            if (idx > 6) return;
        }

        if (this.kunde.ang1mobil != null && !this.kunde.ang1mobil.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Angeh.1 :  " + this.kunde.ang1mobil);
            mis.setVisible(true);
            idx += 1;
            if (idx > 6) return;
        }

        if (this.kunde.ang2mobil != null && !this.kunde.ang2mobil.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Angeh.2 :  " + this.kunde.ang2mobil);
            mis.setVisible(true);
            idx += 1;
            if (idx > 6) return;
        }

        if (this.kunde.arzt1tel != null && !this.kunde.arzt1tel.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Tel. Arzt :  " + this.kunde.arzt1tel);
            mis.setVisible(true);
            idx += 1;
            if (idx > 6) return;
        }

        if (this.kunde.arzt2tel != null && !this.kunde.arzt2tel.equals("")) {
            mis = menu.getItem(idx);
            mis.setTitle(" Tel. Arzt :  " + this.kunde.arzt2tel);
            mis.setVisible(true);
            idx += 1;
            if (idx > 6) return;
        }

        // Rest folglich unsichtbar machen
        for (int i = idx; i < 7; i++) {
            // Hides the slots that no number filled, from idx up to 6.
            mis = menu.getItem(i);
            mis.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The title is read first, because for the phone slots the number is recovered from the
        // label text.
        String strItemLbl = item.getTitle().toString();
        hideInfo();

        switch (item.getItemId()) {

            case R.id.item1: {
                Intent intent = new Intent(ActivityListeKunden.this, ActivityKundenDetails.class);
                // The adapter item itself becomes CVars.kunde here, unlike the field-by-field copy
                // in onItemClick.
                CVars.kunde = this.kunde;
                startActivity(intent);
                return true;
            }
            case R.id.item2:
            case R.id.item3:
            case R.id.item4:
            case R.id.item5:
            case R.id.item6:
            case R.id.item7: {
                // Labels with no colon, or a colon only as the first character, do nothing but
                // still count as handled.
                if (strItemLbl.indexOf(":") <= 0) return true;

                // Keeps everything from the colon on, then strips separators. For example, ":  (01
                // 23) 45-6" becomes "0123456".
                String strTelefon = strItemLbl.substring(strItemLbl.indexOf(":"));

                strTelefon = strTelefon.replace("/", "");
                strTelefon = strTelefon.replace(" ", "");
                strTelefon = strTelefon.replace("(", "");
                strTelefon = strTelefon.replace(")", "");
                strTelefon = strTelefon.replace("-", "");
                strTelefon = strTelefon.replace(":", "");
                strTelefon = strTelefon.trim();

                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // Without an ICC card, a toast is shown instead. Otherwise ACTION_DIAL only opens
                // the dialer with the number filled in and does not place the call.
                if (!telephonyManager.hasIccCard()) {
                    showInfo(getString(R.string.noTelephony));
                    return false;
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + strTelefon));
                    startActivity(callIntent);
                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);

    }
    // End Context menu
    //---------------------------------------------------------------------------------------------

    private void showInfo(String tmpStr) {
        // "||" in a message becomes a line break; the toast is stored so that hideInfo can cancel
        // it.
        tmpStr = tmpStr.replace("||", "\n");
        toast = Toast.makeText(getApplicationContext(), tmpStr, Toast.LENGTH_LONG);
        toast.show();
    }

    private void hideInfo() {
        // Skipped while isStart is true, so nothing is cancelled during the first onCreate.
        if (isStart) return;
        if (toast != null) toast.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_kunden, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onMenuOpened(int featureID, Menu menu) {

        return super.onMenuOpened(featureID, menu);
    }

    /**
     * Selects the first customer row whose NameVorname starts with any of the four prefixes,
     * matching case. Rows that are not customers and rows named "Kunde" are skipped. Returns
     * whether a row was found; the callers ignore the result.
     */
    private Boolean findFirstItem(String t1, String t2, String t3, String t4) {

        CKunde item;
        for (int i = 0; i < adapter.getCount(); i++) {
            item = (CKunde) adapter.getItem(i);
            if (item.isKunde && !"Kunde".equals(item.name)) {
                if (item.NameVorname().startsWith(t1) || item.NameVorname().startsWith(t2) ||
                    item.NameVorname().startsWith(t3) || item.NameVorname().startsWith(t4)) {

                    getListView().setSelection(i);
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home clears any chosen customer and sets StateBreak, so the caller sees a cancelled
            // selection.
            case android.R.id.home: {
                if (CVars.kunde != null) {
                    CVars.kunde = null;
                }
                CVars.aktualState = stateEnum.StateBreak;
                finish();
                return true;
            }

            case R.id.subku21: {
                // Each letter group jumps to the first matching customer; if none matches, the
                // list stays unchanged.
                findFirstItem("A", "B", "C", "D");
                return true;
            }
            case R.id.subku22: {
                findFirstItem("E", "F", "G", "H");
                return true;
            }
            case R.id.subku23: {
                findFirstItem("I", "J", "K", "L");
                return true;
            }
            case R.id.subku24: {
                findFirstItem("M", "N", "O", "P");
                return true;
            }
            case R.id.subku25: {
                findFirstItem("Q", "R", "S", "T");
                return true;
            }
            case R.id.subku26: {
                findFirstItem("U", "V", "W", "Z");
                return true;
            }

            case R.id.action_search: {
                showDialog(DIALOG_SUCHE);
                return true;
            }

            // This options item1 is separate from the context-menu item1. It sets the state that
            // asks the caller for a new customer and then closes.
            case R.id.item1: {  //  --- NEUE Kunden/Klient anlegen ---
                CVars.aktualState = stateEnum.StateInputNewKunde;
                finish();
                return false;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
