// Stand-in for the host's API: the Gradle distribution that runs xdcl ships this type, Gradle 8.10
// does not. Generated code compiles against it; only the members generated code names are here.
package org.gradle.api.xdcl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** A node of an evaluated xdcl configuration, read by generated facades. */
public interface ConfigurationNode {
    /** The required field {@code name} of this block. */
    ConfigurationNode field(String name);

    /** The field {@code name} of this block, empty when it is not set. */
    Optional<ConfigurationNode> findField(String name);

    /** This node as an Int. */
    Integer asInt();

    /** This node as a Float. */
    Double asFloat();

    /** This node as a Bool. */
    Boolean asBool();

    /** This node as a String or Symbol. */
    String asString();

    /** This list node, each element read by {@code element}. */
    <E> List<E> asList(Function<ConfigurationNode, E> element);

    /** This map node, each key and value read by {@code key} and {@code value}. */
    <K, V> Map<K, V> asMap(Function<ConfigurationNode, K> key, Function<ConfigurationNode, V> value);

    /** The keyword of the union branch this node took: a primitive kind name or a type name. */
    String resolvedBranch();
}
