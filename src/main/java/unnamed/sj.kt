/*
 * The other arguments are ignored. Because the VIEW intent for the URL starts from the application
 * context, FLAG_ACTIVITY_NEW_TASK is required.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.webkit.DownloadListener
import com.dravevel.mvvmfoundation.base.BaseApplication

/** Hands a download of the page to the system. */
class sj : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        BaseApplication.app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
