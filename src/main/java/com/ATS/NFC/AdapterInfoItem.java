/*
 * Builds the detail rows for the client in CVars.kunde once, in the constructor, and getView then
 * draws each row with an icon chosen by its view type. The rows come in a fixed order: address,
 * birthday, k.cave, key number, family phones, doctors' phones, all matching notes merged into one
 * row, then diagnoses, medications and prescriptions from the global lists. Multi-line info text
 * is stored with 'þ' as the line separator and only split into real lines when it is shown. The
 * rows are not rebuilt when the globals change later.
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

import java.util.ArrayList;
import java.util.List;

class AdapterInfoItem extends BaseAdapter 
{
	static class ViewHolder {
		TextView title;
		TextView info;
		ImageView icon;
	}

	private String actualDayAndMonth;
	private final List<CInfoItem> infos;
	
	private final LayoutInflater inflator;
	
	public AdapterInfoItem(Context context) {
		this.inflator = LayoutInflater.from(context);
		this.infos = new ArrayList<CInfoItem>();
		
		//Name-Adresse
		String h1 = "...  ist  ";
		// zaehler numbers the optional rows and starts at 2, because ids 0 and 1 go to the address
		// and birthday rows, which are always added.
		int zaehler = 2;
		CKunde k = CVars.kunde;
		infos.add(new CInfoItem(0, k.NameVorname(), k.strasse + "þ" + k.plzort, CVars.viewTypeEnum.TypeKunde));
		// Only a ten-character birth date reaches the day and age helpers. Any other length,
		// including empty, gets a fixed warning row instead.
		if(k.geboren.length() != 10)
			infos.add(new CInfoItem(1, "geb. " + k.geboren, "... die Geburtstagsangabe ist falsch !!", CVars.viewTypeEnum.TypeGeburtstag));
		else
		{
			// Offsets from -5 to 5 pick a relative phrase. For example, 1 gives '...  wird morgen
			// ' followed by the age and ' Jahre alt'. Any other offset falls to default and keeps
			// the initial '...  ist  ' text.
			int i = CTools.getDaysBeetweenBirthDayAndToday(k.geboren);
			switch(i)
			{
				case -5:
					h1 = "...  wurde vor  5 Tagen  ";
					break;
				case -4:
					h1 = "...  wurde vor  4 Tagen  ";
					break;
				case -3:
					h1 = "...  wurde vor  3 Tagen  ";
					break;
				case -2:
					h1 = "...  wurde vorgestern  ";
					break;
				case -1:
					h1 = "...  wurde gestern  ";
					break;
				case 0:
					h1 = "...  heute Geburtstag : wird  ";
					break;
				case 1:
					h1 = "...  wird morgen  ";
					break;
				case 2:
					h1 = "...  wird übermorgen  ";
					break;
				case 3:
					h1 = "...  wird in  3 Tagen  ";
					break;
				case 4:
					h1 = "...  wird in  4 Tagen  ";
					break;
				case 5:
					h1 = "...  wird in  5 Tagen  ";
					break;
				default:
					break;
			}
			infos.add(new CInfoItem(1, "geb. " + k.geboren, h1 + CTools.getAlter(k.geboren) + " Jahre alt", CVars.viewTypeEnum.TypeGeburtstag));
		}
		// A blank or whitespace-only value adds no row. The title stays empty because getView
		// replaces it with a string resource for this type.
		if (k.cave != null && !k.cave.trim().equals(""))
		{
			infos.add(new CInfoItem(zaehler++, "", k.cave.trim(), CVars.viewTypeEnum.TypeCave));	
		}
		// A key number of '0' counts as none, the same as an empty one.
		if(k.schlNr != null && !k.schlNr.trim().equals("") && !k.schlNr.trim().equals("0"))
		{
			infos.add(new CInfoItem(zaehler++, "Schlüssel", k.schlNr.trim(), CVars.viewTypeEnum.TypeKey));				
		}
		// h1 is reused as the phone label: a number starting with '01' is labelled 'Mobil',
		// anything else 'Privat'.
		h1= "Privat";
		if (k.tel1 != null && !k.tel1.equals(""))
		{
			if(k.tel1.indexOf("01") == 0)
				h1 = "Mobil";
			infos.add(new CInfoItem(zaehler++, h1, k.tel1, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.tel2 != null && !k.tel2.equals(""))
		{
			// Both branches set h1, so a 'Mobil' left over from tel1 does not carry over to tel2.
			if(k.tel2.indexOf("01") == 0)
				h1 = "Mobil";
			else
				h1 = "Privat";
			infos.add(new CInfoItem(zaehler++, h1, k.tel2, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.mobil != null && !k.mobil.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, "Mobil", k.mobil, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		// Relatives' numbers are titled with the ang1 or ang2 field, giving up to three rows per
		// relative.
		if (k.ang1tel1 != null && !k.ang1tel1.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.ang1, k.ang1tel1, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.ang1tel2 != null && !k.ang1tel2.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.ang1, k.ang1tel2, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.ang1mobil != null && !k.ang1mobil.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.ang1, k.ang1mobil, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.ang2tel1 != null && !k.ang2tel1.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.ang2, k.ang2tel1, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.ang2tel2 != null && !k.ang2tel2.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.ang2, k.ang2tel2, CVars.viewTypeEnum.TypeTelefonFamily));	
		}
		if (k.ang2mobil != null && !k.ang2mobil.equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.ang2, k.ang2mobil, CVars.viewTypeEnum.TypeTelefonFamily));	
		}

		if (k.arzt1tel != null && !k.arzt1tel.trim().equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.arzt1, k.arzt1tel, CVars.viewTypeEnum.TypeTelefonArzt));	
		}

		if (k.arzt2tel != null && !k.arzt2tel.trim().equals(""))
		{
			infos.add(new CInfoItem(zaehler++, k.arzt2, k.arzt2tel, CVars.viewTypeEnum.TypeTelefonArzt));	
		}
		{
			// Notes whose kundeID equals the client's index are joined in list order with newlines
			// into a single row, not one row each.
			String h="";
			if(CVars.Bemerkungen != null)
				for( CBemerkung b : CVars.Bemerkungen)
				{

					if(b.kundeID.equals(k.index))
					{
						if(!h.equals(""))
							h += "\n";
						h += b.bemerkung.trim();
					}
				}
			if(!h.equals(""))
			{
				infos.add(new CInfoItem(zaehler, "Bemerkungen ...", h, CVars.viewTypeEnum.TypeBemerkung));	
			}
		}
		// The counter advances whether or not a notes row was added, so diagnosis ids start at the
		// same value either way.
		zaehler++;
		if(CVars.Diagnosen != null)
			for( CDiagnose d : CVars.Diagnosen)
			{
				if(d.kundeID.equals(k.index))
				{
					infos.add(new CInfoItem(zaehler++, d.diagnose, "", CVars.viewTypeEnum.TypeDiagnose));	
				}
			}
		if(CVars.Medikationen != null)
			for( CMedikation m : CVars.Medikationen)
			{
				if(m.kundeID.equals(k.index))
				{
					infos.add(new CInfoItem(zaehler++, m.diagnose, "", CVars.viewTypeEnum.TypeMedikation));	
				}
			}
		if(CVars.Verordnungen != null)
			for( CVerordnung v : CVars.Verordnungen)
			{
				if(v.kundeID.equals(k.index))
				{
					// Interval, text and doctor are joined with 'þ', so they display on three
					// lines.
					infos.add(new CInfoItem(zaehler++, v.von + " - " + v.bis, v.intervall + "þ" + v.verordnung + "þ" + v.arzt, CVars.viewTypeEnum.TypeVerordnung));	
				}
			}
	}
	
	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int index) {
		return infos.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		CInfoItem item = (CInfoItem) getItem(position);
		ViewHolder holder;
		
		if(actualDayAndMonth == null) actualDayAndMonth = CTools.actualDayAndMonth();
		
		if ( view == null ) {
			view = inflator.inflate(R.layout.listnameinfo, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView)view.findViewById(R.id.text1);
			holder.info = (TextView)view.findViewById(R.id.text2);
			holder.icon = (ImageView) view.findViewById(R.id.img);

			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		holder.title.setText(item.title);
		// Turns the 'þ' separators of the address and prescription rows into line breaks.
		holder.info.setText(item.info.replace("þ", "\n"));
		// Alpha is reset on every call because a recycled icon may still carry the birthday row's
		// fading.
		holder.icon.setAlpha(255);
		
		switch (item.viewtype)
		{
		case TypeCave:
			holder.icon.setImageResource(R.drawable.priority);
			holder.title.setText(R.string.infoImportant);
			break;
		case TypeDiagnose:
			holder.icon.setImageResource(R.drawable.arrowblue);
			break;
		case TypeMedikation:
			holder.icon.setImageResource(R.drawable.arroworange);
			break;
		case TypeVerordnung:
			// This needs a title of at least 19 characters. If characters 6 to 9 equal everything
			// from index 19 on, the title is reduced to its first six characters plus the rest
			// from index 10, which drops those four characters from the start.
			if(item.title.substring(6,10).equals(item.title.substring(19)))			// == gleiches Jahr
			{
				String s = item.title.substring(0,6) + item.title.substring(10); 
				holder.title.setText(s);
			}
			holder.icon.setImageResource(R.drawable.arrowsilver);
			break;
		case TypeBemerkung:
			holder.icon.setImageResource(R.drawable.info);
			break;
		case TypeGeburtstag:
			holder.icon.setImageResource(R.drawable.star);
			// The date is read back from the shown title by stripping 'geb.'. A result of -1 fades
			// the star to 80, a positive result to 140, and 0 or any other value leaves it fully
			// opaque.
			String b = holder.title.getText().toString().replace("geb.", "").trim();
			int i = CTools.getDaysBirthDay(b);
			if(i == -1)
				holder.icon.setAlpha(80);
			else
			{
				if(i > 0)
					holder.icon.setAlpha(140);
			}
			break;
		case TypeKunde:
			holder.icon.setImageResource(R.drawable.home);
			break;
		case TypeKey:
			holder.icon.setImageResource(R.drawable.anmelden);
			break;
		case TypeTelefon:
			holder.icon.setImageResource(R.drawable.cellphone);
			if(!CVars.canCall)
				holder.title.setTextColor(Color.GRAY);
			break;
		case TypeTelefonArzt:
			holder.icon.setImageResource(R.drawable.phonedoktor);
			if(!CVars.canCall)
				holder.title.setTextColor(Color.GRAY);
			break;
		case TypeTelefonFamily:
			holder.icon.setImageResource(R.drawable.phonefamily);
			if(!CVars.canCall)
				holder.title.setTextColor(Color.GRAY);
			break;
		// The constructor creates no type that lacks a case, so this fallback icon only covers
		// types added elsewhere.
		default:
			holder.icon.setImageResource(R.drawable.cellphone);
			break;
		}
		
		return view;
	}
	
}
