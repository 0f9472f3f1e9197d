/*
 * Shows a read-only report on the app and device: Android version, device ID, program version, the
 * data folder with its subfolders and files, admin and demo flags, counts of loaded employees,
 * customers and services with their refresh stamps, the logged-in user and unsent work items.
 * listProgramInfos builds the text in the reused builder sb and writes it to the field, both on
 * create and from the "Info aktualisieren" menu entry. The menu can also delete newpati.dia; on
 * success it sets StateReLoadNoLogin and closes the activity. The back key sets
 * StateInfoActivityBreak unless a reload is pending.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class ActivityInfo  extends Activity {

	private EditText tv;
	/**
	 * Kept between refreshes and cleared at the start of listProgramInfos, so a second run
	 * replaces the text instead of appending to it.
	 */
	private StringBuilder sb = new StringBuilder();
	private ConnectivityManager myConnManager = null;
    /**
     * Cancelled by hideInfo when the options menu is built.
     */
    private static Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.info);
	    
		tv = (EditText) this.findViewById(R.id.tv);
		tv.setFocusable(false);
		
		// getActionBar returns null when the window has no action bar; the resulting exception is
		// caught and the plain window title is used instead.
		try {
			ActionBar ab = getActionBar();
			ab.setTitle(" WinDIA NFC");
			ab.setSubtitle(" Info zu " + this.getString(R.string.app_name) + " ...");
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.show();
		}
		catch (Exception ec)
		{
			this.setTitle(" Info zu " + this.getString(R.string.app_name) + " ...");
		}
		
		listProgramInfos();
		
	}
	
    /** Die Taste Zurueck markiert die Info-Activity als abgebrochen.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
      if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	if (CVars.aktualState != CVars.stateEnum.StateReLoad)
        			CVars.aktualState = CVars.stateEnum.StateInfoActivityBreak;
      } 
       return  super.onKeyDown(keyCode, event);
    } 

	private void listProgramInfos()
	{
		// bei erneutem Aufruf nicht an die alte Ausgabe anhaengen
		sb.setLength(0);

		sb.append("Android-Version: " + Build.VERSION.CODENAME + ", " + Build.VERSION.RELEASE );
		sb.append('\n');
		sb.append("Geräte-ID: " + CVars.androidID );
		sb.append('\n');
		
		sb.append(getText(R.string.infoProgramm) + "-");
		sb.append("Version : " + getText(R.string.infoProgrammVersion ));
		sb.append('\n');
		sb.append('\n');
		
		// If the data path is not known yet, ExistsDataPath is asked to find it; if it is still
		// null afterwards, only the storage messages are shown and the method returns early.
		if (CTools.PathStamm == null)
			CTools.ExistsDataPath();
		
		if (CTools.PathStamm == null)
		{
			sb.append(this.getString(R.string.noStorageCard));
			sb.append('\n');
			sb.append(this.getString(R.string.noStorageInfo));
			sb.append('\n');
	
			// Info sichtbar machen
			this.tv.setText(sb.toString());
			return;
		}
		
		// Informationen zum Programm-Folder
		sb.append(getText(R.string.infoDatenPfad) + " : ");
		sb.append(CTools.PathStamm);
		sb.append('\n');
		sb.append('\n');
		
		// Files/Folders zum ROOT
		sb.append(getText(R.string.infoFilesFolders) + " : ");
		File m = new File(CTools.PathStamm);
		// Counts the plain files found in the first pass; the count is shown later in the header
		// of the data section.
		int ifiles = 0;
		
		try
		{
			if (m.isDirectory()) 
			{
				// listFiles returns null when the folder cannot be read, and the listing then
				// shows " 0".
				File[] newList = m.listFiles();
				
				if (newList != null)
				{
					sb.append(" " + Integer.toString(newList.length));
					sb.append('\n');
					
					for (int n = 0; n < newList.length; n++) 
					{
						File file = newList[n];
						if (file.isDirectory())
						{
							sb.append("    " + file.getName());
							// Each subfolder line shows the folder's name and how many entries it
							// holds; for example, a folder "backup" with 3 entries gives "
							// backup    <DIR>    (3)".
							sb.append("    <DIR>    (" + file.listFiles().length + ")");
							sb.append('\n');
						}
						else
							ifiles++;
					} 
				}
				else
					sb.append(" 0");
			} 
		}
		catch (Exception ex)
		{
			// An exception stops the walk through the folder at that point, but the report goes on
			// with the next section.
			sb.append("Probleme beim Durchlaufen des Programmzeichnisses.");
			sb.append('\n');
		}

		sb.append('\n');
		
		// DATEN-Informationen
		try
		{
			// The second pass goes over the same folder and lists only plain files with their size
			// in bytes, skipping admin.dia, which is still included in the ifiles count; for
			// example, pati.dia with 1200 bytes gives "    pati.dia (1200)".
			File m2 = new File(m.getAbsolutePath());
			
			if (m2.exists() && m2.isDirectory()) 
			{
				sb.append(getText(R.string.infoFolder) + " : " + m2.getName() + " :  Dateien : " + Integer.toString(ifiles)) ;
				sb.append('\n');
				
				File[] newList = m2.listFiles();
				if (newList != null)
				{
					for (File file:newList) 
					{
						if (!file.isDirectory()) 
						{
							String fileName = file.getName();
							if (!fileName.equals("admin.dia"))
							{
								sb.append("    " + fileName);
								if (!file.isDirectory())
									sb.append(" (" + Long.toString(file.length()) + ")");
								sb.append('\n');
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
			{
			sb.append("Probleme beim Durchlaufen des Datenverzeichnisses.");
			sb.append('\n');
			}

		sb.append('\n');

		if (CVars.isAdmin) 
			sb.append("App läuft im Administrator-Modus.\n");

		if (CVars.isDemo) 
			sb.append("Es werden Demo-Daten verwendet.\n");
		
		try
		{
			if (CVars.Users == null)
				sb.append("Keine Mitarbeiter geladen.");
			else
				sb.append("Mitarbeiter : " + CVars.Users.size() + " (" + CVars.lastDataRefreshMAs + ")");
				
		}
		catch (Exception ec)
		{
			sb.append("Probleme mit Variablen.Users.");
		}
		sb.append('\n');

		try
		{
			if (CVars.Kunden == null)
				sb.append("Keine Kunden geladen.");
			else
				sb.append("Kunden : " + CVars.Kunden.size() + " (" + CVars.lastDataRefreshPati + ")");
		}
		catch (Exception ec)
		{
			sb.append("Probleme mit Variablen.Kunden.");
		}
		sb.append('\n');

		sb.append("MA-Lstgs : " + CVars.MaLstgs.size() + " (" + CVars.lastDataRefreshLstgs + ")");
		sb.append('\n');

		try
		{
			if (CVars.user == null)
				sb.append("Kein Mitarbeiter angemeldet.");
			else
			{
				sb.append("Login : ");
				sb.append(CVars.user.namekomplett);
				sb.append('\n');
			}
		}
		catch (Exception ec)
		{
			sb.append("Probleme mit user.");
		}
		sb.append('\n');
		sb.append('\n');
		
		try
		{
			// Only unsent items are numbered, starting at 1; if every item has been sent or the
			// list is empty, "keine" is shown instead.
			if (CVars.workItems != null )
			{
				sb.append("Nicht gesendeten Einsätze:\n");
				int i = 0;
				for (CWorkItem wi:CVars.workItems)
					if (!wi.gesendet)
					{
						i++;
						sb.append(i + "    " + wi.toString());
					}

				if (i == 0)
					sb.append("    keine");
			}
			else
				sb.append("Keine Einsätze zu senden.\n");
		}
		catch (Exception ec)
		{
			sb.append("Probleme mit nicht gesendeten Einsätzen.");
		}
		sb.append('\n');
		
		tv.setText(sb.toString());
	}
	
	/**
	 * Maps the telephony network type to a short label; for example, NETWORK_TYPE_HSPAP gives
	 * "HSPA+". Types not listed, or an exception while getting the connectivity service, give "".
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
        
		// -----           Menu zu den INFOS
	
    	public void setMenuInvisible(MenuItem mi)
    	{
            mi.setVisible(false);
    	} 

            @Override
            public boolean onCreateOptionsMenu(Menu menu) 
            {
            	getMenuInflater().inflate(R.menu.action_info, menu);
                this.createMenu(menu);
                return super.onCreateOptionsMenu(menu);
            }
        	
            /**
             * Expects the menu resource to have the refresh item first, with a submenu holding the
             * info refresh at index 0 and the delete entry at index 1; the delete entry is visible
             * only while newpati.dia exists.
             */
            private void createMenu(Menu menu) 
            {
        		// Info ist weg
        		hideInfo();
        		
        		MenuItem mi = menu.getItem(0);
        		mi.setIcon(R.drawable.refresh); 
        		mi.setTitle("Aktualisierungen");
        		SubMenu sub = mi.getSubMenu();
        		sub.setHeaderTitle("  Aktualisierungen");
        		sub.setHeaderIcon(R.drawable.icon);

        		MenuItem mir = sub.getItem(0);
        		mir.setTitle("Info aktualisieren");
        		mir.setIcon(R.drawable.refresh);

        		MenuItem mid = sub.getItem(1);
        		mid.setTitle("Neue Kunden löschen");
        		mid.setIcon(R.drawable.patinewdel);
        		mid.setVisible(CTools.existsFile("","newpati.dia"));
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                
                switch (item.getItemId()) 
                {
                case android.R.id.home:
                		finish();
                		break;
                case R.id.subitem12:
                		// neue Kunden loeschen
                		boolean could = CTools.deleteFile("", "newpati.dia");
                		if (could)
                		{
        					// Pati-Refresh und Deletes
        					CVars.aktualState = CVars.stateEnum.StateReLoadNoLogin;
        					finish();
                		}
                		break;
               case R.id.subitem11:
            		// Info neu
            		listProgramInfos();
                	break;
                default:
                    // Any other item is handed to the base class handler, and its result is
                    // returned.
                    return super.onContextItemSelected(item);
                }
                return true;
            }
            
            // -----           gemeinsame Nebenmethoden
            
            private void hideInfo()
            {
                if (toast != null)
            		toast.cancel();
            } 
          
}
