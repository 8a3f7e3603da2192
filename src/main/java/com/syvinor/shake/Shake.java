/*
 * Boots the SDK from the app's manifest meta-data: start reads the server address and client
 * credentials, builds the stores, recorders and invocation handlers, and publishes many of them
 * through ServiceRegistry and SdkState. Construction follows dependencies: the event database,
 * flags and clock come first because the recorders take them, the recorders feed
 * ShakeReportFactory, and that feeds RecordingController, which the invocation handlers share.
 * ActivityLifecycleRouter then ties the activity-facing parts to lifecycle callbacks through
 * ForegroundTracker. The switches are turned on and the access token is requested only after all
 * of this wiring is done.
 */
package com.syvinor.shake;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.syvinor.shake.internal.ActivityHistoryTracker;
import com.syvinor.shake.internal.ActivityTouchController;
import com.syvinor.shake.internal.ActivityLifecycleRouter;
import com.syvinor.shake.internal.AppService;
import com.syvinor.shake.internal.AttachmentFilter;
import com.syvinor.shake.internal.BubbleHolder;
import com.syvinor.shake.internal.BugReportTracker;
import com.syvinor.shake.internal.ConnectivityReceiver;
import com.syvinor.shake.internal.EdgeSwipeReportHandler;
import com.syvinor.shake.internal.EventDatabase;
import com.syvinor.shake.internal.FeatureFlagsImpl;
import com.syvinor.shake.internal.FeedbackFlowController;
import com.syvinor.shake.internal.FilePickerFactory;
import com.syvinor.shake.internal.ForegroundTracker;
import com.syvinor.shake.internal.LogEventRecorder;
import com.syvinor.shake.internal.LogFileStorage;
import com.syvinor.shake.internal.LogWriter;
import com.syvinor.shake.internal.NetworkRequestRecorder;
import com.syvinor.shake.internal.OverlayController;
import com.syvinor.shake.internal.PrivacyManager;
import com.syvinor.shake.internal.RecordingController;
import com.syvinor.shake.internal.ReportDraft;
import com.syvinor.shake.internal.ReportManager;
import com.syvinor.shake.internal.RetrofitProvider;
import com.syvinor.shake.internal.ScreenshotController;
import com.syvinor.shake.internal.ScreenshotInvocation;
import com.syvinor.shake.internal.ScreenshotMasker;
import com.syvinor.shake.internal.SdkState;
import com.syvinor.shake.internal.SensitiveDataRedactor;
import com.syvinor.shake.internal.SensorProvider;
import com.syvinor.shake.internal.SensorRegistrar;
import com.syvinor.shake.internal.ServiceRegistry;
import com.syvinor.shake.internal.ShakeActivityLauncher;
import com.syvinor.shake.internal.ShakeButtonPresenter;
import com.syvinor.shake.internal.ShakeInvocation;
import com.syvinor.shake.internal.ShakeDetectorFactory;
import com.syvinor.shake.internal.ShakeReportFactory;
import com.syvinor.shake.internal.SystemEventDispatcher;
import com.syvinor.shake.internal.SystemEventTracker;
import com.syvinor.shake.internal.SystemTimestampProvider;
import com.syvinor.shake.internal.TouchEventRecorder;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.notification.NotificationEventMapper;
import com.syvinor.shake.internal.notification.NotificationEventRecorder;
import com.syvinor.shake.internal.service.BlackBoxRecorder;
import com.syvinor.shake.internal.utils.PrefsUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point. The app's manifest names the report server and the app's client
 * credentials in the meta-data com.syvinor.shake.SERVER_URL, com.syvinor.shake.CLIENT_ID and
 * com.syvinor.shake.CLIENT_SECRET.
 */
public class Shake {

    /**
     * Keys looked up in the application's manifest meta-data by start. When a key is absent,
     * Bundle.getString gives null.
     */
    public static final String SERVER_URL = "com.syvinor.shake.SERVER_URL";
    public static final String CLIENT_ID = "com.syvinor.shake.CLIENT_ID";
    public static final String CLIENT_SECRET = "com.syvinor.shake.CLIENT_SECRET";

