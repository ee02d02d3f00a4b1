/*
 * Sends HTTPS requests to the reader API and returns the body text and status code as a
 * ServiceResponse, or raw bytes or an open stream for two of the GET helpers. Each call re-reads
 * ApplicationLevel's isIpBaseUrl flag to pick the base link. The form POST and query-string GET
 * helpers add the session fields stored in ApplicationLevel. When the body is exactly "Session
 * time out", they call doLoginTask, which posts the stored credentials through doPostRequest and
 * writes the new ids and token back into ApplicationLevel, then resend once. In IP mode,
 * initCertificat builds a TLS context that trusts one certificate cached in the app's files
 * directory. The shared isLoginTaskInProgress flag lets concurrent session-required GETs wait for
 * one login instead of each starting its own.
 */
package com.galridex.reader.network;

import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Set true by doLoginTask on entry and cleared in its finally block; the session-required
     * doGetRequest also reads and sets it under the class lock. volatile lets the waiting loop in
     * that method see another thread clear it without holding the lock.
     */
    private static volatile boolean isLoginTaskInProgress = false;

    /**
     * Puts the session fields in the query string rather than the body, then writes one file part
     * followed by one text part per stringParam entry. There is no session-timeout retry and no
     * 503 branch, so a 503 body comes back like any other non-200 status. IOExceptions from
     * connecting or writing propagate to the caller.
     */
    public static ServiceResponse doPostRequestWithMultiPart(String url, Map<String, String> stringParam, byte[] data, String fileName, String contentType) throws IOException {
        ServiceResponse serviceResponse;
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
        GalridexLogger.info("URL=======", LINK + url);
        // The values are concatenated as they are, with no URL encoding, so they must already be
        // valid in a query string.
        URL urlObj = new URL(LINK + url + "?orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&version=" + mApp.getAppVersion());

        SSLContext context = null;
        try {
            // initCertificat returns null unless IP mode is on; any exception is printed and the
            // connection keeps the platform's default trust.
            context = initCertificat(LINK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) urlObj.openConnection();
            if (context != null) {
                connection.setSSLSocketFactory(context.getSocketFactory());
            }
            // Only the connect timeout is set (4000 ms); reading the response uses the
            // connection's default read timeout.
            connection.setConnectTimeout(4000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            // The flag is read again at handshake time, and only a hostname equal, ignoring case,
            // to the chosen base link's host is accepted.
            connection.setHostnameVerifier((hostname, session) -> {
                ApplicationLevel mApp1 = ApplicationLevel.getInstance();
                String LINK1 = mApp1.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                return isApiHost(LINK1, hostname);
            });

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The boundary is the fixed text "*****". Every delimiter below must use exactly this
            // string, and the closing delimiter at the end adds a trailing "--".
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.writeBytes("--" + "*****" + "\r\n");
            // The filename is encoded as UTF-8 bytes because DataOutputStream.writeBytes keeps
            // only the low byte of each char and would mangle non-ASCII names.
            request.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
            request.writeBytes("Content-Type:" + contentType + "\r\n");
            request.writeBytes("\r\n");
            // The raw bytes follow the blank line directly, and the CRLF written after them ends
            // the part before the next boundary.
            request.write(data);
            request.writeBytes("\r\n");
            // The parts are written in the map's iteration order. Keys go through writeBytes, so
            // they must be ASCII. Values must be non-null because getBytes is called on them
            // directly.
            for (String key : stringParam.keySet()) {
                String value = stringParam.get(key);
                request.writeBytes("--" + "*****" + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                request.writeBytes("Content-Type: text/plain" + "\r\n");
                request.writeBytes("\r\n");
                request.write(value.getBytes("UTF-8"));
                request.writeBytes("\r\n");
            }
            request.writeBytes("--" + "*****" + "--" + "\r\n");
            request.flush();
            // Closing the body stream finishes the request; getResponseCode then waits for the
            // server's reply.
            request.close();
            BufferedReader rd;
            int statusCode = connection.getResponseCode();
            // For a non-200 status the error stream is read, so the caller still gets the server's
            // message together with the status code.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } else {
                rd = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
            }
            String response = IOUtils.toString(rd);
            serviceResponse = new ServiceResponse(response, statusCode);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return serviceResponse;
    }

    /**
     * Posts stringParam as a form body to the base link plus path. No session fields are added up
     * front; authToken is inserted only when the first reply is "Session time out". A 503 is
     * treated specially only on the retry, where it opens the maintenance screen and returns null.
     */
    public static ServiceResponse doPaytmPostRequest(String path, Map<String, String> stringParam) throws IOException {
        ServiceResponse serviceResponse;
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";

        StringBuilder sb = new StringBuilder();
        // Entries with null values are skipped, and each pair ends with '&'. For example, {a=1,
        // b="x y"} becomes "a=1&b=x+y&", because URLEncoder turns a space into '+'. The pair order
        // follows the map.
        for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }

        GalridexLogger.info("URL=======", LINK + path);
        URL url = new URL(LINK + path);

        SSLContext context = null;
        try {
            context = initCertificat(LINK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpsURLConnection con = null;

        try {
            con = (HttpsURLConnection) url.openConnection();
            if (context != null) {
                con.setSSLSocketFactory(context.getSocketFactory());
            }
            con.setConnectTimeout(4000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            con.setDoInput(true);
            con.setDoOutput(true);

            con.setHostnameVerifier((hostname, session) -> {
                ApplicationLevel mApp1 = ApplicationLevel.getInstance();
                String LINK1 = mApp1.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                return isApiHost(LINK1, hostname);
            });

            OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            osw.write(sb.toString());
            osw.flush();
            int statusCode = con.getResponseCode();
            BufferedReader rd;
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            } else {
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
            }
            String response = IOUtils.toString(rd);
            // This is an exact string match on the whole body, with no trimming or case folding;
            // any other text is returned as the response.
            if (response.equals("Session time out")) {
                try {
                    // doLoginTask handles IOExceptions itself, and a JSON failure is only printed
                    // here. If login does not succeed, the session id stays at the empty value
                    // doLoginTask set, and the retry sends that empty token.
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This changes the caller's map, which keeps the new token after the call returns.
                stringParam.put("authToken", mApp.getSessionId());
                StringBuilder stringBuilder = new StringBuilder();
                for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
                    if (entry.getValue() != null) {
                        stringBuilder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
                    }
                }

                try {
                    // The trust context is built again because the base-link flag may have changed
                    // during login. In IP mode the cached certificate file is read again from
                    // disk.
                    context = initCertificat(LINK);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A used HttpsURLConnection cannot send a second request, so the first one is
                // closed and a new one is opened on the same URL.
                con.disconnect();
                con = (HttpsURLConnection) url.openConnection();
                if (context != null) {
                    con.setSSLSocketFactory(context.getSocketFactory());
                }
                con.setConnectTimeout(4000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setHostnameVerifier((hostname, session) -> {
                    ApplicationLevel mApp1 = ApplicationLevel.getInstance();
                    String LINK1 = mApp1.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                    return isApiHost(LINK1, hostname);
                });
                OutputStreamWriter outStream = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                outStream.write(stringBuilder.toString());
                outStream.flush();
                statusCode = con.getResponseCode();
                BufferedReader readerLogin;
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    readerLogin = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                } else if (statusCode == 503) {
                    startAppMaintenanceActivity();
                    return null;
                } else {
                    readerLogin = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
                }
                String retriedResponse = IOUtils.toString(readerLogin);
                serviceResponse = new ServiceResponse(retriedResponse, statusCode);
            } else {
                serviceResponse = new ServiceResponse(response, statusCode);
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return serviceResponse;
    }

    /**
     * Adds the session fields to the caller's map, which it modifies, and posts it as a form body.
     * url can be a path relative to the base link or a full URL. doLoginTask uses this method to
     * post the login form, so the login request carries the stored orgId and userId with authToken
     * already cleared to empty.
     */
    public static ServiceResponse doPostRequest(String url, Map<String, String> stringParam) throws IOException {
        ServiceResponse serviceResponse;
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
        // put overwrites any caller-supplied value for these keys, except "mobile", which is kept
        // when present. Fields whose getters return null are left out of the body by the null
        // check below.
        stringParam.put("orgId", mApp.getOrgId());
        stringParam.put("userId", mApp.getUserId_2());
        stringParam.put("authToken", mApp.getSessionId());
        if (!stringParam.containsKey("mobile"))
            stringParam.put("mobile", "mobile");
        stringParam.put("os", "android");
        stringParam.put("version", mApp.getAppVersion());
        GalridexLogger.info("URL=======", LINK + url);
        StringBuilder sb = new StringBuilder();
        for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
            if (entry.getValue() != null) {
                if (entry.getValue() != null) {
                    sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
                }
            }
        }

        SSLContext context = null;
        try {
            // Exceptions are ignored here; a null context means the connection uses the default
            // trust store.
            context = initCertificat(LINK);
        } catch (Exception e) {
            // do nothing
        }
        HttpsURLConnection con = null;
        try {
            // Anything starting with "http" is used as is, and anything else is appended to the
            // base link; for example, "books/list" becomes the base link followed by "books/list".
            // The connection is cast to HttpsURLConnection, so a full URL must use https.
            final boolean fullUrl = url.startsWith("http");
            if (!fullUrl) {
                url = LINK + url;
            }

            con = (HttpsURLConnection) new URL(url).openConnection();
            // In IP mode the custom context is applied even to full URLs, so their certificates
            // must chain to the one cached certificate.
            if (context != null) {
                con.setSSLSocketFactory(context.getSocketFactory());
            }
            con.setConnectTimeout(4000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setHostnameVerifier((hostname, session) -> {
                // A full URL is checked by the platform's standard hostname rules instead of being
                // matched against the base host.
                if (fullUrl){
                    // full URLs may point to other hosts, check those the standard way
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }

                ApplicationLevel mApp1 = ApplicationLevel.getInstance();
                String LINK1 = mApp1.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                return isApiHost(LINK1, hostname);
            });

            OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            osw.write(sb.toString());
            osw.flush();
            int statusCode = con.getResponseCode();
            BufferedReader rd;
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            }else if (statusCode == 503){
                startAppMaintenanceActivity();
                return null;
            } else {
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
            }
            String response = IOUtils.toString(rd);
            if (response.equals("Session time out")) {
                try {
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The map already holds every session field from the first attempt, so only the
                // token has to be replaced before the body is rebuilt.
                stringParam.put("authToken", mApp.getSessionId());
                StringBuilder stringBuilder = new StringBuilder();
                for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
                    if (entry.getValue() != null) {
                        stringBuilder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
                    }
                }
                try {
                    context = initCertificat(LINK);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                con.disconnect();
                // url was already made absolute above, so the retry goes to the same address as
                // the first attempt.
                con = (HttpsURLConnection) new URL(url).openConnection();
                if (context != null) {
                    con.setSSLSocketFactory(context.getSocketFactory());
                }
                con.setConnectTimeout(4000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
                con.setDoInput(true);
                con.setDoOutput(true);
                // The retry matches every hostname against the base link's host, including for
                // full URLs, which the first attempt passed to the default verifier.
                con.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        ApplicationLevel mApp = ApplicationLevel.getInstance();
                        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                        return isApiHost(LINK, hostname);
                    }
                });

                OutputStreamWriter outStream = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                outStream.write(stringBuilder.toString());
                outStream.flush();
                statusCode = con.getResponseCode();
                BufferedReader readerLogin;
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    readerLogin = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                } else if (statusCode == 503) {
                    startAppMaintenanceActivity();
                    return null;
                } else {
                    readerLogin = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
                }
                String retriedResponse = IOUtils.toString(readerLogin);
                serviceResponse = new ServiceResponse(retriedResponse, statusCode);
            } else {
                serviceResponse = new ServiceResponse(response, statusCode);
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return serviceResponse;
    }

    /**
     * Returns the response stream of a GET, or null if connecting or opening the stream throws an
     * IOException. The caller owns the stream and must close it. No custom trust context is set,
     * and the verifier accepts only the named host whatever isIpBaseUrl says.
     */
    public static InputStream doGetInputStream(URL url) {
        HttpsURLConnection con = null;
        InputStream is = null;
        try {
            con = (HttpsURLConnection) url.openConnection();
            // A 5-second connect timeout, one second longer than the other helpers use.
            con.setConnectTimeout(5 * 1000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return isApiHost("https://learn.example/readerapi/", hostname);
                }
            });
            // connect() is explicit because getInputStream is the only call after it, and any
            // failure there falls to the catch block.
            con.connect();
            is = con.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // The stream handed back stays open for the caller; only a failed connection is closed.
            if (con != null) {
                con.disconnect();
            }
        }

        return is;
    }

    /**
     * Before calling the plain doGetRequest, makes sure a session exists when sessionRequired is
     * true and either the user id or the session id is empty. Both getters must return non-null
     * values because equals is called on them. The request goes ahead whether or not the login
     * produced a session.
     */
    public static ServiceResponse doGetRequest(String path, Map<String, String> stringParam, boolean sessionRequired) throws IOException {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        if (sessionRequired && (applicationLevel.getUserId_2().equals("") || applicationLevel.getSessionId().equals(""))) {
            boolean loginRunning;
            // The read and the set happen together under the class lock, so only the first caller
            // sees false and performs the login; every later caller sees true and waits.
            synchronized (ApiClient.class) {
                loginRunning = isLoginTaskInProgress;
                isLoginTaskInProgress = true;
            }
            if (loginRunning) {
                // Polls in 2-second steps until the login thread clears the flag or a session id
                // appears. For a 5-second login, the checks fall at about 0, 2, 4 and 6 seconds,
                // and the loop exits at 6.
                while (isLoginTaskInProgress && applicationLevel.getSessionId().equals("")) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The waiter clears the flag as well, so a later empty-session call will start a
                // new login instead of waiting.
                isLoginTaskInProgress = false;
            } else {
                try {
                    // doLoginTask sets the flag again and clears it in its own finally block, so
                    // waiters are released even if login throws.
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return doGetRequest(path, stringParam);
    }

    /**
     * Adds the session fields to the caller's map and sends them, with the caller's entries, as a
     * query string. A 503 on either attempt opens the maintenance screen and returns null. On
     * "Session time out" it logs in and repeats the GET once with the refreshed token and user id.
     */
    public static ServiceResponse doGetRequest(String path, Map<String, String> stringParam) throws IOException {
        ServiceResponse serviceResponse;
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
        stringParam.put("orgId", mApp.getOrgId());
        stringParam.put("userId", mApp.getUserId_2());
        stringParam.put("authToken", mApp.getSessionId());
        // Unlike doPostRequest, "mobile" is always overwritten here.
        stringParam.put("mobile", "mobile");
        stringParam.put("os", "android");
        stringParam.put("version", mApp.getAppVersion());
        StringBuilder sb = new StringBuilder(LINK + path);
        sb.append("?");
        // Null values are skipped and each pair ends with '&'. For example, path "books" with
        // {q="a b"} gives the base link plus "books?q=a+b&…&", with the pair order set by the map.
        for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
            if (entry.getValue() != null)
                sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }
        // Only the base link and path are logged; the query string holding the token is not.
        GalridexLogger.info("URL=======", LINK + path);

        SSLContext context = null;
        try {
            context = initCertificat(LINK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(sb.toString());
            connection = (HttpsURLConnection) url.openConnection();
            if (context != null) {
                connection.setSSLSocketFactory(context.getSocketFactory());
            }
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    ApplicationLevel mApp = ApplicationLevel.getInstance();
                    String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                    return isApiHost(LINK, hostname);
                }
            });
            BufferedReader rd;
            // Nothing is written for a GET, so getResponseCode both opens the connection and sends
            // the request.
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } else if (statusCode == 503){
                startAppMaintenanceActivity();
                return null;
            }else {
                rd = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
            }
            String response = IOUtils.toString(rd);
            if (response.equals("Session time out")) {
                try {
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                stringParam.put("authToken", mApp.getSessionId());
                // Both authToken and userId are read back from ApplicationLevel because login may
                // change both. The POST retries refresh only the token.
                stringParam.put("userId", mApp.getUserId_2());
                // The session values live in the URL, so the whole query string is rebuilt rather
                // than patched.
                sb = new StringBuilder(LINK + path);
                sb.append("?");
                for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
                    if (entry.getValue() != null)
                        sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
                }

                URL url1 = new URL(sb.toString());

                try {
                    context = initCertificat(LINK);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                connection.disconnect();
                connection = (HttpsURLConnection) url1.openConnection();
                if (context != null) {
                    connection.setSSLSocketFactory(context.getSocketFactory());
                }
                connection.setConnectTimeout(4000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        ApplicationLevel mApp = ApplicationLevel.getInstance();
                        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                        return isApiHost(LINK, hostname);
                    }
                });
                statusCode = connection.getResponseCode();
                BufferedReader rd1;
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    rd1 = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                } else if (statusCode == 503) {
                    startAppMaintenanceActivity();
                    return null;
                } else {
                    rd1 = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                }
                String retriedResponse = IOUtils.toString(rd1);
                serviceResponse = new ServiceResponse(retriedResponse, statusCode);
            } else {
                serviceResponse = new ServiceResponse(response, statusCode);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return serviceResponse;
    }

    /**
     * Fetches an absolute URL exactly as given: no session fields, no custom trust context, and a
     * verifier that accepts only the named host whatever isIpBaseUrl says. A 503 opens the
     * maintenance screen and returns null; every other status returns the body and code.
     */
    public static ServiceResponse doGetRequestByUrl(String url) throws IOException {
        ApplicationLevel.getInstance();
        GalridexLogger.info("URL=======", url);

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return isApiHost("https://learn.example/readerapi/", hostname);
                }
            });
            BufferedReader rd;
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } else if (statusCode == 503){
                startAppMaintenanceActivity();
                return null;
            } else {
                rd = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
            }
            String response = IOUtils.toString(rd);
            return new ServiceResponse(response, statusCode);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the body as raw bytes: the normal body on 200, otherwise the error body. The status
     * code is not returned, so callers cannot tell success from the bytes alone. There is no
     * session-timeout retry and no 503 branch. Every value in the map, including the session
     * values added below, must be non-null because each one is passed straight to URLEncoder.
     */
    public static byte[] doGetByteRequest(String path, Map<String, String> stringParam) throws IOException {
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
        stringParam.put("orgId", mApp.getOrgId());
        stringParam.put("userId", mApp.getUserId_2());
        stringParam.put("authToken", mApp.getSessionId());
        stringParam.put("mobile", "mobile");
        stringParam.put("os", "android");
        stringParam.put("version", mApp.getAppVersion());
        StringBuilder sb = new StringBuilder(LINK + path);
        sb.append("?");
        for (HashMap.Entry<String, String> entry : stringParam.entrySet()) {
            sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }
        GalridexLogger.info("URL=======", LINK + path);

        URL url = new URL(sb.toString());

        SSLContext context = null;
        try {
            context = initCertificat(LINK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpsURLConnection con = null;

        try {
            con = (HttpsURLConnection) url.openConnection();
            if (context != null) {
                con.setSSLSocketFactory(context.getSocketFactory());
            }
            con.setConnectTimeout(4000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    ApplicationLevel mApp = ApplicationLevel.getInstance();
                    String LINK = mApp.isIpBaseUrl() ? "https://203.0.113.10/readerapi/" : "https://learn.example/readerapi/";
                    return isApiHost(LINK, hostname);
                }
            });
            // getResponseCode sends the GET; the stream read depends on whether the code is 200.
            if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                return IOUtils.toByteArray(con.getInputStream());
            }
            return IOUtils.toByteArray(con.getErrorStream());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Logs in again with the credentials saved in SessionUtility. On a 200 reply it stores the org
     * id, user id and token in ApplicationLevel. On any other outcome the session id stays empty.
     * The flag is cleared in finally even when parsing throws, and a JSONException still
     * propagates to the caller.
     */
    private static void doLoginTask() throws JSONException {
        isLoginTaskInProgress = true;
        // The default holds NULL_STATUS_CODE, so an IOException from the post leaves a non-200
        // status and parsing is skipped.
        ServiceResponse responseOfLoginPostRequest = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        SessionUtility sessionUtility = SessionUtility.getInstance(mApp.getApplicationContext());
        HashMap<String, String> userDetails = sessionUtility.getUserDetails();
        Map<String, String> loginMap = new HashMap<>();

        // Clearing the id first means waiters in doGetRequest keep polling until a new token is
        // stored. It also means the login post itself sends an empty authToken.
        mApp.setSessionId("");

        loginMap.put("email", userDetails.get("email"));
        loginMap.put("password", userDetails.get("password"));
        loginMap.put("app", "android");
        loginMap.put("deviceId", Utility.getDeviceId(mApp.getApplicationContext()));
        loginMap.put("model", mApp.getDeviceName());
        loginMap.put("osversion", mApp.getOsVersion());
        // pubId is sent only when an institute login id was saved; an empty id leaves the key out.
        if(sessionUtility.getInstituteLoginPubId().length() > 0){
            loginMap.put("pubId", sessionUtility.getInstituteLoginPubId());
        }

        try {
            // doPostRequest returns null after a 503 because it has opened the maintenance screen,
            // hence the null check below.
            responseOfLoginPostRequest = ApiClient.doPostRequest("login", loginMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (responseOfLoginPostRequest != null && responseOfLoginPostRequest.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                // getString throws if a key is missing, and the setters run in order. If
                // "authToken" is missing, for example, the org id and user id are already updated
                // but the session id stays empty.
                JSONObject json = new JSONObject(responseOfLoginPostRequest.getResponse());
                mApp.setOrgId(json.getString("_id"));
                mApp.setUserId(json.getString("userId"));
                mApp.setSessionId(json.getString("authToken"));
            }
        } finally {
            isLoginTaskInProgress = false;
        }
    }

    /**
     * URI.create parses the link and getHost keeps only its host part, so scheme, port and path
     * play no part. A null hostname is rejected.
     */
    private static boolean isApiHost(String link, String hostname) {
        return hostname != null && hostname.equalsIgnoreCase(URI.create(link).getHost());
    }

    /**
     * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
     * FLAG_ACTIVITY_CLEAR_TASK removes the activities already in that task, so the maintenance
     * screen replaces the current screens.
     */
    private static void startAppMaintenanceActivity(){
        Context context = ApplicationLevel.getInstance().getApplicationContext();
        Intent intent = new Intent(context, AppMaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns null when the named host is in use, so callers keep default trust. In IP mode it
     * returns a TLS context whose trust store holds exactly one certificate, loaded from the
     * cached file or downloaded once if the file is missing. Any failure throws, and callers catch
     * it and fall back to the default trust.
     */
    private static SSLContext initCertificat(String link) throws Exception {
        Context applicationContext = ApplicationLevel.getInstance().getApplicationContext();
        if (!ApplicationLevel.getInstance().isIpBaseUrl())
            return null;

        // Let Java know about your Certificate Authority
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Once the file exists, it is used on every later call until it is removed.
        String path = applicationContext.getFilesDir().getAbsolutePath() + "/cert.crt";
        File file = new File(path);
        InputStream caInput;
        if (file.exists()) {  // check the internal storage for the certificate
            caInput = new BufferedInputStream(new FileInputStream(file));
        } else { //download the certificate and store it internally
            // The download address comes from the IP base link by swapping the https scheme for
            // http and replacing "readerapi/" with "sslcert.crt".
            URL url1 = new URL("https://203.0.113.10/readerapi/".replace("https", "http").replace("readerapi/", "sslcert.crt"));
            HttpURLConnection httpConnection = (HttpURLConnection) url1.openConnection();
            try {
                httpConnection.setRequestMethod("GET");
                InputStream is = httpConnection.getInputStream();
                try {
                    byte[] data = IOUtils.toByteArray(is);
                    // The bytes are saved before they are parsed, so every later call takes the
                    // file branch above.
                    FileUtils.writeByteArrayToFile(file, data);
                } finally {
                    is.close();
                }
            } finally {
                httpConnection.disconnect();
            }
            caInput = new BufferedInputStream(new FileInputStream(file));
        }

        Certificate ca;
        try {
            // Reads one X.509 certificate from the stream; content that does not parse throws and
            // reaches the caller.
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty key store, which is needed before any entry can be
        // added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // The null key managers send no client certificate, and the null random source uses the
        // default.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }
}
