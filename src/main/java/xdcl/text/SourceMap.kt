package xdcl.text

/** Maps offsets of [text] to 1-based lines and columns. */
class SourceMap(private val text: String) {

    /** A 1-based line and column. */
    data class Location(val line: Int, val column: Int)

    /** Offsets at which each line starts. */
    private val lineStarts: IntArray = buildList {
        add(0)
        /**
         * Only '\n' starts a line, so "\r\n" counts once and a lone '\r' starts none.
         */
        text.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
    }.toIntArray()

    /** The location of [offset], or null when it lies outside the text (its end included). */
    fun resolve(offset: Int): Location? {
        if (offset < 0 || offset > text.length) return null
        var index = lineStarts.binarySearch(offset)
        if (index < 0) index = -index - 2
        return Location(index + 1, offset - lineStarts[index] + 1)
    }
}

/** `name:line:column` for a location, or the name alone for null. */
fun String.locationPrefix(location: SourceMap.Location?): String =
    if (location == null) this else "$this:${location.line}:${location.column}"

/** A parse error: the offset of the token at fault and what is wrong. */
data class ParseError(val loc: Int, val message: String)