    /**
     * Creates and connects the SDK's parts, starts recording and signs the app in with the report
     * server. Call once, from Application.onCreate, on the main thread.
     */
    public static void start(Application application) {
        // readMetaData never returns null, so the reads below cannot fail on a missing bundle.
        // When the manifest has no meta-data, every value read here is null.
        Bundle metaData = readMetaData(application);
        String clientId = metaData.getString(CLIENT_ID);
        String clientSecret = metaData.getString(CLIENT_SECRET);

        SdkState.setApplication(application);
        SdkState.setReportToken(clientId);
        SdkState.setUserEmail(clientSecret);
        SdkState.setUserName(application.getPackageName());
        ShakeInfo shakeInfo = new ShakeInfo("Native", "14.1.0", "14.1.0");
        SdkState.setShakeInfo(shakeInfo);
        // The install identifier is written only when none is stored, so later starts keep the
        // first one.
        if (PrefsUtils.getString(application, "app_uuid") == null) {
            PrefsUtils.putString(application, "app_uuid", UUID.randomUUID().toString());
        }

        // The API and upload services come from one RetrofitProvider, so both use the manifest's
        // server address. A missing SERVER_URL reaches the provider as null.
        RetrofitProvider retrofitProvider = new RetrofitProvider(metaData.getString(SERVER_URL));
        AppService appService = new AppService(retrofitProvider.getApiService(), retrofitProvider.getUploadService());
        ServiceRegistry.setAppService(appService);
        OverlayController overlayController = new OverlayController();
        // overlayController is kept in a local because the feedback callbacks below also hand it
        // the activity reference.
        ServiceRegistry.setApiClient(new SensorRegistrar(application, appService, overlayController.createShowTask()));

        EventDatabase eventStore = new EventDatabase(application);
        ServiceRegistry.setActivityEventStore(eventStore);
        FeatureFlagsImpl flags = new FeatureFlagsImpl();
        ServiceRegistry.setFeatureFlags(flags);
        SystemTimestampProvider clock = new SystemTimestampProvider();
        ServiceRegistry.setWindowManagerWrapper(clock);
        // reportExecutor is shared by BugReportTracker and RecordingController. Console logs read
        // on an invocation are therefore stored before the report that the invocation then builds.
        // recordExecutor serialises the log and notification recorders' work.
        ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
        ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

        // privacyManager and redactor are single instances. Each is shared between the registry
        // and the recorders and masker built below.
        PrivacyManager privacyManager = new PrivacyManager();
        ServiceRegistry.setUploadQueue(privacyManager);
        SensitiveDataRedactor redactor = new SensitiveDataRedactor();
        ServiceRegistry.setSettingsStore(redactor);
        ServiceRegistry.setConfigProvider(new LogWriter(new LogFileStorage(application)));

        // Every recorder writes into the same eventStore and reads the same flags, which lets one
        // report collect all their events.
        ActivityHistoryTracker activityHistory = new ActivityHistoryTracker(eventStore, flags);
        ServiceRegistry.setReportSender(activityHistory);
        LogEventRecorder logRecorder = new LogEventRecorder(eventStore, clock, flags, recordExecutor);
        ServiceRegistry.setLogEventRecorder(logRecorder);
        NetworkRequestRecorder networkRecorder = new NetworkRequestRecorder(eventStore, flags, privacyManager);
        ServiceRegistry.setSessionStore(networkRecorder);
        NotificationEventRecorder notificationRecorder = new NotificationEventRecorder(eventStore, clock, flags,
                privacyManager, recordExecutor, new NotificationEventMapper(clock));
        ServiceRegistry.setNotificationCenter(notificationRecorder);
        SystemEventTracker systemEvents = new SystemEventTracker(new SystemEventDispatcher(eventStore), flags);
        ServiceRegistry.setSystemEventTracker(systemEvents);
        BlackBoxRecorder blackBox = new BlackBoxRecorder(application, flags);
        ServiceRegistry.setDeviceInfoService(blackBox);
        // touchRecorder is not put in the registry. It is reached only through BugReportTracker,
        // ShakeReportFactory and the router.
        TouchEventRecorder touchRecorder = new TouchEventRecorder(eventStore, flags, redactor);

        ServiceRegistry.setReportManager(new ReportManager());
        ServiceRegistry.setAttachmentFilter(new AttachmentFilter());
        // One ReportDraft is shared by the launcher, screenshot controller, report factory,
        // recording controller and feedback flow, so a screenshot or video path set by one is seen
        // by the others.
        ReportDraft reportDraft = new ReportDraft();
        ServiceRegistry.setReportDraft(reportDraft);
        BugReportTracker bugReportTracker = new BugReportTracker(eventStore, flags, touchRecorder, reportExecutor);
        ServiceRegistry.setBugReportTracker(bugReportTracker);

        ShakeActivityLauncher launcher = new ShakeActivityLauncher(reportDraft);
        ScreenshotController screenshotController = new ScreenshotController(reportDraft,
                new ScreenshotMasker(application, privacyManager));
        // The factory takes every recorder, so it can only be built after all of them, and
        // RecordingController needs it in turn.
        ShakeReportFactory reportFactory = new ShakeReportFactory(systemEvents, bugReportTracker, networkRecorder,
                activityHistory, logRecorder, touchRecorder, notificationRecorder, reportDraft, launcher, flags, blackBox,
                shakeInfo, new DeviceInfo(application));
        RecordingController recordingController = new RecordingController(application, screenshotController,
                reportFactory, reportDraft, launcher, reportExecutor);

        ShakeInvocation shakeInvocation = new ShakeInvocation(flags, bugReportTracker,
                new SensorProvider(application).createSensorAccessor(), launcher, recordingController,
                new ShakeDetectorFactory());
        // The detector is created now, but listening starts only when the router calls
        // startIfEnabled for a resumed activity.
        shakeInvocation.createDetector();
        ActivityTouchController touchController = new ActivityTouchController(application);
        EdgeSwipeReportHandler edgeSwipeHandler = new EdgeSwipeReportHandler(flags, touchController, launcher,
                recordingController, bugReportTracker);
        // start and init run once here. Turning these methods on and off per activity is left to
        // the router.
        edgeSwipeHandler.start();
        ScreenshotInvocation screenshotInvocation = new ScreenshotInvocation(new FilePickerFactory(application), flags,
                bugReportTracker, launcher, recordingController);
        screenshotInvocation.init();

        BubbleHolder bubbleHolder = new BubbleHolder();
        ShakeButtonPresenter buttonPresenter = new ShakeButtonPresenter(flags, bugReportTracker, bubbleHolder,
                launcher, recordingController);
        // Declared final because the anonymous callbacks below call it from onPrompt.
        final FeedbackFlowController flowController = new FeedbackFlowController(reportDraft, launcher);
        flowController.setCallbacks(new FeedbackFlowController.FeedbackFlowCallbacks() {
            // Holds the last reference given, and the same reference is passed on to
            // overlayController.
            private WeakReference<Activity> activityRef;

            @Override
            public void setActivity(WeakReference<Activity> activityRef) {
                this.activityRef = activityRef;
                overlayController.setActivityRef(activityRef);
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onPrompt() {
                // The reference may be unset before setActivity runs, or cleared once the activity
                // is collected. Either way no prompt is shown.
                if (activityRef != null && activityRef.get() != null) {
                    flowController.showUsagePrompt(activityRef.get());
                }
            }

            @Override
            public void onResume() {
            }
        });

        // The router gets only the parts that act on the activity in front. It is then registered
        // under setRegistrar.
        ActivityLifecycleRouter activityTracker = new ActivityLifecycleRouter(launcher, touchController, screenshotController,
                shakeInvocation, edgeSwipeHandler, screenshotInvocation, touchRecorder, bubbleHolder,
                buttonPresenter, flowController);
        ServiceRegistry.setRegistrar(activityTracker);
        // Registered only after the router exists, so any callback it passes on finds every part
        // built.
        ForegroundTracker foregroundTracker = new ForegroundTracker(application, systemEvents, activityTracker);
        ServiceRegistry.setForegroundTracker(foregroundTracker);
        foregroundTracker.register();

        // The first screen of the app tells the user, once, how to open a report.
        SdkState.setAnnotationEnabled(true);
        // Turns every switch on as configured, which also starts the black box.
        SdkState.setReportingActive(true);
        // History and system-event recording start only after the switches above are on.
        activityHistory.start();
        systemEvents.start();

        // The receiver is registered on the application and nothing here unregisters it, so it
        // stays for the life of the process.
        application.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The token request uses the credentials read above. If they were missing from the
        // manifest, it is sent with nulls.
        appService.fetchAccessToken(clientId, clientSecret);
    }

    /**
     * Apps change what is recorded through the object returned here.
     */
    public static ShakeGlobalReportConfiguration getReportConfiguration() {
        return SdkState.getGlobalReportConfiguration();
    }

    /**
     * Returns an empty Bundle instead of null when the package has no meta-data, so callers can
     * read keys without a null check.
     */
    private static Bundle readMetaData(Application application) {
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}
