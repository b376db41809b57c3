package cn.fennoren.jxkz.client.data

/**
 * The new display name is required because it has no default value.
 */
internal data class ChangeDisplayNameRequest(val newDisplayName: String)
