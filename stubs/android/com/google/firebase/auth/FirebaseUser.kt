// Stand-in for the Firebase Authentication user (the client is not served here): one account of the
// in-memory FirebaseAuth stand-in. reauthenticate() fails for a wrong e-mail password; updatePassword() and
// delete() change the in-memory account.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    val displayName: String?,
    internal val providerId: String,
    internal var password: String?
) {

    fun reauthenticate(credential: AuthCredential): Task<Void> =
        if (auth.checkPassword(this, credential)) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."))

    fun updatePassword(password: String): Task<Void> {
        synchronized(auth) { this.password = password }
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }
}
