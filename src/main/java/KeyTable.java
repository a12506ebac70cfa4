import java.io.DataInputStream;
import java.io.IOException;

/**
 * A KeyTable maps the values of a TileData to a table entry.
 * The keys are combined into a single index into the table.
 */
public final class KeyTable
{
    /** Multipliers used to combine the tile values into an index. */
    private short[] keys;
    /** The resulting table (32 bit encoded) */
    private int[] table;

    /**
     * Reads the table from the input stream.
     *
     * First a byte holds the number of keys, followed by the keys.
     * A short then holds the number of entries in the table; each
     * entry is made of two shorts, the high and the low 16 bits.
     */
    public final void read(DataInputStream in)
        throws IOException
    {
        // read keys used by the function.
        // The key count is one unsigned byte, 0 to 255; at end of stream read returns -1 and the
        // array creation throws.
        keys = new short[in.read()];

        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = ByteUtils.readStreamShort(in);
        }

        // read corresponding lut index.
        table = new int[ByteUtils.readStreamShort(in)];

        for (int i = 0; i < table.length; i++)
        {
            short high  = ByteUtils.readCompactShort(in);
            short low  = ByteUtils.readCompactShort(in);
            // low is masked to its 16 bits, so a low half of 0x8000 or more keeps the high half.
            table[i] = (high << 16) | (low & 0xFFFF);
        }
    }

    /**
     * Computes the table entry for the given tile data.
     *
     * @return The table entry associated with the state
     */
    public final int hash(final TileData dat)
    {
        int ret = 0;

        for (int i = 0; i < keys.length; i++)
        {
            // Mixed radix: with keys {3, 4} and values {2, 1}, the index is (0*3+2)*4+1 = 9.
            ret *= keys[i];
            ret += dat.getValue(i);
        }

        // The table must have an entry for each key combination, or this throws.
        return table[ret];
    }
}
