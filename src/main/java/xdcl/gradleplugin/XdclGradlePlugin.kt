package xdcl.gradleplugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.BasePlugin
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import xdcl.classpath.SchemaArtifacts
import xdcl.gradleplugin.internal.PluginRegistrationsSource

/**
 * Gradle integration for xdcl: registers the `xdclCodegen` task that turns xdcl schemas into Java
 * facade interfaces.
 *
 * When the `java` plugin is present, the generated sources and resources are wired into `main` and
 * the Gradle API is added to `compileOnly`. When `java-gradle-plugin` is present, the plugin
 * registrations read from the schemas are declared on the `gradlePlugin` extension.
 */
public class XdclGradlePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        val codegen =
            target.tasks.register("xdclCodegen", XdclCodegenTask::class.java) {
                description = "Generates Java facade interfaces from xdcl schemas"
                group = BasePlugin.BUILD_GROUP
                // These are conventions, so values set in the build script override them.
                schemasDir.convention(target.layout.projectDirectory.dir("src/main/xdcl"))
                outputDir.convention(target.layout.buildDirectory.dir("generated/xdcl"))
            }

        target.plugins.withId("java") {
            // The transform must be registered before schemaDirectories reads runtimeClasspath, so
            // that dependency artifacts can be turned into schema directories.
            SchemaArtifacts.registerTransform(target.dependencies)
            val runtimeClasspath = target.configurations.getByName("runtimeClasspath")

            codegen.configure {
                importedSchemaDirectories.from(SchemaArtifacts.schemaDirectories(runtimeClasspath))
                dependencyClasspath.from(runtimeClasspath)
            }

            // The Gradle API is only needed at compile time.
            target.dependencies.add("compileOnly", target.dependencies.gradleApi())

            val sourceSets = target.extensions.getByType(SourceSetContainer::class.java)
            sourceSets.named(SourceSet.MAIN_SOURCE_SET_NAME) {
                // Passing the task's provider rather than a path makes compilation depend on
                // xdclCodegen, so the generated sources exist before compileJava runs.
                java.srcDir(codegen.flatMap { it.outputDir.dir("java") })
                resources.srcDir(codegen.flatMap { it.outputDir.dir("resources") })

                target.tasks.named(compileJavaTaskName, JavaCompile::class.java) {
                    // UTF-8 is set only when no encoding was chosen, so an encoding set by the
                    // build is kept.
                    if (options.encoding == null) options.encoding = "UTF-8"
                }
                target.tasks.named("javadoc", Javadoc::class.java) {
                    if (options.encoding == null) options.encoding = "UTF-8"
                }
            }
        }

        target.plugins.withId("java-gradle-plugin") {
            // Plugin registrations are read from the schemas through a value source.
            val registrations =
                target.providers.of(PluginRegistrationsSource::class.java) {
                    // The schemas directory is taken from the task, so a schemasDir set on
                    // xdclCodegen also changes where registrations are read from.
                    parameters.schemasDir.set(codegen.flatMap { it.schemasDir })
                }
            val gradlePlugin =
                target.extensions.getByType(GradlePluginDevelopmentExtension::class.java)
            // Calling get() after the build script has run still reads the schemas at configuration
            // time, and from the schemasDir the script set. An empty schema set registers nothing.
            target.afterEvaluate {
                for (registration in registrations.get()) {
                    gradlePlugin.plugins.register(registration.pluginId) {
                        id = registration.pluginId
                        implementationClass = registration.implementationClass
                        registration.displayName?.let { displayName = it }
                        registration.description?.let { description = it }
                        if (registration.tags.isNotEmpty()) tags.set(registration.tags)
                    }
                }
            }
        }
    }
}
