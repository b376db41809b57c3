/*
 * Enumerates the Me section's pages; the Open…Page callbacks assign these values.
 */
package cn.fennoren.jxkz.client.ui.me

enum class MePage {
    Hub,
    Membership,
    Assets,
    Uploads,
    Notes,
    Parts,
    Share,
    Account,
    Update,
}
