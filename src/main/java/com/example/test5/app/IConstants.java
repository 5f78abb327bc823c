/*
 * Constants shared by the controller and the task classes: the marker for "no status yet",
 * document column names, connection defaults with the pattern used to validate number settings,
 * the error threshold and some check strings.
 */
package com.example.test5.app;

public interface IConstants {
    /**
     * Marker meaning that no HTTP status has been received; the tasks compare against it before
     * logging.
     */
    int initialConnectionStatus = -1;
    String intern_uuidFunktionColumn = "intern_uuidFunktion";
    String intern_uuidProduktColumn = "intern_uuidProdukt";
    String intern_ErstellerColumn = "intern_Ersteller";
    String intern_ZuletztModifiziertUmColumn = "intern_ZuletztModifiziertUm";
    String intern_ZuletztModifiziertVonColumn = "intern_ZuletztModifiziertVon";
    String intern_GeloeschtColumn = "intern_Geloescht";
    String intern_DokumententypColumn = "intern_Dokumententyp";
    String kundeColumn="Kunde";
    /**
     * The count that GetManyUUIDsAsyncTask writes into its success log line.
     */
    int fetchingUUIDsCount=100;
    int CouchDBDefaultConnectionPort = 5984;
    int CouchDBDefaultConnectionTimeOut = 15000;
    int CouchDBDefaultConnectionReadTimeOut = 10000;
    boolean CouchDBDefaultConnectionUseSSL = false;
    boolean CouchDBDefaultAcceptSelfSignedSSLCertificates=false;
    // Port and timeouts (seconds) as typed: digits only, at most five
    String CouchDBNumberPattern="\\d{1,5}";
    /**
     * Any status at or above this counts as a failure, for example 404 or 500.
     */
    int CouchDBErrorsBeginsWithErrorCode=400;
    //Temporäre Strings zum Prüfen
    String requirementsString="Anforderung";
    String functionsString="Funktion";
    String productsString="Produkt";
    String FAQString="Frage";
    String failureString="Fehler";
}
