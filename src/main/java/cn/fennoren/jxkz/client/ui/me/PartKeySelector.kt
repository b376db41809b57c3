/*
 * Keys a part by its id. If the id is null it uses the part number, and if that is also null it
 * uses empty text.
 */
package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.UserPartDto

internal object PartKeySelector : (UserPartDto) -> String {
    override fun invoke(part: UserPartDto): String = part.id ?: part.partNumber.orEmpty()
}
