package xdcl.eval

import xdcl.data.ast.ConfigFile
import xdcl.text.SourceMap

/** SKELETON. */
object Evaluator {
    /** The findings of checking a config. */
    data class Result(val errors: List<EvalError>)

    fun evaluate(
        registry: SchemaRegistry,
        file: ConfigFile,
        sourceMap: SourceMap,
        env: DefaultsEnvironment,
        ruleResolver: RuleResolver,
    ): Result = TODO()
}
