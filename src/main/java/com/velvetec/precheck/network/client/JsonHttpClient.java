/*
 * Sends a request object as JSON over HTTP or HTTPS on a background thread and hands the parsed
 * reply to notifyResult. execute logs the call and starts an HttpTask. On a worker thread, the
 * task calls getHttpUrlConnection, which appends query parameters, chooses the TLS socket factory
 * from ExtraInfo, sets timeouts and headers, and writes the JSON body. The task then reads the
 * status code and body, and turns every failure into an error response with code 603.
 * onPostExecute delivers the result, so the subclass's createResponse decides what Response is
 * built from the text.
 */
package com.velvetec.precheck.network.client;

import android.net.Uri;
import android.os.AsyncTask;

import com.velvetec.precheck.network.NetConstants;
import com.velvetec.precheck.network.object.BaseRequest;
import com.velvetec.precheck.network.object.BaseResponse;
import com.velvetec.precheck.util.LogHelper;
import com.velvetec.precheck.util.StringUtils;
import com.velvetec.precheck.util.Utilities;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Implement Json HTTP Client. The client will config the request based on parameters
 * and then it runs the call in background and notify when it finishes
 * @param <Request> Request, must extend BaseRequest
 * @param <Response> Response, must extend BaseResponse
 */
public abstract class JsonHttpClient<
        Request extends BaseRequest,
        Response extends BaseResponse> extends BaseHttpClient<Request, Response> {
    public static final String TAG = "PreCheckSDK.JHC";
    /**
     * Construct a JsonHttpClient. The result is automatically notified to client
     */
    public JsonHttpClient() {}

    /**
     * Construct a JsonHttpClient. The result will be notified to the observer
     * @param observer
     */
    public JsonHttpClient(Observer observer) {
        super(observer);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void execute(String url, Map<String, String> reqProps, Map<String, String> queryParams, Request req,
            String method, ExtraInfo info) {
        // req must be non-null, because toJson is called on it here just for the log line.
        LogHelper.d(TAG, method + " - " + url);
        LogHelper.d(TAG, "JSON: " + req.toJson().toString());

        HttpTask task = new HttpTask();
        // The arguments are packed in the order that HttpTask's index constants expect.
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
        // AsyncTask's serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, reqProps, queryParams,
                req, method, info);
    }
    
    /**
     * Treats only 200 and 201 as success.
     */
    protected boolean isStatusCodeErr(int statusCode) {
        return (statusCode != 200 && statusCode != 201);
    }

    /**
     * Returns a configured connection with any body already sent, or null when the scheme is
     * neither http nor https or when setup fails before a connection is opened.
     */
    protected HttpURLConnection getHttpUrlConnection(String strUrl,
            Map<String, String> reqProps,
            Map<String, String> queryParams,
            Request req,
            String method,
            ExtraInfo extraInfo) {
        URL url;
        HttpURLConnection con = null;
        try {
            // Parsed before strUrl is extended, so the scheme and the existing query come from the
            // URL as the caller passed it.
            Uri uri = Uri.parse(strUrl);

            String jsonData = null;
            if (req != null) {
                jsonData = req.toJson().toString();
            }
            if (queryParams != null && !queryParams.isEmpty()) {
                Uri.Builder uriBuilder = new Uri.Builder();
                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                strUrl += ((uri.getQuery() == null) ? "?" : "&") + uriBuilder.build().getEncodedQuery();
            }
            url = new URL(strUrl);
            String scheme = uri.getScheme();
            if (NetConstants.SCHEME_HTTP_NAME.equals(scheme)) {
                con = (HttpURLConnection)url.openConnection();
            }
            else if (NetConstants.SCHEME_HTTPS_NAME.equals(scheme)) {
                HttpsURLConnection secureCon = (HttpsURLConnection)url.openConnection();
                con = secureCon;
                // The strict verifier requires the host name to match the server certificate's
                // names.
                secureCon.setHostnameVerifier(new StrictHostnameVerifier());

                // Set the cert/key store
                if (extraInfo == null) {
                    secureCon.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory
                            .getDefault());
                }
                else {
                    DefaultSslSocketFactory factory = extraInfo.mSSLSocketFactory;
                    if (factory != null) {
                        secureCon.setSSLSocketFactory(factory);
                    }
                    else if (extraInfo.mCertificate != null) {
                        KeyStore keyStore = KeyStore.getInstance(KeyStore
                                .getDefaultType());
                        // Loading with null initialises an empty in-memory key store, which must
                        // happen before an entry can be added.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry(NetConstants.GC_ALIAS,
                                extraInfo.mCertificate);

                        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                                .getInstance(TrustManagerFactory
                                        .getDefaultAlgorithm());
                        trustManagerFactory.init(keyStore);

                        // Only the supplied certificate is trusted, and no key managers are given,
                        // so no client certificate is offered.
                        SSLContext sslCtx = SSLContext.getInstance(Utilities.getClientSocketTLSProtocol());
                        sslCtx.init(null, trustManagerFactory.getTrustManagers(),
                                null);

                        secureCon.setSSLSocketFactory(sslCtx.getSocketFactory());
                    }
                    else {
                        // default
                        secureCon.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory
                                .getDefault());
                    }
                }
            }

            if (con != null) {
                if (extraInfo == null) {
                    // Without ExtraInfo, caching is off and the connection's default timeouts
                    // apply.
                    con.setUseCaches(false); //disable cache
                }
                else {
                    con.setUseCaches(extraInfo.mIsUseCache);
                    con.setChunkedStreamingMode(extraInfo.mChunkLength);
                    // -1 leaves the connection's own timeout in place; any other value is passed
                    // through as milliseconds.
                    if (extraInfo.mSocketTimeout != -1) {
                        con.setReadTimeout(extraInfo.mSocketTimeout);
                    }

                    if (extraInfo.mConnectionTimeout != -1) {
                        con.setConnectTimeout(extraInfo.mConnectionTimeout);
                    }
                }

                con.setRequestMethod(method);
                // Fixed headers are set first, so entries in reqProps with the same names replace
                // them.
                con.setRequestProperty(NetConstants.REQ_PROP_CONNECTION, "close");
                con.setRequestProperty(NetConstants.REQ_PROP_ACCEPT_CHARSET, NetConstants.UTF_8);
                if (reqProps != null) {
                    for (Map.Entry<String, String> entry : reqProps.entrySet()) {
                        con.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                // A body is sent only for non-GET methods that have a request. getOutputStream
                // connects, so every header and setting must already be applied above.
                if (!NetConstants.METHOD_GET.equals(method) && req != null) {
                    con.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), NetConstants.UTF_8);
                    wr.write(jsonData);
                    wr.flush();
                    wr.close();
                }
            }
        }
        catch (Exception e) {
        	LogHelper.e(TAG, "Cannot open HttpUrlConnection to url: " + strUrl, e);
        }

        return con;
    }
    
    /**
     * Class extends AsyncTask to do network task in a separate thread
     */
    private class HttpTask extends AsyncTask<Object, Void, Response> {
        /**
         * Unpacks the argument array built by execute, performs the call off the main thread and
         * delivers the result on the main thread.
         */
        private static final String TAG = "PreCheckSDK.HttpTask";
        private static final int HTTP_URL = 0;
        private static final int HTTP_REQUEST_PROPERTIES = 1;
        private static final int HTTP_QUERY_PARAMS = 2;
        private static final int HTTP_DATA = 3;
        private static final int HTTP_METHOD = 4;
        private static final int HTTP_EXTRA_INFO = 5;

        @SuppressWarnings({ "unchecked", "deprecation" })
		protected Response doInBackground(Object... httpInfo) {
            Response result = null;
            String url = (String)httpInfo[HTTP_URL];
            Map<String, String> reqProps = (Map<String, String>)httpInfo[HTTP_REQUEST_PROPERTIES];
            Map<String, String> queryParams = (Map<String, String>)httpInfo[HTTP_QUERY_PARAMS];

            Request httpData = (Request)httpInfo[HTTP_DATA];
            String method = (String)httpInfo[HTTP_METHOD];
            ExtraInfo info = (ExtraInfo)httpInfo[HTTP_EXTRA_INFO];

            // Connecting, sending the body and reading the reply all happen on this worker thread.
            HttpURLConnection con = getHttpUrlConnection(url, reqProps, queryParams, httpData, method, info);
            if (con != null) {
                try {
                    int ret = con.getResponseCode();
                    LogHelper.i(TAG, "Server response code: " + ret);
                    // Only 200 has its body read and parsed; any other status becomes an error
                    // response carrying that code in its message.
                    if (ret == 200) { // ok
                        // Get the result from network.
                        String data = StringUtils.convertStreamToString(con.getInputStream());
                        LogHelper.i(TAG, "Server response data: " + data);
                        result = createResponse(data);
                    }
                    else {
                        result = createErrorResponse(603, "Server returns response code: " + ret);
                    }
                }
                catch (IOException e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                    // I/O failures during the read give the same 603 code with an empty message.
                    result = createErrorResponse(603, "");
                }
                finally {
                    try {
                        // The connection is released whether or not the read succeeded.
                        con.disconnect();
                    } catch(Exception e) {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
            }
            else {
                // A null connection means getHttpUrlConnection failed or the scheme was
                // unsupported.
                result = createErrorResponse(603, "Cannot establish connection");
            }

            return result;
        }

        /**
         * Builds the error as BaseResponse JSON and passes it through createResponse, so errors
         * arrive as the same Response type as successes.
         */
        private Response createErrorResponse(int errorCode, String errMsg) {
            BaseResponse resp = new BaseResponse();
            resp.error_code = errorCode;
            resp.error_message = errMsg;
            return createResponse(resp.toJson().toString());
        }

        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the observer or subclass is notified there.
            notifyResult(result);
        }
    }
}
