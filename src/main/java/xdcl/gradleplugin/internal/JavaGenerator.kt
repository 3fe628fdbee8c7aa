package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.gradleplugin.CodegenException
import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageName

/** `\u005c`, an escaped backslash, so a literal `\u` cannot be misread as a Java escape. */
private const val ESCAPED_BACKSLASH = """\u005c"""

internal val ParsedSchema.packageName: String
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

/**
 * Java facade generation: a pure translation `AST -> Java source text`.
 *
 * One interface is emitted per trait, record, template, extension, union and refinement. Every facade
 * except a trait gets a static `from(ConfigurationNode, ProviderFactory)` factory and a nested `final`
 * implementation class whose fields are resolved once at construction. Output follows the universe's
 * declaration order and is kept in an insertion-ordered map.
 */
@Suppress("LongParameterList")
internal object JavaGenerator {

    /** Level-1 member indentation (4 spaces). */
    private const val MEMBER_INDENT: String = "    "

    /** Level-2 (inside a nested `Impl`/`Value` class and its `from`) indentation (8 spaces). */
    private const val NESTED_MEMBER_INDENT: String = "        "

    private const val CONFIG_NODE: String = "org.gradle.api.xdcl.ConfigurationNode"

    private const val PROVIDER_FACTORY: String = "org.gradle.api.provider.ProviderFactory"

    /** The gradle `bootstrap` package, whose defaults-contributor traits are left out of supertypes. */
    private const val BOOTSTRAP_PACKAGE: String = "xdcl.gradle.bootstrap"

    /** The two defaults-slot contributor traits the bootstrap model contributes. */
    private val CONTRIBUTOR_TRAITS: Set<String> = setOf("DefaultsContributor", "PrefabsContributor")

    /**
     * Generates one `.java` facade per emittable declaration in [universe].
     *
     * @param universe the build's own model; one facade is produced per emittable declaration here.
     * @param lookupUniverse every document in scope; type references resolve through it.
     */
    @Suppress("ReturnCount")
    fun generate(universe: SchemaUniverse, lookupUniverse: SchemaUniverse): Output {
        // Reject illegal Java package segments up front with a positioned diagnostic.
        validateSourcePackages(universe)
        val ctx = TypeRendering.Context.forUniverse(lookupUniverse)
        // Computed once per generate() call.
        val unionSupers = buildUnionSupers(universe, ctx)
        // Keys are file paths. Two declarations that map to the same path overwrite each other's
        // content, yet facadeCount still counts both.
        val files = LinkedHashMap<String, String>()
        var facadeCount = 0

        for (entry in universe.traits) {
            val path = fileOf(entry)
            // `at { }` turns an IllegalFacadePackage into a CodegenException positioned in this entry's document.
            files[path] = entry.at { renderTrait(entry.origin.packageName, entry.decl, ctx) }
            ++facadeCount
        }
        for (entry in universe.records) {
            val path = fileOf(entry)
            files[path] = entry.at { renderRecord(entry.origin.packageName, entry.decl, ctx, unionSupers) }
            ++facadeCount
        }
        for (entry in universe.templates) {
            val path = fileOf(entry)
            files[path] = entry.at { renderTemplate(entry.origin.packageName, entry.decl, ctx) }
            ++facadeCount
        }
        for (entry in universe.extensions) {
            val path = fileOf(entry)
            files[path] = entry.at { renderExtension(entry.origin.packageName, entry.decl, ctx) }
            ++facadeCount
        }
        for (entry in universe.typeAliases) {
            val pkg = entry.origin.packageName
            when (entry.decl.type) {
                is UnionType -> {
                    val path = fileOf(entry)
                    files[path] = entry.at { renderUnion(pkg, entry.decl, ctx) }
                    ++facadeCount
                }
                is RefinedType -> {
                    val path = fileOf(entry)
                    files[path] = entry.at { renderRefinement(pkg, entry.decl, ctx, unionSupers) }
                    ++facadeCount
                }
                else -> Unit                          // other aliases get no facade
            }
        }
        return Output(files = files, facadeCount = facadeCount)
    }

    /** The emitted `.java` path for a declaration's [entry] (origin package dir + Java simple name). */
    private fun fileOf(entry: DeclEntry<*>): String =
        pathFor(entry.origin.packageName, JavaNames.javaName(entry.decl.name.name) + ".java")

