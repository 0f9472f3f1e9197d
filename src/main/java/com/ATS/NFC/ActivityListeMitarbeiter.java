/*
 * Shows the employee list from AdapterMitarbeiter and, depending on the shared CVars.aktualState,
 * either picks the employee who logs in or offers that employee's phone numbers for dialling
 * through a context menu. A tap copies the chosen entry into CVars.userPhone, and outside phone
 * mode also into CVars.user, then closes the activity. The back key and the home button set the
 * next state in CVars before leaving, and the caller reads that state. A login dialog checks a
 * typed password against CVars.userPhone.pwd.
 */
package com.ATS.NFC;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

public class ActivityListeMitarbeiter extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Static so hideInfo can cancel the last message from showInfo before a new context menu
	 * opens.
	 */
	private static Toast toast;

	private static final int DIALOG_LOGIN = 1;

	private AdapterMitarbeiter adapter;
	CMitarbeiter ma;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The leading space pads the subtitle; any state other than phone mode also clears
		// CVars.user, so a fresh login starts without a previous user.
		String subTitle = " ";
		switch (CVars.aktualState) {
		case StateUserWahlPhone:
			subTitle += getString(R.string.menuHowPhone);
			break;
		default:
			subTitle += getString(R.string.menuHelloHow);
			CVars.user = null;
			break;
		}

		ActionBar actBar = null;
		// If the window has no action bar, getActionBar returns null and the calls fail; the
		// subtitle then goes into the plain window title instead.
		try {
			actBar = getActionBar();

			actBar.setTitle(" WinDIA NFC");
			actBar.setSubtitle(subTitle);
			actBar.setHomeButtonEnabled(true);
			actBar.setDisplayHomeAsUpEnabled(true);
			actBar.show();

		} catch (Exception e) {
			setTitle(subTitle);
		}

		adapter = new AdapterMitarbeiter(this);
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		// Only phone mode offers the long-press menu; in login mode a long press does nothing.
		if (CVars.aktualState == CVars.stateEnum.StateUserWahlPhone) {
			registerForContextMenu(lv);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With a user set in phone mode, the back key returns to StateWaiting; every other case
		// marks the login as broken off. The key is then passed on, so the default handling closes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CVars.user != null && CVars.aktualState == CVars.stateEnum.StateUserWahlPhone) {
				CVars.aktualState = CVars.stateEnum.StateWaiting;
			} else {
				CVars.aktualState = CVars.stateEnum.StateAnmeldungBreaking;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// CVars.userPhone becomes a new CMitarbeiter built from idx with the fields set one by
		// one, so it is a separate object from the adapter item.
		CMitarbeiter ma = (CMitarbeiter) adapter.getItem(position);
		CVars.userPhone = new CMitarbeiter(ma.idx);
		CVars.userPhone.index = ma.index;
		CVars.userPhone.name = ma.name;
		CVars.userPhone.namekomplett = ma.namekomplett;
		CVars.userPhone.tel1 = ma.tel1;
		CVars.userPhone.tel2 = ma.tel2;
		CVars.userPhone.strasse = ma.strasse;
		CVars.userPhone.plzort = ma.plzort;
		CVars.userPhone.nummer = ma.nummer;
		CVars.userPhone.pwd = ma.pwd;

		// In phone mode the choice only fills CVars.userPhone; otherwise it also becomes
		// CVars.user, and StateAnmeldung tells the caller to continue the login.
		if (CVars.aktualState != CVars.stateEnum.StateUserWahlPhone) {
			CVars.aktualState = CVars.stateEnum.StateAnmeldung;
			CVars.user = CVars.userPhone;
		}

		finish();
	}

	// -------------- Context Menu Sub -----------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo info) {

		if (menu == null) {
			return;
		}

		hideInfo();

		// The menu is registered on the ListView, so info carries the list position of the pressed
		// employee.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
		ma = (CMitarbeiter) adapter.getItem(adapterInfo.position);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menubuttons, menu);

		menu.setHeaderTitle("  " + ma.namekomplett);

		menu.setHeaderIcon(R.drawable.icon);

		String s = "";
		int i = 0, ii = 0;
		MenuItem mi;

		// Each non-empty number takes the next menu slot, counted by ii. Example: nummer empty,
		// tel1 and tel2 set gives slot 0 = tel1 and slot 1 = tel2, ii = 2, and the loop hides
		// slots 2 to 6, so the menu resource needs at least seven items.
		if (ma != null) {
			if (ma.nummer != null && !ma.nummer.equals("")) {
				s = getString(R.string.ctmKundeTel) + "  " + ma.nummer;
				mi = menu.getItem(ii++);
				mi.setTitle(" " + s);
				mi.setVisible(true);
			}
			if (ma.tel1 != null && !ma.tel1.equals("")) {
				s = getString(R.string.ctmKundeTel) + "  " + ma.tel1;
				mi = menu.getItem(ii++);
				mi.setTitle(" " + s);
				mi.setVisible(true);
			}
			if (ma.tel2 != null && !ma.tel2.equals("")) {
				s = getString(R.string.ctmKundeTel) + "  " + ma.tel2;
				mi = menu.getItem(ii++);
				mi.setTitle(" " + s);
				mi.setVisible(true);
			}
		}
		// remaining menu entries stay hidden
		for (i = ii; i < 7; i++) {
			mi = menu.getItem(i);
			mi.setVisible(false);
		}

		super.onCreateContextMenu(menu, view, info);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	// Kontextmenue-Eintraege starten den Anruf, der Home-Button schliesst die Liste
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Context-menu picks go to ContextItemSelected, and home follows the back-key state rule.
		// True is returned for every item, so no further handler runs.
		if (featureId == Window.FEATURE_CONTEXT_MENU) {
			ContextItemSelected(item);
		} else if (item.getItemId() == android.R.id.home) {
			if (CVars.user != null && CVars.aktualState == CVars.stateEnum.StateUserWahlPhone) {
				CVars.aktualState = CVars.stateEnum.StateWaiting;
			} else {
				CVars.aktualState = CVars.stateEnum.StateAnmeldungBreaking;
			}
			finish();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Same state rule as the back key; any other item goes to onContextItemSelected.
		if (id == android.R.id.home) {
			if (CVars.user != null && CVars.aktualState == CVars.stateEnum.StateUserWahlPhone) {
				CVars.aktualState = CVars.stateEnum.StateWaiting;
			} else {
				CVars.aktualState = CVars.stateEnum.StateAnmeldungBreaking;
			}
			finish();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	public void ContextItemSelected(MenuItem item) {

		String number, s = "";
		number = "";
		s = item.getTitle().toString();
		// The number is cut from the title at its first colon. Example: a title " Tel:
		// 0123/45-67" gives ":  0123/45-67", which stripping turns into "01234567". With no colon
		// after the first character, nothing is dialled.
		if (s.indexOf(":") > 0)
			number = s.substring(s.indexOf(":"));
		if (number.equals("")) {
			return;
		}

		number = number.replace("-", "").replace("/", "").replace(":", "").replace(" ", "").trim();

		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a SIM card a message is shown instead; ACTION_DIAL only opens the dialer with
		// the number filled in and does not place the call.
		if (tm.hasIccCard() == false) {
			showInfo(getString(R.string.noTelephony));
		} else { // Call ...
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
			startActivity(dialIntent);
		}
	}

	private void showInfo(String msg) {
		// "||" in a message becomes a line break.
		msg = msg.replace("||", "\n");
		toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}

	private void hideInfo() {
		if (toast != null) {
			toast.cancel();
		}
	}

	// ---------------------------------- Anmelden -----------------------------------------------
	EditText input = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_LOGIN:
			String s = "";
			// The title reads CVars.userPhone, so an employee must have been chosen before this
			// dialog is built.
			dialog.setTitle("   " + CVars.userPhone.namekomplett + "\n   bitte anmelden ...");

			dialog.setIcon(R.drawable.anmelden);
			LayoutInflater li = (LayoutInflater) this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			final View m = li.inflate(R.layout.inputview, (ViewGroup) findViewById(R.id.inputgroup));

			EditText input = (EditText) m.findViewById(R.id.input);
			// In demo or admin mode the field is filled with the current user's password, or
			// "abcd" when there is no user, with the cursor placed after the text.
			if (CVars.isDemo || CVars.isAdmin) {
				if (CVars.user != null)
					s = CVars.user.pwd;
				else
					s = "abcd";
				input.setText(s);
				input.setSelection(s.length());
				input.setMaxLines(1);
			}
			dialog.setView(m);

			dialog.setNegativeButton(R.string.btnAbbrechen, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog.setPositiveButton(R.string.btnAnmelden, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The typed password is trimmed before the comparison; on a match the state
					// becomes StateAnmeldungLogged and the activity closes. CVars.userPhone is set
					// to null after every press of this button.
					String hlpPwd = ((EditText) m.findViewById(R.id.input)).getText().toString().trim();
					if (hlpPwd.equals(CVars.userPhone.pwd)) {
						CVars.aktualState = CVars.stateEnum.StateAnmeldungLogged;
						CVars.user.pwd = hlpPwd;
						finish();
					}
					CVars.userPhone = null;
				}

			});
			return dialog.create();
		}
		return super.onCreateDialog(id);
	}

}
