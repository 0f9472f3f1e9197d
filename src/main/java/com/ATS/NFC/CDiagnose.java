/*
 * Holds a diagnosis text for a customer, by ID and name.
 */
package com.ATS.NFC;

public class CDiagnose {
	public String kundeID;
	public String kundeName;
	
	public String diagnose;
	public Object content; 
	public int idx;
	
	public CDiagnose(int pidx) {
		idx=pidx; 
	}
 
}
