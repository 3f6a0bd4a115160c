/*
 * Sends one HTTP or HTTPS request per call and returns the response body as a string, or null on
 * failure. The post and fetch helpers fix the URL, method and a msgType tag. sendRequest parses
 * the URL and picks the HTTPS or plain path by protocol. Each path sets timeouts and the user
 * agent, and when AesCipher.enabled is set it encrypts the body and decrypts the reply. Failures
 * are printed and sent as ErrorReport instances whose location label ends in msgType.
 * initUserAgent fills the shared userAgent field that both paths send.
 */
package rm.com.android.sdk.network;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import rm.com.android.sdk.request.AdRequest;
import rm.com.android.sdk.util.AesCipher;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.util.SdkUtils;

public class HttpClient {
    /**
     * This field is public and not final, and postData and postClick read it on each call, so a
     * change takes effect on the next request.
     */
    public static String baseUrl = "https://android.adserver.example/api/v5";
    public static String trafficShieldUrl = "https://shield.adserver.example";

    public static String postError(String encodedParams) {
        String mediaId = AdRequest.getInstance().getMediaId();
        // The error endpoint path embeds the media id from AdRequest. For example, mediaId "m1"
        // gives trafficShieldUrl + "/api/v4/mobile_apps/m1/errors.json".
        return sendRequest(trafficShieldUrl + "/api/v4/mobile_apps/" + mediaId + "/errors.json", encodedParams, "POST", "");
    }

    public static String postData(String encodedParams) {
        return sendRequest(baseUrl, encodedParams, "POST", "");
    }

    public static String postClick(String encodedParams) {
        // msgType only tags error-report locations, here with the suffix "CLICK"; it does not
        // change the request sent.
        return sendRequest(baseUrl, encodedParams, "POST", "CLICK");
    }

    public static String fetch(String url, String encodedParams) {
        // A GET sends no body, so encodedParams never reaches the server here and any query must
        // already be in url.
        return sendRequest(url, encodedParams, "GET", "");
    }

    /* Method to send request */
    public static String sendRequest(String url, String encodedParams, String method, String msgType) {
        URL connectURL = null;
        try {
            connectURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("postHttpOrHttps" + msgType).setUrl(url).build().sendInBackground();
            return null;
        }

        String response = null;

        // Any protocol other than "https" takes the plain path.
        if ("https".equals(connectURL.getProtocol())) {
            response = sendHttps(connectURL, encodedParams, method, msgType);
        } else {
            response = sendHttp(connectURL, encodedParams, method, msgType);
        }
        return response;
    }