    /**
     * Rejects an origin whose `package` path contains a segment that is not a legal Java package
     * segment, throwing a [CodegenException] naming the document, segment, and source location.
     * Each document is checked once, in universe order.
     */
    private fun validateSourcePackages(universe: SchemaUniverse) {
        // distinctBy on documentName checks each document once, so the first error found in
        // universe order is the one reported.
        for (origin in sourceOrigins(universe)) {
            // A document without a `package` clause is skipped: an empty package is legal and the
            // files land at the output root.
            val pkg = origin.file.pkg ?: continue
            for (segment in pkg.name.parts) {
                val name = segment.name
                if (!JavaNames.isLegalPackageSegment(name)) {
                    throw CodegenException(
                        origin.documentName,
                        segment.loc,
                        origin.sourceMap,
                        "package segment '$name' is not a valid Java package name; " +
                            "facades cannot be generated under it",
                    )
                }
            }
        }
    }

    /** The ordered, deduped-by-document origins of [universe]'s declarations. */
    private fun sourceOrigins(universe: SchemaUniverse): List<ParsedSchema> =
        (universe.traits + universe.records + universe.templates + universe.extensions + universe.typeAliases)
            .map { it.origin }
            .distinctBy { it.documentName }

    /**
     * Runs [render], rethrowing any [IllegalFacadePackage] as a [CodegenException] positioned in [this]
     * entry's document. Falls back to the entry's own declaration name when the exception carried no
     * position.
     */
    private fun <T> DeclEntry<*>.at(render: () -> T): T =
        try {
            render()
        } catch (e: IllegalFacadePackage) {
            // A negative loc means the exception carried no position, so the error points at the
            // declaration's name instead. For example, loc -1 falls back to decl.name.loc.
            val loc = if (e.loc >= 0) e.loc else decl.name.loc
            // The `!!` assumes every IllegalFacadePackage carries a message; one without a message
            // fails here with a NullPointerException instead of a CodegenException.
            throw CodegenException(origin.documentName, loc, origin.sourceMap, e.message!!)
        }

    // ----- traits ---------------------------------------------------------------------------------

    /** A capability contract: a plain `Facade`, no factory, no implementation. */
    private fun renderTrait(pkg: String, decl: TraitDecl, ctx: TypeRendering.Context): String {
        // A trait gets no factory and no Impl, so only the Facade import is needed.
        val b = JavaFileBuilder(pkg).imports("org.gradle.api.xdcl.Facade")
        val name = b.typeRef(decl.name.name, pkg)
        val accessors = renderAccessors(decl.properties, ctx, b)
        b.docComment(decl.docs, escapeNote(decl.name.name)).line("public interface $name extends Facade {")
        if (accessors.isNotEmpty()) b.line(accessors)
        return b.line("}").build()
    }

    // ----- templates ------------------------------------------------------------------------------

    /** A template: own interface + `TemplateFacade` + composed traits' interfaces, plus its `Impl`. */
    private fun renderTemplate(pkg: String, decl: TemplateDecl, ctx: TypeRendering.Context): String {
        val b = JavaFileBuilder(pkg).imports(
            "org.gradle.api.xdcl.TemplateFacade",
            CONFIG_NODE,
            PROVIDER_FACTORY,
        )
        val name = b.typeRef(decl.name.name, pkg)
        // TemplateFacade comes before the composed traits, and traits from the bootstrap
        // contributor set are dropped from the clause. Their properties still go into the Impl
        // through mergedProps.
        val supers = listOf("TemplateFacade") + traitSupers(decl.traits, ctx, b)
        val accessors = renderAccessors(decl.root.properties, ctx, b)
        // The Impl is built before any line of the interface header is written. Its imports are
        // collected into the builder before build(), and the interface itself declares only the
        // root's own accessors; trait accessors are inherited.
        val implBody = implLines(name, mergedProps(decl.root.properties, decl.traits, ctx), ctx, b)
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("public interface $name extends ${supers.joinToString(", ")} {")
        if (accessors.isNotEmpty()) b.line(accessors).line("")
        return b.line(fromFactory(name)).line("").lines(implBody.indent(MEMBER_INDENT)).line("}").build()
    }

