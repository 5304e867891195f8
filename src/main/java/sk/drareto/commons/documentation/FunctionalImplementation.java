package sk.drareto.commons.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a (functional) implementation of another (abstract or functional) method. If such
 * a method is used as a reference to a functional interface, it also means
 * that it should be paid attention to while refactoring, as this method
 * should and cannot be deleted. The annotation thus aids with refactoring.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface FunctionalImplementation {

    /**
     * The class that this method implements a method of (therefore 'conforms' to their method).
     * This can be for example an interface or superclass.
     */
    Class<?> conformsTo();
    
}
