package xdcl.schema

import xdcl.schema.ast.SchemaFile
import xdcl.text.ParseError
import xdcl.text.SourceMap

/** The outcome of parsing a schema. */
sealed class ParseResult {
    abstract val sourceMap: SourceMap

    data class Valid(val file: SchemaFile, override val sourceMap: SourceMap) : ParseResult()

    data class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult()
}

/** SKELETON. */
object Parser {
    fun parse(documentName: String, source: String): ParseResult = TODO()
}
