/*
 * Lists CMitarbeiter entries from CVars.Users by namekomplett. In StateUserWahlPhone it keeps only
 * users other than CVars.user that have at least one non-empty phone number, and in any other
 * state it keeps every user. Each kept entry gets its position in listIndex, which getView uses to
 * stripe odd rows.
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

public class AdapterMitarbeiter extends BaseAdapter 
{
	static class ViewHolder {
		TextView namekomplett;
	}

	private final List<CMitarbeiter> users;
	private final LayoutInflater inflator;
	
	public AdapterMitarbeiter(Context context) {
		
		this.inflator = LayoutInflater.from(context);
		this.users = new ArrayList<CMitarbeiter>();
		
		for( CMitarbeiter m : CVars.Users)
		{
			switch  (CVars.aktualState)
			{
				case StateUserWahlPhone:
					// A missing phone counts as an empty one.
					if ((CVars.user == null || m.idx != CVars.user.idx) && (m.tel2 != null || m.tel1 != null) &&  !((m.tel1 == null || m.tel1.equals("")) && (m.tel2 == null || m.tel2.equals(""))) )
					{
						m.listIndex = users.size();
						users.add(m);
					}
					break;
				default:
					m.listIndex = users.size();
					users.add(m);
					break;
			}
		}
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int index) {
		return users.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
		
		if ( view == null ) {
			view = inflator.inflate(R.layout.listname, parent, false);
			holder = new ViewHolder();
			holder.namekomplett = (TextView)view.findViewById(R.id.namekomplett);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		CMitarbeiter item = (CMitarbeiter) getItem(position);
		holder.namekomplett.setText(item.namekomplett);
		
		// odd list positions get the alternate background
		double d = item.listIndex;
		d = d / 2d;
		
		// Half the listIndex with one decimal gives '2,5' for 5 and '3,0' for 6, so odd positions
		// show a fraction other than ',0'. Because the test looks for a comma, it relies on the
		// default locale formatting decimals with one.
		String t = String.format("%.1f", d);
    
		if(t.contains(",") && !(t.substring(t.indexOf(",")).equals(",0")))   
			view.setBackgroundResource(R.drawable.listbackground);
		else
			view.setBackgroundResource(R.drawable.listbgwhite);

		return view;
	}

}
