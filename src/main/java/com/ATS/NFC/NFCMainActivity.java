/*
 * Drives the start screen of an NFC work-recording app, with its shared state held in the static
 * fields of CVars. onCreate asks for permissions and, once storage access exists, initalize loads
 * the master data files and restores the last user. After that, onResume and onRestart run
 * testEnumState, a two-stage switch over CVars.aktualState that reacts to whatever the last child
 * activity left behind. Scanned tags arrive through onNewIntent, and a text payload holding a
 * customer or service number opens the work screen. Three AsyncTasks upload unsent work items by
 * HTTP POST, download changed master files when their timestamp files differ, and restart the send
 * service; their results flow back into the menu, dialogs and toasts.
 */
package com.ATS.NFC;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The activity holds UI references and per-screen flags, while almost all data and the state
 * machine value live in CVars. Child activities report back mostly by changing CVars.aktualState
 * before this one resumes.
 */
@SuppressLint("SimpleDateFormat")
public class NFCMainActivity extends Activity {

	ActionBar actionBar;
	ActionMode actionMode;
	ImageView btnKundenWahl;
	ImageView btnStartWork;
	Context ctx;
	TextView appTitle;
	TextView appInfo;
	NfcAdapter mAdapter;
	PendingIntent pendingIntent;
	IntentFilter[] writeTagFilters;
	/**
	 * Stays true until initalize has finished once, and is set back to true on logout. While it is
	 * true, createMainMenu leaves the menu items untouched.
	 */
	private static Boolean isStart = true;
	/**
	 * Set only after the ActionBar was set up without error. While it is true, setMainButtonsState
	 * and startNfcAdapter never show the in-layout customer button.
	 */
	private static Boolean isAction = false;
	Tag mytag;
	private TextView version;
	/**
	 * These ids are passed to showDialog and built in onCreateDialog. Values 9 to 20 are not used
	 * here.
	 */
	private static final int DIALOG_IS_BENUTZER = 1;
	private static final int DIALOG_FINISH = 2;
	private static final int DIALOG_LOGIN = 3;
	private static final int DIALOG_NO_WLAN = 4;
	private static final int DIALOG_NO_CONNECT_INPUTS = 5;
	private static final int DIALOG_NO_STAMM_FILES = 6;
	private static final int DIALOG_NO_EINSATZ = 7;
	private static final int DIALOG_DOWNLOAD = 8;
	private static final int DIALOG_ERROR_FALSE_BASE_MODUL = 21;
	/**
	 * Kept from onCreateOptionsMenu so that onRequestPermissionsResult can fill the menu once
	 * storage access is granted later.
	 */
	Menu TestMenu = null;
	/**
	 * createMainMenu points this at the same item as miEinsatz, so the download and send spinners
	 * replace the tours item's icon.
	 */
	MenuItem miProgress = null;
	MenuItem miEinsatz = null;
	MenuItem miKunden = null;
	MenuItem miOptions = null;
	MenuItem miLog = null;
	MenuItem miMA = null;
	MenuItem miTels = null;
	MenuItem miInfo = null;
	MenuItem miStamm = null;
	/**
	 * Set true only when DownBaseData.doInBackground reaches its end without an early return.
	 * onPostExecute shows the summary dialog only in that case.
	 */
	Boolean baseRefresh = false;
	/**
	 * Text summary built by DownBaseData. It is shown in DIALOG_DOWNLOAD.
	 */
	String mipInfo = null;
	Boolean mustsend = false;
	/**
	 * Blocks a second SendWorkData from starting while one runs. It is set inside doInBackground
	 * and cleared in onPostExecute.
	 */
	Boolean isSending = false;
	/**
	 * Null until a send run completes its loop. An early return on a refused upload leaves it
	 * null, so nothing is shown.
	 */
	String mipSendInfo = null;
	/**
	 * Number of items the server confirmed with OK in the current send run.
	 */
	int sendcount = 0;
	ConnectivityManager myConnManager = null;
	boolean setForegroundWatcher = false;
	int waited = 0;
	Boolean isRunning_ = false;
	boolean touchStart = false;
	String stammFilesFolder = "";
	/**
	 * Set when logging out or closing the app, together with clearing dataTimer.
	 */
	Boolean break_ = false;
	Thread dataTimer = null;
	int last_pati_nr = 0;
	Boolean isComming = false;
	/**
	 * Toggled on every StateUserWahl pass without a user, so the employee list opens only on every
	 * second pass.
	 */
	private static boolean bUserListeAnzeigen = true;
	private static Boolean test = false;

	TextView infoText;
	TextView statusText;
	private static Toast toast;
	private static final String TAG = NFCMainActivity.class.getSimpleName();
	private enum NFCType {
		UNKNOWN, TEXT, URI, SMART_POSTER, ABSOLUTE_URI
	};

