/*
 * Carries the new display name as one required, non-null string.
 */
package cn.fennoren.jxkz.client.data

data class ChangeDisplayNameRequest(val newDisplayName: String)
