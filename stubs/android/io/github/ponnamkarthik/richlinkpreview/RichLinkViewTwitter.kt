// Replacement for the Twitter-style link preview card of the rich link preview library, which no registry
// serves here: a small working view. setLink() fetches the page on a background thread, reads its <title> and
// og:title / og:description / og:image (or description) meta tags, then on the main thread shows title,
// description and the downloaded image and calls the listener. A tap on the card opens the link.
package io.github.ponnamkarthik.richlinkpreview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Builds its card in code (image, bold two-line title, three-line description) and loads previews
 * on a plain thread. currentLink is the shared state: setLink() sets it, and both posted results
 * and the click handler read it, so only the latest link's answer reaches the views. Pages and
 * images are read up to the 1 MiB cap, with 10-second timeouts.
 */
class RichLinkViewTwitter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context)
    private val titleView = TextView(context)
    private val descriptionView = TextView(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The link being shown; a late answer for an earlier link (recycled rows) is dropped. */
    @Volatile
    private var currentLink: String? = null

    init {
        orientation = VERTICAL
        val pad = dp(8)
        background = GradientDrawable().apply {
            setStroke(dp(1), Color.LTGRAY)
            cornerRadius = dp(8).toFloat()
        }
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.adjustViewBounds = true
        imageView.visibility = View.GONE
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, dp(150)))
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.setPadding(pad, pad, pad, 0)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        descriptionView.maxLines = 3
        descriptionView.ellipsize = TextUtils.TruncateAt.END
        descriptionView.setPadding(pad, dp(2), pad, pad)
        addView(descriptionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener {
            val link = currentLink ?: return@setOnClickListener
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // No browser to open the link with.
            }
        }
    }

    fun setLink(url: String?, viewListener: ViewListener) {
        currentLink = url
        titleView.text = ""
        descriptionView.text = ""
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        if (url == null) {
            mainHandler.post { viewListener.onError(IllegalArgumentException("No link")) }
            return
        }
        Thread {
            try {
                val page = fetchText(url)
                val meta = readMeta(page)
                val title = meta["og:title"] ?: TITLE.find(page)?.groupValues?.get(1)?.let { unescape(it) }
                val description = meta["og:description"] ?: meta["description"]
                val image = meta["og:image"]?.let { fetchBitmap(URL(URL(url), it).toString()) }
                mainHandler.post {
                    if (currentLink != url) return@post
                    titleView.text = title ?: url
                    descriptionView.text = description ?: ""
                    if (image != null) {
                        imageView.setImageBitmap(image)
                        imageView.visibility = View.VISIBLE
                    }
                    viewListener.onSuccess(true)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (currentLink == url) viewListener.onError(e)
                }
            }
        }.start()
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.instanceFollowRedirects = true
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            throw java.io.IOException("HTTP ${connection.responseCode} for $url")
        }
        return connection
    }

    private fun fetchText(url: String): String {
        val connection = open(url)
        try {
            val charset = CHARSET.find(connection.contentType ?: "")?.groupValues?.get(1)
                ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
            return String(readLimited(connection.inputStream), charset)
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchBitmap(url: String): Bitmap? = try {
        val connection = open(url)
        try {
            val bytes = readLimited(connection.inputStream)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    private fun readLimited(input: InputStream): ByteArray = input.use {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (out.size() < MAX_BYTES) {
            val n = it.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        out.toByteArray()
    }

    /** property/name -> content of every <meta> tag of the page. */
    private fun readMeta(page: String): Map<String, String> {
        val result = HashMap<String, String>()
        for (tag in META.findAll(page)) {
            val attributes = HashMap<String, String>()
            for (attribute in ATTRIBUTE.findAll(tag.groupValues[1])) {
                val value = attribute.groups[3]?.value ?: attribute.groups[4]?.value ?: attribute.groups[5]?.value ?: ""
                attributes[attribute.groupValues[1].lowercase()] = value
            }
            val key = (attributes["property"] ?: attributes["name"])?.lowercase() ?: continue
            val content = attributes["content"] ?: continue
            if (key !in result) result[key] = unescape(content)
        }
        return result
    }

    @Suppress("DEPRECATION")
    private fun unescape(text: String): String = Html.fromHtml(text).toString().trim()

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val TIMEOUT_MS = 10000
        const val MAX_BYTES = 1024 * 1024
        val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val META = Regex("<meta\\s([^>]*)>", RegexOption.IGNORE_CASE)
        val ATTRIBUTE = Regex("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
        val CHARSET = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE)
    }
}
