/*
 * Requests a new UUID from the server in the background and keeps the first entry of the "uuids"
 * array of the JSON reply. doInBackground reads and parses the body only when the inherited
 * failure flag is clear and the status is 200. Afterwards it logs and toasts failures, stops the
 * shared performance monitor and returns the status code. Once the task has finished, callers read
 * the raw body through getResultString and the extracted UUID through getResultJSONString.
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
import org.json.JSONException;
import org.json.JSONObject;

public class GetUUIDAsyncTask extends AbstractAsyncTask {

    private String address = "";
    private Exception expt = null;
    private HttpResponse response = null;
    private String responseString = null;
    /**
     * Stays empty unless a 200 reply parsed and held at least one entry under uuids.
     */
    private String uuid = "";

    public GetUUIDAsyncTask(Activity activity) {
        super(activity);
        this.address = ModelController.getConnectionUUIDUrl();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        response = getFromHttp(address);
        try {
            if (!failure && statusLine.getStatusCode() == HttpStatus.SC_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                responseString = builder.toString();
                JSONObject JSONobj;
                try {
                    JSONobj = new JSONObject(responseString);
                    // For a reply whose uuids array holds a single string, that string becomes
                    // uuid; a missing key or an empty array throws JSONException instead.
                    uuid = JSONobj.getJSONArray("uuids").getString(0);

                } catch (JSONException e) {
                    // A parse error is only printed: failure stays false, so the task still counts
                    // as successful with an empty uuid.
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            failure = true;
            this.expt = e;
        } catch (Exception e) {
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
                Log.i(getClass().toString(), "Eine neue UUID wurde erfolgreich angefordert");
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

    /**
     * Returns the extracted UUID, or an empty string if the request or the parsing did not produce
     * one.
     */
    public String getResultJSONString() {
        return uuid;
    }

    @Override
    public void closeClientConnection() {
    }
}
