/*
 * Wraps one Apache HttpClient request. The constructor picks HttpGet, HttpPost, HttpPut or
 * HttpDelete from the method, attaches the entity only for POST and PUT, and pairs the request
 * with a DefaultHttpClient. Callers may swap the client or add a Basic Authorization header before
 * executing. The request methods then run that prepared request through a ResponseHandler, with
 * DataLoader variants turning the response into strings, JSON, JsonData objects, bitmaps or files.
 */
package com.brimelia.util.url;

import android.graphics.Bitmap;

import android.util.Base64;
import com.brimelia.util.Tools;
import com.brimelia.util.data.loader.BitmapLoader;
import com.brimelia.util.data.loader.DataLoader;
import com.brimelia.util.data.loader.FileLoader;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.data.loader.JSONObjectLoader;
import com.brimelia.util.data.loader.StringLoader;
import com.brimelia.util.json.JsonData;
import com.brimelia.util.json.JsonDataListLoader;
import com.brimelia.util.json.JsonDataLoader;
import com.brimelia.util.json.JsonDataMapLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UrlRequest {
    /**
     * Package-private, so outside code reaches these values only through the static builders and
     * UrlInstance.
     */
    enum HttpMethod { GET, POST, PUT, DELETE }

    private String mUrl;
    private HttpEntity mHttpEntity;
    private HttpMethod mMethod;

    /**
     * Client that request uses; setHttpClient or setHttpsClient can replace it, and it is read
     * each time request runs.
     */
    private DefaultHttpClient mHttpClient;
    /**
     * Built once in the constructor; headers added later go onto this same object.
     */
    private HttpUriRequest mHttpUriRequest;

    /**
     * GET and DELETE ignore httpEntity, though getHttpEntity still returns it.
     */
    UrlRequest(String url, HttpEntity httpEntity, HttpMethod method) {
        mUrl = url;
        mHttpEntity = httpEntity;
        mMethod = method;

        mHttpClient = new DefaultHttpClient();

        switch (mMethod) {
            case GET: {
                final HttpGet get = new HttpGet(mUrl);
                mHttpUriRequest = get;
                break;
            }

            case POST: {
                final HttpPost post = new HttpPost(mUrl);
                post.setEntity(mHttpEntity);
                mHttpUriRequest = post;
                break;
            }

            case PUT: {
                final HttpPut put = new HttpPut(mUrl);
                put.setEntity(mHttpEntity);
                mHttpUriRequest = put;
                break;
            }

            case DELETE: {
                final HttpDelete delete = new HttpDelete(mUrl);
                mHttpUriRequest = delete;
                break;
            }
        }
    }

    //
    // Not connected-linked
    //

    public HttpEntity getHttpEntity() { return mHttpEntity; }

    public HttpUriRequest getHttpUriRequest() { return mHttpUriRequest; }

    public HttpClient getHttpClient() { return mHttpClient; }


    public UrlRequest setHttpClient(DefaultHttpClient httpClient) {
        // Null falls back to a fresh DefaultHttpClient, so request always has a client to call.
        mHttpClient = httpClient == null ? new DefaultHttpClient() : httpClient;

        return this;
    }

    public UrlRequest setHttpsClient() {
        // Replaces whatever client was set before; Tools.createHttpsClient decides how the new one
        // is configured.
        mHttpClient = Tools.createHttpsClient();

        return this;
    }

    public UrlRequest setBasicAuthentication(String username, String password) {
        // Encodes "username:password" with NO_WRAP so no line break ends up inside the header; for
        // example, "u" and "p" give "Basic dTpw". getBytes uses the platform default charset, and
        // addHeader appends, so a second call adds a second Authorization header.
        mHttpUriRequest.addHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
        return this;
    }

    //
    // Request builders
    //

    public static UrlRequest get(String url) { return new UrlRequest(url, null, HttpMethod.GET); }

    public static UrlRequest post(String url, HttpEntity postEntity) {
        return new UrlRequest(url, postEntity, HttpMethod.POST);
    }

    /**
     * Unlike UrlInstance.postData, this lets an IOException from buildHttpEntity propagate
     * unchanged.
     */
    public static <T> UrlRequest post(String url, DataLoader<T> postLoader) throws IOException {
        final HttpEntity postEntity = postLoader.buildHttpEntity();
        return new UrlRequest(url, postEntity, HttpMethod.POST);
    }


    public static UrlRequest put(String url, HttpEntity postEntity) {
        return new UrlRequest(url, postEntity, HttpMethod.PUT);
    }

    /**
     * As with post, a loader IOException propagates here instead of being wrapped.
     */
    public static <T> UrlRequest put(String url, DataLoader<T> putLoader) throws IOException {
        final HttpEntity putEntity = putLoader.buildHttpEntity();
        return new UrlRequest(url, putEntity, HttpMethod.PUT);
    }

    public static UrlRequest delete(String url) { return new UrlRequest(url, null, HttpMethod.DELETE); }

    // Connected-Linked Request

    // Wrapper request

    public <T> T request(ResponseHandler<T> handler) throws IOException { return mHttpClient.execute(mHttpUriRequest, handler); }

    /**
     * Compiles because a DataLoader serves as the ResponseHandler; execute runs synchronously
     * through whichever client is current.
     */
    public <T> T requestData(DataLoader<T> loader) throws IOException { return request(loader); }

    // Predefined reader
    public String requestString() throws IOException { return request(new StringLoader()); }

    /**
     * Wraps the given object in a JsonDataLoader and returns what that loader produces from the
     * response.
     */
    public <Data extends JsonData> Data requestJsonData(Data data) throws IOException {
        return requestData(new JsonDataLoader<Data>(data));
    }

    /**
     * The list and factory go to JsonDataListLoader, whose result is returned.
     */
    public <Data extends JsonData> List<Data> requestJsonDataList(List<Data> dataList, JsonData.JsonDataFactory<Data> dataFactory) throws IOException {
        return requestData(new JsonDataListLoader<Data>(dataList, dataFactory));
    }

    public <Data extends JsonData> Map<String, Data> requestJsonDataMap(Map<String, Data> dataMap, JsonData.JsonDataFactory<Data> dataFactory) throws IOException {
        return requestData(new JsonDataMapLoader<Data>(dataMap, dataFactory));
    }

    public JSONObject requestJSONObject() throws IOException { return requestData(new JSONObjectLoader()); }

    public JSONArray requestJSONArray() throws IOException { return requestData(new JSONArrayLoader()); }

    // Dedicated readers
    public Bitmap requestBitmap() throws IOException { return requestData(new BitmapLoader()); }

    /**
     * Hands targetFile to FileLoader and returns the File it yields.
     */
    public File requestFile(File targetFile) throws IOException { return requestData(new FileLoader(targetFile)); }
}
