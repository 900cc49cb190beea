/*
 * Stand-in for the GeoTools Transaction: writes to a feature store are kept until commit.
 */
package org.geotools.data;

import java.io.IOException;

public interface Transaction {

    void commit() throws IOException;

    void rollback() throws IOException;

    void close() throws IOException;
}
