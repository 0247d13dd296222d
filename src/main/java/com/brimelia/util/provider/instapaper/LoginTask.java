/*
 * Checks one user's credentials against a remote authenticate endpoint without blocking the UI
 * thread. A non-cancelable progress dialog is shown first. The worker then sends a GET with a
 * Basic Authorization header and maps the response body to a LoginResponse. Finally the UI-thread
 * finish step closes the dialog and hands that result to the callback.
 */
package com.brimelia.util.provider.instapaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class LoginTask extends AsyncTask<Void, Void, Void> {

    private static final String LOGIN_URL = "https://www.instapaper.com/api/authenticate";
    private static final String LOG_TAG = LoginTask.class.getSimpleName();

    private InstaPaperUser mUser;
    private InstaPaperUser.ILoginCallback mCallback;
    /**
     * Every path through doInBackground overwrites this, so the callback never sees the initial OK
     * from a completed run.
     */
    private LoginResponse response = LoginResponse.OK;
    private Context mContext;
    private ProgressDialog spinner;
    private String mMessage;

    public LoginTask(InstaPaperUser instaPaperUser,
                     String message,
                     Activity context,
                     InstaPaperUser.ILoginCallback callback) {
        mUser = instaPaperUser;
        mMessage = message;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the worker starts. The window feature must be requested
        // before show, and setCancelable(false) keeps the dialog up until onPostExecute dismisses
        // it.
        spinner = new ProgressDialog(mContext);
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setCancelable(false);
        spinner.setMessage(mMessage);
        spinner.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(LOG_TAG, "Logging in");
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(LOGIN_URL);
        // Credentials are sent preemptively as a UTF-8 Basic header on the first request; false
        // marks it as a server header rather than a proxy header.
        httpGet.addHeader(BasicScheme.authenticate(
                new UsernamePasswordCredentials(mUser.getUsername(), mUser.getPassword()),
                "UTF-8", false));
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            String strResponse = EntityUtils.toString(entity);
            Log.d(LOG_TAG, "login response is: " + strResponse);
            // The body is tested for substrings in this order and the first match wins. A body
            // holding both 200 and 403 maps to OK, and one holding none of the codes maps to
            // CLIENT_ERROR.
            if (strResponse.contains("200")) {
                response = LoginResponse.OK;
            } else if (strResponse.contains("403")) {
                response = LoginResponse.WRONG_CREDENTIALS;
            } else if (strResponse.contains("500")) {
                response = LoginResponse.SERVICE_ERROR;
            } else {
                response = LoginResponse.CLIENT_ERROR;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "login exception: " + e);
            response = LoginResponse.CLIENT_ERROR;
        } finally {
            // Each run creates its own client, so shutting down its connection manager here
            // releases its connections whether the request succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (spinner != null) {
            spinner.dismiss();
        }
        if (mCallback != null) {
            mCallback.onLoginEnd(response);
        }
    }


}
