/*
 * Stand-in for Stripersist's formatting: an entity shown in a Stripes form field is written as
 * its id, so that the type converter loads it back.
 */
package org.stripesstuff.stripersist;

import java.util.Locale;

import javax.persistence.Entity;

import net.sourceforge.stripes.format.DefaultFormatterFactory;
import net.sourceforge.stripes.format.Formatter;

public class EntityFormatterFactory extends DefaultFormatterFactory {

    @Override
    public Formatter<?> getFormatter(Class<?> clazz, Locale locale, String formatType, String formatPattern) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Entity.class)) {
                return new EntityFormatter();
            }
        }
        return super.getFormatter(clazz, locale, formatType, formatPattern);
    }

    public static class EntityFormatter implements Formatter<Object> {

        public void setFormatType(String formatType) {
        }

        public void setFormatPattern(String formatPattern) {
        }

        public void setLocale(Locale locale) {
        }

        public void init() {
        }

        public String format(Object entity) {
            Object id = Stripersist.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
            return id == null ? "" : id.toString();
        }
    }
}
