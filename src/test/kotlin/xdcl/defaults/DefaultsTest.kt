package xdcl.defaults

import org.junit.jupiter.api.Test
import xdcl.classpath.PluginDefaultsDoc
import xdcl.eval.NamedSchema
import xdcl.gradle.BootstrapSchemas
import xdcl.gradleplugin.Codegen
import xdcl.gradleplugin.CodegenException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Defaults composition and prefab visibility, through [Codegen.generate]. */
class DefaultsTest {
    /**
     * The one schema every run uses; its JavaLibrary template is written in configs as the block
     * `javaLibrary`, with release and warningsAsErrors as its properties.
     */
    private val schema = NamedSchema(
        "java.xdsl",
        "package org.example\ntemplate JavaLibrary { release?: Int  warningsAsErrors?: Bool }",
    )

    /** A plugin config with [body] inside its `plugin` block. */
    private fun plugin(body: String) = "plugin {\n    $body\n}\n"

    /** Runs codegen over [configs], with a classpath plugin `dep` when [dep] is given. */
    private fun run(vararg configs: Pair<String, String>, dep: String? = null) = Codegen.generate(
        schemas = listOf(schema),
        importedSchemas = BootstrapSchemas.all(),
        configs = mapOf(*configs),
        classpathPluginIds = if (dep == null) emptySet() else setOf("dep"),
        dependencyDefaultsDocs = listOfNotNull(dep?.let { PluginDefaultsDoc("dep", "dep.xdcl", it) }),
    )

    /** The message of the [CodegenException] that [run] throws. */
    private fun failure(vararg configs: Pair<String, String>): String =
        assertFailsWith<CodegenException> { run(*configs) }.message!!

    /**
     * A prefab body; it belongs to whichever plugin's config it is placed in, local plugin a or
     * the classpath plugin dep.
     */
    private val strict = "prefabs { strict javaLibrary { warningsAsErrors true } }"

    @Test
    fun `siblings conflict unless they agree, a declaring plugin overrides`() {
        // a and b set the same default for javaLibrary.release, at 17 and at 11; c declares both
        // without setting its own value.
        val a = "a.xdcl" to plugin("defaults [javaLibrary { release 17 }]")
        val b11 = "b.xdcl" to plugin("defaults [javaLibrary { release 11 }]")
        val b17 = "b.xdcl" to plugin("defaults [javaLibrary { release 17 }]")
        val c = "c.xdcl" to plugin("plugins [\"a\", \"b\"]")
        // The 17 and 11 disagree, so the run fails, and the error is located in b.xdcl, the second
        // of the two plugins.
        val message = failure(a, b11, c)
        assertTrue(message.startsWith("b.xdcl:"), message)
        assertTrue(
            message.endsWith(
                "conflicting defaults for 'javaLibrary.release': plugin 'a' sets 17, plugin 'b' sets 11",
            ),
            message,
        )
        // Siblings that agree on 17 compose without a conflict.
        run(a, b17, c)
        // c declares a and b, so its values win over theirs, equal or not.
        run(a, b11, "c.xdcl" to plugin("plugins [\"a\", \"b\"]\n    defaults [javaLibrary { release 21 }]"))
        // A declaring plugin that sets the same value as its only dependency also passes.
        run(a, "c.xdcl" to plugin("plugins [\"a\"]\n    defaults [javaLibrary { release 17 }]"))
    }

    @Test
    fun `a declared plugin's prefab is usable`() {
        // The prefab comes from local plugin a, which c declares.
        run("a.xdcl" to plugin(strict), "c.xdcl" to plugin("plugins [\"a\"]\n    defaults [\"strict\"]"))
        // The prefab comes from the classpath plugin dep; its ID is the declared one and its
        // defaults document holds the prefab.
        run("c.xdcl" to plugin("plugins [\"dep\"]\n    defaults [\"strict\"]"), dep = plugin(strict))
    }

    @Test
    fun `a prefab of a transitive or undeclared plugin fails naming its owner`() {
        val a = "a.xdcl" to plugin(strict)
        val owned = "c.xdcl:2:15:prefab 'strict' belongs to plugin 'a', which this plugin does not declare"
        // c declares only b, and b declares a, so a's prefab cannot be reached through b; the
        // error is the same as when c declares nothing.
        val transitive = failure(a, "b.xdcl" to plugin("plugins [\"a\"]"),
            "c.xdcl" to plugin("defaults [\"strict\"]\n    plugins [\"b\"]"))
        assertEquals(owned, transitive)
        assertEquals(owned, failure(a, "c.xdcl" to plugin("defaults [\"strict\"]")))
    }

    @Test
    fun `an unknown prefab fails once`() {
        val message = failure("a.xdcl" to plugin(strict), "c.xdcl" to plugin("plugins [\"a\"]\n    defaults [\"strikt\"]"))
        assertTrue(message.startsWith("c.xdcl:3:15:unknown prefab 'strikt'; did you mean 'strict'?"), message)
        // The unknown prefab is reported exactly once in the whole message.
        assertEquals(1, Regex("unknown prefab").findAll(message).count())
    }
}
