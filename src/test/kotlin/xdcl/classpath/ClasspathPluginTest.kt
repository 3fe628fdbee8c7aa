package xdcl.classpath

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.io.TempDir
import xdcl.gradleplugin.XdclCodegenTask
import xdcl.gradleplugin.XdclGradlePlugin

/** Plugin ids, packed configs and schemas of a jar on `implementation`, read through the plugin. */
class ClasspathPluginTest {
    @TempDir
    lateinit var tmp: File

    /** A config that declares the jar's plugin id, uses its prefab and a type of its schema. */
    private val config = """
        plugin {
            plugins ["org.acme.base"]
            defaults [lib { name "app" }, "fast"]
        }
    """.trimIndent()

    /** A jar as a producer build would pack it: descriptor, schema and config. */
    private fun acmeJar(): File {
        val jar = File(tmp, "acme.jar")
        // The entries follow a producer jar: a Gradle plugin descriptor under
        // META-INF/gradle-plugins, plus schema and config under META-INF/xdcl.
        ZipOutputStream(jar.outputStream()).use { zip ->
            mapOf(
                "META-INF/gradle-plugins/org.acme.base.properties" to
                    "implementation-class=xdcl.generated.plugins.OrgAcmeBasePlugin\n",
                "META-INF/xdcl/acme.xdsl" to "package org.acme\ntemplate Lib { name?: String level?: Int }\n",
                "META-INF/xdcl/org.acme.base.xdcl" to "plugin { prefabs { fast lib { level 3 } } }\n",
            ).forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return jar
    }

    /** A project in `tmp/[name]` with the config, `java` and the xdcl plugin. */
    private fun project(name: String): Project {
        val dir = File(tmp, name)
        File(dir, "src/main/xdcl").mkdirs()
        // The file name is the plugin id, so the carrier is OrgAcmeAppPlugin.
        File(dir, "src/main/xdcl/org.acme.app.xdcl").writeText(config)
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // `java` comes first, since it creates the `implementation` configuration that the first
        // test adds the jar to.
        project.pluginManager.apply("java")
        project.pluginManager.apply(XdclGradlePlugin::class.java)
        return project
    }

    /**
     * The task action runs directly, with no Gradle execution, so failures surface as exceptions.
     */
    private fun codegen(project: Project) = (project.tasks.getByName("xdclCodegen") as XdclCodegenTask).run()

    @Test
    fun `a jar on implementation supplies plugin id, prefab and schema`() {
        val project = project("with")
        project.dependencies.add("implementation", project.files(acmeJar()))
        codegen(project)
        val carrier = File(project.projectDir, "build/generated/xdcl/java/xdcl/generated/plugins/OrgAcmeAppPlugin.java")
        assertContains(carrier.readText(), "dependsOn = {\"org.acme.base\"}")
    }

    @Test
    fun `without the jar the declared plugin id does not resolve`() {
        val project = project("without")
        val e = assertFailsWith<RuntimeException> { codegen(project) }
        // The prefab `fast` and the type `lib` also come from the missing jar; only the plugin id
        // message is asserted.
        assertContains(e.message.orEmpty(), "plugin id 'org.acme.base' does not resolve")
    }
}
