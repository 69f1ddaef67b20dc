/*
 * Binder contract between clients and the apps service. Stub turns incoming transactions into
 * calls on the service's own implementation, and Proxy turns a client's calls into parcels sent to
 * a remote binder. Both sides share DESCRIPTOR and the transaction codes, and for each code the
 * proxy must write arguments in exactly the order the stub reads them. Every proxied call is
 * one-way with no reply parcel, so callers return at once and get back neither results nor
 * service-side exceptions; any data flowing back must travel through an IAppCallback handed over
 * by subscribe.
 */
package com.norletor.appsmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.norletor.commonframework.app.IAppCallback;
import com.norletor.commonframework.app.model.App;

public interface IAppsSingletonService extends IInterface {
    void deleteByPackage(String packageName) throws RemoteException;

    void install(App app) throws RemoteException;

    void requestAllBoardApps() throws RemoteException;

    void requestAllBoardAppsForNotificationCenter(App app) throws RemoteException;

    void requestBoardAppState(App app) throws RemoteException;

    void setNotificationsEnabledForPackage(int userId, String packageName, boolean enabled) throws RemoteException;

    void stopApp(String packageName, int userId) throws RemoteException;

    void subscribe(IAppCallback callback) throws RemoteException;

    void unsubscribe(IAppCallback callback) throws RemoteException;

    /**
     * Extended by the service implementation. The constructor attaches it under DESCRIPTOR so that
     * asInterface called in the same process finds the object and skips parceling.
     */
    public static abstract class Stub extends Binder implements IAppsSingletonService {
        private static final String DESCRIPTOR = "com.norletor.appsmanager.IAppsSingletonService";
        /**
         * These numbers decide which method a transaction reaches, so Proxy and onTransact must
         * agree on them. They need not follow declaration order: deleteByPackage is 5 while
         * install is 4.
         */
        static final int TRANSACTION_deleteByPackage = 5;
        static final int TRANSACTION_install = 4;
        static final int TRANSACTION_requestAllBoardApps = 1;
        static final int TRANSACTION_requestAllBoardAppsForNotificationCenter = 2;
        static final int TRANSACTION_requestBoardAppState = 3;
        static final int TRANSACTION_setNotificationsEnabledForPackage = 7;
        static final int TRANSACTION_stopApp = 6;
        static final int TRANSACTION_subscribe = 8;
        static final int TRANSACTION_unsubscribe = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder was created by a Stub in this process,
         * the local object itself is returned; any other binder is wrapped in a Proxy, so every
         * call crosses the process boundary.
         */
        public static IAppsSingletonService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IAppsSingletonService)) {
                return new Proxy(binder);
            }
            return (IAppsSingletonService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread of the service process for each incoming call. Each branch first
         * checks the token the proxy wrote, and enforceInterface throws if the caller used another
         * descriptor. It then reads the arguments in the proxy's write order and returns true
         * without writing a reply, since all calls are one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's standard query asking this binder which interface it
                // implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_requestAllBoardApps:
                    data.enforceInterface(DESCRIPTOR);
                    requestAllBoardApps();
                    return true;
                case TRANSACTION_requestAllBoardAppsForNotificationCenter:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether an App follows. 0 means the caller passed null;
                    // any other value means App.CREATOR reads the object from the rest of the
                    // parcel.
                    requestAllBoardAppsForNotificationCenter(data.readInt() != 0 ? App.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_requestBoardAppState:
                    data.enforceInterface(DESCRIPTOR);
                    requestBoardAppState(data.readInt() != 0 ? App.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_install:
                    data.enforceInterface(DESCRIPTOR);
                    install(data.readInt() != 0 ? App.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_deleteByPackage:
                    data.enforceInterface(DESCRIPTOR);
                    deleteByPackage(data.readString());
                    return true;
                case TRANSACTION_stopApp:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads packageName before userId, matching Proxy.stopApp.
                    // setNotificationsEnabledForPackage uses the opposite order and reads the int
                    // first.
                    stopApp(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_setNotificationsEnabledForPackage:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, and any non-zero value means enabled.
                    setNotificationsEnabledForPackage(data.readInt(), data.readString(), data.readInt() != 0);
                    return true;
                case TRANSACTION_subscribe:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is rebuilt by
                    // IAppCallback.Stub.asInterface, which gives the local object for a
                    // same-process client and a proxy otherwise. A null binder yields null.
                    subscribe(IAppCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_unsubscribe:
                    data.enforceInterface(DESCRIPTOR);
                    unsubscribe(IAppCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    // Unknown codes are passed on to Binder's default handling instead of being
                    // accepted here.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side half: holds the remote binder and marshals each call into a pooled Parcel.
         */
        private static class Proxy implements IAppsSingletonService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void requestAllBoardApps() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply queues the call and returns without waiting
                    // for the service to run it. The finally block returns the parcel to the pool
                    // even when transact throws.
                    this.mRemote.transact(TRANSACTION_requestAllBoardApps, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void requestAllBoardAppsForNotificationCenter(App app) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the 1/0 presence marker that onTransact checks before using
                    // App.CREATOR, so a null app reaches the service as null instead of failing
                    // here.
                    if (app != null) {
                        data.writeInt(1);
                        app.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_requestAllBoardAppsForNotificationCenter, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void requestBoardAppState(App app) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (app != null) {
                        data.writeInt(1);
                        app.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_requestBoardAppState, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void install(App app) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (app != null) {
                        data.writeInt(1);
                        app.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_install, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void deleteByPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    this.mRemote.transact(TRANSACTION_deleteByPackage, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void stopApp(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(TRANSACTION_stopApp, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void setNotificationsEnabledForPackage(int userId, String packageName, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // Encoded as 1 or 0 because onTransact decodes it with readInt() != 0.
                    data.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setNotificationsEnabledForPackage, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void subscribe(IAppCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses the process boundary, and a null callback
                    // is written as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_subscribe, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void unsubscribe(IAppCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_unsubscribe, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
