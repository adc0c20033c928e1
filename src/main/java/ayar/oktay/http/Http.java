/*
 * Sends GET, POST, PUT or DELETE requests through OkHttp and hands the response body to a
 * Listener. The static get methods start a request at once. The post, put and delete methods
 * return a builder that collects form parameters, a listener and a ResponseThread; its execute
 * then creates an Http instance with them. doInBackground builds the request from requestType and
 * requestArguments, runs it synchronously, and either returns the body or, for BACKGROUND, calls
 * the listener itself. The static debugEnabled flag is shared by all instances and only controls
 * request logging.
 */
package ayar.oktay.http;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Http extends BaseHttpRequest<String> {
    /**
     * Static, so setDebugEnabled affects every later request in the process rather than one
     * instance.
     */
    private static boolean debugEnabled = false;
    private RequestType requestType;
    private RequestArgument[] requestArguments;
    private static final String LOG_TAG = Http.class.getName();

    /**
     * Defaults to ResponseThread.UI and attaches no arguments, because GET requests are sent
     * without a body.
     */
    public static void get(String url, Listener listener) {
        new Http(listener, ResponseThread.UI, RequestType.GET).execute(url);
    }

    public static void get(String url, ResponseThread responseThread, Listener listener) {
        new Http(listener, responseThread, RequestType.GET).execute(url);
    }

    public static Http.Post post(String url) {
        return new Http.Post(url);
    }

    public static Http.Put put(String url) {
        return new Http.Put(url);
    }

    public static Http.Delete delete(String url) {
        return new Http.Delete(url);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Leaves requestArguments null, which the null check in doInBackground allows and
     * Arrays.toString logs as the text null.
     */
    private Http(Listener listener, ResponseThread responseThread, RequestType type) {
        super(listener, responseThread);
        this.requestType = type;
        this.requestArguments = null;
    }

    private Http(Listener listener, ResponseThread responseThread, RequestType type, RequestArgument... requestArguments) {
        super(listener, responseThread);
        this.requestType = type;
        this.requestArguments = requestArguments;
    }

    protected String doInBackground(String... params) {
        String url = params[0];
        // A new client is built for every request, so no connection pool or configuration is
        // shared between calls.
        OkHttpClient client = (new OkHttpClient.Builder()).build();
        // The form is built even for GET but only used as a body for POST, PUT and DELETE, which
        // send an empty form when no arguments were added. Repeated parameter names are each added
        // as separate fields.
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (this.requestType != RequestType.GET && this.requestArguments != null) {
            for (RequestArgument requestArgument : this.requestArguments) {
                formBuilder.add(requestArgument.parameter, requestArgument.value);
            }
        }

        Request request;
        if (this.requestType == RequestType.POST) {
            request = (new Request.Builder()).url(url).post(formBuilder.build()).build();
        } else if (this.requestType == RequestType.PUT) {
            request = (new Request.Builder()).url(url).put(formBuilder.build()).build();
        } else if (this.requestType == RequestType.DELETE) {
            request = (new Request.Builder()).url(url).delete(formBuilder.build()).build();
        } else {
            // Any other type, which here is only GET, gets OkHttp's default GET request, so
            // arguments passed with a GET would be ignored.
            request = (new Request.Builder()).url(url).build();
        }

        try {
            if (debugEnabled) {
                Log.d("Http Request", "Url: " + url + ", Method: " + this.requestType + ", Parameters: " + Arrays.toString(this.requestArguments));
            }

            // Blocks until the response arrives; a non-2xx status does not throw, so its body is
            // still handled as a success.
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.body().close();
            // For UI the body is returned and no listener is called here; for BACKGROUND the
            // listener receives the body directly and the empty string return carries nothing.
            if (this.responseThread == ResponseThread.UI) {
                return res;
            } else {
                if (this.listener != null) {
                    this.listener.onSuccess(url, res);
                }

                return "";
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Http request failed", exception);
            this.e = exception;
            if (this.responseThread == ResponseThread.BACKGROUND && this.listener != null) {
                this.listener.onFailure(url, exception);
            }

            return null;
        }
    }

    public interface Listener extends BaseHttpRequest.Listener<String> {
    }

    public enum RequestType {
        GET,
        POST,
        DELETE,
        PUT
    }

    /**
     * Post, Put and Delete are identical builders that differ only in the RequestType passed to
     * Http. Each setter returns this for chaining. responseThread defaults to UI, and listener may
     * stay null, in which case doInBackground skips the background callbacks.
     */
    public static class Post {
        private String url;
        private ArrayList<RequestArgument> requestArguments;
        private ResponseThread responseThread = ResponseThread.UI;
        private Listener listener;

        private Post(String url) {
            this.url = url;
            this.requestArguments = new ArrayList<>();
        }

        public Http.Post add(String parameter, String value) {
            this.requestArguments.add(new RequestArgument(parameter, value));
            return this;
        }

        public Http.Post listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Http.Post responseThread(ResponseThread responseThread) {
            this.responseThread = responseThread;
            return this;
        }

        public void execute() {
            // Copies the arguments added so far into an array, so adding more after execute does
            // not change the request that was started.
            new Http(this.listener, this.responseThread, RequestType.POST, this.requestArguments.toArray(new RequestArgument[this.requestArguments.size()])).execute(this.url);
        }
    }

    public static class Put {
        private String url;
        private ArrayList<RequestArgument> requestArguments;
        private ResponseThread responseThread = ResponseThread.UI;
        private Listener listener;

        private Put(String url) {
            this.url = url;
            this.requestArguments = new ArrayList<>();
        }

        public Http.Put add(String parameter, String value) {
            this.requestArguments.add(new RequestArgument(parameter, value));
            return this;
        }

        public Http.Put listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Http.Put responseThread(ResponseThread responseThread) {
            this.responseThread = responseThread;
            return this;
        }

        public void execute() {
            new Http(this.listener, this.responseThread, RequestType.PUT, this.requestArguments.toArray(new RequestArgument[this.requestArguments.size()])).execute(this.url);
        }
    }

    public static class Delete {
        private String url;
        private ArrayList<RequestArgument> requestArguments;
        private ResponseThread responseThread = ResponseThread.UI;
        private Listener listener;

        private Delete(String url) {
            this.url = url;
            this.requestArguments = new ArrayList<>();
        }

        public Http.Delete add(String parameter, String value) {
            this.requestArguments.add(new RequestArgument(parameter, value));
            return this;
        }

        public Http.Delete listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Http.Delete responseThread(ResponseThread responseThread) {
            this.responseThread = responseThread;
            return this;
        }

        public void execute() {
            new Http(this.listener, this.responseThread, RequestType.DELETE, this.requestArguments.toArray(new RequestArgument[this.requestArguments.size()])).execute(this.url);
        }
    }
}
