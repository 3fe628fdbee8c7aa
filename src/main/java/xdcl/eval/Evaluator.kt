package xdcl.eval

import xdcl.data.ast.BlockValue
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.text.SourceMap

/** Checks a config's values against the types its schemas declare. */
object Evaluator {
    /** The findings of checking a config. */
    data class Result(val errors: List<EvalError>)

    /**
     * Checks each top-level block of [file] against the template or extension it belongs to.
     * [env] supplies defaults that stand in for missing required properties; [ruleResolver]
     * maps a defaults rule to the declaration it sets defaults for.
     */
    fun evaluate(
        registry: SchemaRegistry,
        file: ConfigFile,
        @Suppress("UNUSED_PARAMETER") sourceMap: SourceMap,
        env: DefaultsEnvironment,
        ruleResolver: RuleResolver,
    ): Result {
        val check = Check(registry, env, ruleResolver)
        return Result(
            file.bodies.flatMap { block ->
                val decl = registry.declForBlock(block.name.name)
                if (decl == null) {
                    val hint = DidYouMean.suggest(block.name.name, registry.blockNames()) ?: ""
                    listOf(error(block.name.loc, block.name.loc, "unknown block '${block.name.name}'$hint"))
                } else {
                    check.properties(
                        block.properties, registry.propertiesOf(decl), registry.packageOf(decl),
                        required = SchemaRegistry.blockNameOf(decl), at = block,
                    )
                }
            },
        )
    }

    /** The document name is filled in by the caller, which knows which config it checked. */
    private fun error(loc: Int, endLoc: Int, message: String) = EvalError(loc, "", message, endLoc)

    /** One run's inputs: the registry, the defaults and the rule resolver. */
    private class Check(val registry: SchemaRegistry, val env: DefaultsEnvironment, val ruleResolver: RuleResolver) {

        /**
         * The findings of [assignments] against [declared]. With [required] (the defaults key of
         * the block or record), each non-optional property must be set here or have a default.
         */
        fun properties(
            assignments: List<PropertyAssignment>,
            declared: List<PropertyDecl>,
            pkg: String,
            required: String?,
            at: Value,
        ): List<EvalError> {
            val errors = ArrayList<EvalError>()
            for (assignment in assignments) {
                val name = assignment.name.name
                val property = declared.firstOrNull { it.name.name == name }
                if (property == null) {
                    val hint = DidYouMean.suggest(name, declared.map { it.name.name }) ?: ""
                    errors += error(assignment.name.loc, assignment.value.endLoc, "unknown property '$name'$hint")
                } else {
                    errors += value(assignment.value, property.type, pkg)
                }
            }
            if (required == null) return errors
            val set = assignments.map { it.name.name }.toSet()
            for (property in declared) {
                val name = property.name.name
                if (property.optional || name in set || env.defaults[required]?.containsKey(name) == true) continue
                errors += error(at.loc, at.endLoc, "missing required property '$name'")
            }
            return errors
        }

        /** The findings of [value] against [type], as seen from package [pkg]. */
        fun value(value: Value, type: TypeExpr, pkg: String): List<EvalError> {
            val mismatch = listOf(error(value.loc, value.endLoc, "expected ${describe(type)}, found ${kindOf(value)}"))
            return when (type) {
                is PrimitiveType -> if (accepts(type.kind, value)) emptyList() else mismatch
                is ListType ->
                    if (value is ListValue) value.elements.flatMap { this.value(it, type.element, pkg) } else mismatch
                is MapType ->
                    if (value is BlockValue) value.properties.flatMap { this.value(it.value, type.value, pkg) }
                    else mismatch
                is UnionType ->
                    if (type.branches.any { this.value(value, it.type, pkg).isEmpty() }) emptyList()
                    else mismatch
                is RefinedType -> value(value, type.base, pkg).ifEmpty { refinement(value, type) }
                is TypeRef -> reference(value, type, pkg, mismatch)
            }
        }

        /** A `default` slot, or the declaration [type] names. */
        private fun reference(value: Value, type: TypeRef, pkg: String, mismatch: List<EvalError>): List<EvalError> {
            if (type.name.parts.size == 1 && type.name.parts[0].name == "default") return defaultSlot(value, mismatch)
            val entry = registry.resolve(type, pkg) ?: return mismatch
            val decl = entry.decl
            if (decl is TypeAliasDecl) return value(value, decl.type, entry.pkg)
            if (value !is BlockValue) return mismatch
            return properties(
                value.properties, registry.propertiesOf(decl), entry.pkg,
                required = if (decl is RecordDecl) SchemaRegistry.blockNameOf(decl) else null, at = value,
            )
        }

        /** A defaults rule (a named block, nothing required) or a prefab name. */
        private fun defaultSlot(value: Value, mismatch: List<EvalError>): List<EvalError> = when (value) {
            is StringValue -> emptyList()
            is NamedBlock -> {
                val target = ruleResolver.resolve(registry, value)
                if (target == null) {
                    val hint = DidYouMean.suggest(value.name.name, registry.blockNames()) ?: ""
                    listOf(error(value.name.loc, value.endLoc, "unknown defaults target '${value.name.name}'$hint"))
                } else {
                    properties(value.properties, registry.propertiesOf(target), registry.packageOf(target), null, value)
                }
            }
            else -> mismatch
        }

        /** The range or whole-string pattern of a refinement, once the base accepted [value]. */
        private fun refinement(value: Value, type: RefinedType): List<EvalError> {
            val range = type.range
            val pattern = type.pattern
            val number = when (value) {
                is IntValue -> value.value.toDouble()
                is FloatValue -> value.value
                else -> null
            }
            val text = (value as? StringValue)?.value ?: (value as? SymbolValue)?.value
            val message = when {
                range != null && number != null && (number < range.min || number > range.max) ->
                    "value ${render(number)} is outside ${render(range.min)}..${render(range.max)}"
                pattern != null && text != null && !Regex(pattern).matches(text) ->
                    "value \"$text\" does not match \"$pattern\""
                else -> return emptyList()
            }
            return listOf(error(value.loc, value.endLoc, message))
        }
    }

    /** Whether a value of [kind] may be [value]; an Int value also stands for a Float. */
    private fun accepts(kind: PrimitiveKind, value: Value): Boolean = when (kind) {
        PrimitiveKind.Int -> value is IntValue
        PrimitiveKind.Float -> value is IntValue || value is FloatValue
        PrimitiveKind.Bool -> value is BoolValue
        PrimitiveKind.String -> value is StringValue
        PrimitiveKind.Symbol -> value is SymbolValue
    }

    /** A number without a `.0` when it is whole. */
    private fun render(number: Double): String =
        if (number == Math.floor(number) && !number.isInfinite()) number.toLong().toString() else number.toString()

    /** The kind of [value] as a message names it. */
    private fun kindOf(value: Value): String = when (value) {
        is IntValue -> "Int"
        is FloatValue -> "Float"
        is BoolValue -> "Bool"
        is StringValue -> "String"
        is SymbolValue -> "Symbol"
        is ListValue -> "a list"
        is BlockValue -> "a block"
        is NamedBlock -> "block '${value.name.name}'"
    }

    /** [type] as written in a schema. */
    private fun describe(type: TypeExpr): String = when (type) {
        is PrimitiveType -> type.kind.name
        is ListType -> "List<${describe(type.element)}>"
        is MapType -> "Map<${describe(type.key)}, ${describe(type.value)}>"
        is TypeRef -> type.name.parts.joinToString(".") { it.name }
        is UnionType -> type.branches.joinToString(" | ") { describe(it.type) }
        is RefinedType -> describe(type.base)
    }
}
