/*
 * Keeps SDK activity in a local SQLite database, with one table each for touches, network
 * requests, screen history, system states, logs, notifications and console logs, and reads each
 * table back as a list of model objects. Each single-event add method skips events without a
 * timestamp, inserts one row, then cuts that table to about its newest 1000 rows through trimTable
 * and deleteRowsBefore. New installs get the schema from onCreate, and older databases get it from
 * onUpgrade's ordered version steps. Every data method calls assertNotMainThread first, so callers
 * must use a background thread. SQLite errors during inserts, trims and row reading are logged and
 * not thrown.
 */
package com.syvinor.shake.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvinor.shake.internal.data.ConsoleLogEvent;
import com.syvinor.shake.internal.data.LogEvent;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.NotificationEventResource;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;
import com.syvinor.shake.internal.utils.JsonUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EventDatabase extends SQLiteOpenHelper implements ActivityEventStore {

    /**
     * This is the database file name given to SQLiteOpenHelper; a different name would open a
     * separate, empty database.
     */
    private static final String DATABASE_NAME = "shake";
    /**
     * Must match the highest upgradeToVersionN step. Raising it to 10 makes SQLiteOpenHelper call
     * onUpgrade with oldVersion 9 on existing installs, so it needs both a new step guarded by
     * oldVersion < 10 and the matching create call in onCreate.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Used by addNetworkRequest and getNetworkRequests to turn header maps into JSON text and
     * back, so both directions share one Gson configuration.
     */
    private final Gson gson;

    public EventDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        gson = new GsonBuilder().create();
    }

    /**
     * Throws when the calling thread's looper is the main looper. Threads without a looper get
     * null from myLooper and pass. This keeps every guarded database call off the UI thread.
     */
    private void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Calling database on main thread!");
        }
    }

    /**
     * Each public trim method checks the thread and then cuts one table. The add methods call the
     * matching trim after every insert.
     */
    public void trimConsoleLogEvents() {
        assertNotMainThread();
        trimTable("console_log_events");
    }

    public void trimLogEvents() {
        assertNotMainThread();
        trimTable("log_events");
    }

    public void trimNetworkRequests() {
        assertNotMainThread();
        trimTable("network_requests");
    }

    public void trimNotificationEvents() {
        assertNotMainThread();
        trimTable("notification_events");
    }

    public void trimSystemEvents() {
        assertNotMainThread();
        trimTable("system_events");
    }

    public void trimTouchEvents() {
        assertNotMainThread();
        trimTable("touch_events");
    }

    public void trimViewControllerHistoryEvents() {
        assertNotMainThread();
        trimTable("view_controller_history_events");
    }

    /**
     * Runs only when the database file is new. The create calls follow the same order as the
     * upgrade steps, so a fresh install ends with the same tables as an install upgraded to
     * version 9. The touch table is created and then rebuilt because recreateTouchEventsTable
     * starts with a plain DROP TABLE, which fails when the table does not exist. A SQLiteException
     * skips the remaining tables and is only logged.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            createTouchEventsTable(sqLiteDatabase);
            createNetworkRequestsTable(sqLiteDatabase);
            createViewControllerHistoryTable(sqLiteDatabase);
            recreateTouchEventsTable(sqLiteDatabase);
            createSystemEventsTable(sqLiteDatabase);
            createLogEventsTable(sqLiteDatabase);
            createNotificationEventsTable(sqLiteDatabase);
            createConsoleLogEventsTable(sqLiteDatabase);
        } catch (SQLiteException e) {
            Logger.error("Failed to create database.", e);
        }
    }

    /**
     * Each step checks oldVersion itself, so the steps run in version order and only those above
     * the stored version apply. For example, from version 6 only steps 7, 8 and 9 run: the
     * notification table is added, the touch table is rebuilt and the console table is added. A
     * SQLiteException stops all later steps and is only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            upgradeToVersion2(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion3(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion4(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion5(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion6(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion7(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion8(sqLiteDatabase, oldVersion, newVersion);
            upgradeToVersion9(sqLiteDatabase, oldVersion, newVersion);
        } catch (SQLiteException e) {
            Logger.error("Failed to upgrade database.", e);
        }
    }

    /**
     * Each upgradeToVersionN runs only when the stored database is older than N, and it adds or
     * rebuilds exactly one table.
     */
    private void upgradeToVersion2(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createNetworkRequestsTable(sqLiteDatabase);
        }
    }

    private void upgradeToVersion3(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            createViewControllerHistoryTable(sqLiteDatabase);
        }
    }

    /**
     * Rebuilding discards every stored touch event. The same rebuild runs again in
     * upgradeToVersion8, so a database from before version 4 loses its touch rows at both steps.
     */
    private void upgradeToVersion4(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            recreateTouchEventsTable(sqLiteDatabase);
        }
    }

    private void upgradeToVersion5(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            createSystemEventsTable(sqLiteDatabase);
        }
    }

    private void upgradeToVersion6(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            createLogEventsTable(sqLiteDatabase);
        }
    }

    private void upgradeToVersion7(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 7) {
            createNotificationEventsTable(sqLiteDatabase);
        }
    }

    private void upgradeToVersion8(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 8) {
            recreateTouchEventsTable(sqLiteDatabase);
        }
    }

    private void upgradeToVersion9(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            createConsoleLogEventsTable(sqLiteDatabase);
        }
    }

    private void createConsoleLogEventsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE console_log_events (" +
                "id INTEGER PRIMARY KEY, " +
                "message TEXT, " +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    private void createLogEventsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE log_events (" +
                "id INTEGER PRIMARY KEY, " +
                "message TEXT, " +
                "level TEXT, " +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * Request and response headers are stored as JSON text and duration as FLOAT; every other
     * field, including status_code, is TEXT.
     */
    private void createNetworkRequestsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE network_requests (" +
                "id INTEGER PRIMARY KEY, " +
                "method TEXT, " +
                "status_code TEXT, " +
                "url TEXT, " +
                "request_body TEXT, " +
                "request_headers TEXT," +
                "response_body TEXT, " +
                "response_headers TEXT," +
                "timestamp TEXT, " +
                "duration FLOAT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    private void createNotificationEventsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE notification_events (" +
                "id INTEGER PRIMARY KEY, " +
                "title TEXT, " +
                "description TEXT, " +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    private void createSystemEventsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE system_events (" +
                "id INTEGER PRIMARY KEY, " +
                "state TEXT, " +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * This is the first touch table layout, with a view column. recreateTouchEventsTable replaces
     * it, and addTouchEvent and getTouchEvents use only the replacement's columns.
     */
    private void createTouchEventsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE touch_events (" +
                "id INTEGER PRIMARY KEY, " +
                "class_name TEXT, " +
                "property TEXT, " +
                "`view` TEXT, " +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    private void createViewControllerHistoryTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_CREATE_TABLE = "CREATE TABLE view_controller_history_events (" +
                "id INTEGER PRIMARY KEY, " +
                "view_controller TEXT, " +
                "method TEXT, " +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * Drops the table with all its rows, then creates the layout with property_type and
     * touch_type. The DROP has no IF EXISTS, so the table must already exist or a SQLiteException
     * is raised.
     */
    private void recreateTouchEventsTable(SQLiteDatabase sqLiteDatabase) {
        String SQL_DROP_TABLE = "DROP TABLE touch_events";
        sqLiteDatabase.execSQL(SQL_DROP_TABLE);

        String SQL_CREATE_TABLE = "CREATE TABLE touch_events (" +
                "id INTEGER PRIMARY KEY," +
                "class_name TEXT," +
                "property TEXT," +
                "property_type TEXT," +
                "touch_type TEXT," +
                "timestamp TEXT)";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void addTouchEvent(TouchEvent touchEvent) {
        assertNotMainThread();

        // Like every single-event add method, this skips events with a null or empty timestamp, so
        // each stored row has a value for trimTable to sort and compare.
        if (StringUtils.isNullOrEmpty(touchEvent.getTimestamp())) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("class_name", touchEvent.getClassName());
            values.put("property", touchEvent.getProperty());
            // Stored as the enum constant's name so getTouchEvents can rebuild it with valueOf;
            // getPropertyType() must not return null here.
            values.put("property_type", touchEvent.getPropertyType().name());
            values.put("touch_type", touchEvent.getTouchType());
            values.put("timestamp", touchEvent.getTimestamp());
            getWritableDatabase().insert("touch_events", null, values);

            // Trimming after each insert keeps the table near 1000 rows. trimTable catches its own
            // SQLiteException, so a failed trim does not undo the insert.
            trimTouchEvents();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert a touch event.", e);
        }
    }

    @Override
    public List<ConsoleLogEvent> getConsoleLogs() {
        // Reads every row in the order SQLite returns, with no ORDER BY, and maps message and
        // timestamp; the id column is not read.
        assertNotMainThread();

        List<ConsoleLogEvent> consoleLogs = new ArrayList<>();

        // The query sits outside the try, so a SQLiteException while opening or querying reaches
        // the caller instead of being logged.
        Cursor cursor = getReadableDatabase().query(
                "console_log_events",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            while (cursor != null && cursor.moveToNext()) {
                int messageColumnIndex = cursor.getColumnIndex("message");
                int timestampColumnIndex = cursor.getColumnIndex("timestamp");

                String message = cursor.getString(messageColumnIndex);
                String timestamp = cursor.getString(timestampColumnIndex);

                ConsoleLogEvent consoleLog = new ConsoleLogEvent();
                consoleLog.setMessage(message);
                consoleLog.setTimestamp(timestamp);
                consoleLogs.add(consoleLog);
            }
        } catch (Exception e) {
            // Any failure while mapping rows ends the loop and is logged. The rows mapped so far
            // are still returned, so a caller can get a partial list.
            Logger.error("Failed to get console log events.", e);
        }

        // Reached both after a normal loop and after the catch above, so the cursor is closed in
        // either case.
        if (cursor != null) {
            cursor.close();
        }

        return consoleLogs;
    }

    @Override
    public List<LogEvent> getLogEvents() {
        // Same read, log and close pattern as getConsoleLogs, with the level column added.
        assertNotMainThread();

        List<LogEvent> logs = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query(
                "log_events",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            while (cursor != null && cursor.moveToNext()) {
                int messageColumnIndex = cursor.getColumnIndex("message");
                int levelColumnIndex = cursor.getColumnIndex("level");
                int timestampColumnIndex = cursor.getColumnIndex("timestamp");

                String message = cursor.getString(messageColumnIndex);
                String level = cursor.getString(levelColumnIndex);
                String timestamp = cursor.getString(timestampColumnIndex);

                LogEvent log = new LogEvent();
                log.setMessage(message);
                log.setLevel(level);
                log.setTimestamp(timestamp);
                logs.add(log);
            }
        } catch (Exception e) {
            Logger.error("Failed to get log events.", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return logs;
    }

    @Override
    public List<NetworkRequest> getNetworkRequests() {
        // Maps every column back onto NetworkRequest. The two header columns hold JSON written by
        // addNetworkRequest and are parsed back into maps with the shared gson.
        assertNotMainThread();

        List<NetworkRequest> networkRequests = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query(
                "network_requests",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            while (cursor != null && cursor.moveToNext()) {
                int methodColumnIndex = cursor.getColumnIndex("method");
                int statusCodeColumnIndex = cursor.getColumnIndex("status_code");
                int urlColumnIndex = cursor.getColumnIndex("url");
                int requestBodyColumnIndex = cursor.getColumnIndex("request_body");
                int requestHeadersColumnIndex = cursor.getColumnIndex("request_headers");
                int responseBodyColumnIndex = cursor.getColumnIndex("response_body");
                int responseHeadersColumnIndex = cursor.getColumnIndex("response_headers");
                int timestampColumnIndex = cursor.getColumnIndex("timestamp");
                int durationColumnIndex = cursor.getColumnIndex("duration");

                String method = cursor.getString(methodColumnIndex);
                String statusCode = cursor.getString(statusCodeColumnIndex);
                String url = cursor.getString(urlColumnIndex);
                String requestBody = cursor.getString(requestBodyColumnIndex);
                String requestHeadersString = cursor.getString(requestHeadersColumnIndex);
                String responseBody = cursor.getString(responseBodyColumnIndex);
                String responseHeadersString = cursor.getString(responseHeadersColumnIndex);
                String timestamp = cursor.getString(timestampColumnIndex);
                float duration = cursor.getFloat(durationColumnIndex);

                NetworkRequest networkRequest = new NetworkRequest();
                networkRequest.setMethod(method);
                networkRequest.setStatusCode(statusCode);
                networkRequest.setUrl(url);
                networkRequest.setRequestBody(requestBody);
                networkRequest.setResponseBody(responseBody);
                networkRequest.setTimestamp(timestamp);
                networkRequest.setDuration(duration);
                networkRequest.setRequestHeaders(JsonUtils.jsonToMap(gson, requestHeadersString));
                networkRequest.setResponseHeaders(JsonUtils.jsonToMap(gson, responseHeadersString));
                networkRequests.add(networkRequest);
            }
        } catch (Exception e) {
            Logger.error("Failed to get network requests.", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return networkRequests;
    }

    @Override
    public void clear() {
        // Deletes every row of console_log_events and nothing else. In this class the other tables
        // lose rows only through trimming or a touch table rebuild.
        assertNotMainThread();

        try {
            getWritableDatabase().delete(
                    "console_log_events",
                    null,
                    null);
        } catch (SQLiteException e) {
            Logger.error("Failed to clear console log events.", e);
        }
    }

    @Override
    public List<SystemEvent> getSystemEvents() {
        // Maps state and timestamp for each row, using the same read, log and close pattern as
        // getConsoleLogs.
        assertNotMainThread();

        List<SystemEvent> systemEvents = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query("system_events", null, null, null, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                int stateColumnIndex = cursor.getColumnIndex("state");
                int timestampColumnIndex = cursor.getColumnIndex("timestamp");

                String state = cursor.getString(stateColumnIndex);
                String timestamp = cursor.getString(timestampColumnIndex);

                SystemEvent systemEvent = new SystemEvent();
                systemEvent.setState(state);
                systemEvent.setTimestamp(timestamp);
                systemEvents.add(systemEvent);
            }
        } catch (Exception e) {
            Logger.error("Failed to get system events.", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return systemEvents;
    }

    @Override
    public List<NotificationEventResource> getNotificationEvents() {
        // Maps title, description and timestamp for each row, using the same pattern as
        // getConsoleLogs.
        assertNotMainThread();

        List<NotificationEventResource> notificationEvents = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query(
                "notification_events",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {

            while (cursor != null && cursor.moveToNext()) {
                int titleColumnIndex = cursor.getColumnIndex("title");
                int descriptionColumnIndex = cursor.getColumnIndex("description");
                int timestampColumnIndex = cursor.getColumnIndex("timestamp");

                String title = cursor.getString(titleColumnIndex);
                String description = cursor.getString(descriptionColumnIndex);
                String timestamp = cursor.getString(timestampColumnIndex);

                NotificationEventResource notificationEvent = new NotificationEventResource();
                notificationEvent.setTitle(title);
                notificationEvent.setDescription(description);
                notificationEvent.setTimestamp(timestamp);
                notificationEvents.add(notificationEvent);
            }
        } catch (Exception e) {
            Logger.error("Failed to get notification events.", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return notificationEvents;
    }

    @Override
    public List<TouchEvent> getTouchEvents() {
        // Rebuilds TouchEvent objects from the rebuilt touch table layout; the property type comes
        // back from its stored enum name.
        assertNotMainThread();

        List<TouchEvent> touchEvents = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query(
                "touch_events",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            while (cursor != null && cursor.moveToNext()) {
                int className = cursor.getColumnIndex("class_name");
                int property = cursor.getColumnIndex("property");
                int propertyType = cursor.getColumnIndex("property_type");
                int touchType = cursor.getColumnIndex("touch_type");
                int timestamp = cursor.getColumnIndex("timestamp");

                String className1 = cursor.getString(className);
                String property1 = cursor.getString(property);
                // valueOf throws for a stored name that is not a TouchEvent.PropertyType constant,
                // or for null. The catch below then ends the loop, so rows after that one are left
                // out of the result.
                TouchEvent.PropertyType propertyType1 = TouchEvent.PropertyType.valueOf(cursor.getString(propertyType));
                String touchType1 = cursor.getString(touchType);
                String timestamp1 = cursor.getString(timestamp);

                TouchEvent touchEvent = new TouchEvent();
                touchEvent.setClassName(className1);
                touchEvent.setProperty(property1);
                touchEvent.setPropertyType(propertyType1);
                touchEvent.setTouchType(touchType1);
                touchEvent.setTimestamp(timestamp1);
                touchEvents.add(touchEvent);
            }
        } catch (Exception e) {
            Logger.error("Failed to get touch events.", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return touchEvents;
    }

    @Override
    public void addNetworkRequest(NetworkRequest networkRequest) {
        assertNotMainThread();

        // Requests without a timestamp are skipped so trimTable can order every stored row.
        if (StringUtils.isNullOrEmpty(networkRequest.getTimestamp())) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("method", networkRequest.getMethod());
            values.put("status_code", networkRequest.getStatusCode());
            values.put("url", networkRequest.getUrl());
            values.put("request_body", networkRequest.getRequestBody());
            values.put("response_body", networkRequest.getResponseBody());
            values.put("timestamp", networkRequest.getTimestamp());
            values.put("duration", networkRequest.getDuration());
            // Header maps are turned into JSON text because the columns are TEXT;
            // getNetworkRequests reverses this with jsonToMap.
            String requestHeaders = JsonUtils.mapToJson(gson, networkRequest.getRequestHeaders());
            values.put("request_headers", requestHeaders);
            String responseHeaders = JsonUtils.mapToJson(gson, networkRequest.getResponseHeaders());
            values.put("response_headers", responseHeaders);
            getWritableDatabase().insert("network_requests", null, values);

            trimNetworkRequests();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert a network request.", e);
        }
    }

    @Override
    public List<ViewControllerHistoryEvent> getViewControllerHistory() {
        // Maps view_controller, method and timestamp for each row, using the same pattern as
        // getConsoleLogs.
        assertNotMainThread();

        List<ViewControllerHistoryEvent> viewControllers = new ArrayList<>();

        Cursor cursor = getReadableDatabase().query(
                "view_controller_history_events",
                null,
                null,
                null,
                null,
                null,
                null
        );
        try {
            while (cursor != null && cursor.moveToNext()) {
                int viewController = cursor.getColumnIndex("view_controller");
                int method = cursor.getColumnIndex("method");
                int timestamp = cursor.getColumnIndex("timestamp");

                String viewController1 = cursor.getString(viewController);
                String method1 = cursor.getString(method);
                String timestamp1 = cursor.getString(timestamp);

                ViewControllerHistoryEvent viewControllerHistoryEvent = new ViewControllerHistoryEvent();
                viewControllerHistoryEvent.setViewController(viewController1);
                viewControllerHistoryEvent.setMethod(method1);
                viewControllerHistoryEvent.setTimestamp(timestamp1);
                viewControllers.add(viewControllerHistoryEvent);
            }
        } catch (Exception e) {
            Logger.error("Failed to get view controller history.", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        return viewControllers;
    }

    @Override
    public void addViewControllerHistoryEvent(ViewControllerHistoryEvent viewControllerHistoryEvent) {
        // Inserts one screen history row and then trims that table, like the other single-event
        // add methods.
        assertNotMainThread();

        if (StringUtils.isNullOrEmpty(viewControllerHistoryEvent.getTimestamp())) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("view_controller", viewControllerHistoryEvent.getViewController());
            values.put("method", viewControllerHistoryEvent.getMethod());
            values.put("timestamp", viewControllerHistoryEvent.getTimestamp());
            getWritableDatabase().insert("view_controller_history_events", null, values);

            trimViewControllerHistoryEvents();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert view controller history event.", e);
        }
    }

    @Override
    public void addSystemEvent(SystemEvent systemEvent) {
        // Inserts one system state row and then trims that table.
        assertNotMainThread();

        if (StringUtils.isNullOrEmpty(systemEvent.getTimestamp())) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("state", systemEvent.getState());
            values.put("timestamp", systemEvent.getTimestamp());
            getWritableDatabase().insert("system_events", null, values);

            trimSystemEvents();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert a system event.", e);
        }
    }

    @Override
    public void addLog(LogEvent logEvent) {
        // Inserts one log row with its level and then trims the log table.
        assertNotMainThread();

        if (StringUtils.isNullOrEmpty(logEvent.getTimestamp())) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("message", logEvent.getMessage());
            values.put("level", logEvent.getLevel());
            values.put("timestamp", logEvent.getTimestamp());
            getWritableDatabase().insert("log_events", null, values);

            trimLogEvents();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert a log event.", e);
        }
    }

    @Override
    public void saveConsoleLogs(List<ConsoleLogEvent> consoleLogs) {
        // Inserts the whole batch in one transaction. If a SQLiteException escapes before
        // setTransactionSuccessful, endTransaction rolls back every insert of this call. Unlike
        // the single-event add methods, entries are not checked for an empty timestamp.
        assertNotMainThread();

        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (ConsoleLogEvent consoleLog : consoleLogs) {
                ContentValues values = new ContentValues();
                values.put("message", consoleLog.getMessage());
                values.put("timestamp", consoleLog.getTimestamp());
                database.insert("console_log_events", null, values);
            }
            // Without this call, endTransaction treats the transaction as failed and throws away
            // the batch.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert console log events.", e);
        } finally {
            database.endTransaction();
        }

        // Trimming runs once, after the transaction has ended, even when the list was empty or the
        // batch was rolled back.
        trimConsoleLogEvents();
    }

    @Override
    public void addNotificationEvent(NotificationEventResource notificationEvent) {
        // Inserts one notification row with title and description and then trims that table.
        assertNotMainThread();

        if (StringUtils.isNullOrEmpty(notificationEvent.getTimestamp())) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("title", notificationEvent.getTitle());
            values.put("description", notificationEvent.getDescription());
            values.put("timestamp", notificationEvent.getTimestamp());
            getWritableDatabase().insert("notification_events", null, values);

            trimNotificationEvents();
        } catch (SQLiteException e) {
            Logger.error("Failed to insert a notification event.", e);
        }
    }

    // Keeps the newest 1000 rows: everything older than the 1000th newest timestamp is deleted.
    private void trimTable(String tableName) {
        try {
            // Timestamps are TEXT, so DESC sorts them as strings. With 1500 rows the cursor holds
            // the newest 1000, and its last row, the 1000th newest, gives the cutoff timestamp.
            String query = "SELECT id, timestamp FROM " + tableName + " ORDER BY timestamp DESC LIMIT 1000;";
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            try {
                String timestamp = "";
                // With fewer than 1000 rows the last row is the oldest, so no row is strictly
                // older and nothing is deleted. All rows that share the cutoff timestamp survive,
                // so a table can keep more than 1000 rows.
                if (cursor != null && cursor.moveToLast()) {
                    int columnIndex = cursor.getColumnIndex("timestamp");
                    timestamp = cursor.getString(columnIndex);
                }

                // The delete runs while the read cursor is still open; the finally block closes
                // the cursor even if the delete throws.
                deleteRowsBefore(tableName, timestamp);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            Logger.error("Failed to delete rows from database: " + tableName, e);
        }
    }

    /**
     * Deletes rows whose timestamp sorts strictly before the cutoff. The cutoff is bound as a ?
     * argument, while tableName is joined into the SQL text; it comes only from the fixed table
     * names passed by the trim methods.
     */
    private void deleteRowsBefore(String tableName, String timestamp) {
        String[] whereArgs = {timestamp};
        getWritableDatabase().delete(tableName, "timestamp < ?", whereArgs);
    }

}
