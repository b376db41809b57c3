package cn.fennoren.jxkz.client.ui.shell

import android.util.Log

internal object AutoDownloadStatusLogger : (String) -> Unit {
    override fun invoke(status: String) {
        Log.i("JXKZ_APK_UPDATE", "autoDownload status=$status")
    }
}
