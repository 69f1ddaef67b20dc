/*
 * Stand-in for the maker's framework model of the same name (not available here): an app with its
 * state on the board.
 */
package com.norletor.commonframework.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.commonframework.app.State;

public class AppInfo implements Parcelable {
    public App app;
    public State state;

    public AppInfo(App app, State state) {
        this.app = app;
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        app.writeToParcel(dest, flags);
        dest.writeString(state.name());
        dest.writeInt(state.errorCode);
    }

    @Override
    public String toString() {
        return "AppInfo{" + app + ", " + state + '}';
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            AppInfo info = new AppInfo(App.CREATOR.createFromParcel(source), State.valueOf(source.readString()));
            info.state.errorCode = source.readInt();
            return info;
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
