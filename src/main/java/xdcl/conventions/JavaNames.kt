package xdcl.conventions

/** SKELETON. */
object JavaNames {
    fun javaName(name: String): String = TODO()
    fun isLegalPackageSegment(s: String): Boolean = TODO()
    fun classNameProblem(fqn: String): String? = TODO()
}
