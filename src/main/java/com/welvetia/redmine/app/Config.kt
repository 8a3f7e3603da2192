/*
 * Holds compile-time constants shared across the app: the server address, notification channel ids
 * and names, link targets and a remote config key.
 */
package com.welvetia.redmine.app

object Config {

    const val WEB_DOMAIN = "projecttracker.example"
    /**
     * Built from WEB_DOMAIN at compile time.
     */
    const val BASE_URL = "https://${WEB_DOMAIN}"

    const val CHANNEL_PUSH_ID = "redminer.channel.push"
    const val CHANNEL_PUSH_NAME = "Project Tracker"
    const val CHANNEL_TIMER_NAME = "Timer"
    const val CHANNEL_TIMER_ID = "redminer.channel.timer"
    const val NOTIFICATION_UPLOAD_CHANNEL_ID = "redminer.channel.upload"

    const val TERMS_AND_CONDITION_LINK = "https://projecttracker.example/about-us/terms-conditions"
    const val IN_APP_IMAGE_LINK = "https://in_app_image_link"
    const val REMOTE_CONFIG_KEY_FAQ = "faq"
}
