/*
 * Stand-in for the GeoTools GeoTools class: the default hints for the factory finders (there
 * are none to give here).
 */
package org.geotools.factory;

import java.util.Collections;
import java.util.Map;

public final class GeoTools {

    private GeoTools() {
    }

    public static Map<Object, Object> getDefaultHints() {
        return Collections.emptyMap();
    }
}
