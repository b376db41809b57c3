package cn.fennoren.jxkz.client.ui.board

import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reads the file as UTF-8 and turns its GenCAD-style sections into pads, parts and outline
 * segments. A read failure returns an empty doc instead of throwing. So does a text that contains
 * neither "$HEADER" nor "GENCAD" (both checks ignore case).
 */
internal fun parseGenCadLiteDoc(file: File): BoardLiteDoc {
    val text = runCatching { file.readText(Charsets.UTF_8) }.getOrElse {
        return BoardLiteDoc(emptyList(), emptyList(), emptyList())
    }
    val isGenCad = text.contains("\$HEADER", ignoreCase = true) || text.contains("GENCAD", ignoreCase = true)
    if (!isGenCad) return BoardLiteDoc(emptyList(), emptyList(), emptyList())

    // Each section is found on its own, so a missing section only yields an empty map or string.
    // Shapes and signals are parsed first because parseComponents looks up pin offsets and net
    // names in them.
    val shapes = extractSection(text, "\$SHAPES", "\$ENDSHAPES")?.let { parseShapes(it) } ?: emptyMap()
    val signalByPin = extractSection(text, "\$SIGNALS", "\$ENDSIGNALS")?.let { parseSignals(it) }.orEmpty()
    val comps = extractSection(text, "\$COMPONENTS", "\$ENDCOMPONENTS").orEmpty()
    val board = extractSection(text, "\$BOARD", "\$ENDBOARD").orEmpty()

    val outline = parseBoardOutline(board)
    val (pads, parts) = parseComponents(comps, shapes, signalByPin)
    return BoardLiteDoc(pads, parts, outline)
}

/**
 * Maps a lowercased component/pin key to a signal name. Each NODE line binds to the most recent
 * SIGNAL line, and NODE lines before any SIGNAL are ignored. A later NODE for the same component
 * and pin overwrites the earlier signal.
 */
private fun parseSignals(section: String): Map<String, String> {
    if (section.isBlank()) return emptyMap()
    val out = HashMap<String, String>(section.length / 16)
    val signalRe = Regex("^SIGNAL\\s+(.+)$", RegexOption.IGNORE_CASE)
    val nodeRe = Regex("^NODE\\s+\"?([^\"\\s]+)\"?\\s+\"?([^\"\\s]+)\"?", RegexOption.IGNORE_CASE)
    var curSignal: String? = null
    section.lineSequence().forEach { lineRaw ->
        val line = lineRaw.trim()
        if (line.isEmpty()) return@forEach
        val sm = signalRe.find(line)
        if (sm != null) {
            // Quotes are stripped only at the ends, so SIGNAL "GND" and SIGNAL GND give the same
            // name; inner spaces are kept.
            curSignal = sm.groupValues[1].trim().trim('"')
            return@forEach
        }
        if (curSignal == null) return@forEach
        val nm = nodeRe.find(line) ?: return@forEach
        val comp = nm.groupValues[1]
        val pin = nm.groupValues[2]
        out[signalKey(comp, pin)] = curSignal!!
    }
    return out
}

private fun signalKey(comp: String, pin: String): String = "${comp.lowercase(Locale.ROOT)}\u0000${pin.lowercase(Locale.ROOT)}"

/**
 * Maps each shape name to its pins in file order. A repeated SHAPE name starts a fresh list, so
 * only the last definition survives, and PIN lines before any SHAPE are skipped.
 */
