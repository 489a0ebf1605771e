/*
 * The @JavascriptInterface annotations make these methods callable from page script. copy does
 * nothing when the activity's manager is null. checkUpdate only posts true on the undataVerson
 * LiveEventBus channel.
 */
package unnamed

import android.content.ClipData
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dravevel.module_mine.activity.WebCommonActivityBzs
import com.jeremyliao.liveeventbus.LiveEventBus

/** The `android` object that the H5 page calls. */
class oj(private val activity: WebCommonActivityBzs, webView: WebView) {
    @JavascriptInterface
    fun copy(text: String) {
        activity.manager?.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    @JavascriptInterface
    fun checkUpdate() {
        LiveEventBus.get("undataVerson", Boolean::class.java).post(true)
    }
}
