/*
 * Stand-in for the b3p commons Stripes extension: the PopulationStrategy configured for the
 * application. For a form whose action bean carries @CustomPopulationStrategy it hands on to the
 * strategy named there, otherwise to Stripes' DefaultPopulationStrategy.
 */
package nl.b3p.commons.stripes;

import java.util.HashMap;
import java.util.Map;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.config.Configuration;
import net.sourceforge.stripes.exception.StripesJspException;
import net.sourceforge.stripes.tag.DefaultPopulationStrategy;
import net.sourceforge.stripes.tag.InputTagSupport;
import net.sourceforge.stripes.tag.PopulationStrategy;

public class AnnotatedPopulationStrategy implements PopulationStrategy {

    private Configuration configuration;
    private PopulationStrategy defaultStrategy;
    private final Map<Class<?>, PopulationStrategy> strategies = new HashMap<Class<?>, PopulationStrategy>();

    public void init(Configuration configuration) throws Exception {
        this.configuration = configuration;
        defaultStrategy = new DefaultPopulationStrategy();
        defaultStrategy.init(configuration);
    }

    public Object getValue(InputTagSupport tag) throws StripesJspException {
        ActionBean bean = tag.getActionBean();
        CustomPopulationStrategy custom = bean == null ? null : bean.getClass().getAnnotation(CustomPopulationStrategy.class);
        if (custom == null) {
            return defaultStrategy.getValue(tag);
        }
        return getStrategy(custom.value()).getValue(tag);
    }

    private synchronized PopulationStrategy getStrategy(Class<? extends PopulationStrategy> type) throws StripesJspException {
        PopulationStrategy strategy = strategies.get(type);
        if (strategy == null) {
            try {
                strategy = type.getDeclaredConstructor().newInstance();
                strategy.init(configuration);
            } catch (Exception e) {
                throw new StripesJspException("Cannot create population strategy " + type.getName(), e);
            }
            strategies.put(type, strategy);
        }
        return strategy;
    }
}
