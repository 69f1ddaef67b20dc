/*
 * Stand-in for the maker's framework enum of the same name (not available here): the states of an
 * app on the board. errorCode holds the cause of ERROR.
 */
package com.norletor.commonframework.app;

public enum State {
    DELETED, DELETING, DOWNLOADING, ERROR, INSTALLED, INSTALLING, NOT_INSTALLED, PENDING_INSTALL;

    public int errorCode;
}
