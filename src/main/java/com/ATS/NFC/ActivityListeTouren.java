/*
 * Shows the day's tour list (Einsätze) and lets the user pick one, look up the customer or dial a
 * customer's number, switch the displayed day, or pull a new plan from the server. Tapping a row
 * copies its data into the static CVars.TourItem, finds the matching customer for CVars.kunde, and
 * closes the screen. A long press fills a fixed context menu with customer info and phone numbers.
 * The options menu lists five days that set CVars.TourDatum, plus a refresh submenu enabled by the
 * current WLAN or mobile connection. Every result is passed on through static CVars fields.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

public class ActivityListeTouren extends ListActivity implements OnItemClickListener {
	private AdapterTouren adapter;
	/**
	 * Row under the most recent long press, set in onCreateContextMenu.
	 */
	private CTourItem ti;
	/**
	 * Next free slot in the context menu; slots from idx up to 6 are hidden once the numbers are
	 * filled in.
	 */
	private int idx;
	ConnectivityManager myConnManager = null;
	static private Toast toast;
	/**
	 * Static and true until initAdapter first runs, so createMainMenu leaves the inflated menu
	 * untouched when called before that; it then stays false for the rest of the process.
	 */
	static private Boolean isStart=true;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CVars.aktualState=CVars.stateEnum.StateButtonMenuBreak;
		try { 
			// If there is no action bar, the calls on it throw and the catch sets the window title
			// instead.
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(" WinDIA NFC");
			actionBar.setSubtitle(" Einsatzliste");
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		 } catch (Exception e)
		 { this.setTitle(" Einsatzliste ..."); }
		
		initAdapter();
	}
	
	

	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK: {
					// Back resets the displayed day to today and still passes the key on, so the
					// activity closes as usual.
					CVars.TourDatum=CTools.actualDate(); 
            	break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }	
	
	
	
	/**
	 * Builds a new adapter on every call; onOptionsItemSelected and refreshTouren call it after
	 * changing CVars.TourDatum so the list reloads.
	 */
	private void initAdapter() {
		adapter = new AdapterTouren(this);
		setListAdapter(adapter);
		ListView lv=this.getListView();
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(true);
		this.registerForContextMenu(this.getListView()); 
		 // From here on createMainMenu customizes the options menu.
		 isStart=false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		CVars.aktualState=CVars.stateEnum.StateKundenWahl;
		// If the application may not be used, the screen closes without selecting anything.
		if(!CVars.canUseApplication) 	{ this.finish(); return; }
		CTourItem item = (CTourItem) adapter.getItem(position);
		// Rows with an empty ID, an ID of 0 or marked done can't be selected; the empty check
		// comes first so parseInt never gets an empty string.
		if (item.ID.equals("")) 										{ return; }
		if (Integer.parseInt(item.ID) == 0) 							{ return; }
		if (item.erledigt) 												{ return; }
		String datum = CTools.actualDate();
		// Only rows whose date equals today's date string can be picked; other days are view-only.
		if (!item.datum.equals(datum)) {
			showInfo("Es können nur Einsätze des aktuellen Tages bearbeitet werden.");
			return;
		}
	
		CVars.tmpWorkLstgs=null;
		// The row is copied field by field into a new item rather than kept by reference.
		CVars.TourItem = new CTourItem(item.idx, item.view);
		CVars.TourItem.ID = item.ID; 
		CVars.TourItem.datum = item.datum; 
		CVars.TourItem.lstgs = item.lstgs; 
		CVars.TourItem.info = item.info;
		CVars.TourItem.schluessel = item.schluessel;
		CVars.TourItem.text1 = item.text1; 
		CVars.TourItem.text2 = item.text2; 
		CVars.TourItem.text3 = item.text3;
		CVars.TourItem.EpGUID = item.EpGUID;
		// Positive IDs are looked up in CVars.Kunden and negative ones in CVars.MaLstgs; if
		// nothing matches, CVars.kunde keeps its previous value.
		if (Integer.parseInt(item.ID)>0) {             // Normaler Einsatz
			for (CKunde kd : CVars.Kunden) {
				if (kd.index.equals(item.ID)) {
					CVars.kunde = kd;
					break;
				}
			}
		} else {
			for (CKunde kd : CVars.MaLstgs) {			// Leistungsabrechnung ohne Einsatz/Patient
				if (kd.index.equals(item.ID)) {
					CVars.kunde = kd;
					break;
				}
			}				
		}
		this.finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenuInfo menuInfo) {
	    MenuInflater inflater = getMenuInflater();
	    // The inflated layout is taken to hold seven items: slot 0 for customer info (item1) and
	    // slots 1 to 6 for phone numbers (item2 to item7).
	    inflater.inflate(R.menu.menubuttons, menu);
 
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    	ti = (CTourItem) adapter.getItem(info.position);          
    	if (ti.info != null && !ti.info.equals("")) {
    		CVars.TourInfo = ti.info;
    	}
				// Stays 0 when no customer is found, so the loop below then hides all seven slots,
				// the info entry included.
				idx=0;
		    	CKunde kd = ti.ID.equals("") ? null : CVars.getKundeByID(Integer.parseInt(ti.ID)); 
		    	if(kd != null) {
		    		menu.setHeaderTitle(kd.NameVorname());
		    		CVars.kunde=kd;
		    		MenuItem item0=menu.getItem(0); item0.setTitle(" "+getString(R.string.ctmKundeInfo));item0.setEnabled(true);
		    		idx=1;
		    		if ((kd.tel1 != null ) && (!kd.tel1.equals(""))) {
		    			// Each non-empty number fills the next slot and advances idx. Example:
		    			// with tel1, mobil and ang1tel1 set, slots 1 to 3 are filled, idx ends at
		    			// 4, and slots 4 to 6 are hidden.
		    			MenuItem item=menu.getItem(idx); item.setTitle(" "+getString(R.string.ctmKundeTel)+ "  " + kd.tel1); item.setVisible(true); idx++;
		    		}	
		    		if ((kd.tel2 != null )&& (!kd.tel2.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" "+getString(R.string.ctmKundeTel)+ "  " + kd.tel2); item.setVisible(true); idx++;
		    		}			
		    		if ((kd.mobil != null )&& (!kd.mobil.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" "+getString(R.string.ctmKundeTel)+ "  " + kd.mobil); item.setVisible(true); idx++;
		    		}	
		    		if ((kd.ang1tel1 != null )&& (!kd.ang1tel1.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Angeh.1 :  " + kd.ang1tel1); item.setVisible(true); idx++;
		    		}	
		    		if ((kd.ang2tel1 != null )&& (!kd.ang2tel1.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Angeh.2 :  " + kd.ang2tel1); item.setVisible(true); idx++;
		    			// Once idx passes 6, all seven slots are used and the method returns at
		    			// once.
		    			if (idx>6) return;
		    		}	
		    		if ((kd.ang1tel2 != null )&& (!kd.ang1tel2.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Angeh.1 :  " + kd.ang1tel2); item.setVisible(true); idx++;
		    			if (idx>6) return;
		    		}		
		    		if ((kd.ang2tel2 != null )&& (!kd.ang2tel2.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Angeh.2 :  " + kd.ang2tel2); item.setVisible(true); idx++;
		    			if (idx>6) return;	
		    		}	
		    		if ((kd.ang1mobil != null )&& (!kd.ang1mobil.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Angeh.1 :  " + kd.ang1mobil); item.setVisible(true); idx++;
		    			if (idx>6) return;	
		    		}	
		    		if ((kd.ang2mobil != null )&& (!kd.ang2mobil.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Angeh.2 :  " + kd.ang2mobil); item.setVisible(true); idx++;
		    			if (idx>6) return;	
		    		}	
		    		if ((kd.arzt1tel != null )&& (!kd.arzt1tel.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Tel. Arzt :  " + kd.arzt1tel); item.setVisible(true); idx++;
		    			if (idx>6) return;	
		    		}	
		    		if ((kd.arzt2tel != null )&& (!kd.arzt2tel.equals(""))) {
		    			MenuItem item=menu.getItem(idx); item.setTitle(" Tel. Arzt :  " + kd.arzt2tel); item.setVisible(true); idx++;
		    			if (idx>6) return;	
		    		}	
		    	}
		    	// Hides every slot that received no number.
		    	for(int x1=idx;x1<7;x1++) { MenuItem item=menu.getItem(x1); item.setVisible(false); }
		    	
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

 
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The title is read first because the number to dial is parsed out of it.
		String txt = item.getTitle().toString(); 
		hideInfo();
		switch (item.getItemId()) {
		case R.id.item1: { 
				Intent i = new Intent(this, ActivityKundenDetails.class);
				startActivity(i);
				break; }
		case R.id.item2: 
		case R.id.item3: 
		case R.id.item4: 
		case R.id.item5: 
		case R.id.item6: 
		case R.id.item7: {
			// The number is taken from the text after the first colon, with slashes, spaces,
			// brackets, dashes and the colon removed; for example " Angeh.1 :  0123 / 45-67"
			// becomes "01234567". A title with no colon, or one that starts with it, dials
			// nothing.
			if (txt.indexOf(":") <= 0) {return true;}
			txt = txt.substring(txt.indexOf(":")).replace("/", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace(":", "").trim();
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Without a SIM card only a toast is shown and no dial intent is started.
			boolean isCard = tm.hasIccCard();
			if (!isCard) {
				showInfo(getString(R.string.noTelephony)); return false;
			}	
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Intent  intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + txt));    
			startActivity(intent);              
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}	
		return true;
	}
	
	private void showInfo(String txt) {
		// A "||" in a message becomes a line break.
		txt = txt.replace("||", "\n");
		// The toast is kept in a static field so hideInfo can cancel the last one shown.
		toast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void hideInfo() {
		if(toast != null) {
			toast.cancel();
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menuwithsubs, menu);    
	    createMainMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private boolean createMainMenu(Menu menu) {
		if (isStart) { return false; } 
		else hideInfo();
		int x,y=0;
		// 1.Tag Menü
		MenuItem item=menu.getItem(0);
		item.setTitle(CTools.actualDate());
		SubMenu sm=item.getSubMenu();
		for (y=0;y<2;y++) {
			item=sm.getItem(y);
			item.setVisible(false);			
		}        	          
		// 2.Tag Menü
		item=menu.getItem(1);
		item.setTitle(CTools.actualDateAddDays(1));
		sm=item.getSubMenu();
		for (y=0;y<2;y++) {
			item=sm.getItem(y);
			item.setVisible(false);			
		}      
		// 3.Tag Menü
		item=menu.getItem(2);
		item.setTitle(CTools.actualDateAddDays(2));
		sm=item.getSubMenu(); 
		for (y=0;y<2;y++) {
			item=sm.getItem(y);
			item.setVisible(false);			
		}
		// 4.Tag Menü
		item=menu.getItem(3);
		item.setTitle(CTools.actualDateAddDays(3));
		// 5.Tag Menü
		item=menu.getItem(4);
		item.setTitle(CTools.actualDateAddDays(4));
		
		// Holen Menü       	 
		String netName=checkMobilityWIFI();
		String connName=checkMobilityLAN();
		String iisFirma=CVars.iisFirma;
		String iisAddress=CVars.iisAddress;
		// A WLAN refresh needs a logged-in user, an SSID and CVars.iisFirma. A mobile refresh
		// needs the user, a network type name and CVars.iisAddress.
		Boolean canWLAN=(CVars.user != null) && (netName!=null) && (!netName.equals("")) && (iisFirma!=null) && (!iisFirma.equals(""));
		Boolean canLAN =(CVars.user != null) && (connName!=null) && (!connName.equals("")) && (iisAddress!=null) && (!iisAddress.equals(""));			
		
		item= menu.getItem(5);
        item.setIcon(R.drawable.holen); item.setTitle("Aktualisieren");
        if (!canWLAN && !canLAN) {
        	item.setEnabled(false);
        } else 
        	item.setEnabled(true);	
        sm=item.getSubMenu();
        sm.setHeaderTitle("  Tour-Aktualisierung ..."); sm.setHeaderIcon(R.drawable.icon);
        item = sm.getItem(0);
        // An empty name labels the entry as unavailable and leaves it disabled.
        item.setTitle( (netName.equals("") ? "  WLAN (nicht verfügbar)" : "  per WLAN ("+netName+")" ) ); item.setEnabled(canWLAN);
        item = sm.getItem(1);
        item.setTitle( (connName.equals("") ? "  Netzanbieter (nicht verfügbar)" : "  per Netzanbieter ("+connName+")" ) ); item.setEnabled(canLAN);
        // Only the first two refresh entries are used; entries 2 to 5 are hidden.
        for (x=2;x<6;x++) {
			item=sm.getItem(x);
			item.setVisible(false);	
        }
		return true;
	}        
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
           return super.onMenuOpened(featureId, menu);
	}


	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Home, like Back, resets the day to today and closes the list.
	        case android.R.id.home: { CVars.TourDatum=CTools.actualDate(); this.finish(); return true; }
	        // The transport is chosen first because the refresh reads it through
	        // CVars.dataSendState.
	        case R.id.subitem61: { CVars.dataSendState=CVars.DataSendStateEnum.perWLAN; refreshTouren(); break;}
	        case R.id.subitem62: { CVars.dataSendState=CVars.DataSendStateEnum.perFTP; refreshTouren(); break;}
	        // Any other item, which in practice is a day entry, stores its string form, the date
	        // set as its title in createMainMenu, as CVars.TourDatum and reloads the list.
	        default:  { CVars.TourDatum = item.toString();            initAdapter(); break; }
	    }
	    return super.onContextItemSelected(item);
	}

	/**
	 * Fetches "<user index>.tsp", splits it on "\r" and compares the first line with
	 * CVars.lastDataRefreshEplan. If they match, the plan counts as current. Otherwise it fetches
	 * "<user index>.dia". If CTools.isRespondIO accepts that response, the new first line is saved
	 * as the stamp, the file is written and the tours are re-read. Errors are shown as a toast.
	 */
	private void refreshTouren() {
		String res; 
		boolean aktualize=false;
		String name=CVars.user.FormatedIndex()+".tsp";
		res=CTools.getIISFileContent(name);
		if (res != null) {
			String[] items=res.split("\r");
			if (items.length>0) {
				// Es gibt etwas für Mitarbeiter
				if ((CVars.lastDataRefreshEplan!=null) && (!CVars.lastDataRefreshEplan.equals("")) && CVars.lastDataRefreshEplan.equals(items[0])) {
					showInfo("Einsatzplan ist aktuell.");
				} else {
					try {
						name=CVars.user.FormatedIndex()+".dia";
						String resdia=CTools.getIISFileContent(name);
						if (CTools.isRespondIO(resdia)) {
								CVars.lastDataRefreshEplan=items[0];
								CTools.writeFile("",name,resdia); 
								showInfo("Einsatzplan wurde aktualisiert.");
								aktualize=true;
						}
					} catch (Exception e) {
						showInfo(e.getMessage() != null ? e.getMessage() : e.toString());
					}
				}
			}
		}
		// The tours are re-read only when a new file was written; either way the view returns to
		// today and the list is rebuilt.
		if (aktualize) { CTools.readTouren(); }
		CVars.TourDatum=CTools.actualDate(); initAdapter();
	}
	
	/**
	 * Returns the SSID when the WLAN network is available and the connection reports a MAC
	 * address; otherwise it returns an empty string.
	 */
	public String checkMobilityWIFI() {
	     myConnManager = null; String netName="";
	     try {
	         myConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	     } catch (Exception e) {
	       	  return "";
	     }
	     NetworkInfo myNetworkInfo;
	     myNetworkInfo = myConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	   
	     WifiManager wifiManager;
	     wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	     WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	   
	     if(connectionInfo.getMacAddress() != null && myNetworkInfo != null && myNetworkInfo.isAvailable())
	     {
	       	 netName = connectionInfo.getSSID();
	     }
	   	 return netName;
	}
	  	 
	/**
	 * Returns a short label for the current mobile network type, or an empty string for any other
	 * type or when the connectivity service can't be obtained.
	 */
	public String checkMobilityLAN() {
	    // checking the available activeNetwork
	    myConnManager = null;
	    try {
	        myConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    } catch (Exception e) {
	    	return "";
	    }   
	    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
	    switch (telephonyManager.getNetworkType()) {
	     	case TelephonyManager.NETWORK_TYPE_EDGE : return "EDGE";
	     	case TelephonyManager.NETWORK_TYPE_GPRS  : return "GPRS";
	     	case TelephonyManager.NETWORK_TYPE_HSDPA : return "HSDPA";
	     	case TelephonyManager.NETWORK_TYPE_HSPA  : return "HSPA";
	     	case TelephonyManager.NETWORK_TYPE_HSUPA : return "HSUPA";
	     	case TelephonyManager.NETWORK_TYPE_UMTS  : return "UMTS";
	     	case 13: return "LTE";
	     	case 15: return "HSPA+";
	     	case TelephonyManager.NETWORK_TYPE_IDEN: return "iDen";
	 	} 
	 	return "";     
	}   	 
}
