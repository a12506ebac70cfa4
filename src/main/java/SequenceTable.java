import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sequence maps tile data to a frame set and a frame
 * through one KeyTable per state.
 */
public final class SequenceTable implements Component
{
    /** Array of KeyTable used to slice and access the information. */
    private KeyTable[] frames;

    /**
     * Function from Loader which loads the sequence Table
     * from the input stream.
     *
     * @param in The input stream.
     * @param id Not used.
     * @param arg Not used.
     * @return Itself.
     */
    public final Loader load(DataInputStream in, int id, Loader arg)
    {
        try
        {
            // A read error leaves the table partly filled; load still returns this.
            frames = new KeyTable[ByteUtils.readStreamShort(in)];

            for (int i = 0; i < frames.length; i++)
            {
                KeyTable frame = new KeyTable();

                frame.read(in);

                frames[i] = frame;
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
     * @param tx    The x coordinate.
     * @param ty    The y coordinate.
     * @param flags The anchor flags.
     * @param state Which state of the sequence to use.
     * @param dat   The objects tile data.
     */
    public final void draw(Graphics gr, int tx, int ty, int flags, int state, TileData dat)
    {
        // Each entry packs the frame set resource id in the high 16 bits and the frame index in
        // the low 16 bits.
        int value = frames[state].hash(dat);
        short fid = (short)(value >>> 16);
        short idx = (short)(value & 0xffff);

        ((FrameSet) ResourceManager.getInstance().getResource(fid)).drawFrame(gr, idx, tx, ty, flags);
    }

    /**
     * Computes the frame set and frame for the tile data,
     * using the state given by the tile data's length.
     *
     * @param dat The tile data to be evaluated.
     * @return The frame set id in the high 16 bits and the frame in the low 16 bits.
     */
    public final int computeIndex(TileData dat)
    {
        int value, frame, quad, index;

        // The tile data's length picks the state, so it must be below frames.length.
        value = frames[dat.getLength()].hash(dat);
        quad  = (short)(value >>> 16);
        frame = (short)(value  & 0xffff);
        // Repacks the same two halves; the frame is masked back to 16 bits, since the cast
        // sign-extends a frame of 0x8000 or more.
        index = (quad << 16) | (frame & 0xFFFF);

        return index;
    }
}
