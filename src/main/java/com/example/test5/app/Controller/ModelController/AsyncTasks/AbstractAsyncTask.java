/*
 * Base class for the app's background HTTP tasks. It checks a URL and then either runs a GET
 * through the pooled Apache HttpClient that ModelController provides, or opens an
 * HttpURLConnection with Basic authentication for a given method such as PUT or DELETE. Both paths
 * record the HTTP status in responseStatus and in ModelController. They set failure on a malformed
 * URL, on an I/O error or on a status of 400 or more, and show at most one network-error toast per
 * task. A subclass calls one of the two request methods in doInBackground, reads the result, frees
 * the connection through closeClientConnection and stops the performance monitor; these methods
 * start that monitor but stop it themselves only on failure.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.IConstants;
import com.example.test5.app.R;
import com.jamonapi.MonitorFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class AbstractAsyncTask extends AsyncTask<Void, Void, Integer> implements IConstants, ICloseConnection, IGetResultString {
    /**
     * Static, so every task instance shares the manager and client most recently fetched from
     * ModelController.
     */
    protected static ClientConnectionManager ccm = null;
    protected static DefaultHttpClient httpClient = null;
    // Für self signed Zertifikate: auch dann muss der Hostname zum Zertifikat passen
    protected static final HostnameVerifier VERIFY_HOSTNAME = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
    /**
     * Needed to post the toast onto the UI thread; subclasses also pass it to ViewController.
     */
    protected Activity activity = null;
    /**
     * initialConnectionStatus (-1) means that no HTTP status has been received yet. The logging
     * branches test this value.
     */
    protected int responseStatus = initialConnectionStatus;
    protected StatusLine statusLine = null;
    protected HttpURLConnection http = null;
    protected boolean failure = false;
    /**
     * Once this is true, the instance shows no further toasts. Only the constructor resets it.
     */
    protected boolean failureTelled = false;
    private Exception expt = null;
    private URL url = null;
    private URI uri = null;

    /**
     * Also resets the shared ModelController status to -1, so a status left over from an earlier
     * task is not read as this task's result.
     */
    public AbstractAsyncTask(Activity activity) {
        this.activity = activity;
        // Falls die gleiche instanz zu verschiedenen Zeiten benutzt wird
        failure = false;
        failureTelled = false;
        expt = null;
        ModelController.setConnectionStatus(initialConnectionStatus);
    }

    public boolean getFailureState() {
        return failure;
    }

    public int getStatusCode() {
        return responseStatus;
    }

    /**
     * die URLs prüfen
     */
    private void checkURL(String addressURL) {
        // The multi-argument URI constructor quotes illegal characters and drops the fragment. For
        // example, a path "/db/a b" becomes "/db/a%20b". On either exception failure is set and
        // the toast is shown at once.
        try {
            url = new URL(addressURL);
            uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
        } catch (MalformedURLException e) {
            failure = true;
            Log.e(getClass().toString(), e.getStackTrace().toString());
        } catch (URISyntaxException e) {
            failure = true;
            Log.e(getClass().toString(), e.getStackTrace().toString());
        }
        // Eine Fehlermeldung senden
        makeToastOnFailure();
    }

    protected void makeToastOnFailure() {
        // Eine Fehlermeldung senden
        if (failure && !failureTelled) {
            // doInBackground runs on a worker thread, and a Toast has to be shown from the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Controller.getContext(), Controller.getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            });
            failureTelled = true;
        }
    }

    /**
     * Returns null when the URL is invalid or when execute throws. Otherwise it returns the
     * response even for an error status, in which case its content has already been closed. The
     * caller must pass a non-null response to releaseConnection.
     */
    protected HttpResponse getFromHttp(String addressURL) {
        failure = false;
        expt = null;
        HttpResponse response = null;
        checkURL(addressURL);
        if (!failure) {
            // Compile Address and create client
            ModelController.setConnectionStatus(initialConnectionStatus);
            // The monitor is kept in a static ModelController field that all tasks share.
            ModelController.performanceMonitor = MonitorFactory.start("Start der Performancemessung für getFromHttp");
            responseStatus = initialConnectionStatus;
            ccm = ModelController.getThreadSafeConnectionManager();
            httpClient = ModelController.getThreadSafeHttpClient();
            try {
                HttpContext ctx = new BasicHttpContext();
                // Ein HttpGet-Objekt erstellen
                HttpGet get = new HttpGet(uri.toString());
                // HttpResponse erzeugen, mit HttpContext
                response = httpClient.execute(get, ctx);
                // Prüfe auf Fehlerverhalten des Client
                this.statusLine = response.getStatusLine();
                if (statusLine != null) {
                    responseStatus = statusLine.getStatusCode();
                    // For example, 404 or 409 counts as a failure, while 200 or 304 does not.
                    if (statusLine.getStatusCode() >= CouchDBErrorsBeginsWithErrorCode) {
                        failure = true;
                        Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + " " + responseStatus + " " + statusLine.getReasonPhrase());
                        Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error2));
                    }
                }
                else if (statusLine == null)
                {
                    failure = true;
                    Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error));
                    Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error3));
                }
                if (failure) {
                    // Immer die connection schließen, wenn ein Fehler vorliegt
                    if ((response != null) && (response.getEntity() != null)) {
                        // Closing the content on failure keeps an error response from holding a
                        // pooled connection.
                        response.getEntity().getContent().close();
                    }
                }
            } catch (IOException e) {
                failure = true;
                expt = e;
            } catch (Exception e) {
                failure = true;
                expt = e;
            }
            if (expt != null) {
                // A status other than -1 means that a response had already arrived before the
                // exception, so its code and reason go into the log.
                if (responseStatus != initialConnectionStatus) {
                    Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + " " + responseStatus + " " + statusLine.getReasonPhrase() + " " + Controller.getSystemLineSeparator() + expt.toString());
                } else {
                    Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + expt.toString());
                }
            }
            // Prüfe auf Fehlerverhalten
            if (failure) {
                // On success the monitor keeps running so that the subclass can stop it after
                // reading the body.
                ModelController.performanceMonitor.stop();
            }
            // Eine Fehlermeldung senden
            makeToastOnFailure();
            // Publishes the received status, or -1 when no response arrived.
            ModelController.setConnectionStatus(responseStatus);
        }
        return response;
    }

    /**
     * Gibt die Verbindung des Response an den Pool zurück, auch wenn sein Inhalt nicht oder nur
     * zum Teil gelesen wurde
     */
    protected void releaseConnection(HttpResponse response) {
        try {
            if (response != null && response.getEntity() != null) {
                // IOExceptions from consuming the content are only logged.
                response.getEntity().consumeContent();
            }
        } catch (IOException e) {
            Log.e(getClass().toString(), e.toString());
        }
    }

    /**
     * Bei dieser Verbindung allen Zertifikaten vertrauen
     */
    protected static void trustAllHosts(HttpsURLConnection https) {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[]{};
            }

            // Both check methods return without throwing, so every client and server certificate
            // chain is accepted.
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }
        }};
        // Install the all-trusting trust manager on this connection only
        try {
            // If the context cannot be created or initialised, the error is only logged and the
            // connection keeps its default socket factory.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            https.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Log.e(AbstractAsyncTask.class.getSimpleName(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + e.toString());
        }
    }

    // Für put and delete imports
    protected synchronized void putOrDeleteOnHttp(String method, String addressURL) {
        // On success, http holds an opened and connected connection, but its response has not been
        // read. The caller reads the response code and disconnects. The method is synchronized on
        // the task instance.
        failure = false;
        expt = null;
        checkURL(addressURL);
        http = null;
        if (!failure) {
            ModelController.setConnectionStatus(initialConnectionStatus);
            ModelController.performanceMonitor = MonitorFactory.start("Start der Performancemessung für putOrDeleteOnHttp");
            String userPassword = String.format("%s:%s", ModelController.getConnectionUserName(),
                    ModelController.getConnectionPassword());
            // NO_WRAP keeps the Base64 text on one line, so it fits into a single Authorization
            // header value.
            byte[] encod = Base64.encode(userPassword.getBytes(), Base64.NO_WRAP);
            String encoding = new String(encod);
            try {
                // Für SSL Verbindung
                if (url.getProtocol().toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    // Falls self-signed https certificate
                    if (ModelController.getConnectionAcceptSelfSignedSSLCertificates()) {
                        trustAllHosts(https);
                        //Bei jedem Host verifizieren
                        https.setHostnameVerifier(VERIFY_HOSTNAME);
                    }
                    http = https;
                    // Für unverschlüsselte Verbindung
                } else {
                    http = (HttpURLConnection) url.openConnection();
                }
            } catch (IOException e) {
                failure = true;
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + e.toString());
            }
            if (!failure) {
                // Both timeouts are passed on unchanged from ModelController.
                http.setConnectTimeout(ModelController.getConnectionTimeOut());
                http.setReadTimeout(ModelController.getConnectionReadTimeOut());
                http.setRequestProperty("Authorization", "Basic " + encoding);
                try {
                    http.setRequestMethod(method);
                    // Only PUT and POST get JSON headers and an output stream. A DELETE goes out
                    // without a body.
                    if (method.equals("PUT") || method.equals("POST")) {
                        http.setRequestProperty("Accept", "application/json");
                        http.setRequestProperty("Content-Type", "application/json");
                        http.setDoInput(true);
                        http.setDoOutput(true);
                        http.setUseCaches(true);
                    }
                    responseStatus = initialConnectionStatus;
                    // Opens the connection; a ProtocolException from an unknown method name and an
                    // IOException from connecting both set failure.
                    http.connect();
                } catch (ProtocolException e) {
                    failure = true;
                    Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + e.toString());
                } catch (IOException e) {
                    failure = true;
                    Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + e.toString());
                }
            }
            // Prüfe auf Fehlerverhalten
            if (failure) {
                // As in getFromHttp, the monitor is stopped here only on failure.
                ModelController.performanceMonitor.stop();
            }
            // Eine Fehlermeldung senden
            makeToastOnFailure();
        }
    }
}