    // ----- extensions -----------------------------------------------------------------------------

    /** An extension facade: like a template but extends `ExtensionFacade`. */
    private fun renderExtension(pkg: String, decl: ExtensionDecl, ctx: TypeRendering.Context): String {
        val b = JavaFileBuilder(pkg).imports(
            "org.gradle.api.xdcl.ExtensionFacade",
            CONFIG_NODE,
            PROVIDER_FACTORY,
        )
        val name = b.typeRef(decl.name.name, pkg)
        val supers = listOf("ExtensionFacade") + traitSupers(decl.traits, ctx, b)
        val accessors = renderAccessors(decl.root.properties, ctx, b)
        val implBody = implLines(name, mergedProps(decl.root.properties, decl.traits, ctx), ctx, b)
        // Same layout as renderTemplate with ExtensionFacade as the first supertype, so a change
        // to one should be mirrored in the other.
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("public interface $name extends ${supers.joinToString(", ")} {")
        if (accessors.isNotEmpty()) b.line(accessors).line("")
        return b.line(fromFactory(name)).line("").lines(implBody.indent(MEMBER_INDENT)).line("}").build()
    }

    // ----- records --------------------------------------------------------------------------------

    /** A record: `non-sealed` if also referenced by a union, else a plain member; with an `Impl`. */
    private fun renderRecord(
        pkg: String,
        decl: RecordDecl,
        ctx: TypeRendering.Context,
        unionSupers: Map<String, List<UnionMember>>,
    ): String {
        val b = JavaFileBuilder(pkg).imports(CONFIG_NODE, PROVIDER_FACTORY)
        val name = b.typeRef(decl.name.name, pkg)
        // Union supertypes come after the trait supertypes in the extends clause. A non-empty list
        // also makes the interface `non-sealed`, which a permitted subtype of a sealed interface
        // must be, or be sealed or final itself.
        val unions = unionRefs(decl.name.name, unionSupers, b)
        val traitsAndUnions = traitSupers(decl.traits, ctx, b) + unions
        // Java needs at least one type after `extends`, so a record with no emitted traits and no
        // unions falls back to `Facade`. This also covers a record whose only trait is a bootstrap
        // contributor. The import is added only on this path.
        val supers = traitsAndUnions.ifEmpty {
            b.imports("org.gradle.api.xdcl.Facade"); listOf("Facade")
        }
        val accessors = renderAccessors(decl.properties, ctx, b)
        val implBody = implLines(name, mergedProps(decl.properties, decl.traits, ctx), ctx, b)
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("${interfaceKeyword(unions)} $name extends ${supers.joinToString(", ")} {")
        if (accessors.isNotEmpty()) b.line(accessors).line("")
        return b.line(fromFactory(name)).line("").lines(implBody.indent(MEMBER_INDENT)).line("}").build()
    }

    // ----- refinements ----------------------------------------------------------------------------

    /** A refinement: a marked interface with one `Provider<T>`; `non-sealed` if union-referenced. */
    private fun renderRefinement(
        pkg: String,
        decl: TypeAliasDecl,
        ctx: TypeRendering.Context,
        unionSupers: Map<String, List<UnionMember>>,
    ): String {
        val refined = decl.type as RefinedType
        // Nested refinements and alias chains all reduce to one primitive kind. For example, a
        // refinement whose base is an alias of a refinement of Int gives Int and the RefinedInt
        // marker.
        val baseK = baseKindOf(refined.base, ctx)
        val marker = refinedMarker(baseK)
        val b = JavaFileBuilder(pkg).imports(
            "org.gradle.api.xdcl.$marker",
            "org.gradle.api.provider.Provider",
            CONFIG_NODE,
            PROVIDER_FACTORY,
        )
        val name = b.typeRef(decl.name.name, pkg)
        val unions = unionRefs(decl.name.name, unionSupers, b)
        // The marker is always first. A refinement named as a union branch also extends that
        // union, which is why it must be non-sealed.
        val supers = listOf(marker) + unions
        return b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("${interfaceKeyword(unions)} $name extends ${supers.joinToString(", ")} {")
            .line("${MEMBER_INDENT}Provider<${TypeRendering.boxed(baseK)}> value();").line("")
            .line(fromFactory(name)).line("").lines(scalarImplLines(name, baseK).indent(MEMBER_INDENT))
            .line("}").build()
    }

