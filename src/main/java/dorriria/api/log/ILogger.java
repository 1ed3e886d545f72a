package dorriria.api.log;

public interface ILogger {
    
    void prime();

    void log(String message);

    void log(Throwable exception);

    void logPartial(String message);

    void setProvisionalHeading(String taskname);
    
    boolean isOn();

    public ILogger newSubLogger(String outputfile);

    public ILogger newSubLogger(ISwitch logCondition);

    public ILogger newSubLogger(String outputfile, ISwitch logCondition);

}
