/*
 * Renders a section card that titles the upload reward activation code list, explains how codes
 * are earned and shows two status lines. It only reads the states it is given, so whoever writes
 * status and actionMsg controls what appears. The redeem and copy actions write actionMsg.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fennoren.jxkz.client.data.HdStatusDto

/**
 * Header card of the upload reward activation code list.
 */
@Composable
internal fun AssetsHeaderItem(
    hd: HdStatusDto?,
    status: MutableState<String>,
    actionMsg: MutableState<String>,
) {
    MeSectionCard {
        Text("上传奖励激活码", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        val toEarn =
            buildString {
                append("上传资料累计贡献达标后发放；兑换后普通会员 1 年。")
                // The earned count is added only when it is present and above zero. For example, 3
                // appends " 累计获得 3 枚。", while null or 0 leaves only the base sentence.
                hd?.uploadRewardCodesEarned?.takeIf { it > 0 }?.let { append(" 累计获得 ").append(it).append(" 枚。") }
            }
        Text(
            toEarn,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        MeStatusLine(status.value)
        MeStatusLine(actionMsg.value)
    }
}
