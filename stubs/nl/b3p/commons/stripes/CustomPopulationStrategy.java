/*
 * Stand-in for the b3p commons Stripes extension: names the PopulationStrategy that the form
 * tags use for one action bean; AnnotatedPopulationStrategy applies it.
 */
package nl.b3p.commons.stripes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sourceforge.stripes.tag.PopulationStrategy;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomPopulationStrategy {

    Class<? extends PopulationStrategy> value();
}
