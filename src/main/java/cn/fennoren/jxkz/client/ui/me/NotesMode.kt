/*
 * The three modes the notes screen can be in: List, View and Edit.
 */
package cn.fennoren.jxkz.client.ui.me

internal enum class NotesMode {
    List,
    View,
    Edit,
}
