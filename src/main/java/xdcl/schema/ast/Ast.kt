package xdcl.schema.ast

/** A parsed `.xdsl` file: its optional `package` clause and its declarations in source order. */
data class SchemaFile(val pkg: PackageDecl?, val decls: List<TopLevelDecl>)

/** The dotted package name of this file, `""` when it has no `package` clause. */
val SchemaFile.packageName: String
    get() = pkg?.name?.parts?.joinToString(".") { it.name } ?: ""

/** `package a.b.c`. */
data class PackageDecl(val name: QualifiedName)

/** A name and the source offset it starts at. */
data class Identifier(val name: String, val loc: Int)

/** A dotted name such as `org.example.Thing`; a plain name has one part. */
data class QualifiedName(val parts: List<Identifier>)

/** The text of one `///` doc comment line, less one leading space. */
data class DocComment(val text: String)

/** A top-level declaration of a schema. */
sealed class TopLevelDecl {
    /**
     * Every declaration kind has a name and docs, so callers can read both without matching on the
     * subclass.
     */
    abstract val name: Identifier
    /**
     * One entry per doc comment line of the declaration; a declaration without doc comments has an
     * empty list.
     */
    abstract val docs: List<DocComment>
}

/** `trait Name { ... }`: properties that records, templates and extensions compose with `:`. */
data class TraitDecl(
    override val name: Identifier,
    override val docs: List<DocComment>,
    val properties: List<PropertyDecl>,
) : TopLevelDecl()

/** `record Name : Traits { ... }`: a value type. */
data class RecordDecl(
    override val name: Identifier,
    override val docs: List<DocComment>,
    val traits: List<TypeRef>,
    val properties: List<PropertyDecl>,
) : TopLevelDecl()

/** The `{ ... }` body of a template or an extension. */
data class DeclBody(val properties: List<PropertyDecl>)

/** `template Name : Traits { ... }`: a config block type. */
data class TemplateDecl(
    override val name: Identifier,
    override val docs: List<DocComment>,
    val traits: List<TypeRef>,
    val root: DeclBody,
) : TopLevelDecl()

/** `extension Name : Traits { ... }`: a config block type. */
data class ExtensionDecl(
    override val name: Identifier,
    override val docs: List<DocComment>,
    val traits: List<TypeRef>,
    val root: DeclBody,
) : TopLevelDecl()

/** `type Name = ...`: an alias, a union or a refinement. */
data class TypeAliasDecl(
    override val name: Identifier,
    override val docs: List<DocComment>,
    val type: TypeExpr,
) : TopLevelDecl()

/** `name?: Type`, with [optional] for the `?`. */
data class PropertyDecl(
    val name: Identifier,
    val type: TypeExpr,
    val optional: Boolean,
    val docs: List<DocComment>,
)

/** The built-in scalar types; the entry names are emitted into Java. */
enum class PrimitiveKind { Int, Float, Bool, String, Symbol }

/** A type as written in a schema. */
sealed class TypeExpr

/** `Int`, `Float`, `Bool`, `String` or `Symbol`. */
data class PrimitiveType(val kind: PrimitiveKind) : TypeExpr()

/** `List<element>`. */
data class ListType(val element: TypeExpr) : TypeExpr()

/** `Map<key, value>`. */
data class MapType(val key: TypeExpr, val value: TypeExpr) : TypeExpr()

/** A reference to a declared type (or `default`) by name, at [loc]. */
data class TypeRef(val name: QualifiedName, val loc: Int) : TypeExpr()

/** `A | B | ...`: two branches or more, only as a `type` alias. */
data class UnionType(val branches: List<UnionBranch>) : TypeExpr()

/** One branch of a union with its own doc comments. */
data class UnionBranch(val type: TypeExpr, val docs: List<DocComment>)

/** `base where lo..hi` ([range]) or `base where "regex"` ([pattern]), only as a `type` alias. */
data class RefinedType(val base: TypeExpr, val range: NumberRange?, val pattern: String?) : TypeExpr()

/** An inclusive numeric range of a refinement. */
data class NumberRange(val min: Double, val max: Double)
