/*
 * Verifies a user's API key, username and password with a remote auth endpoint on a worker thread.
 * A non-cancelable progress dialog covers the call while the worker POSTs the three values as a
 * UTF-8 form. The response body is mapped to a ReadItLaterResponse. The UI-thread finish step then
 * dismisses the dialog and reports the result to the login callback.
 */
package com.brimelia.util.provider.readitlater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class LoginTask extends AsyncTask<Void, Void, Void> {

    private static final String LOGIN_URL = "https://readitlaterlist.com/v2/auth";
    public static final String LOG_TAG = LoginTask.class.getSimpleName();

    private ReadItLaterUser mUser;
    private ReadItLaterUser.ILoginCallback mCallback;
    /**
     * Every path in doInBackground replaces this default before onPostExecute reads it.
     */
    private ReadItLaterResponse mResponse = ReadItLaterResponse.OK;
    private Context mContext;
    private ProgressDialog spinner;
    private String mMessage;

    public LoginTask(ReadItLaterUser readItLaterUser,
                     String message,
                     Activity context,
                     ReadItLaterUser.ILoginCallback callback) {
        mUser = readItLaterUser;
        mMessage = message;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread before work starts. The no-title feature must be requested before
        // show, and the back key cannot close the dialog.
        spinner = new ProgressDialog(mContext);
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setCancelable(false);
        spinner.setMessage(mMessage);
        spinner.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(LOGIN_URL);
        // Credentials travel in the form body, not in a header. The apikey field carries whatever
        // getAPIKey returns, which stays null for a user made with the two-argument constructor.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("apikey", mUser.getAPIKey()));
        nvps.add(new BasicNameValuePair("username", mUser.getUsername()));
        nvps.add(new BasicNameValuePair("password", mUser.getPassword()));
        try {
            // Encoding is inside the try so that an encoding failure reports CLIENT_ERROR, just as
            // a network failure does.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            String strResponse = EntityUtils.toString(entity);
            // Checks run in this order on the body text and the first hit wins. Here 401 means bad
            // credentials and 403 a rate limit, and a body with both 200 and 401 maps to OK.
            if (strResponse.contains("200")) {
                mResponse = ReadItLaterResponse.OK;
            } else if (strResponse.contains("400")) {
                mResponse = ReadItLaterResponse.INVALID_REQUEST;
            } else if (strResponse.contains("401")) {
                mResponse = ReadItLaterResponse.WRONG_CREDENTIALS;
            } else if (strResponse.contains("403")) {
                mResponse = ReadItLaterResponse.RATE_LIMIT_EXCEEDED;
            } else if (strResponse.contains("503")) {
                mResponse = ReadItLaterResponse.SERVICE_ERROR;
            } else {
                mResponse = ReadItLaterResponse.CLIENT_ERROR;
            }
        } catch (Exception e) {
            mResponse = ReadItLaterResponse.CLIENT_ERROR;
        } finally {
            // Each run owns its client, so its connections are released here whatever happened.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (spinner != null) {
            spinner.dismiss();
        }
        // Runs on the UI thread after the dialog is gone; with no callback the result is simply
        // dropped.
        if (mCallback != null) {
            mCallback.onLoginEnd(mResponse);
        }
    }

}
