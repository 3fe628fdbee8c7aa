package xdcl.gradleplugin

import xdcl.classpath.PluginDefaultsDoc
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.Strata
import xdcl.defaults.StratumId
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DidYouMean
import xdcl.eval.EvalError
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry
import xdcl.gradleplugin.internal.CarrierGenerator
import xdcl.gradleplugin.internal.JavaGenerator
import xdcl.gradleplugin.internal.SchemaUniverse
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * The codegen pipeline: schemas and plugin configs to a [CodegenOutput].
 *
 * Parses the own and the imported schemas, builds the schema universe and the
 * composite `SchemaRegistry` over both, then runs [JavaGenerator] over the
 * universe and [CarrierGenerator] once per plugin config, all from that one
 * registry.
 */
internal object Codegen {

    /**
     * @param schemas the plugin's own schemas.
     * @param importedSchemas schemas imported from dependencies. They take part
     *   in reference lookup and in the registry only.
     * @param configs plugin config `.xdcl` docs, keyed by documentName. Each one
     *   yields one carrier.
     * @param classpathPluginIds plugin ids available on the dependency
     *   classpath; a declared plugin id must be one of these or a sibling
     *   config's id.
     * @param dependencyDefaultsDocs defaults docs from the dependency classpath,
     *   used for prefab visibility and for resolving the defaults of declared
     *   plugins.
     */
    fun generate(
        schemas: List<NamedSchema>,
        importedSchemas: List<NamedSchema> = emptyList(),
        configs: Map<String, String> = emptyMap(),
        classpathPluginIds: Set<String> = emptySet(),
        dependencyDefaultsDocs: List<PluginDefaultsDoc> = emptyList(),
    ): CodegenOutput {
        val parsedSourceFiles = schemas.map { parseSchema(it) }
        val parsedImportedFiles = importedSchemas.map { parseSchema(it) }
        val universe = SchemaUniverse.build(parsedSourceFiles)
        // When there are no imports the source universe is reused instead of being built again;
        // JavaGenerator still gets imported schemas for lookup through this universe only.
        val lookupUniverse =
            if (parsedImportedFiles.isEmpty()) universe
            else SchemaUniverse.build(parsedSourceFiles + parsedImportedFiles)

        // Own and imported schemas share one registry, so a type in either can be referenced by
        // every config doc.
        val registry = SchemaRegistry.buildFromParsed(
            (parsedSourceFiles + parsedImportedFiles).map {
                ParsedNamedSchema(it.documentName, it.file, it.sourceMap)
            },
        )
        when (registry) {
            is RegistryBuildResult.Errors -> {
                // Report the first registry error, located in its schema.
                val e = registry.errors.first()
                throw CodegenException(
                    e.documentName, e.loc,
                    registry.schemaSourceMaps[e.documentName], e.message,
                )
            }
            is RegistryBuildResult.Built -> {
                // Carriers are checked and built before any Java is generated, so a config error
                // aborts the run before JavaGenerator runs.
                val carrierFiles = generateCarriers(
                    registry.registry, configs, classpathPluginIds,
                    dependencyDefaultsDocs,
                )
                val java = JavaGenerator.generate(universe, lookupUniverse)
                // Carrier paths and Java file paths share one map; a carrier path equal to a Java
                // file path would replace that entry.
                return CodegenOutput(java.files + carrierFiles, java.facadeCount)
            }
        }
    }

    /** Stratum id for the plugin tier. */
    private val PLUGIN_STRATUM = StratumId("plugin")

