/*
 * Shows the same service list as ActivityListeLeistungen, with the same state-based title, but
 * only for viewing. Tapping any row closes the screen without changing any shared state.
 */
package com.ATS.NFC;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ATS.NFC.CVars.stateEnum;

public class ActivityListeLstgsOnlyView extends ListActivity implements AdapterView.OnItemClickListener {

    private AdapterLeistungen adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The title follows CVars.aktualState, just as in ActivityListeLeistungen.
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

    public void onItemClick(AdapterView<?> av, View v, int position, long arg3) { // Nur ansehen

        finish();
    }
}
