/*
 * Lists the fee catalogue services from CVars.GebKats for selection, showing each entry's code and
 * description. When a current customer exists and CTools.isGebKatsWithKZ() reports it, only
 * services whose catalogue number matches one of the customer's five catalogue fields are kept.
 * The filtering is done once in the constructor, and an empty result is replaced by a single
 * placeholder entry, so the list never appears blank.
 */
package com.ATS.NFC;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class AdapterGebKatLstgs extends BaseAdapter {
	private final LayoutInflater 		inflator;
	private final List<CGebKatLeistung> lstgs;
	
	public AdapterGebKatLstgs(Context context) {
		Boolean				hasKZ;
		Boolean				b;
		
		inflator = LayoutInflater.from(context);
		lstgs = new ArrayList<CGebKatLeistung>();

		hasKZ=false;
		// Without a current customer no filtering takes place and every service is listed.
		if (CVars.kunde!=null) hasKZ=CTools.isGebKatsWithKZ();
		for (CGebKatLeistung l:CVars.GebKats) {
			b=true;
			if (hasKZ) {
				// A service with an empty catalogue number is never shown while filtering is
				// active.
				b=!l.katalognr.equals("");
				if (b) {
					try {
						// The catalogue number is compared with gebkat1 to gebkat5 in turn,
						// stopping at the first match.
						b=(l.katalognr.equals(CVars.kunde.gebkat1));
						if (!b) b=(l.katalognr.equals(CVars.kunde.gebkat2));
						if (!b) b=(l.katalognr.equals(CVars.kunde.gebkat3));
						if (!b) b=(l.katalognr.equals(CVars.kunde.gebkat4));
						if (!b) b=(l.katalognr.equals(CVars.kunde.gebkat5));
					} catch (Exception e) {b=false;}
				}
			}	
			if (b) lstgs.add(l);
		}
		// The placeholder has index 0 and only a description, telling the user that there are no
		// services or that the catalogue assignment is wrong.
		if (lstgs.size()==0) {
			CGebKatLeistung	l;
			
			l=new CGebKatLeistung(0);
			l.bezeichnung="Keine Leistungen oder falsche Katalogzuordnung";
			lstgs.add(l);
		}
	}
		
	@Override
	public int getCount() {
		return lstgs.size();
	}

	@Override
	public Object getItem(int position) {
		return lstgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup gruppe) {
		CGebKatLeistung		item;
		ViewHolder			holder;

		item = (CGebKatLeistung) getItem(position);
		if (view == null) {
			view = inflator.inflate(R.layout.listnamekz, gruppe, false);
			
			holder = new ViewHolder();
			holder.kz = (TextView) view.findViewById(R.id.kz);
			holder.title = (TextView) view.findViewById(R.id.bezeichnung);
			
			view.setTag(holder);
		} else holder = (ViewHolder) view.getTag();

		// Code and description are set on every call, because a recycled row still shows the
		// previous item's text.
		holder.kz.setText(item.kennzeichen);
		holder.title.setText(item.bezeichnung);

		return view;
	}
	
	static class ViewHolder {
		TextView		title;	
		TextView		kz;	
	}
}
