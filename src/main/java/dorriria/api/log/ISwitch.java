/*
 * A single on/off condition, used to gate ILogger sub-loggers.
 */
package dorriria.api.log;

public interface ISwitch {
    
    boolean isOn();
    
}
