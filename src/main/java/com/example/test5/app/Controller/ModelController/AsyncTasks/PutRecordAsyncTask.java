/*
 * Sends a JSON document with an HTTP PUT to the record address built from a UUID, then reads back
 * the server's reply. doInBackground opens the connection through putOrDeleteOnHttp and writes the
 * body. It then reads the response text line by line and records the response code both in the
 * task and through ModelController.setConnectionStatus. A code at or above
 * CouchDBErrorsBeginsWithErrorCode marks the task as failed. The connection is disconnected in a
 * finally block, and onPostExecute reports the failure state to the main activity.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class PutRecordAsyncTask extends AbstractAsyncTask {

    private String address = "";
    private String uuid = "";
    private String json = "";
    private Exception expt = null;
    private String responseString = null;

    public PutRecordAsyncTask(Activity activity, String uuid, String json) {
        super(activity);
        this.uuid = uuid;
        this.json = json;
        // The uuid only selects the record URL; the request body is json as given.
        this.address = ModelController.getConnectionGetOrPutRecordUrl(uuid);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        StringBuilder sb = new StringBuilder();
        putOrDeleteOnHttp("PUT", address);
        try {

            if (!failure) {
                // The body must be written and the writer closed before the input stream is
                // opened, because reading the reply is what completes the request.
                OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
                out.write(json);
                out.flush();
                out.close();

                InputStream stream = http.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                String newline = Controller.getSystemLineSeparator();
                while ((line = br.readLine()) != null) {
                    // Unlike the GET tasks, each line keeps a trailing system line separator, so a
                    // two-line reply ends up with one separator after each line.
                    sb.append(line + newline);
                }
                br.close();
                responseString = sb.toString();
                responseStatus = http.getResponseCode();

                ModelController.setConnectionStatus(responseStatus);
                // A status failure sets no exception, so it is toasted below but not logged as a
                // network error.
                if (responseStatus >= CouchDBErrorsBeginsWithErrorCode) {
                    failure = true;
                }
            }

        } catch (IOException e) {
            failure = true;
            this.expt = e;
        } finally {
            closeClientConnection();
        }

        if (failure && expt != null) {
            if (responseStatus != initialConnectionStatus) {
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + " " + responseStatus + " " + statusLine.getReasonPhrase() + " " + Controller.getSystemLineSeparator() + expt.toString());
            } else {
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + expt.toString());
            }
        }
        makeToastOnFailure();

        ModelController.performanceMonitor.stop();
        Log.i(getClass().toString(), ModelController.performanceMonitor.toString());

        if (!failure) {
            if (BuildConfig.DEBUG) {
                Log.i(getClass().toString(), "Ein Datensatz wurde erfolgreich geändert oder neu angelegt");
            }
        }
        return getStatusCode();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        ViewController.changeFragmentMainActivityOnFailureState(activity, failure);
    }


    @Override
    public String getResultString() {
        return responseString;
    }

    @Override
    public void closeClientConnection() {
        if (http != null) {
            http.disconnect();
        }
    }
}
