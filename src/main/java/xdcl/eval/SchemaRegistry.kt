package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageName
import xdcl.text.SourceMap

/** The outcome of [SchemaRegistry.buildFromParsed]. */
sealed class RegistryBuildResult {
    /** Every schema checked out. */
    data class Built(val registry: SchemaRegistry) : RegistryBuildResult()

    /** The findings, with the source maps of their schemas by document name. */
    data class Errors(
        val errors: List<EvalError>,
        val schemaSourceMaps: Map<String, SourceMap>,
    ) : RegistryBuildResult()
}

/**
 * Every declaration of a set of schemas, checked, and looked up by name.
 *
 * A one-part name resolves by simple name, its own package first; a dotted one by package and name.
 */
class SchemaRegistry private constructor(private val entries: List<Entry>) {

    /** A declaration with its package and the document it came from. */
    class Entry(val decl: TopLevelDecl, val pkg: String, val documentName: String)

    private val byDecl: Map<TopLevelDecl, Entry> = entries.associateBy { it.decl }

    /** The names `default` may be spelt as: the slot of a defaults rule or a prefab use. */
    private fun isDefault(ref: TypeRef): Boolean =
        ref.name.parts.size == 1 && ref.name.parts[0].name == DEFAULT

    /** The declaration [ref] names, seen from package [fromPkg], or null. */
    fun resolve(ref: TypeRef, fromPkg: String): Entry? {
        val parts = ref.name.parts
        val simple = parts.last().name
        if (parts.size > 1) {
            val pkg = parts.dropLast(1).joinToString(".") { it.name }
            return entries.firstOrNull { it.pkg == pkg && it.decl.name.name == simple }
        }
        val named = entries.filter { it.decl.name.name == simple }
        return named.firstOrNull { it.pkg == fromPkg } ?: named.firstOrNull()
    }

    /** The package [decl] was declared in. */
    fun packageOf(decl: TopLevelDecl): String = byDecl[decl]?.pkg ?: ""

    /** The template or extension that a config block named [blockName] belongs to. */
    fun declForBlock(blockName: String): TopLevelDecl? =
        entries.firstOrNull { (it.decl is TemplateDecl || it.decl is ExtensionDecl) && blockNameOf(it.decl) == blockName }
            ?.decl

    /** The names of every config block some template or extension takes. */
    fun blockNames(): List<String> =
        entries.filter { it.decl is TemplateDecl || it.decl is ExtensionDecl }.map { blockNameOf(it.decl) }

    /** A declaration's own properties, then its traits'. */
    fun propertiesOf(decl: TopLevelDecl): List<PropertyDecl> {
        val (own, traits) = when (decl) {
            is TraitDecl -> decl.properties to emptyList()
            is RecordDecl -> decl.properties to decl.traits
            is TemplateDecl -> decl.root.properties to decl.traits
            is ExtensionDecl -> decl.root.properties to decl.traits
            is TypeAliasDecl -> return emptyList()
        }
        val pkg = packageOf(decl)
        return own + traits.flatMap { ref ->
            (resolve(ref, pkg)?.decl as? TraitDecl)?.properties.orEmpty()
        }
    }

    /** The block's first assignment of its declared `List<default>` property, or null. */
    fun defaultRuleProperty(block: NamedBlock): PropertyAssignment? =
        ruleProperty(block) { it is ListType && it.element is TypeRef && isDefault(it.element) }

    /** The block's first assignment of its declared `Map<String, default>` property, or null. */
    fun prefabRuleProperty(block: NamedBlock): PropertyAssignment? =
        ruleProperty(block) {
            it is MapType && it.key == PrimitiveType(PrimitiveKind.String) &&
                it.value is TypeRef && isDefault(it.value)
        }

    /** The block's first assignment of the first declared property whose type passes [typed]. */
    private fun ruleProperty(block: NamedBlock, typed: (TypeExpr) -> Boolean): PropertyAssignment? {
        val decl = declForBlock(block.name.name) ?: return null
        val property = propertiesOf(decl).firstOrNull { typed(it.type) } ?: return null
        return block.properties.firstOrNull { it.name.name == property.name.name }
    }

