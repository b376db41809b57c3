/*
 * Reads a binary board file into a BoardLiteDoc of pads and parts by walking it in order with a
 * TvwReader: header fields, one object per layer (keeping each layer's name and, for logic layers,
 * its pads), then the net name table. The component list is not reached by reading on; a
 * byte-pattern scan finds where it starts. Each component's pad entries are then resolved against
 * the per-layer pad lists and net names. Every pad radius is finally replaced by one value derived
 * from the smallest spacing between sampled pads, and any parse exception yields an empty document
 * plus a message in lastTvwError.
 */
package cn.fennoren.jxkz.client.ui.board

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.hypot

@Volatile
var lastTvwError: String? = null
    private set

/**
 * Parses a .tvw file into a lite board document; returns an empty document on failure.
 */
fun parseTvwLiteDoc(file: File): BoardLiteDoc {
    val bytes = runCatching { file.readBytes() }.getOrElse { return BoardLiteDoc(emptyList(), emptyList(), emptyList()) }
    if (bytes.size < 32) return BoardLiteDoc(emptyList(), emptyList(), emptyList())
    // Exceptions from check and error in the loaders below, along with any other exception raised
    // while reading, end up here and become an empty document.
    return runCatching { parseTvwBytes(bytes) }.getOrElse {
        lastTvwError = it.javaClass.simpleName + ":" + it.message
        BoardLiteDoc(emptyList(), emptyList(), emptyList())
    }
}

/**
 * A matching extension returns true without opening the file; otherwise the first read must return
 * at least 20 bytes and the first byte, taken as unsigned, must be 10 to 40, and any I/O error
 * counts as false.
 */
fun looksLikeTvw(file: File): Boolean {
    if (file.name.endsWith(".tvw", ignoreCase = true)) return true
    return runCatching {
        FileInputStream(file).use { ins ->
            val h = ByteArray(32)
            ins.read(h) >= 20 && h[0].toInt() and 0xff in 10..40
        }
    }.getOrDefault(false)
}

/**
 * Files with the .tvw extension go straight to the TVW parser; others try GenCAD first and then
 * TVW, accepting a result only when it has geometry.
 */
fun parseBoardLiteDoc(file: File): BoardLiteDoc {
    if (file.name.endsWith(".tvw", ignoreCase = true)) {
        return parseTvwLiteDoc(file)
    }
    val g = parseGenCadLiteDoc(file)
    if (g.hasGeometry) return g
    val t = parseTvwLiteDoc(file)
    if (t.hasGeometry) return t
    return BoardLiteDoc(emptyList(), emptyList(), emptyList())
}

/**
 * Header layout as consumed: one string, a u32, six strings and three more u32 values are
 * discarded before the layer count, which must be 1 to 64.
 */
