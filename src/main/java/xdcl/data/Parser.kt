package xdcl.data

import xdcl.data.ast.ConfigFile
import xdcl.text.ParseError
import xdcl.text.SourceMap

/** The outcome of parsing a config. */
sealed class ParseResult {
    abstract val sourceMap: SourceMap

    data class Valid(val file: ConfigFile, override val sourceMap: SourceMap) : ParseResult()

    data class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult()
}

/** SKELETON. */
object Parser {
    fun parse(documentName: String, source: String): ParseResult = TODO()
}
