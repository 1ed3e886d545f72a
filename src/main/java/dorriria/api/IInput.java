package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

/** A named input of an assembler. */
public interface IInput {

    Collection<File> getArtifacts();

    File expectLoneArtifact() throws BuildPluginProblem;
}
