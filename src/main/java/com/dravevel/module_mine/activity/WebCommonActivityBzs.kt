/*
 * Hosts one remote web app inside the activity and ties its navigation to the back key and an
 * in-app update prompt. initView shows a loading dialog and configures binding.h before loading
 * BaseApplication.app.WEB_URL. The first finished page hides that dialog and starts
 * viewModel.checkUpdate(), and any updateLiveData result then opens showUpdateDialog. File-chooser
 * requests from the page are parked in uploadMessage or mUploadMessage and answered later in
 * onActivityResult by request code. Links to other hosts go to outside apps.
 */
package com.dravevel.module_mine.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.lifecycle.Observer

import com.dravevel.library_common.pojo.vo.UpdateInfo
import com.dravevel.module_mine.R
import com.dravevel.module_mine.viewmodel.WebCommonModel
import com.dravevel.mvvmfoundation.base.BaseApplication
import com.jeremyliao.liveeventbus.LiveEventBus

import unnamed.bj
import unnamed.f31
import unnamed.hi
import unnamed.i4
import unnamed.oj
import unnamed.sj

/**
 * 通用的H5页面
 */
@i4(path = "/Web/WebBzs")
class WebCommonActivityBzs : Hilt_WebCommonActivityBzs<WebCommonModel, bj>() {
    private var dialog: AlertDialog? = null
    override fun initContentView(savedInstanceState: Bundle?): Int {
        return R.layout.activity_webview_common
    }

    override fun initVariableId(): Int {
        return hi.b
    }

    override fun initViewModel(): WebCommonModel {
        val model: WebCommonModel by viewModels()
        return model
    }

