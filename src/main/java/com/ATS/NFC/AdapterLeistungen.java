/*
 * Fills the list from CVars.TourItem: its info text and key number as optional leading rows, then
 * either CVars.tmpWorkLstgs or TourItem.lstgs. The temporary list is used, and the key row left
 * out, only in StateWorkingDelLstg with a non-empty tmpWorkLstgs. Entries with a null or empty
 * bezeichnung are skipped in both cases.
 */
package com.ATS.NFC;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class AdapterLeistungen extends BaseAdapter 
{
	static class ViewHolder {
		TextView title;
		ImageView icon;
	}

	private final LayoutInflater inflator;
	private final List<CGebKatLeistung> lstgs;

	public AdapterLeistungen(Context context) {
		
		this.inflator = LayoutInflater.from(context);
		this.lstgs = new ArrayList<CGebKatLeistung>();
		if (CVars.TourItem != null &&  CVars.TourItem.info != null && !CVars.TourItem.info.equals(""))
		{
			// The two extra rows are built with -1 for the info text and -100 for the key number,
			// and lstgID carries the same value.
			CGebKatLeistung p = new CGebKatLeistung(-1);
			p.lstgID = "-1";
			p.bezeichnung = CVars.TourItem.info;
			this.lstgs.add(p);
		}
		if (CVars.TourItem != null &&  CVars.TourItem.schluessel != null && !CVars.TourItem.schluessel.equals("") && CVars.aktualState != CVars.stateEnum.StateWorkingDelLstg)		// nicht bei der Sollzeit-Löschung ...
		{
			CGebKatLeistung p = new CGebKatLeistung(-100);
			p.lstgID = "-100";
			p.bezeichnung = "Schlüssel-Nr. " + CVars.TourItem.schluessel;
			this.lstgs.add(p);
		}
//ich darf nua im State des  StateWorkingDelLstg aus der tmpLstg  ...
		
		if (CVars.tmpWorkLstgs != null && CVars.tmpWorkLstgs.size() > 0 && CVars.aktualState == CVars.stateEnum.StateWorkingDelLstg)
		{
			for(CGebKatLeistung g : CVars.tmpWorkLstgs)
			{
				if (g.bezeichnung != null && !g.bezeichnung.equals(""))
					this.lstgs.add(g);
			}
		}
		else
		{
			// This branch reads CVars.TourItem.lstgs without the null check used above, so
			// TourItem must be set whenever it runs.
			for(CGebKatLeistung g : CVars.TourItem.lstgs)
			{
				if (g.bezeichnung != null && !g.bezeichnung.equals(""))
					this.lstgs.add(g);
			}
		}
	}

	@Override
	public int getCount() {
		return lstgs.size();
	}

	@Override
	public Object getItem(int index) {
		return lstgs.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		CGebKatLeistung item = (CGebKatLeistung) getItem(position);		
		ViewHolder holder;
		
		if ( view == null ) {
			view = inflator.inflate(R.layout.listleistungen, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView)view.findViewById(R.id.text1);
			holder.icon = (ImageView) view.findViewById(R.id.img);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		holder.title.setText(item.bezeichnung);
		// An idx below -1 gets the key icon, exactly -1 the info icon, and every other entry the
		// orange arrow.
		if(item.idx < -1)
			holder.icon.setImageResource(R.drawable.anmelden);
		else if (item.idx == -1)
			holder.icon.setImageResource(R.drawable.info);
		else
			holder.icon.setImageResource(R.drawable.arroworange);

		return view;
	}

}
