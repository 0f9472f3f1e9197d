/*
 * Builds the rows of a tour list for the date in CVars.TourDatum and draws them into list rows.
 * The constructor filters CVars.Touren once, drops the items that a matching entry in
 * CVars.workItems marks as done, and sets erledigt and listIndex on the shared tour items. getView
 * later reads those fields, the work items and the customer data to fill and shade each row. When
 * no open item remains, a single placeholder row is shown instead.
 */
package com.ATS.NFC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AdapterTouren extends BaseAdapter {
	private final LayoutInflater inflator;
	private final List<CTourItem> tourliste;
	Toast toast;

	public AdapterTouren(Context pContext) {
		inflator=LayoutInflater.from(pContext);
		tourliste=new ArrayList<CTourItem>();

		// An empty date falls back to today's date from CTools, and that value stays in CVars for
		// later calls.
		if (CVars.TourDatum.equals("")) CVars.TourDatum=CTools.actualDate();

		for (CTourItem tr:CVars.Touren){
			if (tr.datum.equals(CVars.TourDatum)){
				// listIndex is the row position the item would take and is set before the done
				// check, so a done item shares its number with the next open one; getView uses it
				// for alternating shading.
				tr.listIndex=tourliste.size();

				if (CVars.workItems != null){
					// Einsatzliste auf erledigte Kunden überprüfen, die Tourliste entsprechend zu erstellen
					for(CWorkItem e:CVars.workItems){
						// An item counts as done when a work item has the same EpGUID and customer
						// index; the first match is enough.
						if (tr.EpGUID.equals(e.EpGUID) && tr.ID.equals(e.KundeIdx)){
							tr.erledigt=true;
							break;
						}
					}
				}

				if (!tr.erledigt) tourliste.add(tr);
			}
		}

		if (tourliste.size() == 0){
			// The placeholder uses the TourName type, so getView shows text3 and text2 and never
			// parses its empty ID.
			CTourItem tr=new CTourItem(0, CVars.viewTypeEnum.TourName);

			tr.ID="";
			tr.text1="FREI  8-)      oder ";
			tr.text2="Neue Einsätze abrufen  8-(";
			tr.text3="Keine Tour für den " + CVars.TourDatum;
			tr.info="";

			tourliste.add(tr);
		}
	}


	@Override
	public int getCount() {
		return tourliste.size();
	}

	@Override
	public Object getItem(int position) {
 		return tourliste.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		// Rows are recycled: a fresh row is inflated once and its views are cached in a ViewHolder
		// tag, and a reused row gets them back from that tag.
		if (view==null){
			view=inflator.inflate(R.layout.listnameanschrift, viewGroup, false);
			viewHolder=new ViewHolder();
			viewHolder.tx1=(TextView)view.findViewById(R.id.namekomplett);
			viewHolder.tx2=(TextView)view.findViewById(R.id.strasse);
			viewHolder.tx3=(TextView)view.findViewById(R.id.plzort);
			viewHolder.info=(ImageView)view.findViewById(R.id.imagStar);
			viewHolder.id=(TextView)view.findViewById(R.id.tbxPst);
			view.setTag(viewHolder);
		} else {
			viewHolder=(ViewHolder) view.getTag();
		}

		CTourItem tr = (CTourItem)getItem(position);

		if (tr.view == CVars.viewTypeEnum.TourName){
			viewHolder.tx1.setText(tr.text3);
			viewHolder.tx3.setText(tr.text2);
		} else if (tr.view == CVars.viewTypeEnum.TourMALstg){
			viewHolder.tx1.setText(tr.text2);
			viewHolder.tx3.setText("");
		} else {
			String text1 = tr.text2+" "+tr.text3;

			// A key that is null, empty or the literal text "null" is left out of the first line.
			if (tr.schluessel != null){
				if (!tr.schluessel.equals("") && !tr.schluessel.equals("null")){
					text1 = text1+" ("+tr.schluessel+")";
				}}

			viewHolder.tx1.setText(text1);

			// The ID must be numeric here or parseInt throws; when no customer is found, only the
			// info text appears on the third line.
			CKunde ku = CTools.getKunde(Integer.parseInt(tr.ID));

			if (ku != null){
				if (tr.info != null &&
					!tr.info.equalsIgnoreCase("") && !tr.info.equalsIgnoreCase("null")){
						viewHolder.tx3.setText(ku.anschrift()+"\n"+tr.info);
				} else {	viewHolder.tx3.setText(ku.anschrift()); }} else {
					viewHolder.tx3.setText(tr.info);
			}

		}

		viewHolder.tx2.setText(tr.text1);

		if (tr.erledigt) {
			viewHolder.id.setText("erl.");

			if (CVars.workItems != null){
				for(CWorkItem e:CVars.workItems){
					// The work item is found by its idxTour matching this item's idx; a changed
					// one shows a red check and an unchanged one a green check.
					if (e.idxTour==tr.idx){
						if (e.changed) 	viewHolder.info.setImageResource(R.drawable.okred);
						else			viewHolder.info.setImageResource(R.drawable.okgreen);

						viewHolder.info.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

		}
		else {
			if (tr.info == null || tr.info.equals("")) viewHolder.info.setVisibility(View.INVISIBLE);
			else {
				viewHolder.info.setImageResource(R.drawable.info);
				viewHolder.info.setVisibility(View.VISIBLE);
			}
			viewHolder.id.setText("        ");
		}

		// Shading comes from half of listIndex as formatted text: index 3 gives 1.5, which prints
		// "1,5" where the locale uses a decimal comma and takes the striped background, while
		// index 4 gives "2,0" and stays white; where the locale prints a dot, no comma is found
		// and the row is white.
		double di=(double) tr.listIndex/2;
		String div=String.format("%.1f", di);
		if (tr.view == CVars.viewTypeEnum.TourName) {
			view.setBackgroundResource(R.drawable.listbggreen);
		} else if (div.contains(",") && !div.substring(div.indexOf(",")).equals(",0")) {
			view.setBackgroundResource(R.drawable.listbackground);
		} else
			view.setBackgroundResource(R.drawable.listbgwhite);

		return view;
	}


	static class ViewHolder {
		TextView tx1;
		TextView tx2;
		TextView tx3;
		ImageView info;
		TextView id;
	}
 

}
