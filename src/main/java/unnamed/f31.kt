/*
 * Writes error-level messages to logcat under the tag H5.
 */
package unnamed

import android.util.Log

/** Log. */
object f31 {
    fun e(msg: String) {
        Log.e("H5", msg)
    }
}
