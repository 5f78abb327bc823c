/*
 * Requests a batch of UUIDs from the address that ModelController supplies, parses the JSON reply
 * and keeps the "uuids" array both as a JSONArray and as a list of strings. The GET, the release
 * of the connection, the toast and the logging follow the same path as GetAsyncTask. After the
 * task finishes, the failure flag goes to ViewController, and callers read the results through the
 * getters.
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
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetManyUUIDsAsyncTask extends AbstractAsyncTask {
    private String address = "";
    private JSONArray jsonArray;
    private ArrayList<String> jsonArrayList = new ArrayList<String>();
    private Exception expt = null;
    // HttpResponse hält eigentlich den gesamten Response drin
    private HttpResponse response = null;
    private String responseString = null;

    /**
     * The address is taken once, when the task is constructed.
     */
    public GetManyUUIDsAsyncTask(Activity activity) {
        super(activity);
        this.address = ModelController.getConnectionManyUUIDsUrl();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        response = getFromHttp(address);
        try {
            // Only a 200 response is read and parsed. Any other success code leaves both results
            // empty without setting failure.
            if ((!failure) && (statusLine.getStatusCode() == HttpStatus.SC_OK)) {
                StringBuilder string = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(
                                response.getEntity().getContent(), "UTF-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    string.append(line);
                }
                bufferedReader.close();
                responseString = string.toString();
                try {
                    // Die Antwort ist ein JSONObject und enthält ein JSONArray
                    // Da Objekte hier keine Namen haben, erhält man sie anhand des Indexes
                    JSONObject jsonObject = new JSONObject(responseString);
                    jsonArray = jsonObject.getJSONArray("uuids");
                    //only for debug:
                    jsonArray.getString(0);
                    if (jsonArray != null) {
                        // Copies each entry as a string. For example, a reply with three UUIDs
                        // gives a list of size three.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Hole den JSONString an Stelle i
                            jsonArrayList.add(jsonArray.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    // expt is not set here, so the error log below is skipped and the stack trace
                    // is printed instead.
                    failure = true;
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            failure = true;
            expt = e;
        } catch (Exception e) {
            failure = true;
            expt = e;
        } finally {
            // Releases the connection even after a read or parse error.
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
                Log.i(getClass().toString(), String.format("%d UUIDs wurden erfolgreich angefordert", fetchingUUIDsCount));
            }
        }
        //ergibt in onPostExecute(Result) das result
        return getStatusCode();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        ViewController.changeFragmentMainActivityOnFailureState(activity, failure);
    }

    @Override
    public void closeClientConnection() {
        // Also after a read error, the connection goes back to the pool
        releaseConnection(response);
    }

    @Override
    public String getResultString() {
        return responseString;
    }

    /**
     * Null when the request failed or the reply had no "uuids" array.
     */
    public JSONArray getResultJSONArray() {
        return jsonArray;
    }

    /**
     * Returns the task's own list, which stays empty on failure.
     */
    public ArrayList getResultJSONArrayList() {
        return jsonArrayList;
    }
}
