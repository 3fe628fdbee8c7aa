package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType

/**
 * Renders XDCL [TypeExpr]s as Java source, and emits the per-node extraction code for
 * the runtime facades.
 *
 * Two facets, matching the two kinds of generated member:
 *
 * - **Accessors** are the user-facing property return types: leaves and composites wrap
 *   `Provider<…>` of their element type, while named types are returned as themselves.
 * - **Field initialisers** are the expressions that pull a field's value out of its
 *   configuration node.
 *
 * The two agree on the same element type: a container is always `List<E>`/`Map<K,V>`
 * (never a Gradle container), so nested providers are flattened.
 */
internal object TypeRendering {

    private const val PROVIDER = "org.gradle.api.provider.Provider"
    private const val LIST = "java.util.List"
    private const val MAP = "java.util.Map"
    private const val OPTIONAL = "java.util.Optional"

    /** A rendered Java type plus the imports it requires. */
    data class JavaType(val expression: String, val imports: Set<String>)

    /**
     * Renders the user-facing accessor type. A reference that resolves to a named type
     * renders as that type, wrapped in `Optional<…>` when [optional]; any other type
     * renders as `Provider<…>` of its element type.
     */
    fun accessor(
        type: TypeExpr,
        ctx: Context,
        builder: JavaFileBuilder,
        optional: Boolean = false,
        loc: Int = -1,
    ): JavaType =
        if (type is TypeRef) {
            /**
             * Non-named references still resolve through classify, so a scalar alias renders as
             * Provider<Integer> and a list alias as Provider<List<…>>; optional is ignored on this
             * path.
             */
            when (val c = classify(type, ctx, builder, loc)) {
                is Classified.Named -> optionalIf(optional, JavaType(c.ref, emptySet()))
                else -> provider(classified(c, ctx, builder, loc))
            }
        } else {
            // Containers never nest providers: a List<List<Int>> renders as
            // Provider<List<List<Integer>>>.
            provider(element(type, ctx, builder, loc))
        }

    /** Wraps [inner] in `Optional<…>` iff [optional], adding the import. */
    private fun optionalIf(optional: Boolean, inner: JavaType): JavaType =
        if (optional)
            /**
             * Optional wraps only named types here; element and provider types never reach this
             * path.
             */
            JavaType("Optional<${inner.expression}>", inner.imports + OPTIONAL)
        else
            inner

    /**
     * A non-nullable **element** type (the `E` in `Provider<E>` and `List<E>`), with
     * references expanded and containers flattened-by-type: a `List<RecordName>` element
     * is a list of the named type, not a list of providers.
     */
    private fun element(type: TypeExpr, ctx: Context, builder: JavaFileBuilder, loc: Int): JavaType =
        when (type) {
            is PrimitiveType -> JavaType(boxed(type.kind), emptySet())
            is ListType -> listType(element(type.element, ctx, builder, loc))
            is MapType -> mapType(
                element(type.key, ctx, builder, loc),
                element(type.value, ctx, builder, loc),
            )
            is UnionType, is RefinedType -> error("union/refinement types are alias-only")
            is TypeRef -> classified(classify(type, ctx, builder, loc), ctx, builder, loc)
        }

    /**
     * Named types are emitted by their reference string with no import, since builder.typeRef
     * returns the spelling to use in the file.
     */
    private fun classified(c: Classified, ctx: Context, builder: JavaFileBuilder, loc: Int): JavaType =
        when (c) {
            is Classified.Scalar -> JavaType(boxed(c.kind), emptySet())
            is Classified.Named -> JavaType(c.ref, emptySet())
            is Classified.ListOf -> listType(element(c.element, ctx, builder, loc))
            is Classified.MapOf -> mapType(
                element(c.key, ctx, builder, loc),
                element(c.value, ctx, builder, loc),
            )
        }

    /**
     * The import set records the fully qualified name while the expression uses the simple name,
     * so generated files must import every entry.
     */
    private fun listType(element: JavaType): JavaType =
        JavaType("List<${element.expression}>", element.imports + LIST)

    private fun mapType(key: JavaType, value: JavaType): JavaType =
        JavaType("Map<${key.expression}, ${value.expression}>", key.imports + value.imports + MAP)

    private fun provider(inner: JavaType): JavaType =
        JavaType("Provider<${inner.expression}>", inner.imports + PROVIDER)

    /** A primitive as its **boxed** Java type, so generics work uniformly (`List<Integer>`). */
    fun boxed(kind: PrimitiveKind): String =
        when (kind) {
            // Boxed names from java.lang need no import, so these add none.
            PrimitiveKind.Bool -> "Boolean"
            PrimitiveKind.Int -> "Integer"
            // Float maps to Double, which matches the asFloat extractor's result type in the
            // generated code.
            PrimitiveKind.Float -> "Double"
            PrimitiveKind.String -> "String"
            // Symbol shares String's representation and accessor, so generated code cannot tell
            // the two apart.
            PrimitiveKind.Symbol -> "String" // symbols are strings
        }

    // ---- Resolving a reference to what it expands to ------------------------------

