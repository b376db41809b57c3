/*
 * Carries one optional reason string, which is null when omitted.
 */
package cn.fennoren.jxkz.client.data

data class CancelUserShareRequest(val reason: String? = null)