    companion object {
        /** The slot name of a defaults rule or prefab. */
        private const val DEFAULT = "default"

        /** The config block name of a template or extension: its name, first letter lowered. */
        fun blockNameOf(decl: TopLevelDecl): String = decl.name.name.replaceFirstChar { it.lowercaseChar() }

        /** Indexes and checks [schemas]; every finding is located at the name at fault. */
        fun buildFromParsed(schemas: List<ParsedNamedSchema>): RegistryBuildResult {
            val entries = ArrayList<Entry>()
            val errors = ArrayList<EvalError>()
            for (schema in schemas) {
                for (decl in schema.file.decls) {
                    val entry = Entry(decl, schema.file.packageName, schema.documentName)
                    if (entries.any { it.pkg == entry.pkg && it.decl.name.name == decl.name.name }) {
                        errors += EvalError(
                            decl.name.loc, schema.documentName,
                            "duplicate declaration '${decl.name.name}' in package '${entry.pkg}'",
                        )
                    } else {
                        entries += entry
                    }
                }
            }
            val registry = SchemaRegistry(entries)
            for (entry in entries) errors += registry.check(entry)
            return if (errors.isEmpty()) RegistryBuildResult.Built(registry)
            else RegistryBuildResult.Errors(errors, schemas.associate { it.documentName to it.sourceMap })
        }
    }

    /** The findings of one declaration: its references, its `:` list, its alias target. */
    private fun check(entry: Entry): List<EvalError> {
        val errors = ArrayList<EvalError>()
        fun error(loc: Int, message: String) {
            errors += EvalError(loc, entry.documentName, message)
        }

        /** Checks the references in [type]; [slotOk] tells whether `default` may stand here. */
        fun checkType(type: TypeExpr, slotOk: Boolean) {
            when (type) {
                is PrimitiveType -> Unit
                is ListType -> checkType(type.element, true)
                is MapType -> {
                    checkType(type.key, false)
                    checkType(type.value, true)
                }
                is UnionType -> type.branches.forEach { checkType(it.type, false) }
                is RefinedType -> checkType(type.base, false)
                is TypeRef -> when {
                    isDefault(type) ->
                        if (!slotOk) error(type.loc, "'default' may only be a List element or a Map value")
                    resolve(type, entry.pkg) == null -> {
                        val name = type.name.parts.joinToString(".") { it.name }
                        val known = entries.map { it.decl.name.name } + PrimitiveKind.entries.map { it.name }
                        error(type.loc, "unknown type '$name'" + (DidYouMean.suggest(name, known) ?: ""))
                    }
                }
            }
        }

        val decl = entry.decl
        val traits = when (decl) {
            is RecordDecl -> decl.traits
            is TemplateDecl -> decl.traits
            is ExtensionDecl -> decl.traits
            else -> emptyList()
        }
        for (ref in traits) {
            val target = resolve(ref, entry.pkg)
            if (target == null) checkType(ref, false)
            else if (target.decl !is TraitDecl) error(ref.loc, "'${target.decl.name.name}' is not a trait")
        }
        when (decl) {
            is TraitDecl -> decl.properties.forEach { checkType(it.type, false) }
            is RecordDecl -> decl.properties.forEach { checkType(it.type, false) }
            is TemplateDecl -> decl.root.properties.forEach { checkType(it.type, false) }
            is ExtensionDecl -> decl.root.properties.forEach { checkType(it.type, false) }
            is TypeAliasDecl -> {
                checkType(decl.type, false)
                if (errors.isEmpty()) checkAlias(entry, decl, ::error)
            }
        }
        return errors
    }

    /** An alias must not reach itself, and a refinement's base must reach a primitive. */
    private fun checkAlias(entry: Entry, decl: TypeAliasDecl, error: (Int, String) -> Unit) {
        val seen = HashSet<TopLevelDecl>()
        var type: TypeExpr = decl.type
        var pkg = entry.pkg
        var refinement = false
        // Follows the alias through named aliases and refinement bases until it leaves them.
        while (true) {
            if (type is RefinedType) {
                refinement = true
                type = type.base
                continue
            }
            val target = (type as? TypeRef)?.let { resolve(it, pkg) }
            if (target?.decl !is TypeAliasDecl) break
            if (target.decl === decl) {
                error(decl.name.loc, "type alias '${decl.name.name}' refers to itself")
                return
            }
            // A cycle that this alias only leads into is reported at the aliases on it.
            if (!seen.add(target.decl)) return
            type = (target.decl as TypeAliasDecl).type
            pkg = target.pkg
        }
        if (refinement && type !is PrimitiveType) {
            error(decl.name.loc, "the base of refinement '${decl.name.name}' must be a primitive type")
        }
    }
}
