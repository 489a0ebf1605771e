/*
 * Drives the web screen under Robolectric through its WebView clients, the JavaScript bridge and
 * the update dialog. Each test gets a freshly launched activity and a WebView whose history
 * already holds one entry. Helpers point the update manifest at a temporary file and poll the main
 * looper, because update checks run on a worker thread and report back through posted work.
 */
package com.dravevel.module_mine

import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.*
import android.widget.TextView
import com.dravevel.module_mine.activity.WebCommonActivityBzs
import com.dravevel.mvvmfoundation.base.BaseApplication
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import unnamed.oj
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebCommonActivityBzsTest {
    /**
     * JUnit creates a new instance per test, so every test starts from a newly set-up activity.
     */
    private val a = launch()
    private val h = a.binding.h
    /**
     * With one history entry, canGoBack is false. Tests push a second entry whenever a back action
     * should navigate instead of exiting.
     */
    private val web = shadowOf(h).apply { pushEntryToHistory("1") }

    private fun launch(): WebCommonActivityBzs {
        // Stand-in for the host's WebView provider: it parses a file chooser's result.
        val loader = WebViewFactory::class.java.classLoader
        // Each call treats argument 0 as a result code and argument 1 as an Intent. It returns the
        // intent's data as a one-element array only for RESULT_OK, and null otherwise.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == RESULT_OK }?.let { arrayOf(it) }
        }
        // Installed before the activity is built, so parsing a file chooser result reaches the
        // proxy above.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(WebCommonActivityBzs::class.java, intent).setup().get()
    }

    /**
     * Idles the main looper so posted toasts, LiveData values and dialogs get delivered. It
     * retries up to 50 times, 100 ms apart (about five seconds), and returns null if find never
     * yields a value.
     */
    private fun <T> await(find: () -> T?): T? {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun serve(json: String) {
        // A file URI works because checkUpdate reads the manifest with URL.readText, which opens
        // file URLs as well as http ones.
        BaseApplication.app.UPDATE_URL = File.createTempFile("version", ".json").apply { writeText(json) }.toURI().toString()
    }

    /**
     * Requiring version_sure tells the update dialog apart from the loading dialog. The !! fails
     * the test on timeout.
     */
    private fun updateDialog() = await { ShadowDialog.getLatestDialog().takeIf { it.isShowing && it.findViewById<View>(R.id.version_sure) != null } }!!

    /** The README's start. */
    @Test
    fun start() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(h.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, h.settings.mixedContentMode)
        assertEquals(BaseApplication.app.WEB_URL, web.lastLoadedUrl)
        // A page finish triggers the update check against the URL from resources, so dialog stays
        // null if no version dialog shows within the wait.
        web.webViewClient.onPageFinished(h, "")
        val dialog = await { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.version_content) }
        println("loadUrl: ${web.lastLoadedUrl}\ntitle: ${a.binding.g.text}\ndialog: ${dialog?.text}")
    }

    @Test
    fun pageFinished() {
        val loading = ShadowDialog.getLatestDialog()
        web.webViewClient.onPageFinished(h, "")
        assertFalse(loading.isShowing)
        // With a single history entry the back container stays hidden. After a second entry is
        // pushed, the next page finish shows it.
        assertEquals(View.GONE, a.binding.f.visibility)
        web.pushEntryToHistory("2")
        web.webViewClient.onPageFinished(h, "")
        assertEquals(View.VISIBLE, a.binding.f.visibility)
        web.webChromeClient.onReceivedTitle(h, "Title")
        assertEquals("Title", a.binding.g.text)
    }

    @Test
    fun back() {
        web.pushEntryToHistory("2")
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        web.pushEntryToHistory("2")
        a.binding.e.performClick()
        web.pushEntryToHistory("2")
        a.onBackPressed()
        // The back key, the back icon and onBackPressed each call goBack once, three calls in all.
        // A second entry is pushed before each so that canGoBack holds.
        assertEquals(3, web.goBackInvocations)
        // With no history to go back to, the first press only shows the exit toast and the second
        // finishes the activity.
        a.onBackPressed()
        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun upload() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val picked = mutableListOf<Array<Uri>?>()
        repeat(2) { assertTrue(web.webChromeClient.onShowFileChooser(h, { picked += it }, params)) }
        // The second chooser request hands null to the first callback, leaving only one pending.
        // Both calls report the chooser as handled.
        assertEquals(listOf(null), picked)
        val started = shadowOf(a).nextStartedActivityForResult
        // The proxy parses RESULT_OK with data Uri.EMPTY into arrayOf(Uri.EMPTY), which reaches
        // the second callback.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, Intent().setData(Uri.EMPTY))
        assertArrayEquals(arrayOf(Uri.EMPTY), picked[1])
    }

    @Test
    fun download() {
        web.downloadListener.onDownloadStart("a.apk", "", "", "", 1)
        // The intent is started from the application, so it is read from the application's shadow,
        // not the activity's.
        val started = shadowOf(a.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("a.apk", started.dataString)
    }

    @Test
    fun bridge() {
        val bridge = web.getJavascriptInterface("android") as oj
        bridge.copy("copied")
        assertEquals("copied", a.manager!!.primaryClip!!.getItemAt(0).text)
        // Version 1 is not newer than the installed build, so the bridge-triggered check ends in
        // the up-to-date toast.
        serve("""{"versionCode":1}""")
        bridge.checkUpdate()
        assertEquals("已是最新版本", await { ShadowToast.getTextOfLatestToast() })
        // URLs under WEB_URL stay in the WebView, while others leave through an external VIEW
        // intent.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(h, BaseApplication.app.WEB_URL + "a"))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(h, "http://other/"))
        assertEquals("http://other/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun update() {
        // Without a mustUpdate key, optBoolean gives false, so the dialog shows the notes and a
        // cancel button.
        serve("""{"versionCode":2,"appUpdateInfo":"notes","downPath":"d"}""")
        web.webViewClient.onPageFinished(h, "")
        var dialog = updateDialog()
        assertEquals("发现新版本v2，建议更新", dialog.findViewById<TextView>(R.id.version_content).text)
        assertEquals("notes", dialog.findViewById<TextView>(R.id.version_content_logo).text)
        dialog.findViewById<View>(R.id.version_cancel).performClick()
        assertFalse(dialog.isShowing)
        serve("""{"versionCode":2,"downPath":"http://localhost/a.apk","mustUpdate":true}""")
        // checkUpdate alone, with no page finish, brings the dialog back through updateLiveData.
        a.viewModel.checkUpdate()
        dialog = updateDialog()
        for (id in listOf(R.id.version_content_logo, R.id.version_cancel, R.id.v_version_line)) {
            assertEquals(View.GONE, dialog.findViewById<View>(id).visibility)
        }
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.version_sure).performClick()
        val request = shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("http://localhost/a.apk", shadowOf(request).uri.toString())
        // isMustUpdate is true, so confirming enqueues the download but leaves the dialog showing.
        assertTrue(dialog.isShowing)
    }
}
