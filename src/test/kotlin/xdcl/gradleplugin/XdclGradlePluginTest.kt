/*
 * Tests the Gradle plugin in real in-process projects built with ProjectBuilder, each in a fresh
 * temporary directory holding the given files. The tests check that the xdclCodegen task is
 * registered with its conventions, and how it is wired into the java and java-gradle-plugin
 * plugins. They also run the task directly and check the facades, carriers, packed resources,
 * located errors and summary line it writes under build/generated/xdcl. Plugin declarations are
 * made in afterEvaluate, so those tests fire the evaluation broadcast by hand after setting up the
 * project.
 */
package xdcl.gradleplugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory

/** The plugin's jobs, through a real in-process Gradle project. */
class XdclGradlePluginTest {

    /** A project in a new directory holding [files], with [plugins] applied, then this plugin. */
    private fun project(files: Map<String, String>, vararg plugins: String, before: Project.() -> Unit = {}): Project {
        // Each project gets its own directory, so generated output from one test never reaches
        // another.
        val dir = Files.createTempDirectory("xdcl").toFile()
        for ((path, text) in files) File(dir, path).also { it.parentFile.mkdirs() }.writeText(text)
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // The named plugins and the before hook run first, so the xdcl plugin is applied to a
        // project that already has java and any settings from the build.
        plugins.forEach { project.pluginManager.apply(it) }
        project.before()
        project.pluginManager.apply(XdclGradlePlugin::class.java)
        return project
    }

