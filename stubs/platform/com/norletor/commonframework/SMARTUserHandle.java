/*
 * Stand-in for the maker's framework class of the same name (not available here): the user this
 * process runs as, read from the platform.
 */
package com.norletor.commonframework;

import android.os.UserHandle;

public final class SMARTUserHandle {

    private SMARTUserHandle() {
    }

    /** The id of the user this process runs as. */
    public static int getUserHandle() {
        return UserHandle.myUserId();
    }

    /** Whether this process runs as the owner, user 0. */
    public static boolean isOwnerUser() {
        return getUserHandle() == UserHandle.USER_SYSTEM;
    }
}
