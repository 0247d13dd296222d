/*
 * Adds a page, given by URL and title, to the user's list on a remote service in the background. A
 * non-cancelable progress dialog is shown on the UI thread. The worker POSTs apikey, username,
 * password, url and title as one UTF-8 form and maps the response body to a ReadItLaterResponse.
 * The finish step then dismisses the dialog and passes the result to the save callback, if one is
 * present.
 */
package com.brimelia.util.provider.readitlater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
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

class SaveTask extends AsyncTask<Void, Void, Void> {

    private static final String ADD_URL = "https://readitlaterlist.com/v2/add";
    private static final String LOG_TAG = SaveTask.class.getSimpleName();

    private ReadItLaterUser mUser;
    private ReadItLaterUser.ISaveCallback mCallback;
    /**
     * Every path through doInBackground overwrites this default.
     */
    private ReadItLaterResponse mResponse = ReadItLaterResponse.OK;
    private Activity mContext;
    private ProgressDialog mSpinner;
    private String mMessage;
    private String mTitle;
    private String mUrl;

    public SaveTask(ReadItLaterUser readItLaterUser,
                    String message,
                    Activity context,
                    String title,
                    String url,
                    ReadItLaterUser.ISaveCallback callback) {
        mUser = readItLaterUser;
        mMessage = message;
        mContext = context;
        mCallback = callback;
        mTitle = title;
        mUrl = url;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread first. The title feature is requested before show, and the dialog
        // stays up because it cannot be cancelled.
        mSpinner = new ProgressDialog(mContext);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setCancelable(false);
        mSpinner.setMessage(mMessage);
        mSpinner.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(LOG_TAG, "Saving page: " + mUrl);
        Log.d(LOG_TAG, "Saving title: " + mTitle);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ADD_URL);
        // Authentication travels in the form itself, alongside the page fields, rather than in a
        // header. The apikey value is null for users built without a key.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("apikey", mUser.getAPIKey()));
        nvps.add(new BasicNameValuePair("username", mUser.getUsername()));
        nvps.add(new BasicNameValuePair("password", mUser.getPassword()));
        nvps.add(new BasicNameValuePair("url", mUrl));
        nvps.add(new BasicNameValuePair("title", mTitle));
        try {
            // Kept inside the try so that an encoding failure is reported as CLIENT_ERROR.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            String strResponse = EntityUtils.toString(entity);
            Log.d(LOG_TAG, "save response is: " + strResponse);
            // These are the same ordered substring checks as in login, and the first code found
            // wins. So 401 maps to WRONG_CREDENTIALS, 403 maps to RATE_LIMIT_EXCEEDED, and a body
            // containing only 500 gives CLIENT_ERROR.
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
            // Shuts down this run's own client on success and failure alike.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Dismissed first so the callback never runs under the dialog.
        if (mSpinner != null) {
            mSpinner.dismiss();
        }
        if (mCallback != null) {
            mCallback.onSaveEnd(mResponse);
        }
    }

}
