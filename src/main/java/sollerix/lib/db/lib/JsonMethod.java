/*
 * Marks a method to be called with the string found under key. Runtime retention lets
 * JsonDataObject find it by reflection.
 */
package sollerix.lib.db.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonMethod {
    String key();
}
