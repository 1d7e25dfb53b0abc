package com.google.android.gms.tasks;

/** Stand-in for the gms Tasks listener (an AAR). */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
