/*
 * The two modes of the parts screen, List and Editor, for switching views.
 */
package cn.fennoren.jxkz.client.ui.me

internal enum class PartsMode {
    List,
    Editor,
}
