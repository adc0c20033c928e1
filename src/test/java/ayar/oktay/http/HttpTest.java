/*
 * Exercises the Http request API against a fresh local MockWebServer per test, under Robolectric.
 * Each test queues canned responses, fires a request with a Recorder as listener, then calls await
 * to pump the main looper until a listener call arrives. It then asserts on the recorded URL,
 * body, failure and calling thread, and on what the server received. The debug flag is static, so
 * tearDown clears it after every test.
 */
package ayar.oktay.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private MockWebServer server;

    /** Records the one call a request makes, and the thread it came on. */
    private static class Recorder implements Http.Listener {
        /**
         * Volatile because a BACKGROUND request writes these fields on its worker thread while the
         * test thread polls and reads them.
         */
        volatile String url;
        volatile String body;
        volatile Exception failure;
        volatile Thread thread;
        /**
         * Counts listener calls so that await can require exactly one.
         */
        volatile int calls;

        public void onSuccess(String url, String response) {
            this.url = url;
            this.body = response;
            record();
        }

        public void onFailure(String url, Exception e) {
            this.url = url;
            this.failure = e;
            record();
        }

        private void record() {
            // Lets tests tell UI delivery apart from worker delivery by comparing against the main
            // looper's thread.
            thread = Thread.currentThread();
            calls++;
        }

        /** Runs the main looper until the listener is called, for ten seconds at most. */
        Recorder await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (calls == 0 && System.currentTimeMillis() < end) {
                // Runs the tasks queued on Robolectric's main looper, which is where a UI-thread
                // result is delivered. Without this, a UI listener would never be called and the
                // loop would run until the timeout.
                shadowOf(Looper.getMainLooper()).idle();
                // Gives a worker thread time to finish between passes.
                Thread.sleep(10);
            }
            // Fails both on timeout, with 0 calls, and if the listener was called more than once.
            assertEquals(1, calls);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Resets the static debug flag so that logging enabled by one test cannot carry over to
        // the next, even when that test fails partway.
        Http.setDebugEnabled(false);
    }

    @Test
    public void getHandsTheBodyToTheListenerOnTheUiThread() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        String url = server.url("/get").toString();
        Recorder recorder = new Recorder();
        Http.get(url, recorder);
        recorder.await();
        assertEquals(url, recorder.url);
        assertEquals("hello", recorder.body);
        // No ResponseThread was passed, so this checks that a plain get delivers its result on the
        // UI thread.
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void getOnBackgroundCallsTheListenerOnTheWorkerThread() throws Exception {
        server.enqueue(new MockResponse().setBody("worker"));
        Recorder recorder = new Recorder();
        Http.get(server.url("/bg").toString(), ResponseThread.BACKGROUND, recorder);
        recorder.await();
        assertEquals("worker", recorder.body);
        assertNotSame(Looper.getMainLooper().getThread(), recorder.thread);
    }

    @Test
    public void postSendsTheFormFieldsInInsertionOrder() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        Recorder recorder = new Recorder();
        Http.post(server.url("/post").toString())
                .add("b", "2").add("a", "1").add("b", "3").listener(recorder).execute();
        assertEquals("posted", recorder.await().body);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The duplicate key b is sent twice, and fields keep the order in which add was called.
        assertEquals("b=2&a=1&b=3", request.getBody().readUtf8());
    }

    @Test
    public void putAndDeleteSendTheirMethodWithTheFormBody() throws Exception {
        server.enqueue(new MockResponse().setBody("put"));
        server.enqueue(new MockResponse().setBody("deleted"));
        Recorder put = new Recorder();
        Http.put(server.url("/put").toString()).add("p", "1").listener(put).execute();
        assertEquals("put", put.await().body);
        Recorder delete = new Recorder();
        Http.delete(server.url("/delete").toString()).add("d", "x y").listener(delete).execute();
        assertEquals("deleted", delete.await().body);

        // The PUT is awaited before the DELETE is sent, so the server records them in this order.
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("p=1", request.getBody().readUtf8());
        request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        // The space in "x y" is percent-encoded as %20, not as +.
        assertEquals("d=x%20y", request.getBody().readUtf8());
    }

    @Test
    public void aFailedRequestReachesOnFailureOnTheThreadAskedFor() throws Exception {
        String url = server.url("/closed").toString();
        // Shutting down after taking the URL makes the connection fail, driving the onFailure
        // path.
        server.shutdown();

        Recorder ui = new Recorder();
        Http.get(url, ui);
        ui.await();
        assertEquals(url, ui.url);
        assertNotNull(ui.failure);
        assertSame(Looper.getMainLooper().getThread(), ui.thread);

        Recorder background = new Recorder();
        // A POST with no fields and a BACKGROUND listener covers failure delivered on the worker
        // thread.
        Http.post(url).responseThread(ResponseThread.BACKGROUND).listener(background).execute();
        background.await();
        assertNotNull(background.failure);
        assertNotSame(Looper.getMainLooper().getThread(), background.thread);
    }

    @Test
    public void debugLogsTheUrlMethodAndFieldsOnlyWhileEnabled() throws Exception {
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        String url = server.url("/debug").toString();

        Http.setDebugEnabled(true);
        Recorder put = new Recorder();
        Http.put(url).add("p", "1").add("q", "2").listener(put).execute();
        put.await();
        Recorder get = new Recorder();
        Http.get(url, get);
        get.await();
        // ShadowLog keeps the android.util.Log calls made under this tag, in order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Http Request");
        assertEquals(2, logs.size());
        assertEquals("Url: " + url + ", Method: PUT, Parameters: [p=1, q=2]", logs.get(0).msg);
        // A GET has no form fields, so the parameters print as null rather than as an empty list.
        assertEquals("Url: " + url + ", Method: GET, Parameters: null", logs.get(1).msg);

        Http.setDebugEnabled(false);
        server.enqueue(new MockResponse().setBody("three"));
        Recorder quiet = new Recorder();
        Http.get(url, quiet);
        quiet.await();
        // The count stays at two, showing that the third request, sent with debug disabled, logged
        // nothing.
        assertEquals(2, ShadowLog.getLogsForTag("Http Request").size());
    }
}
