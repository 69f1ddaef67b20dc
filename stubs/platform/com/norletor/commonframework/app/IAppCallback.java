/*
 * Stand-in for the maker's framework binder interface of the same name (not available here): the
 * events an apps service sends to its subscribers.
 */
package com.norletor.commonframework.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.norletor.commonframework.app.model.AppInfo;

import java.util.List;

public interface IAppCallback extends IInterface {
    void onAppStateChanged(AppInfo app) throws RemoteException;

    void onAllAppsRequested(List<AppInfo> apps) throws RemoteException;

    void onAllAppsForNotificationCenterRequested(List<AppInfo> apps) throws RemoteException;

    void onAppStateRequested(AppInfo app) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppCallback {
        private static final String DESCRIPTOR = "com.norletor.commonframework.app.IAppCallback";
        static final int TRANSACTION_onAppStateChanged = 1;
        static final int TRANSACTION_onAllAppsRequested = 2;
        static final int TRANSACTION_onAllAppsForNotificationCenterRequested = 3;
        static final int TRANSACTION_onAppStateRequested = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IAppCallback) {
                return (IAppCallback) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAppStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onAppStateChanged(data.readInt() != 0 ? AppInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onAllAppsRequested:
                    data.enforceInterface(DESCRIPTOR);
                    onAllAppsRequested(data.createTypedArrayList(AppInfo.CREATOR));
                    return true;
                case TRANSACTION_onAllAppsForNotificationCenterRequested:
                    data.enforceInterface(DESCRIPTOR);
                    onAllAppsForNotificationCenterRequested(data.createTypedArrayList(AppInfo.CREATOR));
                    return true;
                case TRANSACTION_onAppStateRequested:
                    data.enforceInterface(DESCRIPTOR);
                    onAppStateRequested(data.readInt() != 0 ? AppInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAppCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onAppStateChanged(AppInfo app) throws RemoteException {
                sendApp(TRANSACTION_onAppStateChanged, app);
            }

            public void onAllAppsRequested(List<AppInfo> apps) throws RemoteException {
                sendApps(TRANSACTION_onAllAppsRequested, apps);
            }

            public void onAllAppsForNotificationCenterRequested(List<AppInfo> apps) throws RemoteException {
                sendApps(TRANSACTION_onAllAppsForNotificationCenterRequested, apps);
            }

            public void onAppStateRequested(AppInfo app) throws RemoteException {
                sendApp(TRANSACTION_onAppStateRequested, app);
            }

            private void sendApp(int code, AppInfo app) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (app != null) {
                        data.writeInt(1);
                        app.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            private void sendApps(int code, List<AppInfo> apps) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(apps);
                    this.mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
