/*
 * Stand-in for the maker's framework model of the same name (not available here): an app as the
 * clients name it.
 */
package com.norletor.commonframework.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {
    public String title;
    public String packageName;
    public String downloadUrl;
    public boolean notificationsEnabled;

    public App(String title, String packageName) {
        this(title, packageName, false);
    }

    public App(String title, String packageName, boolean notificationsEnabled) {
        this.title = title;
        this.packageName = packageName;
        this.notificationsEnabled = notificationsEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(packageName);
        dest.writeString(downloadUrl);
        dest.writeInt(notificationsEnabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "App{" + packageName + ", " + title + ", notificationsEnabled=" + notificationsEnabled + '}';
    }

    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel source) {
            App app = new App(source.readString(), source.readString());
            app.downloadUrl = source.readString();
            app.notificationsEnabled = source.readInt() != 0;
            return app;
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
}
