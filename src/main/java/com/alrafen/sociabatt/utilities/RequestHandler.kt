package com.alrafen.sociabatt.utilities

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Plain form POST outside Volley, for image uploads. It blocks, so callers run it off the main
 * thread (inside an AsyncTask).
 */
class RequestHandler {

    /**
     * Sends data form-urlencoded (a null value as empty) and returns the response body, or "" when
     * the server does not answer 200 or the connection fails.
     */
    fun sendPostRequest(requestURL: String, postDataParams: HashMap<String, String?>): String {
        val response = StringBuilder()
        var connection: HttpURLConnection? = null
        try {
            connection = URL(requestURL).openConnection() as HttpURLConnection
            connection.readTimeout = 50000
            connection.connectTimeout = 50000
            connection.requestMethod = "POST"
            connection.doInput = true
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")

            val writer = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
            writer.write(getPostDataString(postDataParams))
            writer.flush()
            writer.close()

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                var line = reader.readLine()
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
                reader.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }
        return response.toString()
    }

    private fun getPostDataString(params: HashMap<String, String?>): String {
        val result = StringBuilder()
        for ((key, value) in params) {
            if (result.isNotEmpty()) {
                result.append("&")
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value ?: "", "UTF-8"))
        }
        return result.toString()
    }
}
