package xdcl.gradleplugin

import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * Without a source map the location is null, so only the document name prefixes the message.
 */
internal fun formatMessage(documentName: String, loc: Int, sourceMap: SourceMap?, message: String): String {
    val nl = sourceMap?.resolve(loc)
    return "${documentName.locationPrefix(nl)}:$message"
}
