/*
 * Stand-in for the maker's framework binder interface of the same name (not available here): the
 * calls a client makes to the apps service of its user.
 */
package com.norletor.commonframework.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.norletor.commonframework.app.model.App;

public interface IAppsService extends IInterface {
    void requestAllBoardApps() throws RemoteException;

    void requestAllBoardAppsForNotificationCenter() throws RemoteException;

    void requestBoardAppState(App app) throws RemoteException;

    void install(App app) throws RemoteException;

    void deleteByPackage(String packageName) throws RemoteException;

    void stopApp(String packageName) throws RemoteException;

    void setNotificationsEnabledForPackage(String pkg, boolean enabled) throws RemoteException;

    void subscribe(IAppCallback callback) throws RemoteException;

    void unsubscribe(IAppCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppsService {
        private static final String DESCRIPTOR = "com.norletor.commonframework.app.IAppsService";
        static final int TRANSACTION_requestAllBoardApps = 1;
        static final int TRANSACTION_requestAllBoardAppsForNotificationCenter = 2;
        static final int TRANSACTION_requestBoardAppState = 3;
        static final int TRANSACTION_install = 4;
        static final int TRANSACTION_deleteByPackage = 5;
        static final int TRANSACTION_stopApp = 6;
        static final int TRANSACTION_setNotificationsEnabledForPackage = 7;
        static final int TRANSACTION_subscribe = 8;
        static final int TRANSACTION_unsubscribe = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IAppsService) {
                return (IAppsService) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_requestAllBoardApps || code > TRANSACTION_unsubscribe) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_requestAllBoardApps:
                    requestAllBoardApps();
                    break;
                case TRANSACTION_requestAllBoardAppsForNotificationCenter:
                    requestAllBoardAppsForNotificationCenter();
                    break;
                case TRANSACTION_requestBoardAppState:
                    requestBoardAppState(data.readInt() != 0 ? App.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_install:
                    install(data.readInt() != 0 ? App.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_deleteByPackage:
                    deleteByPackage(data.readString());
                    break;
                case TRANSACTION_stopApp:
                    stopApp(data.readString());
                    break;
                case TRANSACTION_setNotificationsEnabledForPackage:
                    setNotificationsEnabledForPackage(data.readString(), data.readInt() != 0);
                    break;
                case TRANSACTION_subscribe:
                    subscribe(IAppCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    unsubscribe(IAppCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            return true;
        }

        private static class Proxy implements IAppsService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void requestAllBoardApps() throws RemoteException {
                send(TRANSACTION_requestAllBoardApps, obtain());
            }

            public void requestAllBoardAppsForNotificationCenter() throws RemoteException {
                send(TRANSACTION_requestAllBoardAppsForNotificationCenter, obtain());
            }

            public void requestBoardAppState(App app) throws RemoteException {
                send(TRANSACTION_requestBoardAppState, withApp(app));
            }

            public void install(App app) throws RemoteException {
                send(TRANSACTION_install, withApp(app));
            }

            public void deleteByPackage(String packageName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                send(TRANSACTION_deleteByPackage, data);
            }

            public void stopApp(String packageName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                send(TRANSACTION_stopApp, data);
            }

            public void setNotificationsEnabledForPackage(String pkg, boolean enabled) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pkg);
                data.writeInt(enabled ? 1 : 0);
                send(TRANSACTION_setNotificationsEnabledForPackage, data);
            }

            public void subscribe(IAppCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                send(TRANSACTION_subscribe, data);
            }

            public void unsubscribe(IAppCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                send(TRANSACTION_unsubscribe, data);
            }

            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static Parcel withApp(App app) {
                Parcel data = obtain();
                if (app != null) {
                    data.writeInt(1);
                    app.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    this.mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
