/*
 * Adds one page, given by URL and title, to the user's account on a remote service without
 * blocking the UI. While a non-cancelable progress dialog shows, the worker POSTs the url and
 * title as a UTF-8 form. The request carries a preemptive Basic Authorization header, and the
 * response body is turned into a SaveResponse. On the UI thread the dialog is then dismissed and
 * the result goes to the save callback, if one was given.
 */
package com.brimelia.util.provider.instapaper;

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
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class SaveTask extends AsyncTask<Void, Void, Void> {

    private static final String ADD_URL = "https://www.instapaper.com/api/add";
    private static final String LOG_TAG = SaveTask.class.getSimpleName();

    private InstaPaperUser mUser;
    private InstaPaperUser.ISaveCallback mCallback;
    /**
     * Overwritten on every path through doInBackground, including the exception path.
     */
    private SaveResponse mResponse = SaveResponse.SUCCESS;
    private Activity mContext;
    private ProgressDialog mSpinner;
    private String mMessage;
    private String mTitle;
    private String mUrl;

    public SaveTask(InstaPaperUser instaPaperUser,
                    String message,
                    Activity context,
                    String title,
                    String url,
                    InstaPaperUser.ISaveCallback callback) {
        mUser = instaPaperUser;
        mMessage = message;
        mContext = context;
        mCallback = callback;
        mTitle = title;
        mUrl = url;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the worker. The title bar is removed before show, and the
        // dialog cannot be backed out of, so it stays until onPostExecute.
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
        httpPost.addHeader(BasicScheme.authenticate(
                new UsernamePasswordCredentials(mUser.getUsername(), mUser.getPassword()),
                "UTF-8", false));
        // Form fields are url then title, percent-encoded as UTF-8 once the entity is set below.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("url", mUrl));
        nvps.add(new BasicNameValuePair("title", mTitle));
        try {
            // Setting the entity sits inside the try because an unsupported charset throws here.
            // That failure then counts as CLIENT_ERROR, like any network failure.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            String strResponse = EntityUtils.toString(entity);
            Log.d(LOG_TAG, "save response is: " + strResponse);
            // Success here is 201, not 200. The checks run in order, so a body containing both 201
            // and 400 maps to SUCCESS, and a body with none of the four codes maps to
            // CLIENT_ERROR.
            if (strResponse.contains("201")) {
                mResponse = SaveResponse.SUCCESS;
            } else if (strResponse.contains("400")) {
                mResponse = SaveResponse.BAD_REQUEST;
            } else if (strResponse.contains("403")) {
                mResponse = SaveResponse.WRONG_CREDENTIALS;
            } else if (strResponse.contains("500")) {
                mResponse = SaveResponse.SERVICE_ERROR;
            } else {
                mResponse = SaveResponse.CLIENT_ERROR;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "save exception is: " + e);
            mResponse = SaveResponse.CLIENT_ERROR;
        } finally {
            // Releases this run's connections on both success and failure; the client is never
            // reused.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Dismissed first so the callback never runs while the dialog is still showing.
        if (mSpinner != null) {
            mSpinner.dismiss();
        }
        if (mCallback != null) {
            mCallback.onSaveEnd(mResponse);
        }
    }
}
