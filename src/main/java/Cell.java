import javax.microedition.lcdui.Graphics;

/**
 * A layer-1 object of a stage: values 0..3 are first (object or unit id), extra (animation
 * state), flag (group that scripts show, hide or animate together) and value (0 = shown and
 * blocking). animFrame is a run-time frame counter and is not read from the stage.
 */
public class Cell implements TileData
{
	public int first;

	public int extra;

	public int flag;

	public int value;

	public int animFrame;

	public TileData copy()
	{
		// The new Cell has every field at 0. Values are not carried over.
		return new Cell();
	}

	public int getLength()
	{
		return 1;
	}

	public int getCount()
	{
		return 4;
	}

	/**
	 * The record kind: 1 Cell, 2 Item, 3 MovingUnit, as in the stage tile table.
	 */
	public final int getKind()
	{
		return getLength();
	}

	public int getValue(int index)
	{
		switch (index)
		{
			case 0:
				return first;
			case 1:
				return extra;
			case 2:
				return flag;
			case 3:
				return value;
		}

		// Indexes outside 0..3 read 0, and setValue ignores them.
		return 0;
	}

	public void setValue(int index, int v)
	{
		switch (index)
		{
			case 0:
				first = v;
				break;
			case 1:
				extra = v;
				break;
			case 2:
				flag = v;
				break;
			case 3:
				value = v;
				break;
		}
	}

	/**
	 * Saves what scripts change: extra then value, one byte each. Returns pos advanced by 2.
	 */
	public int write(Game game, byte[] dest, int pos)
	{
		// Each value keeps only its low 8 bits. read sign-extends them, so 200 comes back as -56.
		dest[pos++] = (byte) extra;
		dest[pos++] = (byte) value;
		return pos;
	}

	/**
	 * Reads back what write stored, in the same order.
	 */
	public int read(Game game, byte[] source, int pos)
	{
		extra = source[pos++];
		value = source[pos++];
		return pos;
	}

	/**
	 * Draws frame tick/2 of animation anim of sprite res at (x, y), only while value is 0.
	 */
	public void draw(Graphics g, int x, int y, int res, int anim, int tick)
	{
		if (value == 0)
		{
			// The frame moves on every second tick: tick 7 shows frame 3.
			ResourceManager.getInstance().drawSprite(g, res, anim, tick >> 1, x, y);
		}
	}
}
