/*
 * Builds a row key from position, order and net name, so index 3, order 7 and net "A" give
 * "3-7-A".
 */
package cn.fennoren.jxkz.client.ui.board

import cn.fennoren.jxkz.client.data.ProbeListItemDto

internal class TimingRowKey : (Int, ProbeListItemDto) -> Any {
    override fun invoke(i: Int, row: ProbeListItemDto): Any = "$i-${row.order}-${row.netName}"
}
