package xdcl.classpath

import java.io.File
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.file.FileCollection
import xdcl.eval.NamedSchema

/** SKELETON: filled in by the classpath work. */
data class SchemaRoot(val dir: File, val owner: String?)

data class PluginDefaultsDoc(val pluginId: String, val documentName: String, val source: String)

object ClasspathSchemaLoader {
    fun loadDirectories(roots: List<SchemaRoot>): List<NamedSchema> = TODO()
    fun allPluginIdsFromJars(files: List<File>): Set<String> = TODO()
    fun defaultsDocsFromJars(files: List<File>): List<PluginDefaultsDoc> = TODO()
}

object SchemaArtifacts {
    fun registerTransform(dependencies: DependencyHandler): Unit = TODO()
    fun schemaDirectories(configuration: Configuration): FileCollection = TODO()
}