    /** `non-sealed` for a declaration a closed union branches on ([unions] nonempty), else plain. */
    private fun interfaceKeyword(unions: List<String>): String =
        if (unions.isEmpty()) "public interface" else "public non-sealed interface"

    // ----- unions ---------------------------------------------------------------------------------

    /**
     * A union: a `sealed` interface `permits` the branches' facades (a literal branch's `<Kind>Value`,
     * a named branch's facade), with one `non-sealed` `<Kind>Value` per literal branch and a `from`
     * switch over the resolved branch keyword. Each literal branch's doc comment is re-emitted on its
     * `<Kind>Value`.
     */
    private fun renderUnion(pkg: String, decl: TypeAliasDecl, ctx: TypeRendering.Context): String {
        val b = JavaFileBuilder(pkg).imports(
            "org.gradle.api.xdcl.Facade",
            CONFIG_NODE,
            PROVIDER_FACTORY,
        )
        val name = b.typeRef(decl.name.name, pkg)
        val union = decl.type as UnionType
        // Each branch keeps its AST node so its doc comments can be re-emitted; the classified
        // Branch drives naming.
        val branches = union.branches.map { it to branchOf(it.type, ctx) }
        // The permitted branch types.
        val permits = branches.map { (_, b2) ->
            when (b2) {
                is Branch.Prim -> "$name.${b2.kind.name}Value"
                is Branch.Named -> b.typeRef(b2.simpleName, b2.pkg)
            }
        }
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("public sealed interface $name extends Facade permits ${permits.joinToString(", ")} {")
        // one non-sealed <Kind>Value per literal branch.
        branches.filter { it.second is Branch.Prim }.forEachIndexed { index, (branch, branchType) ->
            val k = (branchType as Branch.Prim).kind
            if (index > 0) b.line("")
            for (doc in branch.docs) renderDocCommentLines(doc).forEach { b.line("$MEMBER_INDENT$it") }
            b.imports("org.gradle.api.provider.Provider")
            b.line("${MEMBER_INDENT}non-sealed interface ${k.name}Value extends $name {")
                .line("${NESTED_MEMBER_INDENT}Provider<${TypeRendering.boxed(k)}> value();")
                .line("${NESTED_MEMBER_INDENT}static ${k.name}Value from(ConfigurationNode node, ProviderFactory providers) {")
                .line("${NESTED_MEMBER_INDENT}${MEMBER_INDENT}return new Impl(node, providers);")
                .line("${NESTED_MEMBER_INDENT}}").line("")
                .lines(scalarImplLines("${k.name}Value", k).indent(NESTED_MEMBER_INDENT))
                .line("${MEMBER_INDENT}}")
        }
        // from() dispatches on the resolved branch keyword.
        b.line("").line("${MEMBER_INDENT}static $name from(ConfigurationNode node, ProviderFactory providers) {")
            .line("${NESTED_MEMBER_INDENT}return switch (node.resolvedBranch()) {")
        for ((_, b2) in branches) {
            val (keyword, impl) = when (b2) {
                is Branch.Prim -> b2.kind.name to "${b2.kind.name}Value.from"
                is Branch.Named -> b2.simpleName to "${b.typeRef(b2.simpleName, b2.pkg)}.from"
            }
            b.line("${NESTED_MEMBER_INDENT}${MEMBER_INDENT}case \"$keyword\" -> $impl(node, providers);")
        }
        // The generated switch needs `default` because the scrutinee is a string; an unmatched
        // branch fails at runtime with the union's name and the branch seen.
        b.line("${NESTED_MEMBER_INDENT}${MEMBER_INDENT}default -> throw new IllegalStateException(" +
                "\"unexpected $name branch: \" + node.resolvedBranch());")
            .line("${NESTED_MEMBER_INDENT}};").line("${MEMBER_INDENT}}")
        return b.line("}").build()
    }

    // ----- the Impl -------------------------------------------------------------------------------

