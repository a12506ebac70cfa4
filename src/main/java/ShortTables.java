/*
 * Reads an enabled byte and then two short tables, each a count byte followed by rows that start
 * with a type byte; the caller's length arrays say how many shorts follow each type.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ShortTables {

    public final void load(InputStream inputstream, byte primaryLengths[], byte secondaryLengths[]) throws IOException {
        // read returns -1 at end of stream, which also counts as false.
        enabled = inputstream.read() > 0 ? true : false;
        primary = readTable(inputstream, primaryLengths);
        secondary = readTable(inputstream, secondaryLengths);
    }

    private short[][] readTable(InputStream inputstream, byte lengths[]) throws IOException {
        short table[][] = new short[inputstream.read()][];
        for (int i = 0; i < table.length; i++) {
            // first entry is the row's type, its value count comes from lengths
            int type = inputstream.read();
            // Slot 0 keeps the type, so lengths[2] = 3 gives a row {2, a, b, c}.
            int rowLength = lengths[type] + 1;
            table[i] = new short[rowLength];
            table[i][0] = (short) type;
            for (int l = 1; l < rowLength; l++) {
                table[i][l] = ByteUtils.readStreamShort(inputstream);
            }

        }

        return table;
    }

    public boolean enabled;
    public short primary[][];
    public short secondary[][];
}