    /**
     * 记录用户首次点击返回键的时间
     */
    var firstBackClickTime: Long = 0
    /**
     * Reached when binding.h has no history, or for back events that onKeyDown does not consume.
     * Exit needs two presses within 2000 ms. firstBackClickTime starts at 0, so the first press
     * always shows the toast; a second press 1500 ms later passes to super.
     */
    override fun onBackPressed() {
        if(binding.h.canGoBack()){
            binding.h.goBack()
        }else {
            if (System.currentTimeMillis() - firstBackClickTime > 2000) {
                Toast.makeText(this, "再按一次退出APP", Toast.LENGTH_SHORT).show()
                firstBackClickTime = System.currentTimeMillis()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * web页面返回事件监听
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes the hardware back key only while history exists, so onBackPressed only handles
        // the case with no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && binding.h.canGoBack()) {
            if(binding.h.canGoBack()){
                binding.h.goBack()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null //5.0+ 上传文件
    /**
     * showLoadingDialog runs before initWebView so the dialog is already up when the first page
     * starts. It is dismissed in the first onPageFinished.
     */
    override fun initView() {
        super.initView()
        manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        showLoadingDialog()
        initWebView()
        // Every post on this key re-runs the update check with true, whatever Boolean is posted,
        // unlike the no-argument call after the first page load. The observer is bound to this
        // activity's lifecycle.
        LiveEventBus.get("undataVerson",Boolean::class.java).observe(this, {
            viewModel.checkUpdate(true)
        })

    }



    override fun initData() {
        super.initData()
        // Goes back in binding.h history when possible and does nothing otherwise.
        binding.e.setOnClickListener {
            if (binding.h.canGoBack()) {
                binding.h.goBack()
            }
        }
    }



    override fun initViewObservable() {
        super.initViewObservable()
        // Each emission replaces any open update dialog, because showUpdateDialog dismisses the
        // previous one first.
        viewModel.updateLiveData.observe(this, Observer {
            showUpdateDialog(it)
        })
    }

    /**
     * Set to false after the first onPageFinished, so later page loads and in-page navigations
     * neither re-check for updates nor touch the loading dialog again.
     */
    var onlyOne=true
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView() {//初始化
        binding.h.requestFocus()
        // Together with LOAD_NO_CACHE below, every page is fetched from the network rather than
        // from cache.
        binding.h.clearCache(true)
        binding.h.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            binding.h.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            binding.h.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // Infix and binds tighter than !=, so this tests flags and FLAG_DEBUGGABLE against 0.
        // Remote debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        val websetting = binding.h.settings
        websetting.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        websetting.useWideViewPort = true
        websetting.loadWithOverviewMode = true
        websetting.supportMultipleWindows()
        websetting.allowContentAccess = true
        // File access is allowed, but the next two settings stop pages loaded from file URLs from
        // reading other files or other origins.
        websetting.allowFileAccess = true
        websetting.allowFileAccessFromFileURLs = false
        websetting.allowUniversalAccessFromFileURLs = false
        websetting.cacheMode = WebSettings.LOAD_NO_CACHE
        websetting.displayZoomControls = true
        websetting.javaScriptCanOpenWindowsAutomatically = true
        websetting.javaScriptEnabled = true
        websetting.setSupportZoom(true)
        websetting.builtInZoomControls = true
        websetting.loadsImagesAutomatically = true
        websetting.defaultTextEncodingName = "utf-8"
        websetting.savePassword = false
        websetting.saveFormData = false
        //向H5页面植入对象
        binding.h.addJavascriptInterface(oj(this, binding.h), "android")
        // The interface above is registered before loadUrl at the end of this method, so the first
        // page already sees the "android" object.
        websetting.domStorageEnabled = true
        binding.h.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // 网页加载完毕
                if (onlyOne) {
                    viewModel.checkUpdate()
                    dismissLoadingDialog()
                    onlyOne = false
                }
                // Recomputed after every page, so binding.f is shown only while there is history
                // to go back to.
                if (binding.h.canGoBack()) {
                    binding.f.visibility = View.VISIBLE
                } else {
                    binding.f.visibility = View.GONE
                }
                super.onPageFinished(view, url)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Every certificate error is cancelled, so such a page never loads and only the
                // error is logged.
                handler!!.cancel()
                f31.e("onReceivedSslError$error")
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                f31.e("onReceivedError$errorResponse")

            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Same host as WEB_URL keeps loading inside binding.h through super. Any other
                // host is handed to an ACTION_VIEW intent, and true stops binding.h from loading
                // it. runCatching swallows a missing handler app.
                if (Uri.parse(url).host == Uri.parse(BaseApplication.app.WEB_URL).host) return super.shouldOverrideUrlLoading(view, url)
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                f31.e("onReceivedError$error")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Makes binding.h visible only while it has no history, which is the first page of
                // the session.
                if (view != null && !view.canGoBack()) {
                    binding.h.visibility = View.VISIBLE
                }
                super.onPageStarted(view, url, favicon)
                f31.e("onPageStarted$url")
            }
        }
        binding.h.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                binding.g.text = title
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // A callback still pending from an earlier request is answered with null first, so
                // each callback WebView hands out is answered once.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // The callback is cleared before returning false, so onActivityResult cannot
                    // answer a request WebView already treats as unhandled.
                    uploadMessage = null
                    Toast.makeText(baseContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                    return false
                }

            }

            // 旧版WebView的文件选择回调
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                // Not an override of this class. It accepts only images, and its callback is
                // answered in the pre-Lollipop branch of onActivityResult under
                // FILECHOOSER_RESULTCODE.
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)

            }
        }
        binding.h.setDownloadListener(sj())
        binding.h.loadUrl(BaseApplication.app.WEB_URL)
        f31.e("loadUrl==" + BaseApplication.app.WEB_URL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The branch is chosen by SDK level, not by which callback is set. On 5.0+ only
        // REQUEST_SELECT_FILE results reach uploadMessage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE) return
            val uploadMessage = this.uploadMessage ?: return
            // parseResult turns a cancelled or empty result into null. The callback is cleared
            // afterwards, so a repeated result is ignored.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            this.uploadMessage = null
        } else {
            if (requestCode != FILECHOOSER_RESULTCODE) return else if (null == mUploadMessage) {
                return
            }
            // A cancelled pick or missing data still answers the callback, with null, so the page
            // is not left waiting.
            val result = if (data == null || resultCode != RESULT_OK) null else data.data
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        }
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        // Dismissing the previous dialog keeps repeated update results from stacking dialogs.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this, R.style.LightDialog).create()
        // show() comes before setContentView, because AlertDialog installs its own layout when
        // first shown and would replace content set earlier.
        dialog!!.show()
        val window = dialog!!.window!!
        window.setContentView(R.layout.include_version_window)

        val mTitleTextView = window.findViewById<TextView>(R.id.version_content)
        // For versionCode 12 this reads 发现新版本v12，建议更新.
        mTitleTextView.text = "发现新版本v" + info.versionCode + "，建议更新"

        val mTitleTextViewLogo = window.findViewById<TextView>(R.id.version_content_logo)
        if (info.appUpdateInfo.isNullOrEmpty()) {
            mTitleTextViewLogo.visibility = View.GONE
        } else {
            mTitleTextViewLogo.text = info.appUpdateInfo
        }

        val btnCancel = window.findViewById<TextView>(R.id.version_cancel)
        val btnOK = window.findViewById<TextView>(R.id.version_sure)
        val mbtnLine = window.findViewById<View>(R.id.v_version_line)
        // A forced update removes the cancel button and its divider and blocks both back and
        // outside-touch dismissal. The only way out is the confirm button.
        if(BaseApplication.app.isMustUpdate){
            btnCancel.visibility=View.GONE
            mbtnLine.visibility=View.GONE
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setCancelable(false)
        }else{
            btnCancel.visibility=View.VISIBLE
            mbtnLine.visibility=View.VISIBLE
        }
        btnCancel.setOnClickListener {
            dialog?.dismiss()
        }
        btnOK.setOnClickListener {
            // The dialog is passed on so the view model can act on it after the permission check.
            viewModel.checkUpdatePermission(this,info.downPath,dialog!!)
        }
    }

    override fun onDestroy() {
        // Dismissed before super so the dialog window is not left attached to a destroyed
        // activity.
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Assigned from the clipboard system service in initView and null before that.
     */
    var manager: ClipboardManager? = null
    private var strMacAddress = ""

    companion object {
        /**
         * Request codes tell the two chooser paths apart: 2 for the openFileChooser path, 100 for
         * onShowFileChooser.
         */
        const val FILECHOOSER_RESULTCODE = 2
        const val REQUEST_SELECT_FILE = 100
    }

}
