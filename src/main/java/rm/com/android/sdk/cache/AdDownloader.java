/*
 * Fetches ad assets over HTTP or HTTPS. Images are decoded to bitmaps and stored through an
 * ImageSaver, other files are streamed into an ads folder under the app's files or cache
 * directory, and PageLoader reads a page's text off the main thread. Each fetch picks its HTTP or
 * HTTPS path from the URL's protocol. The HTTPS paths first install a process-wide socket factory
 * whose trust manager reports certificates outside their validity period and then leaves the final
 * check to the platform's trust manager. Most failures are logged and sent as ErrorReports rather
 * than thrown; only downloadAndSaveImage throws on purpose.
 */
package rm.com.android.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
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

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.network.Sha1Hasher;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.bid.error.BidException;

public class AdDownloader {
  private Context context;
  /**
   * Holds decoded bitmaps and file paths keyed by URL; every cache lookup in this class goes
   * through it.
   */
  private ImageSaver imageCache;
  /**
   * Delegates to whatever default verifier HttpsURLConnection holds at the moment of each check.
   * It is set on the HTTPS image and file connections, but not on the one opened by
   * openHttpsStream.
   */
  static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
    public boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
  };

  public AdDownloader(Context context) {
    this.context = context;
    imageCache = new ImageSaver(context);
  }

  /**
   * Same as downloadAndSaveImage with shouldCache set to false, including the exception thrown
   * when the image cannot be fetched.
   */
  public void downloadImage(String imageURL) {
    downloadAndSaveImage(imageURL, false);
  }

  /**
   * Returns at once when ImageSaver already has the bitmap. Otherwise it downloads the image and
   * passes shouldCache on to ImageSaver.save.
   */
  public void downloadAndSaveImage(String imageURL, boolean shouldCache) {
    Bitmap pic = getCachedBitmap(imageURL);
    if (pic == null) {
      pic = downloadBitmap(imageURL);
      if (pic == null) {
        ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
                .setLocation("downloadAndSaveImage")
                .setUrl(imageURL)
                .build();
        report.sendInBackground();
        // The BidException goes out through sneakyThrow, so callers receive it even though no
        // throws clause is declared; the leading throw only satisfies the compiler.
        throw sneakyThrow(new BidException(downloadErrorMessage));
      } else {
        imageCache.save(pic, imageURL, shouldCache);
      }
    }
  }

  /**
   * Streams the file to storage only when ImageSaver has no path for the URL. Nothing is returned
   * or thrown to report the outcome.
   */
  public void cacheImage(String url) {
    String path = getCachedPath(url);
    if (path == null) {
      downloadToStorage(url);
    }
  }

  private boolean downloadToStorage(String imgURL) {
    // Prefers the files directory and falls back to the cache directory. Each needs more than 1
    // whole megabyte free, which means at least 2 MB after integer division. When neither has
    // room, the download is skipped and true is still returned.
    if (getAvailableMegabytes(context.getFilesDir())>1) {
      downloadToFile(imgURL, context.getFilesDir());
    } else if (getAvailableMegabytes(context.getCacheDir())>1) {
      downloadToFile(imgURL, context.getCacheDir());
    }
    return true;
  }

  public String getCachedPath(String imageURL) {
    return imageCache.loadImagePath(imageURL);
  }

  private Bitmap getCachedBitmap(String imageURL) {
    return imageCache.loadImage(imageURL);
  }

  /**
   * There is no response-code check here, because HttpURLConnection.getInputStream throws an
   * IOException for error statuses, and PageLoader reports it.
   */
  private static InputStream openHttpStream(URL url) throws IOException {
    HttpURLConnection urlConnectionHTTP = (HttpURLConnection) (url.openConnection());
    return urlConnectionHTTP.getInputStream();
  }

  private static InputStream openHttpsStream(URL url) throws IOException {
    // The trust manager must be installed before openConnection, because a new HttpsURLConnection
    // takes the default socket factory when it is created.
    installTrustManager();
    HttpsURLConnection urlConnectionHTTPS = (HttpsURLConnection) (url.openConnection());
    return urlConnectionHTTPS.getInputStream();
  }

  /**
   * Appends a newline after every line read, so "a\r\nb" comes back as "a\nb\n". The stream is
   * closed on both the success and the failure path.
   */
  private static String readString(InputStream inputStream) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line + "\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A page cut off midway is no page: the empty result tells the listener it failed.
      return "";
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return stringBuilder.toString();
  }

  /**
   * Returns null for a malformed URL or for any failed fetch or decode; downloadAndSaveImage turns
   * that null into an exception.
   */
  private Bitmap downloadBitmap(String url) {

    URL imageUrl = null;
    try {
      imageUrl = new URL(url);
      if (imageUrl.getProtocol().equals("https")) {
        return downloadHttpsBitmap(imageUrl);
      } else {
        return downloadHttpBitmap(imageUrl);
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setLocation("download")
              .setUrl(url)
              .build();
      report.sendInBackground();
    }
    return null;

  }

  /**
   * Chooses the HTTPS or HTTP file download by protocol. A malformed URL is reported and nothing
   * is written.
   */
  public void downloadToFile(String url, File cacheDir) {

    URL imageUrl = null;

    try {
      imageUrl = new URL(url);

      if (imageUrl.getProtocol().equals("https")) {
        downloadVideoHttps(url, cacheDir);
      } else {
        downloadVideoHttp(url, cacheDir);
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setLocation("download")
              .setUrl(url)
              .build();
      report.sendInBackground();
    }
  }

  private Bitmap downloadHttpBitmap(URL url) {
    HttpURLConnection imageHttpUrlConnection = null;
    // respCode stays 0 when getResponseCode fails. That failure then also lands in the non-200
    // branch, which sends a second report carrying code 0.
    int respCode = 0;

    try {
      imageHttpUrlConnection = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setLocation("downloadHttp1")
              .setUrl(url.toString())
              .build();
      report.sendInBackground();
      return null;
    }

    try {
      respCode = imageHttpUrlConnection.getResponseCode();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setLocation("downloadHttp2")
              .setUrl(url.toString())
              .build();
      report.sendInBackground();
    }

    // Only exactly 200 is accepted. Other 2xx codes and unfollowed redirects are reported and
    // yield null.
    if (respCode == 200) {
      try {
        return decodeBitmap(url, imageHttpUrlConnection.getInputStream());
      } catch (IOException e) {
        e.printStackTrace();
        ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
                .setLocation("downloadHttp3")
                .setUrl(url.toString())
                .build();
        report.sendInBackground();
      }
    } else {
      ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
              .setLocation("AWSIMAGEHTTP:"+respCode)
              .setUrl(url.toString())
              .build();
      report.sendInBackground();
    }
    return null;
  }

  private Bitmap downloadHttpsBitmap(URL url) {
    HttpsURLConnection imageHttpsUrlConnection = null;
    int respCode = 0;

    try {
      installTrustManager();
      imageHttpsUrlConnection = (HttpsURLConnection) url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setLocation("downloadHttps1")
              .setUrl(url.toString())
              .build();
      report.sendInBackground();
      return null;
    }
    // Set after openConnection but before getResponseCode sends the request, so it applies to this
    // exchange.
    imageHttpsUrlConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

    try {
      respCode = imageHttpsUrlConnection.getResponseCode();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setLocation("downloadHttps2")
              .setUrl(url.toString())
              .build();
      report.sendInBackground();
    }

    if (respCode == 200) {
      try {
        return decodeBitmap(url, imageHttpsUrlConnection.getInputStream());
      } catch (IOException e) {
        e.printStackTrace();
        ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
                .setLocation("downloadHttps3")
                .setUrl(url.toString())
                .build();
        report.sendInBackground();
      }
    } else {
      ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
              .setLocation("AWSIMAGEHTTPS:"+respCode)
              .setUrl(url.toString())
              .build();
      report.sendInBackground();
    }
    return null;
  }

  /**
   * Decodes at full size first, then on OutOfMemoryError retries with inSampleSize 4 and then 8;
   * for example, a 4000×3000 image becomes 1000×750 and then 500×375. Data that is not an image
   * makes decodeStream return null, with no report sent.
   */
  private Bitmap decodeBitmap(URL url, InputStream inputStream) throws IOException {
    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    try {
      bitmap = BitmapFactory.decodeStream(inputStream);
    } catch (OutOfMemoryError e1) {
      try {
        // The first decode consumed the stream, so each retry reads the image again.
        options.inSampleSize = 4;
        bitmap = BitmapFactory.decodeStream(url.openStream(), null, options);
      } catch (OutOfMemoryError e2) {
        try {
          options.inSampleSize = 8;
          bitmap = BitmapFactory.decodeStream(url.openStream(), null, options);
        } catch (OutOfMemoryError e3) {
          ErrorReport report = new ErrorReport.ErrorReportBuilder(e3)
                  .setLocation("createBitmapFromInputStream")
                  .setUrl(url.toString())
                  .build();
          report.sendInBackground();
        }
      }
    }
    return bitmap;
  }

  /**
   * Reads from ImageSaver only and never downloads.
   */
  public Bitmap getBitmap(String url) {
    return getCachedBitmap(url);
  }

  /**
   * Builds a fresh TLS SSLContext on each call and sets its factory as the default for every
   * HttpsURLConnection created afterwards in the process, not only those in this class.
   */
  private static void installTrustManager() {
    // Trust manager that reports certificates outside their validity period and then
    // verifies the chain with the platform's trust manager
    final TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null) {
          try {
            // chain[0] is the server's own certificate. An expired or not-yet-valid one is only
            // reported here, and checking still continues with the platform trust manager.
            chain[0].checkValidity();
          } catch (CertificateExpiredException e) {
            e.printStackTrace();
            ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
                    .setAdUnit(Rm.AdUnit.BANNER)
                    .setLocation("trustAllHosts")
                    .setCertificate(chain[0])
                    .build();
            report.sendInBackground();
          } catch (CertificateNotYetValidException e) {
            e.printStackTrace();
            ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
                    .setAdUnit(Rm.AdUnit.BANNER)
                    .setLocation("trustAllHosts")
                    .setCertificate(chain[0])
                    .build();
            report.sendInBackground();
          }
        }
        // Any CertificateException from the platform manager, or from looking that manager up,
        // propagates and fails the TLS handshake.
        platformTrustManager().checkServerTrusted(chain, authType);
      }


    }};
    // Install the trust manager as the default for HTTPS connections
    try {
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustManagers, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      e.printStackTrace();
      ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
              .setAdUnit(Rm.AdUnit.BANNER)
              .setLocation("trustAllHosts")
              .build();
      report.sendInBackground();
    }
  }

  // The platform's default trust manager, used to verify server certificate chains
  private static X509TrustManager platformTrustManager() throws CertificateException {
    try {
      TrustManagerFactory factory =
              TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trusted CAs. The first
      // X509TrustManager found is returned, and lookup errors surface as CertificateException so
      // the handshake fails.
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
    throw new CertificateException("No X509TrustManager available");
  }

  /**
   * mkdir creates only the last directory level, so the parent (the files or cache directory) must
   * already exist.
   */
  private void ensureDirectory(File dirPath) {
    //check if directory exists
    if (!dirPath.exists() || !dirPath.isDirectory()) {
      //if does not exist, make it
      dirPath.mkdir();
    }
  }

  public void downloadVideoHttps(String fileUrl, File cacheDir) {
    try {
      // Files are named by the Sha1Hasher value of the URL, so the same URL always maps to the
      // same file under cacheDir/ads.
      String cacheFileName = Sha1Hasher.sha1(fileUrl);
      URL url = new URL(fileUrl);

      installTrustManager();
      HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
      c.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
      c.setRequestMethod("GET");
      c.connect();
      File fileDir = new File(cacheDir + "/ads");
      ensureDirectory(fileDir);

      File file = new File(fileDir.getAbsolutePath(), cacheFileName);
      if (!file.exists()) {
        file.createNewFile();
      }
      // Opening the stream truncates any earlier file before the response code is known, so a
      // non-200 reply leaves an empty file under that name.
      FileOutputStream f = new FileOutputStream(file.getAbsolutePath());

      int responseCode = -1;
      InputStream is = null;
      responseCode = c.getResponseCode();

      if (responseCode == 200) {
        is = c.getInputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        // Copies in 1 KB chunks until read returns -1; a 3000-byte body takes at least three
        // reads, at best 1024, 1024 and 952 bytes.
        while ((length = is.read(buffer)) != -1) {
          f.write(buffer, 0, length);
        }
        is.close();
      } else {
        ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
                .setLocation("AWSVIDEOHTTPS:"+responseCode)
                .setUrl(url.toString())
                .build();
        report.sendInBackground();
      }

      f.close();
    } catch (IOException e) {
      // Any IOException here is only printed: no report is sent, nothing is thrown, and a partly
      // written file may remain.
      e.printStackTrace();
    }
  }

  /**
   * Follows the same steps as downloadVideoHttps over plain HTTP, with no trust manager or
   * hostname verifier.
   */
  public void downloadVideoHttp(String fileUrl, File cacheDir) {
    try {
      String cacheFileName = Sha1Hasher.sha1(fileUrl);
      URL url = new URL(fileUrl);

      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setRequestMethod("GET");
      c.connect();
      File fileDir = new File(cacheDir + "/ads");
      ensureDirectory(fileDir);

      File file = new File(fileDir.getAbsolutePath(), cacheFileName);
      if (!file.exists()) {
        file.createNewFile();
      }
      FileOutputStream f = new FileOutputStream(file.getAbsolutePath());

      int responseCode = -1;
      InputStream is = null;
      responseCode = c.getResponseCode();

      if (responseCode == 200) {
        is = c.getInputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = is.read(buffer)) != -1) {
          f.write(buffer, 0, length);
        }
        is.close();
      } else {
        ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
                .setLocation("AWSVIDEOHTTP:"+responseCode)
                .setUrl(url.toString())
                .build();
        report.sendInBackground();
      }

      f.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static long getAvailableMegabytes(File path) {
    final long B = 1;
    final long KB = B*1024;
    final long MB = KB*1024;

    // getAvailableBlocks and getBlockSize are widened to long before the multiply. The result is
    // whole megabytes rounded down: 524,288 blocks of 4096 bytes make 2^31 bytes, which is 2048
    // MB.
    StatFs stat = new StatFs(path.getAbsolutePath());
    long availableBlocks = stat.getAvailableBlocks();
    long blockSizeInBytes = stat.getBlockSize();

    return availableBlocks * blockSizeInBytes / MB;
  }

  // Throws the given exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the erased cast does nothing at
    // runtime, so the original exception object propagates unchanged.
    throw (T) thrown;
  }

  /**
   * Fetches a page's text on a background thread and hands it to the listener on the main thread.
   * The result is either the page with a newline after each line or an empty string.
   */
  public static class PageLoader extends AsyncTask<Void, Void, String> {

    public OnPageLoadedListener listener;
    public String url;

    public PageLoader(String url, OnPageLoadedListener listener) {
      this.listener = listener;
      this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
      URL pageHTTPUrl = null;
      try {
        pageHTTPUrl = new URL(url);
        if (pageHTTPUrl.getProtocol().equals("https")) {
          return readString(openHttpsStream(pageHTTPUrl));
        } else {
          return readString(openHttpStream(pageHTTPUrl));
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
        ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
                .setLocation("downloadPageMalformed")
                .setUrl(url)
                .build();
        report.sendInBackground();
      } catch (IOException e) {
        e.printStackTrace();
        ErrorReport report = new ErrorReport.ErrorReportBuilder(e)
                .setLocation("downloadPageIOException")
                .setUrl(pageHTTPUrl.toString())
                .build();
        report.sendInBackground();
      }
      // Malformed URLs and connection failures end here with the same empty string as a failed
      // read.
      return "";
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // A cancelled task never calls the listener. A null listener would throw here on the main
      // thread.
      if (!isCancelled()) {
        listener.onPageLoaded(result);
      }
    }

    public interface OnPageLoadedListener {
      void onPageLoaded(String result);
    }
  }

  /**
   * Although declared after its use, this is set before any method runs, because instance field
   * initializers run in the constructor.
   */
  private final String downloadErrorMessage = "Failed to download image from url";
}
