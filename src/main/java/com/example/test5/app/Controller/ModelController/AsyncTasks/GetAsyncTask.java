/*
 * Fetches one address with a GET through getFromHttp and keeps the whole body as a single string.
 * Only a 200 response is read; the connection then goes back to the pool in every case. After the
 * task finishes, the failure flag is passed to ViewController, and callers collect the body
 * through getResultString.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

import android.app.Activity;
import android.util.Log;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class GetAsyncTask extends AbstractAsyncTask {
    private String address = "";
    private Exception expt = null;
    // HttpResponse hält eigentlich den gesamten Response drin
    private HttpResponse response = null;
    private String responseString = null;

    public GetAsyncTask(Activity activity, String address) {
        super(activity);
        this.address = address;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        response = getFromHttp(address);
        try {
            // statusLine is non-null here, since getFromHttp sets failure whenever it is missing.
            // Any other success code, such as 201 or 304, leaves responseString null without
            // setting failure.
            if ((!failure) && (statusLine.getStatusCode() == HttpStatus.SC_OK)) {
                StringBuilder string = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(
                                response.getEntity().getContent(), "UTF-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops the line endings, so the lines are joined with nothing
                    // between them.
                    string.append(line);
                }
                bufferedReader.close();
                responseString = string.toString();
            }
        } catch (IOException e) {
            failure = true;
            expt = e;
        } catch (Exception e) {
            failure = true;
            expt = e;
        } finally {
            closeClientConnection();
        }
        // Für das Logging
        if (failure && expt != null) {
            if (responseStatus != initialConnectionStatus) {
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + " " + responseStatus + " " + statusLine.getReasonPhrase() + " " + Controller.getSystemLineSeparator() + expt.toString());
            } else {
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + expt.toString());
            }
        }
        // Eine Fehlermeldung senden
        makeToastOnFailure();
        // Prüfe auf Fehlerverhalten
        ModelController.performanceMonitor.stop();
        // Logs the monitor's timing summary for this request.
        Log.i(getClass().toString(), ModelController.performanceMonitor.toString());
        if (!failure) {
            if (BuildConfig.DEBUG) {
                Log.i(getClass().toString(), "Daten wurden erfolgreich angefordert");
            }
        }
        //ergibt in onPostExecute(Result) das result
        return getStatusCode();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground has returned.
        ViewController.changeFragmentMainActivityOnFailureState(activity, failure);

    }

    @Override
    public void closeClientConnection() {
        // Also after a read error, the connection goes back to the pool
        releaseConnection(response);
    }

    @Override
    public String getResultString() {
        // Null until a 200 body has been read completely. It also stays null after a failure.
        return responseString;
    }
}
