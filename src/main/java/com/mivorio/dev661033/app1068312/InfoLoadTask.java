package com.mivorio.dev661033.app1068312;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands the outcome to its listener on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class InfoLoadTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    /** Receives a task's outcome. */
    public interface DialogListener {
        void onSuccess(ShoutcastInfo info);

        /** The info could not be read (no connection, no such file, unreadable data). */
        void onFailure();

        /** The stream's server answered with a page that is not a status page; asking again is no use. */
        void onUpgradeHtmlError(String url);
    }

    private final DialogListener listener;
    /** Set by load() when the server answered with an unusable page. */
    protected String badHtmlUrl;

    protected InfoLoadTask(DialogListener listener) {
        this.listener = listener;
    }

    /** Reads the info of one source; null or an exception means failure. */
    protected abstract ShoutcastInfo load(Params source) throws Exception;

    @SafeVarargs
    @Override
    protected final ShoutcastInfo doInBackground(Params... sources) {
        if (sources == null || sources.length == 0 || sources[0] == null) {
            return null;
        }
        try {
            return load(sources[0]);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (listener == null) {
            return;
        }
        if (info != null) {
            listener.onSuccess(info);
        } else if (badHtmlUrl != null) {
            listener.onUpgradeHtmlError(badHtmlUrl);
        } else {
            listener.onFailure();
        }
    }
}
