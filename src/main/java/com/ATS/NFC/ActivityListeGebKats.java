/*
 * Shows the list of service catalogue entries from AdapterGebKatLstgs. Tapping an entry adds it to
 * the shared CVars.tmpWorkLstgs and closes the list, so each tap adds one service for other code
 * to read.
 */
package com.ATS.NFC;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

public class ActivityListeGebKats  extends ListActivity implements AdapterView.OnItemClickListener
{
	
private AdapterGebKatLstgs		adapter;



	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
		this.setTitle("Liste der Leistungen");
    	adapter = new AdapterGebKatLstgs(this);

    	this.setListAdapter(adapter);
    	this.getListView().setOnItemClickListener(this);
    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		CGebKatLeistung lst = (CGebKatLeistung) adapter.getItem(position);
		CVars.tmpWorkLstgs.add(lst);
		finish();
	}
        	
}
