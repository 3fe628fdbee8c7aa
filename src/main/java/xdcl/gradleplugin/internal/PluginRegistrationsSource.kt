package xdcl.gradleplugin.internal

import java.io.File

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue

/**
 * A [ValueSource] that scans a directory of `.xdcl` plugin registration files and
 * returns a list of [PluginRegistration] objects, one per file that parses and has
 * a body. Files are read in name order and parsed with [Parser].
 *
 * The plugin ID is the file name without the `.xdcl` extension. The optional
 * `implementationClass` symbol property on the first body names the implementation
 * class explicitly (`implementationClass :AcmeAnalyticsPlugin`). When it's absent,
 * the class FQN is derived from the plugin ID via [CarrierNaming.carrierFqn].
 */
internal abstract class PluginRegistrationsSource : ValueSource<List<PluginRegistration>, PluginRegistrationsSource.Params> {

    interface Params : ValueSourceParameters {
        val schemasDir: DirectoryProperty
    }

    override fun obtain(): List<PluginRegistration> {
        // An unset directory yields an empty list rather than failing, so the build configures
        // without any registration files.
        val dir = parameters.schemasDir.orNull?.asFile ?: return emptyList()

        return readRegistrations(dir)
    }

    private fun readRegistrations(schemasDir: File): List<PluginRegistration> {
        // Only regular files ending in `.xdcl` count; listFiles returns null when the path isn't a
        // readable directory, which also gives an empty list.
        val files = schemasDir.listFiles { f -> f.isFile && f.name.endsWith(".xdcl") }
            ?: return emptyList()
        // Sorting by name makes the result order stable, since listFiles returns entries in no
        // guaranteed order.
        return files.sortedBy { it.name }.mapNotNull { readFile(it) }
    }

    private fun readFile(file: File): PluginRegistration? {
        val pluginId = file.name.removeSuffix(".xdcl")

        // The file name is passed so parse diagnostics can refer to it; any result other than
        // Valid drops the file silently.
        val parsed = Parser.parse(file.name, file.readText())
        if (parsed !is ParseResult.Valid) return null

        // Only the first body is read; a file that parses but has no body produces no
        // registration.
        val body = parsed.file.bodies.firstOrNull() ?: return null

        // An explicit symbol wins; a missing property or one of another value kind falls back to
        // the derived name.
        val implFqn = findSymbolValue(body, "implementationClass")
            ?: CarrierNaming.carrierFqn(pluginId)

        return PluginRegistration(
            pluginId = pluginId,
            implementationClass = implFqn,
            displayName = findStringValue(body, "displayName"),
            description = findStringValue(body, "description"),
            tags = findStringListValue(body, "tags"),
        )
    }

    private fun findStringValue(body: NamedBlock, name: String): String? =
        (body.properties.firstOrNull { it.name.name == name }?.value as? StringValue)?.value

    private fun findSymbolValue(body: NamedBlock, name: String): String? =
        (body.properties.firstOrNull { it.name.name == name }?.value as? SymbolValue)?.value

    /**
     * Non-string list elements are skipped, and a missing or non-list property gives an empty
     * list, never null.
     */
    private fun findStringListValue(body: NamedBlock, name: String): List<String> =
        ((body.properties.firstOrNull { it.name.name == name }?.value as? ListValue)
            ?.elements
            ?.mapNotNull { (it as? StringValue)?.value })
            .orEmpty()
}
