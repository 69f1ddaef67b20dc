/*
 * Keeps subscribed IAppCallback binders keyed by an id the caller chooses, and delivers app events
 * either to all of them or to the one under a given id. BaseIBinderManager handles storage and
 * lookup, and this class adds the cast to IAppCallback and per-client error handling. The proxy
 * service uses Long ids and calls subscribe, unsubscribe, unsubscribeAllClients and the broadcast
 * methods.
 */
package com.norletor.appsmanager;

import android.os.IInterface;
import android.os.RemoteException;

import com.norletor.appsmanager.utils.BaseIBinderManager;
import com.norletor.commonframework.app.IAppCallback;
import com.norletor.commonframework.app.model.AppInfo;

import java.util.Collection;
import java.util.List;

/**
 * Manager that tracks binder based callback events and notifies those binders as needed.
 */
final public class CallbackManager<T> {
	/**
	 * All registration and lookup go through this one registry.
	 */
	private final BaseIBinderManager<T> bindersManager = new BaseIBinderManager<T>(false);

	/**
	 * Subscribe new client on callbacks with specified UUID.
	 * @param callbackUuid UUID of the callback.
	 * @param callback The subscribed client.
	 */
	public void subscribe(T callbackUuid, IAppCallback callback) {
		// The caller supplies the key, and the proxy passes a fresh id from its counter on every
		// subscribe.
		bindersManager.register(callbackUuid, callback);
	}

	/**
	 * Unsubscribe client from callbacks.
	 * @param callback The subscribed client.
	 * @return null if not exist
	 */
	public T unsubscribe(IAppCallback callback) {
		// Lookup is by callback, so callers need not keep the key. The proxy uses the returned key
		// only in its log.
		return bindersManager.unregister(callback);
	}

	/**
	 * Just unsubscribe all clients. Use with caution.
	 */
	public void unsubscribeAllClients() {
		// The proxy calls this from onDestroy before it leaves the singleton.
		bindersManager.unregisterAll();
	}

	/**
	 * Notifies that app state changed in Launcher on board.
	 * @param appInfo the App information instance.
	 */
	public void notifyClientsAppStateChanged(AppInfo appInfo) {
		final Collection<IInterface> binderList = bindersManager.getAllInterfaces();
		// Clients are called one at a time. A RemoteException from one client, such as one whose
		// process has died, is swallowed so the rest are still notified.
		for (IInterface binder : binderList) {
			try {
				((IAppCallback)binder).onAppStateChanged(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies that app state changed in Launcher on board for only one client.
	 * @param appInfo the App information instance.
	 * @param uuid client id
	 */
	public void notifyClientAppStateChanged(T uuid, AppInfo appInfo) {
		// An unknown id yields null, and the event is dropped without error.
		final IInterface binder = bindersManager.getInterface(uuid);
		if (binder != null) {
			try {
				((IAppCallback)binder).onAppStateChanged(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies that the requested state of the App is available.
	 * @param appInfo the App information instance.
	 */
	public void notifyClientsAppStateRequested(AppInfo appInfo) {
		final Collection<IInterface> binderList = bindersManager.getAllInterfaces();
		// The same loop as notifyClientsAppStateChanged, but it calls onAppStateRequested, the
		// reply to a state request.
		for (IInterface binder : binderList) {
			try {
				((IAppCallback)binder).onAppStateRequested(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies one client that the requested state of the App is available.
	 * @param appInfo the App information instance.
	 * @param uuid client id
	 */
	public void notifyClientAppStateRequested(T uuid, AppInfo appInfo) {
		final IInterface binder = bindersManager.getInterface(uuid);
		// As in notifyClientAppStateChanged, an unknown id drops the event silently.
		if (binder != null) {
			try {
				((IAppCallback)binder).onAppStateRequested(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies that launcher on board had requested the list of apps.
	 * @param appInfo the list of apps.
	 */
	public void notifyClientsAppsRequested(List<AppInfo> appInfo) {
		final Collection<IInterface> binderList = bindersManager.getAllInterfaces();
		// The same list instance is passed to every client in turn.
		for (IInterface binder : binderList) {
			try {
				((IAppCallback)binder).onAllAppsRequested(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies that launcher on board had requested the list of apps.
	 * @param appInfo the list of apps.
	 * @param uuid client id
	 */
	public void notifyClientAppsRequested(T uuid, List<AppInfo> appInfo) {
		final IInterface binder = bindersManager.getInterface(uuid);
		// Only the client under uuid receives the list, and a missing client is skipped.
		if (binder != null) {
			try {
				((IAppCallback)binder).onAllAppsRequested(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies that launcher on board had requested the list of apps for Notification Center.
	 * @param appInfo the list of apps for Notification Center.
	 */
	public void notifyClientsAllAppsForNotificationCenterRequested(List<AppInfo> appInfo) {
		final Collection<IInterface> binderList = bindersManager.getAllInterfaces();
		// The proxy's singleton callback invokes this when the notification-center app list
		// arrives.
		for (IInterface binder : binderList) {
			try {
				((IAppCallback)binder).onAllAppsForNotificationCenterRequested(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}

	/**
	 * Notifies that launcher on board had requested the list of apps for Notification Center.
	 * @param appInfo the list of apps for Notification Center.
	 * @param uuid client id
	 */
	public void notifyClientAllAppsForNotificationCenterRequested(T uuid, List<AppInfo> appInfo) {
		final IInterface binder = bindersManager.getInterface(uuid);
		// Delivers the notification-center list to one client only, and does nothing when uuid is
		// not registered.
		if (binder != null) {
			try {
				((IAppCallback)binder).onAllAppsForNotificationCenterRequested(appInfo);
			} catch (RemoteException re) {
				// Not there any more
			}
		}
	}
}
