package xdcl.classpath

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import xdcl.eval.NamedSchema

/** A directory of `.xdsl` schemas and the plugin that ships them (null when not known). */
data class SchemaRoot(val dir: File, val owner: String?)

/** The packed config `<pluginId>.xdcl` of a plugin on the dependency classpath, as its source text. */
data class PluginDefaultsDoc(val pluginId: String, val documentName: String, val source: String)

/**
 * Reads what dependencies ship for xdcl: schemas from directories made by the [SchemaArtifacts]
 * transform, and plugin ids and packed configs from the jars and directories of a classpath.
 */
object ClasspathSchemaLoader {
    /** Where Gradle looks up a plugin id: `META-INF/gradle-plugins/<id>.properties`. */
    private const val DESCRIPTOR_DIR = "META-INF/gradle-plugins/"

    /** Where `xdclCodegen` packs schemas and configs. */
    const val XDCL_DIR = "META-INF/xdcl/"

    /**
     * Each root's `*.xdsl` files, direct children only, sorted by name within a root; roots keep
     * their order. A root that can't be listed contributes nothing.
     */
    fun loadDirectories(roots: List<SchemaRoot>): List<NamedSchema> =
        roots.flatMap { root ->
            root.dir.listFiles { f -> f.isFile && f.name.endsWith(".xdsl") }
                ?.sortedBy { it.name }
                ?.map { NamedSchema(it.name, it.readText()) }
                .orEmpty()
        }

    /** The plugin ids whose descriptors are in [files], in classpath order. */
    fun allPluginIdsFromJars(files: List<File>): Set<String> =
        files.flatMapTo(LinkedHashSet()) { file ->
            entriesOf(file, DESCRIPTOR_DIR, ".properties").map { (name, _) -> name }
        }

    /**
     * Each packed `META-INF/xdcl/<id>.xdcl` of [files] as a [PluginDefaultsDoc], in classpath
     * order (by name within one jar or directory).
     */
    fun defaultsDocsFromJars(files: List<File>): List<PluginDefaultsDoc> =
        files.flatMap { file ->
            entriesOf(file, XDCL_DIR, ".xdcl").map { (id, text) -> PluginDefaultsDoc(id, "$id.xdcl", text) }
        }

    /**
     * The entries of the jar or directory [file] that sit directly in [dir] and end in [suffix],
     * sorted by name, as the name less the suffix and the UTF-8 text. Anything that is
     * neither a directory nor a readable zip (a missing file, a native library) has none.
     */
    private fun entriesOf(file: File, dir: String, suffix: String): List<Pair<String, String>> {
        fun accepts(name: String) = name.startsWith(dir) && name.endsWith(suffix) &&
            name.length > dir.length + suffix.length && '/' !in name.substring(dir.length)
        if (file.isDirectory) {
            return File(file, dir).listFiles { f -> f.isFile && accepts(dir + f.name) }
                ?.sortedBy { it.name }
                ?.map { f -> f.name.removeSuffix(suffix) to f.readText() }
                .orEmpty()
        }
        if (!file.isFile) return emptyList()
        return try {
            ZipFile(file).use { zip ->
                zip.entries().asSequence()
                    .filter { !it.isDirectory && accepts(it.name) }
                    .sortedBy { it.name }
                    .map { e ->
                        val text = zip.getInputStream(e).use { it.readBytes().toString(Charsets.UTF_8) }
                        e.name.substring(dir.length).removeSuffix(suffix) to text
                    }
                    .toList()
            }
        } catch (e: IOException) {
            emptyList()
        }
    }
}
