/*
 * Lists people for selection. The constructor puts the CVars.NoNameKunde entry first, then every
 * entry of CVars.MaLstgs, then every client in CVars.Kunden, and writes each one's position into
 * its listIndex. getView shows name, street and place, plus 'Pg.' with pflegestufe for clients. It
 * adds a birthday star faded by how close the birthday is and picks the row background from idx
 * and listIndex.
 */
package com.ATS.NFC;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class AdapterKunden extends BaseAdapter {

	Toast toast;
	
	static class ViewHolder {
		TextView namekomplett;
		TextView strasse;
		TextView plzort;
		ImageView star;
		TextView pst;
	}
	
	private final List<CKunde> kundenliste;
	private final LayoutInflater inflator;
	
	public AdapterKunden(Context context) {
		this.inflator = LayoutInflater.from(context);
		this.kundenliste = new ArrayList<CKunde>();
		CKunde k = CVars.NoNameKunde();
		// listIndex is stored on the entry objects themselves, and getView reads it for the row
		// stripes.
		k.listIndex = kundenliste.size();
		kundenliste.add(k);
		for( CKunde m : CVars.MaLstgs)
		{
			m.listIndex = kundenliste.size();
			kundenliste.add(m);
		}
		for( CKunde c : CVars.Kunden )
		{
			c.listIndex = kundenliste.size();
			kundenliste.add(c);
		}
	}
	
	@Override
	public int getCount() {
		return kundenliste.size();
	}

	@Override
	public Object getItem(int index) {
		return kundenliste.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
		
		if ( view == null ) {
			view = inflator.inflate(R.layout.listnameanschrift, parent, false);
			holder = new ViewHolder();
			holder.namekomplett = (TextView)view.findViewById(R.id.namekomplett);
			holder.strasse = (TextView)view.findViewById(R.id.strasse);
			holder.plzort = (TextView)view.findViewById(R.id.plzort);
			holder.star = (ImageView) view.findViewById(R.id.imagStar);
			holder.pst = (TextView)view.findViewById(R.id.tbxPst);

			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		CKunde k = (CKunde) getItem(position);
		holder.namekomplett.setText(k.NameVorname());
		
		// Colour and appearance are reset on every call because a recycled row may still carry the
		// -2000 styling.
		holder.namekomplett.setTextColor(Color.WHITE);
		holder.namekomplett.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
		holder.strasse.setText(k.strasse);
		holder.plzort.setText(k.plzort);
		// Non-clients get an empty string so that a recycled row does not keep an old value.
		holder.pst.setText(k.isKunde ?  "Pg. " + k.pflegestufe : "");
		
		// If the helper throws, for example when trim is called on a null geboren, -30 stays, and
		// since it lies outside ±5 the star is hidden.
		int daysBirthday = -30;
		try {
			daysBirthday = CTools.getDaysBeetweenBirthDayAndToday(k.geboren.trim());
		}
		catch (Exception e)   {}
		
		// A result of -2000 hides the star and instead appends two marker characters and applies a
		// custom text colour.
		if(daysBirthday == -2000)
		{
			holder.namekomplett.setText(k.NameVorname() + "   \u0095 \u0095");
			holder.namekomplett.setTextColor(Color.argb(220, 120, 138, 255));
			holder.star.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Only clients get a star. It shows at 255 within one day of the birthday, at 170
			// within three days and at 100 within five days, and is hidden further away. For
			// example, -3 gives 170.
			if (!k.isKunde)
				holder.star.setVisibility(View.INVISIBLE);
		    else
			    if (daysBirthday >= -1 && daysBirthday <= 1)
			    {
					holder.star.setVisibility(View.VISIBLE);
					holder.star.setAlpha(255);
				}
				else if (daysBirthday >= -3 && daysBirthday <= 3)
				{
					holder.star.setVisibility(View.VISIBLE);
					holder.star.setAlpha(170);			
				}
				else if (daysBirthday >= -5 && daysBirthday <= 5)
				{
					holder.star.setVisibility(View.VISIBLE);
					holder.star.setAlpha(100);			
				}
				else
					holder.star.setVisibility(View.INVISIBLE);					
		}
		
		// odd list positions get the alternate background
		double d = k.listIndex;
		d = d / 2d;
		// listIndex halved with one decimal marks odd positions: 3 gives '1,5' and 4 gives '2,0'.
		// The test looks for a comma, so it follows the default locale, and a locale that uses a
		// period stripes no row. An idx below -1 overrides all of this with green.
		String t = String.format("%.1f", d);
		
		if(k.idx < -1)
			view.setBackgroundResource(R.drawable.listbggreen);
		else if (t.indexOf(",") > -1 && !(t.substring(t.indexOf(",")).equals(",0")))   
			view.setBackgroundResource(R.drawable.listbackground);
		else
			view.setBackgroundResource(R.drawable.listbgwhite);

		return view;
	}
	
}
