package sk.drareto.globalfinance.classes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention drops this at compile time. It documents intent only and cannot be read through
 * reflection.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD})
public @interface FunctionalImplementation {

    /*
     * Marks a method as conforming to a method of the given class.
     */
    Class<?> conformsTo();
}
