package cn.fennoren.jxkz.client.ui.shell

import android.util.Log
import cn.fennoren.jxkz.client.data.AndroidApkUpdater

internal object AutoDownloadStatusLogger : (String) -> Unit {
    override fun invoke(status: String) {
        Log.i(AndroidApkUpdater.LOG_TAG, "autoDownload status=$status")
    }
}
