/*
 * Stand-in for Stripersist's type conversion: a request parameter bound to a property whose type
 * is a JPA @Entity is taken as the entity's id and loaded with EntityManager.find.
 */
package org.stripesstuff.stripersist;

import java.util.Collection;
import java.util.Locale;

import javax.persistence.Entity;

import net.sourceforge.stripes.validation.DefaultTypeConverterFactory;
import net.sourceforge.stripes.validation.ScopedLocalizableError;
import net.sourceforge.stripes.validation.TypeConverter;
import net.sourceforge.stripes.validation.ValidationError;

public class EntityTypeConverterFactory extends DefaultTypeConverterFactory {

    @Override
    public TypeConverter getTypeConverter(Class forType, Locale locale) throws Exception {
        if (forType.isAnnotationPresent(Entity.class)) {
            return new EntityTypeConverter();
        }
        return super.getTypeConverter(forType, locale);
    }

    public static class EntityTypeConverter implements TypeConverter<Object> {

        public void setLocale(Locale locale) {
        }

        public Object convert(String input, Class<? extends Object> targetType, Collection<ValidationError> errors) {
            Object entity = null;
            try {
                entity = Stripersist.getEntityManager().find(targetType, Integer.valueOf(input.trim()));
            } catch (NumberFormatException e) {
                // handled below
            }
            if (entity == null) {
                errors.add(new ScopedLocalizableError("converter.entity", "invalidEntity"));
            }
            return entity;
        }
    }
}
