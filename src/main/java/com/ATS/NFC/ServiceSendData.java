/*
 * Uploads the work items not yet sent to a server as HTTP form posts, then saves the settings and
 * work items to an ini file. Each start queues one sendFiles run on the single sender thread. All
 * the state it reads and changes lives in the static fields of CVars: it reads the user, addresses
 * and items, sets the gesendet flags and sets restartServiceBaseData when there is nothing to
 * send. After at least one item is answered with OK, writeSetsToIni rewrites the whole ini through
 * writeFile.
 */
package com.ATS.NFC;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServiceSendData extends Service {
    private static final String TAG = "ServiceBaseData";
    /** One worker thread: the sends leave the main thread, and two runs never overlap. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart");

        sender.execute(new Runnable() {
            public void run() {
                sendFiles();
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    /**
     * Runs a chain of guards, picks an address, posts each unsent item, then saves the ini if
     * anything went through.
     */
    private void sendFiles() {
        // The four guards up to the unsent count set restartServiceBaseData and return; the
        // connectivity and address guards below only show a message and leave the flag alone.
        if (CVars.user == null     // kein User eingeloggt
                || CVars.aktualState == CVars.stateEnum.StateShowingLogin) {
            CVars.restartServiceBaseData = true;
            return;
        }

        if (CVars.workItems == null) {
            CVars.restartServiceBaseData = true;
            return;
        }

        if (CVars.workItems.size() == 0) {
            CVars.restartServiceBaseData = true;
            return;
        }

        if (CVars.getCountNoSendedWorkItems() == 0) {
            // nichts mehr zu senden
            CVars.restartServiceBaseData = true;
            return;
        }

        if (!CTools.isConnectivityAvailable()) {
            showInfo("Keine Verbindungsmöglichkeit aktiv.\nBitte Einstellungen prüfen.");
            return;
        }

        // welche Adresse nutzen ??
        String useAddress = null;

        // The WLAN address applies only when iisFirma is set and non-empty and WLAN is up; if
        // iisFirma is null, the first operand is false and && skips the equals call.
        boolean wlanValidConfig = (CVars.iisFirma != null) & CTools.isWLanAvailable() && !CVars.iisFirma.equals("");
        if (wlanValidConfig)
            useAddress = CVars.iisFirma;

        // LAN is checked second, so it wins: with both WLAN and LAN up, useAddress becomes
        // iisAddress. If that address is empty, the run stops even when a WLAN address is set.
        if (CTools.isLanAvailable())
            useAddress = CVars.iisAddress;

        if (useAddress == null || useAddress.equals("")) {
            showInfo("Daten können nicht gesendet werden.\nBitte Einstellungen prüfen.");
            return;
        }

        // Netzwerkzugriff erlauben
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The HTTP posts below run on the sender thread, not on the main thread; this policy
        // keeps StrictMode from rejecting them.
        StrictMode.setThreadPolicy(policy);

        String actuAddr = CTools.getIISAddress(false);
        String iisUser = CVars.iisUser;
        // Empty or null credentials fall back to fixed defaults, and the same applies to the
        // password below.
        if (iisUser == null || iisUser.equals(""))
            iisUser = "user1";
        String iisPwd = CVars.iisPwd;
        if (iisPwd == null || iisPwd.equals(""))
            iisPwd = "u1";

        // Counts the items the server answered with OK; this count alone decides whether the ini
        // is rewritten.
        int countSendedFiles = 0;

        for (CWorkItem wi : CVars.workItems) {
            // Items already sent are skipped, so a later run resends only what failed or was not
            // reached.
            if (wi.gesendet == true)
                continue;

            // MitarbeiterIdx is parsed as an int and passed to CTools.getFuehrendeNull with width
            // 4 and fill "0".
            String aktuMitarb = CTools.getFuehrendeNull(Integer.parseInt(wi.MitarbeiterIdx), 4, "0");
            String subfolder = ",5C" + aktuMitarb;

            // Colons are removed from the time part: if actualTime returned "14:05:09", that part
            // would become "140509", followed by "_", KundeIdx and ".11".
            String fileName = CTools.actualYear() + CTools.actualMonth() + CTools.actualDay() +
                    CTools.actualTime().replace(":", "") +
                    "_" + wi.KundeIdx + ".11";

            String content = wi.getSendString();

            String encodedContent = CTools.encode(content);

            String iisFolder = CVars.iisFolder;
            // An empty folder setting falls back to "NFC"; the employee subfolder is appended to
            // it in the "fo" field.
            if (iisFolder.equals(""))
                iisFolder = "NFC";

            try {
                // A fresh client is built for each item, so no connection state is shared between
                // posts.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(actuAddr);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The six fields are sent as a URL-encoded form in UTF-8; "ct" carries the content
                // after CTools.encode.
                nameValuePairs.add(new BasicNameValuePair("u", iisUser));
                nameValuePairs.add(new BasicNameValuePair("p", iisPwd));
                nameValuePairs.add(new BasicNameValuePair("fo", iisFolder + subfolder));  //folder
                nameValuePairs.add(new BasicNameValuePair("fn", fileName));  //filename
                nameValuePairs.add(new BasicNameValuePair("o", "1"));  //options
                nameValuePairs.add(new BasicNameValuePair("ct", encodedContent));  //content

                httpPost.setEntity(
                        new UrlEncodedFormEntity(
                                nameValuePairs,
                                "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                // With no response entity, the item is neither marked nor counted and the loop
                // goes on to the next item.
                if (entity != null) {
                    String str = EntityUtils.toString(entity, "UTF-8");
                    String strResult = CTools.getIISResponsAnswer(str);

                    boolean result = strResult.equals("OK");
                    // The first non-OK answer stops the loop; gesendet flags set earlier in this
                    // run are still written to the ini below.
                    if (result == false)
                        break;  // da is irgendwas mit dem Server nicht ganz OK

                    wi.gesendet =  result;
                    countSendedFiles++;

                }

            } catch (Exception e) {
                // An exception while posting one item is only printed; that item stays unsent and
                // the loop continues with the next.
                e.printStackTrace();
            }
        }

        // The ini is rewritten only if at least one item was answered with OK in this run.
        if (countSendedFiles > 0) {
            writeSetsToIni();
        }
    }

    /**
     * Static, so the last toast shown by any instance can be cancelled by hideInfo.
     */
    private static Toast toast = null;
    private void showInfo(String str) {
        // The raw text is kept, with any "||" left as it is; only the toast text turns "||" into
        // line breaks.
        CVars.lastStateInfo = str;  // speichern im CVars
        final String s = str.replace("||", "\n");
        // sendFiles runs on the sender thread; a toast is made and shown on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    private void hideInfo() {
        if (toast != null)
            toast.cancel();
    }

    /**
     * die aktuellen Einstellungen in die ini-datei schreiben
     */
    private void writeSetsToIni() {
        // Builds one key=value line per setting, then one block of lines per kept work item, and
        // writes them all as a single file.
        hideInfo();
        StringBuilder sb = new StringBuilder();

        // With no user logged in, LastUser is written as -1.
        if (CVars.user != null) {
            sb.append("LastUser=" + CVars.user.index);
            sb.append('\n');
        }
        else {
            sb.append("LastUser=" + "-1");  // wieder abmelden
            sb.append('\n');

        }

        sb.append("IISAddress=" + CVars.iisAddress);
        sb.append('\n');
        sb.append("IISAddressWlan=" + CVars.iisFirma);
        sb.append('\n');
        sb.append("IISFolder=" + CVars.iisFolder);
        sb.append('\n');

        if (CVars.useTogether)
            sb.append("UseTogether=1");
        else
            sb.append("UseTogether=0");
        sb.append('\n');

        if (CVars.useOnlyNFC)
            sb.append("UseOnlyNFC=1");
        else
            sb.append("UseOnlyNFC=0");
        sb.append('\n');

        sb.append("Working=" + CVars.working);
        sb.append('\n');

        sb.append("lastDataRefreshLstgs=" + CVars.lastDataRefreshLstgs);
        sb.append('\n');
        sb.append("lastDataRefreshMAs=" + CVars.lastDataRefreshMAs);
        sb.append('\n');
        sb.append("lastDataRefreshPati=" + CVars.lastDataRefreshPati);
        sb.append('\n');

        // The index i grows only for items that are written, so the numbering stays gapless: if
        // the first item is sent and dated yesterday and the second is not, the second is written
        // with index 0.
        if (CVars.workItems != null)
        if (CVars.workItems.size() > 0) {
            int i = 0;

            String aktuDatum = CTools.actualDate();
            for (CWorkItem wi : CVars.workItems) {
                // Wenn erledigt und verschickt ist, darf das alte Datum nicht mehr gespeichert werden
                if (wi.gesendet == true
                        && (wi.Datum.equals(aktuDatum) == false))
                    continue;


                sb.append("wi:MitarbeiterIdx:" + i + "=" + wi.MitarbeiterIdx);
                sb.append('\n');
                sb.append("wi:MitarbeiterName:" + i + "=" + wi.MitarbeiterName);
                sb.append('\n');
                sb.append("wi:KundeIdx:" + i + "=" + wi.KundeIdx);
                sb.append('\n');
                sb.append("wi:KundeDsGUID:" + i + "=" + wi.KundeDsGUID);
                sb.append('\n');
                sb.append("wi:KundeName:" + i + "=" + wi.KundeName);
                sb.append('\n');
                sb.append("wi:Index:" + i + "=" + wi.Index);
                sb.append('\n');
                sb.append("wi:Info:" + i + "=" + wi.Info);
                sb.append('\n');
                sb.append("wi:Datum:" + i + "=" + wi.Datum);
                sb.append('\n');
                sb.append("wi:Start:" + i + "=" + wi.Start);
                sb.append('\n');
                // The Status key comes from the changed flag, not from gesendet.
                sb.append("wi:Status:" + i + "=" + (wi.changed ? 1 : 0));
                sb.append('\n');
                sb.append("wi:Gesendet:" + i + "=" + (wi.gesendet ? 1 : 0));
                sb.append('\n');
                sb.append("wi:IdxTour:" + i + "=" + wi.idxTour);
                sb.append('\n');
                sb.append("wi:Ende:" + i + "=" + wi.Ende);
                sb.append('\n');

                i++;  //for index
            }  // for (CWorkItem wi : CVars.workItems) {
        }  //if (CVars.workItems.size() > 0) {

        // ordner, wenns noch nicht gibt
        File dir = new File(CTools.PathStamm);
        // mkdir creates only the last level of the path, so the parent of PathStamm must already
        // exist.
        if (dir.exists() == false)
            dir.mkdir();

        // An empty folder name puts the ini directly in PathStamm, and it replaces the whole
        // earlier file.
        writeFile("", "WinDIA-NFC.ini", sb.toString());

    }

    /**
     * writes content to PathStamm
     *
     * @param folderName
     * @param fileName
     * @param content
     */
    private void writeFile(String folderName, String fileName, String content) {
        // FileOutputStream truncates an existing file. Every error is only logged, so callers
        // cannot tell whether the write succeeded.
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;

        try {
            // ordner, wenns noch nicht gibt
            File dir = new File(CTools.PathStamm);
            if (dir.exists() == false)
                dir.mkdir();

            File file;
            // A non-empty folderName gets a subfolder under PathStamm, created if it is missing.
            if (folderName.length() == 0)
                file = new File(dir.getAbsolutePath(), fileName);
            else {
                File dirSub = new File(dir.getAbsolutePath(), folderName);
                // ordner, wenns noch nicht gibt
                if (dirSub.exists() == false)
                    dirSub.mkdir();

                file = new File(dirSub.getAbsolutePath(), fileName);
            }

            fos = new FileOutputStream(file);

            osw = new OutputStreamWriter(fos, "UTF-8");  // utf8
            osw.write(content);
        } catch (Throwable t) {
            Log.e(TAG, "writeFile()", t);
        } finally {
            // The writer is closed first so its buffered text is flushed into the stream before
            // the stream itself is closed.
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    Log.e(TAG, "osw.close()", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "fos.close()", e);
                }
            }
        }
    }

}
