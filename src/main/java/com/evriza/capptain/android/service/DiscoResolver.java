/*
 * Asks a discovery service over HTTPS where a device should connect. It sends the device id and
 * either an app id or a package name with a hashed signature. The result comes back as a
 * DiscoResult: either the domain, hostname, port, service domain and app id, or an error. HTTP 403
 * and 410 are also flagged as forbidden or gone.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.HashUtils;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoResolver {

    /**
     * On success the connection fields are set and error is null. On failure only error is set,
     * plus forbidden or gone for those two HTTP statuses.
     */
    public static final class DiscoResult {
        public String domain, hostname, serviceDomain, appId;
        public int port;
        public boolean forbidden, gone;
        public Exception error;

        DiscoResult(String domain, String hostname, int port,
                String serviceDomain, String appId) {
            this.domain = domain;
            this.hostname = hostname;
            this.port = port;
            this.serviceDomain = serviceDomain;
            this.appId = appId;
        }

        DiscoResult(Exception error) {
            this.error = error;
        }
    }

    public static DiscoResult resolve(String deviceId, String appId,
            String packageName, String signature) {
        HttpClient client = new DefaultHttpClient(new BasicHttpParams());
        // When appId is given it alone identifies the app, and the package name and signature are
        // not sent.
        String url = "https://api.prod.capptain.com/xmpp-disco?deviceid=" + deviceId;
        if (appId != null)
            url += "&appid=" + appId;
        else {
            if (packageName != null)
                url += "&packageName=" + packageName;
            if (signature != null)
                url += "&hashedSignature=" + HashUtils.hash(signature);
        }
        HttpGet get = new HttpGet(url);
        String text;
        try {
            // BasicResponseHandler returns the body as a string and throws HttpResponseException
            // for statuses of 300 and above.
            text = client.execute(get, new BasicResponseHandler());
        } catch (HttpResponseException e) {
            DiscoResult result = new DiscoResult(e);
            // For example, a 410 response gives an error result with gone true and forbidden
            // false. Other statuses set neither flag.
            switch (e.getStatusCode()) {
            case HttpStatus.SC_FORBIDDEN:
                result.forbidden = true;
                break;
            case HttpStatus.SC_GONE:
                result.gone = true;
                break;
            }
            return result;
        } catch (Exception e) {
            return new DiscoResult(e);
        } finally {
            // The connection manager is shut down on every path, including the early returns from
            // the catch blocks.
            client.getConnectionManager().shutdown();
        }
        if (text == null)
            return new DiscoResult(new Exception("null returned"));
        try {
            JSONObject json = new JSONObject(text);
            String domain = json.getString("domain");
            String hostname = json.getString("hostname");
            int port = json.getInt("port");
            String serviceDomain = json.getString("serviceDomain");
            // The app id is taken from the response only when the caller gave a package name but
            // no app id. If both were null it stays null.
            if (appId == null && packageName != null)
                appId = json.getString("appid");
            return new DiscoResult(domain, hostname, port, serviceDomain, appId);
        } catch (JSONException e) {
            // A missing key or a wrong type in the body becomes an error result instead of an
            // exception.
            return new DiscoResult(e);
        }
    }
}
