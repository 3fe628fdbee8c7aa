package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.schema.ast.DocComment

/**
 * Accumulates imports (collected, deduped, sorted
 * via `TreeSet`), an optional `///` doc comment block, and body code, then emits a
 * single Java file in a fixed layout:
 *
 *  1. `package <pkg>;`           (omitted when [pkg] is empty)
 *  2. blank line
 *  3. `import ...;` lines        (omitted if none)
 *  4. blank line
 *  5. doc comment block          (omitted if no doc text)
 *  6. body lines verbatim
 */
class JavaFileBuilder(private val pkg: String) {

    private val imports = sortedSetOf<String>()
    private val docLines = mutableListOf<String>()
    private val bodyLines = mutableListOf<String>()

    /** Claimed simple names -> declared package; those of [pkg] are reserved, not imported. */
    private val userTypeImports = linkedMapOf<String, String>()

    /**
     * Set even when the doc text turns out empty, so the one-call rule still holds.
     */
    private var docConsumed = false

    fun imports(vararg fqns: String): JavaFileBuilder {
        imports.addAll(fqns)
        return this
    }

    fun imports(fqns: Collection<String>): JavaFileBuilder {
        imports.addAll(fqns)
        return this
    }

    /**
     * Reference a type by simple name, emitting its Java-safe form.
     * Local to the file's package (or declared package-less) → the bare simple name, which is
     * reserved against imports, unless that simple name is already imported from another package,
     * in which case the fully qualified name is returned; otherwise the type is registered as a
     * deduped import and the simple name is returned, unless that simple name is already claimed
     * by another package, in which case the fully qualified name is returned. [loc] is the source
     * offset for diagnostics. Throws [IllegalFacadePackage] if the declared package has a segment
     * that isn't a legal Java package name.
     */
    fun typeRef(simpleName: String, typePackage: String, loc: Int = -1): String {
        val java = JavaNames.javaName(simpleName)
        if (typePackage.isEmpty() || typePackage == pkg) {
            val owner = userTypeImports.getOrPut(java) { pkg }
            return if (owner == pkg || pkg.isEmpty()) java else "$pkg.$java"
        }
        // Checked only for cross-package types, and before registering, so a rejected package
        // never reaches the import list.
        typePackage.split('.').forEach { segment ->
            if (!JavaNames.isLegalPackageSegment(segment)) {
                throw IllegalFacadePackage(
                    loc,
                    "type '$simpleName' is declared in package '$typePackage', whose segment '$segment' is not a " +
                        "valid Java package name; facades cannot reference it"
                )
            }
        }
        // Keyed by the Java-safe simple name, so the first package to claim a simple name keeps
        // the short form and later packages with the same name get the fully qualified name.
        val existing = userTypeImports[java]
        return if (existing == null) { userTypeImports[java] = typePackage; java }
        else if (existing == typePackage) java else "$typePackage.$java"
    }

    /**
     * Accepts an optional [note] appended as its own paragraph after the doc text.
     * The note flows through [formatDocComment] like any other line.
     */
    fun docComment(docs: List<DocComment>, note: String? = null): JavaFileBuilder {
        // A second call would append another comment block, so it fails fast instead.
        check(!docConsumed) { "docComment() called twice" }
        docConsumed = true
        // Blank doc text is dropped rather than emitted as an empty paragraph; a non-null note
        // alone still produces a comment, and with both the note is separated by a blank line.
        val text = (listOfNotNull(docs.joinToString("\n") { it.text }.trim().takeIf { it.isNotEmpty() }) + listOfNotNull(note))
            .joinToString("\n\n")
        if (text.isNotEmpty()) docLines.addAll(formatDocComment(text))
        return this
    }

    fun line(s: String): JavaFileBuilder { bodyLines.add(s); return this }

    fun lines(ls: List<String>): JavaFileBuilder { bodyLines.addAll(ls); return this }

    fun build(): String = buildString {
        // An empty package emits no declaration and no blank line, so the imports come first.
        if (pkg.isNotEmpty()) append("package ").append(pkg).append(";\n\n")
        // Explicit imports and type imports are merged into one sorted set, so a type also passed
        // to imports() is emitted once.
        val allImports = sortedSetOf<String>().apply {
            addAll(imports)
            userTypeImports.forEach { (simple, p) -> if (p != pkg) add("$p.$simple") }
        }
        if (allImports.isNotEmpty()) {
            allImports.forEach { append("import ").append(it).append(";\n") }
            append('\n')
        }
        docLines.forEach { append(it).append('\n') }
        bodyLines.forEach { append(it).append('\n') }
    }
}
