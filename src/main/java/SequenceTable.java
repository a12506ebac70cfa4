import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sequence maps tile data to a frame set and an animation
 * through one KeyTable per state.
 */
public final class SequenceTable implements Component
{
    /** Array of KeyTable used to slice and access the information. */
    private KeyTable[] tables;

    /**
     * Function from Loader which loads the sequence Table
     * from the input stream.
     *
     * @param in The input stream.
     * @param size Not used.
     * @param previous Not used.
     * @return Itself.
     */
    public final Loader load(DataInputStream in, int size, Loader previous)
    {
        try
        {
            // A read error leaves the table partly filled; load still returns this.
            tables = new KeyTable[ByteUtils.readStreamShort(in)];

            for (int i = 0; i < tables.length; i++)
            {
                KeyTable table = new KeyTable();

                table.read(in);

                tables[i] = table;
            }
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
        return this;
    }

    /**
     * Draws the frame selected by the given state and tile data.
     *
     * @param gr    The graphics context.
     * @param frame The frame.
     * @param x     The x coordinate.
     * @param y     The y coordinate.
     * @param state Which state of the sequence to use.
     * @param dat   The objects tile data.
     */
    public final void draw(Graphics gr, int frame, int x, int y, int state, TileData dat)
    {
        // Each entry packs the frame set resource id in the high 16 bits and the animation id in
        // the low 16 bits.
        int value = tables[state].hash(dat);
        short fid = (short)(value >>> 16);
        short animId = (short)(value & 0xffff);

        ((FrameSet) ResourceManager.getInstance().getResource(fid)).drawFrame(gr, animId, frame, x, y);
    }

    /**
     * Computes the frame set and animation for the tile data,
     * using the state given by the tile data's length.
     *
     * @param dat The tile data to be evaluated.
     * @return The frame set id in the high 16 bits and the animation id in the low 16 bits.
     */
    public final int computeIndex(TileData dat)
    {
        int value, animId, frameSetId;

        // The tile data's length picks the state, so it must be below tables.length.
        value = tables[dat.getLength()].hash(dat);
        frameSetId  = (short)(value >>> 16);
        animId = (short)(value  & 0xffff);
        // Repacks the same two halves; animId is masked back to 16 bits, since the cast
        // sign-extends an animId of 0x8000 or more.
        return (frameSetId << 16) | (animId & 0xFFFF);
    }
}
