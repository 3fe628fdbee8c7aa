package xdcl.data

import xdcl.data.ast.BlockValue
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.FloatValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.text.Language
import xdcl.text.ParseError
import xdcl.text.ParseFailure
import xdcl.text.SourceMap
import xdcl.text.Token
import xdcl.text.TokenCursor
import xdcl.text.TokenKind

/** The outcome of parsing a config. */
sealed class ParseResult {
    /** Locates the offsets of the parsed source. */
    abstract val sourceMap: SourceMap

    /** A parsed [file]. */
    data class Valid(val file: ConfigFile, override val sourceMap: SourceMap) : ParseResult()

    /** A config with [errors] (its first one). */
    data class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult()
}

/** Parses `.xdcl` configs; see DESIGN "xdcl.data" for the grammar. */
object Parser {

    /** Parses [source]; an invalid one yields its first error. [documentName] is for the caller's messages. */
    fun parse(documentName: String, source: String): ParseResult {
        val sourceMap = SourceMap(source)
        return try {
            ParseResult.Valid(ConfigParser(TokenCursor(source, Language.Config)).file(), sourceMap)
        } catch (e: ParseFailure) {
            ParseResult.Invalid(listOf(e.error), sourceMap)
        }
    }
}

/**
 * A recursive-descent parser of one config over [t]. Each value spans from its first token's start
 * to its last token's end, so slicing the source with `loc`/`endLoc` gives it as written.
 */
private class ConfigParser(private val t: TokenCursor) {

    /** `(NAME block)*`. */
    fun file(): ConfigFile {
        val bodies = ArrayList<NamedBlock>()
        while (t.peek().kind != TokenKind.End) bodies += namedBlock(t.expectName("a block name"))
        return ConfigFile(bodies)
    }

    /** The block after [name], located at the name. */
    private fun namedBlock(name: Token): NamedBlock {
        val (properties, end) = block()
        return NamedBlock(Identifier(name.text, name.start), properties, name.start, end)
    }

    /** `'{' (NAME value)* '}'`: the assignments and the offset just past `}`. */
    private fun block(): Pair<List<PropertyAssignment>, Int> {
        t.expect("{")
        val properties = ArrayList<PropertyAssignment>()
        while (!t.isPunct("}")) {
            val name = t.expectName("a property name or '}'")
            properties += PropertyAssignment(Identifier(name.text, name.start), value())
        }
        return properties to t.next().end
    }

    /** A string, number, `true`/`false`, symbol, list, bare block or named block. */
    private fun value(): Value {
        val token = t.peek()
        return when (token.kind) {
            TokenKind.Str -> StringValue(t.next().text, token.start, token.end)
            TokenKind.Symbol -> SymbolValue(t.next().text, token.start, token.end)
            // The lexer has checked that an Int fits a Long.
            TokenKind.Int -> IntValue(t.next().text.toLong(), token.start, token.end)
            TokenKind.Float -> FloatValue(t.next().text.toDouble(), token.start, token.end)
            TokenKind.Name -> {
                t.next()
                when {
                    token.text == "true" || token.text == "false" ->
                        BoolValue(token.text == "true", token.start, token.end)
                    t.isPunct("{") -> namedBlock(token)
                    else -> t.fail(token, "expected a value")
                }
            }
            else -> when {
                t.isPunct("[") -> list()
                t.isPunct("{") -> {
                    val (properties, end) = block()
                    BlockValue(properties, token.start, end)
                }
                else -> t.fail(token, "expected a value")
            }
        }
    }

    /** `'[' (value (',' value)* ','?)? ']'`. */
    private fun list(): ListValue {
        val start = t.next().start
        val elements = ArrayList<Value>()
        while (!t.isPunct("]")) {
            elements += value()
            // Without a comma the list must end here; with one, a `]` may still follow.
            if (!t.accept(",")) break
        }
        return ListValue(elements, start, t.expect("]").end)
    }
}