private fun parseShapes(section: String): Map<String, List<ShapePinDef>> {
    val out = LinkedHashMap<String, MutableList<ShapePinDef>>()
    val shapeRe = Regex("^SHAPE\\s+\"?([^\"\\s]+)\"?", RegexOption.IGNORE_CASE)
    // Captures the pin name, a second token that is not used, decimal x and y (exponent allowed)
    // and an optional side word.
    val pinRe = Regex(
        "^PIN\\s+\"?([^\"\\s]+)\"?\\s+\"?([^\"\\s]+)\"?\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)(?:\\s+(\\w+))?",
        RegexOption.IGNORE_CASE
    )
    var curShape: String? = null
    section.lineSequence().forEach { lineRaw ->
        val line = lineRaw.trim()
        if (line.isEmpty()) return@forEach
        val sm = shapeRe.find(line)
        if (sm != null) {
            curShape = sm.groupValues[1]
            out[curShape!!] = mutableListOf()
            return@forEach
        }
        if (curShape == null) return@forEach
        val pm = pinRe.find(line) ?: return@forEach
        // A missing side word reaches parseSide as empty text and becomes Both.
        val side = parseSide(pm.groupValues.getOrNull(5).orEmpty())
        out.getValue(curShape!!).add(
            ShapePinDef(
                name = pm.groupValues[1],
                x = pm.groupValues[3].toFloatOrNull() ?: return@forEach,
                y = pm.groupValues[4].toFloatOrNull() ?: return@forEach,
                side = side
            )
        )
    }
    return out
}

/**
 * Walks COMPONENT blocks and accumulates PLACE, ROTATION, LAYER and SHAPE in the cur* variables.
 * flush converts each finished block into pads plus, for non-bulk parts, one bounding part record.
 */
