/*
 * Stores the signed-in user's session data as key/value pairs in one private SharedPreferences
 * file: login flag, ids, profile fields, image paths, social-account ids, theme and language. The
 * init block opens that file and creates one shared editor that every setter reuses. Most setters
 * save synchronously with commit(), while setUserLanguage and clearSession use apply(). Getters
 * read straight from the file with fixed defaults. Most fields are offered both as a Kotlin
 * property and as explicit get/set methods, with @JvmName keeping their JVM method names apart.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * As a data class, equals and hashCode depend only on context; pref and editor are body properties
 * and take no part in them.
 */
data class SessionManager(var context: Context) {
    private var pref: SharedPreferences
    private var editor: SharedPreferences.Editor
    /**
     * 0 is the value of Context.MODE_PRIVATE, so clearSession opens the same file in the same mode
     * as init.
     */
    private var privateMode = 0

    /**
     * Removes every key, including theme and language, so the getters fall back to their defaults
     * afterwards: isLoggedIn false, isDarkTheme -1, and userLanguage the device language. It uses
     * a fresh editor rather than the shared one.
     */
    fun clearSession() {
        val preferences = context
            .getSharedPreferences(
                PREF_NAME,
                privateMode
            ) // 0 - for private mode
        val editor = preferences.edit()
        editor.clear()
        editor.apply() // Use apply() instead of commit() to clear the session asynchronously
    }

    fun setLogin(isLoggedIn: Boolean) {
        // Only the flag changes; the ids and profile fields stored earlier stay in place.
        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn)

