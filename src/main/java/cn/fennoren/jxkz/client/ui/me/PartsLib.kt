/*
 * The two parts libraries that can be chosen between: Personal and Company.
 */
package cn.fennoren.jxkz.client.ui.me

internal enum class PartsLib {
    Personal,
    Company,
}