    /* Verifies the host name of HTTPS connections */
    final static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession session) {
            // Delegates to the platform's default verifier, so host names are checked the same way
            // as on a connection with no verifier set.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    };

    /* Send request to the server through HTTPS */
    private static String sendHttps(URL connectURL, String encodedParams, String method, String msgType) {

        AesCipher aesCipher = new AesCipher();

        HttpsURLConnection conn = null;

        // Replaces the process-wide default SSL socket factory before the connection is opened.
        // This connection, and any HttpsURLConnection created afterwards, then uses the trust
        // manager built there.
        installTrustManager(msgType);

        try {
            conn = (HttpsURLConnection) connectURL.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("openConnectionHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
            return null;
        }
        conn.setHostnameVerifier(hostnameVerifier);
        // Both limits are in milliseconds: up to 15 s to connect and another 15 s for each read.
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        try {
            // Unlike the plain path, a failure here is only reported, and the request carries on
            // with the connection's current method.
            conn.setRequestMethod(method);
        } catch (ProtocolException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("setRequestMethodHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
        }
        conn.setDoInput(true);
        // A GET carries no body: writing one would turn it into a POST.
        conn.setDoOutput(!"GET".equals(method));
        // With redirects off, a 3xx reply comes back as its own response code and ends in the
        // not-OK report below instead of being followed.
        conn.setInstanceFollowRedirects(false);

        conn.setRequestProperty("User-Agent", userAgent);

        // Encryption changes both the headers and the body: the crypt header carries
        // AesCipher.mode and the encrypted params replace the originals. The response is decrypted
        // below under the same flag.
        if (AesCipher.enabled) {
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("x-revmobads-crypt",AesCipher.mode);
            encodedParams = aesCipher.encrypt(encodedParams);
        } else {
            conn.setRequestProperty("Content-Type", "application/json");
        }

        if (conn.getDoOutput()) {
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("getOutputStreamHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
            }

            BufferedWriter writer = null;
            try {
                // A null stream or writer means the error was already reported above, so the
                // method just returns null.
                if (os == null) {
                    return null;
                }
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("BufferedWriterHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
            }
            try {
                if (writer == null) {
                    return null;
                }
                writer.write(encodedParams);
                writer.flush();
                writer.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("writerMethodsHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }
        }

        String response = "";
        int responseCode = 0;

        try {
            // If this throws, responseCode stays 0. That is neither 200 nor 204, so the failure is
            // reported a second time below with code 0.
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("getResponseCodeHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
        }

        // Only 200 yields a body. A 204 returns null without a report, and any other code is
        // reported; for example, a click answered with 500 gets the location
        // "responseNotOkHttps:CLICK500".
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            String line;

            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("BufferedReaderHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }

            try {
                // readLine strips line breaks, so a reply of "a\nb" becomes "ab" before
                // decryption.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("readLineHttps" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }

            if (AesCipher.enabled) {
                response = aesCipher.decrypt(response);
            }

            if (conn != null) {
                conn.disconnect();
            }
            return response;

        } else if (responseCode != HttpsURLConnection.HTTP_NO_CONTENT) {
            new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("responseNotOkHttps:" + msgType + responseCode).setUrl(connectURL.toString()).build().sendInBackground();
        }

        return null;

    }

    /**
     * The plain-HTTP counterpart of sendHttps, without the trust manager or hostname verifier.
     * Here a failed request-method set or response-code read returns null at once.
     */
    private static String sendHttp(URL connectURL, String encodedParams, String method, String msgType) {

        AesCipher aesCipher = new AesCipher();

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) connectURL.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("openConnection" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
            return null;
        }
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        try {
            conn.setRequestMethod(method);
        } catch (ProtocolException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("setRequestMethod" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
            return null;
        }
        conn.setDoInput(true);
        // A GET carries no body: writing one would turn it into a POST.
        conn.setDoOutput(!"GET".equals(method));

        conn.setInstanceFollowRedirects(false);

        conn.setRequestProperty("User-Agent", userAgent);

        if (AesCipher.enabled) {
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("x-revmobads-crypt", AesCipher.mode);
            encodedParams = aesCipher.encrypt(encodedParams);
        } else {
            conn.setRequestProperty("Content-type", "application/json");
        }

        if (conn.getDoOutput()) {
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("getOutputStream" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("BufferedWriter" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }
            try {
                writer.write(encodedParams);
                writer.flush();
                writer.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("writerMethods" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }
        }

        String response = "";

        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            new ErrorReport.ErrorReportBuilder(e).setLocation("getResponseCode" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
            return null;
        }

        // Every code other than 200 is reported here, 204 included, and yields null.
        if (responseCode == HttpURLConnection.HTTP_OK) {

            String line;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("BufferedReader" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;

            }

            try {
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.ErrorReportBuilder(e).setLocation("readLine" + msgType).setUrl(connectURL.toString()).build().sendInBackground();
                return null;
            }

            if (AesCipher.enabled) {
                response = aesCipher.decrypt(response);
            }

            if (conn != null) {
                conn.disconnect();
            }

            return response;

        } else {
            new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("responseNotOk:" + msgType + responseCode).setUrl(connectURL.toString()).build().sendInBackground();
            return null;
        }

    }
    /**
     * Shared by both send paths. Until initUserAgent runs, it is still null when the User-Agent
     * header is set.
     */
    private static String userAgent;

    public static void initUserAgent(Context context) {
        // The JVM's http.agent property is the default. It is kept when no context is given or
        // when this is called off the main thread.
        userAgent = System.getProperty("http.agent");
        if (context != null && SdkUtils.isMainThread()) {
            // Android only lets a WebView be built on the main thread, which is why the WebView
            // user agent is read only there.
            final WebView wv = new WebView(context);
            userAgent = wv.getSettings().getUserAgentString();
        }
    }

    /* Returns the platform's default trust manager */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            // A null KeyStore makes the factory load the platform's default trust store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wrapping the error in CertificateException lets checkServerTrusted rethrow it under
            // its own throws clause.
            throw new CertificateException(e);
        }
        // Reached only if the factory offers no X509TrustManager.
        throw new CertificateException("No default X509TrustManager");
    }

    /* Installs a TrustManager as the default for HTTPS connections */
    private static void installTrustManager(final String msgType) {

        // Whatever the variable name says, for a non-null chain checkServerTrusted ends by passing
        // it to the platform default trust manager, and an exception from there rejects the
        // handshake.
        final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }

            public void checkClientTrusted(X509Certificate[] certs,
                                           String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs,
                                           String authType) throws CertificateException {
                if (certs != null) {
                    try {
                        // Only the first certificate's validity window is checked here. An expired
                        // or not-yet-valid one is reported, and the chain still goes on to the
                        // default check below.
                        certs[0].checkValidity();
                    } catch (CertificateExpiredException e) {
                        e.printStackTrace();
                        new ErrorReport.ErrorReportBuilder(e).setLocation("checkServerTrusted1" + msgType).setCertificate(certs[0]).build().sendInBackground();
                    } catch (CertificateNotYetValidException e) {
                        e.printStackTrace();
                        new ErrorReport.ErrorReportBuilder(e).setLocation("checkServerTrusted2" + msgType).setCertificate(certs[0]).build().sendInBackground();
                    }
                    defaultTrustManager().checkServerTrusted(certs, authType);
                } else {
                    new ErrorReport.ErrorReportBuilder(new Exception()).setLocation("checkServerTrusted3" + msgType).build().sendInBackground();
                }
            }

        } };
        try {
            // A fresh TLS context is built on every HTTPS send. Any failure in this block is only
            // printed, which leaves the earlier default socket factory in place.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            // This is global: it affects every HttpsURLConnection in the process that uses the
            // default factory, not just this client.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
