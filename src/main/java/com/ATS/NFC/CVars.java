/*
 * Holds the app-wide runtime state as static fields: the status flags, the logged-in user, the
 * loaded customer, staff, tour and work-item lists, the server settings and the current state
 * value. It also provides small helpers that work on that state. iisAddressKomplett builds the
 * web-service address from iisAddress or iisFirma, chosen by dataSendState. The lookup and count
 * methods scan the static Vectors and treat null and empty alike. The demo methods return fixed
 * semicolon-separated text with a header row. readFile and writeFile move text between a file and
 * a String, logging any failure and never rethrowing it.
 */
package com.ATS.NFC;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

// Repräsentiert alle Variablen und Einstellungen, die während der gesamten Laufzeit gelten
public class CVars extends Activity
    {
    /**
     * Every field here is static, so each activity or service that reads CVars sees one shared set
     * of values for as long as the process lives. Nothing in this class resets them, so a value
     * stays until some caller overwrites it.
     */
    public static ClCryptCrossPlattform crypt;                  // wir benutzen crypt überall
    /**
     * These flags are boxed Boolean objects rather than primitives. Each starts at the value
     * shown: canUseNFC and restartServiceBaseData start true, and the rest of the flags here start
     * false.
     */
    public static Boolean existStammFiles = false;              // existieren lokal .dat Files vom letzten Datenabgleich sofern ja = true
    public static Boolean canUseNFC = true;                     // kann NFC auf dem Smartphone genutzt werden
    public static Boolean restartNFC = false;                   // setzen wir die NFC-Daten nochmal neu auf ohne die Daten neu zu laden
    public static Boolean canUseApplication = false;            // können wir den Dienst starten sofern alles vorhanden ist/ strimg ist gelesen
    public static Boolean Neustart = false;                     // wollen wir nochmal alle Daten neu laden, neues Layout setzen
    public static Boolean useTogether = false;                  // sollen NFC und normale Bedienung gemeinsam genutzt werden
    public static Boolean useLstgWahl = false;                  // ob wir eine Auswahlliste für die MA-Leistungen nutzen sollen
    public static Boolean useOnlyNFC = false;                   // wollen wir nur mit NFC arbeiten ( Daten/Leistungen )
    public static Boolean useOnlyAsTimeStamp = false;           // wollen wir ausschließlich mit dem NFC-Chip als TimeStamp arbeiten
    public static Boolean usingNFC = false;                     // nutzen wir NFC zz
    public static Boolean usingNFCBeendet = false;              // aktuelle NFC Arbeit beenden ( oder gleich bei der Erstellung nun abspeichern )
    public static Boolean newReadKunden = false;                // müssen wir Kunden/PlfDaten hochlanden vom Server
    public static Boolean newReadMAs = false;                   // müssen wir MAs hochladen vom Server
    public static Boolean restartServiceBaseData = true;        // müssen wir während des Services die Daten neu einlesen
    public static String LastUser = "-1";                       // zuletzt angemeldeter User/Tagesmode
    /**
     * Stays null until a caller assigns a user, so any reader has to handle the null case before a
     * login has filled it.
     */
    public static CMitarbeiter user = null;                     //angemeldeter User/für Tagesmode
    public static CMitarbeiter userPhone = null;                //wer möchte noch mit jmd anderem telefonieren
    /**
     * The Vector fields from here on start as null rather than as empty Vectors. The helper
     * methods below return 0 or null for both the null and the empty case, so callers get the same
     * answer before loading and after loading nothing.
     */
    public static Vector<CMitarbeiter> Users = null;            //alle Users in dem Tooltip
    public static Vector<CFirmaPhone> firmaPhones = null;       //alle Telefon-Kunden für einen Mitarbeiter, der online ist
    /**
     * getCountNoSendedWorkItems walks this list and counts the entries whose gesendet flag is
     * false.
     */
    public static Vector<CWorkItem> workItems = null;           //alle Sachen, die wir verarbeiten
    public static CKunde kunde = null;                          //aktueller Kunde
    /**
     * getKundeByID searches this list by comparing each entry's index string with the decimal text
     * of the requested number.
     */
    public static Vector<CKunde> Kunden = null;                 //alle Kunden in dem Tooltip
    public static Vector<CKunde> MaLstgs = null;                //alle MA-Leistungen
    public static long KundenFileLength = 0;                    //hilft mir beim Datenabgleichen mit dem Server
    public static Vector<CKunde> KundenNew = null;              //Kunden, die nicht in die normale Version hinzugefügt werden
    public static String Kundensuche = null;                    //Bezeichnung, nach welcher gesucht wird
    public static Vector<CDiagnose> Diagnosen = null;           // Infos für allg Anzeige, nur zum Anzeigen
    public static Vector<CMedikation> Medikationen = null;       // Infos für allg Anzeige, nur zum Anzeigen
    public static Vector<CVerordnung> Verordnungen = null;      // Infos für allg Anzeige, nur zum Anzeigen
    public static Vector<CBemerkung> Bemerkungen = null;        // Infos für allg Anzeige, nur zum Anzeigen
    /**
     * getLeistung searches this list by lstgID, ignoring case, and returns the first match.
     */
    public static Vector<CGebKatLeistung> GebKats = null;       // Infos für allg Anzeige, nur zum Anzeigen der eigenen Leistungen
    public static Vector<CTourItem> Touren = null;              // Infos für allg Anzeige, nur zum Anzeigen der Touren eines MA
    public static String TourDatum = "";                        // Tourauswahl Datum
    public static String TourInfo = "";                         // Tourinfo, welches KollegenkürzelNr und MALstgId
    public static CTourItem TourItem = null;                    // welche Tour soll bearbeitet werden
    public static Vector<CGebKatLeistung> tmpWorkLstgs = null;  // mögliche Leistungen zum Abarbeiten vom Server nach dem Login
    public static String infoNoBirthdays = "";                  // sollten wir einen ungültigen Geburtstag bekommen haben, schreiben wir das in die Info
    /**
     * The three File fields start null and only hold a location once a caller assigns one, so code
     * that builds paths from them needs them set first.
     */
    public static File filepath = null;                         // NFCFolder
    public static File datapath = null;                         // DatenFolder für die gespeicherten Daten vom Abgleich
    public static File importPath = null;                       // Daten vom Server
    /**
     * Starts at StateNothing and takes its values from stateEnum below.
     */
    public static CVars.stateEnum aktualState = CVars.stateEnum.StateNothing;    // feststellen, wann und wie oft welche Activity benutzt wird
    /**
     * errorEnum has just two values, ErrorNothing and ErrorFalseBaseModul, so this field only
     * records whether that one error condition is set.
     */
    public static CVars.errorEnum errorState = CVars.errorEnum.ErrorNothing;
    public static Boolean isAdmin = false;              // user ( Zelle UserInAdminMode und eine Erweiterung ) ohne Zeiterfassung muss auch die MAs verwalten können
    public static Boolean isDemo = false;               // wir setzen Demo-Daten direkt ein
    public static Boolean canCall = false;              // wird NFC genutzt kann nur ein Anruf in einem Ereignis rausgehen
    public static String androidID = "";                // welches Testgerät
    public static String version = "";                  // welche Version gibt es
    public static int working = 0;                      // was machen wir gerade, Leistung
    public static String getFileContentFrom = "";       // welcher String wurde an den Server geschickt
    public static int getFileFrom = 0;                  // wer holte sich den String
    public static String lastDataRefreshEplan = "";     // das letzte mal wann gab es einen Refresh vom Server/Basemodul-Status
    public static String lastDataRefreshPati = "";      // das letzte mal wann gab es einen Refresh vom Server
    public static String lastDataRefreshPatiBem = "";   // das letzte mal wann gab es einen Refresh vom Server
    public static String lastDataRefreshPatiDia = "";   // das letzte mal wann gab es einen Refresh vom Server
    public static String lastDataRefreshPatiVer = "";   // das letzte mal wann gab es einen Refresh vom Server
    public static String lastDataRefreshMAs = "";       // das letzte mal wann gab es einen Refresh vom Server
    public static String lastDataRefreshLstgs = "";     // das letzte mal wann gab es einen Refresh vom Server
    public static String lastDataRefreshGebKats = "";   // das letzte mal wann gab es einen Refresh vom Server
    public static String lastStateInfo = "";            // was hat das letzte mal das BaseModul gesagt
    public static String lastDataRefreshSrv = "";       // von wann ist der Server
    public static String lastDataRefreshMandant = "";   // zu welchem Mandant gehört die App (Kurzz)
    public static String updateInfo = "";               // Steuerung des Updates
    public static String lastDataRefreshUpdate = "";    // Freigabe für das Update als letztes Datum (zur Freigabe)
    /**
     * Both preset base addresses already contain wws.asmx and end with a slash. When passed to
     * iisAddressKomplett(String, Boolean), they therefore only gain the pfc/ or gfc/ suffix.
     */
    public static String iisAddressDebug = "http://192.168.217.8:62022/wws.asmx/";
    public static String iisAddressRelease = "http://server.example:62022/wws.asmx/";

    /**
     * Decides which base address iisAddressKomplett falls back to: iisAddress under perFTP, the
     * default, and iisFirma under perWLAN.
     */
    public static DataSendStateEnum dataSendState = DataSendStateEnum.perFTP;   // wollen wir Daten per Wlan oder Ftp zur IIS-Mutter schicken
    public static String iisFolder = "";
    public static String iisUser = "";
    public static String iisPwd = "";
    /**
     * Base address used by iisAddressKomplett when dataSendState is perFTP and the caller passes
     * no address of its own.
     */
    public static String iisAddress = "";
    /**
     * Base address used instead of iisAddress whenever dataSendState is perWLAN.
     */
    public static String iisFirma = "";
    public static String iisPort = "";
    public static String sCryptCode = "";
    public static String sMandant = "";
    public static boolean bCryptOK = true;
    public static boolean bEingabeVerOK = false;

    /**
     * Value set of aktualState. The enum is declared protected, so code outside this package and
     * its subclasses can read the public field but cannot name this type.
     */
    protected enum stateEnum {StateNothing,
        StateAnmeldung, StateGetData, StateSetData, StateOptions, StateOptionsEnded, StateOptionsNewLoad,
        StateBreak,         // wir sollen unterbrechen
        StateKundenWahl,    // es gibt mehrere Namen gleicher Schreibweise ( oder der eine Name derselben Schreibweise ) - e.T. dann auch noch eindeutig machen
        StateReLoad,
        StateUserWahl,
        StateUserWahlPhone,
        StateFinished,      // Service wurde beendet
        StateLoading,       // bin grad am Nachladen von was Neuem
        StateLoadingEnded,  // bin mit dem Nachladen fertig und mache weiter in StateWorking
        StateWorking,       // wir arbeiten mit dem NFC Chip
        StateWorkingEnd,    // ich bin fertig mit der aktuellen Arbeit, speichereAktuellerWork und beginne wieder von vorn - scanne nur noch
        StateButtonMenuBreak, StateInfoActivityBreak, StateKundenWahlBreak, // hier breche ich die Menüs ab
        StateWaiting,       // steht an, um neue Touren zu bekommen/suche
        StateShowUsers,
        StateShowingLogin,
        StateAnmeldungLogged, StateAnmeldungBreaking,   // bin angemeldet/breche die Anmeldung ab, z.T. wegen Fehler vom BaseModul
        StateStartSoftwareUpdate,   // zusammen mit updateInfo wird das Datum des Updates beschrieben und ausgeführt
        StateInputNewKunde, StateInputNewKundeExists, StateInputNewKundeAdded, StateInputNewKundeShow, // der Typ wird grad neu angelegt und das gleich überprüft
        StateReLoadNoLogin, // wir laden neu, werden aber nicht angemeldet
        StateWorkingDelLstg, // wir sollen mitteilen, dass auch die Leistung gelöscht wurde
        StateWorkingViewListeLstgs }// wir schauen uns die heutigen Leistungen an

    /**
     * Value set of errorState. It is protected like the other enums here.
     */
    protected enum errorEnum {ErrorNothing, ErrorFalseBaseModul}
    /**
     * The two ways of reaching the server. Only the choice between iisAddress and iisFirma in
     * iisAddressKomplett depends on it in this class.
     */
    protected enum DataSendStateEnum {perFTP, perWLAN}

    /**
     * View-type tags grouped as the inline comments show: customer detail kinds, then
     * tour-selection kinds, then the list-search key.
     */
    protected enum viewTypeEnum {TypeTelefon, TypeGeburtstag, TypeKunde, TypeVerordnung,
        TypeDiagnose, TypeMedikation, TypeTelefonFamily, TypeTelefonArzt, TypeCave, TypeBemerkung,
        TourName, TourMALstg, TourItem,     // Tourenauswahl
        TypeKey}   //für Listview ( Kunden suchen )

    /**
     * Picks the base address from the current send mode and hands it to the two-argument overload,
     * which adds wws.asmx if missing and then the pfc/ or gfc/ suffix. pfc is unboxed when tested,
     * so it must not be null.
     */
    public static String iisAddressKomplett(Boolean pfc)
        {
        // The local variable shadows the static field of the same name, so only the local copy is
        // switched to iisFirma and the static iisAddress stays unchanged.
        String iisAddress = CVars.iisAddress;
        if (dataSendState == DataSendStateEnum.perWLAN)
            iisAddress = iisFirma;
        // When the chosen base is empty, the overload repeats the same selection. Under perWLAN
        // with an empty iisFirma, that still yields an empty base, which then grows into a
        // relative-looking path.
        return iisAddressKomplett(iisAddress, pfc);
        }

    /**
     * Normalises a base address into the full service path, in three steps. First it appends
     * wws.asmx when absent, then it ensures a trailing slash, then it adds pfc/ or gfc/. Example:
     * "srv" gives "srv/wws.asmx/" and then "srv/wws.asmx/pfc/" when pfc is true. "srv/wws.asmx"
     * gives "srv/wws.asmx/gfc/" when pfc is false.
     */
    public static String iisAddressKomplett(String adress, Boolean pfc)
        {
        // A null or empty argument falls back to the static iisAddress, or to iisFirma under
        // perWLAN. If that fallback is itself empty, the result becomes "/wws.asmx/pfc/" or
        // "/wws.asmx/gfc/".
        if (adress == null || adress.equals("") )
            {
            adress = iisAddress;
            if (dataSendState == DataSendStateEnum.perWLAN)
                adress = iisFirma;
            }
        String komplett;
        // The check looks for wws.asmx anywhere in the string, not just at the end. An address
        // that already carries it, even in the middle, is not given a second copy.
        if (!adress.contains("wws.asmx"))
            {
            // Without this slash, "srv" would become "srvwws.asmx" instead of "srv/wws.asmx".
            if (!adress.endsWith("/"))
                adress += "/";
            adress += "wws.asmx";
            }
        // Runs after the wws.asmx step so that both a freshly appended "wws.asmx" and a
        // caller-supplied ".../wws.asmx" end in a slash before the suffix is added.
        if (!adress.endsWith("/"))
            adress += "/";
        // true selects the pfc/ segment and false selects gfc/. The Boolean is unboxed here, so a
        // null argument fails at this point.
        if (pfc)
            komplett = adress + "pfc/";
            else
             komplett = adress + "gfc/";
        return komplett;
        }

    /**
     * Returns how many work items have not yet been marked as sent. Example: three items of which
     * one has gesendet true gives 2. A null or empty list gives 0.
     */
    public static int getCountNoSendedWorkItems()
        {
        int iSum = 0;
        // Guards the loop below, which would throw on a null list. The separate size check only
        // short-cuts the empty case, which the loop would count as 0 anyway.
        if (workItems == null)
            return 0;
        if (workItems.size() == 0)
            return 0;
        for (CWorkItem tmp : CVars.workItems)
            {
            // Only entries whose gesendet is false are counted, so items already sent never add to
            // the total.
            if ( !tmp.gesendet )
                iSum++;
            }
        return iSum;
        }

    /**
     * Returns the first entry of GebKats whose lstgID equals the argument, ignoring case, or null
     * when the list is null or empty or nothing matches. Example: "ab" matches an entry with
     * lstgID "AB". A null argument never matches, because equalsIgnoreCase returns false for null.
     */
    public static CGebKatLeistung getLeistung( final String lstgID )
        {
        if ( GebKats == null || GebKats.size() == 0 )
            return null;
        // The argument is the one passed to equalsIgnoreCase, so each entry's own lstgID must be
        // non-null for the comparison to run.
        for ( CGebKatLeistung item : CVars.GebKats )
            if ( item.lstgID.equalsIgnoreCase(lstgID) )
                return item;
        // Reached when the loop finds no match. A duplicate lstgID later in the list is never
        // returned, because the first match ends the search.
        return null;
        }

    /**
     * Finds a customer by numeric id, although CKunde stores its index as a String. The number is
     * turned into decimal text and compared with each entry's index. Returns the first match, or
     * null when the list is null or empty or nothing matches.
     */
    public static CKunde getKundeByID( int index )
        {
        if ( CVars.Kunden == null || CVars.Kunden.size() == 0 )
            return null;
        // Integer.toString gives plain decimal text with a leading minus for negatives. Example:
        // 42 gives "42" and -10000 gives "-10000". An index stored with leading zeros, such as
        // "042", therefore never matches.
        String sID = Integer.toString(index);
        // -10000 is the index that NoNameKunde assigns, so getKundeByID(-10000) finds such a
        // placeholder only if one has been added to Kunden.
        for ( CKunde item : CVars.Kunden )
            if ( item.index.equalsIgnoreCase(sID) )
                return item;
        return null;
        }

    /**
     * Builds a fresh placeholder customer on every call instead of sharing one instance. Every
     * text field is set to an empty string, except the name fields, strasse and plzort,
     * pflegestufe and geboren, so code reading the result does not meet the values the CKunde
     * constructor leaves behind.
     */
    public static CKunde NoNameKunde()
        {
        // The constructor takes a long argument, passed here as 0L.
        CKunde ReKunde = new CKunde(0L);
        // The negative index "-10000" lets code such as getKundeByID tell this placeholder apart
        // by its index value.
        ReKunde.index = "-10000";
        // Each call asks CTools.newGUID for a new dsguid, so two placeholders built by separate
        // calls carry separate dsguid values even though all their other fields match.
        ReKunde.dsguid = CTools.newGUID();
        ReKunde.pflegernr = "";
        ReKunde.name = "Kunde";
        ReKunde.vorname = "Ohne Name";
        // The address fields are reused to hold an info text, split across strasse and plzort, so
        // wherever those two fields are shown together the sentence reads in order.
        ReKunde.strasse  = "Info : wenn es sich um einen neuen";
        ReKunde.plzort = "oder unbekannten Kunden handelt.";
        ReKunde.tel1 = "";
        ReKunde.arzt1 = "";
        ReKunde.arzt1tel = "";
        ReKunde.arzt2 = "";
        ReKunde.arzt2tel = "";
        ReKunde.ang1 = "";
        ReKunde.ang1tel1 = "";
        ReKunde.ang1tel2 = "";
        ReKunde.ang2 = "";
        ReKunde.ang2tel1 = "";
        ReKunde.ang2tel2 = "";
        ReKunde.cave = "";
        ReKunde.allerg = "";
        ReKunde.bemerkung = "";
        ReKunde.diagnose = "";
        // pflegestufe is text here, set to "0" rather than empty, so code that reads it as a
        // number gets a value it can parse.
        ReKunde.pflegestufe = "0";
        ReKunde.gebkat1 = "";
        ReKunde.gebkat2 = "";
        ReKunde.gebkat3 = "";
        ReKunde.gebkat4 = "";
        ReKunde.gebkat5 = "";
        // geboren is given a fixed, well-formed date string rather than an empty one.
        ReKunde.geboren = "01.01.2000";
        ReKunde.tel2 = "";
        ReKunde.mobil = "";
        ReKunde.ang1mobil = "";
        ReKunde.ang2mobil = "";
        return ReKunde;
        }

    /**
     * Returns a fixed customer data set as one String. The first line holds a single value, the
     * second is a header of semicolon-terminated column names, and each further line is one record
     * with its fields in header order. Records are joined by "\n" and the last one has no trailing
     * newline.
     */
    public static String getDemoKunden()
        {
        // The header lists 32 column names, each followed by ";". A record shorter or longer than
        // that keeps its extra or missing fields in the order they appear.
        String ReString = "130314120447\n" +
                "pati_nr;pfleger_nr;name1;name2;ort;strasse;tel;arzt1;arzt1tel;arzt2;arzt2tel;angename1;angename1tel1;angename1tel2;angename2;angename2tel1;angename2tel2;cave;allerg;bemerkung;diagnose;pflegestufe;gebkat1;gebkat2;gebkat3;gebkat4;gebkat5;gebtag;tel2;mobil;ang1mobil;ang2mobil;\n" +
                "1645;0;Adam;Salvina;47514 Batzen;Ilse-Schaeffer-Straße 185;079204-63940;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;22;0;0;19;3;26.02.1934;;;;;\n" +
                "1534;88;Asmus;Ainslie;47514 Batzen;Graetschelsteig 28;079916-90794;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;23;118;0;19;3;20.05.1928;;;;;\n" +
                "1557;99;Ave;Rosamund;47514 Batzen;Prinz-Adalbert-Weg 151;079151-37440;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;236;7;0;19;3;13.08.1920;079151-37440981;;;;\n" +
                "1673;10;Baer;Seibolt;47514 Batzen;Hibiskusweg 142;079203-109414;MR Austin Kindsgrab;07968-9916844;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;13.06.1956;;;;;\n" +
                "1623;0;Bitter;Bryanna;47514 Batzen;Finkengasse 175;079462-155227;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;Sohn 01234/0000;;0;21;0;0;19;3;13.01.1930;;;;;\n" +
                "248;65;Blöd;Luce;47514 Batzen;Solmsstraße 148;079830-147582;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;Beispiel, Arno;;;keine Angabe;;;Carla Muster;;;;2;305;9;0;19;3;23.12.1928;079830-1475825;;;;\n" +
                "1422;14;Blume;Danila;47514 Batzen;Holsteinerweg 81;079271-858587;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;21;7;0;19;3;27.10.1928;079271-85858;;;;\n" +
                "1432;46;Bolika;Oswaldo;47514 Batzen;Am Beyendorffpark 149;079633-458391;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Mustermann, Maria;;;;0;0;0;0;19;3;12.12.1999;;;;;\n" +
                "90;55;Bommel;Gereon;47514 Batzen;Lietzenseeufer 171;079385-98396;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;1;0;0;19;3;13.11.1954;079385-983961;;;;\n" +
                "1053;58;Bond;Guste;47514 Batzen;Herbsteiner Straße 184;079882-207566;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;26;355;0;19;3;15.06.1927;;;;;\n" +
                "1052;14;Brust;Tonya;47514 Batzen;Mühlenstraße 111;079747-5522003;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;06.01.1930;079747-55220;;;;\n" +
                "1233;10;Bude;Fränze;20268 Sossenheim;Guhmannstraße 180;079534-28067;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;22;0;0;19;3;26.06.1932;079534-280679;;;;\n" +
                "1670;0;Buktu;Gundela;47514 Batzen;Troppauer Straße 2;079617-94587;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;1;118;0;19;3;22.03.1927;;;;;\n" +
                "1443;97;Dampf;Erla;31131 Lauterschwan;Waldmeisterstraße 39;079813-33946;Dr. Thorgert Jesus;079629-996648;Notarzt;112;keine Angabe;;;keine Angabe;;;Erika Probe;;;;3;22;19;0;19;3;04.06.1919;079813-33946513;;;;\n" +
                "1624;112;Dom;Leveke;47514 Batzen;Oppenstraße 82;079140-3711861;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;20.08.1950;;;;;\n" +
                "1288;97;Duck;Meieli;47514 Batzen;Braunellenplatz 132;079747-426748;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;26;355;0;19;3;12.12.1923;079747-42674;;;;\n" +
                "1660;0;Dünnbrett;Annette;47514 Batzen;Karrasstraße 113;079886-7615552;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Petra Vorlage;;;;0;0;0;0;19;3;21.05.1951;;;;;\n" +
                "1569;0;Eimer;Sophie;47514 Batzen;Morgensternstraße 168;079580-2522600;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;39;40;0;19;3;13.04.1931;079580-252260;;;;\n" +
                "1515;21;Einer;Iibrahim;47514 Batzen;Arnsberger Straße 85;079564-855285;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Schablone - Entwurf;;;;2;344;186;0;19;3;29.08.1928;;;;;\n" +
                "44;17;Fahrer;Talida;47514 Batzen;Kunkelstraße 63;079219-587066;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;Musterfrau, Anke;012340001;;keine Angabe;;;;;;;1;299;355;0;19;3;11.04.1939;;;01700000000;;\n" +
                "1418;97;Fall;Cölestine;47514 Batzen;Willestraße 72;079708-75391;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;284;300;0;19;3;23.07.1927;079708-753910;;01700000000;;\n" +
                "1490;0;Fleisch;Herta;47514 Batzen;Lauterplatz 1;079307-5521220;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;18.10.1919;079307-55212201;;01700000000;;\n" +
                "860;112;Fritz;Mya;47514 Batzen;Karlshorster Weg 92;079632-8062492;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;VH ab 1.4.09 bis Betrag aufgebraucht ist.;;2;337;194;0;19;3;23.12.1934;079632-806249;;01700000000;;\n" +
                "1500;0;Geist;Prisca;47514 Batzen;Palmstraße 129;07934-604539;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;Marcumar;;;;2;287;15;0;19;3;05.11.1933;07934-60453;;01700000000;;\n" +
                "1376;17;Gossen;Xaviera;47514 Batzen;August-von-Württemberg-Str. 38;079480-2489580;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Attrappe, Jana;;;ab 01.02 neue Adresse nicht mehr Bahnhofstr.;1;217;218;0;19;3;29.09.1937;079480-24895805;;01700000000;;\n" +
                "1640;14;Groß;Odila;31131 Lauterschwan;Hainbuchenstraße 100;079191-9872634;Dr. med. Pola Muse;079815-740859;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;217;0;0;19;3;03.08.1934;079191-98726340;;01700000000;;\n" +
                "1611;14;Haft;Mikala;47514 Batzen;Lilly-Reich-Straße 135;079277-315545;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;26;355;0;19;3;25.03.1923;;;01700000000;;\n" +
                "1055;99;Hänsel;Laurids;47514 Batzen;Traugottstraße 30;079568-89345;Dr. med. Luitgardis Wutz;079230-99664;MR Maaike Silie;079756-9966486;keine Angabe;;;keine Angabe;;;;;;;0;272;0;0;19;3;28.06.1946;079568-893454;;01700000000;;\n" +
                "1170;58;Heiß;Aleksandr;47514 Batzen;Mittelbruchzeile 39;079334-4932576;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;298;19;0;19;3;23.04.1921;;;01700000000;;\n" +
                "1628;21;Hirn;Regnerus;47514 Batzen;Gustloffplatz 134;079725-3885801;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;08.10.1924;;;01700000000;;\n" +
                "1651;23;Höhle;Delaney;47514 Batzen;Rübezahlallee 93;079719-48561;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;07.08.1933;079719-48561292;;01700000000;;\n" +
                "1675;0;Holle;Minerva;47514 Batzen;Bartschiner Straße 48;079398-9457930;Notarzt;112;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;23;0;0;19;3;06.12.1933;;;01700000000;;\n" +
                "1199;0;Hundertmark;Lavrentj;31131 Lauterschwan;U  Üderseestraße 81;079806-89023;Dr. med. Pola Muse;079815-740859;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;26;0;0;19;3;07.05.1926;079806-890230;;01700000000;;\n" +
                "1509;0;Janisch;Serdar;47514 Batzen;Hindenburgplatz 120;079352-266430;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;3;0;269;0;19;3;07.02.1944;079352-2664303;;01700000000;;\n" +
                "1577;0;Jesus;Ilselotte;47514 Batzen;Am Graben 1;079137-8541621;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;Greta Kopie;;;;0;0;0;0;19;3;12.12.1999;079137-85416;;01700000000;;\n" +
                "1414;10;Juana;Simona;47514 Batzen;Brahmsstraße 179;079773-601237;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;332;333;0;19;3;11.03.1932;;;01700000000;;\n" +
                "1271;112;Käseberg;Danijela;47514 Batzen;Zabel-Krüger-Damm 73;079645-38858;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;19.03.1926;079645-3885801;;01700000000;;\n" +
                "1431;17;Kaze;Gerold;47514 Batzen;Andanteweg 96;079705-9775140;Dr. Tabitha Schwarzer;079524-991684;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;01.06.1936;079705-97751;;01700000000;;\n" +
                "1330;38;Keule;Kari;47514 Batzen;Randower Weg 105;079942-30459;Dr. Thorgert Jesus;079629-996648;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;20.09.1931;;;01700000000;;\n" +
                "1593;21;Keusch;Aristide;47514 Batzen;Ost-West-Achse 60;079405-144280;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;17.03.1938;;;01700000000;;\n" +
                "1452;28;Klein;Marella;47514 Batzen;Eschenstraße 104;079817-51725;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;284;118;0;19;3;16.01.1921;079817-5172556;;01700000000;;\n" +
                "1646;112;Kleiner;Rodelind;47514 Batzen;Mark-Twain-Straße 71;079245-572896;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;16.03.1940;;;01700000000;;\n" +
                "1622;112;König;Esteban;47514 Batzen;Hannaplatz 180;079527-13775;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;9;1;118;0;19;3;06.08.1940;;;01700000000;;\n" +
                "1667;23;Korn;Amoena;47514 Batzen;Nidecksteig 74;079533-8695346;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;PS beantragt;;;;1;21;7;0;19;3;05.07.1917;079533-86953;;01700000000;;\n" +
                "650;112;Kreuz;Dankrad;47514 Batzen;Michendorfer Straße 109;079650-23156;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;193;0;0;19;3;11.08.1933;;;01700000000;;\n" +
                "1444;0;Kron;Diane;47514 Batzen;Helen-Ernst-Straße 159;079412-39840;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;22;19;0;19;3;20.01.1921;;;01700000000;;\n" +
                "1591;21;Kules;Betti;47514 Batzen;Troppauer Straße 129;079660-8553642;Dr. Tabitha Schwarzer;079524-991684;Notarzt;112;keine Angabe;;;keine Angabe;;;Vorsorgevollmacht s.Pflegevertrag Hr. Platzhalter;;;;0;26;0;0;19;3;16.06.1924;079660-85536;;01700000000;;\n" +
                "624;23;Lämmer;Keld;47514 Batzen;Puchanstraße 121;079977-64262;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;Exempel, Sabine;;;;1;304;7;0;19;3;04.10.1936;079977-6426291;;01700000000;;\n" +
                "1519;65;Lang;Rocío;47514 Batzen;Wulfsheinstraße 170;079922-141056;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;Testmann, Anton;;;keine Angabe;;;;;;;1;185;186;0;19;3;17.11.1928;079922-14105;;;;\n" +
                "1468;65;Langer;Giles;47514 Batzen;Sackgasse 98;079589-33946;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;301;302;0;19;3;25.12.1917;079589-33946513;;;;\n" +
                "1671;0;Lichtmeß;Gioacchino;47514 Batzen;Begonienplatz 49;079670-6187093;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;223;224;0;19;3;05.04.1936;;;;;\n" +
                "1520;23;Lob;Luk;47514 Batzen;Damm 41;079273-91422;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;PS beantragt;;;;2;23;9;0;19;3;17.11.1934;079273-9142286;;;;\n" +
                "939;29;Löchle;Stephana;47514 Batzen;Hirseweg 158;079742-4616932;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;Bettina Modell;;;;2;0;7;0;19;3;10.11.1929;;;;;\n" +
                "1540;19;Mad;Godela;47514 Batzen;Lehndorffstraße 173;079246-85858;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;352;353;0;19;3;21.10.1927;079246-8585879;;;;\n" +
                "1340;112;Magdalena;Bonaventura;47514 Batzen;Kleine Präsidentenstraße 150;079754-19661;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;24.06.1926;079754-196619;;;;\n" +
                "1339;17;Mann;Vicky;47514 Batzen;Forchheimer Straße 119;079992-87606;Dr. med. Eginhard Zell;0797-632879;Dr. med. Nolde Blöd;079298-74085;keine Angabe;;;keine Angabe;;;Exempel, Sabine;;;;1;344;186;0;19;3;03.08.1941;079992-8760602;;;;\n" +
                "1372;38;Mauer;Felicita;47514 Batzen;Malchiner Straße 89;079671-64720;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;Ella Arbeit 012340002;2;21;7;0;19;3;23.09.1921;;;;;\n" +
                "711;38;Morris;Vaike;47514 Batzen;Güntherstraße 160;079968-642629;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;22;19;0;19;3;12.07.1935;079968-6426291;;;;\n" +
                "1073;29;Muse;Ayden;47514 Batzen;Plattnerstraße 157;079388-461614;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;27.01.1950;;;;;\n" +
                "833;112;Nase;Clelia;47514 Batzen;Adele-Schreiber-Krieger-Str. 1;079753-663403;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;26;355;0;19;3;07.03.1925;;;;;\n" +
                "1677;0;Ohse;Evzen;47514 Batzen;Centweg 149;079264-4758635;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;27.09.1940;079264-475863;;;;\n" +
                "1315;58;Pan;Olimpia;31131 Lauterschwan;Rinkartstraße 166;079819-2315639;Dr. Thorgert Jesus;079629-996648;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;11.08.1931;079819-23156;;;;\n" +
                "1354;112;Petersilie;Weston;47514 Batzen;Jägerweg 77;079671-9774357;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Marcumar;;;;0;21;0;0;19;3;04.04.1946;;;;;\n" +
                "1388;21;Pfahl;Lore;47514 Batzen;Konstanzer Straße 5;079533-5935923;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;Probe, Erika;;;;1;359;186;0;19;3;15.01.1924;079533-593592;;;;\n" +
                "1529;97;Pfennig;Marcas;47514 Batzen;Walther-Nernst-Straße 162;079188-3537137;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;23;9;0;19;3;03.05.1924;;;;;\n" +
                "1599;112;Plümli;Larry;47514 Batzen;Koserower Straße 87;079790-7364381;Dr. Thorgert Jesus;079629-996648;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;23.02.1929;;;;;\n" +
                "575;0;Pomm;Ariela;47514 Batzen;Am Birkenhügel 145;07973-298073;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;3;0;7;0;19;3;17.03.1919;07973-2980730;;;;\n" +
                "1608;5;Pütz;Savanna;31131 Lauterschwan;Heidelberger Platz 187;079819-7015717;Dr. Thorgert Jesus;079629-996648;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;11.06.1927;079819-70157177;;;;\n" +
                "1309;13;Reich;Floriane;11472 Lustheide;Rudolf-Reusch-Straße 82;079370-642629;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;Dummy, Gerda;;;;2;0;122;0;19;3;08.07.1924;079370-64262;;;;\n" +
                "1656;65;Rose;Rafaela;10401 Katzenhirn;Hausäckerweg 89;079668-33946;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;Berta Schablone-Entwurf;;;;0;356;0;0;19;3;03.06.1938;;;;;\n" +
                "22;99;Saufaus;Casey;47514 Batzen;Sternallee 156;079491-126886;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;Mustermann, Maria;;;;2;305;9;0;19;3;18.04.1955;079491-12688654;;;;\n" +
                "1572;0;Schlüpfer;Thabea;47514 Batzen;Südliche Stadtmauerstraße 46;079563-447444;Dr. Munira Kreuz;079201-93604;Notarzt;112;keine Angabe;;;keine Angabe;;;PS beantragen;;;;9;0;118;0;19;3;19.02.1946;079563-44744456;;;;\n" +
                "1659;23;Schwarzer;Marquise;47514 Batzen;Adele-Schreiber-Krieger-Str. 1;079797-30459;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;27.03.1926;;;;;\n" +
                "876;38;Sehr;Volkan;47514 Batzen;Alte Dahlwitzer Straße 127;079892-8902306;Dr. Tabitha Schwarzer;079524-991684;Notarzt;112;keine Angabe;;;keine Angabe;;;Exempel, Sabine;;;;1;322;19;0;19;3;25.01.1949;;;;;\n" +
                "1259;10;Siebenhaar;Landeline;47514 Batzen;Zellinger Weg 97;079393-531425;Dr. Tabitha Schwarzer;079524-991684;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;03.01.1924;079393-5314259;;;;\n" +
                "1430;58;Strammer;Evelyne;47514 Batzen;Wongrowitzer Steig 54;079627-51403;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Abbild, Karin;;;;1;304;7;0;19;3;13.11.1941;079627-51403194;;;;\n" +
                "1552;21;Tau;Thurid;47514 Batzen;Tychyer Straße 7;079135-593592;Dr. Thorgert Jesus;079629-996648;Notarzt;112;fdsfsd, sdfd;;;keine Angabe;;;;;;;1;22;19;0;19;3;21.07.1920;079135-59359;;;;\n" +
                "1555;0;Täufer;Ria;47514 Batzen;Seelbuschring 11;07971-572896;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;PS beantragt;;;;9;21;7;0;19;3;28.01.1921;;;;;\n" +
                "1109;29;Theke;Joris;47514 Batzen;Mollwitzstraße 188;079755-4092762;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;PS beantragt;;nach Absprache mit Tochter;;9;21;7;0;19;3;13.08.1934;079755-409276;;;;\n" +
                "1484;10;Thyen;Lance;47514 Batzen;Alte Friedrichstraße 159;079929-90440;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;39;40;0;19;3;15.09.1930;;;;;\n" +
                "1655;10;Tisch;Friddo;47514 Batzen;Stromerweg 81;079137-601237;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;0;333;0;19;3;26.01.1922;;;;;\n" +
                "1121;28;Tür;Burgl;47514 Batzen;Hans-Böhm-Zeile 95;079230-245734;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;23.01.1967;;;;;\n" +
                "1157;65;Uhr;Terezie;47514 Batzen;Schillerplatz 61;079556-88692;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;25.04.1926;079556-88692869;;;;\n" +
                "1642;0;Ungethüm;Lenio;47514 Batzen;Schächentaler Weg 188;079396-1410569;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;0;21;0;0;19;3;14.07.1928;;;;;\n" +
                "1467;0;Voller;Regina;47514 Batzen;Schemmstraße 18;079967-19992;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;2;21;7;0;19;3;18.05.1921;;;;;\n" +
                "995;0;Wand;Ado;31131 Lauterschwan;Heubergerweg 99;079868-482389;Dr. Thorgert Jesus;079629-996648;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;22;19;0;19;3;05.02.1925;079868-48238923;;;;\n" +
                "1352;10;Wein;Rina;47514 Batzen;Albertstraße 108;079300-715742;Dr. med. Innozenz Rose;079123-186869;Notarzt;112;keine Angabe;;;keine Angabe;;;;;;;1;21;7;0;19;3;11.04.1922;079300-7157421;;;;\n" +
                "877;88;Wilde;Telse;47514 Batzen;Schronfeldsteg 115;079799-143478;Dr. Tabitha Schwarzer;079524-991684;Notarzt;112;keine Angabe;;;keine Angabe;;;Berta, S-E;;;;3;26;355;0;19;3;02.04.1917;079799-14347;;;;\n" +
                "1276;100;Wurst;Ludwik;47514 Batzen;Trappenfelder Pfad 184;079117-647201;Dr. med. Eginhard Zell;0797-632879;Notarzt;112;keine Angabe;;;keine Angabe;;;Skizze, Ute;;;;0;310;0;0;19;3;12.12.1934;079117-64720;;;;\n" +
                "1173;58;Zell;Matteo;47514 Batzen;Wolfsäckerweg 89;079565-4932576;Dr. med. Luitgardis Wutz;079230-99664;Notarzt;112;keine Angabe;;;keine Angabe;;;;;VH 3.-10.2.2010 (stundenweise);;2;22;19;0;19;3;19.06.1927;079565-49325763;;;;";
        return ReString;
        }

    /**
     * Returns a fixed staff data set in the same layout as getDemoKunden: a single-value first
     * line, then a header of 9 semicolon-terminated column names, then one line per entry. Unlike
     * the customer set, this text ends with a newline after the last row.
     */
    public static String getDemoMAs()
        {
        // Holds 18 staff rows, not sorted by pfleger_nr. Some rows leave the gNr and pw fields
        // empty, and others give gNr as "0".
        String ReString = "1303150822\n" +
                "pfleger_nr;name_kurz;name;tel1;tel2;strasse;ort;gNr;pw;\n" +
                "1;AnnaB; Bolika, Anna;01234-77902;0173-7856120;Türkenstraße 45;Meinkot;0;;\n" +
                "10;BesteckK;Besteck, Karsten;01234-615407;0173-976431;Genglerstraße 55;Rammelfangen;;;\n" +
                "18;BogenE;Bogen, Ellen;01234-779027;;Rastatter Straße 88;Batzen;;;\n" +
                "12;GatorA;Gator, Ali;01234-2655182;0174-987654;Langfuhrer Allee 109;Batzen;0;;\n" +
                "17;HektikP;Hektik, Pascal;01234-26551;;Rauxeler Weg 169;Batzen;;;\n" +
                "9;KopfK;Kopf, Kasper;01234-4725616;0173-134679;Holzweg 149;Batzen;0;;\n" +
                "15;KreuzA;Kreuz, Andreas;01234-974212;0170-0123458;Hatzenporter Weg 51;Batzen;;;\n" +
                "4;ListischR;Listisch, Rea;01234-831366;;Lange Scheunengasse 160;Hohn;;;\n" +
                "16;MateurA;Mateur, Anni;01234-8219252;;Zehlendorfer Straße 45;Batzen;;;\n" +
                "20;MauerK;Mauer, Kai;01234-6154074;;Waldkauzstraße 27;Batzen;;;\n" +
                "2;PanseJ;Panse, Jim;01234-61540;0159-326597;Blankenburger Pflasterweg 108;Batzen;;;\n" +
                "7;PlatzD;Plaz, Dennis;01234-72338;0170-895623;Gadebuscher Straße 31;Hohn;;;\n" +
                "5;PolyE;Poly, Ester;01234-22503;0161-326598;Behnitz 14;Batzen;;;\n" +
                "6;PottJ;Pott, Jack;01234-5282023;;An der Heide 106;Batzen;0;;\n" +
                "19;SoftF;Soft, Flora;01234-9185713;0172-1234567;Oeserstraße 7;Batzen;0;;\n" +
                "8;TschernoB;Tscherno, Bill;01234-225038;0174-124578;Bredtschneiderstraße 155;Batzen;;;\n" +
                "3;WelschK;Welsch, Kauder;01234-86623;0172-316597;Am Dinkelfeld 89;Batzen;0;;\n" +
                "11;WerteC;Werte, Constanze;01234-42022;;Ekhofplatz 180;Batzen;;;\n";
        return ReString;
        }

    /**
     * Returns a fixed list of 12 services as text. It starts directly with the header
     * "nr;bezeichnung;", without the single-value first line the other two demo sets have, and it
     * has no trailing newline.
     */
    public static String getDemoMaLstgs()
        {
        // Each row is a number and a label, both terminated by a semicolon, in the same layout as
        // the header.
        String ReString = "nr;bezeichnung;\n" +
                "987;Apotheke;\n" +
                "986;Arzt;\n" +
                "982;Behörden;\n" +
                "984;Dienstbesprechg;\n" +
                "989;Pause;\n" +
                "980;Pflegearbeit;\n" +
                "988;Pflegeplanung;\n" +
                "990;Pflegevisite;\n" +
                "991;Rüstzeit;\n" +
                "983;Sonstiges;\n" +
                "981;Stationsarbeit;\n" +
                "985;WE Übergabe;";
        return ReString;
        }

    /**
     * Reads a whole text file into one String. This is an instance method, unlike the helpers
     * above, so callers need a CVars object. Any error is logged and swallowed: the caller gets
     * whatever was read before the failure, which is an empty String if opening failed, and cannot
     * tell that from an empty file.
     */
    public String readFile(String path, String filename) {
        BufferedReader br = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        StringBuilder text = new StringBuilder();
        try {
            File file;
            // An empty path means filename is used on its own, so it is resolved as given, either
            // absolute or against the working directory. Otherwise it is taken as a child of path.
            // A null path throws here, inside the try, and ends up as an empty result.
            if (path.length() == 0)
                file = new File(filename);
            else
                file = new File(path, filename);
            // InputStreamReader without a charset decodes with the platform default, so a file
            // written in another encoding may read back with altered characters.
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            String line;
            // readLine strips each line terminator, whether "\n", "\r" or "\r\n", and the loop
            // rejoins the lines with "\n" only between them. Example: a file holding "a\r\nb\n"
            // comes back as "a\nb". Both the trailing newline and the carriage return are lost.
            while ((line = br.readLine()) != null) {
                // The separator is added before every line except the first, which is why no
                // trailing "\n" appears. An empty first line followed by "x" comes back as "x"
                // rather than "\nx", because the builder is still empty when the second line
                // arrives.
                if (text.length() > 0)
                    text.append('\n');
                text.append(line);
            }
        } catch (Throwable e) {
            // Catching Throwable also catches errors beyond I/O failures, such as running out of
            // memory on a very large file. All of them are only logged.
            Log.e("WD", "Variablen.readFile()", e);
        } finally {
            // Closing runs in the finally block so the file handle is released on both success and
            // failure. Closing the outer BufferedReader already closes the streams it wraps, so
            // the later isr and fis calls act on streams that are already closed.
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e("WD", "Variablen.readFile().br.close()", e);
                }
            }
            if (null != isr) {
                try {
                    isr.close();
                } catch (IOException e) {
                    Log.e("WD", "Variablen.readFile().isr.Close()", e);
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("WD", "Variablen.readFile().fis.Close()", e);
                }
            }
        }
        // Any text collected before an exception is still returned, so a failure in mid-read can
        // yield a truncated result.
        return text.toString();
    }

    /**
     * Writes text to a file, replacing any existing content. This is an instance method like
     * readFile. Failures are logged and swallowed, so the caller gets no signal that the write did
     * not happen.
     */
    public void writeFile(String path, String filename, String text) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            File file;
            // Path handling matches readFile: an empty path uses filename alone, otherwise the
            // file is created inside path. A null path throws inside the try and is only logged.
            if (path.length() == 0)
                file = new File(filename);
            else
                file = new File(path, filename);
            // FileOutputStream opened without the append flag truncates an existing file. Even
            // when the write that follows fails, the old content may already be gone.
            fos = new FileOutputStream(file);
            // Encodes with the platform default charset, so readFile reads the text back unchanged
            // only on a device using the same default.
            osw = new OutputStreamWriter(fos);
            // The writer may hold characters in a buffer after this call. They reach the file only
            // when osw is flushed or closed below.
            osw.write(text);
        } catch (Throwable e) {
            // Catching Throwable covers a missing directory, a permission failure and a null text
            // alike. In every case the only trace is the log entry.
            Log.e("WD", "Variablen.writeFile()", e);
        } finally {
            // osw is closed before fos because closing the writer flushes its buffered characters
            // into fos. Closing fos first would drop whatever the writer still held.
            if (null != osw) {
                try {
                    osw.close();
                } catch (IOException e) {
                    Log.e("WD", "Variablen.writeFile().osw.close()", e);
                }
            }
            // Closing the writer has already closed fos, so this call only acts on a stream that
            // is already closed. It is needed on its own when the writer was never created, for
            // example when OutputStreamWriter construction threw.
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("WD", "Variablen.writeFile().fos.close()", e);
                }
            }
        }
    }
    }
