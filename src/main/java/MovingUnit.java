import javax.microedition.lcdui.Graphics;

/**
 * Moving unit.
 */
public final class MovingUnit extends Cell {

	/**
	 * Value 3.
	 */
	public int variantA = 0;
	/**
	 * Value 4.
	 */
	public int variantB = 0;
	/**
	 * Value 5.
	 */
	public int variantC = 0;
	/**
	 * Value 6.
	 */
	public int variantD = 0;
	/**
	 * Unit depth, stored with the tile.
	 */
	public int depth;

	@Override
	public final TileData copy()
	{
		return new MovingUnit();
	}

	/**
	 * Fixed length value of this tile type.
	 * @return 3
	 */
	public final int getLength()
	{
		// Returns 3 regardless of getCount, which is 7.
		return 3;
	}

	/**
	 * Number of values reachable through getValue and setValue.
	 * @return the number of values
	 */
	public final int getCount()
	{
		// Indexes 0..6 map to first, extra, flag and the four variants in both getValue and
		// setValue.
		return 7;
	}

	/**
	 * The nth value of the tile.
	 * @param index value index
	 * @return value
	 */
	public final int getValue(int index)
	{
		int result = 0; //return value

		//index
		switch (index)
		{
			case 0:
				result = first;
				break;

			case 1:
				result = extra;
				break;

			case 2:
				result = flag;
				break;

			case 3:
				result = variantA;
				break;

			case 4:
				result = variantB;
				break;

			case 5:
				result = variantC;
				break;

			case 6:
				result = variantD;
				break;
		}

		// An index outside 0..6 returns 0, and setValue ignores it.
		return result;
	}

	/**
	 * Sets the nth value of the tile.
	 * @param index value index
	 * @param value value
	 */
	public final void setValue(int index, int value)
	{
		switch (index)
		{
			case 0:
				first = value;
				break;

			case 1:
				extra = value;
				break;

			case 2:
				flag = value;
				break;

			case 3:
				variantA = value;
				break;

			case 4:
				variantB = value;
				break;

			case 5:
				variantC = value;
				break;

			case 6:
				variantD = value;
				break;
		}
	}

	@Override
	public final int write(Game game, byte[] data, int offset)
	{
		// Each unit takes two bytes, value then depth, and returns offset + 2. Variants, first,
		// extra and flag are not written.
		data[offset++] = (byte) value;
		data[offset++] = (byte) depth; //unit depth
		return offset;
	}

	@Override
	public final int read(Game game, byte[] data, int offset)
	{
		// Must read in the same order as write. Bytes come back signed, so a depth above 127 reads
		// as negative.
		value = data[offset++];
		depth = data[offset++]; //unit depth
		return offset;
	}

	@Override
	public final void draw(Graphics graphics, int x, int y, int res, int anim, int tick)
	{
		ResourceManager resources = ResourceManager.getInstance(); //shortcut

		//only drawn while value is 0
		if (value == 0)
		{
			// MapScreen passes the screen point first (x, y), then the sheet, the animation and
			// the tick; drawSprite takes them in sheet, animation, frame, x, y order.
			if (extra == 0)
			{
				// A nonzero extra passes animFrame in place of tick.
				resources.drawSprite(graphics, res, anim, tick, x, y);
			} else
			{
				//use animFrame instead
				resources.drawSprite(graphics, res, anim, animFrame, x, y);
			}
		}
	}
}
