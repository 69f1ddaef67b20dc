/*
 * Links itself to a binder when constructed and passes death notifications on to subclasses
 * together with the stored identifier.
 */
package com.norletor.appsmanager.utils;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public abstract class DeathRecipient<T> implements IBinder.DeathRecipient {

    private T identifier;
    private IBinder iBinder;

    public DeathRecipient(T identifier, IBinder iBinder) {
        this.identifier = identifier;
        this.iBinder = iBinder;
        if (iBinder != null) {
            try {
                iBinder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                // If linking fails, the error is only logged, and no death notification will
                // arrive for this binder.
                Log.e("DeathRecipient", "Exception has occurred!", e);
            }
        }
    }

    public void unlink() {
        if (iBinder != null) {
            // Uses the same flags value as the link call.
            iBinder.unlinkToDeath(this, 0);
        }
    }

    @Override
    public void binderDied() {
        binderDied(identifier);
    }

    public abstract void binderDied(T identifier);

}
