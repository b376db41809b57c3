/*
 * Shows the membership block: a loading line while the status is null, otherwise one text listing
 * the library unlock state, the AI analysis flag and both tier expiries converted to local time.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

@Composable
fun ColumnScope.MembershipStatus(hd: HdStatusDto?) {
    Text("当前会员", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(6.dp))
    if (hd == null) {
        Text("加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        // Builds a single multi-line string so the block renders as one Text: the first line gives
        // the unlock state and each following line covers one membership tier.
        val lines = buildString {
            append(if (hd.isUnlocked) "图纸库已解锁" else "图纸库未解锁")
            if (hd.canUseAutoAnalyze) append(" · 含 AI 分析")
            // 空串当未开通处理
            val rawMember = hd.membershipExpiresAtUtc?.takeIf { it.isNotBlank() }
            // A null or blank expiry counts as not opened, so utcToLocal is only ever called with
            // non-blank text.
            if (rawMember == null) append("\n普通会员未开通") else append("\n普通会员至 ").append(NetworkFormatter.utcToLocal(rawMember))
            val rawPrem = hd.premiumExpiresAtUtc?.takeIf { it.isNotBlank() }
            if (rawPrem == null) append("\n高级会员未开通") else append("\n高级会员至 ").append(NetworkFormatter.utcToLocal(rawPrem))
        }
        Text(lines, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