        // commit changes
        editor.commit()
    }

    val isLoggedIn: Boolean
        get() = pref.getBoolean(KEY_IS_LOGGEDIN, false)

    @JvmName("isLoggedInCall")
    fun isLoggedIn(): Boolean = isLoggedIn

    /**
     * Returns "1" when no status has been stored. The setter routes through setUserStatus, and its
     * JVM name avoids a clash with that method.
     */
    var userStatus: String?
        get() = pref.getString(KEY_STATUS, "1")
        @JvmName("assignUserStatus")
        set(value) {
            setUserStatus(value)
        }

    fun setUserStatus(statusValue: String?) {
        editor.putString(KEY_STATUS, statusValue)
        editor.commit()
    }

    /**
     * Declared nullable but never returns null; an unset id reads as 0.
     */
    fun getUserId(): Int? {
        return pref.getInt(KEY_ID, 0)
    }

    val userId: Int
        @JvmName("userIdValue")
        get() = pref.getInt(KEY_ID, 0)

    /**
     * Passing null throws a NullPointerException at id!! before anything is written.
     */
    fun setUserId(id: Int?) {
        editor.putInt(KEY_ID, id!!)
        editor.commit()
    }

    fun getProfileId(): String? {
        return pref.getString(KEY_PROFILEID, "0")
    }

    fun setProfileId(value: String?) {
        editor.putString(KEY_PROFILEID, value)
        editor.commit()
    }

    var profileId: String?
        @JvmName("profileIdValue")
        get() = getProfileId()
        @JvmName("assignProfileId")
        set(value) {
            setProfileId(value)
        }

    fun getUserUid(): String {
        // Reads key "userProfileId", which is separate from the "profileUserId" key behind
        // getProfileId. Putting a null string removes the key, so after setUserUid(null) this
        // returns "0", and the !! does not fail.
        return pref.getString(KEY_UID, "0")!!
    }

    val userUid: String
        @JvmName("userUidValue")
        get() = getUserUid()

    fun setUserUid(uid: String?) {
        editor.putString(KEY_UID, uid)
        editor.commit()
    }

    fun setUserEmail(email: String?) {
        editor.putString(KEY_EMAIL, email)
        editor.commit()
    }

    fun getUserEmail(): String {
        return pref.getString(KEY_EMAIL, "")!!
    }

    val userEmail: String
        @JvmName("userEmailValue")
        get() = getUserEmail()

    fun setFullName(fullname: String?) {
        editor.putString(KEY_FULLNAME, fullname)
        editor.commit()
    }

    fun getFullName(): String {
        return pref.getString(KEY_FULLNAME, "")!!
    }

    val fullName: String
        @JvmName("fullNameValue")
        get() = getFullName()

    fun setFirstName(firstname: String?) {
        editor.putString(KEY_FIRSTNAME, firstname)
        editor.commit()
    }

    fun getFirstName(): String {
        return pref.getString(KEY_FIRSTNAME, "")!!
    }

    fun setUserImg(userImg: String?) {
        editor.putString(KEY_USER_IMG, userImg)
        editor.commit()
    }

    /**
     * Reads the country key. getCounty and the country property's getter both go through this
     * property.
     */
    val county:String
        get(){
            return pref.getString(KEY_COUNTRY,"")!!
        }

    @JvmName("countyCall")
    fun getCounty(): String = county

    fun setCountry(country: String?) {
        editor.putString(KEY_COUNTRY, country)
        editor.commit()
    }

    var country: String
        get() = county
        @JvmName("assignCountry")
        set(value) {
            setCountry(value)
        }

    var userImg: String
        get() = pref.getString(KEY_USER_IMG, "")!!
        @JvmName("assignUserImg")
        set(value) {
            setUserImg(value)
        }

    @JvmName("userImgCall")
    fun getUserImg(): String = userImg

    fun setOldUserImg(userImg: String?) {
        editor.putString(KEY_OLD_USER_IMG, userImg)
        editor.commit()
    }

    fun getOldUserImg(): String {
        return pref.getString(KEY_OLD_USER_IMG, "")!!
    }

    var oldUserImg: String?
        @JvmName("oldUserImgValue")
        get() = getOldUserImg()
        @JvmName("assignOldUserImg")
        set(value) {
            setOldUserImg(value)
        }

    fun setOldEditProfileUserImg(userImg: String?) {
        editor.putString(KEY_OLD_USER_EDIT_PROFILE_IMG, userImg)
        editor.commit()
    }

    fun getOldEditProfileUserImg(): String {
        return pref.getString(KEY_OLD_USER_EDIT_PROFILE_IMG, "")!!
    }

    var oldEditProfileUserImg: String
        @JvmName("oldEditProfileUserImgValue")
        get() = getOldEditProfileUserImg()
        @JvmName("assignOldEditProfileUserImg")
        set(value) {
            setOldEditProfileUserImg(value)
        }

    fun setFbId(fbid: String?) {
        editor.putString(KEY_FBID, fbid)
        editor.commit()
    }

    fun getFbId(): String {
        return pref.getString(KEY_FBID, "")!!
    }

    val fbId: String
        @JvmName("fbIdValue")
        get() = getFbId()

    fun setGoogleId(googleid: String?) {
        editor.putString(KEY_GOOGLEID, googleid)
        editor.commit()
    }

    fun getGoogleId(): String {
        return pref.getString(KEY_GOOGLEID, "")!!
    }

    val googleId: String
        @JvmName("googleIdValue")
        get() = getGoogleId()

    fun setDiscordId(discordid: String) {
        editor.putString(KEY_DISCORDID, discordid)
        editor.commit()
    }

    fun getDiscordId(): String {
        return pref.getString(KEY_DISCORDID, "")!!
    }

    val discordId: String
        @JvmName("discordIdValue")
        get() = getDiscordId()

    fun setPassword(password: String?) {
        editor.putString(KEY_PASSWORD, password)
        editor.commit()
    }

    fun getPassword(): String {
        return pref.getString(KEY_PASSWORD, "")!!
    }

    var password: String
        @JvmName("passwordValue")
        get() = getPassword()
        @JvmName("assignPassword")
        set(value) {
            setPassword(value)
        }

    fun setDarkTheme(darkTheme: Int) {
        editor.putInt(KEY_DARK_THEME, darkTheme)
        editor.commit()
    }

    /**
     * -1 means no value has been stored yet; setModeValue writes only 1 or 2.
     */
    val isDarkTheme: Int
        get() = pref.getInt(KEY_DARK_THEME, -1)

    @JvmName("isDarkThemeCall")
    fun isDarkTheme(): Int = isDarkTheme

    /**
     * Keeps the battle page's "dark_mode" / "light_mode" choice as the theme value above (2 dark,
     * 1 light, AppCompatDelegate's night modes), so later screens apply it too.
     */
    fun setModeValue(modeValue: String) {
        // The match is exact, so "Dark_Mode" or any other string stores 1.
        setDarkTheme(if (modeValue == "dark_mode") 2 else 1)
    }

    fun setUserLanguage(statusValue: String?) {
        editor.putString(KEY_USER_LANGUAGE, statusValue)
        // apply() updates the in-memory values at once and writes to disk later, so userLanguage
        // sees the new value immediately.
        editor.apply()
    }

    var userLanguage: String
        get() = pref.getString(KEY_USER_LANGUAGE, Locale.getDefault().language)!!
        @JvmName("assignUserLanguage")
        set(value) {
            setUserLanguage(value)
        }

    companion object {
        private val TAG = SessionManager::class.java.simpleName

        // Sharedpref file name
        private const val PREF_NAME = "sociaBattLogin"

        // All Shared Preferences Keys
        private const val KEY_IS_LOGGEDIN = "isLoggedIn"
        private const val KEY_STATUS = "userStatus"
        private const val KEY_ID = "userId"
        private const val KEY_UID = "userProfileId"
        private const val KEY_EMAIL = "userEmail"
        private const val KEY_USER_IMG = "userImg"
        private const val KEY_COUNTRY = "country"
        private const val KEY_OLD_USER_IMG = "oldUserImg"
        private const val KEY_OLD_USER_EDIT_PROFILE_IMG = "oldUserEditProfileImg"
        private const val KEY_FBID = "fbid"
        private const val KEY_GOOGLEID = "googleid"
        private const val KEY_DISCORDID = "discordid"
        private const val KEY_FULLNAME = "fullname"
        private const val KEY_FIRSTNAME = "firstname"
        private const val KEY_PASSWORD = "password"
        private const val KEY_PROFILEID = "profileUserId"
        private const val KEY_DARK_THEME = "keyDarkTheme"
        private const val KEY_USER_LANGUAGE = "userLanguage4"
    }

    init {
        pref = context.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE
        )
        // Created once for the object's lifetime. Each setter adds its key to this editor and then
        // saves it.
        editor = pref.edit()
    }
}
