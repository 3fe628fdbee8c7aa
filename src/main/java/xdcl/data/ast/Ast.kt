package xdcl.data.ast

/** A parsed `.xdcl` file: its top-level named blocks. */
data class ConfigFile(val bodies: List<NamedBlock>)

/** A name and the source offset it starts at. */
data class Identifier(val name: String, val loc: Int)

/** `name value` inside a block. */
data class PropertyAssignment(val name: Identifier, val value: Value)

/** A value; [loc] is its first offset and [endLoc] the offset just past it. */
sealed class Value {
    abstract val loc: Int
    abstract val endLoc: Int
}

/** `"text"`, unescaped. */
data class StringValue(val value: String, override val loc: Int, override val endLoc: Int) : Value()

/** `:org.example.Foo`, without its colon. */
data class SymbolValue(val value: String, override val loc: Int, override val endLoc: Int) : Value()

/** A number without a fraction. */
data class IntValue(val value: Long, override val loc: Int, override val endLoc: Int) : Value()

/** A number with a fraction. */
data class FloatValue(val value: Double, override val loc: Int, override val endLoc: Int) : Value()

/** `true` or `false`. */
data class BoolValue(val value: Boolean, override val loc: Int, override val endLoc: Int) : Value()

/** `[a, b, ...]`. */
data class ListValue(val elements: List<Value>, override val loc: Int, override val endLoc: Int) : Value()

/** `{ name value ... }` without a name. */
data class BlockValue(
    val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Value()

/** `name { ... }`: a top-level body, or a value such as a defaults rule. */
data class NamedBlock(
    val name: Identifier,
    val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Value()
