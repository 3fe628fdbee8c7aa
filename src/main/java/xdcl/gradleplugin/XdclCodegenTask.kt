/*
 * Gradle task that reads .xdsl schemas and .xdcl configs from one directory and passes them to
 * Codegen.generate. Codegen also gets imported schemas and the plugin ids and defaults docs
 * scanned from the dependency classpath. The task writes the returned Java sources under java/ and
 * copies every input file verbatim to resources/META-INF/xdcl. Both subtrees are deleted first, so
 * files from earlier runs do not survive. With no local inputs, the task logs and returns before
 * touching the output directory.
 */
package xdcl.gradleplugin

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

import xdcl.classpath.ClasspathSchemaLoader
import xdcl.classpath.SchemaRoot
import xdcl.eval.NamedSchema
import xdcl.gradle.BootstrapSchemas

@CacheableTask
public abstract class XdclCodegenTask : DefaultTask() {
    /**
     * Relative path sensitivity keeps the cache key independent of where the project sits on disk.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val schemasDir: DirectoryProperty

    @get:OutputDirectory
    public abstract val outputDir: DirectoryProperty

    /**
     * When unset, run() adds nothing from it to the imported schemas.
     */
    @get:Optional
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val importedSchemasDir: DirectoryProperty

    /**
     * Only entries that are directories are used; dependencySchemas drops plain files.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val importedSchemaDirectories: ConfigurableFileCollection

    /**
     * The same jars are scanned below for plugin ids and defaults docs.
     */
    @get:Classpath
    public abstract val dependencyClasspath: ConfigurableFileCollection

    @TaskAction
    public fun run() {
        val schemas = readSchemasFrom(schemasDir.get().asFile)
        val configs = readConfigsFrom(schemasDir.get().asFile)
        // Returning here leaves any previously generated java and resources trees in place.
        if (schemas.isEmpty() && configs.isEmpty()) {
            logger.lifecycle("No .xdsl schemas or .xdcl configs found under {}; nothing to generate.", schemasDir.get().asFile)
            return
        }

        // Order is bootstrap schemas, then dependency directories, then the optional imported
        // directory.
        val imported = BootstrapSchemas.all() +
            dependencySchemas() +
            if (importedSchemasDir.isPresent()) readSchemasFrom(importedSchemasDir.get().asFile) else emptyList()

        // The file set is materialised once and reused for both classpath scans.
        val classpathFiles = dependencyClasspath.files.toList()
        val classpathPluginIds = ClasspathSchemaLoader.allPluginIdsFromJars(classpathFiles)
        val dependencyDefaultsDocs = ClasspathSchemaLoader.defaultsDocsFromJars(classpathFiles)

        val output = try {
            Codegen.generate(
                schemas = schemas,
                importedSchemas = imported,
                configs = configs,
                classpathPluginIds = classpathPluginIds,
                dependencyDefaultsDocs = dependencyDefaultsDocs,
            )
        } catch (e: CodegenException) {
            // Rewrapped as a plain RuntimeException that keeps the formatted message and the
            // original as cause.
            throw RuntimeException(e.message, e)
        }

        val outRoot = outputDir.get().asFile
        outRoot.mkdirs()

        // Wipe previously-generated subtrees before writing.
        val javaDir = File(outRoot, "java").also { it.deleteRecursively() }
        val resDir = File(outRoot, "resources").also { it.deleteRecursively() }

        writeAll(javaDir, output.javaFiles)

        // Names keep their .xdsl or .xdcl suffix, so schemas and configs cannot collide under
        // META-INF/xdcl.
        for (schema in schemas) {
            val out = File(resDir, "META-INF/xdcl/${schema.documentName}")
            out.parentFile.mkdirs()
            out.writeText(schema.source)
        }
        for ((name, source) in configs) {
            val out = File(resDir, "META-INF/xdcl/$name")
            out.parentFile.mkdirs()
            out.writeText(source)
        }

        logger.lifecycle(
            "xdclCodegen: wrote {} ({}); packed {}",
            count(output.javaFiles.size, "Java file"),
            count(output.facadeCount, "facade"),
            count(schemas.size + configs.size, "file"),
        )
    }

    /**
     * Plural is just an added s: count(1, "facade") gives "1 facade", count(3, "Java file") gives
     * "3 Java files", and 0 also takes the plural.
     */
    private fun count(n: Int, noun: String): String = if (n == 1) "1 $noun" else "$n ${noun}s"

    /**
     * Keys may contain subdirectories; parents are created per file, and writeText replaces any
     * existing content.
     */
    private fun writeAll(root: File, files: Map<String, String>) {
        for ((relPath, content) in files) {
            val out = File(root, relPath)
            out.parentFile.mkdirs()
            out.writeText(content)
        }
    }

    /**
     * Each existing directory becomes a SchemaRoot with a null second argument, and all of them
     * are loaded in one call.
     */
    private fun dependencySchemas(): List<NamedSchema> {
        val roots = importedSchemaDirectories.files
            .filter { it.isDirectory }
            .map { SchemaRoot(it, null) }
        return ClasspathSchemaLoader.loadDirectories(roots)
    }

    /**
     * Only regular files directly in root are read, and subdirectories are ignored; sorting by
     * name gives a stable order because listFiles order is unspecified. If root is not a readable
     * directory, listFiles returns null and the result is empty.
     */
    private fun readSchemasFrom(root: File): List<NamedSchema> =
        root.listFiles { f -> f.isFile && f.name.endsWith(".xdsl") }
            ?.sortedBy { it.name }
            ?.map { NamedSchema(it.name, it.readText()) }
            ?: emptyList()

    /**
     * Same scan for .xdcl files; associate keeps the sorted insertion order in the map, keyed by
     * file name.
     */
    private fun readConfigsFrom(root: File): Map<String, String> =
        root.listFiles { f -> f.isFile && f.name.endsWith(".xdcl") }
            ?.sortedBy { it.name }
            ?.associate { it.name to it.readText() }
            ?: emptyMap()
}
