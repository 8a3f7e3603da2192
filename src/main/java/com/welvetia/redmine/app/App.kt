/*
 * Sets up the process-wide application object: onCreate starts the downloader, analytics,
 * preferences, Joda time, upload notifications and shake detection, then exposes itself and these
 * objects through companion properties. A localization delegate wraps the base context and each
 * getApplicationContext call. The companion also holds the logout path, which removes the current
 * account and resets stored login data.
 */
package com.welvetia.redmine.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.WidgetConfiguration
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.dto.time_entry.TimeEntryActivity
import com.welvetia.redmine.other.AppPreference
import com.welvetia.redmine.view.activity.LoginActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.filedownloader.FileDownloader
import com.orm.SugarApp
import com.orm.SugarRecord
import com.syvinor.shake.Shake
import net.danlew.android.joda.JodaTimeAndroid
import net.gotev.uploadservice.UploadServiceConfig

class App : SugarApp() {

    /**
     * One delegate serves attachBaseContext, getApplicationContext and onConfigurationChanged, so
     * all three work from the same locale state.
     */
    private val localizationDelegate = LocalizationApplicationDelegate()

    override fun onCreate() {
        super.onCreate()
        initDownloadManager()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // instance is only assigned here, so App.instance and anything that uses it, such as
        // getLogout, works only after onCreate has run.
        instance = this
        fA = FirebaseAnalytics.getInstance(this)
        preference = AppPreference(this)
        preference.addLaunchAppCount()

        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        JodaTimeAndroid.init(this)

        initUploadNotification()

        Shake.start(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localizationDelegate.onConfigurationChanged(this)
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    private fun initDownloadManager() {
        FileDownloader.setup(this)
    }

    private fun initUploadNotification() {
        // The channel id given to the upload service is the one created below, so upload
        // notifications go to that channel.
        UploadServiceConfig.initialize(this, Config.NOTIFICATION_UPLOAD_CHANNEL_ID, false)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(Config.NOTIFICATION_UPLOAD_CHANNEL_ID,
                    "Project Tracker", NotificationManager.IMPORTANCE_LOW)
            mChannel.lightColor = ContextCompat.getColor(this, R.color.colorAccent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
        // MultiDex.install runs after super, once the base context is attached.
        MultiDex.install(this)
    }

    fun trackEvent(category: String?, event: String?, action: String?) {
        val params = Bundle()
        params.putString("category", category)
        params.putString("action", action)
        // Nothing is logged until onCreate has set fA; event must be non-null, since it is forced
        // with !!.
        if (fA != null) fA!!.logEvent(event!!, params)
    }

    companion object {

        var fA: FirebaseAnalytics? = null
            private set
        lateinit var instance: App
            private set
        /**
         * preference is read through a synchronized getter and, like instance, throws if read
         * before onCreate assigns it.
         */
        @get:Synchronized
        lateinit var preference: AppPreference
            private set

        /**
         * The analytics call needs instance, and clearAppData sets logined to false, which makes
         * FCMService ignore later pushes.
         */
        fun getLogout(activity: Context) {
            WidgetConfiguration.clearConfig()
            instance.trackEvent("sign in", "logout", "Click")
            AccountManager.remove(AccountManager.currentId())
            clearAppData()
            LoginActivity.start(activity, true)
        }

        fun clearAppData() {
            // Resets the push token and its sent flag, the custom-cert, plugin and hide-project
            // flags and the stored credentials, deletes every saved TimeEntryActivity row and
            // deletes the widget configuration.
            preference.putString("pref_push_token", null)
            preference.putBoolean("pref_is_used_custom_cert", false)
            preference.putBoolean("pref_is_sended_push_token", false)
            preference.setPluginContact(false)
            preference.setPluginDeal(false)
            preference.setHideProject(false)
            SugarRecord.deleteAll(TimeEntryActivity::class.java)
            preference.logined = false
            preference.apiKey = null
            preference.basicAuth = null
            WidgetConfiguration.config.delete()
        }
    }
}