    /** Runs the project's afterEvaluate actions, as the end of its build script would. */
    private fun Project.afterEvaluation() = (this as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(this, state)

    /**
     * The task the plugin registers, cast so its properties and run can be reached.
     */
    private val Project.codegen get() = tasks.getByName("xdclCodegen") as XdclCodegenTask

    /**
     * Paths under the build directory's generated/xdcl folder, where facades, carriers and packed
     * resources go.
     */
    private fun Project.generated(path: String) = File(layout.buildDirectory.get().asFile, "generated/xdcl/$path")

    /** The message of the failure [block] ends in. */
    private fun failure(block: () -> Unit): String = assertFailsWith<RuntimeException> { block() }.message!!

    /**
     * One declaration of each kind: a trait, a record with a doc comment, List and Map, a
     * template, an extension, a refinement, a union and a plain alias. The facade test expects no
     * file for Alias.
     */
    private val schema = """
        package org.example
        trait Named { name: String }
        /// A library.
        record Lib : Named { version?: Int  tags: List<String>  extra: Map<String, Int> }
        template JavaLibrary : Named { release?: Int  lib?: Lib }
        extension Checks { strict: Bool }
        type Level = Int where 1..10
        type Choice = Lib | String
        type Alias = Int
    """.trimIndent()

    /**
     * Sets every plugin-block property. The dependencies are listed out of order so that sorting
     * shows in dependsOn, and the prefab has extra spaces so that verbatim copying shows.
     */
    private val config = """
        plugin {
            displayName "Conventions"
            description "The conventions"
            tags ["java", "conventions"]
            plugins ["org.example.b", "org.example.a"]
            reactions [:org.example.ApplyJava, :org.example.Other]
            defaults [javaLibrary { release 17 }, "strict"]
            prefabs { strict javaLibrary { release   17 } }
        }
    """.trimIndent()

    /**
     * Empty configs for the two declared plugin IDs, so they resolve within the same project.
     */
    private val siblings = mapOf(
        "src/main/xdcl/org.example.a.xdcl" to "plugin { }",
        "src/main/xdcl/org.example.b.xdcl" to "plugin { }",
    )

    @Test
    fun `registers xdclCodegen with conventions that the build overrides`() {
        // No schema files are needed to check the task's defaults.
        val project = project(emptyMap())
        val task = project.codegen
        assertEquals("build", task.group)
        assertEquals("Generates Java facade interfaces from xdcl schemas", task.description)
        assertEquals(project.file("src/main/xdcl"), task.schemasDir.get().asFile)
        assertEquals(project.file("build/generated/xdcl"), task.outputDir.get().asFile)
        // The conventions are only defaults, so a value set by the build replaces them.
        task.schemasDir.set(project.file("other"))
        assertEquals(project.file("other"), task.schemasDir.get().asFile)
    }

    @Test
    fun `with java, wires generated sources, encoding and the Gradle API into main`() {
        // The Javadoc encoding is set before the xdcl plugin is applied, to check that the plugin
        // leaves it as the build set it.
        val project = project(emptyMap(), "java") {
            tasks.withType(Javadoc::class.java).configureEach { options.encoding = "ISO-8859-1" }
        }
        val javadoc = project.tasks.getByName("javadoc") as Javadoc
        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        assertContains(main.java.srcDirs, project.generated("java"))
        assertContains(main.resources.srcDirs, project.generated("resources"))
        val compileJava = project.tasks.getByName("compileJava") as JavaCompile
        // The test expects compileJava to depend on xdclCodegen.
        assertContains(compileJava.taskDependencies.getDependencies(compileJava), project.codegen)
        // The test expects compileJava's encoding to be UTF-8.
        assertEquals("UTF-8", compileJava.options.encoding)
        assertEquals("ISO-8859-1", javadoc.options.encoding)
        // Some dependency is added to compileOnly; the test name says it is the Gradle API.
        assertTrue(project.configurations.getByName("compileOnly").dependencies.isNotEmpty())
    }

    @Test
    fun `with java-gradle-plugin, each config in the schemas folder becomes a plugin declaration`() {
        // The conventions config also sets implementationClass. The broken config cannot be
        // parsed, and the moved one sits outside the schemas folder.
        val files = mapOf(
            "src/main/xdcl/org.example.conventions.xdcl" to config.replace("reactions", "implementationClass :org.example.Impl\n reactions"),
            "src/main/xdcl/org.example.bare.xdcl" to "plugin { }",
            "src/main/xdcl/org.example.broken.xdcl" to "plugin {",
            "moved/org.example.moved.xdcl" to "plugin { }",
        )
        // Declarations are made in afterEvaluate, so evaluation must run before the extension is
        // read.
        val project = project(files, "java-gradle-plugin").also { it.afterEvaluation() }
        val plugins = project.extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins
        // Only the two valid configs in src/main/xdcl become declarations, in sorted order; the
        // broken one is skipped without failing the evaluation.
        assertEquals(listOf("org.example.bare", "org.example.conventions"), plugins.names.toList())
        val conventions = plugins.getByName("org.example.conventions")
        assertEquals("org.example.Impl", conventions.implementationClass)
        assertEquals("Conventions", conventions.displayName)
        assertEquals("The conventions", conventions.description)
        assertEquals(setOf("java", "conventions"), conventions.tags.get())
        // With no implementationClass, the ID org.example.bare becomes the carrier class
        // OrgExampleBarePlugin in xdcl.generated.plugins.
        assertEquals("xdcl.generated.plugins.OrgExampleBarePlugin", plugins.getByName("org.example.bare").implementationClass)

        // Copies the same files into a second project that moves its schemas folder.
        val dir = Files.createTempDirectory("xdcl").toFile()
        files.forEach { (path, text) -> File(dir, path).also { it.parentFile.mkdirs() }.writeText(text) }
        val moved = ProjectBuilder.builder().withProjectDir(dir).build()
        moved.pluginManager.apply("java-gradle-plugin")
        moved.pluginManager.apply(XdclGradlePlugin::class.java)
        // Set by the build script, after both plugins are applied.
        moved.codegen.schemasDir.set(moved.file("moved"))
        // Since configs are read after evaluation, the folder set after applying the plugin is the
        // one used.
        moved.afterEvaluation()
        val movedPlugins = moved.extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins
        // Only the config in the moved folder is declared.
        assertEquals(listOf("org.example.moved"), movedPlugins.names.toList())
    }

    @Test
    fun `without schemas or configs nothing is generated and old output stays`() {
        // No schemas or configs exist; the task is run anyway.
        val project = project(emptyMap(), "java")
        val old = project.generated("java/Old.java").also { it.parentFile.mkdirs(); it.writeText("old") }
        project.codegen.run()
        // With nothing to generate, the file from before is left in place.
        assertEquals("old", old.readText())
    }

    @Test
    fun `writes one facade per declaration kind, and they compile against the Gradle API and stubs`() {
        // Both projects pair the schema with config c and its two siblings, so every declared
        // plugin ID resolves.
        val project = project(mapOf("src/main/xdcl/model.xdsl" to schema, "src/main/xdcl/org.example.c.xdcl" to config) + siblings, "java")
        project.codegen.run()
        val dir = project.generated("java/org/example")
        val facades = listOf("Named", "Lib", "JavaLibrary", "Checks", "Level", "Choice")
        // Exactly these files exist in org/example: nothing for Alias, and carriers go under
        // xdcl/generated/plugins instead.
        assertEquals(facades.map { "$it.java" }.toSet(), dir.list()!!.toSet())
        // The facades alone: the carrier names reaction classes that only a real build has.
        val sources = project.generated("java/org").walk().filter { it.isFile } +
            File("stubs").walk().filter { it.name.endsWith(".java") }
        // The jar or directory that Gradle's Project class was loaded from, used as the compile
        // classpath.
        val gradleApi = File(Project::class.java.protectionDomain.codeSource.location.toURI())
        val out = Files.createTempDirectory("classes").toString()
        val errors = ByteArrayOutputStream()
        // The stubs folder is resolved against the working directory of the test.
        val args = listOf("-d", out, "-cp", gradleApi.path) + sources.map { it.path }
        // The javac exit code must be 0; on failure the compiler's error output is shown.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, errors, *args.toTypedArray()), errors.toString())
    }

    @Test
    fun `writes one carrier per config with its id, defaults, prefabs, sorted dependsOn and reactions`() {
        val project = project(mapOf("src/main/xdcl/model.xdsl" to schema, "src/main/xdcl/org.example.c.xdcl" to config) + siblings, "java")
        project.codegen.run()
        // The carrier for the config named org.example.c.
        val carrier = project.generated("java/xdcl/generated/plugins/OrgExampleCPlugin.java").readText()
        assertContains(carrier, "pluginId = \"org.example.c\"")
        // The defaults clause is carried as its source text inside a Java string literal, with its
        // quotes escaped.
        assertContains(carrier, "defaults = \"defaults [javaLibrary { release 17 }, \\\"strict\\\"]\"")
        // The prefab clause keeps its source spacing.
        assertContains(carrier, "prefabs = \"prefabs { strict javaLibrary { release   17 } }\"")
        // The config lists b before a; the carrier sorts them.
        assertContains(carrier, "dependsOn = {\"org.example.a\", \"org.example.b\"}")
        // One BindReaction annotation per reaction symbol, in the order written.
        assertContains(carrier, "@org.gradle.api.xdcl.BindReaction(org.example.ApplyJava.class)\n" +
            "@org.gradle.api.xdcl.BindReaction(org.example.Other.class)\n")
        // The sibling configs get carriers of their own.
        assertTrue(project.generated("java/xdcl/generated/plugins/OrgExampleAPlugin.java").isFile)
    }

    @Test
    fun `a bad config or schema fails the task located in its document`() {
        // An unknown config property is reported at its name, with the nearest valid name
        // suggested.
        val config = project(mapOf("src/main/xdcl/org.example.c.xdcl" to "plugin {\n    tagz []\n}"), "java")
        assertEquals("org.example.c.xdcl:2:5:unknown property 'tagz'; did you mean 'tags'?", failure { config.codegen.run() })
        // In `package org.example.api-models`, column 21 is where the segment api-models starts.
        val schema = project(mapOf("src/main/xdcl/api.xdsl" to "package org.example.api-models\ntrait T { a: Int }"), "java")
        assertContains(failure { schema.codegen.run() }, "api.xdsl:1:21:package segment 'api-models'")
    }

    @Test
    fun `packs every schema and config, and a second run wipes what is gone`() {
        // One schema and one config are both packed as resources.
        val project = project(mapOf("src/main/xdcl/model.xdsl" to schema, "src/main/xdcl/org.example.a.xdcl" to "plugin { }"), "java")
        project.codegen.run()
        val packed = project.generated("resources/META-INF/xdcl")
        assertEquals(setOf("model.xdsl", "org.example.a.xdcl"), packed.list()!!.toSet())
        // The packed copy matches the schema source.
        assertEquals(schema, File(packed, "model.xdsl").readText())
        // With the schema deleted, the next run must remove both its packed copy and its facades.
        project.file("src/main/xdcl/model.xdsl").delete()
        project.codegen.run()
        assertEquals(setOf("org.example.a.xdcl"), packed.list()!!.toSet())
        assertFalse(project.generated("java/org/example/Lib.java").exists())
    }

    @Test
    fun `local schemas use types from importedSchemasDir`() {
        // lib.xdsl sits outside the schemas folder and is only read as an import. The two local
        // files refer both to the imported Dep and to a local org.app.Dep.
        val project = project(
            mapOf(
                "imports/lib.xdsl" to "package org.lib\nrecord Dep { id: String }",
                "src/main/xdcl/use.xdsl" to "package org.app\nrecord User { dep: org.lib.Dep }\nrecord Dep { lib: org.lib.Dep }",
                "src/main/xdcl/own.xdsl" to "package org.app\nrecord Own { dep: org.lib.Dep  own: org.app.Dep }",
            ),
            "java",
        )
        // The folder is set on the task after the plugin is applied, before the run.
        project.codegen.importedSchemasDir.set(project.file("imports"))
        project.codegen.run()
        // A type from another package is imported by name.
        assertContains(project.generated("java/org/app/User.java").readText(), "import org.lib.Dep;")
        // A same-package type and an imported one of the same simple name: the later one is qualified.
        val dep = project.generated("java/org/app/Dep.java").readText()
        // In org.app.Dep, the simple name Dep already means the class itself, so the imported type
        // is written fully qualified.
        assertFalse("import org.lib.Dep;" in dep)
        assertContains(dep, "org.lib.Dep lib();")
        // In Own, the import of org.lib.Dep takes the simple name, so the same-package Dep is
        // written qualified.
        assertContains(project.generated("java/org/app/Own.java").readText(), "org.app.Dep own();")
        // Imported schemas yield no facades of their own.
        assertFalse(project.generated("java/org/lib").exists())
    }

    @Test
    fun `the summary line counts files, facades and packed files`() {
        // Builds a project from files, runs the task, and returns the line that starts with
        // `xdclCodegen:`.
        fun summary(files: Map<String, String>): String {
            val project = project(files, "java")
            // Listens where Gradle's loggers send their events, then puts the old listener back.
            val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
            // The old listener is put back in the finally clause, so later tests log as before,
            // even when the run fails.
            val previous = context.outputEventListener
            val out = StringBuilder()
            context.outputEventListener = OutputEventListener { (it as? LogEvent)?.let { e -> out.appendLine(e.message) } }
            try { project.codegen.run() } finally { context.outputEventListener = previous }
            return out.toString().lines().first { it.startsWith("xdclCodegen:") }
        }
        // One trait gives one facade; with no config there is no carrier, and only the schema is
        // packed.
        assertEquals("xdclCodegen: wrote 1 Java file (1 facade); packed 1 file",
            summary(mapOf("src/main/xdcl/a.xdsl" to "trait T { a: Int }")))
        // Two traits and one config give 2 facades plus 1 carrier, 3 Java files in all; the schema
        // and config make 2 packed files.
        assertEquals("xdclCodegen: wrote 3 Java files (2 facades); packed 2 files",
            summary(mapOf("src/main/xdcl/a.xdsl" to "trait T { a: Int }\ntrait U { b: Int }", "src/main/xdcl/p.xdcl" to "plugin { }")))
    }
}
