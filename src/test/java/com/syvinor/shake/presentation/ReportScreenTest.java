/*
 * Exercises the report screen under Robolectric on a 411×891 dp xxhdpi screen, with native
 * graphics so screenshots and drawings hold real pixels. setUp starts the SDK against a
 * MockWebServer that answers every path with 200 JSON, waits for registration and the colour
 * request, and shows a host Activity. The host's window manager is where the SDK's floating
 * windows are found. Each test opens the report a different way. openedReportScreen then checks
 * the recorded launch intent and builds ShakeActivity from it, since Robolectric records started
 * activities rather than running them. awaitRequest buffers requests by arrival, so awaits may be
 * written in any order.
 */
package com.syvinor.shake.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.Shake;
import com.syvinor.shake.ShakeGlobalReportConfiguration;
import com.syvinor.shake.internal.SdkState;
import com.syvinor.shake.internal.service.ScreenRecordingService;
import com.syvinor.shake.internal.view.ShakeBottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The report screen, opened each way the SDK offers, with the SDK started as App.onCreate starts
 * it and a report server played by MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportScreenTest {

    /**
     * The path the finished report is posted to.
     */
    private static final String REPORTS = "/api/1.0/issue_tracking/apps/com.welvetia.redmine";

    private final MockWebServer server = new MockWebServer();
    /**
     * Requests taken from the server but not yet claimed by awaitRequest, in order of arrival.
     */
    private final List<RecordedRequest> received = new ArrayList<>();
    private Application app;
    private ActivityController<Activity> host;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The token, an uploaded file's URL and a highlight colour; every other path gets
                // an empty object.
                String body = request.getPath().equals("/auth/oauth2/token") ? "{\"access_token\":\"token-1\"}"
                        : request.getPath().equals("/api/1.0/files") ? "{\"url\":\"http://files.local/1\"}"
                        : request.getPath().equals("/api/1.0/white_labeling") ? "{\"highlighted_text_color\":\"#00897B\"}" : "{}";
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(Shake.SERVER_URL, server.url("/").toString());
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // Started afresh in every test, as an app's onCreate would start it.
        Shake.start(app);
        // After the registration the SDK empties its storage and asks for the app's colours.
        awaitRequest("/api/1.0/issue_tracking/apps");
        awaitRequest("/api/1.0/white_labeling");
        host = Robolectric.buildActivity(Activity.class).setup();
        // The host's content is an empty layout. lastWindow looks through its window manager to
        // find the SDK's bubble and bars.
        host.get().setContentView(new FrameLayout(host.get()));
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // These settings sit behind static accessors, so every option a test may turn on is
        // switched off again before the next test.
        ShakeGlobalReportConfiguration configuration = Shake.getReportConfiguration();
        configuration.setInvokeShakeOnRightEdgePan(false);
        configuration.setShowFloatingReportButton(false);
        configuration.setInvokeShakeOnScreenshot(false);
        SdkState.setVideoEnabled(false);
        SdkState.setShakeToReport(false);
        server.shutdown();
    }

    @Test
    public void aShakeOpensTheReportWhichIsSentAsWrittenAndThenShownAsSent() throws Exception {
        // After start, the latest dialog is the shake prompt, and confirming it closes it before
        // the device is shaken.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Whenever something goes wrong, shake your device to send us a report.",
                ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
        prompt.findViewById(R.id.dialog_positive).performClick();
        assertFalse(prompt.isShowing());
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // Twenty readings of 30 m/s² along x, 20 ms apart, make the shake.
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{30f, 0f, 0f}).setTimestamp(i * 20_000_000L).build());
        }
        ShakeActivity screen = openedReportScreen();
        // The submit button's text takes the highlight colour from the white-labeling reply.
        assertEquals(Color.parseColor("#00897B"), ((TextView) screen.findViewById(R.id.submit)).getCurrentTextColor());
        type(screen, R.id.title_input, "Timer does not stop");
        type(screen, R.id.description_input, "Stop keeps counting");
        screen.findViewById(R.id.type_question).performClick();

        // A readable temp file whose text should appear in its upload.
        File log = File.createTempFile("timer", ".txt");
        new FileOutputStream(log).write("stopped at 10:02".getBytes());
        // a picked file that can't be read is left out
        screen.findViewById(R.id.add_attachment).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 2, 2);
        // Item 2 of the source list opens a picker. Answering with a file that does not exist
        // leaves only the screenshot.
        Intent unreadable = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(unreadable, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(log.getParent(), "gone.txt"))));
        idle();
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.attachments)).getChildCount());
        screen.findViewById(R.id.add_attachment).performClick();
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        sources.performItemClick(null, 2, 2);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The same item asks for content with ACTION_GET_CONTENT, and the readable file becomes a
        // second attachment.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
        idle();
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.attachments)).getChildCount());

        screen.findViewById(R.id.submit).performClick();
        // The report is awaited first even if the uploads come in earlier, since the buffer keeps
        // them. Matching takes the earliest upload, so the screenshot is expected to go up before
        // the text file.
        String report = awaitRequest(REPORTS).getBody().readUtf8();
        assertTrue(awaitRequest("/api/1.0/files").getBody().readUtf8().contains("filename=\"screenshot.jpg\""));
        assertTrue(awaitRequest("/api/1.0/files").getBody().readUtf8().contains("stopped at 10:02"));
        // The type_question choice shows up as question in the body.
        assertTrue(report, report.contains("\"title\": \"Timer does not stop\"")
                && report.contains("\"description\": \"Stop keeps counting\"") && report.contains("question"));
        awaitTrue(() -> screen.isFinishing());

        // Resuming the host after the screen finishes shows the Sent bottom sheet.
        host.resume();
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent instanceof ShakeBottomSheetDialog && sent.isShowing());
        assertEquals("Sent", ((TextView) sent.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void aRightEdgeSwipeOpensTheReport() throws Exception {
        Shake.getReportConfiguration().setInvokeShakeOnRightEdgePan(true);
        View decorView = host.get().getWindow().getDecorView();
        // At xxhdpi, 411 dp is 1233 px, so the touch starts at x = 1223 and moves 400, then 800 px
        // left along y = 800 within 40 ms.
        float edge = app.getResources().getDisplayMetrics().widthPixels - 10;
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, edge, 800, 0));
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, edge - 400, 800, 0));
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, edge - 800, 800, 0));
        openedReportScreen();
    }

    @Test
    public void theFloatingBubbleOpensTheReport() throws Exception {
        openedByTheBubble();
    }

    @Test
    public void aSystemScreenshotOpensTheReportWithIt() throws Exception {
        // A 30×40 PNG written to a temp file, which the provider below serves.
        File shot = File.createTempFile("Screenshot_1", ".png");
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(shot));
        MediaStoreProvider.file = shot;
        // Registers the provider under the media store authority, so queries and file opens for
        // media URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Storage read permission is granted before the screenshot option is turned on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Shake.getReportConfiguration().setInvokeShakeOnScreenshot(true);

        // A change notice for image id 7, the row the provider returns, is what should open the
        // report.
        app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        ShakeActivity screen = openedReportScreen();
        // The file handed to the screen has the same length as the served PNG.
        assertEquals(shot.length(), new File(screen.getIntent().getStringExtra("KEY_SCREENSHOT_FILE_PATH")).length());
    }

    @Test
    public void aBlankDescriptionShowsTheInvalidInputMessageAndSendsNothing() throws Exception {
        ShakeActivity screen = openedByTheBubble();
        type(screen, R.id.title_input, "Crash");
        // A description of only spaces counts as blank.
        type(screen, R.id.description_input, "   ");

        screen.findViewById(R.id.submit).performClick();
        TextView message = screen.findViewById(R.id.message_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Please write a description", message.getText().toString());
        // Waits a second and runs the looper so that any send already started has time to reach
        // the server.
        Thread.sleep(1000);
        idle();
        assertFalse(screen.isFinishing());
        // Drains whatever reached the server, stopping at the first 100 ms with no request; none
        // may be the report or an upload.
        for (RecordedRequest request; (request = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(request.getPath().equals(REPORTS) || request.getPath().equals("/api/1.0/files"));
        }
    }

    @Test
    public void aDrawingIsSavedOntoTheScreenshot() throws Exception {
        ShakeActivity screen = openedByTheBubble();
        String screenshot = screen.getIntent().getStringExtra("KEY_SCREENSHOT_FILE_PATH");

        ((ViewGroup) screen.findViewById(R.id.attachments)).getChildAt(0).performClick();
        idle();
        // Tapping the screenshot attachment opens the editor.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editor).getVisibility());
        // The drawing view is the first child of editor_canvas, and the stroke runs 200 px across
        // its centre.
        View canvas = ((ViewGroup) screen.findViewById(R.id.editor_canvas)).getChildAt(0);
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 100, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 100, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 100, y, 0));
        screen.findViewById(R.id.editor_save).performClick();
        idle();

        assertEquals(View.GONE, screen.findViewById(R.id.editor).getVisibility());
        Bitmap drawn = BitmapFactory.decodeFile(screenshot);
        // The centre pixel lies on the stroke and must read strongly red.
        int middle = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 180 && Color.green(middle) < 120);
        // The edited image stays at the .jpeg path, while a copy with the _original suffix keeps
        // the image as it was before drawing.
        Bitmap original = BitmapFactory.decodeFile(screenshot.replace(".jpeg", "_original.jpeg"));
        assertFalse(original.sameAs(drawn));
    }

    @Test
    public void recordingAVideoAsksForTheScreenAndStartsTheRecording() throws Exception {
        ShakeActivity screen = openedByTheBubble();
        screen.findViewById(R.id.add_attachment).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 1, 1);
        // Item 1 of the source list asks for consent through an activity for result. Granting it
        // starts ScreenRecordingService with a positive width and closes the report screen.
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, new Intent());

        Intent recording = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordingService.class.getName(), recording.getComponent().getClassName());
        assertTrue(recording.getIntExtra(ScreenRecordingService.EXTRA_WIDTH, 0) > 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherScreenshotIsTakenWhereTheUserGoesAndAddedToTheReport() throws Exception {
        ShakeActivity screen = openedByTheBubble();
        type(screen, R.id.title_input, "Two screens");
        screen.findViewById(R.id.add_attachment).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 0, 0);
        // Item 0 closes the report screen so the user can go to another screen.
        assertTrue(screen.isFinishing());

        host.resume();
        // The host then shows a screenshot button window. Tapping it reopens the report with two
        // attachments and the title typed before.
        lastWindow(host.get()).findViewById(R.id.screenshot_button_container).performClick();
        ShakeActivity again = openedReportScreen(2);
        assertEquals("Two screens", ((EditText) again.findViewById(R.id.title_input)).getText().toString());
    }

    @Test
    public void detailsListTheDeviceAndTheApp() throws Exception {
        ShakeActivity screen = openedByTheBubble();
        screen.findViewById(R.id.details).performClick();
        // xxhdpi is 480 dpi, and the host's class name, Activity, is listed as the screen.
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
        assertTrue(details, details.contains("System: Android ") && details.contains("Screen size: ")
                && details.contains("Screen: Activity") && details.contains("Density: 480 dpi"));
    }

    @Test
    public void uploadingTheLogsShowsTheSuccessBar() throws Exception {
        ShakeActivity screen = openedByTheBubble();
        screen.findViewById(R.id.more_options).performClick();
        // Uploading the logs posts to the crash-report files path, after which a bar with a done
        // icon is added as a window at y = 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_logs).performClick();
        awaitRequest("/api/1.0/files/crash_report");
        awaitTrue(() -> lastWindow(screen).findViewById(R.id.done_icon) != null);
        View bar = lastWindow(screen);
        assertEquals(0, ((android.view.WindowManager.LayoutParams) bar.getLayoutParams()).y);
    }

    /**
     * The view most recently added through the activity's window manager, as the shadow records
     * it.
     */
    private static View lastWindow(Activity activity) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return windows.get(windows.size() - 1);
    }

    /**
     * Turning the floating button on adds its window to the host, and tapping it starts the
     * report.
     */
    private ShakeActivity openedByTheBubble() throws Exception {
        Shake.getReportConfiguration().setShowFloatingReportButton(true);
        lastWindow(host.get()).findViewById(R.id.report_button_container).performClick();
        return openedReportScreen();
    }

    /**
     * The report screen that the invocation asked for, with the screenshot among its attachments.
     */
    private ShakeActivity openedReportScreen() throws Exception {
        return openedReportScreen(1);
    }

    /**
     * Waits for a launch and checks that it targets ShakeActivity with a screenshot file. It then
     * pauses the host as a real launch would and builds the screen from that intent. Last, it
     * checks the attachment count and that the first attachment shows an image.
     */
    private ShakeActivity openedReportScreen(int attachmentCount) throws Exception {
        awaitTrue(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ShakeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(new File(opened.getStringExtra("KEY_SCREENSHOT_FILE_PATH")).isFile());
        host.pause();
        ShakeActivity screen = Robolectric.buildActivity(ShakeActivity.class, opened).setup().get();
        idle();
        ViewGroup attachments = screen.findViewById(R.id.attachments);
        assertEquals(attachmentCount, attachments.getChildCount());
        assertNotNull(((android.widget.ImageView) attachments.getChildAt(0).findViewById(R.id.attachment)).getDrawable());
        return screen;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the earliest buffered request for path and removes it from the buffer. Otherwise it
     * moves the main looper 1 s forward, so timed retries pass quickly, and buffers any server
     * request that arrives within 100 ms, for up to 15 s of wall time.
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
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            RecordedRequest request = server.takeRequest(100, TimeUnit.MILLISECONDS);
            if (request != null) {
                received.add(request);
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /**
     * Each round moves the main looper 1 s forward and sleeps 50 ms; it fails after 15 s of wall
     * time.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * The media store of the device, holding one screenshot.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test sets the
         * file before registering it.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its URI or projection, gets the same single row, id 7,
            // pointing at the file through _data.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name", "_data", "date_added"});
            cursor.addRow(new Object[]{7, "Screenshot_1.png", file.getPath(), 1});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the same file read-only for any URI.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes change nothing: insert returns null, and delete and update return 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
