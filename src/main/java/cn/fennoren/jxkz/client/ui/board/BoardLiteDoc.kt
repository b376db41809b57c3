package cn.fennoren.jxkz.client.ui.board

/** 轻量 PCB 文档模型（纯数据）。 */
data class BoardLiteDoc(
    val pads: List<BoardLitePad>,
    val parts: List<BoardLitePart>,
    val outline: List<BoardLiteSeg>
) {
    /** 是否有可渲染的几何要素（焊盘 / 元件轮廓 / 板框） */
    val hasGeometry: Boolean
        get() = pads.isNotEmpty() || parts.isNotEmpty() || outline.isNotEmpty()
}
