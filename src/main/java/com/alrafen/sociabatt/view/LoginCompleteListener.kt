/*
 * Logs the outcome of a sign-in task at debug level under the "LoginActivity" tag, appending the
 * task's exception text in both branches.
 */
package com.alrafen.sociabatt.view

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

internal object LoginCompleteListener : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            Log.d("LoginActivity", "SuccessfullyLoggedIn" + task.getException())
        }else{
            // In this branch getException carries the failure cause, and string concatenation
            // appends its text.
            Log.d("LoginActivity", "LogInfailed" + task.getException())
        }

    }
}
