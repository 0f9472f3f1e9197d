/*
 * Runs one work visit for the current user and customer, from the moment the screen opens until
 * the visit is saved. onCreate builds the static workInfo record from shared CVars state, starts
 * the timer, and starts a ticker thread for the elapsed-time label. It also wires three swipe
 * buttons and turns on foreground NFC dispatch. The options menu and its dialogs add services to
 * workInfo.lstgs, and checkMenueButtonState decides whether the normal end button may show. Every
 * finishing path (a swipe, the note dialog via saveNoPlan, or scanning the same customer's tag)
 * sets Ende, indexes and appends the record to CVars.workItems, clears CVars.kunde, sets
 * StateWorkingEnd and finishes.
 */
package com.ATS.NFC;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ATS.NFC.CVars.stateEnum;

import java.util.Arrays;
import java.util.Vector;

@SuppressLint("ClickableViewAccessibility")
public class ActivityWork extends Activity{
	/**
	 * Holds the most recent toast; showInfo replaces it on each call.
	 */
	private static Toast toast;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final static int DIALOG_FINISH_NO_PLAN = 1;
	private final static int DIALOG_ADD_LSTG = 2;
	private final static int DIALOG_DELETE_LSTG = 3;
	/**
	 * Set to true once the action bar has been configured without an exception.
	 */
	private static Boolean isAction = false;
	/**
	 * The work record being filled. It is static, so each onCreate replaces it, and the listeners,
	 * dialogs and NFC handler all write to this same object.
	 */
	private static CWorkItem workInfo = null;
	/**
	 * Only the ordinal of the detected type is read in onNewIntent. A null type there aborts tag
	 * handling.
	 */
	enum NFCType {
		UNKNOWN, TEXT, URI, SMART_POSTER, ABSOLUTE_URI
	}