    private sealed interface Classified {

        /** A scalar leaf reached through a primitive alias. */
        data class Scalar(val kind: PrimitiveKind) : Classified

        /** A named type by its Java-accessible type name. */
        data class Named(val ref: String) : Classified

        /** A container alias `List<…>`. */
        data class ListOf(val element: TypeExpr) : Classified

        /** A container alias `Map<…, …>`. */
        data class MapOf(val key: TypeExpr, val value: TypeExpr) : Classified
    }

    /**
     * @param aliases    the type-alias corpus (name → decl + package), for alias expansion.
     * @param records    the record corpus (name → decl + package).
     * @param traits     the trait corpus (name → decl + package).
     */
    data class Context(
        val aliases: Map<String, AliasEntry>,
        val records: Map<String, RecordEntry>,
        val traits: Map<String, TraitEntry>,
    ) {
        /**
         * associate keeps the last entry per simple name, so two declarations of one name in
         * different packages collapse to a single entry.
         */
        companion object {

            /** Indexes a corpus snapshot for lookup by simple name. */
            fun forUniverse(universe: SchemaUniverse): Context = Context(
                aliases = universe.typeAliases.associate {
                    // Keys are simple names only; qualified references reach aliases by their last
                    // segment in classify.
                    it.decl.name.name to AliasEntry(it.decl, it.origin.packageName)
                },
                records = universe.records.associate {
                    it.decl.name.name to RecordEntry(it.decl, it.origin.packageName)
                },
                traits = universe.traits.associate {
                    it.decl.name.name to TraitEntry(it.decl, it.origin.packageName)
                },
            )
        }
    }

    data class AliasEntry(val decl: TypeAliasDecl, val packageName: String)
    data class RecordEntry(val decl: RecordDecl, val packageName: String)
    data class TraitEntry(val decl: TraitDecl, val packageName: String)

    /**
     * Resolution order for a simple name is alias, then record, then trait, so an alias shadows a
     * record or trait of the same name. Each alias hop recurses through classifyAlias, and a
     * cyclic alias chain would not terminate.
     */
    private fun classify(ref: TypeRef, ctx: Context, builder: JavaFileBuilder, loc: Int): Classified {
        val parts = ref.name.parts
        if (parts.size == 1) {
            val name = parts[0].name
            ctx.aliases[name]?.let { return classifyAlias(name, it.decl, ctx, builder, loc) }
            ctx.records[name]?.let { return Classified.Named(builder.typeRef(name, it.packageName, loc)) }
            ctx.traits[name]?.let { return Classified.Named(builder.typeRef(name, it.packageName, loc)) }
            // An unknown name falls back to its Java spelling.
            return Classified.Named(JavaNames.javaName(name))
        }
        // A qualified reference: aliases resolve by their last segment.
        val simple = parts.last().name
        /**
         * Only aliases are matched by last segment; any other qualified name keeps its own package
         * path and is never checked against the record or trait corpus.
         */
        ctx.aliases[simple]?.let { return classifyAlias(simple, it.decl, ctx, builder, loc) }
        return Classified.Named(builder.typeRef(simple, packagePath(ref.name), loc))
    }

    /**
     * Union and refinement aliases become named types because element, convert and extractor
     * reject those types inline; every other alias expands to what it names.
     */
    private fun classifyAlias(
        aliasName: String,
        alias: TypeAliasDecl,
        ctx: Context,
        builder: JavaFileBuilder,
        loc: Int,
    ): Classified =
        when (val t = alias.type) {
            is UnionType, is RefinedType ->
                Classified.Named(
                    builder.typeRef(aliasName, ctx.aliases.getValue(aliasName).packageName, loc),
                )
            is PrimitiveType -> Classified.Scalar(t.kind)
            is ListType -> Classified.ListOf(t.element)
            is MapType -> Classified.MapOf(t.key, t.value)
            is TypeRef -> classify(t, ctx, builder, loc) // alias of alias/record
        }

    // ---- Field initialisers -------------------------------------------------------

    /**
     * How a field is initialised. A **leaf** field is stored as a provider of
     * [ProviderLeaf.innerType] (the boxed element type), extracted from the node by
     * [ProviderLeaf.extract]; a **direct** field is stored as an already-built value of
     * a named type.
     */
    sealed interface FieldInit {

        /** A leaf stored as a provider of [innerType], computed by [extract]. */
        data class ProviderLeaf(val innerType: String, val extract: String) : FieldInit

        /** A named-type field stored as a **single** value built by [expr]. */
        data class Direct(val expr: String) : FieldInit
    }

