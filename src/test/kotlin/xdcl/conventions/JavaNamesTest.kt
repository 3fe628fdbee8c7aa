package xdcl.conventions

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** How xdcl names become Java names. */
class JavaNamesTest {

    /** A legal name stays; a keyword, a bad character and a leading digit are mended. */
    @Test
    fun javaNameMendsIllegalNames() {
        assertEquals("release", JavaNames.javaName("release"))
        assertEquals("class_", JavaNames.javaName("class"))
        assertEquals("java_library", JavaNames.javaName("java-library"))
        assertEquals("_2d", JavaNames.javaName("2d"))
    }

    /** A nested class name passes; a segment with `-` is named in the reason. */
    @Test
    fun classNameProblemNamesTheBadSegment() {
        assertNull(JavaNames.classNameProblem("org.example.Outer\$Inner"))
        assertEquals("segment 'a-b' is not a Java identifier", JavaNames.classNameProblem("org.a-b.Foo"))
    }
}
