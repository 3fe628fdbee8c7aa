package xdcl.gradleplugin.internal

/**
 * Thrown when a facade-local type references another type whose declared package is not a
 * legal Java package (e.g. `org.example.api-models`). Facades are Java code and cannot
 * import such packages. [loc] is the source offset for diagnostics.
 */
class IllegalFacadePackage(val loc: Int, message: String) : RuntimeException(message)
