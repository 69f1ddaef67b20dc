/*
 * Serves as a per-user front end. It takes app-management requests from bound clients and forwards
 * them to AppsSingletonService on the owner user, then relays the singleton's app events back to
 * every subscribed client. onCreate binds to the singleton as owner. Each IAppsService call in
 * LocalBinder becomes a Message handed to QueueMessagesHandler, which runs it at once if the
 * singleton is connected or holds it in a local queue until onServiceConnected drains it. Events
 * come back through appSingletonServiceCallback and pass to clientsManager. Whether
 * appsSingletonService holds a reference is the shared state that decides whether a request runs
 * or waits.
 */
package com.norletor.appsmanager;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.app.IAppCallback;
import com.norletor.commonframework.app.IAppsService;
import com.norletor.commonframework.app.model.App;
import com.norletor.commonframework.app.model.AppInfo;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Proxied service which should be called from application side. This service
 * provides mechanism to subscribe on events that is coming from board and transfer
 * received information to all subscribed clients.
 */
@SuppressLint("NewApi")
final public class AppsProxyService extends Service {
	/** Logs tag */
	private static final String TAG = "AppsProxyService";

	/**
	 * True only on userdebug builds, and every debug log line in this class is gated by it, so
	 * other build types log only errors.
	 */
	private static final boolean DEBUG = "userdebug".equals(Build.TYPE);

	/**
	 * The handler which queues messages coming from binder threads and
	 * dispatches them on the service's thread.
	 */
	private final QueueMessagesHandler queueHandler = new QueueMessagesHandler(this);

	/** The binder returned to bound clients. */
	private final LocalBinder binder = new LocalBinder(this);

	/**
	 * Special utility class to manage subscribers of this service.
	 */
	private final CallbackManager<Long> clientsManager = new CallbackManager<Long>();

	/**
	 * Special {@link java.util.concurrent.atomic.AtomicReference} to hold {@link IAppsSingletonService}
	 * system wrapper.
	 */
	private final AtomicReference<IAppsSingletonService> appsSingletonService
			= new AtomicReference<IAppsSingletonService>();

	/** Counter for unique client callback ids. */
	private final AtomicLong callbackUid = new AtomicLong(0);

	/** The message for application for current UID. For checks only. */
	private String userUidMsg;

	/** The singleton-service connection. */
	private final ServiceConnection singletonServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final IAppsSingletonService iService = IAppsSingletonService.Stub.asInterface(service);
			// Set before subscribing and draining, so queued messages see a non-null service when
			// the handler runs them and are dispatched instead of being queued again.
			appsSingletonService.set(iService);

			if (DEBUG) Log.d(TAG, " onServiceConnected() " + userUidMsg);

			try {
				// The proxy subscribes once with its own callback and clients never subscribe to
				// the singleton directly. If this throws, the drain below is skipped and queued
				// requests keep waiting.
				iService.subscribe(appSingletonServiceCallback);
				// Posted rather than done here, so draining runs on the handler's looper after any
				// queue messages posted earlier.
				queueHandler.processQueuedMessages();
			} catch (RemoteException e) {
				Log.e(TAG, "Error occurred during subscribe to AppsSingletonService", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			final IAppsSingletonService service = appsSingletonService.get();
			if (DEBUG) Log.d(TAG, " onServiceDisconnected() " + userUidMsg);
			// The reference is null when the connection never came up or has already dropped, for
			// example when onDestroy calls this after a real disconnect. In that case only the
			// queue is cleared.
			if (service != null) {
				try {
					service.unsubscribe(appSingletonServiceCallback);
				} catch (RemoteException e) {
					Log.e(TAG, "Error occurred during unsubscribe from AppsSingletonService", e);
				}
				// With the reference cleared, later requests go to the local queue until the next
				// onServiceConnected.
				appsSingletonService.set(null);
			}
			// Posted, so requests handled before this message are dropped, while requests posted
			// after it wait for the next connection.
			queueHandler.clearQueuedMessages();
		}
	};

