/*
 * Android Application subclass that, at startup, stores the application context in a static field,
 * reads the phone owner's display name from the contacts profile, and copies the connection
 * settings from the default shared preferences into ModelController. Other classes reach these
 * values through static getters, so they are set only once onCreate has run. At exit a shutdown
 * hook hands the pooled HTTP connections back to ModelController for release. The class also
 * returns the current device log as dumped by logcat, either as one string or as a list of lines.
 */
package com.example.test5.app.Controller;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.IConstants;
import com.jamonapi.Monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Controller extends Application implements IConstants {
    // Die Hauptbindung zwischen Model und View
    protected static Context context;
    /**
     * Stays null when the contacts profile query returns no rows.
     */
    private static String deviceOwner;
    private static SharedPreferences sharedPreferences = null;
    private static String lineSeparator = System.getProperty("line.separator");
    public static Monitor performanceMonitor = null;

    /**
     * The context must be stored first, because the profile query and getSharedPreferences both go
     * through it.
     */
    public void onCreate() {
        super.onCreate();
        Controller.context = getApplicationContext();
        /**
         * Den Device-Owner holen, der auf dem Handy-System eingetragen ist
         */
        Cursor c = getContext().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        // A device without an owner profile gives zero rows, and the owner name is left unset.
        if (c.getCount() > 0) {
            c.moveToFirst();
            // Takes the display name of the first profile row only.
            deviceOwner = c.getString(c.getColumnIndex("display_name"));
        }
        c.close();
        /**
         * Sharedpreferences erzeugen
         */
        Controller.getSharedPreferences();
        // setGlobalPreferences reads the sharedPreferences field directly, so it has to run after
        // the getSharedPreferences call above has filled that field.
        Controller.setGlobalPreferences();
        /**
         * Registriere Shutdown Hook um Ressourcen für Httpclient wieder freizugeben
         */
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ModelController.shutdownClientConnectionManager();
            }
        });
    }

    public static String getDeviceOwner() {
        return deviceOwner;
    }

    public static Context getContext() {
        return context;
    }

    public static String getSystemLineSeparator() {
        return lineSeparator;
    }

    /**
     * Created lazily on first use and then reused; it needs the context, which onCreate sets
     * before the first call.
     */
    public static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences;
    }

    /**
     * Pushes each stored connection setting into ModelController. Text values fall back to an
     * empty string, and the port and the two timeouts fall back to the constants whenever the
     * stored text is not a number.
     */
    public static void setGlobalPreferences() {
        String prefsString = null;
        int prefsInt = 0;
        prefsString = sharedPreferences.getString("connection_ipadress", "");
        ModelController.setConnectionIP(prefsString);
        prefsString = sharedPreferences.getString("connection_port", null);
        // For example, "8080" gives port 8080, while "", "80a" or the six-digit "123456" all give
        // 5984.
        if (prefsString == null || !prefsString.matches(CouchDBNumberPattern)) { // empty or not a number: the default
            prefsInt = CouchDBDefaultConnectionPort;
        } else {
            // The pattern allows at most five digits, so the largest value is 99999 and
            // Integer.valueOf cannot overflow.
            prefsInt = Integer.valueOf(prefsString);
        }
        ModelController.setConnectionPort(prefsInt);
        prefsString = sharedPreferences.getString("connection_database", "");
        ModelController.setConnectionDatabase(prefsString);
        prefsString = sharedPreferences.getString("connection_username", "");
        ModelController.setConnectionUserName(prefsString);
        prefsString = sharedPreferences.getString("connection_password", "");
        ModelController.setConnectionPassword(prefsString);
        boolean prefsBoolean =
                sharedPreferences.getBoolean("use_ssl", CouchDBDefaultConnectionUseSSL);
        ModelController.setConnectionUseSSL(prefsBoolean);
        prefsBoolean =
                sharedPreferences.getBoolean("accept_selfsigned_ssl_certificates", CouchDBDefaultAcceptSelfSignedSSLCertificates);
        ModelController.setConnectionAcceptSelfSignedSSLCertificates(prefsBoolean);
        prefsString =
                sharedPreferences.getString("connection_timeout", null);
        if (prefsString == null || !prefsString.matches(CouchDBNumberPattern)) {
            // With the default of 15000 this gives 15.
            prefsInt = CouchDBDefaultConnectionTimeOut / 1000; // the defaults are in milliseconds, the setters take seconds
        } else {
            prefsInt = Integer.valueOf(prefsString);
        }
        ModelController.setConnectionTimeOut(prefsInt);
        prefsString =
                sharedPreferences.getString("connection_readtimeout", null);
        if (prefsString == null || !prefsString.matches(CouchDBNumberPattern)) {
            // With the default of 10000 this gives 10.
            prefsInt = CouchDBDefaultConnectionReadTimeOut / 1000; // the defaults are in milliseconds, the setters take seconds
        } else {
            prefsInt = Integer.valueOf(prefsString);
        }
        ModelController.setConnectionReadTimeOut(prefsInt);
    }

    public static String getApplicationLogString() {
        return getApplicationLogStringBuilder().toString();
    }

    /**
     * "logcat -d" dumps the current log buffer and then exits, so the loop ends when the buffer
     * has been read. An IOException is swallowed, and the builder then holds whatever was read so
     * far, possibly nothing.
     */
    public static StringBuilder getApplicationLogStringBuilder() {
        StringBuilder logBuilder = new StringBuilder();
        /**
         * Filtern wäre noch möglich, z.B. mit: logcat ActivityManager:I MyApp:D *:S
         * This command turns off all log messages except for those with the tag "ActivityManager" and priority of
         * "Info" or higher, and for those with the tag "MyApp" and priority of "Debug" or higher.
         */
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String resultString = "";
            while ((resultString = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so the system separator is added back after each
                // line.
                logBuilder.append(resultString + lineSeparator);
            }
            bufferedReader.close();
        } catch (IOException e) {
        }
        return logBuilder;
    }

    /**
     * Reads the same dump as getApplicationLogStringBuilder, but stores one element per line, each
     * still ending with the system separator. Read errors again leave a partial or empty list.
     */
    public static ArrayList getApplicationLogArrayList() {
        ArrayList<String> logArrayList = new ArrayList<String>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String resultString = "";
            while ((resultString = bufferedReader.readLine()) != null) {
                logArrayList.add(resultString + lineSeparator);
            }
            bufferedReader.close();
        } catch (IOException e) {
        }
        return logArrayList;
    }


}
