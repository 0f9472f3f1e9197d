/*
 * Static helpers shared by the app's screens: timer and date arithmetic on strings, Base64 and
 * crypt decoding, network detection, HTTP exchange with the configured web service, and loaders
 * that fill the CVars lists and settings from files under a storage root. getExternalStorage sets
 * that root and must run before readIni, writeFile or writeSetsToIni, which build on PathStamm
 * directly. readFile joins a file's lines with 'þ' and decrypts single-blob content, and each
 * read* loader splits that text into rows and ';' fields. The service calls build their URL with
 * getIISAddress and return German error text instead of throwing. The network checks need the
 * system managers cached first through the Object overloads of checkMobilityWIFI and
 * checkMobilityLAN.
 */
package com.ATS.NFC;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * CTools extends Activity, yet every member here is static and no lifecycle method is overridden,
 * so all helpers work without an instance.
 */
public class CTools extends  Activity
{

    /**
     * Cached system services shared by the connectivity checks. Only the Object overloads of
     * checkMobilityWIFI and checkMobilityLAN fill them, and only while a field is still null, so
     * the first non-null manager passed in is kept for the life of the process. Until then the
     * no-argument checks return "".
     */
    static TelephonyManager manTelephon;
    static WifiManager manWiFi;
    static ConnectivityManager manConnect;

    /**
     * Root folder for all data files. getExternalStorage points it at an "ATS" folder on mounted
     * external storage and clears it otherwise. writeFile, readIni and writeSetsToIni build their
     * paths on it directly, so it must be set before they run.
     */
    public static String PathStamm = null;
    /**
     * getExternalStorage sets this to the same folder as PathStamm. getPathStamm returns this one
     * instead when CVars.useTogether is false, and the read* loaders resolve their files through
     * getPathStamm.
     */
    public static String PathStammIntern = null;
    /**
     * getExternalStorage resets PathDaten and PathPhotos to null when storage is read-only or
     * missing, but does not assign them when it is mounted; ExistsDataPath tests PathDaten.
     */
    public static String PathDaten = null;
    public static String PathPhotos = null;

    /**
     * Boxed flags written by getExternalStorage; they stay null until it has run once.
     */
    public static Boolean ExternalStorageWriteable;
    public static Boolean ExternalStorageAvailable;
    /**
     * Java's UTF-8 reader keeps a leading byte order mark as this character, so entferneUTF8BOM
     * strips it before encrypted file text is decoded.
     */
    public static final String UTF8_BOM = "\uFEFF";
    /**
     * Start of the running timer in epoch milliseconds, where 0 means no timer is running.
     * startTimer sets it only from 0, and clearTimer puts it back to 0.
     */
    static long starttime = 0;


    /**
     * Parses the part of the platform release string before the first dot, so "4.4.2" gives 4. A
     * release string without a dot, such as "9", skips the parse and yields 0.
     */
    static int getVersionMajor()
{
    int iVers =0;
    String sVers = Build.VERSION.RELEASE;

    if (sVers.contains(".")){
        iVers = Integer.parseInt(sVers.substring(0, sVers.indexOf(".")));
    }
    return iVers;
}

    /**
     * A second call while a timer runs leaves starttime unchanged, so elapsed time keeps counting
     * from the first call. Both branches return true, so the result carries no information.
     */
    public static Boolean startTimer(){
        if (starttime == 0){
            starttime = System.currentTimeMillis();
            return true;
        }else{
            // Timer wird schon verwendet
            return true;
        }
    }

    /**
     * Resetting to 0 lets the next startTimer take a fresh start time. It also makes the
     * no-argument getTimeDiffFormatedString measure from now, which gives "00:00".
     */
    public static void clearTimer()
    {
        starttime  = 0;
    }

    /**
     * Milliseconds since starttime. If no timer has been started, starttime is 0 and the result is
     * the full epoch time in milliseconds.
     */
    static long getTimeDiff(){
        return (System.currentTimeMillis() - starttime);
    }

    /**
     * Splits the elapsed whole seconds into hours, minutes and seconds and joins them with dots,
     * without zero padding, adding the unit of the largest nonzero part. Example: 3725 s gives
     * minutes 62 and seconds 5, then hours 1 and minutes 2, so the text is "1.2.5 h". 75 s gives
     * "1.15 min".
     */
    static String getTimeDiffString()
    {
        long diff = (System.currentTimeMillis() - starttime) / 1000;
        long tmpDiff = 0;
        long minutes = 0;
        long hours= 0;


        // Carries whole minutes out of the seconds and keeps the remainder 0..59 in diff.
        if (diff >= 60){
            minutes = diff / 60;
            tmpDiff = minutes * 60;
            diff = diff - tmpDiff;
        }

        // Same carry from minutes into hours. Hours are not carried further, so 26 hours stays 26.
        if (minutes >= 60){
            hours = minutes / 60;
            tmpDiff = hours* 60;
            minutes = minutes - tmpDiff;
        }


        String sResult;

        // The unit label follows the largest part present, but smaller parts are still printed
        // when zero: 3600 s gives "1.0.0 h".
        if (hours > 0){
            sResult = hours + "." + minutes + "." + diff +" h";
        }else if (minutes > 0){
            sResult = minutes + "." + diff +" min";
        }else{
            sResult = diff +" s";
        }

        return sResult;
    }

    /**
     * Without a running timer it measures from the current time, so the text is "00:00".
     */
    static String getTimeDiffFormatedString(){
        return getTimeDiffFormatedString(starttime  ==0?System.currentTimeMillis():starttime);
    }

    /**
     * Formats the seconds elapsed since dTime (epoch milliseconds) as mm:ss. Once at least one
     * hour has passed, unpadded hours and a colon go in front. Example: 65 s gives "01:05", and
     * 3725 s gives "1:02:05".
     */
    static String getTimeDiffFormatedString(long dTime)
    {
        long diff = (System.currentTimeMillis() - dTime) / 1000;
        long tmpDiff = 0;
        long minutes = 0;
        long hours= 0;


        if (diff >= 60){
            minutes = diff / 60;
            tmpDiff = minutes * 60;
            diff = diff - tmpDiff;
        }

        if (minutes >= 60){
            hours = minutes / 60;
            tmpDiff = hours* 60;
            minutes = minutes - tmpDiff;
        }


        String sResult="";

        if (hours > 0){
            sResult = sResult + hours +":";
        }

        // Minutes are always printed with two digits, and seconds likewise below.
        if(minutes<10)
            sResult = sResult + "0" + minutes +":";
        else
            sResult = sResult + minutes +":";

        if(diff<10)
            sResult = sResult + "0"+ diff ;
        else
            sResult = sResult + diff ;

        return sResult;
    }

    /**
     * Unlike the no-argument getTimeDiff, this returns whole seconds, truncated by integer
     * division: 2999 ms gives 2.
     */
    static long getTimeDiff(long dTime)
    {
        long diff = (System.currentTimeMillis() - dTime) / 1000;
        return diff;
    }

    /**
     * Same as the two-argument form with an empty suffix, so only the bare duration text is
     * returned.
     */
    public static String getDauerFromText(String sText)
    {
        return getDauerFromText(sText,"");
    }

    /**
     * Reads a range such as "08:45 - 10:10" and returns its length as text. Null input, a missing
     * " - " or more than one separator gives "". With an empty sPref, a same-hour range yields
     * just the minute count ("08:10 - 08:40" gives "30"); with a suffix it gives "30 min sPref ".
     * Non-numeric hour or minute parts throw NumberFormatException to the caller, since nothing
     * here catches it.
     */
    public static String getDauerFromText(String sText,String sPref)
    {
        if (sText == null) return "";
        // Rejects early, before splitting; split alone would return one part for text without the
        // separator.
        int iIndex = sText.indexOf(" - ");
        if (iIndex == -1) return "";
        String[] splText = sText.split(" - ");
        // Exactly two parts are needed: "a - b - c" splits into three and is rejected.
        if (splText.length != 2) return "";

        String[] splStarttext = splText[0].split(":");
        String[] splStopptext = splText[1].split(":");

        int iStartStd = Integer.parseInt(splStarttext[0]);
        int iStartMin = Integer.parseInt(splStarttext[1]);
        int iStopStd = Integer.parseInt(splStopptext[0]);
        int iStopMin = Integer.parseInt(splStopptext[1]);

        // Within one hour, the hour variable is reused to hold the minute difference. A
        // zero-minute range returns "".
        if (iStartStd == iStopStd) {
            iStopStd = iStopMin - iStartMin;
            if (iStopStd == 0) return "";
            if (!sPref.equals("")) {
                sText = iStopStd + " min " + sPref + " ";
            } else {
                sText = "" + iStopStd;
            }
        }else{
            // Adds the minutes left in the start hour, the minutes into the stop hour and the full
            // hours between. Example "08:45 - 10:10": 15 + 10 + 1*60 = 85.
            int iDauer = (60 - iStartMin) + iStopMin + (iStopStd - iStartStd - 1) * 60;
            iStopStd = 0;
            // Moves whole hours out of the total: 85 becomes 1 hour and 25 minutes, so the text is
            // "1 h 25 min".
            do {
                if (iDauer > 59) {
                    iDauer = iDauer - 60;
                    iStopStd++;
                }
            } while (iDauer > 59);

            sText = "";
            // Zero parts are left out. "10:00 - 11:00" gives 60, i.e. 1 hour and 0 minutes, and
            // the text is "1 h " with its trailing space.
            if (iStopStd > 0) sText = iStopStd + " h ";

            if (iDauer > 0) sText = sText + iDauer + " min";

            // The suffix is added only to non-empty text. trim first removes the trailing space of
            // an hours-only text, so "1 h " with sPref "x" becomes "1 h x ".
            if (!sText.equals("") && !sPref.equals("")) {
                sText = sText.trim() + " " + sPref + " ";
            }
        }

        return sText;
    }

    /**
     * The mode picks the scheme. Mode 0 decodes plain Base64 into a String with the platform
     * default charset. Mode 2 uses the client crypt object built from CVars.sMandant and
     * CVars.sCryptCode, and mode 5 uses a crypt object with fixed keys. Any other mode returns "".
     * Any exception becomes a fixed error text instead of being thrown.
     */
    public static String decode(String encodetText, int iVerschlüsselung)
    {
        String outputString;
        try
        {
            if (iVerschlüsselung == 0) {
                byte[] result2 =  Base64.decode(encodetText.getBytes(), Base64.DEFAULT);
                String abschlussText = new String(result2);
                return abschlussText;
            }
            if (iVerschlüsselung == 2)
            {
                // The client crypt object is rebuilt on every call and stored in CVars.crypt, so
                // values newly loaded by readMandantenName or readIni apply to the next decode.
                // Both must be loaded before mode-2 files are read.
                CVars.crypt = new ClCryptCrossPlattform(CVars.sMandant, CVars.sCryptCode);
                return CVars.crypt.Entschlüsseln(encodetText);
            }
            if (iVerschlüsselung == 5)
            {
                // writeSetsToIni encrypts CryptCode with the same fixed key pair that readIni and
                // readMandantenName use to decrypt, so the pairs must stay identical in every
                // place.
                ClCryptCrossPlattform cpubkey = new ClCryptCrossPlattform("<MANDANT_KEY>","<CRYPT_KEY>");
                String  eData = encodetText;

                eData = cpubkey.Entschlüsseln(eData);

                outputString = eData;

            }
            else
            {
                // Modes other than 0, 2 and 5 give an empty result.
                outputString = "";
            }

        }
        catch( Exception e ){

            // This text is returned in place of the decoded content, and the exception itself is
            // discarded.
            outputString = "CTools;decode;Fehler beim entschlüsseln!";
        }

        return outputString;
    }

    /**
     * Decodes Base64 with DEFAULT flags. Malformed input gives null instead of throwing, but a
     * null argument is not caught.
     */
    public static byte[] decodeToByteArray(String encodetText)
    {

        try
            {
                return Base64.decode(encodetText.getBytes(),Base64.DEFAULT);
            }

            catch (IllegalArgumentException e) {
                return null;
            }
    }

   /**
    * DEFAULT flags make Android's Base64 wrap the output at 76 characters and end it with a
    * newline, so the result contains line breaks. The text is turned into bytes with the platform
    * default charset.
    */
   public static String encode(String Text)
    {
        String outputString;
        try
        {
            byte[] result1 = (Base64.encode(Text.getBytes(), Base64.DEFAULT));

            outputString = new String(result1);

        } catch (IllegalArgumentException e) {
            outputString = "";
        }
        return outputString;
    }



    /**
     * Both strings use the 10-character form yyMMddHHmm, with the year read as 2000 plus yy; the
     * result is true only when timeStamp is later than sDate. The year-month-day parts are
     * compared first through two Date objects, and only on the same day do hour and then minute
     * count. Example: "2405011230" against "2405011231" share day and hour, and 31 > 30, so true;
     * identical stamps give false.
     */
    public static Boolean isDateYounger(String sDate, String timeStamp){
        Boolean bOkay = false;
        int	jahr1 		= Integer.parseInt(sDate.substring(0,2))+2000;
        int	monat1 		= Integer.parseInt(sDate.substring(2,4));
        int	tag1 		= Integer.parseInt(sDate.substring(4,6));
        int	starthour 	= Integer.parseInt(sDate.substring(6,8));
        int	startminute = Integer.parseInt(sDate.substring(8));

        int	jahr2 		= Integer.parseInt(timeStamp.substring(0,2))+2000;
        int	monat2 		= Integer.parseInt(timeStamp.substring(2,4));
        int	tag2 		= Integer.parseInt(timeStamp.substring(4,6));
        int	endhour 	= Integer.parseInt(timeStamp.substring(6,8));
        int	endminute 	= Integer.parseInt(timeStamp.substring(8));


        Date d1 = new Date(jahr1,monat1,tag1);
        Date d2 = new Date(jahr2,monat2,tag2);

        if (d2.after(d1))
        {
            bOkay = true;
        }
        else
        {
            if (d2.before(d1))
            {
                bOkay = false;
            }
            else
            {

                if (endhour > starthour)
                {
                    bOkay = true;
                }
                else
                {
                    if (endhour < starthour)
                    {
                        bOkay = false;
                    }
                    else
                    {
                        // endhour == starthour
                        if (endminute > startminute)
                        {
                            // Equal minutes leave bOkay false, so the same moment does not count
                            // as younger.
                            bOkay = true;
                        }
                    }
                }
            }
        }
        return bOkay;

    }

    /**
     * True as soon as the WiFi check returns an SSID or the network check returns text. Both
     * depend on managers cached earlier by the Object overloads; otherwise the result is false.
     */
    public static Boolean isConnectivityAvailable()
    {
        return isWLanAvailable() || isLanAvailable();
    }

