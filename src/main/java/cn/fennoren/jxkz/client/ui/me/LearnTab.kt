/*
 * Declares three fixed values with no behaviour of their own.
 */
package cn.fennoren.jxkz.client.ui.me

/**
 * Ordinals follow declaration order: Browse is 0, Mine 1, Compose 2.
 */
enum class LearnTab { Browse, Mine, Compose }
