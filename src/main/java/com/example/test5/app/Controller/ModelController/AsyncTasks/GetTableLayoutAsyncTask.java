/*
 * Fetches a JSON document over HTTP in the background and then hands it to the view layer to fill
 * a table of radio buttons. doInBackground reads the body into responseString only when the
 * inherited failure flag is clear and the status is 200. It then logs and toasts any failure,
 * stops the shared performance monitor and returns the status code. onPostExecute parses
 * responseString and passes it, with the table, button list, listener and fragment, to
 * ViewController, then reports the final failure state to the main activity. The connection is
 * released in a finally block whatever happens while reading.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.R;
import com.example.test5.app.View.Fragments.Main.Container.AbstractFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTableLayoutAsyncTask extends AbstractAsyncTask {

    private String address = "";
    private Exception expt = null;
    private HttpResponse response = null;
    private String responseString = null;
    /**
     * The table, button list and listener are only kept here and passed on unchanged to
     * ViewController.fillDataToTableLayout.
     */
    private TableLayout tableLayout = null;
    private ArrayList<RadioButton> radioButtonsArrayList = null;
    private View.OnClickListener onClickListener = null;
    private AbstractFragment fragment;

    public GetTableLayoutAsyncTask(Activity activity, AbstractFragment fragment, String address, TableLayout tableLayout, ArrayList<RadioButton> radioButtonsArrayList, View.OnClickListener onClickListener) {
        super(activity);
        this.address = address;
        this.tableLayout = tableLayout;
        this.radioButtonsArrayList = radioButtonsArrayList;
        this.onClickListener = onClickListener;
        this.fragment = fragment;
    }


    @Override
    protected Integer doInBackground(Void... voids) {
        response = getFromHttp(address);
        try {
            if (!failure && statusLine.getStatusCode() == HttpStatus.SC_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line;
                // Lines are joined without separators, so a body split over several lines becomes
                // one string; JSON parsing does not depend on those line breaks.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                responseString = builder.toString();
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


        // Only failures that carried an exception are logged; the status and reason phrase are
        // added only when responseStatus differs from its initial value.
        if (failure && expt != null) {
            if (responseStatus != initialConnectionStatus) {
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + " " + responseStatus + " " + statusLine.getReasonPhrase() + " " + Controller.getSystemLineSeparator() + expt.toString());
            } else {
                Log.e(getClass().toString(), Controller.getContext().getResources().getString(R.string.network_error) + Controller.getSystemLineSeparator() + expt.toString());
            }
        }
        makeToastOnFailure();

        // The shared monitor is stopped after every request, successful or not, and its summary
        // logged.
        ModelController.performanceMonitor.stop();
        Log.i(getClass().toString(), ModelController.performanceMonitor.toString());

        if (!failure) {
            if (BuildConfig.DEBUG) {
                Log.i(getClass().toString(), "Daten wurden erfolgreich angefordert");
            }
        }
        return getStatusCode();

    }


    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (!failure) {
            try {
                JSONObject JSONobj = new JSONObject(responseString);
                ViewController.fillDataToTableLayout(activity,fragment, address, tableLayout, radioButtonsArrayList, onClickListener, JSONobj);
            } catch (JSONException e) {
                failure = true;
                e.printStackTrace();
                makeToastOnFailure();
            }
        }
        // A JSON error counts as a failure too.
        ViewController.changeFragmentMainActivityOnFailureState(activity, failure);
    }


    @Override
    public String getResultString() {
        return responseString;
    }

    @Override
    public void closeClientConnection() {
        // Also after a read error, the connection goes back to the pool
        releaseConnection(response);
    }
}
