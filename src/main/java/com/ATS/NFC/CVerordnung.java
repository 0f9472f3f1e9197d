/*
 * Holds one prescription for a customer: doctor, from and to dates, numbers, text and interval.
 */
package com.ATS.NFC;

public class CVerordnung {
	public String kundeID;
	public String arzt;
	public String von;
	public String bis;
	public String gebNr;
	public String verordnung;
	public String katNr;
	public String intervall;
	public Object content; 

	public int idx;
	
	public CVerordnung(int pidx) {
		idx=pidx;
	}

}
