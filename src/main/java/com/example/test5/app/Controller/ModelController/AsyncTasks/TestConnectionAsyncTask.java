/*
 * Checks that the server answers by sending a GET to the test URL and showing the resulting status
 * code in a TextView. doInBackground only issues the request and releases the unread response in a
 * finally block. It then logs and toasts failures, stops the shared performance monitor and
 * returns the status code. onPostExecute shows a success toast for status 200 and writes the code
 * into the view, or an error text when there is no status line.
 */
package com.example.test5.app.Controller.ModelController.AsyncTasks;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.example.test5.app.BuildConfig;
import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class TestConnectionAsyncTask extends AbstractAsyncTask {

    private String address = "";
    private TextView resultTextView = null;
    private Exception expt = null;
    private HttpResponse response = null;

    public TestConnectionAsyncTask(Activity activity, TextView resultStatusCode) {
        super(activity);
        this.resultTextView = resultStatusCode;
        this.address = ModelController.getConnectionTestUrl();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // Unlike the other GET tasks, the call itself is inside the try, so an exception
            // thrown here marks the task as failed.
            response = getFromHttp(address);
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
                Log.i(getClass().toString(), "Der Verbindungstest war erfolgreich");
            }
        }
        return getStatusCode();

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Without a status line there is no code to show, so the error text is written instead;
        // with one, the code is shown for every status and the toast only for 200.
        if (statusLine != null) {
            if (responseStatus == HttpStatus.SC_OK) {
                Toast.makeText(Controller.getContext(), Controller.getContext().getResources().getString(R.string.network_communication_successfull), Toast.LENGTH_SHORT).show();
            }
            resultTextView.setText(Controller.getContext().getResources().getString(R.string.return_code) + ": " + statusLine.getStatusCode());
        } else {
            resultTextView.setText(Controller.getContext().getResources().getString(R.string.network_error3));
        }
    }


    @Override
    public String getResultString() {
        // No body is read, so there is never a result string.
        return null;
    }

    @Override
    public void closeClientConnection() {
        // The body is not needed, but it is consumed so that the connection goes back to the pool.
        releaseConnection(response);
    }
}
