package ayar.oktay.http;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the UI thread. For ResponseThread.UI the result then reaches the
 * listener on the UI thread: a non-null result as onSuccess, null as onFailure with e. For
 * BACKGROUND, doInBackground has already called the listener itself.
 */
public abstract class BaseHttpRequest<T> {
    protected final Listener<T> listener;
    protected final ResponseThread responseThread;
    protected Exception e;

    protected BaseHttpRequest(Listener<T> listener, ResponseThread responseThread) {
        this.listener = listener;
        this.responseThread = responseThread;
    }

    protected abstract T doInBackground(String... params);

    /**
     * params[0] is the URL handed back to the listener.
     */
    public void execute(final String... params) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... ignored) {
                return BaseHttpRequest.this.doInBackground(params);
            }

            @Override
            protected void onPostExecute(T result) {
                if (responseThread != ResponseThread.UI || listener == null) {
                    return;
                }
                if (result != null) {
                    listener.onSuccess(params[0], result);
                } else {
                    listener.onFailure(params[0], e);
                }
            }
        }.execute();
    }

    public interface Listener<T> {
        void onSuccess(String url, T response);

        void onFailure(String url, Exception e);
    }
}