private fun parseComponents(
    section: String,
    shapes: Map<String, List<ShapePinDef>>,
    signalByPin: Map<String, String>
): Pair<List<BoardLitePad>, List<BoardLitePart>> {
    val pads = ArrayList<BoardLitePad>(8192)
    val parts = ArrayList<BoardLitePart>(2048)
    val componentRe = Regex("^COMPONENT\\s+\"?([^\"\\s]+)\"?", RegexOption.IGNORE_CASE)
    val placeRe = Regex(
        "^PLACE\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)",
        RegexOption.IGNORE_CASE
    )
    val rotationRe = Regex("^ROTATION\\s+([-+]?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
    val layerRe = Regex("^LAYER\\s+(\\w+)", RegexOption.IGNORE_CASE)
    // The two optional trailing words are captured, but only the first is checked for mirroring.
    val shapeRe = Regex("^SHAPE\\s+\"?([^\"\\s]+)\"?(?:\\s+(\\w+)\\s+(\\w+))?", RegexOption.IGNORE_CASE)

    var curComp: String? = null
    var curX = 0f
    var curY = 0f
    var curRot = 0f
    var curLayer = "TOP"
    var curShapeName: String? = null
    var curMirror = false
    var curHasPlace = false

    fun flush() {
        val name = curComp ?: return
        // A component with no successfully parsed PLACE line produces neither pads nor a part.
        if (!curHasPlace) return
        val side = parseSide(curLayer)
        val defs = curShapeName?.let { shapes[it] }.orEmpty()
        // Rotation is in degrees. When mirrored, the angle becomes PI - theta, which flips cos and
        // keeps sin; together with mirrorX this negates y at zero rotation. For example, pin (2,
        // 3) with rotation 0 and mirroring lands at offset (2, -3).
        val theta = Math.toRadians(curRot.toDouble())
        var cosv = cos(theta).toFloat()
        var sinv = sin(theta).toFloat()
        if (curMirror) {
            val t = PI - theta
            cosv = cos(t).toFloat()
            sinv = sin(t).toFloat()
        }
        val mirrorX = if (curMirror) -1f else 1f

        var pminx = curX
        var pmaxx = curX
        var pminy = curY
        var pmaxy = curY
        // An unknown or absent shape yields a single synthetic pin named "1" at the placement
        // point, so pinCount is 1.
        val pinCount = if (defs.isEmpty()) 1 else defs.size
        val placed = ArrayList<PlacedPin>(pinCount)

        if (defs.isEmpty()) {
            placed.add(PlacedPin(curX, curY, side, "1"))
        } else {
            for (def in defs) {
                val dx = (def.x * cosv - def.y * sinv) * mirrorX
                val dy = def.x * sinv + def.y * cosv
                val x = curX + dx
                val y = curY + dy
                // Pins whose shape side is Both take the component's layer.
                val pSide = if (def.side == BoardLiteSide.Both) side else def.side
                placed.add(PlacedPin(x, y, pSide, def.name))
                pminx = minOf(pminx, x)
                pmaxx = maxOf(pmaxx, x)
                pminy = minOf(pminy, y)
                pmaxy = maxOf(pmaxy, y)
            }
        }

        val spanX = pmaxx - pminx
        val spanY = pmaxy - pminy
        val pn = placed.size
        // minPitch is the smallest distance between pins, ignoring near-coincident pairs (distance
        // ≤ 1e-3). It stays infinite for a single pin or when all pins coincide.
        var minPitch = Float.POSITIVE_INFINITY
        // Up to 400 pins, every pair is compared, which is about n²/2 distance checks.
        if (pn in 2..400) {
            for (i in 0 until pn) {
                for (j in i + 1 until pn) {
                    val dx = placed[i].x - placed[j].x
                    val dy = placed[i].y - placed[j].y
                    val dist = sqrt(dx * dx + dy * dy)
                    if (dist > 1e-3f && dist < minPitch) minPitch = dist
                }
            }
        } else if (pn > 400) {
            // Large parts: sample every step-th pin to bound the nearest-neighbour search
            val step = (pn / 200).coerceAtLeast(1)
            var i = 0
            while (i < pn) {
                val px = placed[i].x
                val py = placed[i].y
                var mind2 = Float.POSITIVE_INFINITY
                for (j in 0 until pn) {
                    if (j == i) continue
                    val dx = px - placed[j].x
                    val dy = py - placed[j].y
                    val d2 = dx * dx + dy * dy
                    // The squared threshold 1e-6 corresponds to the same 1e-3 distance used in the
                    // exhaustive branch.
                    if (d2 > 1e-6f && d2 < mind2) mind2 = d2
                }
                if (!mind2.isInfinite() && !mind2.isNaN()) {
                    val dist = sqrt(mind2)
                    if (dist < minPitch) minPitch = dist
                }
                i += step
            }
        }

        // Bulk components (400 or more pins, or the literal name "___") get pads but no part
        // record, and no bounding padding.
        val bulk = pn >= 400 || name == "___"
        val pitchHint = !minPitch.isInfinite() && !minPitch.isNaN() && minPitch > 1e-3f

        var padSize: Float
        val padInX: Float
        val padInY: Float

        if (bulk) {
            padSize = when {
                // Pad size is 35% of pitch, clamped to 1.2..4. A pitch of 5 gives 1.75, a pitch of
                // 20 gives 4, and a pitch of 2 gives 1.2.
                pitchHint -> (minPitch * 0.35f).coerceAtMost(4f).coerceAtLeast(1.2f)
                else -> 3.0f
            }
            padInX = 0f
            padInY = 0f
        } else {
            // For two-pin parts the padding follows orientation, with a floor of 2. With pitch 10
            // laid out horizontally: ax = 3.437 and ay = 3.318, so padInX = 3.318, padInY = 3.437,
            // and padSize = min(2.887, 4.5) = 2.887.
            if (pn == 2 && pitchHint) {
                val axialDim = 0.6874469f * minPitch
                val latDim = 0.66357803f * minPitch
                val ax = 0.5f * axialDim
                val ay = 0.5f * latDim
                if (spanX >= spanY) {
                    padInX = maxOf(2.0f, ay)
                    padInY = maxOf(2.0f, ax)
                } else {
                    padInX = maxOf(2.0f, ax)
                    padInY = maxOf(2.0f, ay)
                }
                padSize = minOf(axialDim * 0.42f, minPitch * 0.45f).coerceAtLeast(1.0f)
            } else if (pn >= 2 && pitchHint) {
                // Padding is at least 35% of pitch or 12% of span, capped at 2.5 pitches. With
                // pitch 1 and span 20×5: padInX = 2.4, padInY = 0.6, and padSize = 0.32, raised to
                // 1.0.
                val inward = minPitch * 0.35f
                val cap = minPitch * 2.5f
                padInX = max(inward, spanX * 0.12f).coerceAtMost(cap)
                padInY = max(inward, spanY * 0.12f).coerceAtMost(cap)
                padSize = (minPitch * 0.32f).coerceAtMost(minOf(padInX, padInY) * 0.85f).coerceAtLeast(1.0f)
            } else {
                // Fixed defaults apply when no usable pitch exists, such as a single pin or
                // coincident pins.
                padInX = 8.0f
                padInY = 8.0f
                padSize = 3.5f
            }
        }

        // The part bounds are the pin extent grown by the padding on each axis.
        val minx = pminx - padInX
        val maxx = pmaxx + padInX
        val miny = pminy - padInY
        val maxy = pmaxy + padInY

        if (!bulk) {
            // The floor of 1.0 is applied after the cap, so it wins. Padding 0.6 gives a cap of
            // 0.54, yet the pad stays 1.0.
            val cap = minOf(padInX, padInY) * 0.9f
            padSize = padSize.coerceAtMost(cap).coerceAtLeast(1.0f)
        }

        for (p in placed) {
            // Pins with no matching NODE get an empty signal name.
            val sig = signalByPin[signalKey(name, p.pinName)].orEmpty()
            pads.add(BoardLitePad(p.x, p.y, p.side, name, padSize, p.pinName, sig))
        }
        if (!bulk) {
            parts.add(BoardLitePart(name, curX, curY, side, minx, miny, maxx, maxy, pinCount, padSize))
        }
        // Clearing curComp makes a repeated flush a no-op. curX and curY are reset by the next
        // COMPONENT line instead.
        curComp = null
        curHasPlace = false
        curShapeName = null
        curMirror = false
        curRot = 0f
        curLayer = "TOP"
    }

    // Every line is tested against all keyword regexes independently. Each regex is anchored to
    // its keyword, so normally only one of them matches.
    section.lineSequence().forEach { lineRaw ->
        val line = lineRaw.trim()
        if (line.isEmpty()) return@forEach
        val cm = componentRe.find(line)
        if (cm != null) {
            // A COMPONENT line closes the previous block before the new one starts.
            flush()
            curComp = cm.groupValues[1]
            curX = 0f
            curY = 0f
            curRot = 0f
            curLayer = "TOP"
            curShapeName = null
            curMirror = false
            curHasPlace = false
            return@forEach
        }
        if (curComp == null) return@forEach
        val pm = placeRe.find(line)
        if (pm != null) {
            // curHasPlace turns true only if both numbers parse; a bad y still leaves curX
            // updated.
            pm.groupValues[1].toFloatOrNull()?.let { x ->
                curX = x
                pm.groupValues[2].toFloatOrNull()?.let { y ->
                    curY = y
                    curHasPlace = true
                }
            }
        }
        val rm = rotationRe.find(line)
        if (rm != null) rm.groupValues[1].toFloatOrNull()?.let { curRot = it }
        val lm = layerRe.find(line)
        if (lm != null) curLayer = lm.groupValues[1].uppercase(Locale.ROOT)
        val sm = shapeRe.find(line)
        if (sm != null) {
            curShapeName = sm.groupValues[1]
            val tail = sm.groupValues.getOrNull(2).orEmpty()
            // The comparison ignores case, and any other word, or none, means not mirrored.
            curMirror = tail.equals("MIRRORX", true) || tail.equals("MIRRORY", true)
        }
    }
    // The last component has no following COMPONENT line to trigger its flush, so it is flushed
    // here.
    flush()
    return pads to parts
}

/**
 * Converts the BOARD section into straight segments, each tagged with the side of the most recent
 * ARTWORK line. Segments before any ARTWORK are Both.
 */
private fun parseBoardOutline(section: String): List<BoardLiteSeg> {
    if (section.isBlank()) return emptyList()
    val out = ArrayList<BoardLiteSeg>(512)
    val artworkRe = Regex("^ARTWORK\\s+(\\S+)(?:\\s+(\\w+))?", RegexOption.IGNORE_CASE)
    val lineRe = Regex(
        "^LINE\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)",
        RegexOption.IGNORE_CASE
    )
    val arcRe = Regex(
        "^ARC\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)",
        RegexOption.IGNORE_CASE
    )
    val rectRe = Regex(
        "^RECTANGLE\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s+([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)",
        RegexOption.IGNORE_CASE
    )
    var curSide = BoardLiteSide.Both
    section.lineSequence().forEach { lineRaw ->
        val line = lineRaw.trim()
        if (line.isEmpty()) return@forEach
        val am = artworkRe.find(line)
        // An ARTWORK line without a second word resets the side to Both.
        if (am != null) curSide = parseSide(am.groupValues.getOrNull(2).orEmpty())
        val lm = lineRe.find(line)
        if (lm != null) {
            val x1 = lm.groupValues[1].toFloatOrNull() ?: return@forEach
            val y1 = lm.groupValues[2].toFloatOrNull() ?: return@forEach
            val x2 = lm.groupValues[3].toFloatOrNull() ?: return@forEach
            val y2 = lm.groupValues[4].toFloatOrNull() ?: return@forEach
            out.add(BoardLiteSeg(x1, y1, x2, y2, curSide))
        }
        // Only the first four numbers are read, and the arc is stored as a straight segment
        // between those two points.
        val arcMatch = arcRe.find(line)
        if (arcMatch != null) {
            val x1 = arcMatch.groupValues[1].toFloatOrNull() ?: return@forEach
            val y1 = arcMatch.groupValues[2].toFloatOrNull() ?: return@forEach
            val x2 = arcMatch.groupValues[3].toFloatOrNull() ?: return@forEach
            val y2 = arcMatch.groupValues[4].toFloatOrNull() ?: return@forEach
            out.add(BoardLiteSeg(x1, y1, x2, y2, curSide))
        }
        val rm = rectRe.find(line)
        // Reads the fields as origin, width and height and emits four edges in the order left,
        // top, right, bottom. (0, 0, 10, 5) gives (0,0)-(0,5), (0,5)-(10,5), (10,5)-(10,0) and
        // (10,0)-(0,0).
        if (rm != null) {
            val x = rm.groupValues[1].toFloatOrNull() ?: return@forEach
            val y = rm.groupValues[2].toFloatOrNull() ?: return@forEach
            val w = rm.groupValues[3].toFloatOrNull() ?: return@forEach
            val h = rm.groupValues[4].toFloatOrNull() ?: return@forEach
            val right = x + w
            val top = y + h
            out.add(BoardLiteSeg(x, y, x, top, curSide))
            out.add(BoardLiteSeg(x, top, right, top, curSide))
            out.add(BoardLiteSeg(right, top, right, y, curSide))
            out.add(BoardLiteSeg(right, y, x, y, curSide))
        }
    }
    return out
}

/**
 * Trims and ignores case. "1", "TOP" and "FRONT" map to Top, "16", "BACK" and "BOTTOM" map to
 * Bottom, and anything else, including empty text, maps to Both.
 */
private fun parseSide(raw: String): BoardLiteSide {
    return when (raw.trim().uppercase(Locale.ROOT)) {
        "1", "TOP", "FRONT" -> BoardLiteSide.Top
        "16", "BACK", "BOTTOM" -> BoardLiteSide.Bottom
        else -> BoardLiteSide.Both
    }
}

/**
 * Returns the text between the first start marker and the first end marker after it, with both
 * searches ignoring case. Without an end marker it returns everything after the start marker, and
 * without a start marker it returns null.
 */
private fun extractSection(text: String, start: String, end: String): String? {
    val s = text.indexOf(start, ignoreCase = true)
    if (s < 0) return null
    val e = text.indexOf(end, s + start.length, ignoreCase = true)
    return if (e > s) text.substring(s + start.length, e) else text.substring(s + start.length)
}
