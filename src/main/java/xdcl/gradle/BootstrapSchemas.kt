package xdcl.gradle

import xdcl.eval.NamedSchema

/** The schemas every build sees: the bootstrap schema that declares the `plugin { }` block. */
object BootstrapSchemas {
    private const val RESOURCE = "/xdcl/gradle/bootstrap.xdsl"

    /** The bootstrap schema, read from the plugin's resources. */
    fun all(): List<NamedSchema> {
        val text = BootstrapSchemas::class.java.getResource(RESOURCE)?.readText()
            ?: error("missing resource $RESOURCE")
        return listOf(NamedSchema("bootstrap.xdsl", text))
    }
}
