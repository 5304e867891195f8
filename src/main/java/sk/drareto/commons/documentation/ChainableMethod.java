package sk.drareto.commons.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods which return the receiving object in a 'chaining'-like manner.
 * (i.e. {@code s = s.append("Hello").append(' ').append("World");} can be written
 * as {@code s.append("Hello").append(' ').append("World");}, because
 * the {@code append} method returns the receiver object). The annotation
 * is only intended as a marker, i.e. to aid human readers in correct method call chaining.
 * @see FunctionalImplementation
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ChainableMethod {}