private fun parseTvwBytes(data: ByteArray): BoardLiteDoc {
    lastTvwError = null
    val r = TvwReader(data)
    r.pStr()
    r.u32()
    repeat(6) { r.pStr() }
    r.u32()
    r.u32()
    r.u32()
    val layerCount = r.u32().toInt()
    if (layerCount !in 1..64) {
        lastTvwError = "bad layerCount=$layerCount"
        return BoardLiteDoc(emptyList(), emptyList(), emptyList())
    }

    // Indexed by layer position, so the layerIndex values in component records select both a
    // layer's pads and its name.
    val layerPads = Array(layerCount) { emptyList<TvwPad>() }
    val layerNames = Array(layerCount) { "" }
    for (li in 0 until layerCount) {
        val (pads, name) = loadObject(r)
        layerPads[li] = pads
        layerNames[li] = name
    }

    // After the layers come 16 skipped bytes, the net count and one more u32; the position of a
    // name in netNames is the net value stored in each TvwPad.
    r.skip(16)
    val netCount = r.u32().toInt()
    r.u32()
    if (netCount !in 0..200000) {
        return BoardLiteDoc(emptyList(), emptyList(), emptyList())
    }
    val netNames = Array(netCount) { r.pStr() }

    val partsOffset = findPartsSection(data, r.pos)
    if (partsOffset < 0) {
        lastTvwError = "parts section not found after pos=${r.pos} layers=$layerCount nets=$netCount"
        return BoardLiteDoc(emptyList(), emptyList(), emptyList())
    }
    r.seek(partsOffset)
    val compCount = r.u32().toInt()
    r.u32()
    if (compCount !in 1..20000) {
        return BoardLiteDoc(emptyList(), emptyList(), emptyList())
    }

    val pads = ArrayList<BoardLitePad>(compCount * 4)
    val parts = ArrayList<BoardLitePart>(compCount)

    // Pads of a part take the size computed for the previous part.
    var padSize = 8f
    // Each component record holds its name, three coordinate pairs used as top-left, bottom-right
    // and centre, five numeric fields, a flag, four strings, and then a list of pad groups.
    for (ci in 0 until compCount) {
        val name = r.pStr()
        val topLeft = r.vec2()
        val bottomRight = r.vec2()
        val center = r.vec2()
        r.i32()
        r.u32()
        r.u32()
        r.u32()
        r.i32()
        val layerByte = r.bool8()
        r.pStr(); r.pStr(); r.pStr(); r.pStr()
        if (layerByte) { r.pStr(); r.u32() }

        val partPads = ArrayList<BoardLitePad>()
        var partSideDefined = false
        var partSide = BoardLiteSide.Both
        // Each pad group begins with its pad count; a count of 0 ends the component, and a count
        // above 10000 is rewound by 4 bytes so that it is read again as the start of the next
        // component.
        while (true) {
            val t = r.u32().toInt()
            if (t == 0) break
            if (t > 10000) { r.seek(r.pos - 4); break }
            val layerIndex = r.u32().toInt()
            r.u32()
            // An out-of-range layer index gives an empty name, which determineSide maps to Top.
            val layerName = layerNames.getOrNull(layerIndex) ?: ""
            val layerSide = determineSide(layerName)
            if (!partSideDefined) {
                partSide = layerSide
                partSideDefined = true
            } else if (partSide != layerSide && layerSide != BoardLiteSide.Both) {
                // Pads on different sides: the part spans both.
                partSide = BoardLiteSide.Both
            }
            val sidePads = layerPads.getOrNull(layerIndex) ?: emptyList()
            // Each pad entry holds a position, two u32 values and a pin suffix, and every entry
            // except the group's last is followed by one more u32; the position divided by 8
            // indexes the layer's pad list, so position 40 selects pad 5.
            for (ti in 0 until t) {
                val padPos = r.u32().toLong()
                r.u32()
                r.u32()
                val padSuffix = r.pStr()
                if (ti < t - 1) r.u32()
                val padIndex = (padPos / 8).toInt()
                val (px, py, pn) = if (padIndex in sidePads.indices) {
                    val pad = sidePads[padIndex]
                    val originName = if (pad.net in 0 until netNames.size) netNames[pad.net] else ""
                    Triple(pad.x.toFloat(), pad.y.toFloat(), originName)
                } else {
                    // A pad index with no matching layer pad takes the part's centre and no net
                    // name.
                    Triple(center.first.toFloat(), center.second.toFloat(), "")
                }
                partPads.add(
                    BoardLitePad(
                        x = px,
                        y = py,
                        radius = padSize,
                        side = if (layerSide == BoardLiteSide.Both) BoardLiteSide.Top else layerSide,
                        ref = name,
                        pinName = padSuffix,
                        net = pn,
                    ),
                )
            }
        }

        // A component with no pads adds nothing to pads or parts.
        if (partPads.isNotEmpty()) {
            pads.addAll(partPads)
            val padMinX = partPads.minOf { it.x }
            val padMaxX = partPads.maxOf { it.x }
            val padMinY = partPads.minOf { it.y }
            val padMaxY = partPads.maxOf { it.y }
            var bMinX = topLeft.first.toFloat()
            var bMinY = topLeft.second.toFloat()
            var bMaxX = bottomRight.first.toFloat()
            var bMaxY = bottomRight.second.toFloat()
            // When the stored box is inverted or under 1 unit wide, the pad extent is used
            // instead, widened by max(4, 5% of width plus height); pads spanning 100 by 60 give a
            // margin of max(4, 8) = 8.
            if (bMaxX < bMinX || bMaxY < bMinY || (bMaxX - bMinX) < 1f) {
                val m = maxOf(4f, (padMaxX - padMinX + padMaxY - padMinY) * 0.05f)
                bMinX = padMinX - m
                bMinY = padMinY - m
                bMaxX = padMaxX + m
                bMaxY = padMaxY + m
            }
            val diag = maxOf(bMaxX - bMinX, bMaxY - bMinY)
            // Sets the radius to 4% of the box's larger side, clamped to 4..40, so a side of 500
            // gives 20 and a side of 50 gives 4; quantization below later overwrites these radii.
            padSize = maxOf(4f, minOf(diag * 0.04f, 40f))
            parts.add(
                BoardLitePart(
                    ref = name,
                    x = (bMinX + bMaxX) / 2f,
                    y = (bMinY + bMaxY) / 2f,
                    side = if (partSideDefined) partSide else BoardLiteSide.Top,
                    minX = bMinX,
                    minY = bMinY,
                    maxX = bMaxX,
                    maxY = bMaxY,
                    pinCount = partPads.size,
                    padRadius = padSize,
                ),
            )
        }
    }

    // Parts are added only together with their pads, so this case also has no parts.
    if (pads.isEmpty()) {
        return BoardLiteDoc(pads, parts, emptyList())
    }

    // Estimate pad pitch from a sample of pads.
    val sample = pads.take(200)
    // Checks every pair among at most 200 pads, up to 19900 distances, and drops distances under 1
    // (such as coincident pads) or above 10,000,000.
    val pitches = sample.indices.flatMap { i ->
        (i + 1 until sample.size).mapNotNull { j ->
            val dxp = sample[i].x - sample[j].x
            val dyp = sample[i].y - sample[j].y
            val dp = hypot(dxp.toDouble(), dyp.toDouble()).toFloat()
            dp.takeIf { it in 1f..10_000_000f }
        }
    }
    val pitch = if (pitches.isEmpty()) Float.POSITIVE_INFINITY else pitches.min()
    // Radius is 0.28 times the smallest spacing, clamped to 3..80, so a spacing of 50 gives 14 and
    // a spacing of 5 gives 3; with no usable spacing it is 10.
    val quantized = if (pitch.isInfinite() || pitch.isNaN()) 10f else (pitch * 0.28f).coerceIn(3f, 80f)
    val quantizedPads = pads.map { it.copy(radius = quantized) }
    val quantizedParts = parts.map { it.copy(padRadius = quantized) }
    return BoardLiteDoc(quantizedPads, quantizedParts, emptyList())
}

