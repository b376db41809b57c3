package cn.fennoren.jxkz.client.ui.me

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Stand-in for the payment apps' SDKs (a billing service): hands an order's pay content to the payment app with plain Android intents (no payment SDK).
 * Content that is already a link opens as it is. Each returns false when no app takes the intent.
 */
object MembershipPayLauncher {
    fun launchAlipay(context: Context, payContent: String): Boolean =
        open(context, payContent.takeIf { it.contains("://") } ?: ("alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(payContent)))

    fun launchWechatOpen(context: Context, payContent: String): Boolean =
        open(context, payContent.takeIf { it.contains("://") } ?: "weixin://")

    fun openExternalUrl(context: Context, url: String): Boolean = open(context, url)

    private fun open(context: Context, uri: String): Boolean =
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
}
