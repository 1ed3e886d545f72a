/*
 * Runtime annotation listing option field names to show first; empty strings mark group breaks.
 */
package dorriria.options;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayOrder {
   public String[] value() default {};
}
