package org.example.shop;

import org.gradle.api.Action;
import org.gradle.api.Project;

/** The producer's reaction, bound to its plugin by the config's {@code reactions}: applies {@code java}. */
public class ApplyJavaReaction implements Action<Project> {
    @Override
    public void execute(Project project) {
        project.getPluginManager().apply("java");
    }
}
