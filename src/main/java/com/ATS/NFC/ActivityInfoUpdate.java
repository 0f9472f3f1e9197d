/*
 * Shows the software update notice held in CVars.updateInfo, together with the installed version
 * taken from the program version string by CTools.getVersionFormStamp. The update button sets the
 * shared state to StateStartSoftwareUpdate and closes the activity, so the update request is left
 * in CVars.aktualState for other code to act on. Home in the action bar closes the activity
 * without changing the state. checkMobilityLAN maps the telephony network type to a label.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityInfoUpdate extends Activity {

	Boolean refreshStammFiles = false;
	private TextView tv;
	private TextView version;
	private Button btn;
	private ConnectivityManager myConnManager = null;


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.infoupdate);
        
		// getActionBar returns null when the window has no action bar; the exception is caught and
		// the window title is used instead.
		try {
			ActionBar ab = getActionBar();
			ab.setTitle(" WinDIA NFC");
			ab.setSubtitle(" Softwareaktualisierung");
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.show();
		}
		catch (Exception ec)
		{
			this.setTitle(" WinDIA NFC - Softwareupdate");
		}
		
		tv = (TextView) this.findViewById(R.id.tvUpdate);
		tv.setText(CVars.updateInfo);
		
		version = (TextView) this.findViewById(R.id.lblVersion);
		
		String appVersion = CTools.getVersionFormStamp(this.getText(R.string.infoProgrammVersion).toString());
		// lblVersion is a format string that takes the version as its argument, and "aktuelle " is
		// put in front of it.
		version.setText("aktuelle " + getString(R.string.lblVersion, appVersion));
		version.invalidate();
		
		btn = (Button) this.findViewById(R.id.btnUpdate);
		btn.setOnClickListener( new View.OnClickListener() 
									{
										@Override
										public void onClick(View v) 
										{
											// The state is set before finish, so anything that
											// reads CVars.aktualState after this activity closes
											// sees the update request.
											CVars.aktualState = CVars.stateEnum.StateStartSoftwareUpdate;
											finish();
										}
									}); 
    }    
    
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
       // Unlike the info activities, the back key changes no state, so leaving this way keeps the
       // shared state as it was.
       return  super.onKeyDown(keyCode, event);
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


	/**
	 * Returns "" if getting the connectivity service throws or the network type is not listed; for
	 * example, NETWORK_TYPE_LTE gives "LTE".
	 */
	public String checkMobilityLAN()
	{
		myConnManager = null;
		
		try
		{
			myConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		catch(Exception ec)
		{
			return "";
		}
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        switch (networkType) 
        {
        case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
        case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
        case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
        case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "iDen";
        }
        
        return "";
	}

	
}
