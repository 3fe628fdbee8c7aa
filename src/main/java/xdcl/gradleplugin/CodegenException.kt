/*
 * Runtime exception that keeps the document name and location and builds its message with
 * formatMessage.
 */
package xdcl.gradleplugin

import xdcl.text.SourceMap

public class CodegenException(
    public val documentName: String,
    public val loc: Int,
    private val sourceMap: SourceMap?,
    message: String,
) : RuntimeException(formatMessage(documentName, loc, sourceMap, message))
