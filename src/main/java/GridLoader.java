import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of shorts whose rows may differ in length. Body: a row count, then per row its length
 * and that many shorts, all big-endian.
 */
public final class GridLoader implements Loader
{
	public short[][] grid;

	/**
	 * Errors are printed and the partly read grid is returned.
	 */
	public final Loader load(DataInputStream dis, int length, Loader previous)
	{
		// Every call builds a fresh GridLoader. Neither this instance nor previous is filled.
		GridLoader loader = new GridLoader();

		try
		{
			loader.grid = new short[ByteUtils.readStreamShort(dis)][];

			for (int i = 0; i < loader.grid.length; i++)
			{
				loader.grid[i] = new short[ByteUtils.readStreamShort(dis)];

				for (int j = 0; j < loader.grid[i].length; j++)
				{
					loader.grid[i][j] = ByteUtils.readStreamShort(dis);
				}
			}
		}
		catch (IOException ex)
		{
			// After a read error, rows not yet reached stay null and the row being read keeps
			// zeros for its unread entries.
			System.out.println("GridLoader create exception:");
			ex.printStackTrace();
		}

		return loader;
	}
}
