/*
 * Collects the data for a new customer, checks it while the user types and, on save, adds it to
 * the shared customer lists in CVars before closing. Each text field's watcher calls
 * checkSaveButtonState, which enables saving only when the required fields are filled, the care
 * level is an allowed digit and no customer with the same surname, first name and street exists.
 * Saving builds a CKunde and rejects a repeat among customers already added as new. Otherwise it
 * inserts the customer into CVars.Kunden at the alphabetical position from getInsertIndex. The
 * save, cancel and home paths each set CVars.aktualState to report the outcome before finish().
 */
package com.ATS.NFC;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.sql.Date;
import java.util.Vector;

public class ActivityNewPati extends Activity {
	private EditText				nachname;
	private EditText				vorname;
	private EditText				versnummer;
	private EditText				street;
	private EditText				city;
	private EditText				geboren;
	private EditText				pst;
	private Button					btnSave;
	private Button					btnBreak;

	@SuppressLint("InlinedApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout is
		// drawn with it.
		this.setTheme(android.R.style.Theme_DeviceDefault_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newpati);

		try {
			ActionBar							aBar;

			aBar = getActionBar();  
			aBar.setTitle(" WinDIA NFC");
			aBar.setSubtitle(" Neuer Kunde ...");
			aBar.setHomeButtonEnabled(true);
			aBar.setDisplayHomeAsUpEnabled(true); 
			aBar.show();
		} catch (Exception e) {
			this.setTitle(" Neuer Kunde ...");
		}				

		this.nachname=(EditText) this.findViewById(R.id.tbxNachName);
		this.nachname.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		this.vorname=(EditText) this.findViewById(R.id.tbxVorName);
		this.vorname.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		this.versnummer=(EditText) this.findViewById(R.id.tbxIdNumber);
		// The insurance number is stored upper-cased on save regardless of how it was typed here.
		this.versnummer.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		this.street=(EditText) this.findViewById(R.id.tbxStreet);
		this.street.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		this.city=(EditText) this.findViewById(R.id.tbxPlzOrt);
		this.city.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		this.geboren=(EditText) this.findViewById(R.id.tbxGeboren);
		
		this.pst=(EditText) this.findViewById(R.id.tbxPst);
		// The care level field accepts digits only; the watcher and key listener below further
		// limit it to one character.
		this.pst.setInputType(InputType.TYPE_CLASS_NUMBER); 
		
		this.btnSave = (Button) this.findViewById(R.id.btnSave);
		// Save starts disabled and is only enabled through checkSaveButtonState.
		this.btnSave.setEnabled(false);
		this.btnSave.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				CKunde kundeNeu;
				int index;

				// The list of customers added in this session is created on first save.
				if (CVars.KundenNew==null) CVars.KundenNew = new Vector<CKunde>();
				
				// Each new customer gets a negative index from the count of earlier new ones, for
				// example -10000 for the first and -10002 when two already exist.
				index = (CVars.KundenNew.size()+10000)*-1;
				kundeNeu = new CKunde(index);
				kundeNeu.index=String.valueOf(index);
				kundeNeu.name = nachname.getText().toString().trim();
				kundeNeu.vorname = vorname.getText().toString().trim();
				kundeNeu.versnummer = versnummer.getText().toString().toUpperCase().trim();
				kundeNeu.strasse = street.getText().toString().trim();
				kundeNeu.plzort = city.getText().toString().trim();
				kundeNeu.pflegestufe = pst.getText().toString().trim();
				// An empty or unrecognised birth date is replaced by the current date, and an
				// 8-digit date is expanded with dots.
				kundeNeu.geboren=getDate(geboren.getText().toString().trim());
				kundeNeu.dsguid = CTools.newGUID();
				
				// The new customer becomes the current one before the duplicate check, so it stays
				// current even when it is rejected.
				CVars.kunde=kundeNeu;

				// Check, ob in den generell neuen, schon dieser Kunde enthalten ist.
				for (CKunde kneu:CVars.KundenNew) {
					// A repeat is the same surname, first name and birth date, compared
					// case-insensitively. Because geboren was normalised by getDate, "01021950"
					// and "01.02.1950" compare equal.
					if (kneu.name.toLowerCase().equals(kundeNeu.name.toLowerCase())&&
						kneu.vorname.toLowerCase().equals(kundeNeu.vorname.toLowerCase())&&
						kneu.geboren.toLowerCase().equals(kundeNeu.geboren.toLowerCase())) {
						CVars.aktualState = CVars.stateEnum.StateInputNewKundeExists;
						finish();
						return;
					}
				}
				// Kundenliste soll alphabetisch sortiert sein, deshalb Index bestimmen, und Objekt in Liste einfuegen,
				// bzw. verhindern einer vorhandenen Person.
				index=getInsertIndex(kundeNeu.NameVorname(),kundeNeu.strasse);
				// -99 means a customer with the same name and street is already in Kunden. In that
				// case the object is added to neither list.
				if (index!=-99) {
					CVars.Kunden.insertElementAt(kundeNeu, index);
					CVars.KundenNew.add(kundeNeu);
					CVars.aktualState = CVars.stateEnum.StateInputNewKundeAdded;
				} else CVars.aktualState = CVars.stateEnum.StateInputNewKundeExists;
				
				Log.d("WD", "ActivityNewPati - neuer Kunde ("+kundeNeu.NameVorname()+").");
				finish();
			}
		});

		this.btnBreak = (Button) this.findViewById(R.id.btnBreak);
		this.btnBreak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("NFC", "ActivityNewPati - Neueingabe abgebrochen.");
				// Cancelling only sets the state, so nothing entered is kept.
				CVars.aktualState = CVars.stateEnum.StateBreak;
   				finish();
			}
		});

		/** 
		 * Auf Eingabe-Aenderungen in den Feldern reagieren, um zu pruefen, ob die entsprech. Felder auch 
		 * korrekte Daten enthalten. Wenn ja, wird der Save-Button aktiviert.
		 */
		this.nachname.addTextChangedListener(new TextWatcher() { 
			// Every field except pst re-checks the save button after each edit. The pst watcher
			// does so only once its text is at most one character long.
			public void afterTextChanged(Editable s) {
				checkSaveButtonState(); 
		    }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		this.vorname.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) { 
				checkSaveButtonState(); 
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		this.versnummer.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				checkSaveButtonState(); 
		    }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		this.street.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				checkSaveButtonState(); 
		    }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	
		this.city.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				checkSaveButtonState(); 
		    }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		this.geboren.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				checkSaveButtonState(); 
		    }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		this.pst.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				String sTest;

				sTest=pst.getText().toString();
				// Only the last typed character is kept: "2" followed by "3" gives "23", which is
				// cut to "3".
				if (sTest.length()>1) {
					// setText triggers this watcher again with a single character, and that second
					// pass reaches checkSaveButtonState.
					pst.setText(sTest.substring(sTest.length()-1));
					// Selecting the whole text lets the next digit replace the current one.
					pst.selectAll();
				} else checkSaveButtonState(); 
		    }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		this.pst.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// While the field is empty every key is passed on, so the first digit can be
				// typed.
				if (pst.getText().toString().length()<1) return false;
				
				// Delete and back are still allowed once a value is present, so the digit can be
				// removed or the screen left.
				if (keyCode==KeyEvent.KEYCODE_DEL||keyCode==KeyEvent.KEYCODE_BACK) return false;
				
				// All other key events are consumed while a value is present; the watcher still
				// trims text that arrives by other routes.
				return true;			
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the base class as an unknown key code instead of as a back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null);
		} else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			// Leaving through the home entry reports StateWaiting rather than StateBreak.
			CVars.aktualState = CVars.stateEnum.StateWaiting;
			finish();
			return false;
		} else return super.onContextItemSelected(item);
	}

	@SuppressWarnings("deprecation") private Boolean isDate(String datum) {
		try {
			// Any text Date.parse turns into a positive time counts as a date. A date before 1970
			// yields a negative value and falls through to the dd.mm.yyyy check below.
			if (Date.parse(datum+" 00:00:00")>0) return true;
		} catch (Exception e) {}

		// A plain 8-digit entry such as "15061980" becomes "15.06.1980" before the format check.
		if (datum.length()==8&&datum.indexOf(".")==-1) {
			datum=datum.substring(0, 2)+"."+datum.substring(2, 4)+"."+datum.substring(4);
		}
		if (datum.length()==10) {
			// The dots must sit at positions 2 and 5, as in "15.06.1980".
			if (datum.indexOf(".", 0)!=2||datum.indexOf(".", 3)!=5) return false;
		} else return false;
		try {
			// Day and month are only bounded above, and the year must be after 1900, so
			// "31.12.1899" is rejected. Non-numeric parts make parseInt throw and count as
			// invalid.
			if (Integer.parseInt(datum.substring(0,2))>31||Integer.parseInt(datum.substring(3,5))>12||Integer.parseInt(datum.substring(6))<=1900) return false;
		} catch (NumberFormatException e) { return false; }
		
		return true;
	}

	private String getDate(String strDate) {
		// Returns the current date from CTools for input isDate rejects, including an empty field,
		// because Date.parse cannot read a bare time and the length checks fail.
		if (!isDate(strDate)) return CTools.actualDate();

		if (strDate.length()==8&&strDate.indexOf(".")==-1) {
			return strDate.substring(0, 2)+"."+strDate.substring(2, 4)+"."+strDate.substring(4);
		} else return strDate;
	}
	
	private void checkSaveButtonState() {
		String		strNN;
		String		strVN;
		String		strVers;
		String		strStreet;
		String		strCity;
		String		strGeb;
		String		strPst;
		Boolean		isValues;
			
		// Normalisierte Eingabe erhalten
		strNN=nachname.getText().toString().trim();
		strVN=vorname.getText().toString().trim();
		strVers=versnummer.getText().toString().trim();
		strStreet=street.getText().toString().trim();
		strCity=city.getText().toString().trim();
		strGeb=geboren.getText().toString().trim();
		strPst=pst.getText().toString().trim();
		
		// Feld fuer Feld checken, ob es einen Wert enthaelt. Wenn nicht, wird keine Eingabe ermoeglicht.
		isValues=!strNN.equals("");
		if (isValues) isValues=!strVN.equals("");
		if (isValues) isValues=!strVers.equals(""); 
		if (isValues) isValues=!strStreet.equals("");
		if (isValues) isValues=!strCity.equals("");
		// The birth date is optional, but when given it must pass isDate.
		if (isValues) isValues=(strGeb.equals("")||isDate(strGeb));
		if (isValues) isValues=!strPst.equals("");
		if (isValues) isValues=strPst.length()==1;
		// The care level must be exactly one of the digits 0 to 4 or 9.
		if (isValues) isValues=(strPst.equals("0")||strPst.equals("1")||strPst.equals("2")||strPst.equals("3")||strPst.equals("4")||strPst.equals("9"));
		
		/**
		 * Pruefen, ob die eingegebene Kombination Name/Vornamen/Strasse schon vorhanden ist. Wenn ja, darf kein weiterer Eintrag
		 * erzeugt werden.
		 */
		if (isValues) {
			// A customer with the same surname, first name and street, compared
			// case-insensitively, blocks saving. This mirrors the -99 check in getInsertIndex.
			for (CKunde k:CVars.Kunden) {
				if (k.name.toLowerCase().equals(strNN.toLowerCase())&&
					k.vorname.toLowerCase().equals(strVN.toLowerCase())&&
					k.strasse.toLowerCase().equals(strStreet.toLowerCase())) {
					isValues=false;
					break;
				}
			}
		}
				
		this.btnSave.setEnabled(isValues);
	}

	/**
	 * getInsertIndex
	 * 
	 * Bestimmt die richtige Stelle (Index), an der ein neues Kundenobjekt in die bestehende Liste an Kunden
	 * eingefuegt werden soll. Damit diese stets alphabetisch sortiert bleibt, muss man in diesem Fall nach 
	 * der Gleichheit von NN/VN pruefen.
	 */
	private int getInsertIndex(String nnvn,String strasse) {
		int				num2find;
		int				numl;
		int				indexReal;
		int				indexHigh;
		int				indexCompare;
		boolean			isPosFound;
		String			nnvlc;
		String			nnvnlc;
		String			substr2find;

		// Names are ordered by the numeric value of their lower-cased first letter, 10 for 'a' up
		// to 35 for 'z'. For example, with Kunden ["Bauer Anna", "Meier Karl"] and the new name
		// "Kunz Eva", 'b' is below 'k' and 'm' is above it, so 1 is returned.
		nnvlc=nnvn.toLowerCase();
		// indexReal starts at -1 and is raised once per entry passed, so after passing n entries
		// it names the last of them.
		indexReal=-1;
		indexHigh=0;
		isPosFound=false;
		num2find = Character.getNumericValue(nnvlc.charAt(0));
		for (CKunde k:CVars.Kunden) {
			nnvnlc = k.NameVorname().toLowerCase();
			numl = Character.getNumericValue(nnvnlc.charAt(0));
			// Entries with an earlier first letter are simply passed over.
			if (numl<num2find) indexReal++;
			else if (numl==num2find) {
				// Pruefen, ob Kunde schon vorhanden ist, dann Index auf -99 stellen und raus.
				if (nnvlc.length()==nnvnlc.length()&&nnvlc.equals(nnvnlc)&&k.strasse.toLowerCase().equals(strasse.toLowerCase())) return -99;

				// Laenge der Uebereinstimmung mit dem neuen Namen bestimmen, und die bisher laengste merken
				indexCompare=0;
				// indexCompare ends one above the length of the common prefix. For "meier karl"
				// against the new "mayer hans", the prefixes "" and "m" match and "ma" does not,
				// so indexCompare is 2 and position 1 ('e' against 'a') is compared.
				for (int i=0;i<nnvnlc.length();i++) {
					if (nnvlc.length()>=i) {
						substr2find = nnvlc.substring(0, i);
						if (nnvnlc.startsWith(substr2find)) {
							indexCompare++;
							if (indexCompare>indexHigh) indexHigh=indexCompare;
						} else break;
					}
				}
				// indexReal now points at the current entry, which is where the new name goes if
				// it sorts before it.
				indexReal++;

				// Wenn der erste abweichende Buchstabe hinter dem des neuen Namens liegt, kommt er hier hin.
				// Ebenso, wenn der neue Name schon vorher endet (er ist der kürzere).
				if (indexCompare>nnvlc.length()||Character.getNumericValue(nnvnlc.charAt(indexCompare-1))>Character.getNumericValue(nnvlc.charAt(indexCompare-1))) return indexReal;

				// The current entry shares a shorter prefix than an earlier entry with the same
				// letter. The scan stops and the new name goes at this position.
				if (indexHigh!=indexCompare&&indexCompare!=nnvnlc.length()) {
					isPosFound=true;
					break;
				}
			} else {
				// nach dem ersten Ueberschreiten durch numl>num2find wird das neue Element hier eingefuegt.
				indexReal++;
				// The first entry with a later first letter marks the insert position.
				isPosFound=true;
				break;
			}
		}
		// Keine Stelle innerhalb der Liste gefunden, dann ans Ende anhaengen
		if (!isPosFound) indexReal=CVars.Kunden.size();
		
		return indexReal;
	}
}
