/*
 * Declares name-keyed access to an assembler's inputs and their artifact files. Only the
 * expect-prefixed methods may throw BuildPluginProblem; the get-prefixed ones do not.
 */
package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

/** The inputs of an assembler, by name. */
public interface IInputMap {

    IInput getInput(String name);

    IInput expectInput(String name) throws BuildPluginProblem;

    IInput expectLoneInput() throws BuildPluginProblem;

    Collection<String> inputKeys();

    Collection<File> getArtifacts(String input);

    /**
     * The parameter is named default_ because default is a Java keyword.
     */
    Collection<File> getArtifacts(String input, Collection<File> default_);

    Collection<File> expectArtifacts(String input) throws BuildPluginProblem;

    Collection<File> expectArtifacts() throws BuildPluginProblem;

    File expectLoneArtifact() throws BuildPluginProblem;

    File expectLoneArtifactForInput(String input) throws BuildPluginProblem;
}