    /**
     * Reduces checkMobilityWIFI to a flag: any non-empty SSID means WiFi is usable.
     */
    public static Boolean isWLanAvailable()
    {
        Boolean bResult=false;

        String sVal = checkMobilityWIFI();

        if ((sVal != null) && !sVal.equals("")) {

            bResult = true;
        }

        return bResult;
    }

    /**
     * Reduces checkMobilityLAN to a flag: either the network description or a mobile network type
     * name counts as available.
     */
    public static Boolean isLanAvailable()
    {

        Boolean bResult=false;

        String sVal = checkMobilityLAN();

        if ((sVal != null) && !sVal.equals("")) {

            bResult = true;
        }

        return bResult;
    }


    /**
     * Delegates only when both managers are already cached, and never caches anything itself.
     */
    public static String checkMobilityWIFI()

    {
        String sResult = "";

        if ((manConnect != null) && (manWiFi != null))
        {
            sResult = checkMobilityWIFI(manConnect,manWiFi);
        }


        return sResult;
    }

    /**
     * Stores cm and wm in the static caches the first time they are non-null, casting them to the
     * connectivity and WiFi managers; later arguments are ignored while a cache is set. Returns
     * the SSID when the WiFi NetworkInfo exists and is available and the adapter reports a MAC
     * address, otherwise "".
     */
    public static String checkMobilityWIFI(Object cm, Object wm)
    {
        String sResult = "";

        if (cm != null && (manConnect == null))
        {
            manConnect = (ConnectivityManager) cm;
        }

        if (wm != null && (manWiFi == null))
        {
            manWiFi = (WifiManager) wm;
        }

        if (manConnect == null)
        {

            return sResult;
        }

        if (manWiFi == null)
        {

            return sResult;
        }


        NetworkInfo info = manConnect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        WifiInfo wifiInfo = manWiFi.getConnectionInfo();


        // The MAC address serves only as a precondition; a null value leaves the result empty.
        String mac = wifiInfo.getMacAddress();


        if ((mac != null) && (info != null) && (info.isAvailable()))
        {

            sResult = wifiInfo.getSSID();

        }

        return sResult;
    }

    /**
     * Inspects only the first catalog entry. The result is true when CVars.GebKats is non-null and
     * non-empty and that entry has a non-empty kennzeichen and katalognr. Each step runs only
     * after the previous one passed, so a null or empty list never reaches elementAt. readGebKats
     * fills these fields with "" when their columns are missing.
     */
    public static Boolean isGebKatsWithKZ()
    {
        Boolean bResult = CVars.GebKats != null;
        if (bResult)
        {
            bResult = CVars.GebKats.size() > 0;

        }
        if (bResult)
        {
            bResult = !CVars.GebKats.elementAt(0).kennzeichen.equals("");
        }
        if (bResult)
        {
            bResult = !CVars.GebKats.elementAt(0).katalognr.equals("");
        }
        return bResult;
    }



    /**
     * Uses the cached managers; if either is still null, the result is "".
     */
    public static String checkMobilityLAN()
    {
        return checkMobilityLAN(manConnect,manTelephon) ;
    }

    /**
     * Caches cm and tm like the WiFi check. If any network reports itself available, the result is
     * a multi-line description of every network: type, subtype, availability, connection and
     * roaming. Only when none is available does it fall back to the phone's mobile network type.
     * It returns that type's short name, or "" for the types left unnamed.
     */
    public static String checkMobilityLAN(Object cm, Object tm)
    {
        String sResult="" ;


            if (cm!=null && (manConnect == null)) {
                manConnect = (ConnectivityManager) cm;
            }

            if (tm!=null && (manTelephon == null)) {
                manTelephon = (TelephonyManager) tm;
            }

            if (manConnect == null) {

                return sResult;
            }

            if (manTelephon == null) {

                return sResult;
            }


            Boolean isConnected = false;

            NetworkInfo[] allNetworkInfo = manConnect.getAllNetworkInfo();
            String sTemp = "";

            for (NetworkInfo info : allNetworkInfo) {

                // Latches true once any network is available; later unavailable entries cannot
                // reset it.
                if (!isConnected)
                {
                    isConnected = info.isAvailable();
                }
                sTemp = sTemp + info.getTypeName() + " (" + info.getSubtypeName() +")" ;
                sTemp = sTemp + ".IsAvailable(" + info.isAvailable() + ")";
                sTemp = sTemp + ".IsConnected(" + info.isConnected()+ ")";
                sTemp = sTemp + ".Roaming ist " + (info.isRoaming()?"ein\n":"aus\n");
                // The accumulated text is copied after each network, so after the loop it holds
                // the lines for all of them.
                sResult = sTemp;
            }

            // The description is returned only when some network was available; otherwise it is
            // dropped.
            if (isConnected) return sResult;

            sResult = "";

            // The name chosen here is what makes isLanAvailable true when no NetworkInfo reported
            // availability.
            switch (manTelephon.getNetworkType())
            {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    sResult =  "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    sResult = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    sResult =  "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    sResult =  "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    sResult =  "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    sResult =  "UMTS";
                    break;
                // These CDMA-family and unknown types leave the result empty, so isLanAvailable
                // reports false for them.
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    sResult =  "HSPA+";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    sResult =  "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    sResult =  "iDen";
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    break;
            }

        return sResult;
    }

    /**
     * Extracts a numeric status from a server answer: a bracketed "[n]" if present, otherwise the
     * text between the last '>' and the last "</string>". Missing XML markers give 2001 and an
     * empty answer gives 2000. Extracted text that is not a number, or does not fit in an int,
     * gives 0. Example: "<string>8093</string>" gives 8093.
     */
    public static int getIISResponsWert(String sAnswer)
    {
        int iResult = 0;
        // Prüfung - Ist das ergebnis nur eine Datei mit dem Zahlenformat?
        if (sAnswer.length() == 14 || sAnswer.length() == 15)
        {
            // Answers of exactly 14 or 15 characters return 0 before any parsing, whatever they
            // contain.
            return 0;
        }

        if (sAnswer != null && !sAnswer.equals(""))
        {
            // getIISResponsAnswer produces this bracket form for codes 1000..9999, so "[8093]
            // Fehler IIS" yields 8093.
            if (sAnswer.contains("[") && sAnswer.contains("]"))
            {
                sAnswer = sAnswer.substring(
                        sAnswer.indexOf("[") + 1, sAnswer.indexOf("]"));
            }
            else
            {
                int iIndex = sAnswer.lastIndexOf("</string>");

                if (iIndex == -1) return 2001;

                // Cuts at the last closing tag, then keeps what follows the last '>' before it,
                // which is the element's text.
                sAnswer = sAnswer.substring(0, iIndex);
                iIndex = sAnswer.lastIndexOf(">");

                if (iIndex == -1) return 2001;

                sAnswer = sAnswer.substring(iIndex+1);
            }
            try{
                // parseInt rejects anything non-numeric or beyond the int range, and the catch
                // maps both to 0.
                iResult = Integer.parseInt(sAnswer);
                if (sAnswer.length() == 14 || sAnswer.length() == 15)
                {
                    return 0;
                }
            }catch (Exception ex)
                    {
                        iResult = 0;
                    }

            return iResult;
        }

        iResult=2000;

        return iResult;
    }

    /**
     * Turns the service's XML answer into display text: the content of the last string element. A
     * number 1000..9999 is rewritten as "[n] Fehler IIS", which isRespondIO and getIISResponsWert
     * later recognise. Null or empty input gives "keine Antwort", and missing markers give
     * "Antwort unbekannt". Example: "...>8093</string>" becomes "[8093] Fehler IIS", while
     * "...>data</string>" stays "data".
     */
    public static String getIISResponsAnswer(String sAnswer)
    {
        String sResult = "";
        int iIValue = -1;
        if (sAnswer != null && !sAnswer.equals("")) {

            int iIndex = sAnswer.lastIndexOf("</string>");

            if (iIndex == -1) return "Antwort unbekannt";

            sAnswer = sAnswer.substring(0, iIndex);
            iIndex = sAnswer.lastIndexOf(">");

            if (iIndex == -1) return "Antwort unbekannt";

            sAnswer = sAnswer.substring(iIndex+1);

            sResult = sAnswer;

            // Non-numeric content is payload and is returned as it is.
            try{
                iIValue = Integer.parseInt(sAnswer);

                if (iIValue >= 1000 && iIValue <= 9999)
                {
                    sResult = "[" + iIValue + "] Fehler IIS";
                }
                else {
                    sResult = sAnswer;
                }
            }catch (Exception ex)
            {
                iIValue = -1;

            }

            return sResult;
        }
        else
        {
            return "keine Antwort";
        }
    }

    /**
     * Uses the default operation "gfc", the one the downloads use; putIISFileContent asks for
     * "pfc" instead.
     */
    public static String getIISAddress()
    {
        return getIISAddress(true);
    }

    public static String getIISAddress(Boolean bGfc)
    {
        String sAddress = CVars.iisAddress;
        // The WLAN address replaces the main one when the send state is per WLAN. It also does so
        // when it contains a fixed network prefix and a WiFi SSID is present, so that second case
        // needs the WiFi managers cached.
        Boolean bFirmaExists = CVars.iisFirma != null && !CVars.iisFirma.equals("") && CVars.iisFirma.contains("192.168.217.8") && !checkMobilityWIFI().equals("");
        if (CVars.dataSendState == CVars.DataSendStateEnum.perWLAN || bFirmaExists)
        {
            sAddress = CVars.iisFirma;
        }

        if (sAddress != null && sAddress != "")
        {
            final String[] ToRemove = {"http://", "https://", "http", "https", "www.","//"};

            for (String sRemove : ToRemove)
            {
                if (sAddress.contains(sRemove))
                {
                    sAddress = sAddress.replace(sRemove, "");
                }
            }

            // An existing ":62022" is removed first, so the port is never doubled.
            sAddress = "http://" + (sAddress.contains(":62022")?sAddress.replace(":62022", ""):sAddress) + ":62022";

            // The service path is added only if absent, so an address configured with "wws.asmx"
            // keeps its own path.
            if (sAddress.indexOf("wws.asmx") == -1)
            {
                if (!sAddress.endsWith("/"))
                {
                    sAddress = sAddress + "/";
                }
                sAddress = sAddress + "wws.asmx";
            }
        }
        else
        {
            return "";
        }

        // Ensures exactly one slash before the operation name.
        if (!sAddress.endsWith("/"))
        {
            sAddress = sAddress +  "/";
        }

        sAddress = sAddress + (bGfc?"gfc":"pfc");

        return sAddress;
    }

    /**
     * Uploads one file. The six form fields u, p, fo, fn, o and ct are POSTed UTF-8 encoded to the
     * "pfc" address, and the reply passes through getIISResponsAnswer. Every failure comes back as
     * a German message rather than an exception, so callers must inspect the text, for example
     * with isRespondIO. Requires a logged-in CVars.user and a non-empty CVars.iisAddress.
     */
    public static String putIISFileContent(String sUser,String sPwd,String sFolder,String sFileName,String sCompressed,String sFileContent)
    {
        String sResult;

        if (CVars.user == null) { return "Ohne Anmeldung kein Datenversand."; }
        if (CVars.iisAddress.equals("")) {return "Keine IIS-Adresse angegeben.";}

        String iisAddress = getIISAddress(false);

        if (iisAddress != null && iisAddress != "")
        {
            // New policy, which allows everything and disables the main thread violations
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            // The permitAll thread policy lets the blocking request run on the calling thread,
            // including the main thread, without StrictMode raising NetworkOnMainThreadException.
            // The policy stays in force for that thread afterwards.
            StrictMode.setThreadPolicy(policy);
            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(iisAddress);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("u", sUser));
                nameValuePairs.add(new BasicNameValuePair("p", sPwd));
                nameValuePairs.add(new BasicNameValuePair("fo", sFolder));
                nameValuePairs.add(new BasicNameValuePair("fn", sFileName));
                nameValuePairs.add(new BasicNameValuePair("o", sCompressed));
                nameValuePairs.add(new BasicNameValuePair("ct", sFileContent));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Blocks until the server answers or the client fails; each call creates a new
                // client.
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity resEntity = response.getEntity();

                // A response without an entity is reported as no answer from the server.
                if (resEntity != null) {
                    try {

                        String content = EntityUtils.toString(resEntity, "UTF-8");

                           sResult = getIISResponsAnswer(content);

                    } catch (Throwable e) {
                           sResult = "Fehler Throwable : " + e.getMessage();
                     }
                 }else {

                    sResult = "Fehler : Keine Antwort vom Server.";

                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The address is appended so the message shows which endpoint failed.
                sResult = "Fehler Exception : " + e.getMessage()+"\n"+iisAddress;
            }


        }else {
            sResult = "Daten können nicht gesendet werden.\nBitte Einstellungen prüfen.";
        }

