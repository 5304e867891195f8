package sk.drareto.commons.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field indicating it is lazily initialized and guaranteed to be initialized
 * before use. Should only be used for object fields.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
public @interface LazyInit {

    /**
     * Specifies in which method the field is initialized.
     * For documentation purposes only.
     * @return The name of the method where the field is initialized.
     */
    String initializedIn() default "(unknown)";
}
