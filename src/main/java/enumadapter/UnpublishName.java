package enumadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an enum constant as having no published name, so that
    EnumConstantAdapter.getPublishedName() raises an exception for it.
    It may not be combined with @PublishName on the same constant.
**/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UnpublishName {
}
