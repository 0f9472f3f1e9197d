/*
 * Holds a customer ID and name with a text kept in its diagnose field.
 */
package com.ATS.NFC;

public class CMedikation {
	public String kundeID;
	public String kundeName;
	
	public String diagnose;
	public Object content; 
	public int idx;
	
	public CMedikation(int pidx) {
		idx=pidx; 
	}
 
}
