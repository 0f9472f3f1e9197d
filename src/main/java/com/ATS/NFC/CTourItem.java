/*
 * Holds one tour stop for a date, with its display texts, done flag, row position and services.
 */
package com.ATS.NFC;

import java.sql.Date;
import java.util.Vector;

public class CTourItem {
	public boolean erledigt;
	public String ID;
	public String EpGUID;
	public String datum;

	public String text1;
	public String text2;
	public String text3;
	public String info; 
	public String schluessel;
	 
	public CVars.viewTypeEnum view = CVars.viewTypeEnum.TypeKunde;
	public Object content;

	public int listIndex;
	 
	public Vector<CGebKatLeistung> lstgs;
	
	public long idx;

	public CTourItem(long pidx, CVars.viewTypeEnum pview) {
		idx=pidx;
		view = pview;
	}
 
	/**
	 * Converts the datum string into a java.sql.Date through CTools.getDate.
	 */
	public Date Datum() {
		return CTools.getDate(datum);
	}
}
