// Stand-in for the Firebase Performance network wrapper, which no registry serves here: it measures nothing
// and hands on the plain URL connection and stream.
package com.google.firebase.perf.network

import java.io.InputStream
import java.net.URL

object FirebasePerfUrlConnection {

    @JvmStatic
    fun instrument(connection: Any): Any = connection

    @JvmStatic
    fun openStream(url: URL): InputStream = url.openStream()
}
