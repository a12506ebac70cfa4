/**
 * One start condition of an event (a primary row of its ShortTables entry; row[0] is the type,
 * the rest its operands). Stage2.checkConditions runs an event only when all of its conditions
 * pass. KEY, TALK and DAILY also make the event wait for the action key (owner.waiting), and DAILY
 * marks it to be recorded in Game.pendingEvents once it starts (owner.dirty, visitX..visitTag).
 */
public final class Condition
{
	/** map, x0, y0, x1, y1: the player stands on map in the tile rectangle (inclusive). */
	public static final int AREA = 0;
	/** no operands: waits for the action key. */
	public static final int KEY = 1;
	/** n: character n stands on the current map next to the player; waits for the action key. */
	public static final int TALK = 2;
	/** index, op, value: Game.flags[index] compared with value (op 0 ==, 1 !=, 2 >=, 3 <). */
	public static final int FLAG = 3;
	/** from, to: the time of day Game.timer lies in from..to (inclusive). */
	public static final int TIME = 4;
	/** id, value: the player's item flag Actor.itemFlags[id] equals value. */
	public static final int ITEM = 5;
	/** key, value: the script queue Game.queuedMoves holds key with that value. */
	public static final int QUEUE = 6;
	/** id: not yet done today; waits for the action key and records id as done today. */
	public static final int DAILY = 7;

	private short[] row;

	private Stage2 owner;

	private Game game;

	public Condition(short[] row, Stage2 owner)
	{
		this.row = row;
		this.owner = owner;
		game = GameCanvasScreen.getGame();
	}

	public final boolean check()
	{
		// The player's tile, taken 4 pixels into the actor as Actor does.
		int x = (game.player.position[0] + 4) / 16;
		int y = (game.player.position[1] + 4) / 16;

		switch (row[0])
		{
			case AREA:
				return Game.levelCode == row[1] && x >= row[2] && y >= row[3] && x <= row[4] && y <= row[5];

			case KEY:
				// KEY always passes. Its only effect is to make the event wait for the action key.
				owner.waiting = true;
				return true;

			case TALK:
				// stageTiles rows are map, x, y, facing of each character.
				short[] unit = game.stageTiles[Game.selectedSide][row[1]];
				// The character must be on this map and within one tile on each axis, diagonals
				// included.
				if (unit[0] != Game.levelCode || Math.abs(unit[1] - x) > 1 || Math.abs(unit[2] - y) > 1)
				{
					return false;
				}
				owner.waiting = true;
				return true;

			case FLAG:
				// row[1] must be a valid index into flags, or the check throws
				// ArrayIndexOutOfBoundsException.
				int v = game.flags[row[1]];
				switch (row[2])
				{
					case 0:
						return v == row[3];
					case 1:
						return v != row[3];
					case 2:
						return v >= row[3];
					case 3:
						return v < row[3];
				}
				// An unknown operator fails the condition.
				return false;

			case TIME:
				return game.timer >= row[1] && game.timer <= row[2];

			case ITEM:
				return game.player.itemFlags[row[1]] == row[2];

			case QUEUE:
				for (int i = 0; i < game.queuedMoves.size(); i++)
				{
					short[] entry = (short[]) game.queuedMoves.elementAt(i);
					// Only the first two shorts of a queue entry are compared.
					if (entry[0] == row[1] && entry[1] == row[2])
					{
						return true;
					}
				}
				return false;

			case DAILY:
				// Done-today entries are {id, -1, -1, count}; tile visits never use -1.
				for (int i = 0; i < game.pendingEvents.size(); i++)
				{
					byte[] entry = (byte[]) game.pendingEvents.elementAt(i);
					// The id is compared by its low 8 bits, because entries are bytes: id 300
					// matches an entry of 44.
					if (entry[0] == (byte) row[1] && entry[1] == -1 && entry[2] == -1)
					{
						return false;
					}
				}
				owner.waiting = true;
				owner.dirty = true;
				// Coordinates of -1 make the recorded entry the done-today form that the loop
				// above looks for.
				owner.visitX = -1;
				owner.visitY = -1;
				owner.visitTag = row[1];
				return true;
		}

		// An unknown condition type never passes.
		return false;
	}
}
