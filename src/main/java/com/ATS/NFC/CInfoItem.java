/*
 * Holds a title and an info text, tagged with a CVars view type and an index.
 */
package com.ATS.NFC;

class CInfoItem {
	public String title;
	public String info;

	public CVars.viewTypeEnum viewtype;
	private int idx;
	
	public CInfoItem(int pidx,String ptitle, String pinfo, CVars.viewTypeEnum pviewtype) {
		idx=pidx;
		title=ptitle;
		info=pinfo;

		viewtype = pviewtype;
	}

	
}
