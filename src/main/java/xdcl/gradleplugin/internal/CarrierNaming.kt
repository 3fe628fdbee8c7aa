package xdcl.gradleplugin.internal

/**
 * Deterministic carrier naming shared by [CarrierGenerator] (which generates the
 * source) and any code that must locate the generated class by name. The `FQN`
 * is derived from the plugin id alone.
 */
object CarrierNaming {
    /**
     * Every carrier lives in this one package, so the class name alone must keep carriers apart.
     */
    private const val PACKAGE = "xdcl.generated.plugins"

    /** Simple (un-packaged) java class name for [pluginId], e.g. `org.example.java-cliapp-convention` → `OrgExampleJavaCliappConventionPlugin`. */
    fun carrierSimpleName(pluginId: String): String =
        pluginId.split('.', '-', '_')
            .filter { it.isNotEmpty() }
            .joinToString("") { seg -> seg.replaceFirstChar { it.uppercaseChar() } } + "Plugin"

    /** fully-qualified class name of the carrier for [pluginId], e.g. `xdcl.generated.plugins.OrgExampleJavaCliappConventionPlugin` */
    fun carrierFqn(pluginId: String): String = "$PACKAGE.${carrierSimpleName(pluginId)}"
}