        return sResult;
    }

    /**
     * Downloads a named file with the configured credentials, substituting fixed defaults when the
     * user or password is empty. A retry happens once, with folder "NFC", when the reply carries
     * code 8093, the configured folder is empty and the address lacks a fixed network prefix. That
     * second reply is then returned.
     */
    public static String getIISFileContent(String sFilename)
    {
        String sIISAdr = getIISAddress();
        String sIISUser = CVars.iisUser;

        if ((sIISUser == null) ||(sIISUser.equals(""))) sIISUser = "user1";

        String sIISPwd = CVars.iisPwd;

        if ((sIISPwd == null) ||(sIISPwd.equals(""))) sIISPwd = "<IIS_PASSWORD>";

        String sIISFolder = CVars.iisFolder;
        String sContent = getIISFileContent(sIISAdr,sIISUser,sIISPwd, sIISFolder, sFilename);

        // The code has this bracketed form because getIISResponsAnswer rewrites numeric answers as
        // "[n] Fehler IIS".
        if (sContent.contains("[8093]"))
        {
            if (sIISAdr.indexOf("203.0.113") == -1)
            {
                if (sIISFolder.equals("")) {
                    sContent = getIISFileContent(sIISAdr, sIISUser, sIISPwd, "NFC", sFilename);
                }
            }
        }

        return  sContent;
    }


    /**
     * Takes explicit credentials and uses the default "gfc" address.
     */
    public static String getIISFileContent(String sUser,String sPwd,String sFolder,String sFileName)
    {
        return getIISFileContent(getIISAddress(), sUser, sPwd, sFolder, sFileName);
    }

    /**
     * Core download: POSTs u, p, fo, fn and o to sIISAdr and returns the body run through
     * getIISResponsAnswer. It first requires isConnectivityAvailable, which depends on the cached
     * managers. Exceptions turn into "Fehler Exception :" texts, which isRespondIO rejects by
     * their "Fehler " prefix.
     */
    public static String getIISFileContent(String sIISAdr,String sUser,String sPwd,String sFolder,String sFileName)
    {

        String sResult;

        if (sIISAdr.equals("")) return "Keine IIS-Adresse angegeben.";

        if (sIISAdr != null && !sIISAdr.equals(""))
        {
            // Returns at once without opening a connection when neither WiFi nor a mobile network
            // is detected.
            if (!CTools.isConnectivityAvailable()) return "Fehler : Keine Verbindung verfügbar.";

            // New policy, which allows everything and disables the main thread violations
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            // Same StrictMode relaxation as in putIISFileContent, so the request can block the
            // calling thread.
            StrictMode.setThreadPolicy(policy);

            try
            {
                HttpClient httpclient = new DefaultHttpClient();

                HttpPost httppost = new HttpPost(sIISAdr);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("u", sUser));
                nameValuePairs.add(new BasicNameValuePair("p", sPwd));
                nameValuePairs.add(new BasicNameValuePair("fo", sFolder));
                nameValuePairs.add(new BasicNameValuePair("fn", sFileName));
                // Only names ending in ".apk" are requested with "o" set to "1"; all others send
                // "0".
                if (sFileName.endsWith(".apk")) {
                    nameValuePairs.add(new BasicNameValuePair("o", "1"));
                }else{
                    nameValuePairs.add(new BasicNameValuePair("o", "0"));
                }

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response;
                // Connection errors are caught here on their own, so the method can return their
                // message immediately.
                try {
                    response = httpclient.execute(httppost);
                } catch (IOException e) {

                    String sError = e.getMessage();

                    if (sError == null)
                    {
                        sResult = "Fehler Exception : getIISFileContent";
                    }
                    else
                    {
                        // Splits an exception chain like "a: b: c" into one part per line for
                        // display.
                        sError = sError.replace(": ","\n");
                        sResult = "Fehler Exception :\n"
                                + sError;
                    }
                    return sResult;


                }

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    String content = EntityUtils.toString(resEntity, "UTF-8");

                    sResult = getIISResponsAnswer(content);
                }else {
                    sResult = "keine Antwort vom Service.";
                }

            }
            catch (Exception e)
            {
                String sError = e.getMessage();

                if (sError == null)
                {
                    sResult = "Fehler Exception : getIISFileContent";
                }
                else
                {
                    sError = sError.replace(": ","\n");
                    sResult = "Fehler Exception :\n"
                            + sError;
                }

            }
        }else {
            return "Fehler : Daten können nicht gesendet werden.\nBitte Einstellungen prüfen.";
        }

        return sResult;
    }

    /**
     * Non-sync variant, in which an unchanged server stamp stops the download.
     */
    public static Boolean getNewTouren()
    {
        return getNewTouren(false);
    }

    /**
     * Fetches "<FormatedIndex>.tsp" and takes its first line, split at carriage returns, as the
     * plan stamp. Unless bSync is set, a stamp equal to CVars.lastDataRefreshEplan ends the call
     * with false and nothing downloaded. Otherwise "<FormatedIndex>.dia" is fetched, and only a
     * reply passing isRespondIO stores the new stamp and is written to the storage root. Needs a
     * non-null CVars.user and returns false for every failure.
     */
    public static Boolean getNewTouren(Boolean bSync)
    {
        String sContent;

        String sFileName = CVars.user.FormatedIndex()+".tsp";

        sContent = getIISFileContent(sFileName);


        if (sContent != null)
        {
            if(isRespondIO(sContent))
            {
                String aFile[] = sContent.split("\r");

                if (aFile.length > 0)
                {
                    // An empty or unset stored stamp never matches, so the first run always
                    // downloads.
                    if (!bSync && CVars.lastDataRefreshEplan != null && !CVars.lastDataRefreshEplan .equals("") &&
                            CVars.lastDataRefreshEplan.equals(aFile[0])) return false;

                    try
                    {
                        sFileName = CVars.user.FormatedIndex() + ".dia";
                        sContent = getIISFileContent(sFileName);

                        if (isRespondIO(sContent))
                        {

                            // The stamp is stored before the file is written; the method's result
                            // is writeFile's result.
                            CVars.lastDataRefreshEplan = aFile[0];

                            return writeFile("", sFileName, sContent);
                        }
                    }
                    catch (Exception ex)
                    {
                        return false;
                    }


                }

            }
        }
        return false;
    }

    /**
     * Writes content as UTF-8 to PathStamm/file or PathStamm/folder/file, replacing any existing
     * file. Missing folders are created with mkdir, which creates only one level, so PathStamm's
     * parent must already exist. Any Throwable, including one from a null PathStamm, returns
     * false. A failure to close the writer also returns false, while a failure to close the
     * underlying stream is ignored.
     */
    public static Boolean writeFile(String folder, String file,String content) {

        Boolean bReturn = true;
        File path;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            File tmpPath = new File(PathStamm);
            if(!tmpPath.exists())
            {
                tmpPath.mkdir();
            }

                        if (folder.length() == 0)
                        {
                            path = new File(tmpPath.getAbsolutePath(), file);
                        }else {
                            tmpPath = new File(tmpPath.getAbsolutePath(), folder);
                            if(!tmpPath.exists())
                            {
                                tmpPath.mkdir();
                            }
                            path = new File(tmpPath.getAbsolutePath(), file);
                        }

            // Opening the stream truncates an existing file before the new content is written.
            fos = new FileOutputStream(path);
            osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(content);


        }catch (Throwable t) {
            bReturn = false;
        } finally {
            // Closing the writer flushes its buffer and also closes fos. The separate fos close
            // covers the case where the writer was never created.
            if (osw != null){
                try {
                     osw.close();
                } catch (IOException e) {
                     bReturn = false;
                }
            }
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return bReturn;
    }

    /**
     * Tells data from failure text. False results: null, empty, the "error:" texts of
     * getWebRequest and getWebRequestContent, the "Fehler " texts of the IIS calls, and answers
     * starting with "[n]" for n 1000..9999. A bracketed non-number, or a number outside that
     * range, counts as data. Example: "[8093] Fehler IIS" gives false and "[12] x" gives true.
     */
    public static Boolean isRespondIO(String sRespond)
    {
        if (sRespond == null) return false;

        if (sRespond.equals("")) return false;

        if (sRespond.startsWith("error:")) return false;

        if (sRespond.startsWith("Fehler ")) return false;

        // Only a leading bracket is inspected; a code later in the text does not matter.
        if (sRespond.startsWith("["))
        {
           if (sRespond.contains("]"))
           {
               String sCode = sRespond.substring(
                                    sRespond.indexOf("[") + 1, sRespond.indexOf("]"));

               try {
                   int iCode = Integer.parseInt(sCode);

                   if (iCode >= 1000 && iCode <= 9999)

                       return false;
               } catch (Exception ex)
               {
                   return true;
               }
           }
        }
        return true;
    }


    /**
     * Searches CVars.Kunden linearly for the first entry with that idx. No match gives null, and a
     * null list is caught and also gives null.
     */
    static CKunde getKunde(int idxKunde)
    {
        CKunde  pat = null;

        try
        {
            for (CKunde kunde : CVars.Kunden) {

                if (kunde.idx == idxKunde) {
                    pat = kunde;
                    break;
                }
            }

        } catch (Exception e)
        {
            pat = null;
        }

        return pat;
    }

    /**
     * Same search in CVars.MaLstgs. readMitarbeiterLeistungen gives those entries negative idx
     * values, so callers look them up with the negative number.
     */
    static CKunde getMaLstg(int idxKunde)
    {
        CKunde  pat = null;

        try
        {
            for (CKunde kunde : CVars.MaLstgs) {

                if (kunde.idx == idxKunde) {
                    pat = kunde;
                    break;
                }
            }

        } catch (Exception e)
        {
            pat = null;
        }

        return pat;
    }

    /**
     * Loaders resolve their files through this method. After getExternalStorage, PathStamm and
     * PathStammIntern hold the same folder, so the CVars.useTogether switch matters only if they
     * are set apart elsewhere.
     */
    public static String getPathStamm()
    {
        if (CVars.useTogether)
        {
            return PathStamm;
        }
        else
        {
            return PathStammIntern;
        }
    }

    /**
     * Probes external storage. Mounted storage makes both flags true and points PathStamm and
     * PathStammIntern at its "ATS" folder, creating the folder if needed. Read-only or any other
     * state clears PathStamm, PathDaten and PathPhotos but leaves PathStammIntern as it was.
     */
    public static void getExternalStorage()
    {
        // do we have external storage availible for read/write?
        String state ;
        File extStorage;
        File extPath ;
        state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            ExternalStorageAvailable = true;
            ExternalStorageWriteable = true;

            extStorage = Environment.getExternalStorageDirectory();

            extPath = new File(extStorage.getAbsolutePath()+"/ATS");

            // mkdir's result is not checked; the exists test afterwards covers both a new and an
            // existing folder. If neither holds, the paths keep their previous values.
            extPath.mkdir();

            if (extPath .exists())
            {
                PathStamm = extPath.getAbsolutePath();
                PathStammIntern = extPath.getAbsolutePath();
            }


        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // read only
            ExternalStorageAvailable = true;
            ExternalStorageWriteable = false;
            PathDaten = null;
            PathPhotos = null;
            PathStamm = null;
        }
        else
        {
            // something else is wrong. it may be one of many other states, but all we need
            //  to know is we can neither read nor write
            ExternalStorageAvailable = false ;
            ExternalStorageWriteable = false;
            PathDaten = null;
            PathPhotos = null;
            PathStamm = null;
        }
    }

    /**
     * Lazy initialisation: storage is probed only while PathDaten is null, and the field is tested
     * again afterwards.
     */
    public static Boolean ExistsDataPath()
    {
        Boolean bResult = (PathDaten == null)? false:true;

        if (bResult) return true;

        getExternalStorage();

        bResult = (PathDaten == null)? false:true;

        return bResult;
    }

    /**
     * Same lazy check for PathStamm. On mounted storage where the folder can be created, this
     * becomes true after the probe.
     */
    public static Boolean ExistsStammPath()
    {
        Boolean bResult = (PathStamm == null)? false:true;

        if (bResult) return true;

        getExternalStorage();

        bResult = (PathStamm == null)? false:true;

        return bResult;
    }

    public static String getWebRequest(String sURL)
    {
        DefaultHttpClient   httpclient ;


        String result;
        HttpResponse response = null;
        HttpEntity entity = null;

        try
        {

            httpclient = new DefaultHttpClient();
            HttpGet httpRequest =  new HttpGet(sURL);

            try{

            response = httpclient.execute (httpRequest);

            } catch (Exception e) {
            // Only the part before the last slash is reported, dropping the file name.
            int li = sURL.lastIndexOf("/");

               result = sURL.substring(0,li);

               result = "error:keine Verbindung zu " + result;

               return result;
        }

        entity = response.getEntity();

        if (entity != null)
        {
            result= EntityUtils.toString(entity,"UTF-8");
        }else{
            result= null;
        }
        }catch (Exception e)
        {
            result = "error:"+e.getMessage();
        }
        return result;

    }

    /**
     * Same as getWebRequest, except that a response without an entity does not come back as null.
     * EntityUtils.toString rejects a null entity, and the outer catch turns that into an "error:"
     * text.
     */
    public static String getWebRequestContent(String sURL) {
        String sResult;

        DefaultHttpClient httpclient = null;
        HttpGet getrequest;
        HttpEntity resEntity = null;

        HttpResponse response = null;


        try {
            httpclient = new DefaultHttpClient();
            getrequest = new HttpGet(sURL);

            try
            {
                response = httpclient.execute(getrequest);
            }
            catch (Exception e)
            {
                int li = sURL.lastIndexOf("/");
                sResult = sURL.substring(0,li);
                sResult = "error:keine Verbindung zu " + sResult;
                return sResult;
            }



            resEntity = response.getEntity();
            sResult = EntityUtils.toString(resEntity, "UTF-8");
        } catch (Exception e) {
            sResult = "error:"+e.getMessage();
        }
        return sResult;
    }

    /**
     * Generates a 32 digit Guid
     * @return returns GUID string with dash (-) characters
     */
    static String newGUID()
    {
        // Builds the 36 characters one position at a time. Dashes go at 8, 13, 18 and 23, the
        // digit '4' at 14 in the place of a version-4 UUID, and a random hex digit from
        // java.util.Random everywhere else. Example: "3f2a9c1e-07b4-4d6e-a1f0-9b8c7d6e5f4a".
        final String h = "0123456789abcdef";
        String guidStr="";
        Random r = new Random();
        int index;

        for (int n = 0; n < 36; n++)
        {


            switch (n)
            {
                case 8:
                case 13:
                case 18:
                case 23:

                    guidStr = guidStr + "-";
                    break;
                case 14:
                    guidStr = guidStr + '4';
                    break;
                default:
                    index = r.nextInt(16);
                    guidStr = guidStr + h.substring(index,index + 1);
            }

        }

        return guidStr;
    }


    /**
     * When vDir is empty, vFile is resolved in the storage root from getPathStamm; otherwise vDir
     * is taken as a full directory path. Returns true when the file existed and delete was
     * invoked, without reading File.delete's own boolean result. A null root or directory is
     * caught and gives false.
     */
    public static Boolean deleteFile(String vDir,String vFile)
    {
        Boolean bReturn=false;

        try
        {
            File toDelete;

            if (vDir.length() == 0) {

                File tmpPath = new File(getPathStamm());

                 toDelete  = new File(tmpPath.getAbsolutePath()+"/"+vFile);
            }else {
                 toDelete = new File(vDir, vFile);
            }

            if(toDelete.exists())
            {
                try
                {
                    toDelete.delete();
                    bReturn=true;

                } catch (Exception e) {

                    bReturn=false;
                }
            }
        }catch (Exception ex) {

            bReturn = false;
        }
        return bReturn;
    }


    /**
     * Uses the same path resolution as deleteFile; any exception, such as one from a null root
     * path, gives false.
     */
    public static Boolean existsFile(String vDir,String vFile)
    {
        Boolean bReturn=false;

        try
        {
            File toCheck;

            if (vDir.length() == 0)
            {

                File tmpPath = new File(getPathStamm());

                toCheck  = new File(tmpPath.getAbsolutePath()+"/"+vFile);
            }else {
                toCheck = new File(vDir, vFile);
            }

            bReturn = toCheck.exists();

        }catch (Exception ex) {

            bReturn = false;
        }
        return bReturn;
    }

    // Lese Inhalt einer Textdatei
    public static String readFile(String folder, String file)
    {
        // Reads the file as UTF-8 and joins its lines with 'þ', so line endings vanish and callers
        // split on 'þ' again. An empty folder means file is used as given, not relative to the
        // storage root. Errors are logged, and the text read so far is returned, so a missing file
        // yields "". Text with no ':', ';' or '|', over 12 characters and from a name without
        // ".ini" is decoded with mode 2.
        String stResponse = "";

        Log.d("WD", "Lese Datei : " + folder + "/" + file + " ...");

        StringBuilder savedString = new StringBuilder();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        String line = "";

        try
        {
            File readGpsFile;
            if (folder.length() == 0)
            {
                readGpsFile = new File(file);
            }
            else
            {
                readGpsFile = new File(folder, file);
            }

            try {
                fis = new FileInputStream(readGpsFile);
            }
            catch (FileNotFoundException ex) {
                Log.e("WD", "Variablen.readFile()", ex);
            }
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            while( (line = br.readLine()) != null ) {

                if (savedString.length() > 0) {
                    // The separator goes only between lines, so single-line content contains no
                    // 'þ'. The loaders use that absence, together with no CRLF, to spot encrypted
                    // files.
                    savedString.append("þ");
                }

                savedString.append(line);
            }
        }
        catch( Throwable e )
        {
            Log.e("WD", "Variablen.readFile()", e);
        }
        finally
        {
            if (br != null) {
                try {
                    br.close(); //stops reading the file
                }
                catch (IOException ex){
                    Log.e("WD", "Variablen.readFile().br.close()", ex);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                }
                catch (IOException ex){
                    Log.e("WD", "Variablen.readFile().isr.Close()", ex);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException ex){
                    Log.e("WD", "Variablen.readFile().fis.Close()", ex);
                }
            }
        }
        stResponse = savedString.toString();
        // Row files contain ';' and ".ini" files are excluded, so only a single blob without those
        // characters is decrypted here. mandant.ini therefore skips this step, and
        // readMandantenName decodes it with mode 5 itself.
        if ((!stResponse.contains(":")) && (!stResponse.contains(";")) && (!stResponse.contains("|")) && (stResponse.length() > 12) && (!(file.contains(".ini"))))
        {
            stResponse = stResponse.trim();
            // The BOM is removed before decoding so it does not reach the decryption.
            stResponse = CTools.decode(entferneUTF8BOM(stResponse), 2);
        }

        return stResponse;
    }

    /**
     * Removes one leading U+FEFF, which Java's UTF-8 reader passes through as a character; any
     * other text is returned unchanged.
     */
    public static String entferneUTF8BOM(String s) {
        if (s.startsWith(UTF8_BOM)) {
            s = s.substring(1);
        }
        return s;
    }

             // 0 = Geburtstag ist heute
             // 1 = Geburtstag liegt bis zu 5 Tage vor oder nach heute
             // -1 = sonst, -2 = ungültiges Datum

    static int getDaysBirthDay(String sBirthday)
    {
        // Expects "dd.MM.yyyy". The offset of 30 is added to both today's day and the birthday's
        // day, so comparisons between them are unchanged. In the same month, a birthday on today's
        // day returns 0, and one up to 5 days before or after returns 1. Example on the 12th: a
        // birthday on the 15th gives 45 against 42, inside 37..47, so 1; one on the 20th gives 50,
        // so -1.
        int iGebTag =-2;
        int iDayMore=30;

        if (sBirthday.length() != 10){ return iGebTag; }

        String sDyear = actualYear();

        // The year is replaced by the current one; only day and month are read afterwards.
        sBirthday = sBirthday.replace(sBirthday.substring(6), sDyear);

        int iHeute = Integer.parseInt(actualDay()) + iDayMore;
        iGebTag    = Integer.parseInt(sBirthday.substring(0, 2)) + iDayMore;
        int iMonat = Integer.parseInt(actualMonth());
        int iGebMonat = Integer.parseInt(sBirthday.substring(3, 5));
        int iHeuteMinus5 = iHeute - 5;
        int iHeutePlus5 = iHeute + 5;


        if (iGebMonat == iMonat)
        {
            if (iGebTag == iHeute) {
                return 0;
            }
            // Birthday ist im gleichen Monat
            if ((iGebTag >= iHeuteMinus5 && iGebTag < iHeute) || (iGebTag >= iHeute && iGebTag <= iHeutePlus5))
            {
                return 1;
            }
        }else{
            if (iGebMonat + 1 == iMonat)
            {
                if ((iGebTag + 5) <= iHeute && iGebTag >= iHeuteMinus5)
                {
                    return 1;
                }
            }
        }

        return -1;
    }

    /**
     * Walks the dot-separated parts from the end and rebuilds them in reverse order, putting "20"
     * before the third part from the end; the first part is never used. Example "x.24.03.05" gives
     * "05", then "05.03", then "05.03.2024". A string without a dot gives "".
     */
    static String getVersionFormStamp(String sDdateTime)
    {
        int iCnt = 0;

        String sReturn = "";
        int iIndex = 0;

        iCnt = 0;
        while (!(sDdateTime.lastIndexOf(".") == -1))
        {
            iCnt++;
            iIndex = sDdateTime.lastIndexOf(".");
            if (sReturn.equals(""))
            {
                sReturn = sDdateTime.substring(iIndex+1);
            }
            else
            {
                if (iCnt==3)
                {
                    sReturn = sReturn + ".20" + sDdateTime.substring(iIndex+1);

                }
                else
                {
                    sReturn = sReturn + "." + sDdateTime.substring(iIndex+1);
                }
            }

            sDdateTime = sDdateTime.substring(0, iIndex);
        }


        return sReturn;
    }

    /**
     * Returns the number after the last dot, or 0 when there is no dot or that part is not
     * numeric; "x.24.03.05" gives 5. sReturn still refers to the "" literal on the first pass, so
     * the loop always stops there.
     */
    static int getDayFormStamp(String sDdateTime)
    {
        int i = 0;
        int iCnt = 0;

        String sReturn = "";
        int iIndex = 0;

        iCnt = 0;
        while (!(sDdateTime.lastIndexOf(".") == -1))
        {
            iCnt++;
            iIndex = sDdateTime.lastIndexOf(".");
            if (sReturn == "")
            {
                iIndex++;
                sReturn = sDdateTime.substring(iIndex);
                break;
            }

            sDdateTime = sDdateTime.substring(0, iIndex);
        }

        try{
            i  	  	= Integer.parseInt(sReturn);
        }catch (Exception ex)
        {
            i = 0;
        }

        return i;
    }

    /**
     * Returns the second number from the end: for "x.24.03.05" the first pass keeps "05", the
     * second keeps "03" and stops, giving 3. With a single dot the last part is returned, and no
     * dot or a non-number gives 0.
     */
    static int getMonthFormStamp(String sDdateTime)
    {
        int i = 0;
        int iCnt = 0;

        String sReturn = "";
        int iIndex = 0;

        iCnt = 0;
        while (!(sDdateTime.lastIndexOf(".") == -1))
        {
            iCnt++;
            iIndex = sDdateTime.lastIndexOf(".");
            if (sReturn.equals(""))
            {
                sReturn = sDdateTime.substring(iIndex+1);
            }
            else
            {
                if (iCnt==2)
                {
                    iIndex++;
                    sReturn = sDdateTime.substring(iIndex);
                    break;
                }
                else
                {
                    sReturn = sDdateTime.substring(iIndex+1);
                }
            }

            sDdateTime = sDdateTime.substring(0, iIndex);
        }

        try{
            i  	  	= Integer.parseInt(sReturn);
        }catch (Exception ex)
        {
            i = 0;
        }

        return i;
    }

    /**
     * Returns the third number from the end with "20" in front: "x.24.03.05" passes "05" and "03",
     * then gives 2024. With fewer than three dots the "20" is never added and the leftmost part
     * visited is returned, so "24.03.05" gives 3.
     */
    static int getYearFormStamp(String sDdateTime)
    {
        int i = 0;
        int iCnt = 0;

        String sReturn = "";
        int iIndex = 0;

        iCnt = 0;
        while (!(sDdateTime.lastIndexOf(".") == -1))
        {
            iCnt++;
            iIndex = sDdateTime.lastIndexOf(".");
            if (sReturn.equals(""))
            {
                sReturn = sDdateTime.substring(iIndex + 1);
            }
            else
            {
                if (iCnt == 3)
                {
                    iIndex++;
                    sReturn = "20" + sDdateTime.substring(iIndex);
                    break;
                }
                else
                {
                    sReturn = sDdateTime.substring(iIndex + 1);
                }
            }

            sDdateTime = sDdateTime.substring(0, iIndex);
        }

        try{
            i  	  	= Integer.parseInt(sReturn);
        }catch (Exception ex)
        {
            i = 0;
        }

        return i;
    }

    static String getFuehrendeNull(int iIndex,int iLength, String sNull)
    {
        // Left-pads the decimal form of iIndex with sNull until it reaches iLength; sNull becomes
        // "0" when null or empty. Longer numbers are not cut. Example: (7, 4, "0") gives "0007",
        // which is how readTouren builds its four-digit file name.
        String  sReturn = iIndex + "";
        //      Füllt den index mit führenden Nullen OHNE Strings
        if (sNull == null) sNull = "";
        if (sNull == "")
        {
            sNull = "0";
        }

        while(sReturn.length() < iLength)
        {
            sReturn = sNull + sReturn;
        }

        return sReturn;
    }


    static String getAlter(String sDate)
    {
        // Returns the age in years for "dd.MM.yyyy" as text, or "" for other lengths. This year's
        // birthday and today are both set to midnight. A birthday at most 5 days ahead already
        // counts the new age; further ahead gives one less, and on or after the birthday gives the
        // plain year difference. Example on 10.06.2024: born 13.06.1980 gives "44", born
        // 20.06.1980 gives "43".
        String sAlter = "";
        Long lMillis=0l;
        int iJahrAlt = 0;
        int iTagDiff = 0;


        Calendar  cd1;
        Calendar  cd2;

        if (sDate.length() != 10){ return sAlter; }

        iJahrAlt 	= Integer.parseInt(sDate.substring(6));

        String sDyear = actualYear();

        int iJahrNow = Integer.parseInt(sDyear);

        int iMonat 	=  Integer.parseInt(sDate.substring(3, 5));
        int iTag 	=  Integer.parseInt(sDate.substring(0, 2));

        cd1 = Calendar.getInstance();
        cd1.set(Calendar.DATE, iTag);
        cd1.set(Calendar.MONTH, iMonat - 1);
        cd1.set(Calendar.YEAR, iJahrNow);
        cd1.set(Calendar.HOUR_OF_DAY, 0);
        cd1.set(Calendar.MINUTE, 0);
        cd1.set(Calendar.SECOND, 0);

        cd2 = Calendar.getInstance();

        cd2.set(Calendar.DATE, cd2.get(Calendar.DATE));
        cd2.set(Calendar.MONTH, cd2.get(Calendar.MONTH));
        cd2.set(Calendar.YEAR,  cd2.get(Calendar.YEAR));
        // Clearing hour, minute and second lets both calendars be compared by whole days.
        cd2.set(Calendar.HOUR_OF_DAY, 0);
        cd2.set(Calendar.MINUTE, 0);
        cd2.set(Calendar.SECOND, 0);


        if (cd1.after(cd2)) {
            lMillis = cd1.getTimeInMillis() - cd2.getTimeInMillis();

            // toDays truncates, so a difference just short of a full day counts as the lower
            // number.
            lMillis = TimeUnit.MILLISECONDS.toDays(lMillis);

            iTagDiff = Integer.parseInt("" +lMillis);

            if (iTagDiff <= 5)
            {
                sAlter = "" + (iJahrNow - iJahrAlt);

                return sAlter;
            }

            // Geburtstag liegt in diesem Jahr noch mehr als 5 Tage in der Zukunft
            sAlter = "" + (iJahrNow - iJahrAlt - 1);

            return sAlter;
        }

        iJahrNow = iJahrNow - iJahrAlt;

        sAlter = "" + iJahrNow;

        return sAlter;
    }

    static int getDaysBeetweenBirthDayAndToday(String sDate)
    {
        // Returns signed days from today to this year's birthday for "dd.MM.yyyy". The count is
        // positive when the birthday is still ahead, negative when it has passed and 0 on the day;
        // input of another length gives -2000. Example on 10.06: a birthday on 05.06 gives -5, one
        // on 12.06 gives 2.
        int iTagDiff = 0;

        Long lMillis=0l;

        Calendar  cd1;
        Calendar  cd2;

        if (sDate.length() != 10){ return -2000; }

        int iCurrentYear = Integer.parseInt(actualYear());
        int iMonat 	=  Integer.parseInt(sDate.substring(3, 5));
        int iTag 	=  Integer.parseInt(sDate.substring(0, 2));

        cd1 = Calendar.getInstance();
        cd1.set(Calendar.DATE, iTag);
        cd1.set(Calendar.MONTH, iMonat - 1);
        cd1.set(Calendar.YEAR, iCurrentYear);
        cd1.set(Calendar.HOUR_OF_DAY, 0);
        cd1.set(Calendar.MINUTE, 0);
        cd1.set(Calendar.SECOND, 0);

        cd2 = Calendar.getInstance();

        cd2.set(Calendar.DATE,  cd2.get(Calendar.DATE));
        cd2.set(Calendar.MONTH, cd2.get(Calendar.MONTH));
        cd2.set(Calendar.YEAR,  cd2.get(Calendar.YEAR));
        cd2.set(Calendar.HOUR_OF_DAY, 0);
        cd2.set(Calendar.MINUTE, 0);
        cd2.set(Calendar.SECOND, 0);

        if (cd2.after(cd1))
        {
            lMillis = cd2.getTimeInMillis() - cd1.getTimeInMillis();

            // Passed birthdays are negated, so the sign tells the direction.
            lMillis = (TimeUnit.MILLISECONDS.toDays(lMillis) * -1l);

            iTagDiff = Integer.parseInt("" + lMillis);

            return iTagDiff;
        }else{
            lMillis = cd1.getTimeInMillis() - cd2.getTimeInMillis();

            lMillis = (TimeUnit.MILLISECONDS.toDays(lMillis));

            iTagDiff = Integer.parseInt("" + lMillis);

            return iTagDiff;
        }

    }


    static String actualDateTime()
    {
        String sReturn = "";

        // The java.sql.Date is formatted through its milliseconds, so the time of day appears in
        // the output.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    /**
     * This is the "dd.MM.yyyy" form that isDateOrHigher, readTouren and the work item date checks
     * compare against.
     */
    static String actualDate()
    {
        String sReturn;

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    static String actualDateAddDays(int iDaysPlus)
    {
        // iDaysPlus is widened to long before the multiply, so large day counts do not overflow
        // int, and a negative count moves back. Each day counts as exactly 24 hours.
        int iMiliSecInDay = 60 * 60 * 24 * 1000;
        long lTimeStamp = System.currentTimeMillis()+((long) iDaysPlus * iMiliSecInDay);

        String sReturn;

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(lTimeStamp));

        return sReturn;
    }

    static String actualDay()
    {
        String sReturn;

        // Two digits with a leading zero, parsed as an int by getDaysBirthDay.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    static String actualMonth()
    {
        String sReturn;

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    static String actualYear()
    {
        String sReturn;

        // Four-digit year, used by getAlter, getDaysBirthDay and getDaysBeetweenBirthDayAndToday.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    static String actualDayAndMonth()
    {
        String sReturn;

        // Includes the trailing dot, as in "05.03.".
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    static String actualTime()
    {
        String sReturn = "";

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }

    static String actualTimeHundredSecond()
    {
        // "sss" pads the seconds to three digits, as in "14:05:007", and substring(8) keeps only
        // the last character, the ones digit of the current second.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:sss", java.util.Locale.getDefault());

        String sReturn = sdf.format(new Date(System.currentTimeMillis())).substring(8);

        return sReturn;
    }

    static String actualTimeStamp()
    {
        String sReturn = "";

        // Fourteen digits, in the same pattern getDate parses back.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault());

        sReturn = sdf.format(new Date(System.currentTimeMillis()));

        return sReturn;
    }



    static Date getDate(String sDate)
    {
        try
        {
            // Parses yyyyMMddHHmmss in the default time zone. Any failure falls back to the fixed
            // stamp for 01.01.1900 00:00:00, which always parses, so the recursion ends after one
            // step.
            return new Date(new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault()).parse(sDate).getTime());
        }
        catch (Exception e) {

            return getDate("19000101000000");
        }
    }

    /**
     * Both arguments must be "dd.MM.yyyy"; other lengths give false. Year, then month, then day
     * are compared, and the result is true when sDate1 is on or after sDate2. "05.03.2024" against
     * "04.03.2024" is true, and equal dates are true as well.
     */
    static Boolean isDateOrHigher(String sDate1, String sDate2)
        {

            if (sDate1.length() != 10 || sDate2.length() !=  10) return false;



            int iTag1 = Integer.parseInt(sDate1.substring(0, 2));
            int iMonat1 = Integer.parseInt(sDate1.substring(3, 5));
            int iJahr1 = Integer.parseInt(sDate1.substring(6));

            int iTag2 = Integer.parseInt(sDate2.substring(0, 2));
            int iMonat2 = Integer.parseInt(sDate2.substring(3, 5));
            int iJahr2 = Integer.parseInt(sDate2.substring(6));

            if (iJahr1 > iJahr2) return true;
            if (iJahr1 < iJahr2) return false;
            if (iJahr2 == iJahr1) {
                if (iMonat1 > iMonat2) return true;
                if (iMonat1 < iMonat2) return false;
                if (iMonat2 == iMonat1) {
                    if (iTag1 > iTag2) return true;
                    if (iTag1 < iTag2) return false;
                    if (iTag2 == iTag1) return true;
                }
            }


            return false;
    }

    /**
     * True only when every listed permission is granted. A null context, a null array or no
     * permissions at all skip the check and give true.
     */
    public static boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads WinDIA-NFC.ini from PathStamm, not from getPathStamm, into CVars. Lines are key=value,
     * and a value ends at the next '='. Settings and refresh stamps are copied by key prefix,
     * while "wi:" lines rebuild the open work items in the layout writeSetsToIni produces.
     */
    public static void readIni()
    {
        String aFile[];
        String aLine[];
        Integer iCntVar=0;
        CWorkItem wi = null;
        String sHeute = actualDate();

        File tmpPath = new File(PathStamm);
        File iniFile = new File(tmpPath.getAbsolutePath() + "/WinDIA-NFC.ini");

        // Cleared before the existence check, so without the file no stale address remains and
        // putIISFileContent reports that no address is set.
        CVars.iisAddress = "";

        if (!(iniFile.exists() && iniFile.isFile())) return;

        aFile = CTools.readFile(iniFile.getParent(), iniFile.getName()).split("þ");

        for(int i=0; i < aFile.length; i++){
            if (aFile[i].contains("="))
            {
                aLine = aFile[i].split("=");

                // LastUser clears CVars.user and selects the CVars.Users entry whose index equals
                // the stored value, so readMitarbeiter must have run first for a user to be found.
                if (aFile[i].startsWith("LastUser"))
                {
                    CVars.user = null;

                    CVars.LastUser  =  aLine[1];

                    if (aLine.length > 1 && CVars.Users != null) {

                        for (final CMitarbeiter user : CVars.Users) {
                            if (user.index.equals(aLine[1])) {
                                CVars.user = user;


                                CVars.user.index = user.index;
                                CVars.user.name = user.name;
                                CVars.user.namekomplett = user.namekomplett;
                                CVars.user.tel1 = user.tel1;
                                CVars.user.tel2 = user.tel2;
                                CVars.user.strasse = user.strasse;
                                CVars.user.plzort = user.plzort;
                                CVars.user.nummer = user.nummer;
                                CVars.user.pwd = user.pwd;

                                break;
                            }
                        }
                    }
                } else {
                    // Prefixes are tested in order, so a key that starts with another key's full
                    // name must come first: lastDataRefreshPatiVer, PatiDia and PatiBem before
                    // lastDataRefreshPati, and IISAddressWlan before IISAddress. The Use* flags
                    // become true only for the value "1"; any other or missing value sets them
                    // false.
                    if (aFile[i].startsWith("lastDataRefreshLstgs"))   {  if (aLine.length > 1) {CVars.lastDataRefreshLstgs = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshMAs"))   {  if (aLine.length > 1) {CVars.lastDataRefreshMAs = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshPatiVer"))   {  if (aLine.length > 1){CVars.lastDataRefreshPatiVer = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshPatiDia"))   {  if (aLine.length > 1){CVars.lastDataRefreshPatiDia = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshPatiBem"))   {  if (aLine.length > 1){CVars.lastDataRefreshPatiBem = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshPati"))   {  if (aLine.length > 1){CVars.lastDataRefreshPati = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshGebKats"))   {  if (aLine.length > 1){CVars.lastDataRefreshGebKats = aLine[1];}}
                    else if (aFile[i].startsWith("lastDataRefreshUpdate"))   {  if (aLine.length > 1){CVars.lastDataRefreshUpdate =  aLine[1];}}
                    else if (aFile[i].startsWith("UseTogether"))   {  CVars.useTogether =  aLine.length > 1 && aLine[1].equals("1");}
                    else if (aFile[i].startsWith("UseLstgWahl"))   {  CVars.useLstgWahl =  aLine.length > 1 && aLine[1].equals("1");}
                    else if (aFile[i].startsWith("UseOnlyNFC"))   {  CVars.useOnlyNFC =  aLine.length > 1 && aLine[1].equals("1");}
                    else if (aFile[i].startsWith("UseOnlyAsTimeStamp"))   {  CVars.useOnlyAsTimeStamp =  aLine.length > 1 && aLine[1].equals("1");}
                    else if (aFile[i].startsWith("IISAddressWlan"))   {  if (aLine.length > 1){CVars.iisFirma =  aLine[1];}}
                    else if (aFile[i].startsWith("IISAddress"))   {  if (aLine.length > 1){  CVars.iisAddress = aLine[1]; }}
                    else if (aFile[i].startsWith("IISFolder"))   {  if (aLine.length > 1){  CVars.iisFolder = aLine[1]; }}
                    else if (aFile[i].startsWith("CryptCode"))
                    {
                        // CryptCode is stored encrypted with the fixed-key scheme and decrypted
                        // here with mode 5; the result then feeds decode mode 2.
                        if (aLine.length > 1){  CVars.sCryptCode = decode(aLine[1], 5); }
                    }
                    else if (aFile[i].startsWith("Port"))   {  if (aLine.length > 1){  CVars.iisPort = aLine[1]; }}
                    else if (aFile[i].startsWith("wi:") && aLine.length > 1)
                    {
                        // A "wi:MitarbeiterIdx" line starts a new work item, so writeSetsToIni
                        // writes it first for each item. A key suffix such as ":0" sits left of
                        // '=' and is ignored, because only prefixes are tested.
                        if (aFile[i].startsWith("wi:MitarbeiterIdx"))
                        {
                            // The list is replaced only while no item of this file has been
                            // collected yet, so a file without work items leaves CVars.workItems
                            // as it was.
                            if (iCntVar == 0) { CVars.workItems = new Vector<CWorkItem>();}
                            // The line position i is passed to the constructor.
                            wi = new CWorkItem(i);
                            wi.MitarbeiterIdx = aLine[1];
                        }
                        if (aFile[i].startsWith("wi:MitarbeiterName")) { wi.MitarbeiterName = aLine[1];}
                        if (aFile[i].startsWith("wi:KundeIdx")) { wi.KundeIdx = aLine[1];}
                        if (aFile[i].startsWith("wi:KundeDsGUID")) { wi.KundeDsGUID = aLine[1];}
                        if (aFile[i].startsWith("wi:EpDsGUID")) { wi.EpGUID = aLine[1];}
                        if (aFile[i].startsWith("wi:KundeName")) { wi.KundeName = aLine[1];}
                        if (aFile[i].startsWith("wi:Index")) { wi.Index = aLine[1];}
                        if (aFile[i].startsWith("wi:Info")) { wi.Info = aLine[1];}
                        if (aFile[i].startsWith("wi:Datum")) { wi.Datum = aLine[1];}
                        if (aFile[i].startsWith("wi:Start")) { wi.Start = aLine[1];}
                        if (aFile[i].startsWith("wi:Gesendet")) { if (Integer.parseInt(aLine[1]) == 1) {  wi.gesendet = true; }}
                        // A Lstg value has the form number:name:catalog:mark. When the catalog
                        // already knows the number, that entry is used and the stored texts are
                        // ignored. Malformed entries are dropped silently.
                        if (aFile[i].startsWith("wi:Lstg"))
                        {
                            aLine = aLine[1].split(":");
                            // Nummer:Bezeichnung:Katnr:Kennzeichen
                            if (aLine.length >= 2)
                            {
                                try
                                {
                                    CGebKatLeistung lstg = new CGebKatLeistung(Integer.parseInt(aLine[0]));

                                    lstg.lstgID = "" + aLine[0];

                                    Boolean bLeistungExists =false;
                                    try {
                                        CGebKatLeistung lLstg = CVars.getLeistung(lstg.lstgID);

                                        if (lLstg != null && lLstg.bezeichnung != null) {
                                            lstg = lLstg;
                                            bLeistungExists = true;
                                        }
                                    }
                                    catch (Exception ex) {
                                    }
                                    if (!bLeistungExists) {
                                        lstg.bezeichnung = aLine[1];
                                        if (aLine.length >= 4) {
                                            lstg.katalognr = aLine[2];
                                            lstg.kennzeichen = aLine[3];
                                        }
                                    }

                                    wi.lstgs.add(lstg);
                                }
                                catch (Exception ex)
                                {

                                }
                            }
                        }
                        if (aFile[i].startsWith("wi:UsedNFCzumStarten")) { if (Integer.parseInt(aLine[1]) == 1) {  wi.usedNFCzumStarten = true; }}
                        if (aFile[i].startsWith("wi:UsedNFCzumBeenden")) { if (Integer.parseInt(aLine[1]) == 1) {  wi.usedNFCzumBeenden = true; }}
                        if (aFile[i].startsWith("wi:IdxTour")) { if (Integer.parseInt(aLine[1]) > 0) {  wi.idxTour = Long.parseLong(aLine[1]); }}
                        // Status 1 marks the item as changed and also sets
                        // CVars.restartServiceBaseData.
                        if (aFile[i].startsWith("wi:Status"))
                        {
                            if (Integer.parseInt(aLine[1]) == 1) {


                                wi.changed      = true;
                                CVars.restartServiceBaseData = true;
                            }
                        }
                        // Ende closes the item, which is kept only if not yet sent or dated today;
                        // sent items from earlier days drop out on the next load.
                        if (aFile[i].startsWith("wi:Ende"))
                        {
                            wi.Ende = aLine[1];

                            if (!wi.gesendet ||  wi.Datum.equals(sHeute) )
                            {
                                CVars.workItems.add(wi);
                                iCntVar++;
                            }
                        }
                    }
                }

            }

        }


    }

    /**
     * Serialises the settings, refresh stamps and work items into WinDIA-NFC.ini in the key=value
     * layout readIni parses, overwriting the previous file through writeFile. CryptCode is
     * encrypted with the same fixed keys readIni uses to decrypt it.
     */
    public static void writeSetsToIni()
        {
            ClCryptCrossPlattform cpubkey = null;
            try {
                cpubkey = new ClCryptCrossPlattform("<MANDANT_KEY>", "<CRYPT_KEY>");
            } catch (Exception e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();

            if (CVars.user !=null)
            {
                builder.append("LastUser="+CVars.user.index);
                builder.append('\n');
            }
            else
            {
                builder.append("LastUser=-1");
                builder.append('\n');
            }


            builder.append("IISAddress="+CVars.iisAddress);
            builder.append('\n');

            builder.append("IISAddressWlan="+CVars.iisFirma);
            builder.append('\n');

            builder.append("IISFolder="+CVars.iisFolder);
            builder.append('\n');

            builder.append("CryptCode="+cpubkey.Verschlüsseln(CVars.sCryptCode));
            builder.append('\n');

            builder.append("Port="+CVars.iisPort);
            builder.append('\n');

            if (CVars.useTogether)
            {
                builder.append("UseTogether=1");
                builder.append('\n');
            }
            else
            {
                builder.append("UseTogether=0");
                builder.append('\n');
            }

            if (CVars.useLstgWahl)
            {
                builder.append("UseLstgWahl=1");
                builder.append('\n');
            }
            else
            {
                builder.append("UseLstgWahl=0");
                builder.append('\n');
            }

            if (CVars.useOnlyNFC)
            {
                builder.append("UseOnlyNFC=1");
                builder.append('\n');
            }
            else
            {
                builder.append("UseOnlyNFC=0");
                builder.append('\n');
            }

            if (CVars.useOnlyAsTimeStamp)
            {
                builder.append("UseOnlyAsTimeStamp=1");
                builder.append('\n');
            }
            else
            {
                builder.append("UseOnlyAsTimeStamp=0");
                builder.append('\n');
            }

            builder.append("Working="+CVars.working);
            builder.append('\n');

            builder.append("lastDataRefreshLstgs="+CVars.lastDataRefreshLstgs);
            builder.append('\n');

            builder.append("lastDataRefreshMAs="+CVars.lastDataRefreshMAs);
            builder.append('\n');

            builder.append("lastDataRefreshPati="+CVars.lastDataRefreshPati);
            builder.append('\n');

            builder.append("lastDataRefreshPatiBem="+CVars.lastDataRefreshPatiBem);
            builder.append('\n');

            builder.append("lastDataRefreshPatiDia="+CVars.lastDataRefreshPatiDia);
            builder.append('\n');

            builder.append("lastDataRefreshPatiVer="+CVars.lastDataRefreshPatiVer);
            builder.append('\n');

            builder.append("lastDataRefreshGebKats="+CVars.lastDataRefreshGebKats);
            builder.append('\n');

            builder.append("lastDataRefreshUpdate="+CVars.lastDataRefreshUpdate);
            builder.append('\n');

            builder.append("lastDataRefreshMandant="+CVars.lastDataRefreshMandant);
            builder.append('\n');

            // Each written item gets the running number i as its key suffix, counting only items
            // actually written.
            if (CVars.workItems != null && CVars.workItems.size() > 0)
            {
                int i = 0;
                Boolean bToday = false;
                String sToday = actualDate();

                for (CWorkItem item : CVars.workItems) {

                    // bToday is refreshed only for sent items. The skip test below applies only to
                    // sent items, so a value left over from an earlier item never affects an
                    // unsent one.
                    if (item.gesendet)
                    {
                        bToday = item.Datum.equals(sToday);
                    }

                    // Sent items from other days are left out, matching the filter readIni applies
                    // on Ende.
                    if (!bToday && item.gesendet) continue;

                    builder.append("wi:MitarbeiterIdx:"+i+"="+item.MitarbeiterIdx);
                    builder.append('\n');
                    builder.append("wi:MitarbeiterName:"+i+"="+item.MitarbeiterName);
                    builder.append('\n');

                    builder.append("wi:KundeIdx:"+i+"="+item.KundeIdx);
                    builder.append('\n');
                    builder.append("wi:KundeDsGUID:"+i+"="+item.KundeDsGUID);
                    builder.append('\n');
                    builder.append("wi:EpDsGUID:"+i+"="+item.EpGUID);
                    builder.append('\n');
                    builder.append("wi:KundeName:"+i+"="+item.KundeName);
                    builder.append('\n');

                    builder.append("wi:Index:"+i+"="+item.Index);
                    builder.append('\n');
                    builder.append("wi:Info:"+i+"="+item.Info);
                    builder.append('\n');
                    builder.append("wi:Datum:"+i+"="+item.Datum);
                    builder.append('\n');
                    builder.append("wi:Start:"+i+"="+item.Start);
                    builder.append('\n');

                    builder.append("wi:Status:"+i+"="+(item.changed?1:0));
                    builder.append('\n');
                    builder.append("wi:UsedNFCzumStarten:"+i+"="+(item.usedNFCzumStarten?1:0));
                    builder.append('\n');
                    builder.append("wi:UsedNFCzumBeenden:"+i+"="+(item.usedNFCzumBeenden?1:0));
                    builder.append('\n');
                    builder.append("wi:Gesendet:"+i+"="+(item.gesendet?1:0));
                    builder.append('\n');
                    builder.append("wi:IdxTour:"+i+"="+item.idxTour);
                    builder.append('\n');
                    // Service lines go between IdxTour and Ende, so readIni attaches them to the
                    // item still open.
                    if (item.lstgs != null && item.lstgs.size() > 0) {

                        for (CGebKatLeistung lstg : item.lstgs) {
                            builder.append("wi:Lstg:" + i + "=" + lstg.lstgID + ":"+ lstg.bezeichnung + ":" + lstg.katalognr + ":" + lstg.kennzeichen);
                            builder.append('\n');
                        }
                    }
                    // Ende must be the last line of an item, because readIni commits the item when
                    // it reads it.
                    builder.append("wi:Ende:"+i+"="+item.Ende);
                    builder.append('\n');
                    i++;
                }
            }

            File tmpPath = new File(PathStamm);
            if(!tmpPath.exists()) tmpPath.mkdir();

            writeFile("", "WinDIA-NFC.ini",builder.toString());
        }

        /**
         * Reads server.dia from the storage root into CVars: IIS user, password, WLAN address,
         * folder and main address. When the file exists, useOnlyNFC is first set false and becomes
         * true only through "UseOnlyNFC=1". useOnlyAsTimeStamp is only ever switched on here. For
         * keys shared with readIni, whichever of the two runs last decides the value.
         */
        public static void readInstitut()
        {
            String aFile[];
            String aLine[];

            File tmpPath = new File(getPathStamm());

            File mootloserdia = new File(tmpPath.getAbsolutePath(), "server.dia");

            if ((mootloserdia.exists()) && (mootloserdia.isFile())) {


                CVars.useOnlyNFC = false;

                aFile = readFile(mootloserdia.getParent(), mootloserdia.getName()).split("þ");

                    for (int i = 0; i < aFile.length; i++) {
                        if (aFile[i].contains("=")) {
                            aLine = aFile[i].split("=");

                            // IISU and IISP are matched by short prefixes, so any key starting
                            // with those letters lands here first. IISAddressWlan is tested before
                            // IISAddress for the same prefix reason as in readIni.
                            if (
                                    aFile[i].startsWith("IISU")) {
                                if (aLine.length > 1) {
                                    CVars.iisUser = aLine[1];
                                }
                            } else if (aFile[i].startsWith("IISP")) {
                                if (aLine.length > 1) {
                                    CVars.iisPwd = aLine[1];
                                }
                            } else if (aFile[i].startsWith("IISAddressWlan")) {
                                if (aLine.length > 1) {
                                    CVars.iisFirma = aLine[1];
                                }
                            } else if (aFile[i].startsWith("IISFolder")) {
                                if (aLine.length > 1) {
                                    CVars.iisFolder = aLine[1];
                                }
                            } else if (aFile[i].startsWith("IISAddress")) {
                                if (aLine.length > 1) {
                                    CVars.iisAddress = aLine[1];
                                }
                            }
                            else if (aFile[i].startsWith("UseOnlyNFC"))
                            {
                                if (aLine.length > 1) {
                                    if (aLine[1].equals("1")) CVars.useOnlyNFC = true;
                                }
                            }
                            else if (aFile[i].startsWith("UseOnlyAsTimeStamp"))
                            {
                                if (aLine.length > 1) {
                                    if (aLine[1].equals("1")) CVars.useOnlyAsTimeStamp = true;
                                }
                            }

                        }
                    }
            }
        }

        public static void readTouren()
        {
            readTouren(false);
        }

        /**
         * Always replaces CVars.Touren with an empty list and sets CVars.TourDatum to today first,
         * so a missing user, file or download leaves the list empty. The tour file is the user
         * index padded to four digits plus ".dia". Rows are taken after the header containing
         * "Datum;T1;", starting with the first one dated today or later.
         */
        public static void readTouren(Boolean bSync)
        {
            String aFile[];
            String sTemp;
            String sTmpPrefix;

            CVars.Touren = new Vector<CTourItem>();

            CVars.TourDatum = CTools.actualDate();

            if (CVars.user == null) return;

            sTmpPrefix = CTools.getFuehrendeNull(Integer.parseInt(CVars.user.index), 4, "0");

            File tmpPath = new File(getPathStamm());
            File tourFile = new File(tmpPath.getAbsolutePath(), sTmpPrefix + ".dia");

            // Without sync, an existing local file is read as it is. Otherwise, or when the file
            // is missing, getNewTouren must succeed or the method returns with the empty list;
            // with bSync a failed download returns even when an older file exists.
            if (!((tourFile.exists() && tourFile.isFile()) && !bSync) && !getNewTouren(bSync))
            {
                return;
            }

            if ((tourFile.exists()) && (tourFile.isFile()))
            {

                 sTemp  = readFile(tourFile.getParent(), tourFile.getName());

                 // The '¤' character is taken as the mark of encrypted content, which is then
                 // decoded with mode 2.
                 if (sTemp.contains("¤"))
                 {
                     sTemp = CTools.decode(sTemp.trim(), 2);
                 }

                // CRLF is replaced before LF, so a Windows line end becomes one separator, not
                // two. Backslashes also become row separators.
                sTemp = sTemp.replace("\r\n", "þ");
                sTemp = sTemp.replace("\n", "þ");
                sTemp = sTemp.replace("\\", "þ");


                 aFile  = sTemp.split("þ");


                Boolean bEinmal = false;
                Boolean bAb = false;

                String[] aTemp;

                for(int i=0; i < aFile.length; i++)
                {
                    // Rows are ignored until the header containing "Datum;T1;" has been seen; the
                    // header row itself is not parsed.
                    if (!bEinmal)
                    {
                        bEinmal = aFile[i].contains("Datum;T1;");
                    }
                    else
                    {

                        aTemp = aFile[i].split(";");


                        // Erst ab dem Tourdatum werden die Zeilen übernommen
                        if (!bAb) bAb = isDateOrHigher(aTemp[0], CVars.TourDatum);

                        // bAb latches: once one row is dated today or later, every later row is
                        // taken whatever its date.
                        if (bAb)
                        {


                        try {

                            // Fewer than six fields set an error state and stop parsing, keeping
                            // the rows already added.
                            if (aTemp.length < 6)
                            {
                                CVars.errorState = CVars.errorEnum.ErrorFalseBaseModul;
                                return;
                            }

                            CVars.viewTypeEnum vType =  CVars.viewTypeEnum.TourItem;

                            // The sign of field 5 picks the row type: "0" is a tour header, a
                            // negative number a staff activity row, a positive one a tour item. A
                            // non-numeric value throws, and the catch skips the row.
                            if (aTemp[5].equals("0"))
                                vType = CVars.viewTypeEnum.TourName;
                            else {
                                if (Integer.parseInt(aTemp[5]) < 0)
                                    vType = CVars.viewTypeEnum.TourMALstg;
                            }

                            // The current list size is passed as the item's position.
                            CTourItem ti =  new CTourItem(CVars.Touren.size(), vType);

                            ti.datum = aTemp[0];
                            ti.text1 = aTemp[1];
                            ti.text2 = aTemp[2];
                            ti.text3 = aTemp[3];
                            ti.EpGUID = aTemp[4];
                            ti.ID = aTemp[5];

                            if (aTemp.length > 6) {
                                // '|' in the info field stands for a line break.
                                ti.info = aTemp[6].replace("|", "\n");
                            } else {
                                ti.info = "";
                            }

                            if (aTemp.length > 7) {
                                ti.schluessel = aTemp[7];
                            }

                            if (aTemp.length > 8) {
                                int iZaehler = 0;
                                ti.lstgs  =new Vector<CGebKatLeistung>();

                                // Field 8 lists service numbers separated by '|'. Each pass takes
                                // the part before the first '|' and keeps the rest, so "12|34"
                                // gives "12" and then "34". A number is added only when
                                // CVars.getLeistung finds it with a name; empty or "null" parts
                                // are only logged.
                                if (!aTemp[8].equals("")) {
                                    do {
                                        int iTrenner = aTemp[8].indexOf("|");
                                        String strRestartWert = "";
                                        String strLeistungsNummer = "";
                                        if (iTrenner > 0) {
                                            strLeistungsNummer = aTemp[8].substring(0, iTrenner);
                                            strRestartWert = aTemp[8].substring(iTrenner + 1);
                                        } else {
                                            strLeistungsNummer = aTemp[8];
                                            strRestartWert = "";
                                        }
                                        aTemp[8] = strRestartWert;

                                        if (strLeistungsNummer != null && !strLeistungsNummer.equals("") && !strLeistungsNummer.equals("null"))
                                        {
                                            CGebKatLeistung lstg = CVars.getLeistung(strLeistungsNummer);
                                            if (lstg != null && lstg.bezeichnung != null)
                                            {
                                                ti.lstgs.add(iZaehler, lstg);
                                                iZaehler++;
                                            }
                                        }else{
                                            Log.d("NFC", ti.datum +" "+ti.text1+" : "+aFile[i]);
                                        }
                                    }
                                    while (!aTemp[8].equals(""));
                                }
                            }

                            CVars.Touren.add(ti);

                        } catch (Exception e) {




                        }
                        }
                    }

                }
            }

        }

        /**
         * Rebuilds CVars.Kunden from pati.dia; if the file is missing, demo data is written first
         * and CVars.isDemo is set. The first two lines are headers, and each further line needs at
         * least 28 ';' fields plus up to six optional ones. Rows that fail to parse are logged and
         * skipped. A found file sets existStammFiles and canUseApplication, otherwise
         * existStammFiles is false.
         */
        public static void readKunden()
        {
            String aFile[];
            String aLine[];
            String sTemp;
            Integer iCntVar=0;

            CVars.Kunden = new Vector<CKunde>();

            File tmpPath = new File(getPathStamm());
            File patiFile = new File(tmpPath.getAbsolutePath() + "/pati.dia");

            // Ohne Patientendatei wird eine Demo-Patientenliste angelegt
            if (!(patiFile.exists() && patiFile.isFile()))
            {
                // If writing the demo file fails, the existence check below fails too and
                // existStammFiles becomes false, while isDemo stays set.
                CTools.writeFile("", "pati.dia", CVars.getDemoKunden());

                CVars.isDemo = true;

                patiFile = new File(tmpPath.getAbsolutePath() + "/pati.dia");
            }

            if ((patiFile.exists()) && (patiFile.isFile()))
            {
                // The file's byte length is kept in CVars.KundenFileLength.
                CVars.KundenFileLength = patiFile.length();

                sTemp  = readFile(patiFile.getParent(), patiFile.getName());

                // Text without 'þ' or CRLF is a single line; it is taken as encrypted and decoded
                // with mode 2.
                if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
                {
                    sTemp = CTools.decode(sTemp, 2);
                }

                sTemp = sTemp.replace("\r\n", "þ");

                aFile  = sTemp.split("þ");

                CKunde kunde = null;


                for(int i=0; i < aFile.length; i++)
                {
                    if (i<2) continue;

                    try
                    {

                        kunde = null;

                        // Unescapes "&amp;" so names show a plain '&'.
                        if (aFile[i].contains("&amp;"))
                        {
                            aFile[i] = aFile[i].replace("&amp;","&");
                        }

                        // String.split drops trailing empty strings, so a row whose last columns
                        // are empty yields fewer parts and can fall below the 28 fields read next.
                        aLine  = aFile[i].split(";");


                        // The first field must be an integer; otherwise kunde stays null and the
                        // catch logs the raw line.
                        kunde = new CKunde(Integer.parseInt(aLine[0]));

                        kunde.index = aLine[0];
                        kunde.pflegernr = aLine[1];
                        kunde.name = aLine[2];
                        kunde.vorname = aLine[3];
                        kunde.plzort = aLine[4];
                        kunde.strasse = aLine[5];
                        kunde.tel1 = aLine[6];
                        kunde.arzt1 = aLine[7];
                        kunde.arzt1tel = aLine[8];
                        kunde.arzt2 = aLine[9];
                        kunde.arzt2tel = aLine[10];
                        kunde.ang1 = aLine[11];
                        kunde.ang1tel1 = aLine[12];
                        kunde.ang1tel2 = aLine[13];
                        kunde.ang2 = aLine[14];
                        kunde.ang2tel1 = aLine[15];
                        kunde.ang2tel2 = aLine[16];
                        kunde.cave = aLine[17];
                        kunde.allerg = aLine[18];
                        kunde.bemerkung = aLine[19];
                        kunde.diagnose = aLine[20];
                        kunde.pflegestufe = aLine[21];
                        kunde.gebkat1 = aLine[22];
                        kunde.gebkat2 = aLine[23];
                        kunde.gebkat3 = aLine[24];
                        kunde.gebkat4 = aLine[25];
                        kunde.gebkat5 = aLine[26];
                        kunde.geboren = aLine[27];
                        if (aLine.length > 28) kunde.tel2 = aLine[28];
                        if (aLine.length > 29) kunde.mobil = aLine[29];
                        if (aLine.length > 30) kunde.ang1mobil = aLine[30];
                        if (aLine.length > 31) kunde.ang2mobil = aLine[31];
                        // The dsguid is stored without curly braces, and rows without this field
                        // get "".
                        if (aLine.length > 32) kunde.dsguid = aLine[32].replace("{","").replace("}","");
                        else   kunde.dsguid = "";
                        if (aLine.length > 33) kunde.schlNr = aLine[33];

                        if (!CVars.isDemo)
                        {
                            // A fixed demo place name in any row also switches demo mode on.
                            if (kunde.plzort.equals("66666 Musterlingen"))   CVars.isDemo  = true;
                        }

                        CVars.Kunden.add(iCntVar,kunde);

                        iCntVar++;

                    }
                    catch (Exception e)
                    {
                        try {

                            if (kunde == null){
                                // Fehler beim Split

                                Log.e("WD", "Split (Semikolon) : " + aFile[i]);

                            }else
                            {
                                Log.e("WD", "AddKunde "+ kunde.name +", "+ kunde.vorname+", "+e.toString());

                            }

                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }

                Log.d("WD","Kunden geladen (" +CVars.Kunden.size()+").");

                CVars.existStammFiles = true;

                CVars.canUseApplication = true;


            } else{
                CVars.existStammFiles = false;

                return;
            }
        }

    /**
     * Merges newpati.dia into CVars.Kunden. Each row after the header becomes a CKunde flagged
     * isNew, is inserted at the position foundKunde computes and is also kept in CVars.KundenNew.
     * Rows foundKunde reports as already present are skipped, and if any were skipped
     * saveNewKunden rewrites the file without them. Must run after readKunden, which replaces
     * CVars.Kunden.
     */
    public static void readKundenNew()
    {
        String aFile[];
        String aLine[];
        String sTemp;
        int iIndex;

        Boolean bReStoreFiles = false;

        CVars.KundenNew = new Vector<CKunde>();

        File tmpPath = new File(getPathStamm());

        File fileNew  = new File(tmpPath.getAbsolutePath() + "/newpati.dia");

        if ((fileNew.exists()) && (fileNew.isFile()))
        {
            sTemp = readFile(fileNew.getParent(), fileNew.getName());

            sTemp = sTemp.replace("\r\n", "þ");

            aFile = sTemp.split("þ");

            CKunde kunde = null;


            for(int i=0; i < aFile.length; i++)
            {
                if (i<1) continue;

                try
                {

                    kunde = null;

                    // Rows need nine ';' fields; a shorter row throws and is logged and skipped.
                    aLine  = aFile[i].split(";");


                    kunde = new CKunde(Integer.parseInt(aLine[0]));

                    kunde.index = aLine[0];
                    kunde.name = aLine[1];
                    kunde.vorname = aLine[2];
                    kunde.plzort = aLine[3];
                    kunde.strasse = aLine[4];
                    kunde.versnummer = aLine[5];
                    kunde.pflegestufe = aLine[6];
                    kunde.geboren = aLine[7];

                    if (aLine[8] != null)
                    {
                        kunde.dsguid = aLine[8];
                    }


                    iIndex = foundKunde(kunde.dsguid,kunde.name,kunde.vorname,kunde.strasse);

                    // -99 is foundKunde's marker for a customer already in the list.
                    if (iIndex == -99)
                    {
                        // der patient existiert schon
                        bReStoreFiles = true;
                        continue;
                    }

                    kunde.isNew = true;

                    // Inserting at the computed position keeps CVars.Kunden in the order
                    // foundKunde relies on for the next row.
                    CVars.Kunden.insertElementAt(kunde,iIndex);

                    CVars.KundenNew.add(kunde);


                }
                catch (Exception e)
                {
                    try {

                        if (kunde == null){
                            // Fehler beim Split

                            Log.e("WD", "Split (Semikolon) : " + aFile[i]);

                        }else
                        {
                            Log.e("WD", "AddKunde "+ kunde.name +", "+ kunde.vorname+", "+e.toString());

                        }

                    }
                    catch (Exception ex)
                    {

                    }
                }
            }

            if (bReStoreFiles)
            {
                // Speichern ändern
                saveNewKunden();
            }

            Log.d("WD","Neue Kunden geladen (" +CVars.KundenNew.size()+").");


        }

    }

    /**
     * Overwrites newpati.dia with a date-time header line, which readKundenNew skips, and one row
     * per CVars.KundenNew entry in the nine-field order readKundenNew reads.
     */
    private static void saveNewKunden()
    {
        StringBuilder builder = new StringBuilder();

        builder.append(CTools.actualDateTime());
        builder.append('\n');

        for(CKunde newKunde : CVars.KundenNew)
        {
            builder.append(newKunde.index+";"+newKunde.name+";"+newKunde.vorname+";"+newKunde.plzort+";"+newKunde.strasse+";"
            +newKunde.versnummer+";"+newKunde.pflegestufe+";"+newKunde.geboren+";"+newKunde.dsguid);
            builder.append('\n');
        }

        CTools.writeFile("", "newpati.dia",builder.toString());
    }

    // Liefert die Einfügeposition für einen neuen Patienten, -99 wenn er schon existiert
    private static int foundKunde(String dsguid,String name,String vorname,String strasse)
    {
        // Returns -99 when a customer with the same non-empty dsguid exists, or one with the same
        // "name, vorname" and street, both ignoring case. Otherwise it returns an insert position
        // in CVars.Kunden, which is taken to be sorted by NameVorname. Characters are ranked with
        // Character.getNumericValue, which gives 0..9 for digits and 10..35 for letters regardless
        // of case.
        int iIndex = -1;
        int iMaxLen = 0;

        int iLen;
        String sSubPart;

        int iSD1 ;
        int iSD2 ;

        String sCompareNV = name.toLowerCase()+", "+ vorname.toLowerCase();

        iSD1 = Character.getNumericValue(sCompareNV.charAt(0));

        for (CKunde kunde: CVars.Kunden)
        {
            if (kunde.dsguid != null) {
                if (!dsguid.equals("")) {
                    if (kunde.dsguid.equals(dsguid))
                    {
                        return -99;
                    }
                }
            }


            String sComparePart = kunde.NameVorname().toLowerCase();

            iSD2  = Character.getNumericValue(sComparePart.charAt(0));

            // Entries with a lower-ranked first character are passed while the position is
            // counted. Example: with "adam", "bert", "dora" and a new "carl", adam and bert rank
            // 10 and 11, below 12. dora ranks 13, so the scan stops at position 2 and carl goes
            // before dora.
            if (iSD2 < iSD1)
            {
                iIndex++;
                continue;
            }
            else
            {
                if (iSD2 != iSD1)
                {
                    iIndex++;
                    break;
                }
            }


            // Name, Vorname und Straße gleich: Patient existiert schon
            if (sCompareNV.length() == sComparePart.length())
            {
                if (sCompareNV.equals(sComparePart))
                {
                    if (kunde.strasse.toLowerCase().equals(strasse.toLowerCase()))
                    {
                        return -99;
                    }
                }
            }

            // Anzahl der übereinstimmenden Anfangszeichen ermitteln
            iLen = 0;
            // The empty prefix at i = 0 always matches, so iLen ends as the number of equal
            // leading characters plus one, and charAt(iLen - 1) is the first differing one.
            // Example: "carl, q" against "cora, w" gives iLen 2 and compares 'a' with 'o'.
            for(int i=0; i < sComparePart.length(); i++)
            {
                if (sCompareNV.length() >= i)
                {
                    sSubPart = sCompareNV.substring(0,i);
                    if (sComparePart.startsWith(sSubPart))
                    {
                        iLen++;

                        if (iLen > iMaxLen)
                        {
                            iMaxLen = iLen;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

            iIndex++;
            // A new name that ends where it still matches is the shorter one and goes first.
            if (iLen > sCompareNV.length() || Character.getNumericValue(sComparePart.charAt(iLen-1)) > Character.getNumericValue(sCompareNV.charAt(iLen-1)))
            {
                // The returned position is the current entry's, so the new name goes before it.
                // Since 'o' ranks 24, above 10 for 'a', "carl, q" goes before "cora, w".
                return iIndex;
            }

            // When this entry shares fewer leading characters than the best one seen so far and is
            // not itself fully matched, the scan ends and the current position is returned.
            if (iMaxLen != iLen && iLen != sComparePart.length())
            {
                break;
            }
        }

        // With an empty list the position becomes the list size, 0.
        if (iIndex == -1)
        {
            iIndex = CVars.Kunden.size();
        }

        return iIndex;

    }

    /**
     * Rebuilds CVars.Bemerkungen from patibem.dia after one header line. Each row
     * "customerID;text" whose text is not blank or only bars becomes a note, with "||" and "|"
     * turned into ", ". Rows that fail are skipped silently.
     */
    public static void readKundenBemerkungen()
    {
        String aFile[];
        String aLine[];
        String sTemp;
        Integer iCntVar=0;

        CVars.Bemerkungen = new Vector<CBemerkung>();

        File tmpPath = new File(getPathStamm());
        File patiFile = new File(tmpPath.getAbsolutePath() + "/patibem.dia");

        if ((patiFile.exists()) && (patiFile.isFile()))
        {
            sTemp  = readFile(patiFile.getParent(), patiFile.getName());

            if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
            {
                sTemp = CTools.decode(sTemp, 2);
            }

            sTemp = sTemp.replace("\r\n", "þ");

            aFile  = sTemp.split("þ");

            CBemerkung bem = null;


            for(int i=0; i < aFile.length; i++)
            {
                if (i<1) continue;

                try
                {
                    aLine  = aFile[i].split(";");

                    if (aLine.length >= 2 && !(aLine[1].trim().equals("") || aLine[1].trim().equals("|")|| aLine[1].trim().equals("||"))) {

                        bem = new CBemerkung(iCntVar);

                        bem.kundeID = aLine[0];
                        // "||" is replaced first; the other order would turn a double bar into two
                        // separators, ", , ".
                        aLine[1] = aLine[1].replace("||", ", ");
                        aLine[1] = aLine[1].replace("|", ", ");
                        bem.bemerkung = aLine[1];

                        CVars.Bemerkungen.add(bem);
                        iCntVar++;
                    }

                }
                catch (Exception e)
                {
                }
            }

        }
    }


    /**
     * Works like the notes loader but reads patidia.dia. The customer id comes from field 1 and
     * the diagnosis from field 3, which is empty when that field is missing. Rows need at least
     * three fields and a field 1 that is not blank or only bars.
     */
    public static void readKundenDiagnosen()
    {
        String aFile[];
        String aLine[];
        String sTemp;
        Integer iCntVar=0;

        CVars.Diagnosen = new Vector<CDiagnose>();

        File tmpPath = new File(getPathStamm());
        File patiFile = new File(tmpPath.getAbsolutePath() + "/patidia.dia");

        if ((patiFile.exists()) && (patiFile.isFile()))
        {
            sTemp  = readFile(patiFile.getParent(), patiFile.getName());

            if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
            {
                sTemp = CTools.decode(sTemp, 2);
            }

            sTemp = sTemp.replace("\r\n", "þ");

            aFile  = sTemp.split("þ");

            CDiagnose dia = null;


            for(int i=0; i < aFile.length; i++)
            {
                if (i<1) continue;

                try
                {
                    aLine  = aFile[i].split(";");

                    if (aLine.length >= 3 && !(aLine[1].trim().equals("") || aLine[1].trim().equals("|")|| aLine[1].trim().equals("||"))) {

                        dia = new CDiagnose(iCntVar);

                        dia.kundeID = aLine[1];
                        dia.diagnose = (aLine.length > 3) ? aLine[3].replace("||", ", ").replace("|", ", ") : "";

                        CVars.Diagnosen.add(dia);
                        iCntVar++;
                    }

                }
                catch (Exception e)
                {
                }
            }

        }
    }

    /**
     * Loads pativer.dia after one header line into CVars.Verordnungen. Each row needs nine fields:
     * the index followed by kundeID, verordnung, intervall, von, bis, arzt, katNr and gebNr. Rows
     * that fail are skipped. If the index itself does not parse, verm is null and the log call's
     * own exception is swallowed.
     */
    public static void readKundenVerordnungen()
    {
        String aFile[];
        String aLine[];
        String sTemp;
        Integer iCntVar=0;

        CVars.Verordnungen = new Vector<CVerordnung>();

        File tmpPath = new File(getPathStamm());
        File patiFile = new File(tmpPath.getAbsolutePath() ,"pativer.dia");

        if ((patiFile.exists()) && (patiFile.isFile()))
        {
            sTemp  = readFile(patiFile.getParent(), patiFile.getName());

            if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
            {
                sTemp = CTools.decode(sTemp, 2);
            }

            sTemp = sTemp.replace("\r\n", "þ");

            aFile  = sTemp.split("þ");

            CVerordnung verm = null;


            for(int i=0; i < aFile.length; i++)
            {
                if (i<1) continue;

                try
                {
                    verm=null;

                    aLine  = aFile[i].split(";");

                    verm = new CVerordnung(Integer.parseInt(aLine[0]));

                    verm.kundeID = aLine[1];
                    verm.verordnung = aLine[2];
                    verm.intervall = aLine[3];
                    verm.von = aLine[4];
                    verm.bis = aLine[5];
                    verm.arzt = aLine[6];
                    verm.katNr = aLine[7];
                    verm.gebNr = aLine[8];

                    CVars.Verordnungen.add(iCntVar,verm);
                    iCntVar++;

                }
                catch (Exception e)
                {
                    try {

                        Log.e("WD", "AddVerordnung " + verm.idx +", "+e.toString());

                    }
                    catch (Exception ex)
                    {

                    }
                }
            }

            Log.d("WD","Verordnungen geladen (" +CVars.Verordnungen.size()+").");


        }

    }

    /**
     * Loads mandtel.dia after one header line into CVars.firmaPhones. Only rows with exactly two
     * fields, "telefon;name", are kept; other rows are ignored without a log entry.
     */
    public static void readFirmaPhones()
    {
        String aFile[];
        String aLine[];
        String sTemp;
        Integer iCntVar=0;

        CVars.firmaPhones = new Vector<CFirmaPhone>();

        File tmpPath = new File(getPathStamm());
        File firmaFile = new File(tmpPath.getAbsolutePath(), "mandtel.dia");

        if ((firmaFile.exists()) && (firmaFile.isFile()))
        {
            sTemp  = readFile(firmaFile.getParent(), firmaFile.getName());

            if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
            {
                sTemp = CTools.decode(sTemp, 2);
            }

            sTemp = sTemp.replace("\r\n", "þ");

            aFile  = sTemp.split("þ");
            CFirmaPhone                   mit = null;


            for(int i=0; i < aFile.length; i++)
            {
                if (i<1) continue;

                try
                {
                    aLine  = aFile[i].split(";");

                    try
                    {
                        mit = new CFirmaPhone(iCntVar);

                        if (aLine.length == 2){
                            mit.telefon = aLine[0];
                            mit.name = aLine[1];

                            CVars.firmaPhones.add(iCntVar,mit);

                            iCntVar++;

                        }

                    }
                    catch (Exception e)
                    {
                        Log.e("WD", "AddTelefoneFirma "+ aFile[i] +", "+e.getMessage());
                    }
                }
                catch (Exception e)
                {

                    Log.e("WD", "Split (Semikolon) : " + aFile[i]);
                }
            }

            Log.d("WD","Telefone Firma geladen (" +CVars.firmaPhones.size()+").");
        }

    }

    /**
     * Resets CVars.isDemo before loading, so a later call clears a demo mark set by readKunden or
     * readMitarbeiterLeistungen. Loads pfleger.dia, writing demo data first when it is missing,
     * and skips two header lines. CVars.Users is filled with index and name plus the optional
     * namekomplett, tel1, tel2, strasse, plzort, nummer and pwd.
     */
    public static void readMitarbeiter()
        {
            String aFile[];
            String aLine[];
            String sTemp;
            Integer iCntVar=0;

            CVars.isDemo = false;

            CVars.Users = new Vector<CMitarbeiter>();

            File tmpPath = new File(getPathStamm());
            File mitFile = new File(tmpPath.getAbsolutePath(), "pfleger.dia");


            // Ohne Mitarbeiterdatei wird eine Demo-Mitarbeiterliste angelegt
            if (!(mitFile.exists() && mitFile.isFile()))
            {
                CTools.writeFile("", "pfleger.dia", CVars.getDemoMAs());

                CVars.isDemo = true;

                mitFile = new File(tmpPath.getAbsolutePath() + "/pfleger.dia");
            }

            if ((mitFile.exists()) && (mitFile.isFile()))
            {
                sTemp  = readFile(mitFile.getParent(), mitFile.getName());

                if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
                {
                    sTemp = CTools.decode(sTemp, 2);
                }

                // CVars.bCryptOK records whether any text remains after the optional decode.
                if (sTemp.equals("")) CVars.bCryptOK = false;
                else                  CVars.bCryptOK = true;


                sTemp = sTemp.replace("\r\n", "þ");

                aFile  = sTemp.split("þ");

                CMitarbeiter                   mit=null;


                for(int i=0; i < aFile.length; i++)
                {
                    if (i<2) continue;

                    try
                    {
                        aLine  = aFile[i].split(";");

                        try
                        {
                            mit = new CMitarbeiter(Integer.parseInt(aLine[0]));
                            mit.index = aLine[0];
                            mit.name = aLine[1];

                            if (aLine.length > 2)   mit.namekomplett = aLine[2];
                            if (aLine.length > 3)   mit.tel1 = aLine[3];
                            if (aLine.length > 4)   mit.tel2 = aLine[4];
                            if (aLine.length > 5)   mit.strasse = aLine[5];
                            if (aLine.length > 6)   mit.plzort = aLine[6];
                            if (aLine.length > 7)   mit.nummer = aLine[7];
                            // A missing or empty password field falls back to a fixed default
                            // value.
                            if (aLine.length > 8)
                            {
                                if (aLine[8] == null) {
                                    mit.pwd = "abcd";
                                } else  {
                                    mit.pwd = aLine[8];
                                }
                                if (mit.pwd.equals("")) {mit.pwd="abcd";}
                            }
                            else
                            {
                                mit.pwd = "abcd";
                            }


                            CVars.Users.add(iCntVar,mit);

                            // A fixed demo full name in the list also switches demo mode on.
                            if (mit.namekomplett.equals("Kopf, Kasper"))  CVars.isDemo  = true;

                            iCntVar++;
                        }
                        catch (Exception e)
                        {
                            Log.e("WD", "AddMitarbeiter "+ mit.namekomplett +", "+e.getMessage());
                        }
                    }
                    catch (Exception e)
                    {

                        Log.e("WD", "Split (Semikolon) : " + aFile[i]);
                    }
                }

                Log.d("WD","Mitarbeiter geladen (" +CVars.Users.size()+").");


            } else{
                return;
            }

        }

         /**
          * Loads gebmalst.dia into CVars.MaLstgs, writing demo data first if it is missing. Each
          * row "number;name" becomes a CKunde with the negated number as idx and index and with
          * isKunde false. The address, contact and catalog fields get fixed placeholder values, so
          * they are not null. getMaLstg finds these entries by the negative idx.
          */
         public static void readMitarbeiterLeistungen()
        {
            String aFile[];
            String aLine[];
            String sTemp;
            Integer iCntVar=0;
            CKunde lstg = null;

            CVars.MaLstgs = new Vector<CKunde>();

            File tmpPath = new File(getPathStamm());
            File mitFile = new File(tmpPath.getAbsolutePath(), "gebmalst.dia");

            if (!(mitFile.exists() && mitFile.isFile()))
            {
                CTools.writeFile("", "gebmalst.dia", CVars.getDemoMaLstgs());

                CVars.isDemo = true;

                mitFile = new File(tmpPath.getAbsolutePath(), "gebmalst.dia");
            }

            if ((mitFile.exists()) && (mitFile.isFile()))
            {
                sTemp  = readFile(mitFile.getParent(), mitFile.getName());

                if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
                {
                    sTemp = CTools.decode(sTemp, 2);
                }

                sTemp = sTemp.replace("\r\n", "þ");

                aFile  = sTemp.split("þ");


                for(int i=0; i < aFile.length; i++)
                {
                    if (i<1) continue;

                    try
                    {
                        aLine  = aFile[i].split(";");

                        try
                        {
                            // A row number 5 becomes idx -5 and index "-5".
                            lstg = new CKunde(Long.parseLong("-"+aLine[0]));

                            lstg.isKunde  = false;
                            lstg.index = "-"+aLine[0];
                            lstg.pflegernr = "";

                            lstg.name = aLine[1];
                            lstg.strasse = "Sonstige Tätigkeit";
                            lstg.vorname = " ";
                            lstg.plzort = " ";
                            lstg.tel1 = "";
                            lstg.arzt1 = "";
                            lstg.arzt1tel = "";
                            lstg.arzt2 = "";
                            lstg.arzt2tel = "";
                            lstg.ang1 = "";
                            lstg.ang1tel1 = "";
                            lstg.ang1tel2 = "";
                            lstg.ang2 = "";
                            lstg.ang2tel1 = "";
                            lstg.ang2tel2 = "";
                            lstg.cave = "";
                            lstg.allerg = "";
                            lstg.bemerkung = "";
                            lstg.diagnose = "";
                            lstg.pflegestufe = "0";
                            lstg.gebkat1 = "";
                            lstg.gebkat2 = "";
                            lstg.gebkat3 = "";
                            lstg.gebkat4 = "";
                            lstg.gebkat5 = "";
                            lstg.geboren = "01.01.2000";

                            lstg.tel2    = "";
                            lstg.mobil   = "";
                            lstg.ang1mobil    = "";
                            lstg.ang2mobil    = "";


                            CVars.MaLstgs.add(iCntVar,lstg);

                            iCntVar++;
                        }
                        catch (Exception e)
                        {
                            Log.e("WD", "AddMaLstg "+ lstg.name +", "+e.toString());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("WD", "Split (Semikolon) : " + aFile[i]);

                    }
                }
            }
        }

        /**
         * Reads the first line of mandant.ini into CVars.sMandant, which decode mode 2 passes to
         * its crypt object. Single-line content is first decoded with the fixed-key mode 5. A
         * missing file leaves the value unchanged, while any exception sets it to "".
         */
        public static void readMandantenName()
        {
            String aFile[];
            String sTemp;

            try
            {

                File tmpPath = new File(getPathStamm());
                File mandantFile = new File(tmpPath.getAbsolutePath() + "/mandant.ini");


                if ((mandantFile.exists()) && (mandantFile.isFile()))
                {
                    sTemp  = readFile(mandantFile.getParent(), mandantFile.getName());

                    if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
                    {
                        sTemp = CTools.decode(sTemp, 5);
                    }

                    sTemp = sTemp.replace("\r\n", "þ");

                    aFile  = sTemp.split("þ");
                    CVars.sMandant = aFile[0];
                }

            }
            catch (Exception e)
            {
                CVars.sMandant = "";
            }
        }

        /**
         * Loads gebkat.dia into CVars.GebKats after two header lines. Each row needs an integer id
         * and a name, and katalognr and kennzeichen become "" when their columns are missing,
         * which isGebKatsWithKZ reads as unset. "&amp;" is unescaped, and failing rows are logged
         * and skipped.
         */
        public static void readGebKats()
        {
            String aFile[];
            String aLine[];
            String sTemp;
            Integer iCntVar=0;
            CGebKatLeistung kunde = null;

            CVars.GebKats = new Vector<CGebKatLeistung>();

            File tmpPath = new File(getPathStamm());
            File gebFile = new File(tmpPath.getAbsolutePath(), "gebkat.dia");
            if ((gebFile.exists()) && (gebFile.isFile()))
            {
                sTemp  = readFile(gebFile.getParent(), gebFile.getName());

                if (!(sTemp.contains("þ") || sTemp.contains("\r\n")))
                {
                    sTemp = CTools.decode(sTemp, 2);
                }

                sTemp = sTemp.replace("\r\n", "þ");

                aFile  = sTemp.split("þ");

                for(int i=0; i < aFile.length; i++)
                {
                    if (i<2) continue;

                    try
                    {

                        kunde = null;

                        if (aFile[i].contains("&amp;"))
                        {
                            aFile[i] = aFile[i].replace("&amp;", "&");
                        }

                        aLine  = aFile[i].split(";");

                        kunde = new CGebKatLeistung(Integer.parseInt(aLine[0]));
                        kunde.lstgID = aLine[0];
                        kunde.bezeichnung = aLine[1];
                        kunde.katalognr = (aLine.length > 2) ? aLine[2] : "";
                        kunde.kennzeichen = (aLine.length > 3) ? aLine[3] : "";

                        CVars.GebKats.add(iCntVar,kunde);

                        iCntVar++;
                    }
                    catch (Exception e)
                    {
                        try {
                            if (kunde == null) {

                                Log.e("WD", "Split (Semikolon) : " + aFile[i]);

                            }else {

                                Log.e("WD", "AddGebKats " + kunde.idx + ", " + kunde.bezeichnung + ", " + e.toString());
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }

                Log.d("WD","GebKats geladen ("+CVars.GebKats.size()+").");


            } else{
                return;
            }

        }

        /**
         * Unlike the cached checks, this asks the given context for its ConnectivityManager. No
         * active network gives false. Otherwise the first network that is connected or connecting
         * decides: with notifyUser the result is true, and without it only a network that is not
         * roaming counts. If no such network exists the result is false; the chosen network's
         * details are logged.
         */
        public static boolean isNetworkReachable(Context context, boolean notifyUser)
        {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean roamingAnswer = false;
            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

            if (activeNetInfo == null) {
                Log.i("NFC","Network not reachable!");
                return false;
            }

            NetworkInfo []netInfo = connManager.getAllNetworkInfo();

            for (NetworkInfo ni : netInfo)
            {
                if (ni != null && ni.isConnectedOrConnecting())
                {
                    final NetworkInfo.State state = ni.getState();
                    final boolean isRoaming = ni.isRoaming();
                    if (NetworkInfo.State.CONNECTED == state || NetworkInfo.State.CONNECTING == state)
                    {
                        Log.i("NFC","Using: ");
                        Log.i("NFC","NetworkInfo.extraInfo : " + ni.getExtraInfo());
                        Log.i("NFC","NetworkInfo.reason : " + ni.getReason());
                        Log.i("NFC","NetworkInfo.subtypeName : " + ni.getSubtypeName());
                        Log.i("NFC","NetworkInfo.state : " + ni.getState());
                        Log.i("NFC","NetworkInfo.detailedState : " + ni.getDetailedState());
                        Log.i("NFC","NetworkInfo.isAvailable : " + ni.isAvailable());
                        Log.i("NFC","NetworkInfo.isConnected : " + ni.isConnected());
                        Log.i("NFC","NetworkInfo.isConnectedOrConnecting : " + ni.isConnectedOrConnecting());
                        Log.i("NFC","NetworkInfo.isFailover : " + ni.isFailover());
                        Log.i("NFC","NetworkInfo.isRoaming : " + ni.isRoaming());
                        return notifyUser ? true : !isRoaming;
                    }
                }
            }
            return roamingAnswer;
        }
    }
