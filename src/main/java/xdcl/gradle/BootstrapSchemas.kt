package xdcl.gradle

import xdcl.eval.NamedSchema

/** SKELETON. */
object BootstrapSchemas {
    fun all(): List<NamedSchema> = TODO()
}
