/*
 * Volley HTTP stack that sends every request with headers built from the stored session. These are
 * Basic credentials made from the lowercased local part of the email and the password, plus the
 * app token, user uid and user id.
 */
package com.alrafen.sociabatt.utilities

import android.util.Base64
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.toolbox.HttpResponse
import com.android.volley.toolbox.HurlStack
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import java.io.IOException

class CustomUrlStack : HurlStack(){

    override fun executeRequest(request: Request<*>?, additionalHeaders: MutableMap<String, String>): HttpResponse? {
        val headerMap = HashMap<String, String>()
        val manager : SessionManager = SessionManager(AppController.context!!)
        // For example, a stored email "Abc@def" gives "abc". An empty email gives an empty name,
        // so the credentials become ":" followed by the password.
        val email = if (manager.userEmail != ""){
            manager.userEmail.substring(0,manager.userEmail.lastIndexOf("@")).lowercase()
        } else {
            ""
        }
        val password = manager.password
        var credentials = "$email:$password"
        // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot contain.
        headerMap["Authorization"] = "Basic " + Base64.encodeToString(credentials.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        headerMap["token"] = AppConfig.APP_TOKEN
        headerMap["userid"] = manager.userUid!!
        headerMap["id"] = manager.userId.toString()
        // The passed additionalHeaders are replaced by headerMap. IO and auth failures are passed
        // on to the caller.
        return try {
            super.executeRequest(request, headerMap)
        } catch (e: IOException) {
            throw e
        } catch (e: AuthFailureError) {
            throw e
        }
    }
}
