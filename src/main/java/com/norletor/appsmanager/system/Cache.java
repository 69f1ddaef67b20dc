/*
 * Holds one user's apps as a map from package name to AppInfo, guarded by the instance's lock.
 * values() lists apps in the order their packages were first put: a later put for a package
 * replaces its AppInfo but keeps its position.
 */
package com.norletor.appsmanager.system;

import com.norletor.commonframework.app.model.AppInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps of one user by package name.
 */
final class Cache {

    /**
     * Only touched inside the synchronized methods, which all lock on this.
     */
    private final Map<String, AppInfo> apps = new LinkedHashMap<>();

    synchronized AppInfo get(String pkg) {
        return apps.get(pkg);
    }

    synchronized void put(String pkg, AppInfo appInfo) {
        apps.put(pkg, appInfo);
    }

    /**
     * @return the removed app, null if there was none.
     */
    synchronized AppInfo remove(String pkg) {
        return apps.remove(pkg);
    }

    synchronized boolean containsPackage(String pkg) {
        return apps.containsKey(pkg);
    }

    /**
     * @return a new list of the cached apps, safe to hand to another thread.
     */
    synchronized List<AppInfo> values() {
        return new ArrayList<>(apps.values());
    }
}
