/*
 * Installs an APK read from a content URI by streaming it into a full-install package installer
 * session and committing it. It also uninstalls a package for a given user through that user's
 * package manager. Install outcomes come from a SessionResultCallback registered for the new
 * session id. Uninstall outcomes come from a delete observer whose result is posted to the main
 * handler. A failure while setting up either call is reported straight away on the calling thread,
 * with a failure code and the exception text.
 */
package com.norletor.appsmanager.system;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and uninstalls packages on the board. Each call ends in exactly one callback of its listener.
 */
final class ApplicationInstaller {

    private static final String TAG = "ApplicationInstaller";

    /**
     * onFailed gets PackageInstaller.STATUS_FAILURE for install failures and the package manager's
     * delete code for uninstall failures.
     */
    interface InstallListener {
        void onSucceeded();

        void onFailed(int errorCode, String errorDesc);
    }

    private final Context context;

    /** Outcomes are reported on the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ApplicationInstaller(Context context) {
        this.context = context;
    }

    /**
     * Installs the APK file through a package installer session.
     */
    void install(String packageName, Uri packageFile, boolean replaceExisting, InstallListener listener) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        if (replaceExisting) {
            // Asks the installer to replace a package of the same name that is already installed.
            params.installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
        }
        // Declared outside the try so the catch can unregister the callback if a later step
        // throws, since that session will never report an outcome.
        PackageInstaller.SessionCallback sessionCallback = null;
        try {
            int sessionId = installer.createSession(params);
            // Registered before anything is written so this session's onFinished cannot be missed;
            // mainHandler makes it run on the main thread.
            sessionCallback = new SessionResultCallback(installer, sessionId, listener);
            installer.registerSessionCallback(sessionCallback, mainHandler);
            // The APK becomes one session file named after the package; a length of -1 means its
            // size is not known in advance.
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 InputStream in = context.getContentResolver().openInputStream(packageFile);
                 OutputStream out = session.openWrite(packageName + ".apk", 0, -1)) {
                in.transferTo(out);
                // Persists the written bytes before the commit hands the session to the installer.
                session.fsync(out);
                out.close(); // a session commits only once its streams are closed
                // commit needs an IntentSender. The broadcast is limited to this app, and the
                // session id as request code keeps each session's PendingIntent apart. The outcome
                // itself is taken from the session callback.
                Intent statusIntent = new Intent("com.norletor.appsmanager.INSTALL_STATUS")
                        .setPackage(context.getPackageName());
                session.commit(PendingIntent.getBroadcast(context, sessionId, statusIntent,
                        PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            Log.e(TAG, "install() Failed for " + packageName, e);
            // Still null when createSession or the callback's construction threw, so there is
            // nothing to unregister.
            if (sessionCallback != null) {
                installer.unregisterSessionCallback(sessionCallback);
            }
            // Uses the same failure code as a session that finished unsuccessfully; the exception
            // text becomes the description.
            listener.onFailed(PackageInstaller.STATUS_FAILURE, String.valueOf(e));
        }
    }

    /**
     * Uninstalls the package for the given user.
     */
    void uninstall(String packageName, int userId, InstallListener listener) {
        try {
            // A context created for the target user gives a package manager that acts as that
            // user.
            PackageManager pm = context.createContextAsUser(UserHandle.of(userId), 0).getPackageManager();
            pm.deletePackage(packageName, new IPackageDeleteObserver.Stub() {
                @Override
                public void packageDeleted(String deletedPackage, int returnCode) {
                    // The observer may be called off the main thread; posting delivers uninstall
                    // outcomes on the same thread as install outcomes.
                    mainHandler.post(() -> {
                        if (returnCode == PackageManager.DELETE_SUCCEEDED) {
                            listener.onSucceeded();
                        } else {
                            // Any return code other than DELETE_SUCCEEDED is passed on unchanged,
                            // so InstallTest sees ERROR -1 for a refused delete.
                            listener.onFailed(returnCode, "Uninstall of " + deletedPackage + " failed");
                        }
                    });
                }
            }, 0);
        } catch (Exception e) {
            Log.e(TAG, "uninstall() Failed for " + packageName, e);
            // Reached when the user context or deletePackage throws, before any observer call.
            listener.onFailed(PackageManager.DELETE_FAILED_INTERNAL_ERROR, String.valueOf(e));
        }
    }

    /**
     * Reports the end of one install session to its listener.
     */
    private static final class SessionResultCallback extends PackageInstaller.SessionCallback {
        private final PackageInstaller installer;
        private final int sessionId;
        private final InstallListener listener;

        SessionResultCallback(PackageInstaller installer, int sessionId, InstallListener listener) {
            this.installer = installer;
            this.sessionId = sessionId;
            this.listener = listener;
        }

        @Override
        public void onFinished(int id, boolean success) {
            // The callback can also hear about other sessions, such as another install in
            // progress, so their events are ignored.
            if (id != sessionId) {
                return;
            }
            // Unregistered before reporting, so this callback reports at most once and is not kept
            // after its session ends.
            installer.unregisterSessionCallback(this);
            if (success) {
                listener.onSucceeded();
            } else {
                listener.onFailed(PackageInstaller.STATUS_FAILURE, "Install session " + id + " failed");
            }
        }

        /**
         * The remaining lifecycle events carry no outcome and are ignored.
         */
        @Override
        public void onCreated(int id) {
        }

        @Override
        public void onBadgingChanged(int id) {
        }

        @Override
        public void onActiveChanged(int id, boolean active) {
        }

        @Override
        public void onProgressChanged(int id, float progress) {
        }
    }
}
