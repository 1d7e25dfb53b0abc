package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gms Task (an AAR): completes once, with a result or an exception, and runs its
 * listeners on the main looper, as the real one does.
 */
public class Task<TResult> {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized TResult getResult() {
        if (mException != null) throw new IllegalStateException(mException);
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        mMain.post(() -> listener.onComplete(this));
        return this;
    }

    /** Completes the task with a result; called by the stand-ins that create it. */
    public void setResult(TResult result) {
        complete(result, null);
    }

    /** Completes the task with a failure; called by the stand-ins that create it. */
    public void setException(Exception exception) {
        complete(null, exception);
    }

    private void complete(TResult result, Exception exception) {
        List<OnCompleteListener<TResult>> listeners;
        synchronized (this) {
            if (mComplete) return;
            mComplete = true;
            mResult = result;
            mException = exception;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<TResult> listener : listeners) {
            mMain.post(() -> listener.onComplete(this));
        }
    }
}
