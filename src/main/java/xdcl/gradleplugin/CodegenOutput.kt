/*
 * Code generation result: Java sources keyed by relative output path, plus facade count.
 */
package xdcl.gradleplugin

public data class CodegenOutput(
    public val javaFiles: Map<String, String>,
    public val facadeCount: Int,
)
