/*
 * Lists the current customer's detail entries through AdapterInfoItem and reacts to taps according
 * to the entry type. Tapping the birthday entry shows the age in a toast, but only if the entry
 * title contains today's day and month. Tapping any of the three phone types strips spaces, dashes
 * and brackets from the number and opens the dialer with it. Other types do nothing. onCreate also
 * stores in CVars.canCall whether a SIM card is present.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class ActivityKundenDetails extends ListActivity implements AdapterView.OnItemClickListener
{
	
private AdapterInfoItem		adapter;
private static Toast 	toast;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	
		try
		{
			ActionBar ab = getActionBar();
			ab.setTitle(" WinDIA NFC");
			ab.setSubtitle(" Informationen zu ...");
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.show();
		}
		catch(Exception ec)
		{
	    	this.setTitle(R.string.titKundeninfo);
		}
		
    	adapter = new AdapterInfoItem(this);
    	this.setListAdapter(adapter);
    	this.getListView().setOnItemClickListener(this);

    	// ist iCard vorhanden?
  		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
  		// hasIccCard reports whether a SIM card is inserted; the result is kept in shared state
  		// for other code.
  		CVars.canCall = telMgr.hasIccCard();
    }

    
	@Override
    public boolean onOptionsItemSelected(MenuItem mi) 
	{
    	switch(mi.getItemId()) 
    	{
    	    case android.R.id.home: // app icon in action bar clicked; goto parent activity.
    	    			finish();
    	    			return true;
      }
        
      return super.onContextItemSelected(mi);
      
    }       

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		String anzeige = "";
		CInfoItem itm = (CInfoItem) adapter.getItem(position);
		String ss = itm.info;
		
		// Info ist weg
		this.hideInfo();

		// Action Details
		switch(itm.viewtype)
		{
		case TypeGeburtstag:
				if (itm.title.indexOf(CTools.actualDayAndMonth()) > -1)
				{
					// Reads CVars.kunde.geboren, so the current customer must be set before this
					// list is used.
					anzeige = this.getString(R.string.infoBirthdayOn, CTools.getAlter(CVars.kunde.geboren));
					this.showInfo(anzeige);
				}
				return;
		case TypeTelefon:
				// Example: "(0316) 12-3456" loses its spaces, dash and brackets and becomes
				// "0316123456".
				ss = ss.replace(" ", "");
				ss = ss.replace("-", "");
				ss = ss.replace("(", "");
				ss = ss.replace(")", "");
			break;
		case TypeTelefonArzt:
			ss = ss.replace(" ", "");
			ss = ss.replace("-", "");
			ss = ss.replace("(", "");
			ss = ss.replace(")", "");
			break;
		case TypeTelefonFamily:
			ss = ss.replace(" ", "");
			ss = ss.replace("-", "");
			ss = ss.replace("(", "");
			ss = ss.replace(")", "");
			break;
		default: return;
		}

		try
		{
            // ACTION_DIAL only fills the number into the dialer and does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + ss));
            startActivity(callIntent); 
		}
		catch(Exception ex)
		{
			// If no app can handle the dial request, the exception text is shown as a toast.
			this.showInfo(ex.toString());
		}
	}

	
	// ----- gemeinsame Nebenmethoden

	private void showInfo(String stInfo)
	{
		// "||" in a message marks a line break in the toast.
		String strToast = stInfo.replace("||", "\n");
        toast = Toast.makeText(getApplicationContext(), strToast, Toast.LENGTH_LONG);
        toast.show();
	}
	
	private void hideInfo()
	{
        if (toast != null)
    		toast.cancel();
	} 
	
}
