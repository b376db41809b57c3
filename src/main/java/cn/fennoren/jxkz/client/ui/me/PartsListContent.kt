/*
 * Fills a lazy list with one entry per part: a title line, a summary line and a row of action
 * buttons. All editing-form, mode, status, busy, library and team states come in from outside and
 * are passed unchanged to the per-row action objects. Each action therefore reads and writes the
 * same state as the rest of the screen. While busy is true, every button is disabled, so only one
 * action can be started at a time.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every field is a shared holder or a dependency forwarded to the row
 * actions.
 */
internal class PartsListContent(
    private val parts: MutableState<List<UserPartDto>>,
    private val editingId: MutableState<String?>,
    private val partNumber: MutableState<String>,
    private val categoryIndex: MutableIntState,
    private val packageName: MutableState<String>,
    private val quantityText: MutableState<String>,
    private val minStockText: MutableState<String>,
    private val shelf: MutableState<String>,
    private val brand: MutableState<String>,
    private val unit: MutableState<String>,
    private val silkText: MutableState<String>,
    private val notes: MutableState<String>,
    private val mode: MutableState<PartsMode>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val lib: MutableState<PartsLib>,
    private val selectedTeam: MutableState<InventoryTeamDto?>,
    private val teams: MutableState<List<InventoryTeamDto>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reads the list once so that the count, the key lambda and the item lambda all index the
        // same list during this call.
        val list = parts.value
        // Keys come from the part rather than the position, so rows keep their identity when the
        // list is reordered or filtered.
        lazyColumn.items(
            count = list.size,
            key = { i -> PartKeySelector(list[i]) },
        ) { i ->
            val p = list[i]
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) {
                // Missing part number or category shows as empty text, so the separator dot still
                // appears on its own.
                Text(
                    (p.partNumber ?: "") + "  ·  " + (p.category ?: ""),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The summary grows left to right. For example, quantity 5, minStock 10, low
                // stock, package "0603" and shelf "A3" give "库存 5（低储 10） ⚠ · 0603 · 货架 A3".
                val extra = buildString {
                    append("库存 " + p.quantity)
                    // A minimum of zero or below is treated as unset and leaves out the bracketed
                    // part.
                    if (p.minStock > 0) {
                        append("（低储 " + p.minStock + "）")
                    }
                    if (p.isLowStock) {
                        append(" ⚠")
                    }
                    // takeIf turns a blank value into null, so null or whitespace-only fields add
                    // nothing.
                    p.displayPackage?.takeIf { it.isNotBlank() }.let { pkg ->
                        if (pkg != null) {
                            append(" · " + pkg)
                        }
                    }
                    p.shelfLocation?.takeIf { it.isNotBlank() }.let { s ->
                        if (s != null) {
                            append(" · 货架 " + s)
                        }
                    }
                    p.brand?.takeIf { it.isNotBlank() }.let { s ->
                        if (s != null) {
                            append(" · " + s)
                        }
                    }
                    // Null marks count as an empty list. Marks ["R10","1K"] append " · 丝印 R10/1K".
                    if ((p.silkMarks ?: emptyList()).isNotEmpty()) {
                        append(" · 丝印 " + (p.silkMarks ?: emptyList()).joinToString("/"))
                    }
                }
                Text(
                    extra,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Captures this row's part along with the form states, so that pressing it
                    // loads the part into the editing fields.
                    TextButton(
                        onClick = EditPartAction(
                            p,
                            editingId,
                            partNumber,
                            categoryIndex,
                            packageName,
                            quantityText,
                            minStockText,
                            shelf,
                            brand,
                            unit,
                            silkText,
                            notes,
                            mode,
                            status,
                        ),
                        enabled = !busy.value,
                    ) { Text("编辑") }
                    // Gets the same scope, container and list state as the other network-style
                    // actions, so it can update parts and status after it runs.
                    TextButton(
                        onClick = DecrementPartClick(
                            p,
                            scope,
                            container,
                            busy,
                            lib,
                            selectedTeam,
                            status,
                            teams,
                            parts,
                        ),
                        enabled = !busy.value,
                    ) { Text("同步") }
                    // This button is also disabled at zero quantity, so a row with no stock cannot
                    // start this action.
                    TextButton(
                        onClick = DecrementPartAltClick(
                            p,
                            scope,
                            container,
                            busy,
                            lib,
                            selectedTeam,
                            status,
                            teams,
                            parts,
                        ),
                        enabled = !busy.value && p.quantity > 0,
                    ) { Text("扣减") }
                    // Removal is only offered for the personal library
                    if (lib.value == PartsLib.Personal) {
                        // Unlike the other actions, this one receives selectedTeam last. The order
                        // matches the DeletePartClick constructor shown here.
                        TextButton(
                            onClick = DeletePartClick(
                                p,
                                scope,
                                container,
                                busy,
                                status,
                                lib,
                                teams,
                                parts,
                                selectedTeam,
                            ),
                            enabled = !busy.value,
                        ) { Text("删除") }
                    }
                }
            }
            // Drawn after every entry, including the last one.
            MeListDivider()
        }
    }
}
