package de.jensd.mqttfx.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint: the text property named by fieldName must not be empty while the
 * boolean property named by dependFieldName is true. Both names are bean property names read
 * through their getters, and one annotation checks one field; place it several times (it is
 * repeatable) to guard more fields.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NotEmptyIfTrueValidator.class)
@Repeatable(NotEmptyIfTrue.List.class)
public @interface NotEmptyIfTrue {

    // The validator replaces this with a message naming both properties.
    String message() default "must not be empty while the depending option is selected";

    /**
     * groups and payload are members that every Bean Validation constraint must declare.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * The text property that must not be empty.
     */
    String fieldName();

    /**
     * The boolean property that switches the check on.
     */
    String dependFieldName();

    /**
     * Container that holds several NotEmptyIfTrue constraints on one type.
     */
    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {

        /**
         * Repeated annotations are stored in this container, so its target and retention must
         * match those of NotEmptyIfTrue.
         */
        NotEmptyIfTrue[] value();
    }
}
