package xdcl.example

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.gradle.testfixtures.ProjectBuilder
import xdcl.gradleplugin.XdclCodegenTask
import xdcl.gradleplugin.XdclGradlePlugin

/**
 * Runs the example as Gradle would, in process: the producer build generates its facades and its
 * plugin carrier and is jarred onto the consumer's `implementation`, whose build then generates its
 * own; every generated source is compiled at the end. Only the host's part is done here.
 *
 * Arguments: the example folder (default `example`) and the output folder (default
 * `target/example`), where each build's build directory lives.
 */
fun main(args: Array<String>) {
    val example = File(args.getOrElse(0) { "example" }).absoluteFile
    val out = File(args.getOrElse(1) { "target/example" }).absoluteFile
    val ok = try {
        runExample(example, out.also { it.deleteRecursively() })
    } catch (e: Throwable) {
        // Any failure, NotImplementedError too, must still reach exitProcess.
        e.printStackTrace()
        false
    }
    // ProjectBuilder leaves a non-daemon thread running, so the JVM would not end by itself.
    exitProcess(if (ok) 0 else 1)
}

/** The example's steps; true when every build compiled. */
private fun runExample(example: File, out: File): Boolean {
    val producer = newProject(File(example, "producer"), out, "java")
    runCodegen(producer)
    // The registrations are read in a second project of the same build: java-gradle-plugin can't
    // be applied to the first once its runtimeClasspath has been resolved, nor resolve it at all.
    val registrations = newProject(File(example, "producer"), out, "java-gradle-plugin")
    val plugins = registrations.extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins
    println("== producer: plugin registrations (gradlePlugin.plugins)")
    for (p in plugins) {
        println("${p.id} -> ${p.implementationClass}")
        println("    displayName: ${p.displayName}; description: ${p.description}; tags: ${p.tags.get()}")
    }

    // What `jar` would pack: the plugin descriptors and the resources xdclCodegen wrote.
    val jar = producer.layout.buildDirectory.file("libs/producer.jar").get().asFile
    jar.parentFile.mkdirs()
    ZipOutputStream(jar.outputStream()).use { zip ->
        fun put(name: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
        for (p in plugins) {
            put("META-INF/gradle-plugins/${p.id}.properties", "implementation-class=${p.implementationClass}\n".toByteArray())
        }
        val resources = generatedDir(producer, "resources")
        resources.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
            put(it.relativeTo(resources).invariantSeparatorsPath, it.readBytes())
        }
    }
    println("== producer: jarred ${jar.relativeToOrSelf(File("").absoluteFile)}:")
    java.util.zip.ZipFile(jar).use { z -> z.entries().asSequence().forEach { println("    ${it.name}") } }

    val consumer = newProject(File(example, "consumer"), out, "java")
    consumer.dependencies.add("implementation", consumer.files(jar))
    runCodegen(consumer)

    // The compile step of each build: its Java sources and generated sources, against the Gradle
    // API jar and the host API stubs (compiled first), the consumer also against the producer.
    // Gradle's API classpath: its jar and the Groovy jar whose annotations the API uses.
    val gradleApi = listOf(Project::class.java, groovy.lang.DelegatesTo::class.java)
        .map { File(it.protectionDomain.codeSource.location.toURI()) }
    val stubs = File(out, "stubs-classes")
    val producerClasses = File(out, "producer/classes")
    val consumerClasses = File(out, "consumer/classes")
    return compile("host API stubs", javaFiles(File(example.parentFile, "stubs")), gradleApi, stubs) &&
        compile("producer", mainSources(producer), gradleApi + stubs, producerClasses) &&
        compile("consumer", mainSources(consumer), gradleApi + stubs + producerClasses, consumerClasses)
}

/** A project in [dir] with [javaPlugin] and the xdcl plugin applied, building into `[out]/<name>`. */
private fun newProject(dir: File, out: File, javaPlugin: String): Project {
    val project = ProjectBuilder.builder()
        .withProjectDir(dir)
        .withName(dir.name)
        .withGradleUserHomeDir(File(out, "gradle-user-home"))
        .build()
    project.layout.buildDirectory.set(File(out, dir.name))
    project.pluginManager.apply(javaPlugin)
    project.pluginManager.apply(XdclGradlePlugin::class.java)
    // Ends the configuration as a build script's end would, so afterEvaluate actions run.
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
}

/** Runs [project]'s `xdclCodegen` and prints each file it generated. */
private fun runCodegen(project: Project) {
    (project.tasks.getByName("xdclCodegen") as XdclCodegenTask).run()
    val java = generatedDir(project, "java")
    println("== ${project.name}: xdclCodegen wrote")
    for (file in java.walkTopDown().filter { it.isFile }.sortedBy { it.path }) {
        println("---- ${file.relativeTo(java).invariantSeparatorsPath}")
        print(file.readText())
    }
    val resources = generatedDir(project, "resources")
    println("---- packed: " + resources.walkTopDown().filter { it.isFile }.sortedBy { it.path }
        .joinToString { it.relativeTo(resources).invariantSeparatorsPath })
}

/** The `java` or `resources` folder under the output directory of [project]'s `xdclCodegen`. */
private fun generatedDir(project: Project, kind: String): File =
    (project.tasks.getByName("xdclCodegen") as XdclCodegenTask).outputDir.get().dir(kind).asFile

/** The main source set's Java sources: `src/main/java` and the generated ones. */
private fun mainSources(project: Project): List<File> =
    javaFiles(project.file("src/main/java")) + javaFiles(generatedDir(project, "java"))

/** The `.java` files under [dir], sorted. */
private fun javaFiles(dir: File): List<File> =
    dir.walkTopDown().filter { it.isFile && it.name.endsWith(".java") }.sortedBy { it.path }.toList()

/** Compiles [sources] into [into] with [classpath]; prints the outcome and the diagnostics. */
private fun compile(what: String, sources: List<File>, classpath: List<File>, into: File): Boolean {
    into.mkdirs()
    val javac = ToolProvider.getSystemJavaCompiler()
    javac.getStandardFileManager(null, null, Charsets.UTF_8).use { files ->
        val options = listOf(
            "--release", "17", "-Xlint:all", "-encoding", "UTF-8", "-d", into.path,
            "-classpath", classpath.joinToString(File.pathSeparator),
        )
        val ok = javac.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call()
        val files = if (sources.size == 1) "1 file" else "${sources.size} files"
        println("== javac $what: $files ${if (ok) "compiled" else "FAILED to compile"}")
        return ok
    }
}
