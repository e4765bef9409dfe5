/*
 * Base for HTTP file transfers, run as a template. executeRequest builds a client, asks the
 * subclass for the context path and the request object, adds every stored header, executes the
 * request and passes the response to the subclass's success or failure handler. The constructor
 * stores the session ID under the headless-sessionid header, and subclasses add more headers with
 * addAdditionalInfo before executeRequest runs. Any exception along the way is logged and rethrown
 * as an InternalException with OPERATION_FAILURE. The client is closed in every case.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public abstract class FileTransfer
{
    /**
     * Static and shared by every subclass instance; DownloadFile logs through it.
     */
    protected static ILogger _log = Utils.initDefaultLogger(Level.INFO);

    private static final String SESSION_ID = "headless-sessionid";

    private ConnectionInfo connectionInfo;
    /**
     * A repeated key replaces the earlier value. Headers are sent in HashMap iteration order, not
     * in insertion order.
     */
    private Map<String, String> additionalInfo;

    public FileTransfer(ConnectionInfo connectionInfo){
        this.connectionInfo = connectionInfo;
        additionalInfo = new HashMap<String,String>();
        addAdditionalInfo(SESSION_ID, connectionInfo.getSessionId());
    }

    public String executeRequest()
    {
        CloseableHttpClient httpclient = null;
        try
        {
            if (connectionInfo.isSecure())
            {
                try
                {
                    SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, (TrustStrategy) null).build();
                    httpclient = HttpClients.custom().setSSLContext(sslContext).build();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                    // These InternalExceptions are thrown inside the outer try, so the outer catch
                    // wraps them again with OPERATION_FAILURE.
                    throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException",
                            InternalException.INTERNAL_ERROR);
                }
                catch (KeyManagementException e)
                {
                    e.printStackTrace();
                    throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException",
                            InternalException.INTERNAL_ERROR);
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                    throw new InternalException(e, "SSL connection to cloud server failed, KeyStoreException",
                            InternalException.INTERNAL_ERROR);
                }
            }
            else
            {
                httpclient = HttpClientBuilder.create().build();
            }

            final String url = buildURL();
            final HttpUriRequest httpRequest = buildRequest(url);
            injectAdditionalInfo(httpRequest);
            // The handlers consume the response entity inside this call, before the finally block
            // closes the client.
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            return parseResponse(httpResponse.getStatusLine().getStatusCode(),httpResponse);

        }
        catch (Exception e)
        {
            _log.log(Level.WARN, e.getMessage(),e);
            throw new InternalException(e, e.getMessage(), InternalException.OPERATION_FAILURE);
        } finally {
            // Runs after success or failure. A null client, left by a failed TLS setup, is
            // skipped.
            closeHttpClient(httpclient);
        }
    }

    private void closeHttpClient(CloseableHttpClient httpclient)
    {
        try
        {
            if (httpclient != null) {
                httpclient.close();
            }
        }
        catch (IOException e)
        {
            _log.log(Level.WARN,e.getMessage(),e);
        }
    }

    protected void injectAdditionalInfo(HttpMessage httpMessage)
    {
        if (additionalInfo != null)
        {
            for (Entry<String, String> header : additionalInfo.entrySet())
            {
                injectAdditionalInfo(httpMessage,header.getKey(),header.getValue());
            }
        }
    }

    private void injectAdditionalInfo(HttpMessage httpMessage, String headerKey, String headerValue)
    {
        httpMessage.addHeader(headerKey, headerValue);
    }

    protected boolean isRequestSuccessful(int statusCode,HttpResponse httpResponse)
    {
        // Only 200 counts as success. A 201 or 204, for example, goes to handleFailureResponse.
        return statusCode == HttpStatus.SC_OK && httpResponse != null;
    }

    private String buildURL() throws IllegalArgumentException
    {
        final String scheme = !connectionInfo.isSecure() ? "http":"https";
        return scheme + "://" + connectionInfo.getEhmHostOrIp() + ":" + connectionInfo.getEhmPort() + connectionInfo.getUrlPathPrefix() + "/remoting/" + getContext();
    }

    protected String parseResponse(int statusCode,HttpResponse httpResponse) throws IOException, IllegalArgumentException
    {
        if(isRequestSuccessful(statusCode, httpResponse)) 
        {
            return handleSuccessResponse(httpResponse);
        } else {
            return handleFailureResponse(httpResponse);
        }
    }

    protected void addAdditionalInfo(String key, String value)
    {
        additionalInfo.put(key, value);
    }

    /**
     * Subclass hooks: getContext supplies the last URL segment and buildRequest the HTTP method
     * object for the URL. The two handlers turn the response into the returned string or throw.
     */
    protected abstract String getContext() throws IllegalArgumentException;

    protected abstract HttpUriRequest buildRequest(final String url);

    protected abstract String handleFailureResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;

    protected abstract String handleSuccessResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException;
}
