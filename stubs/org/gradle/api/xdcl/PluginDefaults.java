// Stand-in for the host's API: the Gradle distribution that runs xdcl ships this type, Gradle 8.10
// does not. Generated code compiles against it; only the members generated code names are here.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The defaults a plugin carrier contributes, as the config text it was generated from. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDefaults {
    /** The plugin id. */
    String pluginId();

    /** The {@code defaults [...]} property of the config, verbatim, or empty. */
    String defaults();

    /** The {@code prefabs {...}} property of the config, verbatim, or empty. */
    String prefabs();

    /** The plugin ids this plugin declares. */
    String[] dependsOn() default {};
}
