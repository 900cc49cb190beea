/*
 * Stand-in for the CsvOutputStream of the b3p commons library: writes records separated by the
 * given character, one per line; a value that holds the separator, a quote or a line break is
 * quoted, with its quotes doubled.
 */
package nl.b3p.commons.csv;

import java.io.IOException;
import java.io.Writer;

public class CsvOutputStream {

    private final Writer writer;
    private final char separator;
    private final boolean quoteAll;

    public CsvOutputStream(Writer writer, char separator, boolean quoteAll) {
        this.writer = writer;
        this.separator = separator;
        this.quoteAll = quoteAll;
    }

    public void writeRecord(String[] values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(separator);
            }
            String value = values[i] == null ? "" : values[i];
            if (quoteAll || value.indexOf(separator) != -1 || value.indexOf('"') != -1
                    || value.indexOf('\n') != -1 || value.indexOf('\r') != -1) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            line.append(value);
        }
        line.append("\r\n");
        writer.write(line.toString());
    }

    public void close() throws IOException {
        writer.close();
    }
}
