package dorriria.api.plugin;

/** A problem a plug-in reports with a message. */
public class BuildPluginProblem extends BuildPluginException {

    public BuildPluginProblem(String msg) {
        super(msg);
    }
}
