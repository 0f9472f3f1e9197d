/*
 * Shows the text of a server file, named by CVars.getFileContentFrom, in a read-only field.
 * onCreate sets the title from that name without ".dia" and starts a background task that fetches
 * the text through CTools.getIISFileContent. When the fetch is done, the text is shown on the UI
 * thread under a heading chosen by file name. The back key sets the shared state to
 * StateInfoActivityBreak unless a reload is pending.
 */
package com.ATS.NFC;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

public class ActivityFileContent  extends Activity  {
   EditText httpStuff;
   private static String res ="";
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.info);

		String caption = CVars.getFileContentFrom.replace(".dia", "") + " - Daten ..."; 
		this.setTitle(caption);

		// Anzeigefeld fuer den Dateiinhalt
        httpStuff = (EditText) this.findViewById(R.id.tv);
        // The field is not focusable, so the text can be read but not edited and no keyboard
        // opens.
        httpStuff.setFocusable(false);
        
		// Dateiinhalt asynchron laden
        new LongOperation().execute(CVars.getFileContentFrom);
    }

    
    /** Die Taste Zurueck markiert die Info-Activity als abgebrochen.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
      if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	if (CVars.aktualState != CVars.stateEnum.StateReLoad)
        		CVars.aktualState = CVars.stateEnum.StateInfoActivityBreak;
      } 
       return  super.onKeyDown(keyCode, event);
    } 
	
    // die reale Aktion
	private class LongOperation extends AsyncTask<String, Void, String> 
	{	
		
		// Dateiinhalt vom Server holen
		@Override 
		protected String doInBackground(String... Params) 
		{
			// Runs off the UI thread, so the network read does not block the screen; the result is
			// also kept in the static res.
			res =  CTools.getIISFileContent(CVars.getFileContentFrom);
            return res;
		}	
		
		@Override
		protected void onPostExecute(String result)
		{
			String capt = "Aktuelle Online ";
			
			// If the name is none of the three listed, the heading stays "Aktuelle Online " with
			// no suffix, followed by a blank line and the fetched text.
			if (CVars.getFileContentFrom == "pfleger.dia")
				capt += "Mitarbeiter ..";
			else if (CVars.getFileContentFrom == "pati.dia")
				capt += "Kunden ..";
			else if (CVars.getFileContentFrom == "gebmalst.dia")
				capt += "Mitarbeiterleistungen ..";

			capt += "\n\n";
			capt += result;
            httpStuff.setText(capt);
		}

	}
}
