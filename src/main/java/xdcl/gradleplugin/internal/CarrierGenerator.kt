package xdcl.gradleplugin.internal

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.SymbolValue
import xdcl.eval.SchemaRegistry

/**
 * Generates the Java source of a `@PluginDefaults`-annotated carrier `Plugin`
 * skeleton for a custom plugin.
 *
 * The carrier carries ONLY the metadata (the annotations); its `apply` is empty.
 *
 * The annotation is generated fully qualified as
 * `@org.gradle.api.xdcl.PluginDefaults` (and reactions as
 * `@org.gradle.api.xdcl.BindReaction`), so the generated source needs no imports.
 *
 * Everything is derived from the first body of the config file and the schema.
 * Pure Kotlin; no Gradle API dependency beyond the string it emits.
 */
object CarrierGenerator {

    /** A generated carrier: its source-root-relative path and Java source. */
    data class Carrier(val path: String, val source: String)

    /**
     * Build the carrier for [pluginId] from the first body of [config].
     *
     *  - each symbol in the `reactions` list is generated as
     *    `@org.gradle.api.xdcl.BindReaction(<Name>.class)`;
     *  - the body properties reported by [registry] (`defaultRuleProperty` /
     *    `prefabRuleProperty`) are copied as their verbatim `name <value>` text
     *    from [configSource] into the `defaults` / `prefabs` annotation members,
     *    as Java string literals (`""` when absent);
     *  - a non-empty [dependsOn] is emitted as the `dependsOn` member.
     */
    fun generate(
        pluginId: String,
        config: ConfigFile,
        configSource: String,
        dependsOn: List<String>,
        registry: SchemaRegistry,
    ): Carrier {
        val pluginBody = config.bodies.firstOrNull()
        /**
         * A file with no bodies yields no reactions, and defaults and prefabs of "" instead of a
         * failure.
         */
        val reactions = pluginBody?.reactionClassRefs() ?: emptyList()
        val defaultsBlock = pluginBody?.let { defaultsListText(it, configSource, registry) } ?: ""
        val prefabsBlock = pluginBody?.let { prefabsMapText(it, configSource, registry) } ?: ""

        val fqn = CarrierNaming.carrierFqn(pluginId)
        val simple = CarrierNaming.carrierSimpleName(pluginId)
        /**
         * The package is everything before the last dot of the FQN, which is always the fixed
         * carrier package.
         */
        val pkg = fqn.substringBeforeLast('.')

        val annotations = buildString {
            append("@org.gradle.api.xdcl.PluginDefaults(\n")
            append("    pluginId = ")
            append(javaString(pluginId)).append(",\n")
            append("    defaults = ").append(javaString(defaultsBlock)).append(",\n")
            append("    prefabs = ").append(javaString(prefabsBlock))
            // The `dependsOn` member is left out when empty, so the annotation's own default
            // applies instead of an explicit `{}`.
            if (dependsOn.isNotEmpty()) {
                append(",\n    dependsOn = {")
                append(dependsOn.joinToString(", ") { javaString(it) })
                append("}")
            }
            append("\n)\n")
            // One `@BindReaction` per reaction class.
            for (reaction in reactions) append("@org.gradle.api.xdcl.BindReaction(").append(reaction).append(".class)\n")
        }

        val source = buildString {
            append("package ").append(pkg).append(";\n\n")
            append(annotations)
            append("public class ").append(simple)
                .append(" implements org.gradle.api.Plugin<org.gradle.api.initialization.Settings> {\n")
            append("    @Override\n")
            append("    public void apply(org.gradle.api.initialization.Settings settings) {}\n")
            append("}\n")
        }

        /**
         * The path mirrors the package, for example
         * `xdcl/generated/plugins/OrgExamplePlugin.java`, as javac expects for a public class.
         */
        return Carrier(fqn.replace('.', '/') + ".java", source)
    }

    /** Dotted reaction names from `reactions` only (e.g. `buildcache.GitHistoryCache`). */
    private fun NamedBlock.reactionClassRefs(): List<String> {
        val reactions = properties.firstOrNull { it.name.name == "reactions" }?.value
        if (reactions !is ListValue) return emptyList()
        // Elements of `reactions` that are not symbols are silently dropped, so they produce no
        // `@BindReaction`.
        return reactions.elements.mapNotNull { (it as? SymbolValue)?.value }
    }

    /**
     * The verbatim `name <value>` text of the defaults-rule property that [registry]
     * reports for [block]. `""` when the block declares none.
     */
    private fun defaultsListText(block: NamedBlock, rawText: String, registry: SchemaRegistry): String =
        quotedPropertyText(registry.defaultRuleProperty(block), rawText)

    /**
     * The verbatim `name <value>` text of the prefab-rule property that [registry]
     * reports for [block]. `""` when the block declares none.
     */
    private fun prefabsMapText(block: NamedBlock, rawText: String, registry: SchemaRegistry): String =
        quotedPropertyText(registry.prefabRuleProperty(block), rawText)

    /** The verbatim `name <value>` text of [prop] from [rawText], or `""` when absent. */
    private fun quotedPropertyText(prop: PropertyAssignment?, rawText: String): String {
        if (prop == null) return ""
        val name = prop.name.name
        // The value is sliced from the raw source by its loc/endLoc offsets, so the original
        // formatting and comments inside it are kept exactly.
        val value = rawText.substring(prop.value.loc, prop.value.endLoc)
        // For example, property `defaults` with value text `[a, b]` yields `defaults [a, b]`.
        return "$name $value"
    }

    /** A quoted Java string literal for [s]. */
    private fun javaString(s: String): String = buildString {
        append('"')
        // Only backslash, quote, newline, CR and tab are escaped; other characters pass through
        // unchanged.
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(c)
        }
        append('"')
    }
}
