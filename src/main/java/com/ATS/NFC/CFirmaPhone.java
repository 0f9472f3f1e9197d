/*
 * Holds a name and phone number, which toString shows as "name  (telefon)".
 */
package com.ATS.NFC;

class CFirmaPhone {
	public String name;
	public String telefon;
	
	public int listIndex;
	private int idx;
	
	
	public CFirmaPhone(int pidx) {
		idx=pidx;
	}
	
	public String toString() {
	   return name+"  ("+telefon+")";
	}

}
