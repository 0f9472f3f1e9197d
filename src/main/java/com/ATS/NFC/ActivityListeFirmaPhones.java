/*
 * Lists company phone numbers from AdapterFirmaPhone. Tapping an entry cleans the number and opens
 * the dialer if a SIM card is present; otherwise it shows the noTelephony message. If the list is
 * opened while the state is StateUserWahlPhone, a context menu is registered on it. Home sets the
 * state to StateWaiting when a user is logged in and that selection state is active, otherwise to
 * StateAnmeldungBreaking, and then closes the activity.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class ActivityListeFirmaPhones extends ListActivity implements AdapterView.OnItemClickListener
{
	private AdapterFirmaPhone		adapter;
	CFirmaPhone		ma;
	
	private static Toast 	toast;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    	super.onCreate(savedInstanceState);

    		String capt = " " + this.getString(R.string.btnFirmaTel);

	    	try
	    	{
				ActionBar ab = getActionBar();
				ab.setTitle(" WinDIA NFC");
				ab.setSubtitle(capt);
				ab.setHomeButtonEnabled(true);
				ab.setDisplayHomeAsUpEnabled(true);
				ab.show();
	    	}
	    	catch(Exception ec)
	    	{
	    		this.setTitle(capt);
	    	}

	    	adapter = new AdapterFirmaPhone(this);
	    	this.setListAdapter(adapter);
	    	this.getListView().setOnItemClickListener(this);
	    	
	    	if (CVars.aktualState == CVars.stateEnum.StateUserWahlPhone)
	    			this.registerForContextMenu(this.getListView());
	}

	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
       return  super.onKeyDown(keyCode, event);
    } 
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		try
		{
			this.hideInfo();
			CFirmaPhone firmaPhone = (CFirmaPhone) adapter.getItem(position);
			// Example: "0316/12-34 56" becomes "0316123456"; trim then removes any other leading
			// or trailing whitespace.
			String ss = firmaPhone.telefon.replace("-", "").replace("/", "").replace(":", "").replace(" ", "").trim();
	  		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
	  		// The SIM card is checked again on every tap, not only once when the list opens.
	  		boolean couldAnruf = telMgr.hasIccCard();
			if (couldAnruf)
			{
		            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ss));
		            startActivity(callIntent); 
			}
			else
				this.showInfo(this.getString(R.string.noTelephony));
		}
		catch (Exception ex)
		{}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) 
    {
    	switch(mi.getItemId()) 
    	{
    	    case android.R.id.home: // app icon in action bar clicked; goto parent activity.
    	    			// Going back from a phone selection with a logged-in user returns to
    	    			// waiting; any other case is treated as a cancelled login.
    	    			if (CVars.user != null && CVars.aktualState == CVars.stateEnum.StateUserWahlPhone)
    	    				// zurück ohne Auswahl
    	    				CVars.aktualState = CVars.stateEnum.StateWaiting;
    	    			else
    				        CVars.aktualState = CVars.stateEnum.StateAnmeldungBreaking;
					    finish();
    				    return true;
     }
        
    	 return super.onContextItemSelected(mi);
    } 
	
	// ----- gemeinsame Nebenmethoden

	private void showInfo(String stInfo)
	{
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
