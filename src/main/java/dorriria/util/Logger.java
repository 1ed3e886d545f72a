/*
 * Loggers form a tree over one shared stream. A message goes out only when this logger and every
 * ancestor are on. First, any headings still pending from the root down are printed and cleared,
 * so each prints at most once and only when something beneath it is logged.
 */
package dorriria.util;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.PrintStream;

/**
 * A logger writing to standard output. A sub-logger under a name shows that name as a heading before its first
 * line; one under a switch writes only while the switch is on.
 */
public class Logger implements ILogger {

    private final Logger parent;
    private final PrintStream out;
    private final ISwitch condition;
    private String heading;
    /**
     * Printed bare, after the dashed heading. Setting it again before any output replaces it, and
     * once printed it must be set again to reappear.
     */
    private String provisionalHeading;

    private Logger(Logger parent, PrintStream out, String heading, ISwitch condition) {
        this.parent = parent;
        this.out = out;
        this.heading = heading;
        this.condition = condition;
    }

    public static Logger newRootLogger() {
        return new Logger(null, System.out, null, null);
    }

    public boolean isOn() {
        return (condition == null || condition.isOn()) && (parent == null || parent.isOn());
    }

    /** writes the headings still owed, the parents' first */
    private void writeHeadings() {
        // Ancestors go first so headings read from outer to inner. Because each logger clears its
        // own heading, a parent's heading shows once however many children log.
        if (parent != null) {
            parent.writeHeadings();
        }
        if (heading != null) {
            out.println("--- " + heading + " ---");
            heading = null;
        }
        if (provisionalHeading != null) {
            out.println(provisionalHeading);
            provisionalHeading = null;
        }
    }

    public void log(String message) {
        // Headings print only alongside output, so a logger that is off keeps its heading pending
        // until it next logs while on.
        if (isOn()) {
            writeHeadings();
            out.println(message);
        }
    }

    public void log(Throwable exception) {
        if (isOn()) {
            writeHeadings();
            exception.printStackTrace(out);
        }
    }

    public void logPartial(String message) {
        if (isOn()) {
            writeHeadings();
            out.print(message);
        }
    }

    public void setProvisionalHeading(String heading) {
        this.provisionalHeading = heading;
    }

    /**
     * Flushes the stream that the whole tree shares, without writing any pending headings.
     */
    public void prime() {
        out.flush();
    }

    public Logger newSubLogger(String name) {
        return new Logger(this, out, name, null);
    }

    public Logger newSubLogger(ISwitch logCondition) {
        return new Logger(this, out, null, logCondition);
    }

    public Logger newSubLogger(String name, ISwitch logCondition) {
        return new Logger(this, out, name, logCondition);
    }
}
