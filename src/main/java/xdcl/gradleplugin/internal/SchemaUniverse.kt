/*
 * Builds the schema universe in one pass: the private constructor means instances come only from
 * build, which walks each parsed schema's declarations and appends each one to the list for its
 * kind. Within every list, entries keep the input file order, then declaration order within a
 * file.
 */
package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl

/**
 * Accumulates all top-level declarations across parsed `.xdsl` schemas, bucketed
 * by kind, each paired with the [ParsedSchema] it came from.
 */
internal class SchemaUniverse private constructor(
    val templates: List<DeclEntry<TemplateDecl>>,
    val records: List<DeclEntry<RecordDecl>>,
    val traits: List<DeclEntry<TraitDecl>>,
    val extensions: List<DeclEntry<ExtensionDecl>>,
    val typeAliases: List<DeclEntry<TypeAliasDecl>>,
) {
    companion object {
        /**
         * For files A declaring record R and trait T, then B declaring record S, records becomes
         * [A:R, B:S] and traits [A:T]; an empty input list yields five empty lists.
         */
        fun build(files: List<ParsedSchema>): SchemaUniverse {
            val templates = mutableListOf<DeclEntry<TemplateDecl>>()
            val records = mutableListOf<DeclEntry<RecordDecl>>()
            val traits = mutableListOf<DeclEntry<TraitDecl>>()
            val extensions = mutableListOf<DeclEntry<ExtensionDecl>>()
            val typeAliases = mutableListOf<DeclEntry<TypeAliasDecl>>()

            for (parsed in files) {
                for (decl in parsed.file.decls) {
                    // A declaration of any other kind matches no branch and is left out of every
                    // list.
                    when (decl) {
                        is TemplateDecl -> templates.add(DeclEntry(parsed, decl))
                        is RecordDecl -> records.add(DeclEntry(parsed, decl))
                        is TraitDecl -> traits.add(DeclEntry(parsed, decl))
                        is ExtensionDecl -> extensions.add(DeclEntry(parsed, decl))
                        is TypeAliasDecl -> typeAliases.add(DeclEntry(parsed, decl))
                    }
                }
            }

            return SchemaUniverse(templates, records, traits, extensions, typeAliases)
        }
    }
}
