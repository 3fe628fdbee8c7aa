package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.TopLevelDecl

/** The outcome of [SchemaRegistry.buildFromParsed]. */
sealed class RegistryBuildResult {
    /** Every schema checked out. */
    data class Built(val registry: SchemaRegistry) : RegistryBuildResult()

    /** The findings, with the source maps of their schemas by document name. */
    data class Errors(
        val errors: List<EvalError>,
        val schemaSourceMaps: Map<String, xdcl.text.SourceMap>,
    ) : RegistryBuildResult()
}

/** SKELETON: filled in by the eval work. */
class SchemaRegistry private constructor() {
    /** The template or extension that a config block named [blockName] belongs to. */
    fun declForBlock(blockName: String): TopLevelDecl? = TODO()

    /** A declaration's own properties, then its traits'. */
    fun propertiesOf(decl: TopLevelDecl): List<PropertyDecl> = TODO()

    /** The block's first assignment of its declared `List<default>` property, or null. */
    fun defaultRuleProperty(block: NamedBlock): PropertyAssignment? = TODO()

    /** The block's first assignment of its declared `Map<String, default>` property, or null. */
    fun prefabRuleProperty(block: NamedBlock): PropertyAssignment? = TODO()

    companion object {
        fun buildFromParsed(schemas: List<ParsedNamedSchema>): RegistryBuildResult = TODO()
    }
}
