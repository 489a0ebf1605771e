/*
 * Holds one update check's result: new version code, release notes and download URL.
 */
package com.dravevel.library_common.pojo.vo

data class UpdateInfo(val versionCode: Int, val appUpdateInfo: String?, val downPath: String)
