/*
 * Keeps the logged-in user's profile in a local SQLite table. onCreate builds the single user
 * table, and onUpgrade drops and rebuilds it whenever the schema version rises. addUser inserts a
 * row, getUserDetails reads the first row back into a string map, and deleteUsers empties the
 * table. Each data method opens its own database handle and closes it before returning, so calls
 * share no connection.
 */
package com.alrafen.sociabatt.utilities

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SQLiteHandler(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME, null,
    DATABASE_VERSION
) {

    override fun onCreate(db: SQLiteDatabase) {
        // Column order matters because getUserDetails reads by position: id is index 0, username
        // 1, and so on up to fullname at 6. Inserting a column in the middle shifts every later
        // index there.
        val CREATE_LOGIN_TABLE = ("CREATE TABLE " + TABLE_USER + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_EMAIL + " TEXT UNIQUE," + KEY_UID + " TEXT,"
                + KEY_CREATED_AT + " TEXT, "
                + KEY_PK_USER_ID + " INTEGER, "
                + KEY_FULLNAME + " TEXT " +")")
        db.execSQL(CREATE_LOGIN_TABLE)
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // Any version change discards all stored rows, so the cached user is gone until addUser
        // runs again.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_USER")

        onCreate(db)
    }

    fun addUser(
        username: String?, email: String?, uid: String?, creation_date: String?, pk_user_id: Int, fullname: String?
    ) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, username)
        values.put(KEY_EMAIL, email)
        values.put(KEY_UID, uid)
        values.put(KEY_CREATED_AT, creation_date)
        values.put(KEY_PK_USER_ID, pk_user_id)
        values.put(KEY_FULLNAME, fullname)
        // email is UNIQUE, and SQLiteDatabase.insert reports a constraint failure by returning -1
        // instead of throwing. A second user with the same email therefore leaves the existing row
        // as it was.
        db.insert(TABLE_USER, null, values)
        db.close()
    }

    val userDetails: HashMap<String, String>
        @JvmName("userDetailsValue")
        get() = getUserDetails()

    fun getUserDetails(): HashMap<String, String> {
        val user = HashMap<String, String>()
        val selectQuery = "SELECT  * FROM $TABLE_USER"

        val db = this.readableDatabase
        val cursor = db.rawQuery(selectQuery, null)

        cursor.moveToFirst()
        // Only the first row is read, and an empty table yields an empty map. pk_user_id is stored
        // as INTEGER but comes back through getString, so 42 is returned as "42".
        if (cursor.count > 0) {
            user["username"] = cursor.getString(1)
            user["email"] = cursor.getString(2)
            user["uid"] = cursor.getString(3)
            user["creation_date"] = cursor.getString(4)
            user["pk_user_id"] = cursor.getString(5)
            user["fullname"] = cursor.getString(6)
        }
        cursor.close()
        db.close()

        return user
    }

    fun deleteUsers() {
        val db = this.writableDatabase

        // A null where-clause removes every row in the table.
        db.delete(TABLE_USER, null, null)
        db.close()
    }

    companion object {
        private val TAG = SQLiteHandler::class.java.simpleName

        // All Static variables
        private const val DATABASE_VERSION = 9

        // Database Name
        private const val DATABASE_NAME = "sociabattbackend"

        // Login table name
        private const val TABLE_USER = "user"

        // Login Table Columns names
        private const val KEY_ID = "id"
        private const val KEY_NAME = "username"
        private const val KEY_EMAIL = "email"
        private const val KEY_UID = "uid"
        private const val KEY_CREATED_AT = "creation_date"
        private const val KEY_PK_USER_ID = "pk_user_id"
        private const val KEY_FULLNAME = "fullname"
    }
}