    /**
     * The initialiser for one field, given its XDCL name and type and whether its node is
     * looked up with `findField(...).map` (optional) or `field(...)` (required).
     */
    fun fieldInit(
        xdclName: String,
        type: TypeExpr,
        optional: Boolean,
        ctx: Context,
        builder: JavaFileBuilder,
        loc: Int = -1,
    ): FieldInit {
        // The name is quoted as-is with no escaping, so it must not contain a quote or backslash
        // to form a valid Java string literal.
        val q = '"' + xdclName + '"'

        // A bare reference to a named type is built directly from its sub-node, with no
        // provider layer.
        val subFacadeRef = (type as? TypeRef)?.let { classify(it, ctx, builder, loc) }
            .let { (it as? Classified.Named)?.ref }
        // Named types skip the provider layer: an optional one becomes Optional of the built
        // value, which matches the Optional accessor that accessor renders for the same reference.
        if (subFacadeRef != null) {
            return if (optional)
                FieldInit.Direct(
                    "node.findField($q).map(n -> $subFacadeRef.from(n, providers))",
                )
            else
                FieldInit.Direct("$subFacadeRef.from(node.field($q), providers)")
        }

        val elem = element(type, ctx, builder, loc)
        val innerType = elem.expression
        // An optional leaf extracts with the lambda variable "n", so nested extractors start at
        // depth 1 and use "n1", which keeps them from shadowing it; the missing case yields null
        // inside the provider rather than an empty value.
        return if (optional) {
            FieldInit.ProviderLeaf(
                innerType,
                "node.findField($q).map(n -> ${convert(type, "n", 1, ctx, builder, loc)}).orElse(null)",
            )
        } else {
            // A required leaf starts at depth 0 because no enclosing lambda has claimed "n" yet.
            FieldInit.ProviderLeaf(
                innerType,
                convert(type, "node.field($q)", 0, ctx, builder, loc),
            )
        }
    }

    /**
     * An expression that extracts a [type] from the node expression [nodeExpr] into its
     * non-nullable element representation. [depth] is the lambda-variable suffix counter
     * for nested element extractors.
     */
    private fun convert(
        type: TypeExpr,
        nodeExpr: String,
        depth: Int,
        ctx: Context,
        builder: JavaFileBuilder,
        loc: Int,
    ): String = when (type) {
        is PrimitiveType -> "$nodeExpr.${asAccessor(type.kind)}()"
        is ListType -> "$nodeExpr.asList(${extractor(type.element, depth, ctx, builder, loc)})"
        is MapType -> "$nodeExpr.asMap(${extractor(type.key, depth, ctx, builder, loc)}, " +
            "${extractor(type.value, depth, ctx, builder, loc)})"
        is UnionType, is RefinedType -> error("union/refinement types are alias-only")
        is TypeRef -> when (val c = classify(type, ctx, builder, loc)) {
            is Classified.Scalar -> "$nodeExpr.${asAccessor(c.kind)}()"
            is Classified.Named -> "${c.ref}.from($nodeExpr, providers)"
            is Classified.ListOf -> "$nodeExpr.asList(${extractor(c.element, depth, ctx, builder, loc)})"
            is Classified.MapOf -> "$nodeExpr.asMap(${extractor(c.key, depth, ctx, builder, loc)}, " +
                "${extractor(c.value, depth, ctx, builder, loc)})"
        }
    }

    /**
     * A **lambda-safe** one-element extraction function [type] → its element representation,
     * as an expression stable in a generic (target-typed) position: a method reference for a
     * scalar, a lambda `nX -> …` where a named type or a nested container must be built.
     * [depth] scopes the lambda parameter.
     */
    private fun extractor(type: TypeExpr, depth: Int, ctx: Context, builder: JavaFileBuilder, loc: Int): String {
        // The variable is taken before recursing; nested containers pass depth + 1, so a
        // List<List<Int>> extractor reads "n -> n.asList(ConfigurationNode::asInt)" at depth 0 and
        // "n1 -> …" one level further in.
        val v = lambdaVar(depth)
        return when (type) {
            is PrimitiveType -> "ConfigurationNode::${asAccessor(type.kind)}"
            is ListType, is MapType -> "$v -> ${convert(type, v, depth + 1, ctx, builder, loc)}"
            is UnionType, is RefinedType -> error("union/refinement types are alias-only")
            is TypeRef -> when (val c = classify(type, ctx, builder, loc)) {
                is Classified.Scalar -> "ConfigurationNode::${asAccessor(c.kind)}"
                is Classified.Named -> "$v -> ${c.ref}.from($v, providers)"
                is Classified.ListOf, is Classified.MapOf ->
                    "$v -> ${convert(type, v, depth + 1, ctx, builder, loc)}"
            }
        }
    }

    /** Depth 0 → "n", then "n1", "n2", … (nested lambdas never shadow). */
    private fun lambdaVar(depth: Int): String = if (depth == 0) "n" else "n$depth"

    /** The `ConfigurationNode` scalar accessor for a primitive. */
    fun asAccessor(kind: PrimitiveKind): String =
        when (kind) {
            // Each accessor's result must match boxed for the same kind, or the generated Provider
            // type and its extractor would disagree.
            PrimitiveKind.Bool -> "asBool"
            PrimitiveKind.Int -> "asInt"
            PrimitiveKind.Float -> "asFloat"
            PrimitiveKind.String -> "asString"
            // Symbol is read with the same accessor as String, consistent with boxed.
            PrimitiveKind.Symbol -> "asString"
        }
}
