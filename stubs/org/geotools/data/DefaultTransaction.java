/*
 * Stand-in for the GeoTools DefaultTransaction: collects the pending work of the stores that
 * take part, and commits or rolls it back in one go.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultTransaction implements Transaction {

    private final String handle;
    private final Map<Object, Transaction> states = new LinkedHashMap<>();

    public DefaultTransaction(String handle) {
        this.handle = handle;
    }

    /** Registers the pending work of a store; registering the same key again keeps one entry. */
    public void putState(Object key, Transaction state) {
        // A repeated key replaces the entry; GeoTools throws IllegalArgumentException.
        states.put(key, state);
    }

    public void commit() throws IOException {
        for (Transaction state : new ArrayList<>(states.values())) {
            state.commit();
        }
    }

    public void rollback() throws IOException {
        for (Transaction state : new ArrayList<>(states.values())) {
            state.rollback();
        }
    }

    public void close() {
        states.clear();
    }

    @Override
    public String toString() {
        return "Transaction " + handle;
    }
}
