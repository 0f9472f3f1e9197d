/*
 * Records one performed visit that links a staff member, a customer and a tour item, and turns it
 * into the text that is sent on. getSendString writes an [Einsatz] section of key=value lines,
 * extra customer fields for new customers taken from CVars.KundenNew, and an [Lstgs] section for
 * the services. It ends with a checksum over everything written before it.
 */
package com.ATS.NFC;

import java.util.Vector;

public class CWorkItem {
	public String Datum;
	public long StartMillis; 
	public String Start;
	public String Ende; 
	public String EpGUID;
	public String KundeName;
	public String KundeIdx;
	public String KundeDsGUID;
	public String MitarbeiterName;
	public String MitarbeiterIdx;
	public String Index;
	public String Info;

	public boolean usedNFCzumStarten;
	public boolean usedNFCzumBeenden;

	public Vector<CGebKatLeistung> lstgs;
	
	public boolean changed;
	public boolean gesendet;
	public long idxTour;
	public long idx;
	 
	public int listIndex;
	
	public Object content;
	
	public CVars.viewTypeEnum view = CVars.viewTypeEnum.TypeKunde;
	
	/**
	 * A new item is unsent, unchanged, not tied to a tour item (idxTour 0) and has an empty
	 * service list.
	 */
	public CWorkItem(long pidx) {
		idx=pidx;
		idxTour=0;
		gesendet=false;
		changed = false;
		lstgs = new Vector<CGebKatLeistung>();
	}
	
	public String toString() {
	   String rueck="";
	   
	   rueck=Datum+" "+Start+"\n";
	   rueck=rueck+"       "+MitarbeiterName+" -> "+KundeName+"\n";
	   rueck=rueck+"       "+Ende+" -> Status : " + changed +"\n";
	   
	   return rueck;
	}

	public String getSendString(){
		StringBuilder erg=new StringBuilder();

		erg.append("[Einsatz]"); erg.append("\n");
		erg.append("Art=NFC"); erg.append("\n");
		erg.append("Version="+CVars.version); erg.append("\n");

		if (usedNFCzumStarten) erg.append("UsedNFCzumStarten=1" +"\n");
		else 				   erg.append("UsedNFCzumStarten=0" +"\n");

		if (usedNFCzumBeenden) erg.append("UsedNFCzumBeenden=1" +"\n");
		else 				   erg.append("UsedNFCzumBeenden=0" +"\n");

		erg.append("AndroidID="+CVars.androidID); erg.append("\n");
		erg.append("MaNr="+MitarbeiterIdx); erg.append("\n");
		erg.append("PatiNr="+KundeIdx); erg.append("\n");
		erg.append("PatiDsGUID="+KundeDsGUID); erg.append("\n");
		erg.append("EpGUID="+EpGUID); erg.append("\n");

		// KundeIdx must parse as a long; indices at or below -10000 pull name, address and other
		// fields from every CVars.KundenNew entry with that idx.
		if (Long.parseLong(KundeIdx) <= -10000){
			for(CKunde k:CVars.KundenNew){
				if (k.idx == Long.parseLong(KundeIdx)){
					erg.append("PatiNachName="+k.name); erg.append("\n");
					erg.append("PatiVorname="+k.vorname); erg.append("\n");
					erg.append("PatiStrasse="+k.strasse); erg.append("\n");
					erg.append("PatiPlzOrt="+k.plzort); erg.append("\n");
					erg.append("PatiVNR="+k.versnummer); erg.append("\n");
					erg.append("PatiGeboren="+k.geboren); erg.append("\n");
					erg.append("PatiPST="+k.pflegestufe); erg.append("\n");
					erg.append("PatiGUID="+k.dsguid); erg.append("\n");
				}
			}
		}
		
		// The changed flag appears three times: as Geaendert and as Geändert with 1 or 0, and
		// again as Geändert=true or false.
		if (changed) {
			erg.append("Geaendert=1"+"\n");
			erg.append("Geändert=1"+"\n");
		}
		else {
			erg.append("Geaendert=0"+"\n");
			erg.append("Geändert=0"+"\n");
		}

		erg.append("Geändert="+changed); erg.append("\n");
		erg.append("Datum="+Datum); erg.append("\n");
		erg.append("EinsatzIndex="+Index); erg.append("\n");
 		erg.append("EinsatzBeginn="+Start); erg.append("\n");
 		erg.append("EinsatzEnde="+Ende); erg.append("\n");

		if (Info != null && !Info.equals("")) erg.append("Info="+Info);
		else								  erg.append("Info=");

		erg.append("\n");

		erg.append("[Lstgs]"); erg.append("\n");
		// Count is the full list size, while only services with a non-empty lstgID get a numbered
		// line, numbered from 0 without gaps.
		erg.append("Count="+lstgs.size()); erg.append("\n");

		int idx=0;
		String test="";

		for (CGebKatLeistung rs:lstgs){
			if (rs.lstgID != null && !rs.lstgID.equals("")){
				// Each line reads number=ID:catalogue:marker:description, with an empty slot for a
				// missing part; ID 7, no catalogue number, marker K and description X give
				// "0=7::K:X".
				String text= (idx+"="+rs.lstgID+":");
				if (rs.katalognr!=null && !rs.katalognr.equals(""))			text=(text+rs.katalognr+":");
				else														text=(text+":");
					if (rs.kennzeichen!=null && !rs.kennzeichen.equals(""))	text=(text+rs.kennzeichen+":"); 
					else													text=(text+":");

				erg.append(text);
				erg.append(rs.bezeichnung);
				erg.append("\n");

				idx++;
			}
		}

		// Prüfsumme über alle Zeichen des bisherigen Textes
		test=erg.toString();
		// The checksum sums the char values of all the text so far, so "AB" adds 65 and 66 to 131;
		// it is appended without a trailing newline.
		int ps = 0; for (idx=0; idx<test.length(); idx++) ps += test.charAt(idx);
 		erg.append("PS="+ps);
 
		return erg.toString();
	}

}
