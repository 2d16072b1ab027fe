/*
 * Marks a field to be set from the JSON value under key. Runtime retention lets JsonDataObject
 * find it by reflection.
 */
package sollerix.lib.db.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonProperty {
    String key();
}
