package site.syvitro.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

// Helpers for showing, copying and opening what a message holds.

private val marks = Regex("""\*\*(.+?)\*\*|`([^`]+)`""")
private val links = Regex("""https?://[^\s<>"]+[^\s<>".,;:!?)\]]""")

/**
 * Shows [text] with its http(s) links tappable through [onLink]. A model's reply ([model] true)
 * also has its **bold** and `code` marks rendered, the code in the code colour.
 */
fun bindMessage(view: TextView, text: String, model: Boolean, onLink: (String) -> Unit) {
    val out = SpannableStringBuilder()
    var at = 0
    if (model) for (m in marks.findAll(text)) {
        out.append(text, at, m.range.first)
        val start = out.length
        val bold = m.groups[1]
        out.append(bold?.value ?: m.groups[2]!!.value)
        if (bold != null) out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        else {
            out.setSpan(TypefaceSpan("monospace"), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(ForegroundColorSpan(view.context.getColor(R.color.code)), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        at = m.range.last + 1
    }
    out.append(text, at, text.length)
    for (m in links.findAll(out)) {
        out.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onLink(m.value)
            // The link keeps the text's own colour, underlined, so it reads on either bubble.
            override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = true }
        }, m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    view.text = out
    view.movementMethod = LinkMovementMethod.getInstance()
}

/** Asks before opening [url] in another app. */
fun confirmOpenLink(activity: Activity, url: String) {
    AlertDialog.Builder(activity)
        .setTitle("Open this link?")
        .setMessage(url)
        .setPositiveButton("Open") { _, _ ->
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/** Puts [text] on the clipboard and says so. */
fun copyMessage(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("message", text))
    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
}

/** The image in [bytes], or null when they don't decode. */
fun decodePhoto(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
