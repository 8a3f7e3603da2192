/*
 * Gathers shared string keys, date patterns, integer result codes and intent action names in one
 * object, so senders and receivers refer to the same values. The BUNDLE_ strings name Bundle or
 * Intent extra entries. The DATE_FORMAT_ strings are date patterns, the RESULT_ ints identify
 * activity results, and the ACTION_ strings are intent actions.
 */
package com.welvetia.redmine.other

object Constants {
    /**
     * A Long -1, the same number AppPreference.runningTimerId stores and returns when no timer id
     * is set.
     */
    const val EMPTY_ID = -1L

    /**
     * Only the text matters, not the constant's name: BUNDLE_PROJECT is "bundle_project_object".
     * Every key value here is distinct, so two of them put in one Bundle never overwrite each
     * other.
     */
    const val BUNDLE_ISSUE_ID = "bundle_issue_id"
    const val BUNDLE_PROJECT_ID = "bundle_project_id"

    const val BUNDLE_PROJECT_IDENTIFIER = "bundle_project_identifier"

    const val BUNDLE_PROJECT = "bundle_project_object"

    const val BUNDLE_HTML_TEXT = "bundle_html_text"
    const val BUNDLE_SLIDER_POSITION = "bundle_slider_position"
    const val BUNDLE_USER = "bundle_user"
    const val BUNDLE_USER_ID = "bundle_user_id"
    const val BUNDLE_SAVED_IMAGE_PATH = "bundle_image_path"
    const val BUNDLE_IS_EDITABLE = "bundle_is_editable"

    const val BUNDLE_CATEGORY = "bundle_category"
    const val BUNDLE_CATEGORY_ID = "bundle_category_id"

    const val BUNDLE_FILTER_ID = "bundle_filter_id"

    const val BUNDLE_IMAGE_GALLERY_URL = "bundle_gallery_url"

    const val BUNDLE_ISSUE_PRIORITY = "bundle_issue_priority"
    const val BUNDLE_ISSUE_ASSIGN_TO = "bundle_assign_to"
    const val BUNDLE_ISSUE_DATE_UPDATE = "bundle_date_update"
    const val BUNDLE_ISSUE_SUBJECT = "bundle_issue_subject"
    const val BUNDLE_ISSUE_AUTHOR = "bundle_author"

    const val BUNDLE_ISSUE_TRACKER_ID = "bundle_tracker_id"
    const val BUNDLE_ISSUE_VERSION = "bundle_issue_version"
    const val BUNDLE_ISSUE_VERSION_ID = "bundle_issue_version_id"
    const val BUNDLE_ISSUE_ASSIGN_TO_ID = "bundle_assign_to_id"

    const val BUNDLE_ISSUE_STATUS_ID = "bundle_status_id"
    const val BUNDLE_ISSUE_PRIORITY_ID = "bundle_priority_id"

    const val BUNDLE_IS_NOTIFICATION = "bundle_is_notification"
    const val BUNDLE_IS_NEW_ACCOUNT = "bundle_is_new_account"

    const val BUNDLE_FILE_PATH = "bundle_file_path"

    const val BUNDLE_NEWS_DESCRIPTION = "bundle_news_description"
    const val BUNDLE_NEWS_TITLE = "bundle_news_title"

    const val BUNDLE_DEAL = "bundle_deal"
    const val BUNDLE_DEAL_ID = "bundle_deal_id"

    const val BUNDLE_CONTACT_ID = "bundle_contact_id"
    const val BUNDLE_CONTACT_NAME = "bundle_contact_name"

    const val BUNDLE_WIDGET_OPEN_APP = "bundle_open_app"
    const val BUNDLE_CHANGE_LANGUAGE = "bundle_change_language"
    const val BUNDLE_BOTTOM_MENU_ITEM_ID = "bundle_bottom_menu_item_id"

    const val BUNDLE_ISSUE_IS_PARENT = "bundle_issue_is_parent"
    const val BUNDLE_IDS = "bundle_ids"
    const val BUNDLE_NAMES = "bundle_names"
    const val BUNDLE_IS_FIXED = "bundle_is_fixed"
    const val BUNDLE_IS_SELECTED_MODE = "bundle_is_selected_mode"
    const val BUNDLE_IS_MULTIPLE = "bundle_is_multiple"

    const val BUNDLE_CUSTOM_QUERY_ID = "bundle_custom_query_id"
    const val BUNDLE_CUSTOM_QUERY_PROJECT_ID = "bundle_custom_query_project_id"
    const val BUNDLE_CUSTOM_QUERY = "bundle_custom_query"

    const val BUNDLE_PROJECT_NAME = "bundle_project_name"
    const val BUNDLE_IMAGE = "bundle_image"
    const val BUNDLE_TASK_ID = "bundle_task_id"
    const val BUNDLE_FILTERS = "bundle_filters"

    //Fragments ID
    const val FRAGMENT_PROJECTS = "fragment_projects"
    /**
     * The four fragment values are distinct, so comparing them tells the screens apart.
     */
    const val FRAGMENT_ISSUES = "fragment_issues"
    const val FRAGMENT_PROFILE = "fragment_profile"
    const val FRAGMENT_TIMER = "fragment_timer"

    //Date formats
    const val DATE_FORMAT_FULL = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    /**
     * In DATE_FORMAT_FULL above, 'T' and 'Z' are quoted literals. A SimpleDateFormat using it
     * therefore neither writes nor reads a zone offset and applies its own time zone.
     * DATE_FORMAT_ISSUE gives a two-digit year and 24-hour time.
     */
    const val DATE_FORMAT_ISSUE = "dd.MM.yy HH:mm"
    const val DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd"
    const val DATE_FORMAT_DD_MM_YYYY = "dd.MM.yyyy"


    // Results Activity Code
    const val RESULT_CHANGE_LANGUAGE = 19
    /**
     * Result codes are plain ints; the nine values 3, 5, 6, 9, 10, 11, 19, 20 and 102 all differ,
     * so one callback receiving several can tell them apart.
     */
    const val RESULT_CHANGE_SETTINGS = 20
    const val RESULT_FILE = 102
    const val RESULT_UPDATE_ISSUES = 5
    const val RESULT_UPDATE_PROJECTS = 6
    const val RESULT_UPDATE_CATEGORIES = 9
    const val RESULT_UPDATE_FILTERS = 10
    const val RESULT_FILTER_TO_CODE = 3
    const val RESULT_SELECT_CUSTOM_QUERIES = 11

    //Actions
    const val ACTION_START_PAUSE = "com.welvetia.redmine.action.START_PAUSE"
    /**
     * Both actions carry the package name as prefix, and a receiver must match the full string
     * exactly.
     */
    const val ACTION_STOP = "com.welvetia.redmine.action.STOP"
}
