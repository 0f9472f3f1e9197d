/*
 * Lists the services from AdapterLeistungen with a title that depends on CVars.aktualState, and
 * handles a tap according to that state. In StateWorkingDelLstg, the tapped service is removed
 * from CVars.tmpWorkLstgs. In StateWorking, its name is added to the clipboard text. In every case
 * the screen then closes.
 */
package com.ATS.NFC;

import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ATS.NFC.CVars.stateEnum;

public class ActivityListeLeistungen extends ListActivity implements AdapterView.OnItemClickListener {

    private AdapterLeistungen adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The title depends on the state the caller set before starting this activity.
        if (CVars.aktualState == stateEnum.StateWorkingViewListeLstgs)
            setTitle("Geplanter Einsatz");
        else if (CVars.aktualState == stateEnum.StateWorkingDelLstg)
            setTitle("Leistung löschen ...");
        else
            setTitle("Liste der Leistungen");

        this.adapter = new AdapterLeistungen(this);
        this.setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
	}

    public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {

        CGebKatLeistung lstg = (CGebKatLeistung) this.adapter.getItem(position);

        // Leistung aus der geplanten Liste löschen
        if (CVars.aktualState == stateEnum.StateWorkingDelLstg && Integer.parseInt(lstg.lstgID) > 0) {

            // Only rows whose lstgID parses above 0 are handled. lstgID and bezeichnung are
            // compared by reference (==). The loop breaks right after the first removal, so the
            // for-each iterator is not advanced after the list has changed.
            for (CGebKatLeistung tmplstg : CVars.tmpWorkLstgs) {
                if (tmplstg.lstgID == lstg.lstgID && tmplstg.bezeichnung == lstg.bezeichnung) {
                    CVars.tmpWorkLstgs.remove(tmplstg);
                    break;
                }
            }
            finish();
            return;
        }

        // Leistung in das Notiz-Feld übertragen (Zwischenablage)
        if (CVars.aktualState == stateEnum.StateWorking && Integer.parseInt(lstg.lstgID) > 0) {
            try {
                // This runs only when CTools.getVersionMajor() reports 4 or more.
                if (CTools.getVersionMajor() >= 4) {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null) {

                        // Adds the service name to the existing clip text with ", " unless it is
                        // already there. For example, "Waschen" plus "Duschen" gives "Waschen,
                        // Duschen", and tapping "Duschen" again leaves it unchanged.
                        String txt = clip.getItemAt(0).getText().toString();

                        if (txt.equals("")) {
                            clipboard.setText(lstg.bezeichnung);
                        } else {
                            // Prüfen, ob der zusätzliche Leistungstext bereits enthalten ist
                            if (txt.indexOf(lstg.bezeichnung) != -1) {
                                ;   // bereits vorhanden
                            } else {
                                clipboard.setText(txt + ", " + lstg.bezeichnung);
                            }
                        }
                    } else {
                        clipboard.setText(lstg.bezeichnung);
                    }
                }
            }
            catch (Exception e) {
            // Clipboard failures are only printed; the screen still closes below.
            e.printStackTrace();
            }
        }
        finish();
    }
}
