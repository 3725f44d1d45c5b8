/*
 * Enum class annotation: EnumAdapter gives constant i the published ordinal ordinalBase + i, so
 * base 10 yields 10, 11, 12.
 */
package enumadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PublishOrdinalBase {
    public int ordinalBase();
}
