/*
 * Holds one staff member's data, with helpers that reorder the name and pad the index.
 */
package com.ATS.NFC;

public class CMitarbeiter {

	public String index;
	public String name;
	public String namekomplett;
	public String strasse;
	public String plzort;
	public String nummer;
	public String tel1;
	public String tel2;
	public String pwd;

	public int listIndex;
	public int idx;

	public Object content;
	
	public CMitarbeiter(int pidx) {
		idx=pidx;
	}
	 
	public String toString() {
		return namekomplett;
	}
	/**
	 * A name stored as "Muster, Max" becomes "Max Muster"; a name without ", " is returned
	 * unchanged.
	 */
	public String VornameName(){
		String result=namekomplett;

		if (result.contains(", ")) {
			int pos=namekomplett.indexOf(", ");
			result=(namekomplett.substring(pos+2)+" "+namekomplett.substring(0, pos));
		}
		return result;
	}

	/**
	 * Pads with leading zeros to four characters, so "7" becomes "0007"; longer indices stay as
	 * they are.
	 */
	public String FormatedIndex(){
		if (index.equals("")) return "";
		String result = ""+index;
		while (result.length()<4){ result="0"+result; }
		return result;
	}

	public String anschrift(){  return strasse+", "+plzort;  }
}