/**
 * The top patterns are tested first, so a name containing both TOP and BOT is Top; names that
 * match neither, including an empty name, also fall back to Top, so this never returns Both.
 */
private fun determineSide(layerName: String): BoardLiteSide {
    val n = layerName.uppercase()
    return when {
        n.contains("TOP") || n.contains("FRONT") || n == "F" -> BoardLiteSide.Top
        n.contains("BOTTOM") || n.contains("BACK") || n.contains("BOT") || n == "B" -> BoardLiteSide.Bottom
        else -> BoardLiteSide.Top
    }
}

private fun findPartsSection(data: ByteArray, searchStart: Int): Int {
    val fileSize = data.size
    // We scan exactly: [u32 count (100..5000)] [u32 unknown1 (<1000)] [pstr name first byte uppercase]
    val scanStart = searchStart.coerceAtLeast(0)
    // Returns the first offset that matches, or -1; stopping 12 bytes before the end keeps both
    // u32 reads and the length byte inside the array.
    for (pos in scanStart until fileSize - 12) {
        val c = u32At(data, pos)
        if (c !in 100u..5000u) continue
        val maybeUnknown = u32At(data, pos + 4)
        if (maybeUnknown >= 1000u) continue
        val slen = data[pos + 8].toInt() and 0xff
        if (slen !in 1..20) continue
        if (pos + 9 + slen > fileSize) continue
        val name = String(data, pos + 9, slen, Charsets.US_ASCII)
        // The name must look like a reference such as "R12" (uppercase letter then digit) or "IC3"
        // (two uppercase letters then digit).
        if (name.length >= 2 && name[0].isUpperCase() && (name[1].isDigit() || (name[1].isUpperCase() && name.length >= 3 && name[2].isDigit()))) {
            return pos
        }
    }
    return -1
}

