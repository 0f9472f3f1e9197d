/*
 * Describes one service entry by ID, description, catalogue number and marker, as CWorkItem sends
 * it.
 */
package com.ATS.NFC;

public class CGebKatLeistung {
	public String lstgID; // Leistungs ID
	public String bezeichnung;
	public String katalognr;
	public String kennzeichen;
	public Object content;
	public int idx;
	
	 
	public CGebKatLeistung(int pidx) {
		idx=pidx;
	}
}
