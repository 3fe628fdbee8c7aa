package xdcl.classpath

import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.transform.InputArtifact
import org.gradle.api.artifacts.transform.TransformAction
import org.gradle.api.artifacts.transform.TransformOutputs
import org.gradle.api.artifacts.transform.TransformParameters
import org.gradle.api.artifacts.type.ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

/** Turns dependency jars into directories of the schemas they pack. */
object SchemaArtifacts {
    /** The artifact type of a directory made by [XdslExtractTransform]. */
    const val SCHEMAS_TYPE = "xdcl-schemas"

    /** Registers [XdslExtractTransform] from artifact type `jar` to [SCHEMAS_TYPE]. */
    fun registerTransform(dependencies: DependencyHandler) {
        dependencies.registerTransform(XdslExtractTransform::class.java) {
            from.attribute(ARTIFACT_TYPE_ATTRIBUTE, "jar")
            to.attribute(ARTIFACT_TYPE_ATTRIBUTE, SCHEMAS_TYPE)
        }
    }

    /** The schema directories of [configuration]'s jars, through the transform; lazy until read. */
    fun schemaDirectories(configuration: Configuration): FileCollection =
        configuration.incoming.artifactView {
            attributes.attribute(ARTIFACT_TYPE_ATTRIBUTE, SCHEMAS_TYPE)
        }.files
}

/**
 * Copies the `.xdsl` entries directly in a jar's `META-INF/xdcl/` into one output directory,
 * which is empty for a jar that packs no schema.
 */
abstract class XdslExtractTransform : TransformAction<TransformParameters.None> {
    /** The jar to read. */
    @get:InputArtifact
    @get:PathSensitive(PathSensitivity.NAME_ONLY)
    abstract val inputArtifact: Provider<FileSystemLocation>

    override fun transform(outputs: TransformOutputs) {
        val jar = inputArtifact.get().asFile
        val out = outputs.dir(jar.nameWithoutExtension + "-xdcl-schemas")
        out.mkdirs()
        val dir = ClasspathSchemaLoader.XDCL_DIR
        // Only a jar file packs schemas; anything else gives the empty directory.
        if (!jar.isFile) return
        ZipFile(jar).use { zip ->
            for (entry in zip.entries()) {
                val rest = entry.name.removePrefix(dir)
                if (entry.isDirectory || rest == entry.name || '/' in rest || !rest.endsWith(".xdsl")) continue
                zip.getInputStream(entry).use { input -> File(out, rest).outputStream().use { input.copyTo(it) } }
            }
        }
    }
}
