/*
 * Annotation that EnumAdapter reads by reflection to replace an enum constant's published name;
 * duplicate names are errors.
 */
package enumadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PublishName {
    public String value();
}