    /**
     * A `final class Impl` for the interface [iface]. Each property becomes a `private final` field
     * resolved once at construction and returned by its accessor.
     */
    private fun implLines(
        iface: String,
        props: List<PropertyDecl>,
        ctx: TypeRendering.Context,
        b: JavaFileBuilder,
    ): List<String> {
        val fields = ArrayList<String>()
        val ctor = ArrayList<String>()
        val accessors = ArrayList<String>()
        for (prop in props) {
            val xname = prop.name.name
            val jname = JavaNames.javaName(xname)
            val acc = TypeRendering.accessor(prop.type, ctx, b, prop.optional, prop.name.loc)
            b.imports(acc.imports)
            fields.add("${MEMBER_INDENT}private final ${acc.expression} $jname;")
            when (val init = TypeRendering.fieldInit(xname, prop.type, prop.optional, ctx, b, prop.name.loc)) {
                is TypeRendering.FieldInit.ProviderLeaf -> {
                    // The value is read into a local before the lambda is built, so the node is
                    // queried once in the constructor and the provider only returns that captured
                    // value. It does not read the node again on each get().
                    ctor.add("${NESTED_MEMBER_INDENT}${init.innerType} ${jname}Value = ${init.extract};")
                    ctor.add("${NESTED_MEMBER_INDENT}this.$jname = providers.provider(() -> ${jname}Value);")
                }
                is TypeRendering.FieldInit.Direct ->
                    ctor.add("${NESTED_MEMBER_INDENT}this.$jname = ${init.expr};")
            }
            accessors.add("${MEMBER_INDENT}@Override public ${acc.expression} $jname() { return $jname; }")
        }
        val out = ArrayList<String>()
        out.add("final class Impl implements $iface {")
        out.addAll(fields)
        // Blank separators are added only between non-empty groups, so a property-less Impl has
        // just the constructor.
        if (fields.isNotEmpty()) out.add("")
        out.add("${MEMBER_INDENT}private Impl(ConfigurationNode node, ProviderFactory providers) {")
        out.addAll(ctor)
        out.add("${MEMBER_INDENT}}")
        if (accessors.isNotEmpty()) out.add("")
        out.addAll(accessors)
        out.add("}")
        return out
    }

    /** The `Impl` of a scalar facade ([iface] is a refinement or a literal `<Kind>Value`). */
    private fun scalarImplLines(iface: String, kind: PrimitiveKind): List<String> {
        val boxed = TypeRendering.boxed(kind)
        return listOf(
            "final class Impl implements $iface {",
            "${MEMBER_INDENT}private final Provider<$boxed> value;",
            "",
            "${MEMBER_INDENT}private Impl(ConfigurationNode node, ProviderFactory providers) {",
            "${NESTED_MEMBER_INDENT}$boxed v = node.${TypeRendering.asAccessor(kind)}();",
            "${NESTED_MEMBER_INDENT}this.value = providers.provider(() -> v);",
            "${MEMBER_INDENT}}",
            "",
            "${MEMBER_INDENT}@Override public Provider<$boxed> value() { return value; }",
            "}",
        )
    }

    /** Reindents every non-empty line by [prefix]; empty separators stay empty. */
    private fun List<String>.indent(prefix: String): List<String> =
        map { if (it.isEmpty()) it else prefix + it }

    /** The static `from` factory line for a generated [type]. */
    private fun fromFactory(type: String): String =
        "${MEMBER_INDENT}static $type from(ConfigurationNode node, ProviderFactory providers) {\n" +
            "${NESTED_MEMBER_INDENT}return new Impl(node, providers);\n" +
            "${MEMBER_INDENT}}"

    /**
     * A type's own properties plus every composed trait's, in declaration order, for its `Impl`.
     * Defaults slots are skipped.
     */
    private fun mergedProps(
        own: List<PropertyDecl>,
        traits: List<TypeRef>,
        ctx: TypeRendering.Context,
    ): List<PropertyDecl> {
        val out = own.toMutableList()
        for (t in traits) {
            val trait = ctx.traits[t.name.parts.last().name]?.decl
            trait?.properties?.let { out.addAll(it) }
        }
        // Filtering runs after the merge, so defaults slots inherited from traits are dropped as
        // well as own ones. A trait that ctx.traits cannot resolve adds no properties and raises
        // no error. A property declared both on the type and on a trait appears twice, so the Impl
        // gets two fields of the same name.
        return out.filterNot { it.isDefaultsSlot() }
    }

