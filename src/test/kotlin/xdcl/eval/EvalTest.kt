/*
 * Checks the errors that the schema registry and the config evaluator raise, through the full
 * codegen pipeline. Each case runs Codegen.generate on one schema named s.xdsl and, when given,
 * one config named p.xdcl. It then compares the CodegenException message, or null for a run that
 * passes, with the expected text, including its name:line:column prefix. The first test covers
 * schema-only findings and the second covers values checked against one schema of records,
 * refinements and a union.
 */
package xdcl.eval

import kotlin.test.Test
import kotlin.test.assertEquals
import xdcl.gradle.BootstrapSchemas
import xdcl.gradleplugin.Codegen
import xdcl.gradleplugin.CodegenException

/** The registry's and the evaluator's findings, as the codegen pipeline reports them. */
class EvalTest {

    /** The message codegen fails with, or null when it passes. */
    private fun failure(schema: String, config: String? = null): String? = try {
        // With no config, the configs map is empty, so only the schemas are parsed and registered.
        Codegen.generate(
            schemas = listOf(NamedSchema("s.xdsl", schema)),
            importedSchemas = BootstrapSchemas.all(),
            configs = config?.let { mapOf("p.xdcl" to it) } ?: emptyMap(),
        )
        // Null means codegen raised no CodegenException.
        null
    } catch (e: CodegenException) {
        e.message
    }

    @Test
    fun `each registry finding is located at the name at fault in its schema`() {
        // Each finding is located at the name at fault; for example, column 15 of `record R { a:
        // Strng }` is the S of Strng.
        val cases = mapOf(
            "package p\ntrait A { }\nrecord A { }" to "s.xdsl:3:8:duplicate declaration 'A' in package 'p'",
            "record R { a: Strng }" to "s.xdsl:1:15:unknown type 'Strng'; did you mean 'String'?",
            "record A { }\nrecord B : A { }" to "s.xdsl:2:12:'A' is not a trait",
            "record A { }\ntype R = A where 1..2" to "s.xdsl:2:6:the base of refinement 'R' must be a primitive type",
            "type A = B\ntype B = A" to "s.xdsl:1:6:type alias 'A' refers to itself",
            "record R { a: default }" to "s.xdsl:1:15:'default' may only be a List element or a Map value",
        )
        // The schema text is passed as the assertion message, so a failing case shows which input
        // failed.
        for ((schema, message) in cases) assertEquals(message, failure(schema), schema)
    }

    /**
     * Lib has a required name, Level is a range, Name is a pattern, and Choice is a union of a
     * primitive and a record, so every value check can be reached.
     */
    private val schema = """
        record Lib { name: String  version?: Int }
        type Level = Int where 1..10
        type Name = String where "[a-z]+"
        type Choice = Int | Lib
        template JavaLibrary { release?: Int  ratio?: Float  level?: Level  name?: Name  choice?: Choice  lib?: Lib }
    """.trimIndent()

    @Test
    fun `the evaluator checks each value against its declared type`() {
        // The first line passes: 2 is accepted for a Float, 10 is the inclusive upper bound, and
        // choice 3 takes the Int branch; the second line passes through the Lib branch. In
        // `javaLibrary { release 1.5 }`, column 23 is where 1.5 starts.
        val cases = mapOf(
            "javaLibrary { release 17  ratio 2  level 10  name \"abc\"  choice 3  lib { name \"x\" } }" to null,
            "javaLibrary { choice { name \"x\" } }" to null,
            "javaLibary { }" to "p.xdcl:1:1:unknown block 'javaLibary'; did you mean 'javaLibrary'?",
            "javaLibrary { relase 17 }" to "p.xdcl:1:15:unknown property 'relase'; did you mean 'release'?",
            "javaLibrary { release 1.5 }" to "p.xdcl:1:23:expected Int, found Float",
            "javaLibrary { choice \"x\" }" to "p.xdcl:1:22:expected Int | Lib, found String",
            "javaLibrary { level 11 }" to "p.xdcl:1:21:value 11 is outside 1..10",
            "javaLibrary { name \"ABC\" }" to "p.xdcl:1:20:value \"ABC\" does not match \"[a-z]+\"",
            "javaLibrary { lib { version 1 } }" to "p.xdcl:1:19:missing required property 'name'",
            "plugin { defaults [javaLibary { }] }" to "p.xdcl:1:20:unknown defaults target 'javaLibary'; did you mean 'javaLibrary'?",
        )
        // The config text serves as the assertion message for a failing case.
        for ((config, message) in cases) assertEquals(message, failure(schema, config), config)
    }
}