    /**
     * One carrier per config doc, keyed by carrier path.
     *
     * Before its carrier is generated, each doc is checked: structural errors,
     * prefab visibility, declared plugin ids, class references and defaults
     * resolution. The earliest finding is thrown as a [CodegenException].
     */
    private fun generateCarriers(
        registry: SchemaRegistry,
        configs: Map<String, String>,
        classpathPluginIds: Set<String>,
        dependencyDefaultsDocs: List<PluginDefaultsDoc>,
    ): Map<String, String> {
        // Insertion order follows the order of configs, so output order stays the same from run to
        // run.
        val carriers = LinkedHashMap<String, String>()
        // Defaults docs from the dependency classpath, keyed by plugin id.
        val dependencyDocs = parseDependencyDocs(dependencyDefaultsDocs, registry)
        // Parse every config doc up front so siblings can be looked up.
        val ownDocs = parseOwnConfigs(configs, registry)
        for ((documentName, source) in configs) {
            // Every key of configs was parsed by parseOwnConfigs, which throws instead of
            // skipping, so getValue cannot miss.
            val own = ownDocs.getValue(documentName)
            val pluginId = own.pluginId
            // Structural findings, reported against this config doc.
            val resolved = Evaluator.evaluate(
                registry, own.file, own.sourceMap,
                DefaultsEnvironment.EMPTY, DefaultsComposer.ruleResolver,
            )
            // Evaluator errors are relabeled so they are reported against this config doc.
            val structural = resolved.errors.map {
                it.copy(documentName = documentName)
            }

            val declared = own.declaredIds
            // The other configs of this build, keyed by plugin id.
            val docsByPlugin = ownDocs.values
                .filter { it.pluginId != pluginId }
                .associateBy { it.pluginId }
            // Every doc a declared id may resolve to: dependency docs and siblings.
            val availabilityDocs = dependencyDocs + docsByPlugin

            val ownPrefabs = own.prefabInputs
            val prefabErrors = checkPrefabVisibility(
                documentName, pluginId, ownPrefabs, declared, availabilityDocs, registry,
            )
            // Every plugin reachable through declared ids.
            val declaredClosure = declaredClosure(
                declared.map { it.id }, availabilityDocs,
            )

            // The plugin tier: this plugin's contributions plus those of each
            // plugin in the declared closure, all in one stratum.
            val contributions = DefaultsComposer.contributionsFor(
                documentName, own.file, registry, PLUGIN_STRATUM, ContributorId(pluginId),
            ).toMutableList()
            // Each contributor depends on the plugins it declares.
            val dependsOnGraph = LinkedHashMap<ContributorId, Set<ContributorId>>()
            // The own plugin's edges go in before the closure loop; a closure entry can never
            // replace them because docsByPlugin leaves out this plugin.
            dependsOnGraph[ContributorId(pluginId)] =
                declared.mapTo(LinkedHashSet()) { ContributorId(it.id) }
            // Needed so a finding located in a dependency or sibling doc is rendered against that
            // doc's source map.
            val sourceMapsByDoc = LinkedHashMap<String, SourceMap>()
            sourceMapsByDoc[documentName] = own.sourceMap
            for (depId in declaredClosure) {
                // A closure id with no doc, such as a classpath plugin id that shipped no defaults
                // doc, adds no contributions; it is reported by the declared-id check only if it
                // is also missing from resolvableIds.
                val doc = availabilityDocs[depId] ?: continue
                contributions += DefaultsComposer.contributionsFor(
                    doc.documentName, doc.file, registry, PLUGIN_STRATUM,
                    ContributorId(doc.pluginId),
                )
                // A plugin listed twice in the closure is visited once, since the closure is a
                // set.
                dependsOnGraph[ContributorId(doc.pluginId)] =
                    doc.declaredIds.mapTo(LinkedHashSet()) { ContributorId(it.id) }
                sourceMapsByDoc[doc.documentName] = doc.sourceMap
            }
            // Authority follows reachability in the dependency graph.
            val resolution = DefaultsComposer.resolve(
                contributions, Strata.single(PLUGIN_STRATUM),
                AuthorityOrder.reachability(dependsOnGraph), registry,
            )

            // A prefab visibility violation must not also surface as a resolve
            // error for the same site — drop a resolve error whose
            // (documentName, loc) coincides with a visibility violation.
            val visibilitySites = prefabErrors.mapTo(HashSet()) { it.documentName to it.loc }
            // Without this filter a prefab the config may not see would be reported twice, once as
            // a visibility violation and again when resolving defaults fails to find it.
            val resolutionErrors = resolution.environment.errors
                .filterNot { it.documentName to it.loc in visibilitySites }

            // Each declared id must be a classpath plugin id or a sibling
            // config's id, and never the plugin itself.
            val declaredIdErrors = mutableListOf<EvalError>()
            // Sibling ids come from docsByPlugin, which leaves out this plugin, so a
            // self-declaration is caught by the branch above rather than treated as resolvable.
            val resolvableIds = classpathPluginIds + docsByPlugin.keys
            for (id in declared) {
                if (id.id == pluginId) {
                    declaredIdErrors += EvalError(
                        id.loc, documentName,
                        "plugin '${id.id}' cannot declare itself",
                    )
                } else if (id.id !in resolvableIds) {
                    // When no suggestion is found the hint is empty and the message ends right
                    // after "sibling configs".
                    val hint = DidYouMean.suggest(id.id, resolvableIds) ?: ""
                    declaredIdErrors += EvalError(
                        id.loc, documentName,
                        "plugin id '${id.id}' does not resolve on this plugin's " +
                            "dependency classpath or its sibling configs$hint",
                    )
                }
            }

            // Report the earliest finding of this doc.
            val errors = listOf(
                structural,
                prefabErrors,
                declaredIdErrors,
                // the own config's class references only
                classRefErrors(documentName, own.file.bodies.firstOrNull()),
                resolutionErrors,
            ).flatten()
            if (errors.isNotEmpty()) {
                // Offsets from different docs are compared as plain numbers, so the earliest
                // finding is chosen by location alone; on a tie, minBy keeps the first in list
                // order (structural, then prefab, declared id, class ref, resolve).
                val first = errors.minBy { it.loc }
                throw CodegenException(
                    first.documentName, first.loc,
                    sourceMapsByDoc[first.documentName] ?: own.sourceMap,
                    first.message,
                )
            }

            // The declared ids, sorted, become the carrier's dependencies.
            val dependsOn = declared.map { it.id }.sorted()
            val carrier = CarrierGenerator.generate(
                pluginId, own.file, source, dependsOn,
                registry,
            )
            // Distinct plugin ids may still map to the same carrier class.
            check(carrier.path !in carriers) {
                "two plugins generate the same carrier class '${carrier.path}'; " +
                    "their ids collide under carrier naming — rename one so the " +
                    "ids differ by more than a separator"
            }
            // The check above guarantees this put never overwrites an existing carrier.
            carriers[carrier.path] = carrier.source
        }
        return carriers
    }

