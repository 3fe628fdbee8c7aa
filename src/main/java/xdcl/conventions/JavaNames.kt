package xdcl.conventions

import javax.lang.model.SourceVersion

/** How xdcl names become Java names, and which names Java accepts. */
object JavaNames {

    /**
     * [name] when Java takes it as an identifier; else each character that can't stand in one
     * becomes `_`, a leading character that can't start one (a digit) gets `_` before it, and a
     * keyword or literal gets `_` after it.
     */
    fun javaName(name: String): String {
        if (isLegalPackageSegment(name)) return name
        val mapped = StringBuilder(name.length + 1)
        for (c in name) mapped.append(if (Character.isJavaIdentifierPart(c)) c else '_')
        if (mapped.isEmpty() || !Character.isJavaIdentifierStart(mapped[0])) mapped.insert(0, '_')
        val result = mapped.toString()
        return if (SourceVersion.isKeyword(result)) result + "_" else result
    }

    /**
     * Whether [s] is a Java identifier and no keyword or literal. [SourceVersion.isKeyword] follows
     * the running JDK and counts `true`, `false`, `null` and `_`.
     */
    fun isLegalPackageSegment(s: String): Boolean = SourceVersion.isIdentifier(s) && !SourceVersion.isKeyword(s)

    /** Null when every `.`-separated segment of [fqn] is legal; else why the first bad one isn't. */
    fun classNameProblem(fqn: String): String? {
        if (fqn.isEmpty()) return "empty name"
        for (segment in fqn.split('.')) {
            when {
                segment.isEmpty() -> return "empty segment"
                // isIdentifier is true for keywords too, so keywords are caught first.
                SourceVersion.isKeyword(segment) -> return "segment '$segment' is a Java keyword"
                !SourceVersion.isIdentifier(segment) -> return "segment '$segment' is not a Java identifier"
            }
        }
        return null
    }
}
