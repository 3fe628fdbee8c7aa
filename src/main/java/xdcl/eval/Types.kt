package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.Value
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.TopLevelDecl
import xdcl.text.SourceMap

/** A schema's source text under its document name. */
data class NamedSchema(val documentName: String, val source: String)

/** A parsed schema, with the source map that locates its offsets. */
data class ParsedNamedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap)

/** A finding at [loc] (to [endLoc]) of [documentName]. */
data class EvalError(val loc: Int, val documentName: String, val message: String, val endLoc: Int = loc)

/** Maps a defaults rule block to the declaration whose defaults it sets; null when none. */
fun interface RuleResolver {
    fun resolve(registry: SchemaRegistry, rule: NamedBlock): TopLevelDecl?
}

/**
 * Resolved defaults: block name -> property name -> value, with the findings of resolving them.
 */
data class DefaultsEnvironment(
    val defaults: Map<String, Map<String, Value>>,
    val errors: List<EvalError>,
) {
    companion object {
        /** No defaults and no findings. */
        val EMPTY = DefaultsEnvironment(emptyMap(), emptyList())
    }
}
