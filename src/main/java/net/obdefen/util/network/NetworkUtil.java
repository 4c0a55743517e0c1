/*
 * Each call builds a request and adds the client header. It runs on a new client that uses the
 * shared cookie store, and the body of a 200 response is kept as UTF-8 text for getData. The calls
 * block, so the shown callers run them off the main thread.
 */
package net.obdefen.util.network;

import java.util.ArrayList;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * GET and POST (form body) requests with the app's client header and the shared session cookies.
 */
public class NetworkUtil {

    private String data;

    public void doGetHttp(String url, ArrayList<NameValuePair> params) throws Exception {
        // The encoded query is appended to url exactly as given, so url must already end with the
        // separator it needs.
        execute(new HttpGet(url + URLEncodedUtils.format(params, "UTF-8")));
    }

    public void doPostHttp(String url, ArrayList<NameValuePair> params) throws Exception {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        execute(request);
    }

    private void execute(HttpRequestBase request) throws Exception {
        request.setHeader("ClientName", "myojiAndroid");

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Clients are not reused, but the cookie store is. A session cookie set by one response is
        // therefore sent with the next request.
        httpClient.setCookieStore(SerializableCookieStore.cookieStore);
        HttpResponse response = httpClient.execute(request);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // On any other status, data keeps its earlier value (null for a new instance) and the
            // caller gets this exception.
            throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
        }
        data = EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    public String getData() {
        return data;
    }
}