	/**
	 * Text placed before the elapsed time in the ticker label, taken from the tour item's text1
	 * with "/" as separator.
	 */
	private static String plantime = "";
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work);
		
		this.setTitle("  "+CVars.user.VornameName()+ " ...");
		
		// Plantime vermerken
		if (CVars.TourItem != null)
			plantime = CTools.getDauerFromText(CVars.TourItem.text1, "/");
		
		tvKunde = (TextView)findViewById(R.id.tvKundenName);
		tvKunde.setText(CVars.kunde.VornameName().trim());
		tvStatus = (TextView)findViewById(R.id.tvStatus);
		tvStart = (TextView)findViewById(R.id.tvZeit);
		// Shows zero until the ticker's first update, which comes after one second.
		tvStart.setText("00:00");
		tvStart.setVisibility(View.VISIBLE);
		
		// ************* beginn mit aufgabe *****************
		CVars.tmpWorkLstgs = null;
		// Reset so that only a tag scanned on this screen can mark the work as ended by NFC.
		CVars.usingNFCBeendet = false;
		workInfo = new CWorkItem(0);
		workInfo.MitarbeiterIdx = CVars.user.index;
		workInfo.MitarbeiterName = CVars.user.namekomplett;
		workInfo.KundeIdx = CVars.kunde.index;
		workInfo.KundeName = CVars.kunde.NameVorname(); 
		workInfo.KundeDsGUID = CVars.kunde.dsguid;
		workInfo.Datum = CTools.actualDate();
		workInfo.Start = CTools.actualTime();
		// Base for the elapsed-time label. Datum and Start above are only the text forms.
		workInfo.StartMillis = System.currentTimeMillis();
		workInfo.gesendet = false;
		// Copied once here. It later picks the NFC status text and decides whether the service
		// list opens right after start.
		workInfo.usedNFCzumStarten = CVars.usingNFC;
		if (CVars.TourItem != null)
		{
			workInfo.EpGUID = CVars.TourItem.EpGUID;
			workInfo.idxTour = CVars.TourItem.idx;
		}
		Log.d("WD", "AnmeldenActivity - Benutzeranmeldung abgebrochen.");
		
		
		btnEndeChange = (ImageView)findViewById(R.id.imgButEndeChange);
		
		// KundeIdx is parsed as an int, so non-numeric text throws here. A negative index hides
		// this button, and the end-only button below is shown instead.
		if (Integer.parseInt(workInfo.KundeIdx) < 0){
			btnEndeChange.setVisibility(View.INVISIBLE);
		}
		 
		btnEndeChange.setFocusableInTouchMode(true);
		// Swipe detection shared by all three end buttons through the touchXs/Ys/Xe/Ye fields.
		// DOWN records the start point, and UP checks whether the finger moved more than 300
		// pixels to the right. Example: down at x=50 and up at x=400 gives 350, which triggers. Up
		// at x=300 gives 250, which does not. Returning true consumes every event.
		btnEndeChange.setOnTouchListener(new View.OnTouchListener() {	
			@SuppressLint("ClickableViewAccessibility")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// A start point is already pending (non-zero), so a second DOWN is ignored
						// until UP resets the fields.
						if (touchXs > 0 || touchYs > 0)
							return true;
						
						touchXs = event.getX();
						touchYs = event.getY();
						touchStart = true;
						break;
					case MotionEvent.ACTION_UP:
						touchXe = event.getX();
						touchYe = event.getY();
						
						if ((touchXe - touchXs) > 300)
						{
							// Opens the note dialog. Its OK button saves through saveNoPlan.
							showDialog(DIALOG_FINISH_NO_PLAN);
						}
						// Zeroing the start point lets the next DOWN begin a new swipe.
						touchXs = 0;
						touchYs = 0;
						touchXe = 0;
						touchYe = 0;
						break;
				}
				return true;
			}
		});
		
		btnEndeOnly = (ImageView)findViewById(R.id.imgButEndeOnly);
		
		// The reverse of the other two buttons: only a negative customer index makes this one
		// visible.
		if (Integer.parseInt(workInfo.KundeIdx) < 0){
			btnEndeOnly.setVisibility(View.VISIBLE);
		}
		 
		btnEndeOnly.setFocusableInTouchMode(true);
		btnEndeOnly.setOnTouchListener(new View.OnTouchListener() {	
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						if (touchXs > 0 || touchYs > 0)
							return true;
						
						touchXs = event.getX();
						touchYs = event.getY();
						touchStart = true;
						break;
					case MotionEvent.ACTION_UP:
						touchXe = event.getX();
						touchYe = event.getY();
						
						// End without comparing services against the plan. Unlike the normal end
						// path, it does not set restartServiceBaseData.
						if ((touchXe - touchXs) > 300)
						{
							// ende setzen ...
							workInfo.Ende = CTools.actualTime();
							
							if (CVars.workItems == null)
								CVars.workItems = new Vector<CWorkItem>();
							// The index is the list size before the add, so the first saved item
							// gets 0 and the next one gets 1.
							workInfo.idx = CVars.workItems.size();
							workInfo.Index = String.valueOf(workInfo.idx);
							if (CVars.TourItem != null)
							{
								// EpGUID was already copied in onCreate. It is only overwritten
								// when the tour item's value is non-empty.
								if (!CVars.TourItem.EpGUID.equals("")) 
									workInfo.EpGUID = CVars.TourItem.EpGUID;
							}
							
							CVars.workItems.add(workInfo);
							// Clearing the customer together with StateWorkingEnd marks the visit
							// as over. onResume then stops re-enabling NFC.
							CVars.kunde = null;
							CVars.aktualState = stateEnum.StateWorkingEnd;
							CTools.clearTimer();
							
							// Dispatch is disabled only if it was enabled, as tracked by
							// nfcaktiv_.
							if (nfcaktiv_)
								disableForegroundNfcWatcher();

							finish();
						}
						touchXs = 0;
						touchYs = 0;
						touchXe = 0;
						touchYe = 0;
						break;
				}
				return true;
			}
		});
		
		btnEnde = (ImageView)findViewById(R.id.imgButEnde);
		if (Integer.parseInt(workInfo.KundeIdx) < 0){
			btnEnde.setVisibility(View.INVISIBLE);
		}
		 
		btnEnde.setFocusableInTouchMode(true);
		btnEnde.setOnTouchListener(new View.OnTouchListener() {	
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						if (touchXs > 0 || touchYs > 0)
							return true; 
						
						touchXs = event.getX();
						touchYs = event.getY();
						touchStart = true;
						break;
					case MotionEvent.ACTION_UP:
						touchXe = event.getX();
						touchYe = event.getY();
						
						if ((touchXe - touchXs) > 300)
						{
							// Services are compared with the plan only when earlier work items
							// exist and the app is not in timestamp-only mode. If CVars.workItems
							// is null, the visit ends directly.
							if (CVars.workItems != null)
							{
								// Arbeit als eigentsliche Arbeit finden ...
								if (!CVars.useOnlyAsTimeStamp)
								{
									// false means the services differ from the plan (or there is
									// no plan). The swipe is then redirected to the note dialog,
									// prefilled with "Leistungen geändert.".
									if (!checkChangingLeistungen())
									{
										// Only the start point is cleared before returning early,
										// which is enough for the DOWN guard to accept the next
										// swipe.
										touchXs = 0;
										touchYs = 0;
										noPlanInfo = "Leistungen geändert.";
										showDialog(DIALOG_FINISH_NO_PLAN);
										return true;
									}
								}
							}
							
							// ende setzen ...
							workInfo.Ende = CTools.actualTime();
							
							if (CVars.workItems == null)
								CVars.workItems = new Vector<CWorkItem>();
							
							workInfo.idx = CVars.workItems.size();
							workInfo.Index = String.valueOf(workInfo.idx);
							
							if (CVars.TourItem != null)
							{
								if (!CVars.TourItem.EpGUID.equals("")) 
									workInfo.EpGUID = CVars.TourItem.EpGUID;
							}
							
							CVars.workItems.add(workInfo);
							CVars.kunde = null;
							CVars.aktualState = stateEnum.StateWorkingEnd;
							// Set here and in saveNoPlan, but not in the end-only or NFC paths.
							CVars.restartServiceBaseData = true;
							CTools.clearTimer();
							finish();
						}
						touchXs = 0;
						touchYs = 0;
						touchXe = 0;
						touchYe = 0;
						break;
				}
				return true;
			}
		});
		
		// ****************************** ActionBar **************************
		try
		{
			// getActionBar can return null. The resulting exception is caught and logged below,
			// and the rest of onCreate continues.
			actionBar =  getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(" WinDIA NFC");
			actionBar.setSubtitle(" Startfenster");
			actionBar.show();
			if (!isAction)
				isAction = true;
		}
		catch (Exception e)
		{
			Log.e("WD", "ActionBar create - " + e.getMessage());
		}
		// ****************************** ActionBar **************************
		
		if (CVars.canUseNFC)
			enableForgroundNfcWatcher();
		
		// Every finishing path calls CTools.clearTimer to match this start.
		CTools.startTimer();
	
		// The ticker updates the elapsed-time label once a second on the UI thread. It stops once
		// onDestroy sets break_.
		new Thread()
	    {
			public void run() {
		        while (true)
				{
		            try
					{
						// An interrupt is swallowed and the loop simply continues.
						sleep(1000);

						runOnUiThread(
							new  Runnable () {
								public void run() {
									try
									{
										// If break_ was set during the sleep, this last posted
										// update shows the saving text before the loop exits.
										if (!break_)
											tvStart.setText(plantime + CTools.getTimeDiffFormatedString(workInfo.StartMillis));
										else
											tvStart.setText("wird gespeichert ...");	
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							 }); 
					} 
		            catch (InterruptedException e) {
					}
		            
		            // Checked after posting the update, so the thread ends at most about one
		            // second after onDestroy.
		            if (break_)
		            	break;
		        }
		    }
		}.start();
		
		if (workInfo.usedNFCzumStarten)
		{
			// The list opens only if the record already holds services at this point. Planned
			// services are copied in later, by createMainMenu when the options menu is built.
			if (workInfo.lstgs.size() > 0)
			{
				showToDos();
			}
		}

		try
		{
			/* Notification */			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.notification);
			builder.setContentTitle("WinDIA NFC");
			builder.setContentText("Nächster Einsatz" );
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, null, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);
			NotificationManager nmgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 0 means each new notification replaces the previous one. Any failure
			// is only logged.
			nmgr.notify(mBuilderID, builder.build());
			/* Notification */
		}
		catch (Exception e) 
		{
			Log.e("NFC", "Create Notificatione: " + e.getMessage());
		}
	}
	
	// ********** check for changed leistungen ****************//
	public Boolean checkChangingLeistungen()
	{
		// Returns true only when a tour with a non-empty plan exists, the counts match, and each
		// current service ID occurs somewhere in the plan. Order is ignored. Example: plan {A,B}
		// with current {B,A} gives true. Current {A,C} gives false, because C finds no match and
		// the outer loop stops. Callers treat false as "changed".
		Boolean equal = false;
		
		if (CVars.TourItem == null) 
			return false;
		
		if (CVars.TourItem.lstgs == null) 
			return false;
			
		if (CVars.TourItem.lstgs.size() == 0) 
			return false;
			
		equal = (CVars.TourItem.lstgs.size() == workInfo.lstgs.size());
		if (equal)
		{
			for (CGebKatLeistung lstg : workInfo.lstgs)
			{
				for (CGebKatLeistung plan : CVars.TourItem.lstgs)
				{
					equal = plan.lstgID.equals(lstg.lstgID);
					if (equal)
						break;
				}
				
				if (!equal)
					break;
			}
		}
		return equal;
	}
	// ****************************** Main Menue ***************************************** //
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	// Back is passed on as an unknown key, so the default back handling, which would finish
	    	// this screen, does not run.
	    	return 	super.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null);
	    }
	    else 
	    {
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	private TextView tvKunde;
	private TextView tvStatus;
	private TextView tvStart;
	private ImageView btnEnde;
	private ImageView btnEndeChange;
	private ImageView btnEndeOnly;
	/**
	 * Prefill text for the note dialog. showDialog builds a dialog only once and reuses it, so the
	 * text is read when that dialog is first created.
	 */
	String noPlanInfo = null;
	/**
	 * Notification id used in onCreate.
	 */
	int mBuilderID = 0; 
	/**
	 * Built in startNfcAdapter. It relaunches this activity as single top, so tags arrive through
	 * onNewIntent.
	 */
	PendingIntent pendingIntent;
	IntentFilter[] writeTagFilters;
	NfcAdapter mAdapter;
	Tag mytag;
	Context ctx;
    /**
     * Written on the UI thread in onDestroy and polled by the ticker thread.
     */
    boolean break_ = false;
    /**
     * True after a successful enableForegroundDispatch and false after disabling. It prevents a
     * second enable call.
     */
    boolean nfcaktiv_ = false;
	/**
	 * Shared by the three end buttons. A zero start point means no swipe is pending.
	 */
	float touchXs, touchYs, touchXe, touchYe;
	boolean touchStart = false;
	ActionBar actionBar;
	ActionMode actionMode;
	
	
	@Override
    protected void onRestart() 
    {
        super.onRestart();
        // Re-enables dispatch only if an adapter was already obtained earlier.
        if (mAdapter != null) 
        {
        	enableForgroundNfcWatcher();
        }
    }

	@Override
    protected void onResume() 
    {
        super.onResume();

        // myMenu is null before the options menu exists. The resulting exception is caught and
        // logged inside checkMenueButtonState.
        checkMenueButtonState(myMenu);
        if (mAdapter != null) 
        {
        	// Once a finishing path has set StateWorkingEnd, dispatch is not turned back on.
        	if (CVars.aktualState == stateEnum.StateWorkingEnd)
        		return;
        	
        	enableForgroundNfcWatcher();
        }
    }
	

	@Override
    protected void onPause() 
    {
        super.onPause();
        // Foreground dispatch has to be disabled whenever the activity leaves the foreground, so
        // this runs on every pause.
        disableForegroundNfcWatcher();
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the ticker thread.
		break_ = true;
		// Consumes the restart flag so the extra disable happens only once.
		if (CVars.restartNFC)
		{
			disableForegroundNfcWatcher();
			CVars.restartNFC = false;
		}
	}
	
	/**
	 * Last menu seen by createMainMenu or onMenuOpened. The dialogs refresh it through
	 * checkMenueButtonState.
	 */
	Menu myMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menuactionbuttons, menu);
	    createMainMenu(menu);
	    checkMenueButtonState(menu);
	    return true;
	}
	
	public boolean createMainMenu(Menu menu)
	{
		// A customer counts here only for an index above 0, while the buttons treat only negative
		// values as special. Menu items are addressed by position 0 to 5, so the menu resource
		// order must match.
		Boolean kunde = Integer.parseInt(workInfo.KundeIdx) > 0;
		Boolean gplantetour = CVars.TourItem != null;
		Boolean gplantelstgs = gplantetour && CVars.TourItem.lstgs != null && CVars.TourItem.lstgs.size() > 0; 
		Boolean showlstgwahl = CVars.useLstgWahl;
		
		// Copies the planned services into the record only while it is still empty. Example: plan
		// {A,B} with an empty record gives {A,B}. A record that already holds services is left
		// untouched.
		if (gplantetour && gplantelstgs && workInfo.lstgs.size() == 0)
		{
			if (CVars.TourItem.lstgs.size() > 0)
				workInfo.lstgs.addAll(CVars.TourItem.lstgs);
		}
		
		Boolean lstgs = workInfo.lstgs != null && workInfo.lstgs.size() > 0;
		MenuItem item0 = menu.getItem(0);
		item0.setTitle("Leistungen hinzufügen");
		item0.setIcon(R.drawable.plus);
		item0.setVisible(kunde);
	    
	    MenuItem item1 = menu.getItem(1);
	    item1.setTitle("Leistungen entfernen");
	    item1.setIcon(R.drawable.minus);
	    item1.setVisible(lstgs);

	    MenuItem item2 = menu.getItem(2);
	    item2.setTitle("Infos zum Einsatz ...");
	    item2.setIcon(R.drawable.ic_action_search);
	    item2.setVisible(lstgs && gplantelstgs);

	    MenuItem item3 = menu.getItem(3);
	    item3.setIcon(R.drawable.options);
	    Boolean gebkatwithkz = CTools.isGebKatsWithKZ();
	    
	    // Item 3 switches between opening the catalog and manual input, depending on useLstgWahl.
	    // Without a customer or without catalogs with KZ, it is hidden and manual input mode is
	    // reset.
	    if (kunde && gebkatwithkz && !showlstgwahl)
	    {
	    	item3.setTitle("Katalogauswahl zeigen");
	    	item3.setIcon(R.drawable.liste);
	    	item3.setVisible(true);
	    }
	    else if (kunde && gebkatwithkz && showlstgwahl)
	    {
	    	item3.setTitle("Leistung eingeben");
	    	item3.setIcon(R.drawable.input);
	    	item3.setVisible(true);
	    }
	    else
	    {
	    	CVars.useLstgWahl = false;
	    	item3.setVisible(false);
	    }

	    MenuItem item4 = menu.getItem(4);
	    item4.setTitle("Kundeninfo ...");
	    item4.setIcon(R.drawable.paties);
	    item4.setVisible(true);
	    
	    // Leistung scannen
	    MenuItem itm5 = menu.getItem(5);
	    // The scan entry is always hidden.
	    itm5.setVisible(false);
	    
	    myMenu = menu;
	    return true;
	}
	
	public void checkMenueButtonState(Menu menu)
	{
		try
		{
			// Refreshes menu visibility and decides whether the normal end button may show. Any
			// exception, such as a null menu, is logged and leaves the views as they are.
			Boolean gebkatwithkz = CTools.isGebKatsWithKZ();
			Boolean kunde = Integer.parseInt(workInfo.KundeIdx) > 0;
			// In timestamp-only mode the record is treated as having no services, so the remove
			// and info entries stay hidden.
			Boolean lstgs = workInfo.lstgs != null && workInfo.lstgs.size() > 0 && !CVars.useOnlyAsTimeStamp;
		    Boolean gplantelstgs = CVars.TourItem != null && CVars.TourItem.lstgs != null && CVars.TourItem.lstgs.size() > 0;
		    Boolean showlstgwahl = CVars.useLstgWahl && !CVars.useOnlyAsTimeStamp;
		    // True when there is no catalog list to choose from, or in timestamp-only mode. Either
		    // case hides the catalog entry.
		    Boolean geinesliste = CVars.useOnlyAsTimeStamp || CVars.GebKats == null || CVars.GebKats.size() == 0;
		    	
		    menu.getItem(0).setVisible(kunde);
		    menu.getItem(1).setVisible(lstgs);
		    menu.getItem(2).setVisible(lstgs && gplantelstgs);
	
		    MenuItem catalogItem = menu.getItem(3);
		    if (gebkatwithkz && kunde && !showlstgwahl && !geinesliste)
		    {
		    	catalogItem.setTitle("Katalogauswahl zeigen");
		    	catalogItem.setIcon(R.drawable.liste);
		    	if (CVars.useOnlyAsTimeStamp)
		    		catalogItem.setVisible(false);
		    	else
		    		catalogItem.setVisible(true);
		    }
		    else if (gebkatwithkz && kunde && showlstgwahl && !geinesliste)
		    {
		    	catalogItem.setTitle("Leistung eingeben");
		    	catalogItem.setIcon(R.drawable.input);
		    	if (CVars.useOnlyAsTimeStamp)
		    		catalogItem.setVisible(false);
		    	else
		    		catalogItem.setVisible(true);
		    }
		    else
		    {
		    	CVars.useLstgWahl = false;
		    	catalogItem.setVisible(false);
		    }
		    
		    // Without a customer index above 0, the end buttons are left as they are.
		    if (!kunde)
		    	return;
		    
		    // view endeoenly or ende
		    if (!CVars.useOnlyAsTimeStamp)
		    {
			    if (btnEndeChange.getVisibility() == View.VISIBLE)
			    {
					// With no tour, or a plan while the record is empty, the normal end is hidden
					// and the record is marked changed. Only the swipe to the note dialog remains.
					if (CVars.TourItem == null || (gplantelstgs && !lstgs) || (gplantelstgs && (workInfo.lstgs != null && workInfo.lstgs.size() == 0)))
					{
						// Ändern
						btnEnde.setVisibility(View.INVISIBLE);
						workInfo.changed = true;
						return;
					}
					if (lstgs && gplantelstgs)
					{
						// liste jetzt und geplante prüfen
						if (workInfo.lstgs.size() != CVars.TourItem.lstgs.size())
						{
							// Ändern
							btnEnde.setVisibility(View.INVISIBLE);
							workInfo.changed = true;
							return;
						}
						
						// Starts at -1 and is incremented before use, so the record's item i is
						// compared with plan item i. Order matters here: plan [A,B] with current
						// [B,A] hides the button. The size check above keeps get(idx) in range.
						int idx = - 1;
						for (CGebKatLeistung lstg : workInfo.lstgs)
						{
							idx++;
							if (!lstg.lstgID.equals(CVars.TourItem.lstgs.get(idx).lstgID))
							{
								// Ändern
								btnEnde.setVisibility(View.INVISIBLE);
								workInfo.changed = true;
								return;
							}
						}
					}
			    }
			}
			else
			{
				if (btnEndeChange.getVisibility() == View.VISIBLE)
				{
					btnEndeChange.setVisibility(View.INVISIBLE);
				}
			}
		    
		    // Reached when nothing differs from the plan, or in timestamp-only mode. The normal
		    // end becomes visible again.
		    if (btnEnde.getVisibility() == View.INVISIBLE)
		    	btnEnde.setVisibility(View.VISIBLE);
	    }
	    catch (Exception e)
	    {
	    	Log.e("WD", e.toString());
	    }
	}
	
	@Override
	public boolean onMenuOpened(int featuretxt, Menu menu) 
	{
		// Refreshes visibility first, then sets item 3's text from the current input mode. Without
		// catalogs with KZ, the entry is hidden and the method returns before calling super.
		checkMenueButtonState(menu);
		
        myMenu = menu;
	    // menu item converter
		try
		{
		    MenuItem item3 = menu.getItem(3);
		    
		    if (!CTools.isGebKatsWithKZ())
		    {
		    	item3.setVisible(false);
		    	return true;
		    }
		    if (CVars.useLstgWahl)
		    {
		    	item3.setTitle("Leistung eingeben");
		    	item3.setIcon(R.drawable.input);
		    }
		    else
		    {
		    	item3.setTitle("Katalogauswahl zeigen");
		    	item3.setIcon(R.drawable.liste);
		    }
		} 
		catch (Exception e) 
		{
		}
	    return super.onMenuOpened(featuretxt, menu);
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		Boolean started = false;
		
        switch (item.getItemId()) 
        {
	        case R.id.item1:
	        	// add Lstgs 
	        	Boolean gebkatwithkz = CTools.isGebKatsWithKZ();
	        	// Equivalent to gebkatwithkz && useLstgWahl. Example: catalogs with KZ and
	        	// selection mode on open the list screen. Any other combination opens the
	        	// free-text dialog.
	        	if ((gebkatwithkz) ? CVars.useLstgWahl : gebkatwithkz)
				{
	        		showLeistungsAnzeige();
				}
				else		
				{
					showDialog(DIALOG_ADD_LSTG);
				}
	        	return true;
	        case R.id.item2:
				// delete lstgs
	        	CVars.tmpWorkLstgs = workInfo.lstgs;
	        	CVars.aktualState = stateEnum.StateWorkingDelLstg;
				startActivity(new Intent(this, ActivityListeLeistungen.class));
				return true;
	        case R.id.item3:
				// info lstgs
	        	showToDos();
				return true;
	        case R.id.item4:
	        	// Mängelatalog zeigen
	        	gebkatwithkz = CTools.isGebKatsWithKZ();
	        	if (!gebkatwithkz)
	        	{
			    	item.setVisible(false);
			    	return true;
	        	}
	        	if (CVars.useLstgWahl)
	    	    {
	        		CVars.useLstgWahl = false;
					showDialog(DIALOG_ADD_LSTG);
	    	    }
	    	    else
	    	    {
	    	    	CVars.useLstgWahl = true;
		    		showLeistungsAnzeige();
	    	    }
	    	    
	    	    return true;
	        case R.id.item5:
				// Kunden Info
	        	startActivity(new Intent(this, ActivityKundenDetails.class));
				
				return true;
	        default:
	            // Items not handled here go to the base class.
	            return super.onContextItemSelected(item);
        }
    }
	
	// *************************************************************************************//
	
	private void showLeistungsAnzeige()
	{
		// The list screen receives the record's list reference through CVars.tmpWorkLstgs.
		CVars.tmpWorkLstgs = workInfo.lstgs;
		CVars.aktualState = stateEnum.StateWorkingViewListeLstgs;
		startActivity(new Intent(this, ActivityListeGebKats.class));
	}
	
	private void showToDos()
	{
		// List Leistungen only
		CVars.tmpWorkLstgs = workInfo.lstgs;
		
		// An empty list shows a toast instead of opening the screen.
		if (workInfo.lstgs.size() == 0)
		{
			showInfo("Es sind keine Leistungen geplant.");
			return;
		}
		
		startActivity(new Intent(this, ActivityListeLstgsOnlyView.class));
	}
	
	private void startNfcAdapter()
	{
		// getDefaultAdapter returns null on a device without NFC. canUseNFC then becomes false,
		// and later enable and disable calls skip all work.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
	    pendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
	    if (mAdapter == null)
	    {
	    	CVars.canUseNFC = false;
	    }
	    else
	    {
	    	IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
	        tech.addCategory(Intent.CATEGORY_DEFAULT);
	        writeTagFilters = new IntentFilter[] {tech};
	        if (workInfo.usedNFCzumStarten)
	        	tvStatus.setText("NFC aktiv ...");
	        else
	        	tvStatus.setText("NFC verfügbar ...");
	        CVars.canUseNFC = true;
	    }
	}
	
	private void enableForgroundNfcWatcher()
	{
	    // Needs both usable NFC and a logged-in user, and looks up the adapter on first use. Null
	    // filters and tech lists make the platform deliver every tag to this activity. If the call
	    // throws, the exception is dropped and nfcaktiv_ stays false, so a later call such as
	    // onResume tries again.
	    if (CVars.canUseNFC && CVars.user != null) 
	    {
	    	if (mAdapter == null)
	    		startNfcAdapter();
	
	    	if (mAdapter != null && !nfcaktiv_) 
	    	{
	    		try
	    		{
	    			mAdapter.enableForegroundDispatch(this,pendingIntent, null, null);
	    			nfcaktiv_ = true;
	            } 
	    		catch (Exception ex)
	    		{
	    		}
	    	}
	    }
	}
	
	private void disableForegroundNfcWatcher()
	{
	    if (CVars.canUseNFC) 
	    {
	        if (mAdapter != null) 
	        {
	        	try
	        	{
	        		// Cleared before the call, so the flag is false even if disabling throws.
	        		nfcaktiv_ = false;
	                mAdapter.disableForegroundDispatch(this);
	            } 
	        	catch (Exception ex)
	        	{
	            }
	        }
	    }
	}

	
	private void showInfo(String info)
	{
		// The unconverted text is stored, and only the toast gets "||" turned into line breaks.
		// Example: "A||B" shows as two lines.
		CVars.lastStateInfo = info;
		info = info.replace("||", "\n");
		toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG);
		toast.show();
	}
	
	// ****************** finish no plan ********************//
	private void saveNoPlan()
	{
		// Follows the same finishing steps as the normal end swipe. The record is always marked
		// changed, and NFC dispatch is turned off only if it was active.
		workInfo.changed = true;
		workInfo.Ende = CTools.actualTime();
		
		if (CVars.workItems == null)
			CVars.workItems = new Vector<CWorkItem>();
		
		workInfo.idx = CVars.workItems.size();
		workInfo.Index = String.valueOf(workInfo.idx);
		
		if (CVars.TourItem != null)
		{
			if (!CVars.TourItem.EpGUID.equals("")) 
				workInfo.EpGUID = CVars.TourItem.EpGUID;
		}
		
		CVars.workItems.add(workInfo);
		CVars.kunde = null;
		CVars.aktualState = stateEnum.StateWorkingEnd;
		CVars.restartServiceBaseData = true;
		CTools.clearTimer();
		if (nfcaktiv_)
			disableForegroundNfcWatcher();
		finish();
	}
	
    /**
     * Builds each managed dialog once per id. Example: the note dialog prefills noPlanInfo and
     * saves through saveNoPlan. The add dialog appends a manual service. Any other id falls back
     * to the base implementation.
     */
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    	
	    switch(id)
		{
			case DIALOG_FINISH_NO_PLAN:
				// Info zum Einsatz
			    builder.setTitle("   Bitte Info zum Einsatz ...");
			    builder.setIcon(R.drawable.ic_launcher);
			    // Declared final so the OK listener can read the entered text.
			    final EditText input = new EditText(this);
			    input.setInputType(InputType.TYPE_CLASS_TEXT);
			    input.setHint(" bitte Info hier eingaben ...");
			    input.setMaxLines(1);
			    input.setSingleLine();
			    
			    input.setText("");
			    if (noPlanInfo != null)
			    	input.setText(noPlanInfo);
			    
			    builder.setView(input);
			    // Cancel only dismisses the dialog, and the visit keeps running.
			    builder.setNegativeButton(R.string.btnAbbrechen, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
			    
			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed note is stored before saving. An empty note is accepted.
						workInfo.Info = input.getText().toString().trim();
						saveNoPlan(); 
					}
				});

			    dialog = builder.create();
		    	break;
			case DIALOG_ADD_LSTG:
				// Leistungsbeschreibung 
			    builder.setTitle(" Leistung erbracht ...");
			    builder.setIcon(R.drawable.ic_launcher);
			    final EditText inputadd = new EditText(this);
			    inputadd.setInputType(InputType.TYPE_CLASS_TEXT);
			    
			    // The hint changes in timestamp-only mode, where the entry serves as a visit note.
			    if (CVars.useOnlyAsTimeStamp)
			    	inputadd.setHint(" Einsatzinfo hier eingeben ...");
			    else
			    	inputadd.setHint(" bitte Leistung benennen ...");
			    
			    inputadd.setMaxLines(1);
			    inputadd.setSingleLine();
			    
			    inputadd.setText("");
			    builder.setView(inputadd);
			    builder.setNegativeButton(R.string.btnAbbrechen, new DialogInterface.OnClickListener() 
			    {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					    checkMenueButtonState(myMenu);
					}
				});
			    
			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Blank input is ignored and nothing is added.
						String inpt = inputadd.getText().toString().trim();
						if (inpt.equals(""))
							return;
						
						CGebKatLeistung lstg = new CGebKatLeistung(workInfo.lstgs.size());
						// Manual IDs are 100000 plus the current count. Example: with two services
						// the new entry gets "100002" and constructor argument 2.
						lstg.lstgID = String.format("%s",100000 + workInfo.lstgs.size());
						lstg.bezeichnung = inpt;
						workInfo.lstgs.add(lstg);
					    // Hidden first, then re-evaluated. A manual entry changes the count
					    // against any plan, so with a tour the button stays hidden.
					    btnEnde.setVisibility(View.INVISIBLE); 
					    checkMenueButtonState(myMenu);
					}
				});

			    dialog = builder.create();
		    	break;
			case DIALOG_DELETE_LSTG:
				// Leistungsbeschreibung 
			    builder.setTitle(" Leistung nicht erbracht ...");
			    builder.setIcon(R.drawable.ic_launcher);
			    final EditText inputdel = new EditText(this);
			    inputdel.setInputType(InputType.TYPE_CLASS_TEXT);
			    inputdel.setHint(" bitte Leistung benennen ...");
			    inputdel.setMaxLines(1);
			    inputdel.setSingleLine();
			    
			    inputdel.setText("");
			    builder.setView(inputdel);
			    builder.setNegativeButton(R.string.btnAbbrechen, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						
					}
				});
			    
			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Same steps as the add dialog: blank input is ignored, and otherwise an
						// entry with ID 100000 plus the list size is appended.
						String inpt = inputdel.getText().toString().trim();
						if (inpt.equals(""))
							return;
						
						CGebKatLeistung lstg = new CGebKatLeistung(workInfo.lstgs.size());
						lstg.lstgID = String.format("%s", 100000 + workInfo.lstgs.size());
						lstg.bezeichnung = inpt;
						workInfo.lstgs.add(lstg);
					    btnEnde.setVisibility(View.INVISIBLE); 
					    checkMenueButtonState(myMenu);
					}
				});

			    dialog = builder.create();
		    	break;
		}
		
	    // An id not handled above gets the base implementation's result.
	    if (dialog == null)
	    {
	    	dialog = super.onCreateDialog(id);
	    	return dialog;
	    }    
	    return dialog;
    }
	
	// ************************ NFC Functions ***************************************//
	@Override
	protected void onNewIntent(Intent intent)
	{
	     try 	// get tag object from intent
	     {
		     Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		     if(tag == null){
		         return;
		     }			

			 NdefMessage message = null;
			 NFCType tagType = null;
			int type = -1;
			CKunde kundeLstg = null;
			int first = 0;
			// Ndef.get returns null for a tag without NDEF support. The cached message can be
			// null, and getTagType can return null. Each of these throws below and ends handling
			// through the outer catch.
			Ndef ndef = Ndef.get(tag);			
			message = ndef.getCachedNdefMessage();
			tagType = getTagType(message);
			type = tagType.ordinal();			
			NdefRecord[] records = message.getRecords();
			String data = "";
					
			for (NdefRecord ndefRecord : records) 
			{
			
				try
				{ 
					// Each record's payload is read as text and parsed as an integer. Example:
					// "-3" looks up an employee service with getMaLstg(-3), and "42" looks up a
					// customer with getKunde(42). Zero, or an empty lookup list, gives no match.
					int nr = Integer.parseInt(getTagText(ndefRecord.getPayload()));
					
					if (nr < 0 && CVars.MaLstgs.size() > 0)
					{
						kundeLstg = CTools.getMaLstg(nr);
					}
					else if (nr > 0 && CVars.Kunden.size() > 0)
						kundeLstg = CTools.getKunde(nr);
					else
						kundeLstg = null;
					
					// A tag whose looked-up entry has the same idx as the current customer ends
					// the visit.
					if (kundeLstg != null && kundeLstg.idx == CVars.kunde.idx)
					{
						workInfo.Ende = CTools.actualTime();
						// first only appears in the error text of the catch below.
						first = Integer.parseInt(kundeLstg.index);
						
						// check is Work from Tour
						CVars.usingNFCBeendet = true;
						workInfo.usedNFCzumBeenden = CVars.usingNFCBeendet;
						
						// Same plan check as the end swipe. On a mismatch the note dialog opens
						// and the method returns, with Ende and the NFC end flag already set.
						if (CVars.workItems != null && !checkChangingLeistungen())
						{
							noPlanInfo = "Leistungen geändert.";
							showDialog(DIALOG_FINISH_NO_PLAN);
							return;
						}
							
						if (CVars.workItems == null)
							CVars.workItems = new Vector<CWorkItem>();
						
						workInfo.idx = CVars.workItems.size();
						workInfo.Index = String.valueOf(workInfo.idx);
						if (CVars.TourItem != null)
						{
							if (!CVars.TourItem.EpGUID.equals(""))
								workInfo.EpGUID = CVars.TourItem.EpGUID;
						}
						
						CVars.workItems.add(workInfo);
						CVars.kunde = null;
						CVars.aktualState = stateEnum.StateWorkingEnd;
						CTools.clearTimer();
						disableForegroundNfcWatcher();
						finish();
						
						return ;
					}
					else
					{
						// Another entry with a negative idx asks to end the current work first. A
						// positive idx names that customer. An idx of 0 returns silently. A number
						// with no entry reports that it cannot be used.
						if (kundeLstg != null && kundeLstg.idx != CVars.kunde.idx)
						{
							if (kundeLstg.idx < 0L)
								showInfo("Bitte erst die aktuelle Arbeit beenden.");
							else if (kundeLstg.idx > 0L)	
								showInfo("Um Leistungen zu " + kundeLstg.NameVorname() + " zu erfassen, bitte erst die aktuelle Aufgabe beenden.");
							else
								return ;
						}
						else
							showInfo("Nummer " + nr + " kann nicht verwendet werden.\n");
					}	
				}
				catch (Exception e)
				{
					// A failure for one record shows its raw text and moves on to the next record.
					// If even rereading the payload fails, handling stops.
					data = "konnte Kundeninfo nicht lesen ...\n\n" + e.getMessage();
			        try
					{
			        	data = data + "\n" +first + " : "  + getTagText(ndefRecord.getPayload());
			        	showInfo(data);
					}
			        catch (Exception ex) 
			        {
			        	showInfo( data + "konnte Tag nicht lesen ...\n\n"+ e.getMessage());
			        	return;
					}
				}	
				first ++;
			}
	     }
	     catch (Exception e) {
			
	    	 // Failures outside the record loop end handling without a toast.
	    	 String data = "konnte Record nicht lesen ...\n\n"+ e.getMessage();
		}
	}
	
	/**
	 * Returns the type of the first record that is a well-known text, URI or smart-poster record,
	 * or an absolute URI. Other records are skipped. The result is null when none match or the
	 * message is null.
	 */
	private NFCType getTagType(NdefMessage message) 
	{
		if(message == null) {
			return null;
		}
		
		NdefRecord[] records = message.getRecords();
		
		for (NdefRecord ndefRecord : records) 
		{
			if(ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN)
			{
				if(Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) 
				{
					return NFCType.TEXT;
				}
				else if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) 
				{
					return NFCType.URI;
				}
				else if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_SMART_POSTER)) 
				{
					return NFCType.SMART_POSTER;
				}
			}
			else if(ndefRecord.getTnf() == NdefRecord.TNF_ABSOLUTE_URI)
			{
				return NFCType.ABSOLUTE_URI;
			}
		}
		
		return null;
	}
	
	/**
	 * Decodes the NFC Forum text record layout. Bit 7 of the status byte picks the encoding, the
	 * low six bits give the language code length, and the text follows. Example: payload
	 * 0x02,'e','n','4','2' gives UTF-8, a length of 2, and text "42" from offset 3. On any failure
	 * it prints the stack trace and returns null.
	 */
	private String getTagText(byte[] payload) 
	{
		if(payload == null) 
		{
			return null;
		}
		
		String textEncoding;
		
		try
		{					
			textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";  // Get the Text Encoding
			int languageCodeLength = payload[0] & 0x3f;             // Get the Language Code, e.g. "en"
			
			return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);  // Get the Text
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
