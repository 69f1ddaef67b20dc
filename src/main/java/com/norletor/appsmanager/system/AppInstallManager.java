/*
 * Runs install and uninstall requests one at a time through ApplicationInstaller, using a FIFO
 * queue whose head is the task currently executing. A request starts at once only if the queue was
 * empty when it was added; otherwise it waits. processNextTask, called after the running task's
 * listener has fired, drops the head and starts the next task. Every queue access holds the
 * queue's monitor, but tasks execute outside the lock.
 */
package com.norletor.appsmanager.system;

import android.content.Context;
import android.net.Uri;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

final class AppInstallManager {

    private final ApplicationInstaller appInstaller;

    /**
     * Shared between request callers and whatever thread calls processNextTask; always accessed
     * under its own monitor.
     */
    private final Queue<BaseTask> installQueue = new LinkedList<>();

    AppInstallManager(Context context) {
        this.appInstaller = new ApplicationInstaller(context);
    }

    void install(String packageName, Uri packageFile, ApplicationInstaller.InstallListener callback) {
        InstallTask task = new InstallTask(packageName, packageFile, callback);
        if(addTask(task)) {
            task.execute(appInstaller);
        }
    }

    /**
     * The int is stored in DeleteTask as callerUid and passed on to
     * ApplicationInstaller.uninstall.
     */
    void uninstall(String packageName, int userId, ApplicationInstaller.InstallListener callback) {
        DeleteTask task = new DeleteTask(packageName, userId, callback);
        if(addTask(task)) {
            task.execute(appInstaller);
        }
    }

    void cancel(String packageName) {
        synchronized (installQueue) {
            Iterator<BaseTask> iterator = installQueue.iterator();
            // The head is running: it leaves the queue in processNextTask once its callback has come
            if (iterator.hasNext()) {
                iterator.next();
            }
            while (iterator.hasNext()) {
                BaseTask task = iterator.next();

                if (task.packageName.equals(packageName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Polls the finished head, then peeks at the next task so it stays in the queue as the running
     * head while it executes.
     */
    void processNextTask() {
        BaseTask task;
        synchronized (installQueue) {
            installQueue.poll();
            task = installQueue.peek();
        }

        if (task != null) {
            task.execute(appInstaller);
        } else {
            synchronized (installQueue) {
                installQueue.poll();
            }
        }
    }

    /**
     * Returns true when the task became the head. Adding to an empty queue gives true and the
     * caller runs it at once; adding behind a running task gives false, and the task waits for
     * processNextTask.
     */
    private boolean addTask(BaseTask task) {
        boolean emptyQueue;
        synchronized (installQueue) {
            emptyQueue = installQueue.isEmpty();
            installQueue.add(task);
        }
        return emptyQueue;
    }

    private static abstract class BaseTask {
        protected final String packageName;
        protected final ApplicationInstaller.InstallListener callback;

        BaseTask(String packageName, ApplicationInstaller.InstallListener callback) {
            this.packageName = packageName;
            this.callback = callback;
        }

        abstract void execute(ApplicationInstaller installer);
    }

    private static final class InstallTask extends BaseTask {

        private final Uri packageUri;

        InstallTask(String packageName, Uri packageUri, ApplicationInstaller.InstallListener callback) {
            super(packageName, callback);
            this.packageUri = packageUri;
        }

        @Override
        void execute(ApplicationInstaller installer) {
            installer.install(packageName, packageUri, true, callback);
        }

    }

    private static final class DeleteTask extends BaseTask {

        final int callerUid;

        DeleteTask(String packageName, int callerUid, ApplicationInstaller.InstallListener callback) {
            super(packageName, callback);
            this.callerUid = callerUid;
        }

        @Override
        void execute(ApplicationInstaller installer) {
            installer.uninstall(packageName, callerUid, callback);
        }

    }
}
