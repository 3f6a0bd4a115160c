/*
 * Saves a picture from a URL to the device for an MRAID ad. saveImage first checks
 * WRITE_EXTERNAL_STORAGE. If the stored context is an Activity, it shows a confirmation dialog;
 * otherwise it starts the download straight away. The download runs through AdDownloader on a new
 * thread. Only failures come back, through SaveCallback; a successful save is not reported to the
 * caller.
 */
package rm.com.android.sdk.ads.mraid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import rm.com.android.sdk.cache.AdDownloader;
import rm.com.android.sdk.util.RmLog;
import rm.com.android.sdk.bid.error.BidException;

public class ImageSaver {

    /**
     * Used for the permission check, as the dialog's owner and to build the AdDownloader, so it
     * must stay valid until the dialog is dismissed or the download thread starts.
     */
    private Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    void saveImage(final String imageUrl, final SaveCallback cb) {
        // Without the permission nothing is downloaded, and the error reaches cb synchronously on
        // the caller's thread. A null cb is allowed here and in download.
        if (!hasStoragePermission(context)) {
            if (cb != null)
                cb.onError("Store picture is not supported");
            return;
        }

        // An AlertDialog needs an Activity window to show, so other contexts, such as an
        // application context, skip confirmation and download at once.
        if (context instanceof Activity)
            confirmAndSave(context, imageUrl, cb);
        else {
            RmLog.debug("Downloading image " + imageUrl + "...");
            download(context, imageUrl, cb);
        }
    }

    private void download(final Context context, final String imageUrl, final SaveCallback cb) {
        // The download runs on its own thread to keep it off the UI thread; cb.onError is posted
        // back to the main thread, where the web view may be called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AdDownloader(context).downloadAndSaveImage(imageUrl, true);
                } catch (final BidException e) {
                    // Only BidException is caught here; after it is logged, the error message is
                    // the exception's toString, not just its message.
                    e.printStackTrace();
                    if (cb != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onError(e.toString());
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    private void confirmAndSave(final Context context, final String imageUrl, final SaveCallback cb) {
        // Cancel has a null listener, so it or a back-press only dismisses the dialog: no download
        // happens and cb is never called.
        new AlertDialog.Builder(context)
                .setTitle("Save Image")
                .setMessage("Download image to Picture gallery?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(context, imageUrl, cb);
                    }
                })
                .setCancelable(true)
                .show();
    }

    private boolean hasStoragePermission(Context mContext) {
        // The check runs against the application context, which has the same package identity as
        // an Activity context.
        Context context = mContext.getApplicationContext();
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Has no success method; a caller learns only of failures.
     */
    interface SaveCallback {
        void onError(String msg);
    }

}