    /** A config doc parsed far enough to read its plugin id, its file, its
     *  source map, its prefab inputs and the plugin ids it declares. */
    private class ParsedConfigDoc(
        val pluginId: String,
        val documentName: String,
        val file: xdcl.data.ast.ConfigFile,
        val sourceMap: SourceMap,
        val prefabInputs: List<xdcl.defaults.PrefabInput>,
        val declaredIds: List<DeclaredPluginId>,
    )

    /** Parse the defaults docs from the dependency classpath, keyed by plugin
     *  id. The first doc per plugin id wins; a doc the parser rejects is
     *  skipped. */
    private fun parseDependencyDocs(
        docs: List<PluginDefaultsDoc>,
        registry: SchemaRegistry,
    ): Map<String, ParsedConfigDoc> {
        val parsed = LinkedHashMap<String, ParsedConfigDoc>()
        for (doc in docs) {
            // Keeping the first doc means a later duplicate for the same plugin id is ignored even
            // if it would parse.
            if (doc.pluginId in parsed) continue
            val pf = when (
                val parse =
                    xdcl.data.Parser.parse(doc.documentName, doc.source)
            ) {
                is xdcl.data.ParseResult.Valid -> parse
                is xdcl.data.ParseResult.Invalid -> continue
            }
            parsed[doc.pluginId] = ParsedConfigDoc(
                pluginId = doc.pluginId,
                documentName = doc.documentName,
                file = pf.file,
                sourceMap = pf.sourceMap,
                prefabInputs = DefaultsComposer.extractPrefabs(
                    doc.documentName, pf.file, registry,
                ),
                declaredIds = declaredPluginIds(pf.file.bodies.firstOrNull()),
            )
        }
        return parsed
    }

