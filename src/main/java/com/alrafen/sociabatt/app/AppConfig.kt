package com.alrafen.sociabatt.app

/**
 * App-wide settings. The backend address is read on every use from the JVM system property
 * "sociabatt.server", so it can be set before the first request; each URL is that base plus a path.
 */
object AppConfig {

    /**
     * Always ends with "/", so the paths below can be appended directly.
     */
    val BASE_URL: String
        get() {
            val server = System.getProperty("sociabatt.server", "http://127.0.0.1:8080/")!!
            return if (server.endsWith("/")) server else "$server/"
        }

    // Backend endpoints; every request is a form POST with a "post_type" field.
    val URL_BATTLES: String
        get() = BASE_URL + "battles"
    val URL_USERPROFILE: String
        get() = BASE_URL + "userprofile"
    val URL_SETTINGS: String
        get() = BASE_URL + "settings"
    val URL_TOPICS: String
        get() = BASE_URL + "topics"
    val URL_RESETPASSWORD: String
        get() = BASE_URL + "resetpassword"
    val URL_NOTIFICATIONS: String
        get() = BASE_URL + "notifications"
    val URL_REPORTS: String
        get() = BASE_URL + "reports"
    val URL_SEARCH: String
        get() = BASE_URL + "search"
    val URL_USER_UPLOAD: String
        get() = BASE_URL + "upload"
    val URL_COUNTRY: String
        get() = BASE_URL + "country"
    val URL_LOGIN: String
        get() = BASE_URL + "login"
    val URL_VOTES: String
        get() = BASE_URL + "votes"
    val URL_DOWNLOAD: String
        get() = BASE_URL + "download"
    val URL_REGISTER: String
        get() = BASE_URL + "register"
    val URL_SUBMITTICKET: String
        get() = BASE_URL + "ticket"
    val URL_SUPPORTERS: String
        get() = BASE_URL + "supporters"

    // Image folders; file paths such as "<userId>_<uid>/<file>" are appended directly.
    val URL_PATH_USER: String
        get() = BASE_URL + "images/users/"
    val URL_PATH_BATTLE1: String
        get() = BASE_URL + "images/battles/"
    val URL_PATH_BATTLE2: String
        get() = BASE_URL + "images/battles/"
    val URL_PATH_TOPICS: String
        get() = BASE_URL + "images/topics/"
    val URL_PATH_COUNTRIES: String
        get() = BASE_URL + "images/countries/"
    val URL_PATH_BADGES: String
        get() = BASE_URL + "images/badges/"

    /**
     * Public web pages of battles and profiles ("battle/view?bid=", "user/view?uid=" are appended).
     */
    val APP_URL: String
        get() = BASE_URL + "web/"

    /**
     * Root URL given to the Custom Search client, so image search results come from the backend.
     */
    val CUSTOM_SEARCH_ROOT: String
        get() = BASE_URL + "customsearch/"

    /**
     * Fresco loads "<prefix><drawable name>" from the app's own drawables.
     */
    const val APP_DRAWABLE = "android.resource://com.alrafen.sociabatt/drawable/"

    // Placeholders; the real keys are not part of the sources.
    const val APP_TOKEN = "YOUR_APP_TOKEN"
    const val FINAL_INSTA_BUG = "YOUR_INSTABUG_TOKEN"
    const val keyOfcustomSearchApi = "YOUR_CUSTOM_SEARCH_API_KEY"
    const val cxOfcustomSearchApi = "YOUR_CUSTOM_SEARCH_ENGINE_ID"

    /**
     * Sent to analytics as "app_version".
     */
    const val FINAL_ENV = "1.0"

    const val CHANNEL_ID = "sociabatt_channel"

    /**
     * Server dates, as formatted by Helper.convertInLocalTime.
     */
    const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"

    /**
     * The clock part shown after "at".
     */
    const val TIME_PATTERN = "HH:mm"

    /**
     * Milliseconds the shimmer stays up after a list has loaded.
     */
    const val SHIMMER_LOAD_TIME: Long = 1000

    /**
     * Milliseconds the splash screen is shown.
     */
    const val SPLASH_TIME_OUT: Long = 1500

    /**
     * The count of a single (not grouped) notification.
     */
    const val NOTIFICATIONS_GROUP_COUT = 0

    /**
     * Largest number of user ids sent in one push request.
     */
    const val NUMBER_OF_ELEMENTS_IN_LOOP = 98

    /**
     * Kilobytes; larger images are compressed before upload.
     */
    const val IMAGE_SIZE_LIMIT = 1024

    /**
     * Alpha of an image slot's layer once it holds an image.
     */
    const val LAYEROPACITY = 0.5f

    // Counter limits of the battle title and of each statement.
    const val MAXLENGTH = "100"
    const val MAXSTATEMENTLENGTH = "200"

    const val MAX_BRAG_COUNT = 3
    const val MENTION_COUNT_LIMIT = 10

    /**
     * Followers at which a profile cannot be followed any more.
     */
    const val FRIEND_LIMIT = 5000

    // "status" values of approve_decline_follower.
    const val REQUEST_APPROVE = "1"
    const val REQUEST_DECLINE = "0"

    /**
     * The "store" field of an invitation.
     */
    const val TAG_INVITATIONS = "invitations"
}
