package cn.fennoren.jxkz.client.debug

import android.util.Log
import cn.fennoren.jxkz.client.BuildConfig

/** Diagnostic trace lines; cheap and never throws (OkHttp threads call it too). */
object AgentDebugLog {
    private const val TAG = "JXKZ_AGENT"

    fun log(
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        runId: String = "",
        sessionId: String = "",
        planPhaseId: String = "",
    ) {
        runCatching {
            val line = "$runId|$sessionId|$planPhaseId|$hypothesisId|$location|$message|$data"
            if (BuildConfig.DEBUG) Log.d(TAG, line) else Log.v(TAG, line)
        }
    }
}
