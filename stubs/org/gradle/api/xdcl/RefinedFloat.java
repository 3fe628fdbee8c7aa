// Stand-in for the host's API: the Gradle distribution that runs xdcl ships this type, Gradle 8.10
// does not. Generated code compiles against it; only the members generated code names are here.
package org.gradle.api.xdcl;

/** A Float refinement. */
public interface RefinedFloat extends Facade {
}
