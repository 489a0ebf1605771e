/*
 * Checks a JSON update manifest against the installed version and starts the chosen download.
 * checkUpdate reads the manifest on a worker thread, records the mustUpdate flag on the
 * application and posts an UpdateInfo to updateLiveData. A dialog built from that info later calls
 * checkUpdatePermission, which reads the same flag to decide whether it may close.
 */
package com.dravevel.module_mine.viewmodel

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dravevel.library_common.pojo.vo.UpdateInfo
import com.dravevel.mvvmfoundation.base.BaseApplication
import org.json.JSONObject
import unnamed.f31
import java.net.URL
import kotlin.concurrent.thread

class WebCommonModel(application: Application) : AndroidViewModel(application) {
    val updateLiveData = MutableLiveData<UpdateInfo>()

    /**
     * With showToast false, an up-to-date result is silent.
     */
    fun checkUpdate(showToast: Boolean = false) {
        val app = BaseApplication.app
        thread {
            try {
                // This is a blocking network read, hence the worker thread. Any I/O error, JSON
                // error or missing required key lands in the catch and is only logged.
                val json = JSONObject(URL(app.UPDATE_URL).readText())
                val versionCode = json.getInt("versionCode")
                // For example, manifest versionCode 2 against an installed 1 posts UpdateInfo(2,
                // notes, downPath). An equal or lower code only toasts, and only when showToast is
                // set.
                if (versionCode > app.packageManager.getPackageInfo(app.packageName, 0).versionCode) {
                    app.isMustUpdate = json.optBoolean("mustUpdate")
                    // optString yields an empty string when appUpdateInfo is absent, and getString
                    // throws when downPath is absent.
                    updateLiveData.postValue(UpdateInfo(versionCode, json.optString("appUpdateInfo"), json.getString("downPath")))
                } else if (showToast) {
                    // Toasts must run on the main thread, so the toast is posted to the main
                    // looper from the worker.
                    Handler(Looper.getMainLooper()).post { Toast.makeText(app, "已是最新版本", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                f31.e("checkUpdate $e")
            }
        }
    }

    fun checkUpdatePermission(activity: Activity, downPath: String, dialog: Dialog) {
        // Below Android 10, writing to the public Downloads folder needs the storage permission.
        // Without it, this requests the permission with code 1 and returns without downloading, so
        // the call must be repeated after a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), 1)
            return
        }
        val uri = Uri.parse(downPath)
        activity.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(uri)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment))
        if (!BaseApplication.app.isMustUpdate) dialog.dismiss()
    }
}
