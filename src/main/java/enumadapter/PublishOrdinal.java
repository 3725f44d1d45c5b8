/*
 * Annotation that EnumAdapter reads by reflection to set an enum constant's published ordinal,
 * overriding any @PublishOrdinalBase value.
 */
package enumadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PublishOrdinal {
    public int value();
}
