package xdcl.gradleplugin

import xdcl.eval.NamedSchema
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Parse errors reach the user through [Codegen] as `name:line:column:message`. */
class ParseErrorLocationTest {

    /** A property without its `:` fails at the type on line 2. */
    @Test
    fun schemaParseErrorIsLocated() {
        val e = assertFailsWith<CodegenException> {
            Codegen.generate(schemas = listOf(NamedSchema("a.xdsl", "record R {\n    name String\n}")))
        }
        // Column 10 is `String`, after four spaces and `name `.
        assertEquals("a.xdsl:2:10:expected ':', found 'String'", e.message)
    }

    /** A property written with `=` fails at the `=` on line 2 (needs the registry to build). */
    @Test
    fun configParseErrorIsLocated() {
        val schema = NamedSchema("p.xdsl", "extension Plugin { displayName?: String }")
        val e = assertFailsWith<CodegenException> {
            Codegen.generate(
                schemas = listOf(schema),
                configs = mapOf("p.xdcl" to "plugin {\n    displayName = \"x\"\n}"),
            )
        }
        // Column 17 is the `=`; the offending token is reported, not the property name.
        assertEquals("p.xdcl:2:17:expected a value, found '='", e.message)
    }
}
