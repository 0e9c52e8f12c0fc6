// Stand-in for Google's Task: here the result is already there, so listeners run at once.
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;

    public Task(T result) { this.result = result; }

    /**
     * Runs the listener on the calling thread. Google's Task calls success listeners on the main
     * thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { listener.onSuccess(result); return this; }
}
