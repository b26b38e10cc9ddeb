/*
 * Class-level bean validation check that requires a named field to be non-empty whenever a named
 * dependent property reads as true. initialize captures both property names from the annotation,
 * and isValid reads them reflectively through BeanUtils.
 */
package de.jensd.mqttfx.validators;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;

public class NotEmptyIfTrueValidator implements ConstraintValidator<NotEmptyIfTrue, Object>{

    private String fieldName;
    private String dependFieldName;

    @Override
    public void initialize(NotEmptyIfTrue constraintAnnotation) {
        this.fieldName = constraintAnnotation.fieldName();
        this.dependFieldName = constraintAnnotation.dependFieldName();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {

        // A null bean passes, so nullness is left to other constraints.
        if(value == null){
            return true;
        }

        try {
            String fieldValue = BeanUtils.getProperty(value, fieldName);
            String dependFieldValue = BeanUtils.getProperty(value, dependFieldName);

            // parseBoolean ignores case and yields false for null, so a missing dependent value
            // never raises the error.
            final boolean selected = Boolean.parseBoolean(dependFieldValue);
            if (selected && (fieldValue == null || fieldValue.isEmpty())) {
                // The default message is replaced by one naming both fields and is reported on the
                // field's node, so it attaches to that property.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(fieldName + " must not be empty when " + dependFieldName + " is selected.")
                        .addPropertyNode(fieldName).addConstraintViolation();
                return false;
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        return true;
    }
}
