/*
 * Ties a background lookup to a Callback: a subclass supplies doInBackground, and onPostExecute
 * turns its result into onResult or onError.
 */
package net.mivorio.dev341420.app396730;

import android.os.AsyncTask;

/**
 * A track info lookup in the background. doInBackground returns null when the lookup failed;
 * the callback hears of the outcome on the UI thread, and not at all once the task is cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    interface Callback<T> {
        void onResult(T result);

        void onError();

        /**
         * A live stream whose status page could not be read, given by its uri. The screens keep it
         * so they skip the lookup for that stream next time.
         */
        void onBadHtml(String html);
    }

    final Callback<R> callback;

    TrackInfoTask(Callback<R> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(R result) {
        // Null is the only failure signal here, so a subclass must never return null for a
        // successful lookup.
        if (result == null) {
            callback.onError();
        } else {
            callback.onResult(result);
        }
    }
}