	/**
	 * The apps callback of {@link IAppsSingletonService}. This callback used to transfer
	 * all events from {@link IAppsSingletonService} to all subscribed clients.
	 */
	private final IAppCallback appSingletonServiceCallback = new IAppCallback.Stub() {
		// The singleton calls these methods over binder, and they fan out straight to
		// clientsManager rather than through queueHandler.
		@Override
		public void onAppStateChanged(AppInfo app) {
			clientsManager.notifyClientsAppStateChanged(app);
		}

		@Override
		public void onAllAppsRequested(List<AppInfo> apps) {
			clientsManager.notifyClientsAppsRequested(apps);
		}

		@Override
		public void onAllAppsForNotificationCenterRequested(List<AppInfo> apps) {
			clientsManager.notifyClientsAllAppsForNotificationCenterRequested(apps);
		}

		@Override
		public void onAppStateRequested(AppInfo app) {
			clientsManager.notifyClientsAppStateRequested(app);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept only for log text. It is set once here so every later log line names the user this
		// instance runs on.
		userUidMsg = "Called on UID: " + SMARTUserHandle.getUserHandle();
		if (DEBUG) Log.d(TAG, "onCreate() " + userUidMsg);
		// The bind auto-creates the singleton on the owner user if needed. No request runs before
		// onServiceConnected delivers the binder.
		AppsSingletonService.bindAsOwner(getApplicationContext(), singletonServiceConnection);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system restarts the service after killing it, and onCreate then binds to
		// the singleton again.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG) Log.d(TAG, "onDestroy() " + userUidMsg);
		// Clients are dropped first, so events arriving during teardown reach no one.
		clientsManager.unsubscribeAllClients();
		// Unbinding does not call onServiceDisconnected: leave the singleton's subscribers here
		singletonServiceConnection.onServiceDisconnected(null);
		// The binding stays until it is unbound, also after the connection dropped or before it came
		AppsSingletonService.unbind(getApplicationContext(), singletonServiceConnection);
	}

	/**
	 * Gets new unique callback id. This method is thread safe.
	 * @return The new unique callback id.
	 */
	private long getNewCallbackId() {
		// The counter starts at 0 and increments before returning, so the first id is 1 and each
		// subscribe gets a new id.
		return callbackUid.incrementAndGet();
	}

	/**
	 * Handler which handles and dispatches messages from other thread to UI-thread.
	 */
	private static final class QueueMessagesHandler extends Handler {
		// Own messages of this handler
		private static final int MSG_SUBSCRIBE = 200;
		private static final int MSG_UNSUBSCRIBE = 201;
		/**
		 * These wrapper codes share the switch in handleMessage with LocalBinder's codes 100 to
		 * 106, so the two sets must stay distinct. MSG_QUEUE_MESSAGES carries a client request in
		 * obj, and the other two drive the waiting queue.
		 */
		private static final int MSG_QUEUE_MESSAGES = 300;
		private static final int MSG_PROCESS_QUEUED_MESSAGES = 301;
		private static final int MSG_CLEAR_QUEUED_MESSAGES = 302;

		/** Local queue of messages. */
		private final Queue<Message> tasks = new ArrayDeque<Message>();

		private final AppsProxyService service;

		QueueMessagesHandler(AppsProxyService service) {
			// Bound to the looper of the thread that constructs the service, so all access to
			// tasks and all dispatch happen on that one thread.
			super(Looper.myLooper());
			this.service = service;
		}

		void processMessage(Message msg) {
			if (DEBUG) Log.d(TAG, "processMessage()");
			// The request has no target and travels as obj of a wrapper message. This moves the
			// connected-or-queue decision off the calling binder thread and onto the handler
			// thread.
			sendMessage(Message.obtain(null, MSG_QUEUE_MESSAGES, msg));
		}

		void processQueuedMessages() {
			if (DEBUG) Log.d(TAG, "processQueuedMessages()");
			sendMessage(Message.obtain(null, MSG_PROCESS_QUEUED_MESSAGES));
		}

		void clearQueuedMessages() {
			if (DEBUG) Log.d(TAG, "clearQueuedMessages()");
			sendMessage(Message.obtain(null, MSG_CLEAR_QUEUED_MESSAGES));
		}

		@Override
		public void handleMessage(Message msg) {
			// Requests come back through dispatchMessage, which lands in this method again with
			// the inner message, so wrapper codes and request codes share one switch.
			switch(msg.what) {
				case MSG_SUBSCRIBE:
					// Subscribe and unsubscribe also wait for the singleton connection, because
					// like every other request they arrive wrapped in MSG_QUEUE_MESSAGES.
					final long callbackId = service.getNewCallbackId();
					if (DEBUG) Log.d(TAG, "Subscribe client: " + service.userUidMsg + " Calling UID: " + Binder.getCallingUid() + " Client ID: " + callbackId);
					service.clientsManager.subscribe(callbackId, (IAppCallback) msg.obj);
					break;
				case MSG_UNSUBSCRIBE:
					// Null when the callback was not subscribed, and only the log shows it.
					final Long id = service.clientsManager.unsubscribe((IAppCallback) msg.obj);
					if (DEBUG) Log.d(TAG, "Unsubscribe client: " + service.userUidMsg + " Calling UID: " + Binder.getCallingUid() + " Client ID: " + id);
					break;
				case MSG_QUEUE_MESSAGES:
					IAppsSingletonService iService = service.appsSingletonService.get();
					Message m = (Message) msg.obj;
					// For example, requestAllBoardApps called before onServiceConnected lands in
					// tasks. After connecting, the drain dispatches it into the default branch,
					// which calls the singleton.
					if (iService != null) {
						// We can process this message right now.
						if (DEBUG) Log.d(TAG, "Handle message right now: " + m);
						dispatchMessage(m);
					} else {
						// We should wait until the service will be connected.
						if (DEBUG) Log.d(TAG, "Adding message in queue: " + m);
						tasks.add(m);
					}
					break;
				case MSG_PROCESS_QUEUED_MESSAGES:
					// Drains in arrival order and handles each message synchronously, so clients'
					// call order is kept.
					while (!tasks.isEmpty()) {
						m = tasks.poll();
						if (DEBUG) Log.d(TAG, "Dispatching queued message: " + m);
						if (m != null) {
							dispatchMessage(m);
						}
					}
					break;
				case MSG_CLEAR_QUEUED_MESSAGES:
					if (DEBUG) Log.d(TAG, "Clearing all queued messages.");
					tasks.clear();
					break;
				default:
					// RemoteException and any runtime failure from the singleton are logged and
					// swallowed, so the handler keeps processing later messages.
					try {
						// Read again for messages run from the queue. When the reference is null
						// the request is discarded without a log entry.
						iService = service.appsSingletonService.get();
						if (iService != null) {
							if (DEBUG) Log.d(TAG, "handleMessage() " + msg);
							switch (msg.what) {
								case LocalBinder.MSG_REQUEST_ALL_BOARD_APPS:
									iService.requestAllBoardApps();
									break;
								case LocalBinder.MSG_REQUEST_BOARD_APP_STATE:
									iService.requestBoardAppState((App) msg.obj);
									break;
								case LocalBinder.MSG_INSTALL:
									iService.install((App) msg.obj);
									break;
								case LocalBinder.MSG_DELETE_BY_PACKAGE:
									iService.deleteByPackage((String) msg.obj);
									break;
								case LocalBinder.MSG_STOP_APP:
									// The target user comes from this proxy's own user handle, not
									// from the client.
									iService.stopApp((String) msg.obj, SMARTUserHandle.getUserHandle());
									break;
								case LocalBinder.MSG_SET_NOTIFICATIONS_ENABLED_FOR_PACKAGE:
									iService.setNotificationsEnabledForPackage(SMARTUserHandle.getUserHandle(),
											(String) msg.obj,
											msg.arg2 == 1);
									break;
								case LocalBinder.MSG_REQUEST_ALL_BOARD_APPS_FOR_NOTIFICATION_CENTER:
									iService.requestAllBoardAppsForNotificationCenter((App) msg.obj);
									break;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Error has occurred during processing message " + msg, e);
					}
					break;
			}
		}
	}

	/**
	 * The binder interface implementation.
	 */
	private static final class LocalBinder extends IAppsService.Stub {
		// Own messages of this class
		private static final int MSG_REQUEST_ALL_BOARD_APPS = 100;
		/**
		 * Request codes that travel inside MSG_QUEUE_MESSAGES wrappers and are matched in
		 * QueueMessagesHandler's default branch.
		 */
		private static final int MSG_REQUEST_BOARD_APP_STATE = 101;
		private static final int MSG_INSTALL = 102;
		private static final int MSG_DELETE_BY_PACKAGE = 103;
		private static final int MSG_STOP_APP = 104;
		private static final int MSG_SET_NOTIFICATIONS_ENABLED_FOR_PACKAGE = 105;
		private static final int MSG_REQUEST_ALL_BOARD_APPS_FOR_NOTIFICATION_CENTER = 106;

		private final AppsProxyService service;

		LocalBinder(AppsProxyService service) {
			this.service = service;
		}

		@Override
		public void requestAllBoardApps() {
			// Every binder method only posts a message and returns, so clients never block on the
			// singleton connection or on its work.
			service.queueHandler.processMessage(Message.obtain(null, MSG_REQUEST_ALL_BOARD_APPS));
		}

		@Override
		public void requestAllBoardAppsForNotificationCenter() {
			service.queueHandler.processMessage(Message.obtain(null, MSG_REQUEST_ALL_BOARD_APPS_FOR_NOTIFICATION_CENTER));
		}

		@Override
		public void requestBoardAppState(App app) {
			service.queueHandler.processMessage(Message.obtain(null, MSG_REQUEST_BOARD_APP_STATE, app));
		}

		@Override
		public void install(App app) {
			service.queueHandler.processMessage(Message.obtain(null, MSG_INSTALL, app));
		}

		@Override
		public void deleteByPackage(String packageName) {
			service.queueHandler.processMessage(Message.obtain(null, MSG_DELETE_BY_PACKAGE, packageName));
		}

		@Override
		public void stopApp(String packageName) {
			service.queueHandler.processMessage(Message.obtain(null, MSG_STOP_APP, packageName));
		}

		@Override
		public void setNotificationsEnabledForPackage(String pkg, boolean enabled) {
			// Packs the flag into arg2 as 1 or 0 and leaves arg1 at zero, and handleMessage
			// compares arg2 with 1.
			service.queueHandler.processMessage(Message.obtain(null, MSG_SET_NOTIFICATIONS_ENABLED_FOR_PACKAGE, 0, enabled ? 1 : 0, pkg));
		}

		@Override
		public void subscribe(IAppCallback callback) {
			// Null callbacks are ignored before anything is queued.
			if (callback != null) {
				service.queueHandler.processMessage(Message.obtain(null, QueueMessagesHandler.MSG_SUBSCRIBE, callback));
			}
		}

		@Override
		public void unsubscribe(IAppCallback callback) {
			if (callback != null) {
				service.queueHandler.processMessage(Message.obtain(null, QueueMessagesHandler.MSG_UNSUBSCRIBE, callback));
			}
		}
	}

	/**
	 * Starting the service, not only binding to it, keeps it running when all clients unbind.
	 */
	static void start(Context context) {
		final Intent intent = new Intent(context, AppsProxyService.class);
		context.startService(intent);
	}
}
