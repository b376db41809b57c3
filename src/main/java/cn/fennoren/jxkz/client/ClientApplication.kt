package cn.fennoren.jxkz.client

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import cn.fennoren.jxkz.client.data.AppContainer
import kotlinx.coroutines.runBlocking

/** The Application: owns the one AppContainer and restores the session before the first screen. */
class ClientApplication : Application() {
    companion object {
        /** The channel that UnreadNotifyPoller posts on. */
        const val UNREAD_CHANNEL_ID = "unread_notifications"

        lateinit var instance: ClientApplication
            private set
    }

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        container = AppContainer(this)
        runBlocking { container.sessionStore.restore() }
        container.unreadNotifyPoller.refreshNow()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(UNREAD_CHANNEL_ID, "未读通知", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }
}
