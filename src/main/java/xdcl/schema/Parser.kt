package xdcl.schema

import xdcl.schema.ast.DeclBody
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.Identifier
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.NumberRange
import xdcl.schema.ast.PackageDecl
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.text.Language
import xdcl.text.ParseError
import xdcl.text.ParseFailure
import xdcl.text.SourceMap
import xdcl.text.TokenCursor
import xdcl.text.TokenKind

/** The outcome of parsing a schema. */
sealed class ParseResult {
    /** Locates the offsets of the parsed source. */
    abstract val sourceMap: SourceMap

    /** A parsed [file]. */
    data class Valid(val file: SchemaFile, override val sourceMap: SourceMap) : ParseResult()

    /** A schema with [errors] (its first one). */
    data class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult()
}

/** Parses `.xdsl` schemas; see DESIGN "xdcl.schema" for the grammar. */
object Parser {

    /** Parses [source]; an invalid one yields its first error. [documentName] is for the caller's messages. */
    fun parse(documentName: String, source: String): ParseResult {
        val sourceMap = SourceMap(source)
        return try {
            ParseResult.Valid(SchemaParser(TokenCursor(source, Language.Schema)).file(), sourceMap)
        } catch (e: ParseFailure) {
            ParseResult.Invalid(listOf(e.error), sourceMap)
        }
    }
}

/** A recursive-descent parser of one schema over [t]. Keywords are plain names read in context. */
private class SchemaParser(private val t: TokenCursor) {

    /** `doc* ('package' qname)? decl*`. */
    fun file(): SchemaFile {
        // Docs before `package` document the file, which has no place for them; without a package
        // clause they belong to the first declaration.
        var docs = docComments()
        val pkg = if (t.isName("package")) {
            t.next()
            docs = emptyList()
            PackageDecl(qualifiedName())
        } else {
            null
        }
        val decls = ArrayList<TopLevelDecl>()
        while (true) {
            docs = docs + docComments()
            if (t.peek().kind == TokenKind.End) break
            decls += decl(docs)
            docs = emptyList()
        }
        return SchemaFile(pkg, decls)
    }

    /** One declaration, documented by [docs]. */
    private fun decl(docs: List<DocComment>): TopLevelDecl {
        val keyword = t.peek()
        if (keyword.kind != TokenKind.Name || keyword.text !in DECL_KEYWORDS) t.fail(keyword, EXPECTED_DECL)
        t.next()
        return when (keyword.text) {
            "trait" -> TraitDecl(identifier("a trait name"), docs, body())
            "record" -> RecordDecl(identifier("a record name"), docs, traits(), body())
            "template" -> TemplateDecl(identifier("a template name"), docs, traits(), DeclBody(body()))
            "extension" -> ExtensionDecl(identifier("an extension name"), docs, traits(), DeclBody(body()))
            else -> {
                val name = identifier("a type name")
                t.expect("=")
                TypeAliasDecl(name, docs, alias())
            }
        }
    }

    /** `(':' qname (',' qname)*)?`. */
    private fun traits(): List<TypeRef> {
        if (!t.accept(":")) return emptyList()
        val traits = arrayListOf(typeRef())
        while (t.accept(",")) traits += typeRef()
        return traits
    }

    /** `'{' prop* '}'`, where `prop := doc* NAME '?'? ':' type`. */
    private fun body(): List<PropertyDecl> {
        t.expect("{")
        val properties = ArrayList<PropertyDecl>()
        while (true) {
            val docs = docComments()
            if (t.accept("}")) return properties
            val name = identifier("a property name or '}'")
            val optional = t.accept("?")
            t.expect(":")
            properties += PropertyDecl(name, type(), optional, docs)
        }
    }

    /** A property or alias type: a primitive, `List<T>`, `Map<K, V>` or a qualified name. */
    private fun type(): TypeExpr {
        val token = t.peek()
        if (token.kind != TokenKind.Name) t.fail(token, "expected a type")
        return when (token.text) {
            "List" -> {
                t.next()
                t.expect("<")
                ListType(type()).also { t.expect(">") }
            }
            "Map" -> {
                t.next()
                t.expect("<")
                val key = type()
                t.expect(",")
                MapType(key, type()).also { t.expect(">") }
            }
            else -> primitive() ?: typeRef()
        }
    }