	/**
	 * Appended to infoText by the no-assignments dialog and removed again at the start of each
	 * testEnumState run.
	 */
	private String stringNoEinsätze = "\n\nKeine neuen Einsätze.";
	/**
	 * Swipe start and end coordinates for the start-work button; a start value of 0 means no
	 * gesture is in progress.
	 */
	float touchXs;
	float touchXe;
	float touchYs;
	float touchYe;
	long beginn;
	long ende;
	/**
	 * Notification id reused for each notify call, so a later notify replaces the notification.
	 */
	int mBuilderID = 0;
  	/**
  	 * Builds the views, wires the customer button and the swipe gesture, sets up the ActionBar and
  	 * requests permissions. Loading starts here only if storage access is already granted;
  	 * otherwise onRequestPermissionsResult starts it.
  	 */
  	@SuppressLint("ClickableViewAccessibility") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		this.setTitle(" NFC");
		appTitle = (TextView) findViewById(R.id.app_title);
		appInfo = (TextView) findViewById(R.id.app_Info);
		version = (TextView) findViewById(R.id.lblVersion);
		// Fills the version label from the program version resource and copies the same string
		// into CVars.version for other screens.
		version.setText(this.getString(R.string.lblVersion,
				this.getText(R.string.infoProgrammVersion)));
		version.invalidate();
		CVars.version = this.getString(R.string.infoProgrammVersion);
		infoText = (TextView) findViewById(R.id.infoText);
		statusText = (TextView) findViewById(R.id.lblStatus);
		btnKundenWahl = (ImageView) findViewById(R.id.imgKundenWahl);
		// Hidden until setMainButtonsState finds a user and a customer list, and only when no
		// ActionBar is in use.
		btnKundenWahl.setVisibility(View.INVISIBLE);		
		btnKundenWahl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty tour list takes priority, so the customer list appears only when no
				// tours are loaded.
				if(CVars.Touren != null && CVars.Touren.size() != 0){
					showTourenAuswahl();
				}
				else
				{
					showKundenAuswahl();
				}
				
			}
		});

		btnStartWork = (ImageView) findViewById(R.id.imgStartWork);
		btnStartWork.setVisibility(View.INVISIBLE);
		btnStartWork.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {		
			    	switch (event.getAction()) {				    	
					case MotionEvent.ACTION_DOWN:
						// A second ACTION_DOWN while a gesture is already recorded, such as a
						// second finger, is consumed and ignored, so the first start point stays.
						if(touchXs > 0 || touchYs > 0){
							return true;
						}
						touchXs = event.getX();
						touchYs = event.getY();	
						touchStart = true;
						break;
				
					case MotionEvent.ACTION_UP:
						touchXe = event.getX();
						touchYe = event.getY();
						// Only a rightward swipe wider than 300 pixels counts. For example, down
						// at x=50 and up at x=400 gives 350, which opens the work screen in manual
						// mode with usingNFC false; up at x=300 gives 250 and does nothing.
						if((touchXe - touchXs) > 300){
							CVars.usingNFC = false;
							showWorkingScreen();	
						}
						// Resetting to 0 lets the next ACTION_DOWN start a new gesture.
						touchXs = 0;
						touchYs = 0;
						touchXe = 0;
						touchYe = 0;
						break;
				
					default:
						break;
					}			    	
					// Every event is consumed, so the view gets no ordinary click handling.
					return true;
			}
		});

		// If getActionBar fails, the rest of this block is skipped and isAction stays false, so
		// the layout's own title views stay in use.
		try {
			actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(" WinDIA NFC");
			actionBar.setSubtitle(" Startfenster");
			actionBar.show();
			
			appTitle.setVisibility(View.INVISIBLE);
			appInfo.setVisibility(View.INVISIBLE);
			btnKundenWahl.setVisibility(View.INVISIBLE);

			isAction = true;
		} catch (Exception ex) {
			Log.e("NFC", "ActionBar create - " + ex.getMessage());
		}

		try{
		// Starting in StateWaiting means initalize keeps that state instead of switching to
		// StateLoading.
		CVars.aktualState = CVars.stateEnum.StateWaiting;
		
		// The request is asynchronous, so this check still sees the old grant state. On a first
		// start the loading happens later in onRequestPermissionsResult.
		Berechtigungen();

		if (CTools.hasPermissions(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )){
			this.initalize();
		}
		
		}catch(Exception e){
			Log.e("NFC", e.getMessage());
		}
		
		// Posts a fixed "next assignment" notification. Any failure is only logged, so the
		// activity still starts.
		try{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				    this);
				// Icon wird in der Benachrichtigungsleiste angezeigt
				mBuilder.setSmallIcon(R.drawable.notification);
				// Titel wird in der Benachrichtigungsleiste angezeigt
				mBuilder.setContentTitle("WinDIA NFC");
				// Text wird in der Benachrichtigungsleiste angezeigt
				mBuilder.setContentText("Nächster Einsatz");

				
				//
				// Erstellen des Onklick-Ergebnis
				
				PendingIntent notify = PendingIntent.getActivity (NFCMainActivity.this, 0, null, PendingIntent.FLAG_UPDATE_CURRENT);
				// Angeben des Intents als Ziel der Aktion
				mBuilder.setContentIntent(notify);
				
				//
				// Benachrichtigung ausgeben
				
				// die Variable NotificationManager enthält nach dem Aufruf der Funktion getSystemService einen Manager für Benachrichtigungen
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
				// Ausgeben der Benachrichtigung, mit einer ID und den Einstellungen
				notificationManager.notify(mBuilderID, mBuilder.build());
				
		}catch (Exception ex){
			Log.e("NFC", "Create Notificatione: " + ex.getMessage());
		}
	}
	
	/**
	 * On back, first steps out of a pending start: with no customer it hides the start button, and
	 * with a customer it reopens the tour or customer list. Only when the start button is hidden
	 * does it re-arm NFC dispatch and ask whether to quit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK){	
			
			if(btnStartWork.getVisibility() == View.VISIBLE){
				if(CVars.kunde == null){
					btnStartWork.setVisibility(View.INVISIBLE);
				}
				else
				{
					if (CVars.TourItem != null) {
						showTourenAuswahl();
					}
					else
					{
						showKundenAuswahl();
					}					
				}
			}
			else{
				enableForgroundNfcWatcher();
				showDialog(DIALOG_FINISH);
			}
	     
		    // Passing KEYCODE_UNKNOWN with a null event keeps the base class from applying its
		    // back handling, so the activity is not closed here.
		    return super.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null);
		 }
		
		return super.onKeyDown(keyCode, msg);
	}
	

	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	/**
	 * Returns at once while waiting. Otherwise it runs the state machine and rebuilds the NFC
	 * adapter only when testEnumState returns true, which happens after an info-activity break or
	 * after a successful login with NFC.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();			
		
		{
			// state check 
			if(CVars.aktualState == CVars.stateEnum.StateWaiting){
				return ;
			}
			try{
				if(this.testEnumState()){
					this.startNfcAdapter();
				}
			}
			catch(Exception e){
				Log.e("NFC", e.getMessage());
			}
		}
	}
	/**
	 * While waiting with a logged-in user, or after disableForegroundNfcWatcher set restartNFC,
	 * the only work is to re-enable foreground dispatch and the state machine is skipped.
	 */
	@Override
	protected void onResume() {	
		super.onResume();		
		try{
				if ((CVars.aktualState == CVars.stateEnum.StateWaiting && CVars.user != null) || CVars.restartNFC) {
					enableForgroundNfcWatcher();									
					return;
				}
		}catch(Exception e){
			Log.e("NFC", e.getMessage());
		}

		try {
			this.testEnumState();
		} catch (Exception e) {
			Log.e("NFC", e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * The true argument also drops the adapter reference, and clearing crypt forces a new cipher
	 * object on the next send.
	 */
	@Override        
	protected void onDestroy() {
		super.onDestroy();
		// disable NFC stuff here
		this.disableForegroundNfcWatcher(true);				
		
		CVars.crypt = null;
	}


	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        // 2 is the request code used in Berechtigungen. As in onCreate, storage access decides
	        // whether the files are read.
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && CTools.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	            	// onCreateOptionsMenu skipped createMainMenu without storage access, so the
	            	// menu is filled here with the saved TestMenu.
	            	initalize();
	            	createMainMenu(TestMenu);	                
	               
	            }
	            return;
	        }
	    }
	}
	
	/**
	 * Loads master data if needed, restores the last user and decides whether the app can be used.
	 * It runs from onCreate, after granted permissions, and for StateNothing and StateReLoad.
	 */
	private void initalize(){
		if(CVars.aktualState != CVars.stateEnum.StateWaiting)
			CVars.aktualState = CVars.stateEnum.StateLoading;
		
		// The Android id is read once and then reused from CVars.
		if (CVars.androidID == null || CVars.androidID.equals("")) {
			CVars.androidID = Settings.Secure.getString(NFCMainActivity.this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}		
		
		// Files are read only when the master data folder exists and the user or the customer list
		// is still missing, so a resumed session does not read them again.
		if (CTools.ExistsStammPath()
				&& (CVars.user == null || CVars.Kunden == null || CVars.Kunden
						.size() == 0)) {
				this.readFiles();
		}
		// A null user list means no master files were read. The app is disabled, and the options
		// screen opens when no server address is set.
		if (CVars.Users == null) {
			statusText.setText(R.string.noStammFiles);
			CVars.canUseApplication = false;
			if (CVars.iisAddress == null || CVars.iisAddress.equals("")) {
				this.showOptions(); // noch keine Einstellungen !
			}
		} else {
			// Both a user and a non-empty customer list are needed to enable the app. The launch
			// intent is then checked for a tag, so a start caused by scanning leads straight to
			// work.
			if (CVars.user != null && CVars.Kunden != null
					&& CVars.Kunden.size() != 0) {
				CTools.readIni();
				CVars.canUseApplication = true;
				if (CVars.canUseNFC) {
					Toast.makeText(
							this,
							getString(R.string.info_wait_for_scan),
							Toast.LENGTH_LONG).show();
					this.handleNfcIntent(getIntent());
				}
			}
		}		
		// This may restore the remembered user and show the "is that you" dialog.
		this.testUserState();
		// From here on createMainMenu fills the menu.
		isStart = false;
		if(CVars.aktualState == CVars.stateEnum.StateLoading)
			CVars.aktualState = CVars.stateEnum.StateLoadingEnded;	
		
		// The dialog appears only when both the LAN and the Wi-Fi server addresses are empty; its
		// OK button opens the options.
		if (!this.checkConnectivityInputs())
			showDialog(DIALOG_NO_CONNECT_INPUTS);
		
	}
	
	/**
	 * Asks for accounts, storage and phone state in one request. Code 2 is matched in
	 * onRequestPermissionsResult; failures are only logged at info level.
	 */
	@SuppressLint("CheckResult")
	private void Berechtigungen() {
		try {
		      String[] requestPermissions = new String[] { Manifest.permission.GET_ACCOUNTS,  Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
		      if (!CTools.hasPermissions(this, requestPermissions)) {
		        ActivityCompat.requestPermissions(this, requestPermissions, 2);

		      }
		} catch (Exception ex) {
			Log.i("NFC", "Berechtigungen : MainActivity");
		}
	}
	
	/**
	 * liefert die Anzahl der gültigen Telefonnummern des Nutzers (0 bis 2)
	 */
	private int getCountNumbersFromUserPhone() {

		int counter = 0;

		String nr_tel_1 = CVars.userPhone.tel1;
		// Separators are removed before the empty test, so a value made only of dashes, slashes,
		// colons and spaces counts as no number.
		nr_tel_1 = getReplacedNumber(nr_tel_1);
		if (!nr_tel_1.equals(""))
			counter++;
		
		String nr_tel_2 = CVars.userPhone.tel2;
		nr_tel_2 = getReplacedNumber(nr_tel_2);
		
		
		if (!nr_tel_2.equals(""))
			counter++;

		return counter;
	}

	/**
	 * Returns the byte length of pati.dia in the master data folder, or 0 when the file is
	 * missing. The selection screens compare it with CVars.KundenFileLength to notice a replaced
	 * customer file and read the files again.
	 */
	private long getKundenFileLength() {

		File dir = new File(CTools.PathStamm);
		File file = new File(dir.getAbsolutePath() + "/pati.dia");
		if (file != null && file.exists() && file.isFile()) {
			return file.length();
		}
		return 0L;
	}

	/**
	 * tel1 wins when it is non-empty after cleaning. tel2 is used only otherwise, and "" is
	 * returned when neither holds digits.
	 */
	private String getTheOneNumber() {
		String nummer = "";
		String number = CVars.userPhone.tel1;
		number = getReplacedNumber(number);
		if (!number.equals("")) {
			nummer = number;
		} else {
			number = CVars.userPhone.tel2;
			number = getReplacedNumber(number);
			if (!number.equals("")) {// und Nr. 2 gültig !
				nummer = number;
			}
		}
		return nummer;
	}

	/**
	 * Strips dashes, slashes, colons and spaces. For example "0123/45-67 89" becomes "0123456789",
	 * and null becomes "".
	 */
	private String getReplacedNumber(String value) {
		if (value == null) {
			return "";
		}

		return value.replace("-", "").replace("/", "").replace(":", "")
				.replace(" ", "").trim();
	}

	/**
	 * Decides whether unsent work items can go out now and starts SendWorkData. When nothing is to
	 * be sent, or no user is present, it sets restartServiceBaseData so that startServiceSendData
	 * restarts the send service.
	 */
	private void checkSendState() {

		if (this.isSending)
			return;

		// Nothing is sent while the login screen is open.
		if (CVars.user != null && CVars.aktualState != CVars.stateEnum.StateShowingLogin) {
			// A null list, an empty list and a list with no unsent items all mean nothing is left
			// to send.
			if (CVars.workItems == null) {
				CVars.restartServiceBaseData = true;
				return;
			}

			if (CVars.workItems.size() == 0) {
				CVars.restartServiceBaseData = true;
				return;
			}
			
			if(CVars.getCountNoSendedWorkItems() == 0)
			{
				CVars.restartServiceBaseData = true;
				return ;
			}
			
			if (!CTools.isConnectivityAvailable()) {
				this.showInfo("Keine Verbindungsmöglichkeit aktiv.\nBitte Einstellungen prüfen.");
				return;
			}
			
			// A Wi-Fi connection uses the company address, but an available LAN connection
			// replaces it with the general address. Both checks run every time.
			String sendAddress = null;
			if (CTools.isWLanAvailable() & CVars.iisFirma != null
					&& !CVars.iisFirma.equals(""))
				sendAddress = CVars.iisFirma;

			if (CTools.isLanAvailable()) {
				sendAddress = CVars.iisAddress;
			}

			if (sendAddress == null || sendAddress.equals("")) {
				this.showInfo("Daten können nicht gesendet werden.\nBitte Einstellungen prüfen.");
				return;
			}
			if(CVars.sCryptCode.equals(""))
			{
				this.showInfo("Kein Verschlüsselungspasswort festgelegt.\nBitte Einstellungen prüfen.");
				return;
			}
			
			// SendWorkData builds its POST address through CTools.getIISAddress and does not read
			// this argument. sendAddress only decides whether the send may start.
			new SendWorkData().execute(sendAddress);
			return;

		}		
		// Reached without a user or while the login is shown, so the send service is flagged for a
		// restart instead.
		CVars.restartServiceBaseData = true;
	}

	/**
	 * für jeden State sollte eine Aktion durchgeführt werden
	 * 
	 */
	public Boolean testEnumState() {
		// A requested restart ends this activity before anything else runs.
		if(CVars.Neustart){
			CVars.Neustart = false;		
			this.finish();
			return false;
		}
		checkNetWorkConnectivity();

		// The connection manager is refreshed so that CTools can reassess Wi-Fi and mobile
		// availability before any send decision.
		myConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		CTools.checkMobilityWIFI(myConnManager, getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE));
		CTools.checkMobilityLAN(myConnManager,
				getSystemService(Context.TELEPHONY_SERVICE));
		// Clears an earlier "no new assignments" notice, keeping the rest of the text.
		infoText.setText(infoText.getText().toString().replace(this.stringNoEinsätze,""));

		// Zustände, die vor dem Datenversand behandelt werden
		switch (CVars.aktualState) {
		case StateFinished:
			return false;
		case StateButtonMenuBreak:
			return false;
		case StateInfoActivityBreak:
			checkSendState();
			return true;
		case StateWaiting:
			checkSendState();
			return false;
		case StateWorking:
			return false;
		case StateOptions:
			CVars.aktualState = CVars.stateEnum.StateWaiting;
			break;
		// After a work session the settings are written and read back, the customer is cleared,
		// the UI is reset and the send service is flagged for a restart.
		case StateWorkingEnd:
			CTools.writeSetsToIni();
			CTools.readIni();
			CVars.kunde = null;
			setUserState();
			setMainButtonsState();
			if (!CVars.restartServiceBaseData)
				CVars.restartServiceBaseData = true;
			CVars.aktualState = CVars.stateEnum.StateWaiting;
			break;
		default:
			break;
		}

		// Sending runs before the second switch, so data is sent even if a later case opens a new
		// screen.
		checkSendState();
		startServiceSendData();

		// The second switch moves the screen flow on. Cases that open another activity return
		// false at once, so the buttons are not updated behind that screen.
		switch (CVars.aktualState) {
		case StateFinished:
		case StateButtonMenuBreak:
		case StateInfoActivityBreak:
		case StateWaiting:
		case StateOptions:
			return false;

		case StateShowUsers:
			showMitarbeiterAuswahl();
			return false;

		case StateNothing:
			this.initalize();
			break;

		// With a user in demo mode the login is skipped. Otherwise the state becomes
		// StateShowingLogin and the login activity opens.
		case StateAnmeldung:

			if (CVars.user != null) {
				if (CVars.isDemo) {
					setUserState();
					break;
				}
				CVars.aktualState = CVars.stateEnum.StateShowingLogin;
				startActivity(new Intent(NFCMainActivity.this,
						ActivityLogin.class));
				
				return false;
			} else {
				// nach Rückkehr vom Login
				if (CVars.aktualState == CVars.stateEnum.StateShowingLogin) {
					if (CVars.user == null) {
						statusText.setText("Bitte anmelden ...");

						showInfo("Anmeldung fehlgeschlagen !");
						return false;
					} else {
						showInfo("Hallo " + CVars.user.VornameName() + ", die Arbeit kann beginnen ...");
						
						if (CVars.canUseNFC) {
							return true;
						}
					}
				}
			}
			break;

		case StateAnmeldungBreaking:
		case StateAnmeldungLogged:
		
			setUserState();
			break;

		case StateInputNewKunde:
			ShowInputNewKunde();
			return false;

		case StateInputNewKundeAdded:
			saveNewKunden();
			showKundenAuswahl();
			return false;

		case StateInputNewKundeExists:
			showKundenAuswahl();
			showInfo("Der eingegebene Kunde existiert bereits.");
			return false;

		// The state is set to StateButtonMenuBreak before dialing, so returning from the dialer
		// does not dial again. One or two valid numbers both dial the number chosen by
		// getTheOneNumber, with tel1 first.
		case StateUserWahlPhone:
			CVars.aktualState = CVars.stateEnum.StateButtonMenuBreak;
			int anzNumbers = getCountNumbersFromUserPhone();

			switch (anzNumbers) {
			case 0:
				return false;

			case 1:

				String nummer = getTheOneNumber();
				nummer = getReplacedNumber(nummer);
				if (!nummer.equals(""))
					startActivity(new Intent(
							android.content.Intent.ACTION_DIAL, Uri
									.parse("tel:" + nummer)));
				return false;

			case 2:

				nummer = getTheOneNumber();
				nummer = getReplacedNumber(nummer);
				if (!nummer.equals(""))
					startActivity(new Intent(
							android.content.Intent.ACTION_DIAL, Uri
									.parse("tel:" + nummer)));

				return false;
			default:
				break;
			}
			// weiter wie bei StateUserWahl

		case StateUserWahl:
			// With no user the list opens on alternate passes. Starting with the flag true, the
			// first pass shows nothing and clears the flag, and the second pass shows the list and
			// sets it again.
			if (CVars.user == null) {
				if (!bUserListeAnzeigen)
					showMitarbeiterAuswahl();
				bUserListeAnzeigen = !bUserListeAnzeigen;
			}
			break;

		case StateOptionsEnded:
			CTools.writeSetsToIni();
			btnStartWork.setVisibility(View.INVISIBLE);
			CVars.aktualState = CVars.stateEnum.StateWaiting;
			break;

		// Runs after the options or a download changed data. Employees are read again only when
		// flagged, which also logs the current user out, and the customer files likewise. Tours
		// are reloaded only when a connection exists.
		case StateOptionsNewLoad:

			CTools.readInstitut();
			if (CVars.newReadMAs) {
				CVars.newReadMAs = false;
				CTools.readMitarbeiter();
				CTools.readMitarbeiterLeistungen();
				CVars.user = null;
			}

			if (CVars.newReadKunden) {
				CVars.newReadKunden = false;
				CTools.readKunden();
				CTools.readKundenBemerkungen();
				CTools.readKundenDiagnosen();
				CTools.readKundenVerordnungen();
			}

			CTools.writeSetsToIni();
			
			if(CTools.isConnectivityAvailable())
				CTools.readTouren();
			
			CVars.aktualState = CVars.stateEnum.StateWaiting;

			// Without a user both start buttons are hidden and the login prompt is shown.
			if (CVars.user == null) {
				infoText.setText("Bitte anmelden ...");
				btnKundenWahl.setVisibility(View.INVISIBLE);
				btnStartWork.setVisibility(View.INVISIBLE);
				return false;
			}
			break;

		// Reloads all files with a fresh cipher but does not call initalize, so the current user
		// stays logged in.
		case StateReLoadNoLogin:

			CVars.aktualState = CVars.stateEnum.StateWaiting;
			CVars.crypt = null;
			this.readFiles();
			resetWaitInfo();

			this.setMainButtonsState();
			break;

		case StateReLoad:
			CVars.aktualState = CVars.stateEnum.StateWaiting;
			this.initalize();
			break;

		// A customer was picked from a list. The info text names them, with the index prefixed for
		// admins, and the service list opens only when the chosen tour entry carries services.
		case StateKundenWahl:

			if (CVars.kunde != null) {
				String kundenName = "Warte auf Einsatzbeginn\nfür ";
				if (CVars.isAdmin)
					kundenName += CVars.kunde.index + " ";
				kundenName += CVars.kunde.NameVorname() + " ...";
				Boolean mitLeistung = (CVars.TourItem != null
						&& CVars.TourItem.lstgs != null && CVars.TourItem.lstgs
						.size() > 0);
				infoText.setText(kundenName);

				CVars.aktualState = CVars.stateEnum.StateWaiting;

				if (mitLeistung) {
					startActivity(new Intent(NFCMainActivity.this, ActivityListeLeistungen.class));
				}
			}
		
			break;

		default:
			break;
		}

		setMainButtonsState();		

		// Admins see the unsent state as a toast, but only when the text differs from
		// CVars.lastStateInfo, so repeated resumes do not repeat the toast.
		if(CVars.isAdmin){
			String iFO = "Anzahl nicht gesendeter Einsätze : ";
			if(CVars.getCountNoSendedWorkItems() == 0){
				if(!"Keine Einsätze zu senden.".equals(CVars.lastStateInfo)){
					this.showInfo("Keine Einsätze zu senden.");
				}
			}
			else
			{
				// The number appended is the size of the whole workItems list.
				iFO += CVars.workItems.size();
				if(!iFO.equals(CVars.lastStateInfo)){
					this.showInfo(iFO );
				}
			}
		}
		// Paths that fall through to here always return false, so onRestart does not rebuild the
		// NFC adapter.
		return false;
	}

	/**
	 * The start-work button needs a chosen customer on top of what the customer button needs. The
	 * customer button is never shown in ActionBar mode, and exceptions are ignored.
	 */
	private void setMainButtonsState() {
		try {
			Boolean btnEnable = (CVars.canUseApplication && CVars.user != null
					&& CVars.Kunden != null && CVars.kunde != null);
			Boolean btnKunden = (CVars.canUseApplication && CVars.user != null &&
					CVars.Kunden != null);
			if (btnEnable) {
				btnStartWork.setVisibility(View.VISIBLE);
			} else {
				btnStartWork.setVisibility(View.INVISIBLE);
			}
			if (btnKunden) {
				if(!isAction)
					btnKundenWahl.setVisibility(View.VISIBLE);
			} else {
				btnKundenWahl.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets to StateWaiting and shows the login prompt or a greeting. After a login it re-arms
	 * NFC dispatch, reloads tours when online and enables the menu entries that need a user.
	 */
	private void setUserState() {
		CVars.aktualState = CVars.stateEnum.StateWaiting;

		if (CVars.user == null) {
			String infoText = this.getString(R.string.infoLogin);
			this.infoText.setText(infoText);

		} else {
			
			String willkommen = CVars.user.VornameName()
					+ ",\nwarte auf nächste Aktion ...";
			
			this.infoText.setText(willkommen);
			// als erster Start nach dem Login
			enableForgroundNfcWatcher();
			if(CTools.isConnectivityAvailable())
				CTools.readTouren();
		}
		if(miEinsatz != null)
		{
			miEinsatz.setEnabled(CVars.user != null);
		}
		if(miKunden != null)
		{
			miKunden.setEnabled(CVars.user != null && CVars.Kunden != null);
		}
	}

	private void disableForegroundNfcWatcher() {
		disableForegroundNfcWatcher(false);
	}


	/**
	 * Does nothing unless NFC is usable and an adapter exists. It sets restartNFC so that the next
	 * onResume re-enables dispatch; forceSetNull from onDestroy also drops the adapter.
	 */
	private void disableForegroundNfcWatcher(Boolean forceSetNull){
		if (CVars.canUseNFC) {			
			if (mAdapter != null) {
				try {
				statusText.setText("");
				mAdapter.disableForegroundDispatch(this);
				if(forceSetNull)
					mAdapter = null;
				CVars.restartNFC = true;
				setForegroundWatcher = true;
				}catch(Exception e){}
				
			}

		}
	}
	/**
	 * Works only with NFC usable and a user logged in, and creates the adapter on first use. The
	 * PendingIntent targets this class with FLAG_ACTIVITY_SINGLE_TOP, so tags reach onNewIntent of
	 * the running instance; null filters and tech lists make the dispatch take any tag.
	 */
	private void enableForgroundNfcWatcher() {

		if (CVars.canUseNFC) {
			if (CVars.user != null) {
				
				if(mAdapter == null){
					startNfcAdapter();	
					setForegroundWatcher = true;
				}
				
				if (mAdapter != null) {
					try{
						pendingIntent = PendingIntent.getActivity(this, 0,
							new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
						mAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
						setForegroundWatcher = false;
					}catch(Exception e){
						// On failure restartNFC stays true and the method returns before the line
						// that clears it, so the next onResume tries again.
						CVars.restartNFC = true;
						
						return;
					}
					
					Log.i("NFC", "onRestart : MainActivity");
				}

				// Also reached when no adapter could be created, which clears restartNFC even
				// though dispatch is off.
				CVars.restartNFC = false;
			}
			
		}
	}

	/**
	 * Restores the remembered user from CVars.LastUser. The value "-1" with no user leads to the
	 * employee choice. A match asks for confirmation through DIALOG_IS_BENUTZER, and an index no
	 * longer in the list also leads to the choice.
	 */
	private void testUserState() {

		if (CVars.Users != null) {
			if (CVars.Users.size() == 0) {
				this.showInfo(this.getString(R.string.noStammFiles));
			} else {
				if (CVars.user == null && CVars.LastUser.equals("-1")) {
					Log.d("NFC", "Mitarbeiter is null");
					CVars.aktualState = CVars.stateEnum.StateUserWahl;
				} else {
					// set new ClMitarbeiter
					for (CMitarbeiter item : CVars.Users) {
						// The match is by index string only; the first entry with the remembered
						// index wins.
						if (!item.index.equals(CVars.LastUser))
							continue;
						CVars.user = item;
						CVars.user.index = item.index;
						CVars.user.name = item.name;
						CVars.user.namekomplett = item.namekomplett;
						CVars.user.tel1 = item.tel1;
						CVars.user.tel2 = item.tel2;
						CVars.user.strasse = item.strasse;
						CVars.user.plzort = item.plzort;
						CVars.user.nummer = item.nummer;
						CVars.user.pwd = item.pwd;
						break;
					}
					Log.d("NFC", "void : testUserState : Users, User : "
							+ CVars.Users.size() + ", " + (CVars.user == null));
					if (CVars.user == null) {
						// the stored user is not in the list any more
						CVars.aktualState = CVars.stateEnum.StateUserWahl;
						return;
					}
					Log.d("NFC", "Mitarbeiter is " + CVars.user.namekomplett);
					showDialog(DIALOG_IS_BENUTZER);
				}
			}
		}
	}
	/**
	 * Handles a tag delivered by foreground dispatch. Each NDEF record's text is read as a number;
	 * the first number that resolves to a customer or service starts the work screen, and
	 * otherwise the last error or "not found" text is shown.
	 */
	@Override
	protected void onNewIntent(Intent myintent) {	
		this.infoText.setText(R.string.info_scanning);
		if(!CVars.isAdmin)
			this.showInfo("lese NFC-Tag ...");
		String recs;
		try {						
			recs = "Kunde ...\n\n";
			
			Tag tagFromIntent = myintent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// Without an EXTRA_TAG the wait text comes back and a diagnostic toast is shown.
			if (tagFromIntent == null) {
				infoText.setText(R.string.info_wait_for_scan);
				this.showInfo("EXTRA_TAG == null");
				return;
			}
			
			// Any exception in the outer part, such as a tag without NDEF data, ends in the
			// "konnte Record nicht lesen" text set by the outer catch.
			Ndef ndef = Ndef.get(tagFromIntent);
			NdefMessage msg = ndef.getCachedNdefMessage();
			NFCType tagType = getTagType(msg);
			// ein unbekannter Tag-Typ (null) bricht das Lesen ab
			tagType.ordinal();

			int iRec = 0;
			int nrKunde;
			Boolean isKunde = false;
			// Records are tried in order. A record that is not found only changes recs and the
			// loop goes on to the next record.
			for (NdefRecord record : msg.getRecords()) {
				CKunde kunde;

				try {
					String payload = getTagText(record.getPayload());
					nrKunde = Integer.parseInt(payload);
					// A negative number is looked up as a service only while services are loaded.
					// Otherwise, including all non-negative numbers, it is looked up as a
					// customer, and isKunde picks the "not found" wording.
					if(nrKunde < 0 && CVars.MaLstgs.size() > 0)
						kunde = CTools.getMaLstg(nrKunde);
					else
					{
						isKunde = true;
						kunde = CTools.getKunde(nrKunde);
					}					
					if (kunde != null) {

						CVars.kunde = kunde;						
						Boolean needResetTourItem = true;
						// Looks for the first tour entry of the current tour date that is not
						// done, belongs to this customer and has no work item yet. A work item
						// blocks an entry when it has the same EpGUID, or the same date and
						// customer.
						if(CVars.Touren != null){
							outerForLoop:
							for (CTourItem item : CVars.Touren) {
								if(!item.datum.equals(CVars.TourDatum))
									continue;
								if(item.erledigt)
									continue;
								if(!item.ID.equals(kunde.index))continue;
								if(CVars.workItems != null){									
									for (CWorkItem workItem : CVars.workItems) {
										if(workItem.EpGUID == item.EpGUID || (item.datum.equals(workItem.Datum) && item.ID.equals(workItem.KundeIdx)))
											continue outerForLoop;
									}
								}
									
								needResetTourItem = false;
								// A negative tour id makes a service tour item with no service
								// list. Otherwise the customer tour item also gets the entry's
								// services, which ActivityListeLeistungen later depends on.
								if(Integer.parseInt(item.ID) < 0)
									CVars.TourItem = new CTourItem(item.idx, CVars.viewTypeEnum.TourMALstg);
								else{
									CVars.TourItem = new CTourItem(item.idx, CVars.viewTypeEnum.TourItem);
									CVars.TourItem.lstgs = item.lstgs;
								}
								
								CVars.TourItem.ID = item.ID;
					            CVars.TourItem.datum = item.datum;
								CVars.TourItem.info = item.info;
								CVars.TourItem.schluessel = item.schluessel;
								CVars.TourItem.text1 = item.text1;
								CVars.TourItem.text2 = item.text2;
								CVars.TourItem.text3 = item.text3;
								CVars.TourItem.EpGUID = item.EpGUID;
								break outerForLoop;
							}
						}
						// Without a fitting tour entry a previously chosen one must not carry over
						// to this customer.
						if(needResetTourItem)
							CVars.TourItem = null;																
						@SuppressLint("SimpleDateFormat")
						SimpleDateFormat fmt = new SimpleDateFormat(
								"dd.MM.yyyy HH:mm:ss");
						String nfcText ="ID : " +  kunde.idx + "\n" + kunde.NameVorname();
						isComming = true;
						// The start time and timer begin at the scan. The return after
						// showWorkingScreen keeps infoText from being overwritten with recs.
						beginn =  System.currentTimeMillis();
						CTools.startTimer();
						nfcText += "\n\nStart : " + fmt.format(new Date(beginn));
						CVars.usingNFC = true;
						showWorkingScreen(true);
						return;
					} else{
						if(isKunde)
							recs = "Kunde mit der Nummer " + nrKunde + " nicht vorhanden.\n";
						else
							recs = "Leistung mit der Nummer " + nrKunde + " nicht vorhanden.\n";
					}		
						
								
				} catch (Exception e) {
					String error = "konnte Kundeninfo nicht lesen ...\n\n"
							+ e.getMessage();
					try {
						String payload = getTagText(record.getPayload());
						recs = error + "\n" + iRec + " : " + payload;
					} catch (Exception ex) {
						return;
					}
				}
				iRec++;
			}

		} catch (Exception e) {
			recs = "konnte Record nicht lesen ...\n\n" + e.getMessage();
		}

		infoText.setText(recs);
	
	}

	/**
	 * The first record whose TNF and type match decides the result. A null message, or one with no
	 * matching record, gives null.
	 */
	private NFCType getTagType(NdefMessage message) {
		if (message == null)
			return null;

		NdefRecord[] records = message.getRecords();
		for (NdefRecord record : records) {
			if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
				if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
					return NFCType.TEXT;
				else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI))
					return NFCType.URI;
				else if (Arrays.equals(record.getType(),
						NdefRecord.RTD_SMART_POSTER))
					return NFCType.SMART_POSTER;
			} else if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI)
				return NFCType.ABSOLUTE_URI;
		}

		return null;
	}

	/**
	 * Decodes an NDEF Text record payload. Bit 7 of the status byte selects UTF-16 over UTF-8, and
	 * its low 6 bits give the language code length that precedes the text. For example, status
	 * 0x02 followed by "en12" gives a length of 2 and the text "12".
	 */
	private String getTagText(byte[] payload) {
		if (payload == null)
			return null;

		try {

			// Get the Text Encoding
			String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8"
					: "UTF-16";

			// Get the Language Code
			int languageCodeLength = payload[0] & 0x3F;

			// Get the Text
			return new String(payload, languageCodeLength + 1, payload.length
					- languageCodeLength - 1, textEncoding);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also reached when decoding throws, so callers can receive null.
		return null;
	}

	// ===================================
	// Process an Intent from Android OS
	// ===================================
	protected void handleNfcIntent(Intent NfcIntent) {
		infoText.setText(R.string.info_wait_for_scan);
		int nrKunde = 0;
		Tag tagFromIntent = NfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// test, if an tag discovered
		if (tagFromIntent != null) {

			try {
				nrKunde = Integer.parseInt(tagFromIntent.toString());
			} catch (Exception ex) {
				try {
					String kundenInfo = tagFromIntent.toString();
					kundenInfo = kundenInfo.trim();
					if (kundenInfo == null || kundenInfo.equals("")) {
						nrKunde = 0;
					} else {
						nrKunde = Integer.parseInt(kundenInfo.substring(1));
					}

				} catch (Exception e) {

				}
			}
			try {
				// Only positive numbers are looked up, so service numbers, which are negative, are
				// ignored on this path.
				if(nrKunde > 0)
				{
					CKunde kunde = CVars.getKundeByID(nrKunde);
					if (kunde == null) {
						return;
					}else{
						CVars.kunde = kunde;
						Boolean needResetTourItem = true;
						if(CVars.Touren != null){
							// Unlike onNewIntent, this takes the first open tour entry for the
							// date and customer without checking existing work items, and it keeps
							// that entry object itself instead of a copy.
							for (CTourItem item : CVars.Touren) {
								if(!item.datum.equals(CVars.TourDatum))
									continue;
								if(item.erledigt)
									continue;
								if(!item.ID.equals(kunde.index))continue;
								needResetTourItem = false;
								CVars.TourItem = item;
								break;
							}
						}
						if(needResetTourItem)
							CVars.TourItem = null;
					}
					CVars.usingNFC = true;
					showWorkingScreen(true);
					return;
					
				}
			} catch (Exception e) {
			}
		}

	}

	// ========================================================
	// [START MENU] Building Action Bar items of the MainAtivity
	// ========================================================

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Menu entries are reached by position, so the order in the menu resource must match:
		// index 3 is the login or logout entry and index 4 the employee entry. A shorter menu
		// throws, and the exception is only logged.
		try {
			MenuItem item = menu.getItem(3);
			if (CVars.Users == null) {
				item.setIcon(R.drawable.anmelden);
				item.setTitle(this.getString(R.string.btnAnmelden));
				item.setEnabled(false);
			} else {
				if (CVars.user == null) {
					item.setIcon(R.drawable.anmelden);
					item.setTitle(this.getString(R.string.btnAnmelden));
				} else {
					item.setIcon(R.drawable.abmelden);
					item.setTitle(this.getString(R.string.btnAbmelden));
				}

			}

			item = menu.getItem(4);

			item.setEnabled(CVars.user != null);
		} catch (Exception e) {
			Log.e("NFC", e.toString());
		}

		return super.onMenuOpened(featureId, menu);
	}

	public void setMenuInvisible(MenuItem item) {
		item.setVisible(false);
	}

	/**
	 * Handles the ActionBar entries. Most entries first hide the start button or reset the info
	 * text, so a half-started work session does not remain on screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String serverPath = "";
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case R.id.item1: {
			this.btnStartWork.setVisibility(View.INVISIBLE);
			if (CVars.user == null) {
				this.showInfo("Bitte anmelden ..");
				return true;
			}
			String willkommen = CVars.user.VornameName()
					+ ",\nwarte auf nächste Aktion ...";
			this.infoText.setText(willkommen);
			// With tours loaded the tour list opens. Otherwise, when online, a dialog offers to
			// fetch them; offline the method returns false after a toast.
			if(CVars.Touren.size() > 0){
				showTourenAuswahl();				
			}
			else{
				if(CTools.isConnectivityAvailable()){
					showDialog(DIALOG_NO_EINSATZ);					
				}
				else{
					this.showInfo(" Keine Verbindung verfügbar ! " );
					return false;
				}
			}
			return true;
		}

		case R.id.item2: {
			this.btnStartWork.setVisibility(View.INVISIBLE);
			if (CVars.user == null) {
				this.showInfo("Bitte anmelden ..");

				return true;
			}
			String willkommen = CVars.user.VornameName()
					+ ",\nwarte auf nächste Aktion ...";
			this.infoText.setText(willkommen);
			showKundenAuswahl();
			return true;
		}

		case R.id.item3:

			this.showOptions();
			return true;

		case R.id.item4:

			// Without a user this opens the employee choice when master files exist. With a user
			// it logs out, saves the settings, stops the timer flag and closes the task.
			if(CVars.user == null)
			{
				if (!CVars.existStammFiles) {
					this.showInfo(this.getString(R.string.noStammFiles));
				} else {
					showMitarbeiterAuswahl();
				}
						
			}
			else
			{
					CVars.aktualState = CVars.stateEnum.StateWaiting;
					CVars.user = null;
					CVars.kunde = null;
					CVars.aktualState = CVars.stateEnum.StateNothing;			
					this.hideInfo();
					isStart = true;
					CTools.writeSetsToIni(); 
					if(dataTimer != null){
						break_ = true;
						dataTimer = null;
					}
					isRunning_ = false;
					finishAndRemoveTask();
			}

			return false;

		case R.id.item5:
			// showMitarbeiterAuswahl keeps this state, so after an employee is chosen
			// testEnumState dials that employee's number.
			CVars.aktualState = CVars.stateEnum.StateUserWahlPhone;
			showMitarbeiterAuswahl();
			return true;
		case R.id.item6:
			
			// Wi-Fi takes priority over mobile data for the server path and dataSendState. With
			// neither, the download still starts and serverPath stays empty; it only affects the
			// text shown in the summary.
			if(checkMobilityWIFI()){
				serverPath = CVars.iisFirma.trim().replace(" ", "");	
				CVars.dataSendState = CVars.DataSendStateEnum.perWLAN;
			}
			else if(checkMobilityLAN()){
				serverPath = CVars.iisAddress.trim().replace(" ", "");	
				CVars.dataSendState = CVars.DataSendStateEnum.perFTP;
			}
			else{
				showInfo("Keine Internetverbindung");
			}					
			
			// During a download, every menu item except the progress item is hidden.
			// DownBaseData.onPostExecute restores them. The fields stay null while createMainMenu
			// has not run (no storage access).
			if(miProgress != null){
				miProgress.setActionView(R.layout.progressbar);                   
				miProgress.expandActionView();
			}	
			// Hidden items block other actions until DownBaseData.onPostExecute shows them again.
			// All of them are set together in createMainMenu, so checking miKunden covers the
			// rest.
			if (miKunden != null) {
			miKunden.setVisible(false);
			miOptions.setVisible(false);
			miLog.setVisible(false);
			miMA.setVisible(false);
			miTels.setVisible(false);
			miInfo.setVisible(false);
			miStamm.setVisible(false);
			}
			new DownBaseData().execute("Download " + serverPath);

			return true;

		case R.id.item7:

			this.showFirmenTelefone();
			return true;

		case R.id.item8:
			this.showInfoActivity();
			return true;

		case android.R.id.home:
			return false;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * TestMenu is saved even without storage access so the menu can be filled later. Returning
	 * true makes the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuactionsubs, menu);
		TestMenu = menu;
		if (CTools.hasPermissions(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )){
			this.createMainMenu(menu);
		}
		return true;
	}

	/**
	 * Sets icons, titles and enabled states by position, indexes 0 to 7, and stores the items in
	 * the mi fields used elsewhere. It does nothing while isStart is true, that is before
	 * initalize has finished.
	 */
	private Boolean createMainMenu(Menu menu) {
		this.hideInfo();
		if (isStart)
			return false;
		MenuItem item = menu.getItem(0);

		item.setIcon(R.drawable.einsatz);
		item.setTitle(R.string.btnEinsaetze);
		
		item.setEnabled((CVars.user != null));
		miProgress = miEinsatz = item;
		item = menu.getItem(1);
		item.setIcon(R.drawable.paties);
		item.setTitle(R.string.titKunden);
		item.setEnabled((CVars.user != null));
		miKunden = item;

		this.checkConnectivityInputsWLAN();
		this.checkConnectivityInputsNetz();

		item = menu.getItem(2);
		item.setIcon(R.drawable.options);

		item.setTitle(R.string.titOptions);

		item.setEnabled(CVars.Users != null);
		miOptions = item;

		if (CVars.Users == null) {
			item = menu.getItem(3);
			item.setIcon(R.drawable.anmelden);
			item.setTitle(this.getString(R.string.btnAnmelden));
			item.setEnabled(false);
			miLog = item;
		} else {
			item = menu.getItem(3);
			if (CVars.user == null) {
				item.setIcon(R.drawable.anmelden);
				item.setTitle(this.getString(R.string.btnAnmelden));
			} else {
				item.setIcon(R.drawable.abmelden);
				item.setTitle(this.getString(R.string.btnAbmelden));
			}
			miLog = item;
		}

		item = menu.getItem(4);
		item.setIcon(R.drawable.users);
		item.setTitle(R.string.titMitarbeiter);
		item.setEnabled((CVars.user != null));
		miMA = item;
		item = menu.getItem(4);
		miMA = item;
		item = menu.getItem(5);
		item.setIcon(null);
		item.setTitle(R.string.titStammdaten);
		miStamm = item;
		item = menu.getItem(6);
		item.setIcon(R.drawable.cellphone);
		item.setTitle(R.string.btnFirmaTel);
		// The company phone entry appears only when at least one company phone was read.
		item.setVisible(CVars.firmaPhones.size() > 0);
		miTels = item;
		item = menu.getItem(7);
		item.setIcon(R.drawable.info);
		item.setTitle("Info");
		miInfo = item;
		

		return true;
	}

	// ========================================================
	// [END MENU]
	// ========================================================

	private void closeApplication() {
		
		if (CVars.kunde != null) {
			CVars.kunde = null;
		}
		if(dataTimer != null){
			break_ = true;
			dataTimer = null;
		}
		CTools.writeSetsToIni();
		isRunning_ = false;
		this.finish();
	}

	/**
	 * Reads every master file in a fixed order, starting with the client name, admin flag,
	 * institution and settings and ending with company phones. A wrong decryption password leads
	 * to a warning toast.
	 */
	private void readFiles() {
		CVars.isDemo = false;
		CTools.readMandantenName();
		this.readAdmin();
		CTools.readInstitut();
		CTools.readIni();
		CTools.readMitarbeiter();
		CTools.readMitarbeiterLeistungen();
		CTools.readKunden();
		CTools.readKundenNew();
		CTools.readKundenBemerkungen();
		CTools.readKundenDiagnosen();
		CTools.readKundenVerordnungen();
		CTools.readGebKats();
		CTools.readFirmaPhones();
		if (!CVars.bCryptOK)
			this.showInfo("Verschlüsselungspasswort falsch!");
		
	}

	/**
	 * Admin mode depends only on whether admin.dia exists in the master data folder; its content
	 * is not read.
	 */
	private void readAdmin() {
		File dstDir = new File(CTools.PathStamm);
		File file = new File(dstDir.getAbsolutePath(), "admin.dia");
		CVars.isAdmin = false;
		if (file != null && file.exists() && file.isFile()) {
			CVars.isAdmin = true;
		}
	}

	/**
	 * Returns true as soon as any listed network reports isAvailable, and logs type, availability,
	 * connection and roaming for each network.
	 */
	private Boolean checkNetWorkConnectivity() {

		ConnectivityManager conMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();

		Boolean isVerbunden = false;
		for (NetworkInfo ni : netInfo) {
			if (!isVerbunden)
				isVerbunden = ni.isAvailable();
			Log.i("NFC-Net", ni.getTypeName() + " (" + ni.getSubtypeName() + ")");
			Log.d("NFC-Net", "isAvailable(): " + ni.isAvailable());
			Log.d("NFC-Net", "isConnected(): " + ni.isConnected());
			Log.d("NFC-Net", "roaming ist " + (ni.isRoaming() ? "ein" : "aus"));
		}

		return isVerbunden;
	}

	/**
	 * Writes content as UTF-8 into the master data folder, or into a subfolder of it, replacing an
	 * existing file and creating missing folders one level deep. It returns true only after the
	 * write.
	 */
	private Boolean writeFile(String subFolder, String fileName, String content) {

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {

			Boolean isOk = false;

			File dstDir = new File(CTools.PathStamm);
			if (!dstDir.exists())
				dstDir.mkdir();

			File file = null;
			if (subFolder.length() == 0)
				file = new File(dstDir.getAbsolutePath(), fileName);
			else {
				File subDir = new File(dstDir.getAbsolutePath(), subFolder);
				if (!subDir.exists())
					subDir.mkdir();
				file = new File(subDir.getAbsolutePath(), fileName);
			}

			// An empty subFolder writes straight into the master data folder.
			fos = new FileOutputStream(file);

			osw = new OutputStreamWriter(fos, "UTF-8");

			osw.write(content);

			isOk = true;
			return isOk;

		}

		catch (Throwable t) {
			Log.e(TAG, "writeFile()", t);
		}

		finally {

			try {
				if (osw != null)
					osw.close();

			} catch (IOException ioex) {

				// This return in finally replaces the earlier true, so an error while closing the
				// writer makes the method report false.
				return false;
			}
			try {

				if (fos != null)
					fos.close();

			} catch (IOException ioex) {
			}
		}

		return false;
	}

	/**
	 * With no user, VornameName throws and the catch clears the text instead.
	 */
	private void resetWaitInfo() {

		this.btnStartWork.setVisibility(View.INVISIBLE);
		try {

			String willkommen = CVars.user.VornameName()
					+ ",\nwarte auf nächste Aktion ...";
			this.infoText.setText(willkommen);
		} catch (Exception ex) {
			this.infoText.setText("");
		}
	}

	/**
	 * Null is ignored. The text is stored in CVars.lastStateInfo so testEnumState can skip
	 * repeats, and "||" becomes a line break, so "a||b" shows on two lines.
	 */
	private void showInfo(String value) {

		if (value == null)
			return;
		
		CVars.lastStateInfo = value;
		
		final String text = value.replace("||", "\n");

		// The download task calls this from its worker thread; the toast is made on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
			toast = Toast.makeText(getApplicationContext(), text,
					Toast.LENGTH_LONG);
			toast.show();
			}
		});
	}

	/**
	 * Cancels only the most recent toast, since each showInfo replaces the stored reference.
	 */
	private void hideInfo() {
		if (toast != null)
			toast.cancel();
	}

	private void showInfoActivity() {
		hideInfo();
		// Setting StateWaiting before leaving means the next resume only sends data and re-arms
		// NFC.
		CVars.aktualState = CVars.stateEnum.StateWaiting;
		startActivity(new Intent(NFCMainActivity.this, ActivityInfo.class));
	}

	private void showFirmenTelefone() {
		hideInfo();		
		startActivity(new Intent(NFCMainActivity.this, ActivityListeFirmaPhones.class));
	}

	/**
	 * StateUserWahlPhone is kept so the phone flow goes on after the employee choice; every other
	 * state becomes StateUserWahl.
	 */
	private void showMitarbeiterAuswahl() {

		switch (CVars.aktualState) {
		case StateUserWahlPhone:
			break;

		default:
			CVars.aktualState = CVars.stateEnum.StateUserWahl;
			break;
		}

		this.hideInfo();

		startActivity(new Intent(NFCMainActivity.this, ActivityListeMitarbeiter.class));
	}

	/**
	 * Writes newpati.dia again from scratch: a timestamp line, then one semicolon-separated line
	 * per entry of CVars.KundenNew in a fixed field order.
	 */
	private void saveNewKunden() {

		StringBuilder sb = new StringBuilder();
		sb.append(CTools.actualDateTime());
		sb.append('\n');
		for (CKunde kInput : CVars.KundenNew) {

			sb.append(kInput.index + ";" + kInput.name + ";" + kInput.vorname
					+ ";" + kInput.plzort + ";" + kInput.strasse + ";"
					+ kInput.versnummer + ";" + kInput.pflegestufe + ";"
					+ kInput.geboren + ";" + kInput.dsguid);
			sb.append('\n');
		}
		this.writeFile("", "newpati.dia", sb.toString());
	}

	/**
	 * Before the list opens, files are read again if pati.dia changed size. NFC dispatch is paused
	 * and TourItem is cleared, so the choice starts free of any tour entry, and StateKundenWahl
	 * lets testEnumState show the choice after return.
	 */
	private void showKundenAuswahl() 
	{
		this.resetWaitInfo();
		CVars.aktualState = CVars.stateEnum.StateKundenWahl;
		
		CTools.getExternalStorage();
		if (CVars.KundenFileLength != this.getKundenFileLength()) {
			CVars.crypt = null;
			this.readFiles();
		}

		this.disableForegroundNfcWatcher();

		this.hideInfo();
		CVars.TourItem = null;
		startActivity(new Intent(NFCMainActivity.this, ActivityListeKunden.class));
	}

	/**
	 * Only the outdated base module error leads to a dialog; other error states are ignored here.
	 */
	private void checkTourenReadState(){
		switch (CVars.errorState) {
		case ErrorFalseBaseModul:
			showDialog(DIALOG_ERROR_FALSE_BASE_MODUL);		
			break;	
			
		default:
			break;
		}
	}
	/**
	 * Same preparation as showKundenAuswahl, but opens the tour list.
	 */
	private void showTourenAuswahl() 
	{
		this.resetWaitInfo();
		CVars.aktualState = CVars.stateEnum.StateKundenWahl;
		
		CTools.getExternalStorage();
		if (CVars.KundenFileLength != this.getKundenFileLength()) {
			CVars.crypt = null;
			this.readFiles();
		}

		this.disableForegroundNfcWatcher();

		this.hideInfo();
		CVars.TourItem = null;
		startActivity(new Intent(NFCMainActivity.this, ActivityListeTouren.class));
	}
	
	private void ShowInputNewKunde() {
		CVars.aktualState = CVars.stateEnum.StateInputNewKundeShow;
		this.resetWaitInfo();
		startActivity(new Intent(NFCMainActivity.this, ActivityNewPati.class));
	}

	/**
	 * In demo mode a user with an empty or the fixed demo password skips the login and goes
	 * straight back through the state machine.
	 */
	private void showMitarbeiterAnmeldung() {

		this.hideInfo();
		if (CVars.isDemo) {
			if (CVars.user != null
					&& (CVars.user.pwd == null || CVars.user.pwd.equals("") || CVars.user.pwd
							.equals("abcd"))) {
				CVars.aktualState = CVars.stateEnum.StateWaiting;
				testEnumState();
				return;
			}
		}
		CVars.aktualState = CVars.stateEnum.StateAnmeldung;

		this.hideInfo();
		CVars.kunde = null;
		startActivity(new Intent(NFCMainActivity.this, ActivityLogin.class));
	}

	private void showWorkingScreen() 
	{
		showWorkingScreen(false);
		
	}
	/**
	 * The tag path passes true to pause NFC dispatch during work. The swipe path leaves dispatch
	 * on.
	 */
	private void showWorkingScreen(Boolean disableForegroundNfcWatcher) 
	{
		if(disableForegroundNfcWatcher)
			this.disableForegroundNfcWatcher();
		
		this.btnStartWork.setVisibility(View.INVISIBLE);

		CVars.aktualState = CVars.stateEnum.StateWorking;
		startActivity(new Intent(NFCMainActivity.this, ActivityWork.class));
	}

	/**
	 * Clears the chosen customer and opens the options for a result. Request code 1 is matched in
	 * onActivityResult.
	 */
	private void showOptions() {

		this.btnStartWork.setVisibility(View.INVISIBLE);
		CVars.kunde = null;

		if (CVars.user != null) {
			String willkommen = CVars.user.VornameName()
					+ ",\nwarte auf nächste Aktion ...";
			this.infoText.setText(willkommen);
		}

		CVars.aktualState = CVars.stateEnum.StateOptions;

		stammFilesFolder = "";
		startActivityForResult(new Intent(NFCMainActivity.this, ActivityOptionen.class), 1);
	}

	/**
	 * When the options return RESULT_OK, the cipher is cleared and all files are read again, so a
	 * changed password or path takes effect.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {

		switch (requestCode) {
		// from Option-Activities !
		case (1):
			switch (responseCode) {
			case (Activity.RESULT_OK):
				CVars.crypt = null;
				this.readFiles();
				break;

			default:
				break;
			}

			break;
		}
	}

	/**
	 * Replaces the adapter and PendingIntent. Without NFC hardware the adapter is null, a toast
	 * appears and canUseNFC is turned off, which makes both NFC watcher methods do nothing.
	 */
	private void startNfcAdapter() {
		mAdapter = null;
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		pendingIntent = null;
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		if (mAdapter == null) {
			Toast.makeText(this, getString(R.string.info_no_nfc),
					Toast.LENGTH_LONG).show();
			CVars.canUseNFC = false;
		} else {
			// The discovery filter is built once and kept in writeTagFilters.
			if (writeTagFilters == null) {
				// for read NFC's
				IntentFilter discovery = new IntentFilter(
						NfcAdapter.ACTION_TECH_DISCOVERED);
				discovery.addCategory(Intent.CATEGORY_DEFAULT);
				writeTagFilters = new IntentFilter[] { discovery };
			}
			CVars.canUseNFC = true;
		}
		if (!isAction)
			this.btnKundenWahl.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs only with a user and after restartServiceBaseData was set, which checkSendState and the
	 * work-end state do. The spinner on the tours item stays until serviceStartTaskSendData
	 * finishes.
	 */
	private void startServiceSendData() {
		if (CVars.user == null)
			return;

		if (!CVars.restartServiceBaseData){
			return;
		}
		
		if(this.miProgress != null){
			miProgress.setActionView(R.layout.progressbar);                   
			miProgress.expandActionView();
		}	
		
		if(CVars.isAdmin)
			this.showInfo("Starte Service Datenversand ...");

		new serviceStartTaskSendData().execute("Starte Service Datenversand");
	}

	private void serviceStop() {

		try {
			stopService(new Intent(this, ServiceSendData.class));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void serviceStart() {

		try {
			startService(new Intent(this, ServiceSendData.class));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Activity caches each dialog after its first creation, so values read here are those of the
	 * first showDialog call for that id. DIALOG_DOWNLOAD is removed before each showDialog, so it
	 * shows the text of the download that just ran.
	 */
	@Override
	protected Dialog onCreateDialog(int type) {
		// Any open toast is cancelled before a dialog is built.
		this.hideInfo();
		switch (type) {
		case DIALOG_IS_BENUTZER:
			AlertDialog.Builder b_instruction = new AlertDialog.Builder(this);
			b_instruction.setTitle(" "
					+ getString(R.string.msgUserCon));
			b_instruction.setIcon(R.drawable.icon);
			b_instruction.setMessage(getString(R.string.msgSindSie,
					CVars.user.namekomplett));
			b_instruction.setCancelable(false);
			b_instruction.setNegativeButton(R.string.btnNein,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showMitarbeiterAuswahl();
						}
					});
			b_instruction.setPositiveButton(R.string.btnJa,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showMitarbeiterAnmeldung();
						}
					});

			return b_instruction.create();

		case DIALOG_FINISH:

			AlertDialog.Builder b_instruction_finish_warning = new AlertDialog.Builder(
					this);

			b_instruction_finish_warning.setIcon(R.drawable.icon);

			b_instruction_finish_warning.setTitle("  "
					+ getString(R.string.titFinish));

			b_instruction_finish_warning.setNegativeButton(R.string.btnAbbrechen,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			b_instruction_finish_warning.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							closeApplication();
						}
					});

			return b_instruction_finish_warning.create();

		case DIALOG_LOGIN:
			AlertDialog.Builder b_logIn = new AlertDialog.Builder(this);
			b_logIn.setTitle(" " + getString(R.string.msgTitLogin));
			b_logIn.setIcon(R.drawable.icon);
			b_logIn.setMessage(R.string.msgLogin);

			final EditText input = new EditText(this);
			input.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			// In demo mode the stored password is filled in.
			if (CVars.isDemo) {
				input.setText(CVars.user.pwd);
			}
			b_logIn.setView(input);

			b_logIn.setNegativeButton(R.string.btnAbbrechen,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CVars.user = null;
							CVars.aktualState = CVars.stateEnum.StateWaiting;							
							testEnumState();
							showInfo("Anmeldung fehlgeschlagen !");
						}
					});

			b_logIn.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							String value = input.getText().toString();

							// A wrong password logs the user out. In both cases the state returns
							// to StateWaiting and testEnumState runs again.
							if (!CVars.user.pwd.equals(value)) {
								CVars.user = null;

								showInfo("Anmeldung fehlgeschlagen !");
							}
							CVars.aktualState = CVars.stateEnum.StateWaiting;							
							testEnumState();
						}
					});

			return b_logIn.create();

		case DIALOG_NO_WLAN:
			AlertDialog.Builder b_noWlan = new AlertDialog.Builder(this);
			b_noWlan.setTitle(" " + getString(R.string.msgNFCInfo) + " ...");
			b_noWlan.setIcon(R.drawable.icon);
			b_noWlan.setMessage(R.string.noConnectivity);
			b_noWlan.setCancelable(false);

			b_noWlan.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							CVars.aktualState = CVars.stateEnum.StateWaiting;

						}
					});

			return b_noWlan.create();

		case DIALOG_NO_CONNECT_INPUTS:
			AlertDialog.Builder b_noInputs = new AlertDialog.Builder(this);
			b_noInputs.setTitle(" " + getString(R.string.msgNFCInfo) + " ...");
			b_noInputs.setIcon(R.drawable.icon);
			b_noInputs.setMessage(this.getString(R.string.errConnectInputs));
			b_noInputs.setCancelable(false);

			b_noInputs.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CVars.aktualState = CVars.stateEnum.StateWaiting;
							showOptions();
						}
					});

			return b_noInputs.create();

		case DIALOG_NO_STAMM_FILES:
			AlertDialog.Builder b_noStammFiles = new AlertDialog.Builder(this);
			b_noStammFiles.setTitle(" " + getString(R.string.msgNFCInfo));
			b_noStammFiles.setIcon(R.drawable.icon);
			b_noStammFiles.setMessage(this.getString(R.string.noStammFilesDialog).replace("þ", "\n"));
			b_noStammFiles.setCancelable(false);

			b_noStammFiles.setNegativeButton(R.string.btnNein,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CVars.aktualState = CVars.stateEnum.StateWaiting;

						}
					});
			b_noStammFiles.setPositiveButton(R.string.btnJa,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showInfoActivity();
						}
					});

			return b_noStammFiles.create();
			
			
		case DIALOG_NO_EINSATZ:
			AlertDialog.Builder b_noEinsatz = new AlertDialog.Builder(this);
			b_noEinsatz.setTitle(" " + getString(R.string.msgNFCInfo));
			b_noEinsatz.setIcon(R.drawable.icon);
			b_noEinsatz.setMessage("Keine Einsätze vorhanden.\nNeue Daten abrufen ?");
			b_noEinsatz.setCancelable(false);

			b_noEinsatz.setNegativeButton(R.string.btnAbbrechen,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CVars.aktualState = CVars.stateEnum.StateWaiting;

						}
					});
			b_noEinsatz.setPositiveButton(R.string.btnJa,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// Forces a tour reload, then shows an error dialog if the base module
							// is outdated. If still nothing is loaded, the notice and its date are
							// removed and appended again, so repeated attempts leave one copy: "X"
							// becomes "X\n\nKeine neuen Einsätze. (date)".
							CTools.readTouren(true);	
							checkTourenReadState();
							if(CVars.Touren.size() > 0)
								showTourenAuswahl();	
							else
							{
								String replaceInfo =stringNoEinsätze;
								String replaceDateInfo = "(" + CTools.actualDate() + ")";
								String info = infoText.getText().toString();
								info = info.replace(replaceInfo, "");
								info = info.replace(replaceDateInfo, "");
								info = info.trim() + replaceInfo + " " + replaceDateInfo;
								infoText.setText(info);
							}
									
					
						}
					});

			return b_noEinsatz.create();
		
		case DIALOG_DOWNLOAD:
			
			AlertDialog.Builder b_downloadFertig = new AlertDialog.Builder(this);

			b_downloadFertig.setIcon(R.drawable.icon);

			b_downloadFertig.setTitle(" " + "Download erfolgreich !");

			// Uses mipInfo as it is when the dialog is built; DownBaseData removes the dialog
			// first so each download gets a fresh one.
			b_downloadFertig.setMessage(this.mipInfo);
		
			b_downloadFertig.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			return b_downloadFertig.create();
		
		
		case DIALOG_ERROR_FALSE_BASE_MODUL:
			
			AlertDialog.Builder b_falseBM = new AlertDialog.Builder(this);

			b_falseBM.setIcon(R.drawable.icon);

			b_falseBM.setTitle("  Programminfo ...");

			b_falseBM.setMessage("Die Version des Programmes zur Erstellung der Stammdaten ist nicht mehr aktuell !");				
			// The error state is reset while the dialog is built, so a cached dialog shown again
			// would not reset it.
			CVars.errorState = CVars.errorEnum.ErrorNothing;
			b_falseBM.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			return b_falseBM.create();
			
		}

		return super.onCreateDialog(type);
	}

	/**
	 * Returns false only when both the LAN and the Wi-Fi server addresses are null or empty.
	 */
	private Boolean checkConnectivityInputs() {

		Boolean c1 = (CVars.iisAddress == null || CVars.iisAddress.equals(""));
		Boolean c2 = (CVars.iisFirma == null || CVars.iisFirma.equals(""));
		if (c1 && c2)
		{
			return false;
		}
		return true;
	}
	private Boolean checkConnectivityInputsWLAN() {

		Boolean c2 = (CVars.iisFirma == null || CVars.iisFirma.equals(""));
		if (c2)
		{
			return false;
		}
		return true;
	}
	private Boolean checkConnectivityInputsNetz() {

		Boolean c1 = (CVars.iisAddress == null || CVars.iisAddress.equals(""));
		if (c1)
		{
			return false;
		}
		return true;
	}
	public Boolean checkMobilityWIFI() {

		myConnManager = null;
		try {

			myConnManager = (ConnectivityManager) this
					.getSystemService(CONNECTIVITY_SERVICE);

		} catch (Exception e) {
			return false;
		}
		// wifi check prüfen; a device without Wi-Fi has no such network
		NetworkInfo info = myConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public Boolean checkMobilityLAN() {

		myConnManager = null;
		try {

			myConnManager = (ConnectivityManager) this
					.getSystemService(CONNECTIVITY_SERVICE);

		} catch (Exception e) {
			return false;
		}

		// Mobil check prüfen; a device without a mobile radio has no such network
		NetworkInfo info = myConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();

	}

	/**
	 * Logs the user out when neither index and name together are found in the newly read employee
	 * list. It does nothing without a user or with an empty old list.
	 */
	private void checkMitarbeiter() {

		if(CVars.user == null)
			return ;
		if(CVars.Users == null || CVars.Users.size() == 0)
			return ;
		// der angemeldete Nutzer muss in der neu gelesenen Liste vorhanden sein
		CTools.readMitarbeiter();
		for (CMitarbeiter mitarbeiter : CVars.Users) {
			if(!mitarbeiter.index.equals(CVars.user.index))
				continue;
			if(!mitarbeiter.name.equals(CVars.user.name))
				continue;
			return;
		}

		CVars.user = null;
	}

	/**
	 * Applies server.dia once and then deletes it. The file's text is split on a separator
	 * character into key=value lines, and only the part after the first "=" is used, so a value
	 * that holds "=" is cut off.
	 */
	private void checkServerFileDia() {
		File dstDir = new File(CTools.getPathStamm());
		File file = new File(dstDir.getAbsolutePath(), "server.dia");
		CVars.useOnlyNFC = false;
		CVars.useOnlyAsTimeStamp = false;
		if (file != null && file.exists() && file.isFile()) {
			String fileText = CTools
					.readFile(file.getParent(), file.getName());
			String[] lines = fileText.split("þ");
			for (int i = 0; i < lines.length; i++) {
				if(!lines[i].contains("="))
					continue;
				String[] values = lines[i].split("=");
				// IISAddressWlan must be tested before IISAddress, because a line starting with
				// IISAddressWlan also starts with IISAddress and would otherwise set the LAN
				// address.
				if(lines[i].startsWith("IISAddressWlan")){
					if (values.length > 1 ) {
						if (!CVars.iisFirma.equals(values[1]))
							CVars.iisFirma = values[1];
					}					
				}
				else if(lines[i].startsWith("IISU")){
					if (values.length > 1 ) {
						if (!CVars.iisUser.equals(values[1]))
							CVars.iisUser = values[1];
					}					
				}
				else if(lines[i].startsWith("IISP")){
					if (values.length > 1 ) {
						if (!CVars.iisPwd.equals(values[1]))
							CVars.iisPwd = values[1];
					}					
				}
				else if(lines[i].startsWith("IISFolder")){
					if (values.length > 1 ) {
						if (!CVars.iisFolder.equals(values[1]))
							CVars.iisFolder = values[1];
					}					
				}
				else if(lines[i].startsWith("UseOnlyNFC")){
					if (values.length > 1 ) {
						CVars.useOnlyNFC = values[1].equals("1");
					}					
				}
				else if(lines[i].startsWith("UseOnlyAsTimeStamp")){
					if (values.length > 1 ) {
						CVars.useOnlyAsTimeStamp = values[1].equals("1");
					}					
				}
				
				else if(lines[i].startsWith("IISAddress")){
					if (values.length > 1 ) {
						if (!CVars.iisAddress.equals(values[1]))
							CVars.iisAddress = values[1];
					}					
				}
			}
			file.delete();
			file = null;
		}
	}
	 /**
	  * Uploads unsent work items one by one as encrypted form posts. It marks each item the server
	  * confirmed, and reports the result with a toast.
	  */
	 private class SendWorkData extends AsyncTask<String, Void, String> {

			@Override
			protected void onPostExecute(String result) {
				// Counts items still not marked sent. The count is appended only when a send
				// summary exists.
				isSending = false;
				int noSended = 0;
				for (CWorkItem workItem : CVars.workItems) {
					if(workItem.gesendet & workItem.gesendet)
						continue;
					noSended++;
				}
				if(NFCMainActivity.this.mipSendInfo != null)
				{
					if(noSended > 0){
						NFCMainActivity.this.mipSendInfo += "\n\n";
						NFCMainActivity.this.mipSendInfo += " Ungesendete Einsätze : " +  noSended;
					}
					showInfo(NFCMainActivity.this.mipSendInfo);
				}
			}

			@Override
			protected String doInBackground(String... values) {
				
				try {
					
					// A cipher is created on the first run after the input check and whenever
					// crypt was cleared, for example by onDestroy or a file reload.
					if( !CVars.bEingabeVerOK)
					{
						CVars.crypt = new ClCryptCrossPlattform(CVars.sMandant, CVars.sCryptCode);
						CVars.bEingabeVerOK = true;							
					}
					
					if (CVars.crypt == null) {		
						CVars.crypt = new ClCryptCrossPlattform(CVars.sMandant, CVars.sCryptCode);
					}
							
					
					baseRefresh = false;
					mipSendInfo = null;
					sendcount = 0;
					isSending = true;
					int maId = 0;
					String folderName = "";
					// Allows network access on this thread for the posts below.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();

					StrictMode.setThreadPolicy(policy);
					String address = CTools
							.getIISAddress(false);

					// Empty credentials fall back to fixed default values.
					String iisUser = CVars.iisUser;
					if (iisUser == null || iisUser.equals(""))
						iisUser = "user1";
					String iisPwd = CVars.iisPwd;
					if (iisPwd == null || iisPwd.equals(""))
						iisPwd = "u1";

					String sendInfo = " Sende an : ";
					// The displayed address is cut at the fixed port suffix and shown with https;
					// only the text is changed, not the address posted to.
					String shownAddress = address;
					if (address.contains(":62022")) {
						shownAddress = address.substring(0, address.indexOf(":62022"));
					}
					sendInfo += shownAddress.replace("Download ", "").replace("http://",
							"https://");
					sendInfo += " \n\n";
					String einsatzKarte = "";
					
					// Items already marked sent are skipped, so a repeated run sends only the
					// rest.
					for (CWorkItem workItem : CVars.workItems) {
						if(workItem.gesendet){
							continue;
						}
					  	maId = Integer.parseInt(workItem.MitarbeiterIdx);
						einsatzKarte = CTools.getFuehrendeNull(maId, 4, "0");																
						folderName = CVars.iisFolder;
						if (folderName.equals(""))
							folderName = "NFC";
						String datum = workItem.Datum;
						String startZeitFile = workItem.Start.replace(":", "");
						// The date is reordered from characters 6 onward, 3 to 4 and 0 to 1, so a
						// dd.MM.yyyy value becomes yyyyMMdd. The start time without colons, a time
						// stamp, "_" and the customer index follow, which keeps file names apart
						// for several visits on one day.
						String fileName = datum.substring(6) + datum.substring(3, 5)
								+ datum.substring(0, 2) + startZeitFile + CTools.actualTimeHundredSecond()
								+ "_" + workItem.KundeIdx + ".11";

						String content = workItem.getSendString();
						content = CVars.crypt.Verschlüsseln(content);
						
						try {
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(address);
							List<NameValuePair> pairs = new ArrayList<NameValuePair>();
							Boolean sendet = false;
							try {
								pairs.add(new BasicNameValuePair("u", iisUser));
								pairs.add(new BasicNameValuePair("p", iisPwd));
								pairs.add(new BasicNameValuePair("fo", folderName
										+ ",5C" + einsatzKarte));
								pairs.add(new BasicNameValuePair("fn", fileName));
								pairs.add(new BasicNameValuePair("o", "1"));
								pairs.add(new BasicNameValuePair("ct", content));

								
								httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

								// Execute HTTP Post Request
								HttpResponse response = httpclient.execute(httppost);
								HttpEntity entity = response.getEntity();
								if (entity != null) {
									String r = CTools.getIISResponsAnswer(EntityUtils
											.toString(entity, "UTF-8"));
									// Only the reply OK marks an item sent. Any other reply
									// returns at once, leaving the remaining items unsent and
									// mipSendInfo null, so no summary is shown.
									sendet = r.equals("OK");
									if(!sendet)
										return null;
									workItem.gesendet = sendet;							
									sendcount++;
								}

							} catch (Exception e) {
								 // A network exception skips only this item; the loop continues
								 // with the next one.
								 e.printStackTrace();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				
					// Settings are written only when at least one item went out.
					if (sendcount > 0) {
						
						CTools.writeSetsToIni();
						mipSendInfo = sendInfo  + " Gesendete Dateien : "
								+ sendcount + " ";
					} else
						mipSendInfo = sendInfo + " Keine Daten gesendet. ";
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}
	 
	 /**
	  * Downloads master files whose server timestamp differs from the stored one and writes them
	  * into the master data folder. It then reads every file again and shows a summary dialog.
	  */
	 private class DownBaseData extends AsyncTask<String, Void, String> {

			@Override
			protected void onPostExecute(String result) {
				
				// Restores the spinner and the items hidden by menu entry item6. This runs even
				// after an early return, and so does setUserState.
				if(miProgress != null){
					miProgress.collapseActionView();					
					miProgress.setActionView(null);		
				}	
				
				if (miKunden != null) {
				miKunden.setVisible(true);
				miOptions.setVisible(true);
				miLog.setVisible(true);
				miMA.setVisible(true);
				miTels.setVisible(CVars.firmaPhones.size() > 0);
				miInfo.setVisible(true);
				miStamm.setVisible(true);
				}
				
				setUserState();
				if (baseRefresh && !(mipInfo == null)) {
					removeDialog(DIALOG_DOWNLOAD);
					showDialog(DIALOG_DOWNLOAD);
				}				
			}

			@Override
			protected String doInBackground(String... values) {

				try {
					// Cleared first, so an early return below leaves no dialog.
					baseRefresh = false;
					mipInfo = null;
					String serverPath = "";
					Boolean dataLoaded = false;
					String sOut = "";
					String czTime = "";
					serverPath = CVars
							.iisAddressKomplett(false);
					if (!serverPath.endsWith("/"))
						serverPath += "/";

					// Without known connectivity, the Wi-Fi and mobile state is checked again
					// before the first request.
					if(!CTools.isConnectivityAvailable()){
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);		
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
						CTools.checkMobilityLAN(connectivityManager, telephonyManager);
						CTools.checkMobilityWIFI(connectivityManager, wifiManager);					
					}

					// The argument is only used for the source text; the prefix, the scheme and
					// the port suffix are removed.
					String enLargedValue = values[0].replace("Download ", "");
					enLargedValue = enLargedValue.replace("http://", "");
					enLargedValue = enLargedValue.replace(":62022", "");
					sOut = "... von : " + enLargedValue + " ...\n\n";

					// The personal plan file is refreshed when the first line of the user's .tsp
					// file differs from CVars.lastDataRefreshEplan. The stamp is stored only after
					// the .dia content passed the response check, so a failed fetch is tried again
					// next time.
					if(CVars.user != null){
						String serverFile = (CVars.user.FormatedIndex() + ".tsp");
						String eplanStamp = CTools.getIISFileContent(serverFile);
						if (eplanStamp != null) {

							String[] lines = eplanStamp.split("\r");
							if (lines.length > 0) {

								czTime = lines[0];

								if (CVars.lastDataRefreshEplan == null
										|| CVars.lastDataRefreshEplan.equals("")
										|| !CVars.lastDataRefreshEplan.equals(czTime)) {
									try {

										serverFile = (CVars.user
												.FormatedIndex() + ".dia");

										String eplanContent = CTools.getIISFileContent(serverFile); 
										if(CTools.isRespondIO(eplanContent)){
											CVars.lastDataRefreshEplan = czTime;
											NFCMainActivity.this.writeFile("", serverFile, eplanContent);

											sOut += "Einsatzplan neu geladen.\n";
											dataLoaded = true;
											CTools.readTouren(true);
										}
									} catch (Exception ex) {
										NFCMainActivity.this.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Einsatzplan ist aktuell.\n";
								}
							}
						}
					}

					// Institution and company phones have no timestamp file and are written
					// whenever the response passes. A response value above 0, other than the
					// accepted codes, ends the task and returns that response, which onPostExecute
					// ignores.
					String instituts_File = CTools.getIISFileContent("institut.dia");

					int r = CTools.getIISResponsWert(instituts_File);
					if(CTools.isRespondIO(instituts_File) && (r <= 0)){
						
						// geänderte Daten oder keine Daten !
						if (instituts_File != null) {						
							NFCMainActivity.this.writeFile("", "institut.dia", instituts_File);
							sOut += "Firmenkennung geladen.\n";
							dataLoaded = true;
						}	
					}
					else{
						if(r != 8093 && r != 2001){
							return instituts_File;
						}
					}
					
					
					String mandtel_File = CTools.getIISFileContent("mandtel.dia");
					
					r = CTools.getIISResponsWert(mandtel_File);
					if(CTools.isRespondIO(mandtel_File) && (r <= 0)){						
						
						// geänderte Daten oder keine Daten !
						if (mandtel_File != null) {
							NFCMainActivity.this.writeFile("", "mandtel.dia", mandtel_File);
							sOut += "Firmentelefone geladen.\n";
							dataLoaded = true;
							CTools.readFirmaPhones();
						}
					}
					else{
						if(r != 8093 && r != 2001){
							return mandtel_File;
						}
					}
					
					

					// The following blocks repeat one pattern: read the .tsp file, compare its
					// first line with the stored stamp, and on a change fetch the .dia file, write
					// it, store the new stamp and read it. Here only one code is tolerated before
					// aborting.
					String patiTsp = CTools.getIISFileContent("pati.tsp");
					
					r = CTools.getIISResponsWert(patiTsp);
					
					if(CTools.isRespondIO(patiTsp) && (r <= 0)){
						
						if (patiTsp != null) {
							String[] lines = patiTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshPati == null
										|| CVars.lastDataRefreshPati.equals("")
										|| !CVars.lastDataRefreshPati.equals(czTime)) {
									try {

										String dataPati = CTools.getIISFileContent("pati.dia");
									
										if(CTools.isRespondIO(dataPati) ){
															
											CVars.lastDataRefreshPati = czTime;
											NFCMainActivity.this.writeFile("", "pati.dia", dataPati);
											sOut += "Kundendaten neu geladen.\n";
											dataLoaded = true;
											// newReadKunden makes StateOptionsNewLoad read the
											// customer files again on the UI side.
											CVars.newReadKunden = true;
											CTools.readKunden();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Kunden sind aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return patiTsp;
						}
					}
					
					
					// gleiche Überprüfung mit pfleger
					String pflegerTsp = CTools.getIISFileContent("pfleger.tsp");
										
					r = CTools.getIISResponsWert(pflegerTsp);
					if(CTools.isRespondIO(pflegerTsp) && (r <= 0)){						
						if (pflegerTsp != null) {
							String[] lines = pflegerTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshMAs == null
										|| CVars.lastDataRefreshMAs.equals("")
										|| !CVars.lastDataRefreshMAs.equals(czTime)) {
									try {

										String dataMa = CTools.getIISFileContent("pfleger.dia");
										if(CTools.isRespondIO(dataMa) ){								
											CVars.lastDataRefreshMAs = czTime;
											NFCMainActivity.this.writeFile("", "pfleger.dia", dataMa);
											sOut += "Mitarbeiter neu geladen.\n";
											dataLoaded = true;
											// newReadMAs makes StateOptionsNewLoad log the user
											// out later. checkMitarbeiter already does so now if
											// the user is missing from the new list.
											CVars.newReadMAs = true;
											CTools.readMitarbeiter();
											checkMitarbeiter();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Mitarbeiter sind aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return pflegerTsp;
						}
					}
					
					
					
					// gleiche Überprüfung mit gebmalst
					String gebmalstTsp = CTools.getIISFileContent("gebmalst.tsp");
					r = CTools.getIISResponsWert(gebmalstTsp);
					if(CTools.isRespondIO(gebmalstTsp) && (r <= 0)){						
						if (gebmalstTsp != null) {
							String[] lines = gebmalstTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshLstgs == null
										|| CVars.lastDataRefreshLstgs.equals("")
										|| !CVars.lastDataRefreshLstgs.equals(czTime)) {
									try {

										String dataMalstgs = CTools.getIISFileContent("gebmalst.dia");
										if(CTools.isRespondIO(dataMalstgs) ){								
										
											CVars.lastDataRefreshLstgs = czTime;
											NFCMainActivity.this.writeFile("", "gebmalst.dia", dataMalstgs);

											sOut += "MA-Leistungen neu geladen.\n";
											dataLoaded = true;
											
											CTools.readMitarbeiterLeistungen();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "MA-Leistungen sind aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return gebmalstTsp;
						}
					}
					
					
					// gleiche Überprüfung mit patibem
					String patiBemTsp = CTools.getIISFileContent("patibem.tsp");
					r = CTools.getIISResponsWert(patiBemTsp);
					if(CTools.isRespondIO(patiBemTsp) && (r <= 0)){						
						if (patiBemTsp != null) {
							String[] lines = patiBemTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshPatiBem == null
										|| CVars.lastDataRefreshPatiBem.equals("")
										|| !CVars.lastDataRefreshPatiBem
												.equals(czTime)) {
									try {

										String dataPatiBem = CTools.getIISFileContent("patibem.dia");
										if(CTools.isRespondIO(dataPatiBem) ){								
											CVars.lastDataRefreshPatiBem = czTime;
											NFCMainActivity.this.writeFile("", "patibem.dia", dataPatiBem);
											
											sOut += "Bemerkungen neu geladen.\n";
											dataLoaded = true;
											// Notes, diagnoses and prescriptions also set
											// newReadKunden, so StateOptionsNewLoad reads all
											// customer files together.
											if (!CVars.newReadKunden)
												CVars.newReadKunden = true;
											CTools.readKundenBemerkungen();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Bemerkungen sind aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return patiBemTsp;
						}
					}
					
					
					// gleiche Überprüfung mit patidia
					String patiDiaTsp = CTools.getIISFileContent("patidia.tsp");

					r = CTools.getIISResponsWert(patiDiaTsp);
					if(CTools.isRespondIO(patiDiaTsp) && (r <= 0)){						
						if (patiDiaTsp != null) {
							String[] lines = patiDiaTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshPatiDia == null
										|| CVars.lastDataRefreshPatiDia.equals("")
										|| !CVars.lastDataRefreshPatiDia
												.equals(czTime)) {
									try {

										String dataPatidia = CTools.getIISFileContent("patidia.dia");
										if(CTools.isRespondIO(dataPatidia) ){								
											CVars.lastDataRefreshPatiDia = czTime;
											NFCMainActivity.this.writeFile("", "patidia.dia", dataPatidia);
											
											sOut += "Diagnosen neu geladen.\n";
											dataLoaded = true;
											if (!CVars.newReadKunden)
												CVars.newReadKunden = true;
											CTools.readKundenDiagnosen();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Diagnosen sind aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return patiDiaTsp;
						}
					}					

					// gleiche Überprüfung mit pativer
					String patiVerTsp = CTools.getIISFileContent("pativer.tsp");
					
					r = CTools.getIISResponsWert(patiVerTsp);
					
					if(CTools.isRespondIO(patiVerTsp) && (r <= 0)){
						
						if (patiVerTsp != null) {
							String[] lines = patiVerTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshPatiVer == null
										|| CVars.lastDataRefreshPatiVer.equals("")
										|| !CVars.lastDataRefreshPatiVer
												.equals(czTime)) {
									try {

										String dataPatiVer = CTools.getIISFileContent("pativer.dia");
										if(CTools.isRespondIO(dataPatiVer)){
																		
											CVars.lastDataRefreshPatiVer = czTime;
											NFCMainActivity.this.writeFile("", "pativer.dia", dataPatiVer);
											
											sOut += "Verordnungen neu geladen.\n";
											dataLoaded = true;
											if (!CVars.newReadKunden)
												CVars.newReadKunden = true;
											CTools.readKundenVerordnungen();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Verordnungen sind aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return patiVerTsp;
						}
					}
					
					// gebkat
					String gebKatTsp = CTools.getIISFileContent("gebkat.tsp");
					r = CTools.getIISResponsWert(gebKatTsp);
					
					if(CTools.isRespondIO(gebKatTsp) && (r <= 0)){						
						
						if (gebKatTsp != null) {
							String[] lines = gebKatTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshGebKats == null
										|| CVars.lastDataRefreshGebKats.equals("")
										|| !CVars.lastDataRefreshGebKats.equals(czTime)) {
									try {

										String dataMalstgs = CTools.getIISFileContent("gebkat.dia");
										if(CTools.isRespondIO(dataMalstgs) ){								
						
											CVars.lastDataRefreshGebKats = czTime;
											NFCMainActivity.this.writeFile("", "gebkat.dia", dataMalstgs);

											sOut += "GebKat-Leistungen neu geladen.\n";
											dataLoaded = true;
											
											CTools.readGebKats();
										}
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "GebKat-Leistungen sind aktuell.\n";
								}
							}
						}
					
					}
					
					else{
						if(r != 8093){
							return gebKatTsp;
						}
					}
					

					// und mandant.ini
					String mandantTsp = CTools.getIISFileContent("mandant.tsp");
					
					r = CTools.getIISResponsWert(mandantTsp);
					if(CTools.isRespondIO(mandantTsp) && (r <= 0)){						
						if (mandantTsp != null) {
							String[] lines = mandantTsp.split("\r");
							if (lines.length > 0) {
								czTime = lines[0];

								if (CVars.lastDataRefreshMandant == null
										|| CVars.lastDataRefreshMandant.equals("")
										|| !CVars.lastDataRefreshMandant
												.equals(czTime)) {
									try {

										String dataMandant = CTools.getIISFileContent("mandant.ini");
										if(CTools.isRespondIO(dataMandant) ){								
																					
											CVars.lastDataRefreshMandant = czTime;
											NFCMainActivity.this.writeFile("", "mandant.ini", dataMandant);
											sOut += "Mandant neu geladen.\n";
											dataLoaded = true;
										}								
																								
									} catch (Exception ex) {
										NFCMainActivity.this
												.showInfo(ex.getMessage());
									}
								} else {
									sOut += "Mandant ist aktuell.\n";
								}
							}
						}
					}
					else{
						if(r != 8093){
							return mandantTsp;
						}
					}
					
					
					// und server.dia
					String serverTsp = CTools.getIISFileContent("server.tsp");
										
					r = CTools.getIISResponsWert(serverTsp);
					if(CTools.isRespondIO(serverTsp) && (r <= 0)){						
						
						// The server stamp must be exactly 14 characters and newer than the stored
						// one, as judged by CTools.isDateYounger. The stamp is stored before the
						// fetch, so a failed fetch is not tried again until the server stamp
						// changes.
						if (serverTsp != null && serverTsp.length() == 14) {
							String dataServer = "";
							if((CVars.lastDataRefreshSrv == null || CVars.lastDataRefreshSrv.equals("") || CTools.isDateYounger(CVars.lastDataRefreshSrv,serverTsp))){
								
								if(serverTsp.length() == 14)
									CVars.lastDataRefreshSrv = serverTsp;	
								dataServer = CTools.getIISFileContent("server.dia");
								if(CTools.isRespondIO(dataServer)){
									
									if (NFCMainActivity.this.writeFile("", "server.dia", dataServer)) {
										sOut += "Server-Angaben aktualisiert ...\n";
										// This applies the new server settings at once.
										// checkServerFileDia then deletes the file, so the
										// settings file keeps them before readFiles reads it.
										NFCMainActivity.this.checkServerFileDia();								
										CTools.writeSetsToIni();
									}
								}		
							}
							
						}
					}
					else{
						if(r != 8093){
							return serverTsp;
						}
					}

					
					// Removes the final line break so the dialog text ends on its last line. The
					// check only runs when something was loaded.
					if (dataLoaded
							&& !(sOut.equals("") || sOut.isEmpty()) && sOut.endsWith("\n")) {
						int ndx = sOut.lastIndexOf("\n");
						sOut = sOut.substring(0, ndx);
					}
					mipInfo = sOut;
					baseRefresh = true;

					// Clearing the cipher makes readFiles decrypt the new files with a fresh
					// object. This runs on the worker thread, and any toasts it raises go through
					// showInfo on the UI thread.
					CVars.crypt = null;
					
					NFCMainActivity.this.readFiles();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

	}
	 
	 
	 /**
	  * Restarts ServiceSendData off the UI thread and then removes the spinner from the tours
	  * item.
	  */
	 private class serviceStartTaskSendData extends AsyncTask<String, Void, String> {

		  @Override
		  protected void onPostExecute(String result) {
				
			if(miProgress != null){
				miProgress.collapseActionView();
				miProgress.setActionView(null);
			}
		  }

	   @Override
	   protected String doInBackground(String... values) {
	    
		   try{
				// Stop, clear the flag, then start, so a restart request that arrives during this
				// run is not lost.
				serviceStop();
				CVars.restartServiceBaseData = false;
				serviceStart();
		   }
			catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
	   }
	 }   
}
