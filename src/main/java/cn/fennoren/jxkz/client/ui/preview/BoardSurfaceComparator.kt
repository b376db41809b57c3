package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.ui.geometry.Offset
import cn.fennoren.jxkz.client.ui.board.BoardLitePart

// Orders parts descending by pin count, then by the shorter side of their bounds.
class BoardSurfaceComparator : Comparator<Triple<BoardLitePart, Offset, Offset>> {

    /**
     * Sorts descending: o2 is keyed before o1, so higher keys come first.
     */
    override fun compare(o1: Triple<BoardLitePart, Offset, Offset>, o2: Triple<BoardLitePart, Offset, Offset>): Int {
        fun key(t: Triple<BoardLitePart, Offset, Offset>): Float {
            val p = t.first
            val min = kotlin.math.min(t.third.x - t.second.x, t.third.y - t.second.y)
            // Pin count times 1000 outweighs the shorter side while it stays below 1000; 2 pins,
            // side 5 gives 2005.
            return p.pinCount * 1000f + min
        }

        return compareValues(key(o2), key(o1))
    }
}
