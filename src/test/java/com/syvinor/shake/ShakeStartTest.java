/*
 * Drives the SDK's startup and report path under Robolectric against a MockWebServer that plays
 * the report server. The server issues a token only for one exact client-credentials body, demands
 * that bearer token on every other path, and can be switched to drop connections. Each test starts
 * the SDK as an app would, then waits for requests by path through awaitRequest. That helper
 * buffers requests for other paths in received, so the order of awaiting need not follow the order
 * of arrival. Helpers record activity and shake the device, toggle connectivity, and poll
 * conditions while moving the main looper forward.
 */
package com.syvinor.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.syvinor.shake.internal.ReportDraft;
import com.syvinor.shake.internal.ServiceRegistry;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.utils.TimestampUtils;
import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.presentation.ShakeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The SDK as App.onCreate starts it, against a report server played by MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShakeStartTest {

    /**
     * The package whose meta data gets the server URL; registration is expected to carry the same
     * id as X-APP-ID and bundle_id.
     */
    private static final String BUNDLE_ID = "com.welvetia.redmine";

    /**
     * JUnit makes a new test instance per test, so each test gets its own server, shut down in
     * tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Requests taken from the server but not yet claimed by awaitRequest, in order of arrival.
     */
    private final List<RecordedRequest> received = new ArrayList<>();
    /**
     * Written on the test thread and read on the server's dispatch threads, hence volatile.
     */
    private volatile boolean unreachable;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            // peek sets the socket policy before a request is read. While unreachable, the
            // connection drops at once, so the client sees an I/O failure instead of a response.
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(unreachable ? SocketPolicy.DISCONNECT_AT_START : SocketPolicy.KEEP_OPEN);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A request that still gets through while unreachable is read, then cut off
                // without a reply.
                if (unreachable) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                String path = request.getPath();
                // Only this exact form body earns token-1. Any other, such as one with a replaced
                // client secret, gets 401.
                if (path.equals("/auth/oauth2/token")) {
                    boolean known = request.getBody().readUtf8().equals(
                            "grant_type=client_credentials&client_id=redmine-android&client_secret=local-report-secret");
                    return known ? json("{\"access_token\":\"token-1\"}") : new MockResponse().setResponseCode(401);
                }
                // Every other path needs the issued token, so a call made before authenticating
                // gets 401.
                if (!"Bearer token-1".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                // File uploads are answered with a URL that the sent report is later expected to
                // contain; everything else gets an empty object.
                return path.equals("/api/1.0/files") ? json("{\"url\":\"http://files.local/1\"}") : json("{}");
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // Points the SDK at the mock server through the app's meta data, before any test calls
        // start.
        metaData().putString(Shake.SERVER_URL, server.url("/").toString());
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // Without a registered accelerometer, the sensor events that shakeAfterSomeActivity sends
        // would reach no listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private Bundle metaData() {
        // The mutable package info held by the shadow package manager, so edits here are seen by
        // the app's own lookups.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(BUNDLE_ID).applicationInfo.metaData;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startAuthenticatesAndRegistersTheApp() throws Exception {
        // Startup should first POST for a token, then register the app using that token.
        Shake.start(app);
        RecordedRequest token = awaitRequest("/auth/oauth2/token");
        assertEquals("POST", token.getMethod());

        RecordedRequest registration = awaitRequest("/api/1.0/issue_tracking/apps");
        assertEquals("Bearer token-1", registration.getHeader("Authorization"));
        assertEquals(BUNDLE_ID, registration.getHeader("X-APP-ID"));
        // Exactly one device-id header, not a repeated one.
        assertEquals(1, registration.getHeaders().values("X-DEVICE-ID").size());
        String body = registration.getBody().readUtf8();
        assertTrue(body, body.contains("\"bundle_id\": \"" + BUNDLE_ID + "\"") && body.contains("\"os\": \"Android\""));

        // Polled, because the registered flag is written only after the registration reply has
        // been handled.
        awaitTrue(() -> PrefsUtils.getBoolean(app, "app_is_registered"));
    }

    @Test
    public void aRefusedSecretIsRetriedLaterAndTheAppIsNotRegistered() throws Exception {
        // A secret the dispatcher rejects, so every token request gets 401.
        metaData().putString(Shake.CLIENT_SECRET, "not-the-secret");
        Shake.start(app);

        // A second token request shows the SDK tries again after the refusal; awaitRequest's
        // looper idling lets the delay between tries pass.
        awaitRequest("/auth/oauth2/token");
        awaitRequest("/auth/oauth2/token");
        // No other request reached the server: registration never went out without a token.
        assertTrue(received.isEmpty());
        assertFalse(PrefsUtils.getBoolean(app, "app_is_registered"));
    }

    @Test
    public void shakeBuildsAReportOfTheRecordedActivityWithSensitiveDataRedacted() throws Exception {
        Shake.start(app);
        // Waiting for registration makes sure startup has finished before activity is recorded.
        awaitRequest("/api/1.0/issue_tracking/apps");
        ShakeReport report = shakeAfterSomeActivity();

        assertEquals("Android", report.getOs());
        assertTrue(report.getDensity() > 0 && !report.getLocale().isEmpty());
        // The host is a plain Activity, so the report records its simple class name as the current
        // view.
        assertEquals("Activity", report.getCurrentView());
        assertEquals("Activity", report.getLog().getViewControllerHistory().get(0).getViewController());
        assertEquals("INFO", report.getLog().getLogEvents().get(0).getLevel());
        assertEquals("Opened the issue list", report.getLog().getLogEvents().get(0).getMessage());
        assertEquals("APP_LAUNCHED", report.getLog().getSystemEvents().get(0).getState());
        // The tap on the button is recorded under the button's text.
        assertEquals("Save", report.getLog().getTouchEvents().get(0).getProperty());

        NetworkRequest request = report.getLog().getNetworkRequests().get(0);
        // The header and the mail value set in shakeAfterSomeActivity come back masked, while the
        // URL is kept as it was.
        assertEquals("data_redacted", request.getRequestHeaders().get("authorization"));
        assertEquals("{\"mail\":\"data_redacted\"}", request.getRequestBody());
        assertEquals("https://redmine.local/issues.json", request.getUrl());

        // The shake also starts the report screen, passing the screenshot as a file path.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ShakeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(new File(opened.getStringExtra("KEY_SCREENSHOT_FILE_PATH")).isFile());
    }

    @Test
    public void aReportSentOfflineIsKeptAndSentWhenTheNetworkReturns() throws Exception {
        Shake.start(app);
        awaitRequest("/api/1.0/issue_tracking/apps");
        ShakeReport report = shakeAfterSomeActivity();
        report.setTitle("Timer does not stop");
        // Attaching the draft's screenshot means the later send has a file to upload ahead of the
        // report.
        report.setLocalScreenshot(ServiceRegistry.getReportDraft().getScreenshotPath());

        // With no network the send cannot reach the server, and the report is expected to be
        // stored under the reports directory.
        setNetwork(false);
        ServiceRegistry.getReportManager().sendReport(report, null);
        File reports = app.getDir("reports", 0);
        // Polls until the stored report file exists, then pauses half a second before asking the
        // manager for pending reports.
        awaitTrue(() -> pendingReportFile(reports) != null && pendingReportFile(reports).exists());
        Thread.sleep(500);
        assertTrue(ServiceRegistry.getReportManager().hasPendingReports(app));

        // Drains the requests that arrived while offline and empties the buffer, so the awaits
        // below can only match requests made after the network returns.
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
            // calls that failed while offline
        }
        received.clear();
        // The connectivity broadcast sent by setNetwork is what should start sending the stored
        // report.
        setNetwork(true);
        RecordedRequest file = awaitRequest("/api/1.0/files");
        // The screenshot goes up as a multipart file, and the report then carries the URL the
        // dispatcher returned together with the recorded log sections.
        assertTrue(file.getBody().readUtf8().contains("filename=\"screenshot.jpg\""));
        RecordedRequest sent = awaitRequest("/api/1.0/issue_tracking/apps/" + BUNDLE_ID);
        String body = sent.getBody().readUtf8();
        assertTrue(body, body.contains("\"title\": \"Timer does not stop\"") && body.contains("http://files.local/1")
                && body.contains("\"black_box\"") && body.contains("\"view_controller_history\""));
        // Once sent, the stored report no longer counts as pending.
        awaitTrue(() -> !ServiceRegistry.getReportManager().hasPendingReports(app));
    }

    /**
     * Records one of each kind of event a report collects and waits until every recorder holds
     * exactly that one. It then shakes the device and returns the draft report the shake produced.
     */
    private ShakeReport shakeAfterSomeActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The button fills the content view, so the touch at (20, 20) lands on it.
        Button save = new Button(activity);
        save.setText("Save");
        activity.setContentView(save);
        // Runs the main-thread work already posted, so the new content view is in place before the
        // touch.
        shadowOf(Looper.getMainLooper()).idle();
        View decorView = activity.getWindow().getDecorView();
        // Down, then up 50 ms later at the same point, makes a tap.
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        ServiceRegistry.getLogEventRecorder().recordLog(LogLevel.INFO, "Opened the issue list");
        NetworkRequest request = new NetworkRequest();
        request.setUrl("https://redmine.local/issues.json");
        request.setMethod("GET");
        request.setStatusCode("200");
        // A credential header and a mail address in the body, both expected to come back redacted.
        request.getRequestHeaders().put("authorization", "Basic amFuZTpzZWNyZXQ=");
        request.setRequestBody("{\"mail\":\"jane.doe@example.com\"}");
        request.setResponseBody("{\"issues\":[]}");
        request.setTimestamp(TimestampUtils.getCurrentTimestamp());
        ServiceRegistry.getSessionStore().recordRequest(request);
        // Each store must hold exactly one entry. The check runs through offMain, and awaitTrue
        // moves the looper forward between tries.
        awaitTrue(() -> offMain(() -> ServiceRegistry.getLogEventRecorder().getLogEvents().size() == 1
                && ServiceRegistry.getSessionStore().getNetworkRequests().size() == 1
                && ServiceRegistry.getReportSender().getViewControllerHistory().size() == 1));

        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Twenty readings of 30 m/s² along x, timestamped 20 ms apart from 0 to 380 ms, make the
        // shake.
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).setTimestamp(i * 20_000_000L).build());
        }
        ReportDraft draft = ServiceRegistry.getReportDraft();
        // Returns only once the shake has both filled the draft's report and started the report
        // screen.
        awaitTrue(() -> draft.getReport() != null && shadowOf(app).peekNextStartedActivity() != null);
        return draft.getReport();
    }

    /**
     * Switches connectivity in three places: the shadow's active network (null when offline), the
     * server's unreachable flag, and a connectivity broadcast that idling the main looper
     * delivers.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        unreachable = !connected;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File pendingReportFile(File reports) {
        File[] dirs = reports.listFiles();
        // Looks only at the first subdirectory; null while none exists yet.
        return dirs == null || dirs.length == 0 ? null : new File(dirs[0], "report.object");
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * The event store refuses the main thread, which the test runs on.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // Waits at most 10 s, on a new single-thread executor for each call.
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    /**
     * Returns the earliest buffered request for path and removes it from the buffer. Otherwise it
     * moves the main looper 100 ms forward, waits up to 100 ms for a new server request and
     * buffers it, for up to 15 s of wall time. Requests for other paths stay buffered for later
     * calls.
     */
    private RecordedRequest awaitRequest(String path) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (RecordedRequest request : received) {
                if (request.getPath().equals(path)) {
                    received.remove(request);
                    return request;
                }
            }
            // The main looper's clock goes with the wall clock, which AppService's back-off reads.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            RecordedRequest request = server.takeRequest(100, TimeUnit.MILLISECONDS);
            if (request != null) {
                received.add(request);
            }
        }
        throw new AssertionError("no request to " + path + "; got " + received.size() + " others");
    }

    /**
     * Each round moves the main looper's clock 1 s forward and sleeps 50 ms so background threads
     * can progress; it fails after 15 s of wall time.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }
}
