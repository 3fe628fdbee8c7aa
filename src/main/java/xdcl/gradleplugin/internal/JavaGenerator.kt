package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.packageName

/** `\u005c`, an escaped backslash, so a literal `\u` cannot be misread as a Java escape. */
private const val ESCAPED_BACKSLASH = """\u005c"""

val ParsedSchema.kotlinPackage: String
    get() = file.packageName

/** All but the last part of [name], joined with dots; empty for a single-part name. */
fun packagePath(name: QualifiedName): String =
    if (name.parts.size > 1) name.parts.dropLast(1).joinToString(".") { it.name } else ""

/** Turns [text] into `///` doc comment lines. */
fun formatDocComment(text: String): List<String> =
    neutralizeLexicalHazards(DocMarkdownEscaper.escape(text)).lines()
        .map { if (it.isEmpty()) "///" else "/// $it" }

/**
 * Drops carriage returns and rewrites every backslash that would start a Java unicode escape
 * (an unescaped backslash followed by `u`) as [ESCAPED_BACKSLASH], since Java translates
 * unicode escapes even inside comments.
 */
fun neutralizeLexicalHazards(text: String): String {
    val noCarriageReturns = if ('\r' in text) text.replace("\r", "") else text
    // Fast path: without a backslash followed by `u` there is nothing to rewrite.
    if ("\\u" !in noCarriageReturns) return noCarriageReturns
    val out = StringBuilder(noCarriageReturns.length)
    var precedingBackslashes = 0
    for (i in noCarriageReturns.indices) {
        val c = noCarriageReturns[i]
        val eligible = c == '\\' && precedingBackslashes % 2 == 0 && i + 1 < noCarriageReturns.length &&
            noCarriageReturns[i + 1] == 'u'
        if (eligible) {
            out.append(ESCAPED_BACKSLASH)
            // The replacement ends with `c`, not a backslash, so the run count restarts.
            precedingBackslashes = 0
        } else if (c == '\\') {
            out.append(c)
            precedingBackslashes++
        } else {
            out.append(c)
            precedingBackslashes = 0
        }
    }
    return out.toString()
}
