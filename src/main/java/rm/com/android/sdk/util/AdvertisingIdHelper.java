/*
 * Reads the advertising ID and the limit-ad-tracking flag by binding to the Google Play services
 * identifier service and calling its binder with raw Parcel transactions. getAdvertisingIdInfo
 * binds with an AdvertisingServiceConnection and blocks in takeBinder until onServiceConnected
 * hands over the IBinder. It then wraps the binder in AdvertisingIdProxy for the two remote calls
 * and unbinds in a finally block. Results come back in an immutable AdvertisingIdInfo; failures
 * are sent through ErrorReport and rethrown.
 */
package rm.com.android.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class to get advertiser ad Id
 */
public final class AdvertisingIdHelper {

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context)
            throws PackageManager.NameNotFoundException, InterruptedException, RemoteException {
        // takeBinder blocks until onServiceConnected runs, and Android delivers that callback on
        // the main thread, so waiting there would never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        } else {

            try {
                // Throws NameNotFoundException when the package is absent; the catch reports it
                // and rethrows it to the caller.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
                        .setLocation("getAdvertisingIdInfo1")
                        .build();

                report.sendInBackground();
                throw e;
            }

            AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // bindService returns false when the service cannot be bound; that path skips the
            // calls and returns null.
            boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (bound) {
                try {
                    // Blocks with no timeout until the connection callback puts the binder in the
                    // queue.
                    AdvertisingIdProxy adInterface = new AdvertisingIdProxy(connection.takeBinder());
                    return new AdvertisingIdInfo(adInterface.getAdvertisingId(), adInterface.isLimitAdTrackingEnabled(true));

                } catch (Exception e) {
                    ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
                            .setLocation("getAdvertisingIdInfo2")
                            .build();

                    report.sendInBackground();
                    throw e;
                } finally {
                    // Runs on success and on failure, so the binding is always released once it
                    // was made.
                    context.unbindService(connection);
                }
            }

            return null;
        }
    }

    /**
     * Each call writes the interface token, transacts, and calls readException, which rethrows a
     * remote exception before any result is read.
     */
    private static final class AdvertisingIdProxy implements IInterface {
        private IBinder remote;

        public AdvertisingIdProxy(IBinder remote) {
            this.remote = remote;
        }

        public IBinder asBinder() {
            return this.remote;
        }

        public String getAdvertisingId() throws RemoteException {
            String id;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                // Parcels come from a pool, so both are recycled even when the transaction throws.
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
            boolean limited;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The flag travels as int 1 or 0; any nonzero reply int means tracking is limited.
                data.writeInt(flag ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                limited = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limited;
        }
    }

    private static final class AdvertisingServiceConnection implements ServiceConnection {
        boolean consumed;
        /**
         * A capacity of one hands the binder from the callback thread to the one waiting caller.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private AdvertisingServiceConnection() {
            this.consumed = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put blocks if a binder is already queued and not yet taken.
                this.binderQueue.put(service);
            } catch (InterruptedException intE) {
                ErrorReport report = new ErrorReport.ErrorReportBuilder(new Exception())
                        .setLocation("AdvertisingConnection")
                        .build();

                report.sendInBackground();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() throws InterruptedException {
            // A connection gives out its binder once; a second call throws IllegalStateException.
            if (this.consumed) {
                throw new IllegalStateException();
            } else {
                this.consumed = true;
                return this.binderQueue.take();
            }
        }

    }

    public static final class AdvertisingIdInfo {
        private final String advertisingId;
        private final boolean limitAdTracking;

        AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return this.advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTracking;
        }
    }
}
