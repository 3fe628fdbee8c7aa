/*
 * Pairs a schema document's name with its parsed file and source map.
 */
package xdcl.gradleplugin

import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap

internal data class ParsedSchema(
    val documentName: String,
    val file: SchemaFile,
    val sourceMap: SourceMap,
)