    /** The primitive type named by the next token, consumed; null when it names none. */
    private fun primitive(): PrimitiveType? {
        val kind = PrimitiveKind.entries.firstOrNull { t.isName(it.name) } ?: return null
        t.next()
        return PrimitiveType(kind)
    }

    /**
     * What follows `type NAME =`: a union when a `|` leads or follows the first type, else a type
     * with an optional `where` refinement.
     */
    private fun alias(): TypeExpr {
        // Docs before the first branch, whether or not a `|` leads it.
        val firstDocs = docComments()
        if (t.accept("|")) return union(branch(firstDocs))
        val start = t.peek()
        val base = type()
        if (t.isPunct("|")) {
            if (base !is PrimitiveType && base !is TypeRef) t.fail(start, EXPECTED_BRANCH)
            return union(UnionBranch(base, firstDocs))
        }
        if (!t.isName("where")) return base
        t.next()
        val bound = t.next()
        return when (bound.kind) {
            TokenKind.Str -> RefinedType(base, null, bound.text)
            TokenKind.Int, TokenKind.Float -> {
                t.expect("..")
                val max = t.next()
                if (max.kind != TokenKind.Int && max.kind != TokenKind.Float) t.fail(max, "expected a number")
                RefinedType(base, NumberRange(bound.text.toDouble(), max.text.toDouble()), null)
            }
            else -> t.fail(bound, "expected a range 'min..max' or a pattern string after 'where'")
        }
    }

    /** The branches `('|' branch)*` after [first]; a branch's docs may stand before or after its `|`. */
    private fun union(first: UnionBranch): UnionType {
        val branches = arrayListOf(first)
        while (t.isPunct("|")) {
            val docs = docComments()
            t.next()
            branches += branch(docs)
        }
        // A leading `|` with a single branch is no union, and no plain alias either.
        if (branches.size < 2) t.fail(t.peek(), "expected '|' and a second union branch")
        return UnionType(branches)
    }

    /** A branch after its `|`, documented by [before] (docs before the `|`) and the docs after it. */
    private fun branch(before: List<DocComment>): UnionBranch {
        val docs = before + docComments()
        return UnionBranch(branchType(), docs)
    }

    /** A union branch's type: a primitive or a qualified name, never `List` or `Map`. */
    private fun branchType(): TypeExpr {
        val token = t.peek()
        if (token.kind != TokenKind.Name || token.text == "List" || token.text == "Map") {
            t.fail(token, EXPECTED_BRANCH)
        }
        return primitive() ?: typeRef()
    }

    /** A qualified name as a [TypeRef] located at its first part. */
    private fun typeRef(): TypeRef {
        val start = t.peek().start
        return TypeRef(qualifiedName(), start)
    }

    /** `NAME ('.' NAME)*`. */
    private fun qualifiedName(): QualifiedName {
        val parts = arrayListOf(identifier("a name"))
        while (t.accept(".")) parts += identifier("a name")
        return QualifiedName(parts)
    }

    /** A name token as an [Identifier]; [what] names it in the error. */
    private fun identifier(what: String): Identifier = t.expectName(what).let { Identifier(it.text, it.start) }

    /** The doc comments at the cursor. */
    private fun docComments(): List<DocComment> = t.docs().map { DocComment(it.text) }

    /** Error texts used in more than one place. */
    private companion object {
        /** The names that start a declaration. */
        val DECL_KEYWORDS = setOf("trait", "record", "template", "extension", "type")

        /** The error text where a declaration must start. */
        const val EXPECTED_DECL = "expected a declaration ('trait', 'record', 'template', 'extension' or 'type')"

        /** The error text where a union branch must stand. */
        const val EXPECTED_BRANCH = "expected a union branch (a primitive type or a type name)"
    }
}
