import java.io.DataInputStream;
import java.io.IOException;

/**
 * The events of a map or of a story slot: an entry count, then per entry a ShortTables whose
 * primary rows are Conditions and whose secondary rows are ScriptRunner commands.
 */
public final class ObjectLoader implements Loader
{
	/**
	 * Operand count of each Condition type (see Condition).
	 */
	public static final byte[] CONDITION_LENGTHS = { 5, 0, 1, 3, 2, 2, 2, 1 };

	/**
	 * Operand count of each ScriptRunner opcode 0..36.
	 */
	public static final byte[] COMMAND_LENGTHS =
	{
		2, 6, 4, 1, 1, 1, 1, 1, 2, 2,	// 0..9
		0, 0, 0, 0, 0, 0, 2, 2, 2, 2,	// 10..19
		0, 1, 0, 0, 0, 0, 1, 5, 2, 1,	// 20..29
		1, 1, 0, 2, 1, 0, 0				// 30..36
	};

	public ShortTables[] entries;

	/**
	 * Errors are printed and the entries read so far are kept.
	 */
	public final Loader load(DataInputStream dis, int length, Loader previous)
	{
		// A new loader is built on every call and returned, so the entries of the receiving
		// instance are never changed.
		ObjectLoader loader = new ObjectLoader();

		try
		{
			// The count is one unsigned byte, so a map has 0..255 entries; with 0 the loop never
			// runs and an empty array is returned.
			loader.entries = new ShortTables[dis.read()];

			for (int i = 0; i < loader.entries.length; i++)
			{
				loader.entries[i] = new ShortTables();
				loader.entries[i].load(dis, CONDITION_LENGTHS, COMMAND_LENGTHS);
			}
		}
		catch (IOException ex)
		{
			// On a read error the array keeps its full length, so the slots after the failing
			// entry stay null.
			System.out.println("ObjectLoader create exception:");
			ex.printStackTrace();
		}

		return loader;
	}
}
