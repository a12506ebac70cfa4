/**
 * A ground tile of a stage: two values, the first of which is the ground kind (1 or 2 = wall).
 */
public final class IntPair implements TileData
{
	private short first;

	private short second;

	public final int getValue(int index)
	{
		if (index == 0)
		{
			return first;
		}
		if (index == 1)
		{
			return second;
		}

		return 0;
	}

	public final void setValue(int index, int value)
	{
		if (index == 0)
		{
			// Values are cut to a short, so 70000 is stored as 4464.
			first = (short) value;
		}
		else if (index == 1)
		{
			second = (short) value;
		}
	}

	public final int getLength()
	{
		// Length 0 sets a ground tile apart from a Cell, whose length is 1.
		return 0;
	}

	public final TileData copy()
	{
		return new IntPair();
	}

	public final int getCount()
	{
		return 2;
	}
}
