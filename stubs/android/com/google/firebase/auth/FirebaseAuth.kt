// Stand-in for the Firebase Authentication client, which no registry serves here: it keeps the signed-in user
// and the e-mail accounts made through it in memory and answers every call with an already completed Task.
// Creating an account whose e-mail is taken, or signing in to an account made here with a wrong password, fails;
// an e-mail not known here (made on an earlier run) is accepted and remembered with the password given.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseAuth private constructor() {

    private val accounts = HashMap<String, FirebaseUser>()

    @get:JvmName("currentUserValue")
    var currentUser: FirebaseUser? = null
        private set

    fun getCurrentUser(): FirebaseUser? = currentUser

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email.lowercase())) {
            return Tasks.forException(FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."))
        }
        val user = FirebaseUser(this, newUid(), email, null, "password", password)
        accounts[email.lowercase()] = user
        return signedIn(user)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val known = accounts[email.lowercase()]
        if (known == null) {
            val user = FirebaseUser(this, newUid(), email, null, "password", password)
            accounts[email.lowercase()] = user
            return signedIn(user)
        }
        if (known.password != password) {
            return Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."))
        }
        return signedIn(known)
    }

    /** Google and Facebook credentials always succeed; the same token gives the same user. */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.provider == EmailAuthProvider.PROVIDER_ID) {
            return signInWithEmailAndPassword(credential.email!!, credential.secret!!)
        }
        val key = credential.provider + ":" + credential.secret
        val user = accounts.getOrPut(key) { FirebaseUser(this, newUid(), null, null, credential.provider, null) }
        return signedIn(user)
    }

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(object : AuthResult {
            override val user: FirebaseUser? = user
        })
    }

    @Synchronized
    internal fun checkPassword(user: FirebaseUser, credential: AuthCredential): Boolean =
        credential.provider != EmailAuthProvider.PROVIDER_ID ||
            (credential.email.equals(user.email, ignoreCase = true) && credential.secret == user.password)

    @Synchronized
    internal fun remove(user: FirebaseUser) {
        accounts.values.removeAll { it === user }
        if (currentUser === user) currentUser = null
    }

    private fun newUid(): String = buildString {
        repeat(28) { append(UID_CHARS[random.nextInt(UID_CHARS.length)]) }
    }

    companion object {
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { instance = it }

        /** Test hook: forgets every account and the signed-in user. */
        @JvmStatic
        @Synchronized
        fun resetForTesting() {
            instance = null
        }
    }
}
