// Stand-in for the host's API: the Gradle distribution that runs xdcl ships this type, Gradle 8.10
// does not. Generated code compiles against it; only the members generated code names are here.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds a reaction class to a plugin carrier; one per reaction. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(BindReaction.Container.class)
public @interface BindReaction {
    /** The reaction class. */
    Class<?> value();

    /** The container of repeated {@link BindReaction}s. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Container {
        /** The reactions, in source order. */
        BindReaction[] value();
    }
}
