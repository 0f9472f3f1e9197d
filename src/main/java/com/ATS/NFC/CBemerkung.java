/*
 * Holds a remark text for a customer ID with an attached object.
 */
package com.ATS.NFC;

class CBemerkung {
	public String kundeID;
	public String bemerkung;
	public Object content;
	
	private int idx;
	
	public CBemerkung(int pidx) {
		idx=pidx;
	}
 
}