/**
 * Reads four bytes at any offset as little-endian and unsigned; the caller must ensure off + 4
 * does not exceed the array size.
 */
private fun u32At(data: ByteArray, off: Int): UInt {
    return ByteBuffer.wrap(data, off, 4).order(ByteOrder.LITTLE_ENDIAN).int.toUInt()
}

/**
 * Reads up to four u32 values and takes the first non-zero one as the object type; if all four are
 * zero, the layer has no pads and an empty name and nothing more is read. Type 1 is read only to
 * get past it and keeps its name, and any other type is read as a logic layer.
 */
private fun loadObject(r: TvwReader): Pair<List<TvwPad>, String> {
    var subType = 0
    for (i in 0 until 4) {
        val t = r.u32().toInt()
        if (t != 0) {
            subType = t
            break
        }
    }
    if (subType == 0) return emptyList<TvwPad>() to ""
    r.u32()
    r.u32()
    val name = r.pStr()
    r.pStr()
    r.pStr()
    r.u32()
    r.u32()
    r.u32()

    return when (subType) {
        1 -> {
            loadThroughLayer(r)
            emptyList<TvwPad>() to name
        }
        else -> loadLogicLayer(r) to name
    }
}

/**
 * A max_dcode of 0 means no shapes and also skips the whole pad, line, arc and polygon block;
 * otherwise there are max_dcode minus 10 shapes, so 14 gives 4, and a value under 10 throws.
 */
private fun loadLogicLayer(r: TvwReader): List<TvwPad> {
    val maxDcode = r.u32()
    var shapeCount = 0
    if (maxDcode > 0u) {
        check(maxDcode >= 10u) { "max_dcode=$maxDcode < 10" }
        shapeCount = (maxDcode - 10u).toInt()
        repeat(shapeCount) { loadShape(r) }
    }

    val padsOut = mutableListOf<TvwPad>()
    if (shapeCount > 0) {
        val headerType = r.u32().toInt()
        r.u32()
        r.u32()
        // Header type 2 adds the extra block read at the end of this section.
        val hasSlot = headerType == 2
        val padCount = r.u32().toInt()
        // Each non-empty list has one extra u32 after its count and empty lists have none; lines
        // take 24 bytes each and arcs 28.
        if (padCount > 0) {
            r.u32()
            check(padCount in 1..500000) { "padCount=$padCount" }
            repeat(padCount) { padsOut.add(loadPad(r)) }
        }
        val lineCount = r.u32().toInt()
        if (lineCount > 0) {
            r.u32()
            r.skip(lineCount * 24)
        }
        val arcCount = r.u32().toInt()
        if (arcCount > 0) {
            r.u32()
            r.skip(arcCount * 28)
        }
        val polyCount = r.u32().toInt()
        if (polyCount > 0) {
            r.u32()
            // Each polygon has an i32, a point count at 8 bytes per point, another i32 and a hole
            // count; each hole has a u32 and its own points, and a closing u32 follows only when
            // there were holes.
            repeat(polyCount) {
                r.i32()
                r.skip(r.u32().toInt() * 8)
                r.i32()
                val holeCount = r.u32().toInt()
                if (holeCount > 0) {
                    repeat(holeCount) {
                        r.u32()
                        r.skip(r.u32().toInt() * 8)
                    }
                    r.u32()
                }
            }
        }
        if (hasSlot) {
            r.skip(16)
            val sl = r.u32().toInt()
            if (sl > 0) { r.skip(4); r.skip(sl*24) }
            val sa = r.u32().toInt()
            if (sa > 0) { r.skip(4); r.skip(sa*28) }
            r.u32()
        }
    }

    // The rest is only skipped, but the byte counts must match exactly, because the next layer
    // object is read from wherever this leaves the reader.
    val note = r.u32().toInt()
    r.u32()
    if (note > 0) {
        repeat(note) { r.pStr(); r.skip(31) }
        r.u32()
    }
    r.u32()
    val aCnt = r.u32().toInt()
    repeat(aCnt) { r.skip(42) }
    r.skip(8)
    val lcCnt = r.u32().toInt()
    r.u32()
    repeat(lcCnt) { r.skip(54) }
    val larcCnt = r.u32().toInt()
    r.u32()
    repeat(larcCnt) { r.skip(54) }
    val tolCnt = r.u32().toInt()
    val subtolCnt = r.u32().toInt()
    repeat(tolCnt) { r.skip(9) }
    // Only a sub-count of exactly 1 adds 12 bytes.
    if (subtolCnt == 1) r.skip(12)
    return padsOut
}

