/*
 * Password screen for the employee in CVars.user: the login button is enabled only while the typed
 * text equals the stored password. Login stores the typed password, sets the logged-in state and
 * closes. Cancel clears CVars.user and sets the breaking state. In demo or admin mode the field is
 * prefilled, and a right swipe on the info text fills in all but the last character.
 */
package com.ATS.NFC;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityLogin extends Activity {
	private TextView tv;
	private Button btnLogin;
	private EditText pwd;
	private Button btnBreak;
	/**
	 * Start and end points of a swipe on the info text; zero means no gesture is in progress.
	 */
	private float touchXs, touchYs;
	private float touchXe, touchYe;
	private boolean touchStart = false;
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);	
		String info=" "+getString(R.string.btnAnmeldung)+" : "+(CVars.user != null ? CVars.user.VornameName() : "");
		try { 
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(" WinDIA NFC");
			actionBar.setSubtitle(" "+getString(R.string.btnAnmeldung)+" ...");
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		 
		 } catch (Exception e)
		 { 
			 this.setTitle(info); 
		 }

		tv = (TextView) findViewById(R.id.tvInfo); 	
		tv.setText(info);
		
		tv.setOnTouchListener(new OnTouchListener()	{
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent event) {
				switch ((event.getAction())) {
				case MotionEvent.ACTION_DOWN: {
					// A new press is ignored while the start point is still set, so only one
					// gesture is tracked at a time.
					if ((touchXs > 0) || (touchYs > 0)) {
						return true;
					}
					touchXs = event.getX();
					touchYs = event.getY();
					touchStart = true;
					break; }
				case MotionEvent.ACTION_UP : {
					touchXe = event.getX();
					touchYe = event.getY();
					// The password is only filled in where the app shows it anyway (demo, admin).
					if ((touchXe - touchXs) > 300 && (CVars.isDemo || CVars.isAdmin)) {
						String pw=CVars.user != null ? CVars.user.pwd : "abc"; 
						// Fills in all but the last character and puts the cursor at the end; for
						// example "abcd" becomes "abc" with the cursor at 3. Typing the last
						// character then makes the watcher enable the button.
						pwd.setText(pw.substring(0, Math.max(pw.length() - 1, 0)));
						pwd.setSelection(Math.max(pw.length() - 1, 0));
						pwd.setMaxLines(1);
					}
					// Resetting the coordinates lets the next ACTION_DOWN start a new gesture.
					touchXs = 0;
					touchYs = 0;
					touchXe = 0;
					touchYe = 0;
					break; } 
				default :
					break;
				}
				return true;
			}
		});
		
		btnLogin = (Button) findViewById(R.id.btnAnmelden);
		// Stays disabled until the watcher sees a matching password.
		btnLogin.setEnabled(false);
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a user, a placeholder employee with index 0 is created so the fields
				// below can be set.
				if (CVars.user == null) {
					CVars.user=new CMitarbeiter(0);
					CVars.user.name="ohne Name";
					CVars.user.namekomplett="ohne Name";
				}
				CVars.aktualState=CVars.stateEnum.StateAnmeldungLogged;
				CVars.user.pwd=pwd.getText().toString();
				Log.d("WD", "AnmeldenActivity - Anmeldung erfolgreich (" + CVars.user.name + ").");
				finish();
			}
		});

		btnBreak = (Button) findViewById(R.id.btnLoginBreak);
		btnBreak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("WD", "AnmeldenActivity - Benutzeranmeldung abgebrochen.");
				CVars.user = null;	
				CVars.aktualState=CVars.stateEnum.StateAnmeldungBreaking;
				ActivityLogin.this.finish();
			}
		});

		// Passwort prüfen und Button freigeben
		pwd = (EditText) findViewById(R.id.pwd);
		// The watcher is added before the demo prefill below, so the prefilled text is checked at
		// once and can enable the button.
		pwd.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
					String pwd = s.toString();
					if (CVars.user != null && pwd.equals(CVars.user.pwd)) {
						btnLogin.setEnabled(true);
					} else {
						btnLogin.setEnabled(false);
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
			});


		if (CVars.isDemo || CVars.isAdmin) {
			String pw=CVars.user != null ? CVars.user.pwd : "abcd";
			pwd.setText(pw); pwd.setSelection(pw.length());pwd.setMaxLines(1);
		} 
         
        pwd.setFocusable(true);
        pwd.setActivated(true);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is passed to the superclass as KEYCODE_UNKNOWN with no event, so the superclass
		// never receives a back key code from here.
		case (KeyEvent.KEYCODE_BACK): return super.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null);
		} 
		return super.onKeyDown(keyCode, event);
	}

}