    /** Parse every config doc, keyed by documentName; the plugin id is the
     *  documentName without `.xdcl`. An unparseable doc throws a
     *  [CodegenException] at its first parse error. */
    private fun parseOwnConfigs(
        configs: Map<String, String>,
        registry: SchemaRegistry,
    ): Map<String, ParsedConfigDoc> {
        val parsed = LinkedHashMap<String, ParsedConfigDoc>()
        for ((documentName, source) in configs) {
            when (val parse = xdcl.data.Parser.parse(documentName, source)) {
                is xdcl.data.ParseResult.Invalid -> {
                    // Only the first parse error is reported, and parsing stops at the first bad
                    // doc in map order.
                    val e = parse.errors.first()
                    throw CodegenException(
                        documentName, e.loc, parse.sourceMap, e.message,
                    )
                }
                is xdcl.data.ParseResult.Valid -> {
                    parsed[documentName] = ParsedConfigDoc(
                        pluginId = documentName.removeSuffix(".xdcl"),
                        documentName = documentName,
                        file = parse.file,
                        sourceMap = parse.sourceMap,
                        prefabInputs = DefaultsComposer.extractPrefabs(
                            documentName, parse.file, registry,
                        ),
                        declaredIds = declaredPluginIds(
                            parse.file.bodies.firstOrNull(),
                        ),
                    )
                }
            }
        }
        return parsed
    }

