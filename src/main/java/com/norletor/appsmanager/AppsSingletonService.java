/*
 * Runs on the owner user and carries out app requests from every user's proxy by forwarding them
 * to one AppsManager. onCreate refuses to run on any other user and creates the manager, onDestroy
 * closes it, and LocalBinder maps each IAppsSingletonService call onto the manager. Binding
 * requires the ACCESS_SMART_SYSTEM permission. The static helpers start or bind as
 * UserHandle.OWNER, so callers on other users all reach this one instance.
 */
package com.norletor.appsmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.appsmanager.system.AppsManager;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.app.IAppCallback;
import com.norletor.commonframework.app.model.App;

/**
 * Singleton service that located on owner-user. This service is implements
 * real work with {@link com.norletor.appsmanager.system.AppsManager} methods.
 * This service must be started strictly on owner user!
 * <p><b>All methods of this class must be executed on owner user!</b>
 */
final public class AppsSingletonService extends Service {
	private static final String TAG = "AppsSingletonService";
	private static final boolean DEBUG = "userdebug".equals(Build.TYPE);
	private final LocalBinder binder = new LocalBinder(this);

	private AppsManager appsManager;

	@Override
	public void onCreate() {
		super.onCreate();
		if (DEBUG) Log.d(TAG, "onCreate() " + getCallerMessage());
		// Throws before the manager exists, so an instance on a non-owner user fails in onCreate
		// and never serves requests.
		throwWhenOthersCall();
		appsManager = new AppsManager(getApplicationContext());
	}

	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) {
		// Throws SecurityException when neither the caller nor this process holds the permission.
		// The owner check runs only after the permission check passes.
		getApplication().enforceCallingOrSelfPermission("com.norletor.permission.ACCESS_SMART_SYSTEM", "AccessSmartSystem");
		throwWhenOthersCall();
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		getApplication().enforceCallingOrSelfPermission("com.norletor.permission.ACCESS_SMART_SYSTEM", "AccessSmartSystem");
		// Every bound proxy receives this same binder instance.
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		appsManager.close();
		// Cleared so the closed manager is not reused.
		appsManager = null;
	}

	/**
	 * Implementation of the IAppsSingletonService stub.
	 */
	private static class LocalBinder extends IAppsSingletonService.Stub {
		final private AppsSingletonService service;

		LocalBinder(AppsSingletonService service) {
			this.service = service;
		}

		@Override
		public void requestAllBoardApps() {
			service.appsManager.requestInstalledApps();
		}

		@Override
		public void requestBoardAppState(App app) {
			service.appsManager.requestAppState(app);
		}

		@Override
		public void requestAllBoardAppsForNotificationCenter(App app) {
			service.appsManager.requestAllBoardAppsForNotificationCenter(app);
		}
		@Override
		public void install(App app) throws RemoteException {
		    if (DEBUG) Log.d(TAG, "install() App "+app+" "+getCallerMessage());

			if (app != null) {
				// A null app is ignored rather than passed to the manager.
				service.appsManager.install(app);
			}
		}

		@Override
		public void deleteByPackage(String packageName) {
			if (DEBUG) Log.d(TAG, "deleteByPackage() Package: " + packageName + " " + getCallerMessage());
			// The caller id is the hash code of the calling user's handle, taken from the binder
			// transaction, so it identifies the proxy's user rather than this owner process.
			int callerId = Binder.getCallingUserHandle().hashCode();
			service.appsManager.uninstall(callerId, packageName);
		}

		@Override
		public void stopApp(String packageName, int userId) {
			if (DEBUG) Log.d(TAG, "stopApp() Package: " + packageName + " " + getCallerMessage());
			// Checked on each call here, unlike the other binder methods. Without the permission
			// the caller gets a SecurityException and nothing is stopped.
			service.getApplication().enforceCallingOrSelfPermission("com.norletor.permission.ACCESS_SMART_SYSTEM",
					"AccessSmartSystem");
			// A null or empty package name is ignored.
			if (!TextUtils.isEmpty(packageName)) {
				service.appsManager.stopApp(packageName, userId);
			}
		}

		@Override
		public void setNotificationsEnabledForPackage(int userId, String pkg, boolean enabled) {
			if (DEBUG) Log.d(TAG, "setNotificationsEnabledForPackage() " + getCallerMessage());
			// userId comes from the proxy's own user handle, and pkg and enabled are passed on as
			// received.
			service.appsManager.setNotificationsEnabledForPackage(userId, pkg, enabled);
		}

		@Override
		public void subscribe(IAppCallback callback) {
			if (callback != null) {
				if (DEBUG) Log.d(TAG, "subscribe() " + getCallerMessage());
				// Registers under the hash code of the calling user's handle, while unsubscribe
				// matches by callback alone.
				service.appsManager.subscribe(Binder.getCallingUserHandle().hashCode(), callback);
			}
		}

		@Override
		public void unsubscribe(IAppCallback callback) {
			if (callback != null) {
				if (DEBUG) Log.d(TAG, "unsubscribe() " + getCallerMessage());
				service.appsManager.unsubscribe(callback);
			}
		}
	}

	/**
	 * Throw exception in case when this service running on non-owner user.
	 *
	 * @throws java.lang.RuntimeException
	 *             if started on non-owner user
	 */
	private static void throwWhenOthersCall() throws RuntimeException {
		if (!SMARTUserHandle.isOwnerUser()) {
			throw new RuntimeException("This service should be started/called only on behalf of owner!");
		}
	}

	/**
	 * Starts this service asUser Owner
	 *
	 * @param context
	 *            The context to start the service
	 */
	static void startAsOwner(Context context) {
		Intent intent = new Intent(context, AppsSingletonService.class);
		// Starts the instance on the owner user whatever user the context belongs to.
		context.startServiceAsUser(intent, UserHandle.OWNER);
	}

	/**
	 * Bind to this service asUser Owner
	 *
	 * @param context
	 *            - system context
	 * @param connection
	 *            - connection for response
	 */
	static void bindAsOwner(Context context, ServiceConnection connection) {
		Intent intent = new Intent(context, AppsSingletonService.class);
		// BIND_AUTO_CREATE creates the service on the owner user if it is not running, and the
		// binder then reaches the given connection's onServiceConnected.
		context.bindServiceAsUser(intent, connection, Context.BIND_AUTO_CREATE, UserHandle.OWNER);
	}

	/**
	 * Destroys the binding of this service
	 *
	 * @param context
	 *            - system context
	 * @param connection
	 *            - connection for response
	 */
	static void unbind(Context context, ServiceConnection connection) {
		context.unbindService(connection);
	}

	/**
	 * Return the caller message. Caller message consists of the caller user id and the user id this service runs on.
	 * @return the caller message.
	 */
	private static String getCallerMessage() {
		// Built from the calling user's handle hash code and this process's user handle. Outside a
		// binder call, the caller is this process itself.
		return "Caller UID: " + Binder.getCallingUserHandle().hashCode() + ". Run on UID: " + SMARTUserHandle.getUserHandle() + ". ";
	}
}
