/*
 * Deletes one record on the server. The constructor builds the delete address from the record's
 * uuid and revision, and doInBackground sends a DELETE through putOrDeleteOnHttp and turns the
 * response code into the task's status and failure flag. Back on the UI thread, onPostExecute
 * hands the failure flag to ViewController. No response body is kept.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

import android.app.Activity;
import android.util.Log;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.R;

import java.io.IOException;

public class DeleteRecordAsyncTask extends AbstractAsyncTask {
    private String address = "";
    private String uuid = "";
    private String rev = "";
    private Exception expt = null;

    public DeleteRecordAsyncTask(Activity activity, String uuid, String rev) {
        super(activity);
        this.uuid = uuid;
        this.rev = rev;
        failure = false;
        // The address is built once, at construction time, from the connection settings that
        // ModelController holds at that moment.
        address = ModelController.getConnectionDeleteUrl(uuid, rev);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        putOrDeleteOnHttp("DELETE", address);
        try {
            // Skipped when putOrDeleteOnHttp has already failed; in that case http may be null.
            if (!failure) {
                // getResponseCode reads the status line. For example, 200 leaves failure false,
                // while 404 or 409 sets it.
                responseStatus = http.getResponseCode();
                ModelController.setConnectionStatus(responseStatus);
                if (responseStatus >= CouchDBErrorsBeginsWithErrorCode) {
                    failure = true;
                }
            }
        } catch (IOException e) {
            failure = true;
            expt = e;
        } finally {
            // Disconnects on every path, including after an IOException.
            closeClientConnection();
        }
        // Only an exception thrown here is logged. A failure that comes only from the status code
        // writes no log line in this method.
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
                Log.i(getClass().toString(), "Der Datensatz wurde erfolgreich gelöscht");
            }
        }
        //Der Rückgabewert bei doInBackground, ergibt den Parameterwert von onPostExecute(Result)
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
        // http is null when the URL check or openConnection failed, so there is nothing to
        // disconnect.
        if (http != null) {
            http.disconnect();
        }
    }

    @Override
    public String getResultString() {
        //Eigentlich nicht vorhanden
        return null;
    }
}