/**
 * A shape must start with marker 1; after two i32 values, sub-types 0 to 3 have 8 fixed bytes and
 * sub-type 5 has a variable list of polygon entries, and any other value throws and empties the
 * whole result.
 */
private fun loadShape(r: TvwReader) {
    val marker = r.u32()
    check(marker == 1u) { "Shape marker=$marker, expected 1" }
    r.i32()
    r.i32()
    when (val sub = r.u32()) {
        0u, 1u, 2u, 3u -> r.skip(8)
        5u -> {
            r.u32()
            r.pStr()
            r.skip(16)
            val ec = r.u32().toInt()
            repeat(ec) {
                when (val polySub = r.u32()) {
                    2u -> { r.skip(12); r.skip(r.u32().toInt()*8) }
                    5u -> r.skip(32)
                    else -> error("Unknown poly sub_type $polySub")
                }
            }
        }
        else -> error("Unknown shape type $sub")
    }
}

/**
 * A count of 0 is followed by one u32 and nothing else; otherwise there are count minus 1 records
 * of 14 bytes, one byte, and drill entries sized by their leading code: 0x08 has 16 more bytes,
 * and 0x0a and 0x0b have 28.
 */
private fun loadThroughLayer(r: TvwReader) {
    r.u32()
    r.u32()
    val numShowing = r.u32().toInt()
    if (numShowing == 0) { r.u32(); return }
    val maxKnown = numShowing - 1
    repeat(maxKnown) { r.skip(14) }
    r.skip(1)
    val drillCount = r.u32().toInt()
    r.u32()
    r.skip(16)
    repeat(drillCount) {
        when (val code = r.u8()) {
            0x08 -> r.skip(16)
            0x0a, 0x0b -> r.skip(28)
            else -> error("Unknown drill code 0x${code.toString(16)}")
        }
    }
}

/**
 * Keeps only the two coordinates and the net index; the optional block after the flags is read
 * only when mask is set, and its length depends on slotCode being 1, on either of the electrical
 * or padByte flags being set, and on sla.
 */
private fun loadPad(r: TvwReader): TvwPad {
    val cx = r.i32()
    r.u32()
    val cy = r.i32()
    val net = r.i32()
    val electrical = r.bool8()
    val mask = r.bool8()
    val slotCode = r.u8()
    if (mask) {
        val padByte = r.bool8()
        if (slotCode == 1) r.skip(12)
        if (electrical || padByte) r.skip(16)
        val sla = r.bool8()
        r.skip(1)
        if (sla) { r.skip(7); r.skip(8); r.skip(1) }
    }
    return TvwPad(net, cx, cy)
}
