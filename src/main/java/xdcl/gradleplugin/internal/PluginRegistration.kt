package xdcl.gradleplugin.internal

/**
 * One registered Gradle plugin.
 */
data class PluginRegistration(
    val pluginId: String,
    val implementationClass: String,
    val displayName: String?,
    val description: String?,
    val tags: List<String>,
)
