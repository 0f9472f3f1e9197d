/*
 * Holds one customer's personal, contact, doctor, relative and billing fields, plus helpers that
 * format the name and the address for display.
 */
package com.ATS.NFC;

public class CKunde {

	public String index;
	public String name;
	public String vorname;
	public String strasse;
	public String plzort;
	public String pflegestufe;
	public String geboren;
	public String versnummer;

	public String arzt1;
	public String arzt1tel;
	public String arzt2;
	public String arzt2tel;

	public String tel1;
	public String tel2;
	public String mobil;

	public String ang1;
	public String ang1tel1;
	public String ang1tel2;
	public String ang1mobil;

	public String ang2;
	public String ang2tel1;
	public String ang2tel2;
	public String ang2mobil;

	public String dsguid;

	public String allerg;
	public String cave;
	public String diagnose;
	public String bemerkung;

	public String gebkat1;
	public String gebkat2;
	public String gebkat3;
	public String gebkat4;
	public String gebkat5;

	public String schlNr;
	public String pflegernr;

	public long idx;
	public int listIndex;
	public boolean isKunde;
	public boolean isNew;

	public CVars.viewTypeEnum view = CVars.viewTypeEnum.TypeKunde; 
	public Object content;
	
	/**
	 * A new object counts as a customer and uses the TypeKunde view type.
	 */
	public CKunde(long pidx) {
		idx=pidx;
		isKunde=true;
	}

	/**
	 * The first name is trimmed first: name "Muster" with " Max " gives "Muster, Max", and an
	 * empty first name gives just the name.
	 */
	public String NameVorname(){
		String vor = vorname.trim();
		if (vor.equals("")) return name;
		else return name + ", "+ vor ;
	 }

	/**
	 * Both initial forms need a non-null first name; "Max" and "Muster" give "M.Muster" here and
	 * "M. Muster" on the next line.
	 */
	public String VPunktName(){  return (vorname.equals("") ? "" : vorname.substring(0, 1)+".")+name;  }
	public String VPunktLeerName(){  return (vorname.equals("") ? "" : vorname.substring(0, 1)+". ")+name;  }
	public String VornameName(){  return vorname+" "+name;  }
	public String anschrift(){  return strasse+", "+plzort;  }
 
}
