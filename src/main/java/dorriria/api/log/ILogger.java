/*
 * Logging sink for whole or partial messages and exceptions, with a provisional heading and
 * sub-loggers that are named, gated by an ISwitch, or both.
 */
package dorriria.api.log;

public interface ILogger {
    
    void prime();

    void log(String message);

    void log(Throwable exception);

    void logPartial(String message);

    void setProvisionalHeading(String heading);
    
    boolean isOn();

    public ILogger newSubLogger(String name);

    public ILogger newSubLogger(ISwitch logCondition);

    public ILogger newSubLogger(String name, ISwitch logCondition);

}