    // ----- shared helpers -------------------------------------------------------------------------

    /**
     * Whether [this] property is a defaults slot, which gets no facade member: a `list` or `map` whose
     * element is a bare `default` ref.
     */
    private fun PropertyDecl.isDefaultsSlot(): Boolean {
        val elem = when (val t = type) {
            is ListType -> t.element
            is MapType -> t.value
            else -> return false
        }
        // Only a single-segment `default` counts; a dotted ref ending in `default` is an ordinary
        // type and keeps its accessor.
        return elem is TypeRef && elem.name.parts.size == 1 && elem.name.parts[0].name == "default"
    }

    /**
     * True iff [traitRef] names one of the [CONTRIBUTOR_TRAITS] declared in the bootstrap package; such
     * traits are left out of the inheritance clause. Inherited members ([mergedProps]) are not affected.
     */
    private fun isDefaultsContributorTrait(traitRef: TypeRef, ctx: TypeRendering.Context): Boolean {
        val simpleName = traitRef.name.parts.last().name
        if (simpleName !in CONTRIBUTOR_TRAITS) return false
        // A name match alone is not enough: a user trait with the same name lives in another package.
        return ctx.traits[simpleName]?.packageName == BOOTSTRAP_PACKAGE
    }

    /** The accessor declarations for [properties], in declaration order; empty if there are none. */
    private fun renderAccessors(
        properties: List<PropertyDecl>,
        ctx: TypeRendering.Context,
        b: JavaFileBuilder,
    ): String {
        val visible = properties.filterNot { it.isDefaultsSlot() }
        if (visible.isEmpty()) return ""
        val lines = ArrayList<String>()
        visible.forEachIndexed { index, prop ->
            if (index > 0) lines.add("")
            lines.addAll(propertyDocLines(prop).map { "$MEMBER_INDENT$it" })
            val acc = TypeRendering.accessor(prop.type, ctx, b, prop.optional, prop.name.loc)
            b.imports(acc.imports)
            lines.add("$MEMBER_INDENT${acc.expression} ${JavaNames.javaName(prop.name.name)}();")
        }
        return lines.joinToString("\n")
    }

    /**
     * The javadoc lines for a property: its doc comments, plus a note naming the original xdcl name
     * when the Java name differs. Empty when there is neither a doc nor a rename.
     */
    private fun propertyDocLines(prop: PropertyDecl): List<String> {
        // Without a rename, the docs are rendered one by one with blank docs dropped. With a
        // rename, all docs are joined into one text and the note is appended after a blank line.
        val note = escapeNote(prop.name.name, "property") ?: return prop.docs.flatMap { renderDocCommentLines(it) }
        val base = prop.docs.joinToString("\n") { it.text }.trim().ifEmpty { note }
        // Identity comparison works because ifEmpty returns the same note instance when every doc
        // is blank, so the note is not doubled.
        return formatDocComment(if (base === note) note else "$base\n\n$note")
    }

    /**
     * A note naming the original [xdclName] when its Java name differs, or null when it is already
     * used as is.
     */
    private fun escapeNote(xdclName: String, kind: String = "type"): String? {
        val safe = JavaNames.javaName(xdclName)
        return if (safe == xdclName) null
        else "xdcl $kind `$xdclName`."
    }

    /** The Java supertypes for a composed [traits] list, imported as needed. */
    private fun traitSupers(traits: List<TypeRef>, ctx: TypeRendering.Context, b: JavaFileBuilder): List<String> =
        traits.filterNot { isDefaultsContributorTrait(it, ctx) }.map { tr ->
            val simple = tr.name.parts.last().name
            // A bare trait name resolves through the known traits; a dotted ref uses its own package path.
            val tpkg = if (tr.name.parts.size == 1) ctx.traits[simple]?.packageName ?: "" else packagePath(tr.name)
            b.typeRef(simple, tpkg, tr.loc)
        }

    /** The union facades that list [simpleName] as a branch, as imported supertypes (empty if none). */
    private fun unionRefs(
        simpleName: String,
        unionSupers: Map<String, List<UnionMember>>,
        b: JavaFileBuilder,
    ): List<String> = unionSupers[simpleName].orEmpty().map { b.typeRef(it.simpleName, it.pkg) }

