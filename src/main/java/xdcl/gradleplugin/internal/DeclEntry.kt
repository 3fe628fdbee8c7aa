package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.TopLevelDecl

/** A declaration plus the [origin] schema it came from. */
internal data class DeclEntry<T : TopLevelDecl>(val origin: ParsedSchema, val decl: T)
