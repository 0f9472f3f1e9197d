/*
 * Backs a settings screen that shows the server, secondary server, folder, port and crypt-code
 * values held in the static CVars fields, with the text fields locked until the unlock menu item
 * frees them. Leaving by back or home runs takeOver, which copies the fields back into CVars,
 * picks the next CVars.aktualState and persists the settings through CTools.writeSetsToIni. The
 * options menu can clear the stored refresh timestamps, upload unsent work items by HTTP POST, and
 * start DownBaseData, which compares server timestamps with the stored ones and saves only changed
 * master-data files. The software update check fetches a timestamp and an info file and opens
 * ActivityInfoUpdate; when this screen resumes in StateStartSoftwareUpdate, DownAppRefresh
 * downloads the package. The menu item references captured in createMainMenu and the flags
 * baseRefresh, mipInfo and appRefresh carry progress and results from the background tasks to
 * their onPostExecute dialogs.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ActivityOptionen extends Activity {

	/**
	 * Dialog ids for onCreateDialog: this one follows a successful package download and asks the
	 * user to install it manually.
	 */
	private static final int DIALOG_NEUSTART = 1;
	/**
	 * Shown after a complete master-data run, with mipInfo as its message.
	 */
	private static final int DIALOG_DOWNLOAD = 2;

	/**
	 * Static, so hideInfo can cancel the last toast made by showInfo, even one shown by an earlier
	 * instance of this screen.
	 */
	private static Toast toast = null;

	CheckBox chkLstgWahl;
	EditText editIIS;
	EditText editIISWlan;
	EditText editIISFolder;
	EditText editPort;
	EditText editCryptCode;
	EditText editWebRequest;
	TextView helpText;

	/**
	 * Shared buffer that the focus and checkbox listeners fill with help text before passing it to
	 * showHilfeInfo.
	 */
	private String inf;
	ActionBar actionBar;

	/**
	 * Set by checkSoftwareAktualisierung only when the server timestamp differs from
	 * CVars.lastDataRefreshUpdate; DownAppRefresh stops with "Keine URL angegeben" while the URL
	 * is still empty.
	 */
	String softwareUpdateURL = "";
	String softwareUpdateTSP = "";
	/**
	 * Becomes true once DownBaseData saves any file; takeOver then reports StateOptionsNewLoad
	 * instead of StateOptionsEnded.
	 */
	Boolean newLoad = false;
	/**
	 * True until the end of onCreate; while it is set, the checkbox listener ignores changes.
	 */
	Boolean start = true;
	Boolean isChanged = false;

	/**
	 * Menu items captured in createMainMenu: mir hosts the progress bar during downloads, mip and
	 * mis are hidden while a task runs, and mil is hidden after the unlock. All stay null until
	 * the menu is built, so every use checks for null.
	 */
	MenuItem mir = null;
	MenuItem mip = null;
	MenuItem mil = null;
	/**
	 * Set to true only when DownBaseData's doInBackground reaches its end with no early return and
	 * no exception; onPostExecute shows the result dialog only in that case.
	 */
	Boolean baseRefresh = false;
	String mipInfo = null;
	MenuItem mis = null;
	/**
	 * Set when DownAppRefresh has written the package file; it triggers the install dialog.
	 */
	Boolean appRefresh = false;
	ConnectivityManager myConnManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.options);

		helpText = (TextView) findViewById(R.id.tvHilfe);

		// Serverdaten ermitteln
		if ((CVars.iisAddress == null) || CVars.iisAddress.equals("")) {
			// Only when no primary address is in memory, both addresses are taken from server.dia
			// in the base folder. Entries are split on a single separator character and read as
			// key=value.
			File optionenFile = new File(CTools.PathStamm);
			File vFile = new File(optionenFile.getAbsolutePath(), "server.dia");
			if (vFile.exists() && vFile.isFile()) {
				String inhalt = CTools.readFile(vFile.getParent(),
						vFile.getName());
				String[] eintraege = inhalt.split("þ");
				for (int I = 0; I < eintraege.length; I++) {
					if (eintraege[I].contains("=")) {
						// aktInfo[1] is the text between the first and second '=', so anything
						// after a second '=' is dropped, e.g. "IISAddress=a=b" gives "a".
						String[] aktInfo = eintraege[I].split("=");
						// IISAddressWlan must be tested first, because a line starting with
						// "IISAddressWlan" also starts with "IISAddress" and would otherwise land
						// in the primary address.
						if (eintraege[I].startsWith("IISAddressWlan")) {
							// Unlike checkServerFileDia, this fills only empty values and leaves
							// the file in place.
							if (CVars.iisFirma == null
									|| (CVars.iisFirma.equals(""))) {
								if (aktInfo.length > 1) {
									CVars.iisFirma = aktInfo[1];
								}
							}
						} else {
							if (eintraege[I].startsWith("IISAddress")) {
								if (CVars.iisAddress == null
										|| (CVars.iisAddress.equals(""))) {
									if (aktInfo.length > 1) {
										CVars.iisAddress = aktInfo[1];
									}
								}
							}
						}
					}
				}
			}
		}

		// The checkbox state is set before the listener is attached, so the initial value shows no
		// help text.
		chkLstgWahl = (CheckBox) findViewById(R.id.chkLstgWahl);
		chkLstgWahl.setText("  " + getString(R.string.chkLstgWahl));
		chkLstgWahl.setChecked(CVars.useLstgWahl);
		chkLstgWahl
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (start)
							return;

						inf = "\nBei der Bearbeitung eines Einsatzes können "
								+ "Leistungen hinzugefügt werden.\n\n";
						if (chkLstgWahl.isChecked()) {
							inf += "Ihre Einstellung ...\n"
									+ "Leistungsauswahl beim Hinzufügen.\n";
						} else {
							inf += "Ihre Einstellung ...\n"
									+ "Leistungseingabe beim Hinzufügen.\n";
						}

						showHilfeInfo(inf);
					}
				});

		// Hides the checkbox (INVISIBLE still keeps its layout space) when CTools.isGebKatsWithKZ
		// reports false.
		checkLstgBoxState();

		editIIS = (EditText) findViewById(R.id.editIISAddress);
		editIIS.setText(CVars.iisAddress);
		// Every server field starts disabled; only the item5 menu entry enables them.
		editIIS.setEnabled(false);
		editIIS.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// hasFocus is not checked, so the help text is rebuilt both when the field gains
				// focus and when it loses it.
				inf = "\nVerwendeter IIS-Service ...\n\n"
						+ "Geben Sie eine gültige Server-Adresse an, "
						+ "über die eine aktive Netzverbindung mit "
						+ "Datentrasfervolumen Daten senden und empfangen kann.\n\n"
						+ "Ihre Einstellung :\n";

				// All spaces are removed, not only the outer ones, e.g. " my host " shows as
				// "myhost".
				String strTemp = editIIS.getText().toString().trim()
						.replace(" ", "");
				if ((strTemp == null) || (strTemp.equals(""))) {
					inf += "(nicht festgelegt)";
				} else {
					inf += strTemp;
				}

				showHilfeInfo(inf);
			}
		});

		editIISWlan = (EditText) findViewById(R.id.editIISWlan);
		editIISWlan.setText(CVars.iisFirma);
		editIISWlan.setEnabled(false);
		editIISWlan.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				inf = "\nVerwendeter IIS-Service (WLAN) ...\n\n"
						+ "Geben Sie eine gültige Server-Adresse an, über die ein aktives "
						+ "WLAN erreichbar ist und Datenaustausch erfolgen kann.\n"
						+ "Diese Einstellung ist optional.\n\n"
						+ "Ihre Einstellung :\n";

				String strTemp = editIISWlan.getText().toString().trim()
						.replace(" ", "");
				if ((strTemp == null) || (strTemp.equals(""))) {
					inf += "(nicht festgelegt)";
				} else {
					inf += strTemp;
				}

				showHilfeInfo(inf);
			}
		});

		editIISFolder = (EditText) findViewById(R.id.editIISFolder);
		editIISFolder.setText(CVars.iisFolder);
		editIISFolder.setEnabled(false);
		editIISFolder.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				inf = "\nGültige IK-Nummer ...\n\n"
						+ "Geben Sie eine gültige IK-Nummer an.\n"
						+ "Diese Einstellung ist zwingend, wenn kein eigener IIS-Server verwendet wird.\n\n"
						+ "Ihre Einstellung :\n";

				String strTemp = editIISFolder.getText().toString().trim()
						.replace(" ", "");
				if ((strTemp == null) || (strTemp.equals(""))) {
					inf += "(wird nicht verwendet)";
				} else {
					inf += strTemp;
				}

				showHilfeInfo(inf);
			}
		});

		editCryptCode = (EditText) findViewById(R.id.editCryptCode);
		editCryptCode.setText(CVars.sCryptCode);
		editCryptCode.setEnabled(false);
		editCryptCode.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Unlike the other fields, the crypt code's help does not echo the entered value.
				inf = "\nVerschlüsselungspasswort ...\n\n"
						+ "Geben Sie das Passwort an.\n"
						+ "Ohne Passwort können die Daten nicht übertragen werden..\n\n";

				showHilfeInfo(inf);
			}
		});

		editPort = (EditText) findViewById(R.id.editPort);
		editPort.setText(CVars.iisPort);
		editPort.setEnabled(false);
		editPort.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				inf = "\nVerwendeter Port ...\n\n"
						+ "Geben Sie den Port an.\n"
						+ "Standartmäßig wird Port 62022 verwendet..\n\n";

				showHilfeInfo(inf);
			}
		});

		// getActionBar returns null when the theme has no action bar; the resulting exception is
		// caught and logged, and the screen still opens.
		try {
			actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(" WinDIA NFC");
			actionBar.setSubtitle(" Einstellungen");
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		} catch (Exception ex) {
			Log.e("WD", "ActionBar create - " + ex.getMessage());
		}

		// An empty string makes showHilfeInfo show the default instruction text.
		showHilfeInfo("");

		// From here on, checkbox changes show help text.
		start = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fields are committed on every back key-down, before the default handling closes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			takeOver();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resets the state first, so a later resume does not start the download again. Then it
		// shows the progress bar, hides the refresh and update items and starts DownAppRefresh.
		if (CVars.aktualState == CVars.stateEnum.StateStartSoftwareUpdate) {
			CVars.aktualState = CVars.stateEnum.StateOptions;

			if (mir != null) {
				mir.setActionView(R.layout.progressbar);
				mir.expandActionView();
			}

			if (mip != null)
				mip.setVisible(false);

			if (mis != null)
				mis.setVisible(false);

			new DownAppRefresh().execute("Anwendungsaktualisierung");
		}
	}

	/**
	 * Returns the CTools.isGebKatsWithKZ result and makes the checkbox visible only when it is
	 * true.
	 */
	public Boolean checkLstgBoxState() {
		Boolean gebKatsWithKZ = CTools.isGebKatsWithKZ();
		chkLstgWahl.setVisibility(gebKatsWithKZ ? View.VISIBLE : View.INVISIBLE);
		return gebKatsWithKZ;
	}

	/**
	 * Returns the current SSID when the Wi-Fi network info is available and the connection reports
	 * a MAC address, otherwise "". isAvailable means a connection is possible, not that one is
	 * active.
	 */
	public String checkMobilityWIFI() {
		Boolean hasWifiNet = false;
		myConnManager = null;
		try {
			myConnManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception e) {
			return "";
		}

		NetworkInfo wifiInfo = myConnManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		if ((connectionInfo.getMacAddress() != null)
				&& (wifiInfo != null) && (wifiInfo.isAvailable()))
			hasWifiNet = true;

		return ((hasWifiNet) ? connectionInfo.getSSID() : "");
	}

	/**
	 * Maps the mobile network type to a short label. Any type not listed, including unknown, gives
	 * "", which disables the matching menu entries.
	 */
	public String checkMobilityLAN() {
		myConnManager = null;
		try {
			myConnManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception e) {
			return "";
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int nt = tm.getNetworkType();
		String strNetworkType;
		switch (nt) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			strNetworkType = "GPRS";
			break;

		case TelephonyManager.NETWORK_TYPE_EDGE:
			strNetworkType = "EDGE";
			break;

		case TelephonyManager.NETWORK_TYPE_UMTS:
			strNetworkType = "UMTS";
			break;

		case TelephonyManager.NETWORK_TYPE_HSDPA:
			strNetworkType = "HSDPA";
			break;

		case TelephonyManager.NETWORK_TYPE_HSUPA:
			strNetworkType = "HSUPA";
			break;

		case TelephonyManager.NETWORK_TYPE_HSPA:
			strNetworkType = "HSPA";
			break;

		case TelephonyManager.NETWORK_TYPE_IDEN:
			strNetworkType = "iDen";
			break;

		case TelephonyManager.NETWORK_TYPE_LTE:
			strNetworkType = "LTE";
			break;

		case TelephonyManager.NETWORK_TYPE_HSPAP:
			strNetworkType = "HSPA+";
			break;

		default:
			strNetworkType = "";
		}

		return strNetworkType;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// createMainMenu addresses items and submenu entries by position, so the order in the
		// menuwithsubs resource must match what it expects.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuwithsubs, menu);
		createMainMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private boolean createMainMenu(final Menu menu) {
		// Cancels any toast still showing before the menu is rebuilt.
		hideInfo();

		// ******************************************** //
		// noch nicht verwendet

		MenuItem item1 = menu.getItem(0);
		// The first item stays hidden and disabled.
		item1.setIcon(R.drawable.holen);
		item1.setTitle(R.string.titStammdaten);
		item1.setEnabled(false);
		item1.setVisible(false);

		// ******************************************** //
		String strWifiNet = checkMobilityWIFI();
		String strNetNet = checkMobilityLAN();

		String strWlanServer = editIIS.getText().toString().trim()
				.replace(" ", "");
		if (CVars.iisAddress != strWlanServer)
			if (strWlanServer == null)
				strWlanServer = CVars.iisAddress;

		String strFirma = editIISWlan.getText().toString().trim()
				.replace(" ", "");
		if (CVars.iisFirma != strFirma)
			if (strFirma == null)
				strFirma = CVars.iisFirma;

		// Upload is enabled only when there are work items in memory.
		Boolean hasItems = (CVars.workItems != null)
				&& (CVars.workItems.size() > 0);

		MenuItem item2 = menu.getItem(1);
		item2.setIcon(R.drawable.senden);
		item2.setTitle(R.string.titUpload);
		item2.setEnabled(hasItems);
		item2.setVisible(false);
		SubMenu sub2 = item2.getSubMenu();
		sub2.setHeaderTitle(" Datenupload ...");
		sub2.setHeaderIcon(R.drawable.senden);

		MenuItem subuW = sub2.getItem(0);
		// For example, an SSID of Office gives the title "  per WLAN (Office)"; with no Wi-Fi the
		// entry is disabled.
		subuW.setTitle(strWifiNet.equals("") ? "  WLAN (nicht verfügbar)"
				: "  per WLAN (" + strWifiNet + ")");
		subuW.setEnabled(strWifiNet.equals("") ? false : true);

		MenuItem subuN = sub2.getItem(1);
		subuN.setTitle(strNetNet.equals("") ? "  Netzanbieter (nicht verfügbar)"
				: "  per Netzanbieter (" + strNetNet + ")");
		subuN.setEnabled(strNetNet.equals("") ? false : true);

		// ******************************************** //

		MenuItem item3 = menu.getItem(2);
		item3.setIcon(R.drawable.holen);
		item3.setTitle(R.string.titStammRefresh);
		item3.setEnabled((strWlanServer != null) || (strFirma != null));
		// Kept so downloads can hide this item and onPostExecute can show it again.
		mip = item3;
		item3.setVisible(false);
		SubMenu sub3 = item3.getSubMenu();
		sub3.setHeaderTitle(" Stammdatendownload ...");
		sub3.setHeaderIcon(R.drawable.holen);

		MenuItem subdW = sub3.getItem(0);
		subdW.setTitle(strWifiNet.equals("") ? "  WLAN (nicht verfügbar)"
				: "  per WLAN (" + strWifiNet + ")");
		subdW.setEnabled(strWifiNet.equals("") ? false : true);

		MenuItem subdN = sub3.getItem(1);
		subdN.setTitle(strNetNet.equals("") ? "  Netzanbieter (nicht verfügbar)"
				: "  per Netzanbieter (" + strNetNet + ")");
		subdN.setEnabled(strNetNet.equals("") ? false : true);

		// ******************************************** //

		MenuItem item4 = menu.getItem(3);
		item4.setIcon(R.drawable.refresh);
		item4.setTitle("Zeitstempel löschen");
		// Its action view is replaced by the progress bar while a download runs.
		mir = item4;
		// ******************************************** //

		MenuItem item5 = menu.getItem(4);
		item5.setIcon(R.drawable.anmelden);
		item5.setTitle("EIngabebereiche entsperren");
		// Kept so the unlock handler can hide it once the fields are enabled.
		mil = item5;

		// ******************************************** //

		MenuItem item6 = menu.getItem(5);
		item6.setIcon(R.drawable.update);
		item6.setTitle("Softwareaktualisierung");
		item6.setEnabled((strWlanServer != null) || (strFirma != null));
		item6.setVisible(false);
		mis = item6;
		SubMenu sub6 = item6.getSubMenu();
		sub6.setHeaderTitle("  APP-Aktualisierung ...");
		sub6.setHeaderIcon(R.drawable.icon);

		// Expects at least six entries in this submenu; getItem throws if there are fewer.
		for (int i = 0; i < 6; i++) {
			MenuItem se = sub6.getItem(i);
			se.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Copies each field back into CVars after trimming only its ends; inner spaces stay, unlike
	 * the menu handlers, which remove them.
	 */
	private void takeOver() {
		Boolean nBool;
		nBool = chkLstgWahl.isChecked();
		if (CVars.useLstgWahl != nBool)
			CVars.useLstgWahl = nBool;

		String nString;
		nString = editIIS.getText().toString().trim();
		if (!CVars.iisAddress.equals(nString))
			CVars.iisAddress = nString;

		nString = editIISWlan.getText().toString().trim();
		if (!CVars.iisFirma.equals(nString))
			CVars.iisFirma = nString;

		nString = editIISFolder.getText().toString().trim();
		if (!CVars.iisFolder.equals(nString))
			CVars.iisFolder = nString;

		nString = editPort.getText().toString().trim();
		if (!CVars.iisPort.equals(nString))
			CVars.iisPort = nString;

		nString = editCryptCode.getText().toString().trim();
		// Only a crypt-code change reports RESULT_OK to the caller and drops the cached
		// CVars.crypt; any other change leaves the default result.
		if (!CVars.sCryptCode.equals(nString)) {
			CVars.sCryptCode = nString;
			setResult(RESULT_OK, new Intent());
			CVars.crypt = null;
		}

		// The state tells the caller whether a download saved new master data during this visit.
		if (newLoad) {
			CVars.aktualState = CVars.stateEnum.StateOptionsNewLoad;
		} else {
			CVars.aktualState = CVars.stateEnum.StateOptionsEnded;
		}

		// Persists the settings and cancels any open toast.
		CTools.writeSetsToIni();
		hideInfo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The up button commits the fields the same way as the back key.
		case android.R.id.home:
			takeOver();
			this.finish();
			return true;

		// With empty timestamps, the next DownBaseData run fetches every data file again, accepts
		// any server.tsp and lets the update check treat any server timestamp as new.
		case R.id.item4: // letzte Lesedaten der Server löschen
			CVars.lastDataRefreshEplan = "";
			CVars.lastDataRefreshLstgs = "";
			CVars.lastDataRefreshMAs = "";
			CVars.lastDataRefreshPati = "";
			CVars.lastDataRefreshPatiBem = "";
			CVars.lastDataRefreshPatiDia = "";
			CVars.lastDataRefreshPatiVer = "";
			CVars.lastDataRefreshSrv = "";
			CVars.lastDataRefreshGebKats = "";
			CVars.lastStateInfo = "";
			CVars.lastDataRefreshUpdate = "";
			return true;

		case R.id.item5: // Eingabefelder freigeben
			// The unlock entry hides itself, so the fields stay enabled for the rest of this
			// screen's life.
			editIIS.setEnabled(true);
			editIISWlan.setEnabled(true);
			editIISFolder.setEnabled(true);
			editCryptCode.setEnabled(true);
			editPort.setEnabled(true);
			mil.setVisible(false);

			return true;

		case R.id.item6: // Softwareupdate
			// The server is asked on a thread of its own, not on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					// showInfo posts its toast to the UI thread itself, so the check can report
					// errors from this worker thread.
					checkSoftwareAktualisierung(
							"http://updates.example:62022/wws.asmx/gfc");
				}
			}).start();
			return false;

		case R.id.subitem21: // Upload per WLAN
			// Uses the secondary-address field with all spaces removed, then marks the send path
			// before uploading.
			CVars.iisFirma = editIISWlan.getText().toString().trim().replace(" ", "");
			CVars.dataSendState = CVars.DataSendStateEnum.perWLAN;
			sendFiles();
			return true;

		// Marks the send path as perFTP before uploading.
		case R.id.subitem22: // Upload per Netzanbieter
			CVars.iisFirma = editIIS.getText().toString().trim().replace(" ", "");
			CVars.dataSendState = CVars.DataSendStateEnum.perFTP;
			sendFiles();
			return true;

		case R.id.subitem31: // Datendownload per WLAN
			// The progress bar and hidden items stay until DownBaseData's onPostExecute restores
			// them.
			CVars.iisFirma = editIISWlan.getText().toString().trim().replace(" ", "");
			CVars.dataSendState = CVars.DataSendStateEnum.perWLAN;

			if (mir != null) {
				mir.setActionView(R.layout.progressbar);
				mir.expandActionView();
			}

			if (mip != null)
				mip.setVisible(false);

			if (mis != null)
				mis.setVisible(false);

			// The parameter is not read by doInBackground.
			new DownBaseData().execute("Download " + CVars.iisFirma);
			return true;

		case R.id.subitem32: // Datendownload per Netzanbieter
			CVars.iisFirma = editIIS.getText().toString().trim().replace(" ", "");
			CVars.dataSendState = CVars.DataSendStateEnum.perFTP;

			if (mir != null) {
				mir.setActionView(R.layout.progressbar);
				mir.expandActionView();
			}

			if (mip != null)
				mip.setVisible(false);

			if (mis != null)
				mis.setVisible(false);

			new DownBaseData().execute("Download " + CVars.iisFirma);

			// Runs at once, while the task is still working, so it applies any server.dia already
			// on disk; the task schedules its own call when it saves a new one.
			checkServerFileDia();
			return true;

		default:
			// Unknown ids are handed to onContextItemSelected.
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Fetches the update timestamp first; any non-IO response is shown as a toast and ends the
	 * check. A timestamp equal to CVars.lastDataRefreshUpdate means no update; otherwise URL and
	 * timestamp are kept for DownAppRefresh, and the info file is fetched into CVars.updateInfo
	 * before ActivityInfoUpdate opens. The stored timestamp is not updated here.
	 */
	private void checkSoftwareAktualisierung(String locIIS) {
		String sUpdateTsp = CTools.getIISFileContent(locIIS, "userupdate",
				"uuuu", "", "windianfc.apk.tsp");
		if (!CTools.isRespondIO(sUpdateTsp)) {
			showInfo(sUpdateTsp);
			return;
		}

		if ((CVars.lastDataRefreshUpdate == null)
				|| (!CVars.lastDataRefreshUpdate.equals(sUpdateTsp))) {
			softwareUpdateTSP = sUpdateTsp;
			softwareUpdateURL = locIIS;
		} else {
			showInfo("Eine Aktualisierung ist nicht notwendig.");
			return;
		}

		sUpdateTsp = CTools.getIISFileContent(locIIS, "userupdate",
				"uuuu", "", "windianfc.apk.inf");
		if (!CTools.isRespondIO(sUpdateTsp)) {
			showInfo(sUpdateTsp);
			return;
		}

		CVars.updateInfo = sUpdateTsp;
		Intent UpdateIntent = new Intent(this, ActivityInfoUpdate.class);
		startActivity(UpdateIntent);
	}

	/**
	 * Runs after a new staff file is saved. When the list was empty, it returns without reloading.
	 */
	private void checkMitarbeiter() {
		// angemeldeten Mitarbeiter prüfen, ggf. Anmeldung aufheben

		if (CVars.user == null)
			return;

		if ((CVars.Users == null) || (CVars.Users.size() == 0)) {
			return;
		}

		// After reloading, the logged-in user survives only if some entry matches both index and
		// name; otherwise the login is cleared.
		CTools.readMitarbeiter();
		for (CMitarbeiter cM : CVars.Users) {
			if ((cM.index.equals(CVars.user.index))
					&& (cM.name.equals(CVars.user.name))) {
				return;
			}
		}
		CVars.user = null;
	}

	private void checkServerFileDia() {
		File optionenFile = new File(CTools.getPathStamm());
		File vFile = new File(optionenFile.getAbsolutePath(), "server.dia");
		// Reset first, so only a "UseOnlyNFC=1" entry turns NFC-only mode back on, and it stays
		// off when the file is absent.
		CVars.useOnlyNFC = false;

		if (vFile.exists() && vFile.isFile()) {
			String inhalt = CTools.readFile(vFile.getParent(), vFile.getName());
			String[] eintraege = inhalt.split("þ");
			// Unlike onCreate, every value found here overwrites the current one. IISAddressWlan
			// is tested before IISAddress for the same prefix reason.
			for (int I = 0; I < eintraege.length; I++) {
				if (eintraege[I].contains("=")) {
					String[] aktInfo = eintraege[I].split("=");
					if (eintraege[I].startsWith("IISAddressWlan")) {
						if (aktInfo.length > 1) {
							CVars.iisFirma = aktInfo[1];
							try {
								// setText is wrapped so a failure on the view does not stop
								// parsing.
								editIISWlan.setText(CVars.iisFirma);
							} catch (Exception e) {
							}
						}
					} else if (eintraege[I].startsWith("IISU")) {
						if (aktInfo.length > 1)
							CVars.iisUser = aktInfo[1];
					} else if (eintraege[I].startsWith("IISP")) {
						if (aktInfo.length > 1)
							CVars.iisPwd = aktInfo[1];
					} else if (eintraege[I].startsWith("IISFolder")) {
						if (aktInfo.length > 1) {
							CVars.iisFolder = aktInfo[1];
							try {
								editIISFolder.setText(CVars.iisFolder);
							} catch (Exception e) {
							}
						}
					} else if (eintraege[I].startsWith("UseOnlyNFC")) {
						if (aktInfo.length > 1) {
							if (aktInfo[1].equals("1"))
								CVars.useOnlyNFC = true;
						}
					} else if (eintraege[I].startsWith("IISAddress")) {
						if (aktInfo.length > 1) {
							CVars.iisAddress = aktInfo[1];
							try {
								editIIS.setText(CVars.iisAddress);
							} catch (Exception e) {
							}
						}
					}
				}
			}
			// Deleted after parsing, so each downloaded server.dia is applied once.
			vFile.delete();
			try {
				// The help text is cleared first and then replaced, so the user sees the notice to
				// check the new server data.
				helpText.setText("");
				showHilfeInfo("\nDie Serverdaten wurden aktualisiert.\n"
						+ "Bitte überprüfen Sie diese.");
			} catch (Exception e) {
			}

		}
	}

	private void showHilfeInfo(String locInfo) {
		// Null or empty input falls back to the default instruction text.
		if ((locInfo == null) || (locInfo.equals(""))) {
			locInfo = "\nUm Werte im Einstellungsfenster einzugeben oder zu ändern, "
					+ "tippen Sie auf das entsprechende Element.";
		}

		// The NFC note is added to every help text while NFC-only mode is on.
		if (CVars.useOnlyNFC) {
			locInfo += "\n\n" + "Für Einsatzbeginn und -ende NFC verwenden!";
		}

		helpText.setText(locInfo);
	}

	private void showInfo(String locInfo) {
		// "||" marks a line break, e.g. "a||b" shows as two lines.
		final String text = locInfo.replace("||", "\n");
		// The download tasks call this from their worker thread; the toast is made on the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Parameter: Context context, CharSequence text, int duration
				toast = Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	private void hideInfo() {
		if (toast != null) {
			toast.cancel();
		}
	}

	private void sendFiles() {
		try {
			// The crypt object is built from the mandant and crypt code before any of the checks
			// below.
			ClCryptCrossPlattform locCrypt = new ClCryptCrossPlattform(
					CVars.sMandant, CVars.sCryptCode);
			if (CVars.user == null) {
				helpText.setText("Keine Daten zum senden.");
				return;
			}

			if (CVars.workItems == null) {
				helpText.setText("Keine Daten zum senden.");
				return;
			}

			if (CVars.workItems.size() == 0) {
				helpText.setText("Keine Daten zum senden.");
				return;
			}

			// Returns quietly, with no message, when every item has already been sent.
			if (CVars.getCountNoSendedWorkItems() == 0)
				return;

			// The address field is only checked for emptiness; the URL itself comes from
			// CVars.iisAddressKomplett(true).
			String ServerAdresse = editIIS.getText().toString().trim();

			if ((ServerAdresse == null) || (ServerAdresse.equals(""))) {
				showInfo("Daten können nicht gesendet werden. Bitte Einstellungen prüfen.");
				return;
			}

			// The upload runs on the UI thread; as in CTools, the thread policy is relaxed so that
			// the platform does not reject it.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			int iSendCount = 0;
			String sUrl = CVars.iisAddressKomplett(true);
			helpText.setText("Es werden " + CVars.workItems.size()
					+ " Pakete geprüft.");
			for (CWorkItem cWk : CVars.workItems) {

				// Items already marked as sent are skipped, so a repeated upload posts only the
				// rest.
				if (cWk.gesendet)
					continue;

				// A non-numeric MitarbeiterIdx throws here, outside the per-item try, so the outer
				// catch ends the whole upload and the screen stays open.
				String einsatzKarte = CTools.getFuehrendeNull(
						Integer.parseInt(cWk.MitarbeiterIdx), 4, "0");
				// The file name is the current date, the time without colons, "_", the customer
				// index and ".11".
				String filename = CTools.actualYear() + CTools.actualMonth()
						+ CTools.actualDay()
						+ CTools.actualTime().replace(":", "") + "_"
						+ cWk.KundeIdx + ".11";
				String sNfcInhalt = locCrypt.Verschlüsseln(cWk.getSendString());

				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(sUrl);

					// The five form fields are sent URL-encoded as UTF-8, with the encrypted work
					// item in "ct".
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs
							.add(new BasicNameValuePair("id", "21"));
					nameValuePairs.add(new BasicNameValuePair("fo",
							"NFC"));
					nameValuePairs.add(new BasicNameValuePair("sf",
							einsatzKarte));
					nameValuePairs.add(new BasicNameValuePair("fn",
							filename));
					nameValuePairs.add(new BasicNameValuePair("ct",
							sNfcInhalt));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();
					// Any response with an entity counts as delivered, whatever its status code.
					if (entity != null) {
						cWk.gesendet = true;
						iSendCount++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The state changes only if at least one item went out. The screen closes either way
			// without passing through takeOver, so unsaved field edits are not committed.
			if (iSendCount > 0)
				CVars.aktualState = CVars.stateEnum.StateOptionsEnded;

			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Speichert den Inhalt unter CTools.PathStamm; .apk-Inhalte werden dekodiert
	private Boolean writeFile(String locFolder, String locFile,
			String locContent) {
		// Returns true only if the content was written and the writer closed without error; any
		// Throwable gives false. mkdir creates one level only, so the base folder's parent must
		// already exist.
		Boolean retVal = false;
		OutputStreamWriter SW = null;
		FileOutputStream fos = null;

		try {
			// Stammverzeichnis anlegen
			File optionenFile = new File(CTools.PathStamm);
			if (!optionenFile.exists()) {
				optionenFile.mkdir();
			}

			// Names ending in ".apk" are written as raw bytes from CTools.decodeToByteArray;
			// everything else is written as UTF-8 text. An existing file is overwritten.
			Boolean useBase64Decoder = locFile.endsWith(".apk");
			File vFile;
			if (locFolder.length() == 0) {
				// Datei im Hauptverzeichnis speichern
				vFile = new File(optionenFile.getAbsolutePath(), locFile);
			} else {
				File vFolder = new File(optionenFile.getAbsolutePath(),
						locFolder);
				if (!vFolder.exists()) {
					vFolder.mkdir();
				}
				vFile = new File(vFolder.getAbsolutePath(), locFile);
			}
			fos = new FileOutputStream(vFile);

			if (useBase64Decoder) {
				fos.write(CTools.decodeToByteArray(locContent));
			} else {
				SW = new OutputStreamWriter(fos, "UTF-8");
				SW.write(locContent);
			}

			retVal = true;
		} catch (Throwable e) {
			retVal = false;
		} finally {
			// Closing the writer flushes the text into the stream; if that fails, the result is
			// false.
			if (SW != null) {
				try {
					SW.close();
				} catch (IOException e) {
					retVal = false;
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return retVal;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialogs are created once per id and then cached, which is why onPostExecute calls
		// removeDialog before showing the download dialog again with a new mipInfo.
		hideInfo();

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_NEUSTART:
			adb.setIcon(R.drawable.icon);
			adb.setTitle(" Download erfolgreich !");
			adb.setMessage("Sie müssen die Installation nun manuell starten.");
			adb.setNegativeButton(R.string.btnNein,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// mach nix
						}
					});
			adb.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Confirming sets CVars.Neustart and closes the screen; the negative
							// button only dismisses the dialog.
							CVars.Neustart = true;
							finish();
						}
					});

			return adb.create();

		case DIALOG_DOWNLOAD:
			adb.setIcon(R.drawable.icon);
			adb.setTitle(" Download erfolgreich !");
			adb.setMessage(mipInfo);
			adb.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// mach nix
						}
					});

			return adb.create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs the master-data refresh off the UI thread; onPostExecute restores the menu items and
	 * reports the result.
	 */
	private class DownBaseData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// Cleared first, so a run that fails or returns early shows no dialog.
				baseRefresh = false;
				mipInfo = null;
				// The current field values are written into CVars before any request, so the
				// fetches below use the values being edited.
				CVars.iisAddress = editIIS.getText().toString().trim()
						.replace(" ", "");
				CVars.iisFirma = editIISWlan.getText().toString().trim()
						.replace(" ", "");
				CVars.iisFolder = editIISFolder.getText().toString().trim();
				CVars.sCryptCode = editCryptCode.getText().toString().trim();
				CVars.iisPort = editPort.getText().toString().trim();

				String locIIS = CVars.iisAddressKomplett(false);
				if (!locIIS.endsWith("/"))
					locIIS += "/";

				// When CTools reports no connectivity, the network state is checked again through
				// its helpers; the run continues either way.
				if (!CTools.isConnectivityAvailable()) {
					ConnectivityManager connectivityManager = (ConnectivityManager) ActivityOptionen.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					WifiManager wifiManager = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);

					CTools.checkMobilityLAN(connectivityManager, tm);
					CTools.checkMobilityWIFI(connectivityManager, wifiManager);
				}

				String sMessage = "";
				String sUpdateTsp;
				String sUpdateDia;

				// The assignment plan is fetched only for a logged-in user, under names built from
				// FormatedIndex; its errors never end the run.
				if (CVars.user != null) {
					// Einsatzplan ermitteln
					sUpdateTsp = CTools
							.getIISFileContent(CVars.user.FormatedIndex()
									+ ".tsp");
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						// Every timestamp file is handled the same way: the first \r-separated
						// token is compared with the stored value, and an equal, non-empty value
						// counts as current. Otherwise the .dia file is fetched, and only an IO
						// response stores the new timestamp, saves the file, sets newLoad and
						// reloads the data in memory.
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshEplan != null)
									&& (!CVars.lastDataRefreshEplan.equals(""))
									&& CVars.lastDataRefreshEplan
											.equals(tsps[0])) {
								sMessage += "Einsatzplan ist aktuell.\n";
							} else {
								try {
									String eplanDia = CVars.user
											.FormatedIndex() + ".dia";
									sUpdateDia = CTools
											.getIISFileContent(eplanDia);
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshEplan = tsps[0];
										writeFile("", eplanDia, sUpdateDia);
										sMessage += "Einsatzplan neu geladen.\n";
										newLoad = true;
									}
								} catch (Exception e) {
									// An error on one file is shown as a toast and the run goes on
									// with the next file.
									showInfo(e.getMessage());
								}
							}
						}
					}
				}

				// globale Stammdaten laden; Zeitstempel getrennt durch \r
				int iSrv = 0;

				// institut.dia has no timestamp and is saved on every run that gets an IO response
				// with a value of 0 or less.
				sUpdateTsp = CTools.getIISFileContent("institut.dia");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						writeFile("", "institut.dia", sUpdateTsp);
						sMessage += "Firmenkennung geladen.\n";
						newLoad = true;
					}
				} else {
					// Any other response value returns the raw response and ends the run, with
					// baseRefresh still false; this file also lets 2001 through, the later files
					// only 8093.
					if ((iSrv != 8093) && (iSrv != 2001)) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("pati.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshPati != null)
									&& (!CVars.lastDataRefreshPati.equals(""))
									&& CVars.lastDataRefreshPati.equals(tsps[0])) {
								sMessage += "Kunden sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("pati.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshPati = tsps[0];
										writeFile("", "pati.dia", sUpdateDia);
										sMessage += "Kundendaten neu geladen.\n";
										newLoad = true;
										// Marks customer data as reloaded; the remark, diagnosis
										// and prescription files below set the same flag.
										CVars.newReadKunden = true;
										CTools.readKunden();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("pfleger.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshMAs != null)
									&& (!CVars.lastDataRefreshMAs.equals(""))
									&& CVars.lastDataRefreshMAs.equals(tsps[0])) {
								sMessage += "Mitarbeiter sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("pfleger.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshMAs = tsps[0];
										writeFile("", "pfleger.dia", sUpdateDia);
										sMessage += "Mitarbeiter neu geladen.\n";
										newLoad = true;
										CVars.newReadMAs = true;
										// New staff data may drop the logged-in user.
										checkMitarbeiter();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("gebmalst.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshLstgs != null)
									&& (!CVars.lastDataRefreshLstgs.equals(""))
									&& CVars.lastDataRefreshLstgs.equals(tsps[0])) {
								sMessage += "MA-Leistungen sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("gebmalst.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshLstgs = tsps[0];
										writeFile("", "gebmalst.dia", sUpdateDia);
										sMessage += "MA-Leistungen neu geladen.\n";
										newLoad = true;
										CTools.readMitarbeiterLeistungen();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("patibem.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshPatiBem != null)
									&& (!CVars.lastDataRefreshPatiBem.equals(""))
									&& CVars.lastDataRefreshPatiBem
											.equals(tsps[0])) {
								sMessage += "Bemerkungen sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("patibem.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshPatiBem = tsps[0];
										writeFile("", "patibem.dia", sUpdateDia);
										sMessage += "Bemerkungen neu geladen.\n";
										newLoad = true;
										if (!CVars.newReadKunden)
											CVars.newReadKunden = true;
										CTools.readKundenBemerkungen();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("patidia.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshPatiDia != null)
									&& (!CVars.lastDataRefreshPatiDia.equals(""))
									&& CVars.lastDataRefreshPatiDia
											.equals(tsps[0])) {
								sMessage += "Diagnosen sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("patidia.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshPatiDia = tsps[0];
										writeFile("", "patidia.dia", sUpdateDia);
										sMessage += "Diagnosen neu geladen.\n";
										newLoad = true;
										if (!CVars.newReadKunden)
											CVars.newReadKunden = true;
										CTools.readKundenDiagnosen();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("pativer.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshPatiVer != null)
									&& (!CVars.lastDataRefreshPatiVer.equals(""))
									&& CVars.lastDataRefreshPatiVer.equals(tsps[0])) {
								sMessage += "Verordnungen sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("pativer.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshPatiVer = tsps[0];
										writeFile("", "pativer.dia", sUpdateDia);
										sMessage += "Verordnungen neu geladen.\n";
										newLoad = true;
										if (!CVars.newReadKunden)
											CVars.newReadKunden = true;
										CTools.readKundenVerordnungen();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("gebkat.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					if (sUpdateTsp != null) {
						String[] tsps = sUpdateTsp.split("\r");
						if (tsps.length > 0) {
							if ((CVars.lastDataRefreshGebKats != null)
									&& (!CVars.lastDataRefreshGebKats.equals(""))
									&& CVars.lastDataRefreshGebKats
											.equals(tsps[0])) {
								sMessage += "GebKat-Leistungen sind aktuell.\n";
							} else {
								try {
									sUpdateDia = CTools
											.getIISFileContent("gebkat.dia");
									if (CTools.isRespondIO(sUpdateDia)) {
										CVars.lastDataRefreshGebKats = tsps[0];
										writeFile("", "gebkat.dia", sUpdateDia);
										sMessage += "GebKat-Leistungen neu geladen.\n";
										newLoad = true;
										CTools.readGebKats();
									}
								} catch (Exception e) {
									showInfo(e.getMessage());
								}
							}
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				sUpdateTsp = CTools.getIISFileContent("server.tsp");
				iSrv = CTools.getIISResponsWert(sUpdateTsp);
				if (CTools.isRespondIO(sUpdateTsp) && (iSrv <= 0)) {
					// server.tsp must be exactly 14 characters, and either no timestamp is stored
					// or CTools.isDateYounger(stored, new) is true. The timestamp is stored before
					// server.dia is fetched.
					if ((sUpdateTsp != null)
							&& (sUpdateTsp.length() == 14)
							&& ((CVars.lastDataRefreshSrv == null)
									|| (CVars.lastDataRefreshSrv.equals("")) || (CTools
										.isDateYounger(
												CVars.lastDataRefreshSrv,
												sUpdateTsp)))) {
						if (sUpdateTsp.length() == 14)
							CVars.lastDataRefreshSrv = sUpdateTsp;

						sUpdateDia = CTools.getIISFileContent("server.dia");
						if (CTools.isRespondIO(sUpdateDia)
								&& writeFile("", "server.dia", sUpdateDia)) {
							sMessage += "Server-Angaben aktualisiert ...\n";
							// checkServerFileDia sets text on the views, so it is posted to the UI
							// thread.
							runOnUiThread(new Runnable() {
								public void run() {
									checkServerFileDia();
								}
							});
						}
					}
				} else {
					if (iSrv != 8093) {
						return sUpdateTsp;
					}
				}

				// Drops the last newline, e.g. "A\nB\n" becomes "A\nB".
				if (newLoad || (!sMessage.equals(""))) {
					if (sMessage.endsWith("\n"))
						sMessage = sMessage.substring(0,
								sMessage.lastIndexOf("\n"));
				}

				// An empty message is still non-null, so a complete run with nothing to report
				// shows the dialog with an empty text.
				mipInfo = sMessage;
				baseRefresh = true;

			} catch (Exception e) {
				// An exception leaves baseRefresh false, so only the menu is restored.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Undoes the progress state set by the menu handler.
			if (mir != null) {
				mir.collapseActionView();
				mir.setActionView(null);
			}

			if (mip != null)
				mip.setVisible(true);

			if (mis != null)
				mis.setVisible(true);

			if (baseRefresh) {
				if (mipInfo != null) {
					removeDialog(DIALOG_DOWNLOAD);
					showDialog(DIALOG_DOWNLOAD);
				}
			}
		}
	}

	/**
	 * Started from onResume after ActivityInfoUpdate, with the URL and timestamp that
	 * checkSoftwareAktualisierung kept in this instance.
	 */
	private class DownAppRefresh extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				CVars.updateInfo = "";
				if (softwareUpdateURL.equals(""))
					return "Keine URL angegeben";

				isChanged = true;
				// The timestamp is recorded before the download, so a later check compares against
				// it whether or not the download succeeds.
				CVars.lastDataRefreshUpdate = softwareUpdateTSP;
				String sUpdateDia = CTools.getIISFileContent(
						softwareUpdateURL, "userupdate", "uuuu", "",
						"WinDIANFC.apk");
				// A non-IO response is shown and returned; onPostExecute does not use the result.
				if (!CTools.isRespondIO(sUpdateDia)) {
					showInfo(sUpdateDia);
					return sUpdateDia;
				}

				// The package is saved in the base folder as decoded bytes, because its name ends
				// in ".apk".
				if (writeFile("", "WinDIANFC.apk", sUpdateDia)) {
					appRefresh = true;
				} else {
					showInfo("Der Download konnte nicht durchgeführt werden.");
					return "";
				}

			} catch (Exception e) {
				showInfo(e.toString());
				return "";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mir != null) {
				mir.collapseActionView();
				mir.setActionView(null);
			}

			if (mip != null)
				mip.setVisible(true);

			if (mis != null)
				mis.setVisible(true);

			// The install dialog appears only after the file was written.
			if (appRefresh) {
				showDialog(DIALOG_NEUSTART);
			}
		}
	}

}