    /** Classifies a union branch [type] as a primitive or a named facade. */
    private fun branchOf(type: TypeExpr, ctx: TypeRendering.Context): Branch = when (type) {
        is PrimitiveType -> Branch.Prim(type.kind)
        is TypeRef -> {
            val simple = type.name.parts.last().name
            // Aliases are checked before records and traits, so an alias shadows a record or trait
            // of the same simple name.
            val alias = ctx.aliases[simple]
            when {
                // A named union or refinement has its own facade.
                alias != null && (alias.decl.type is UnionType || alias.decl.type is RefinedType) ->
                    Branch.Named(simple, alias.packageName)
                // Any other alias is resolved to its target type.
                alias != null -> branchOf(alias.decl.type, ctx)
                // A record and a trait with the same simple name: the record wins, and a trait is
                // only consulted when no alias or record matches. Lookups go by the last name
                // segment, so two branches that share a simple name in different packages resolve
                // to the same entry.
                ctx.records[simple] != null -> Branch.Named(simple, ctx.records[simple]!!.packageName)
                ctx.traits[simple] != null -> Branch.Named(simple, ctx.traits[simple]!!.packageName)
                // A dotted/cross-module branch: the facade sits in the ref's package.
                else -> Branch.Named(simple, packagePath(type.name))
            }
        }
        else -> error("unsupported union branch type: ${type::class.simpleName}")
    }

    /** Named branch simple name -> the unions listing it as a branch, in declaration order. */
    private fun buildUnionSupers(universe: SchemaUniverse, ctx: TypeRendering.Context): Map<String, List<UnionMember>> {
        val out = LinkedHashMap<String, MutableList<UnionMember>>()
        for (entry in universe.typeAliases) {
            val decl = entry.decl
            val uni = decl.type as? UnionType ?: continue
            val member = UnionMember(decl.name.name, entry.origin.packageName)
            for (branch in uni.branches) {
                val b = branchOf(branch.type, ctx)
                // Only named branches get a supertype link; literal branches are nested inside the
                // union itself. A union with two branches naming the same type adds itself twice.
                if (b is Branch.Named) out.getOrPut(b.simpleName) { mutableListOf() }.add(member)
            }
        }
        return out
    }

    /** The base primitive kind of a refinement base, resolving a named base alias to its primitive. */
    private fun baseKindOf(type: TypeExpr, ctx: TypeRendering.Context): PrimitiveKind = when (type) {
        is PrimitiveType -> type.kind
        is RefinedType -> baseKindOf(type.base, ctx)
        is TypeRef -> baseKindOf(
            (ctx.aliases[type.name.parts.last().name] ?: error("refinement base must resolve to a primitive"))
                .decl.type,
            ctx,
        )
        else -> error("refinement base must resolve to a primitive")
    }

    /** The marker superinterface for a refinement of primitive [kind]. */
    private fun refinedMarker(kind: PrimitiveKind): String = when (kind) {
        PrimitiveKind.Int -> "RefinedInt"
        PrimitiveKind.Float -> "RefinedFloat"
        PrimitiveKind.Bool -> "RefinedBool"
        // Symbol shares the String marker, so a Symbol refinement exposes Provider of the String
        // box type.
        PrimitiveKind.String, PrimitiveKind.Symbol -> "RefinedString"
    }

    /** Re-emits a branch's doc comment lines. */
    private fun renderDocCommentLines(doc: DocComment): List<String> {
        if (doc.text.isBlank()) return emptyList()
        return formatDocComment(doc.text)
    }

    /** The relative file path of [fileName] in the directory of package [pkg]. */
    private fun pathFor(pkg: String, fileName: String): String =
        if (pkg.isEmpty()) fileName else pkg.replace('.', '/') + "/" + fileName

    /** A union branch: a base-primitive `<Kind>Value`, or a named union/record/trait/refinement. */
    private sealed interface Branch {
        data class Prim(val kind: PrimitiveKind) : Branch
        data class Named(val simpleName: String, val pkg: String) : Branch
    }

    private data class UnionMember(val simpleName: String, val pkg: String)

    /** The generated facade files (keyed by path) and the facade count. */
    data class Output(val files: Map<String, String>, val facadeCount: Int)
}
