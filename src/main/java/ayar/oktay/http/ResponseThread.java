package ayar.oktay.http;

/**
 * The thread the listener is called on: the UI thread, or the worker thread that ran the request.
 */
public enum ResponseThread {
    UI,
    BACKGROUND
}
