/*
 * Feeds a list view with the company phone entries held in CVars.firmaPhones, one text row per
 * entry. The constructor copies the entries into the adapter's own list, so later changes to
 * CVars.firmaPhones are not shown until a new adapter is built. Rows are recycled through a
 * ViewHolder, and each row's background alternates according to the entry's listIndex.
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

class AdapterFirmaPhone extends BaseAdapter {
	private final LayoutInflater 		inflator;
	private final List<CFirmaPhone> 	tels;
	
	public AdapterFirmaPhone(Context context) {
		inflator = LayoutInflater.from(context);
		tels = new ArrayList<CFirmaPhone>();
		// Only the list is copied; the CFirmaPhone objects are shared with CVars.
		tels.addAll(CVars.firmaPhones);
	}
		
	@Override
	public int getCount() {
		return tels.size();
	}

	@Override
	public Object getItem(int position) {
		return tels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder		holder;
		CFirmaPhone		item;
		double			zeile;
		String			strLin;

		// A recycled row already carries its ViewHolder as tag, so the TextView is only looked up
		// when a row is first inflated.
		if (view == null) {
			view = inflator.inflate(R.layout.listname, parent, false);
			
			holder = new ViewHolder();
			holder.namekomplett = (TextView) view.findViewById(R.id.namekomplett);
			
			view.setTag(holder);
		} else holder = (ViewHolder) view.getTag();

		item = (CFirmaPhone)getItem(position);
		holder.namekomplett.setText(item.toString());
		zeile=item.listIndex;
		// Half of listIndex is formatted with one decimal. With a comma separator, 3 gives "1,5"
		// and takes the shaded background, while 4 gives "2,0" and stays white.
		strLin=String.format("%.1f",zeile/2);
		if (strLin.indexOf(",")>-1&&!strLin.substring(strLin.indexOf(",")).equals(",0")) {
			view.setBackgroundResource(R.drawable.listbackground);
		} else view.setBackgroundResource(R.drawable.listbgwhite);

		return view;
	}
	
	static class ViewHolder {
		TextView		namekomplett;	
	}
}