    /**
     * The transitive declared-dependency closure from [directIds], walked
     * breadth-first over the [DeclaredPluginId.id] edges of [docs]. An id
     * without a doc is kept but has no outgoing edges.
     */
    private fun declaredClosure(
        directIds: List<String>,
        docs: Map<String, ParsedConfigDoc>,
    ): Set<String> {
        val seen = LinkedHashSet<String>()
        // The queue may hold duplicates; they are dropped when removed.
        val queue = ArrayDeque(directIds)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // An id already seen is skipped, so a cycle such as a declaring b and b declaring a
            // ends instead of looping; the set keeps first-reached order.
            if (!seen.add(id)) continue
            docs[id]?.declaredIds?.forEach { queue.addLast(it.id) }
        }
        return seen
    }

    /**
     * The prefab visibility rule: a config may reference its own prefabs and
     * those of the plugins it declares directly. Each prefab name is attributed
     * to its first owner, the own plugin first, so a violation can name it.
     */
    private fun checkPrefabVisibility(
        documentName: String,
        pluginId: String,
        ownPrefabInputs: List<xdcl.defaults.PrefabInput>,
        declared: List<DeclaredPluginId>,
        docs: Map<String, ParsedConfigDoc>,
        registry: SchemaRegistry,
    ): List<EvalError> {
        val ownNames = xdcl.defaults.prefabNamesOf(ownPrefabInputs)
        val ownerOf = LinkedHashMap<String, String>()
        // The own plugin is written first and putIfAbsent never overwrites, so a name defined both
        // here and in another doc is attributed to this plugin; among other docs, the first in map
        // order wins.
        for (name in ownNames) ownerOf.putIfAbsent(name, pluginId)
        for (doc in docs.values) {
            for (name in xdcl.defaults.prefabNamesOf(doc.prefabInputs)) {
                ownerOf.putIfAbsent(name, doc.pluginId)
            }
        }
        val visible = LinkedHashSet<String>()
        visible += ownNames
        // Only directly declared plugins add to the visible set, never the transitive closure, so
        // a prefab of a plugin reached through a second declaration stays invisible.
        for (declId in declared) {
            // A declared id with no doc contributes no names.
            docs[declId.id]?.let { visible += xdcl.defaults.prefabNamesOf(it.prefabInputs) }
        }
        return xdcl.defaults.prefabVisibilityViolations(
            documentName, ownPrefabInputs, visible, ownerOf, registry,
        )
    }

    /**
     * The class-name validity check: the `implementationClass` symbol and each
     * symbol entry of `reactions` in [pluginBody] must pass
     * [xdcl.conventions.JavaNames.classNameProblem].
     */
    private fun classRefErrors(
        documentName: String,
        pluginBody: NamedBlock?,
    ): List<EvalError> {
        // A config with no body has no class references.
        if (pluginBody == null) return emptyList()
        val classRefs = mutableListOf<xdcl.data.ast.SymbolValue>()
        for (property in pluginBody.properties) {
            // Values of any other shape, and non-symbol list entries, are skipped here.
            when (property.name.name) {
                "implementationClass" ->
                    (property.value as? xdcl.data.ast.SymbolValue)?.let(classRefs::add)
                "reactions" -> (property.value as? ListValue)
                    ?.elements
                    ?.forEach { (it as? xdcl.data.ast.SymbolValue)?.let(classRefs::add) }
            }
        }
        // Names with no problem are dropped, so an empty list means every reference passed.
        return classRefs.mapNotNull { classRef ->
            val problem = xdcl.conventions.JavaNames.classNameProblem(classRef.value)
                ?: return@mapNotNull null
            EvalError(
                loc = classRef.loc,
                documentName = documentName,
                message = classRefMessage(classRef.value, problem),
                endLoc = classRef.endLoc,
            )
        }
    }

    private fun classRefMessage(ref: String, problem: String): String =
        "class reference ':$ref' is not a valid Java " +
            "class name: $problem; a ClassRef is a class's fully-qualified " +
            "name as written in Java source"

    /** A plugin id declared in a config's `plugins` list, with the source
     *  offset of the id string for located diagnostics. */
    private data class DeclaredPluginId(val id: String, val loc: Int)

    /** The string entries of the `plugins` list in [pluginBody]; other
     *  entries are ignored. */
    private fun declaredPluginIds(pluginBody: NamedBlock?): List<DeclaredPluginId> {
        if (pluginBody == null) return emptyList()
        /**
         * Only the first property named plugins is read; any later one is ignored.
         */
        val pluginsList = pluginBody.properties
            .firstOrNull { it.name.name == "plugins" }?.value as? ListValue
            ?: return emptyList()
        /**
         * Non-string entries are skipped, so they never count as declared ids.
         */
        return pluginsList.elements.mapNotNull { (it as? StringValue)?.let { s -> DeclaredPluginId(s.value, s.loc) } }
    }

    private fun parseSchema(schema: NamedSchema): ParsedSchema =
        when (val result = xdcl.schema.Parser.parse(schema.documentName, schema.source)) {
            is xdcl.schema.ParseResult.Valid ->
                ParsedSchema(schema.documentName, result.file, result.sourceMap)
            is xdcl.schema.ParseResult.Invalid -> {
                // As with configs, only the first schema parse error is reported.
                val e = result.errors.first()
                throw CodegenException(schema.documentName, e.loc, result.sourceMap, e.message)
            }
        }
}

/**
 * Without a source map the location is null, so only the document name prefixes the message.
 */
internal fun formatMessage(documentName: String, loc: Int, sourceMap: SourceMap?, message: String): String {
    val nl = sourceMap?.resolve(loc)
    return "${documentName.locationPrefix(nl)}:$message"
}
