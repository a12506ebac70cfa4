/**
* Builds the item groups of the levels and keeps
* the started flags of their items.
*/
public final class StateCache
{
    /** The game. */
    private Game              world;
    /** Used to access the resources. */
    private ResourceManager registry;
    /**
     * Started flags of the items, one row per level.
     */
    public byte[][]               visited;
    /** Resource offset of the levels. */
    private int                 levelOffset;
    /** Resource offset of the extra levels. */
    private int                 extraOffset;

    /**
     * No row is created until a level is used for the first time.
     *
     * @param size        How many level must be held?
     * @param levelOffset Resource offset of the levels.
     * @param extraOffset Resource offset of the extra levels.
     */
    public StateCache(int size, int levelOffset, int extraOffset)
    {
        // get the corresponding references.
        world  = GameCanvasScreen.getSettings();
        // Requires the settings object to be a GameCanvasScreen.
        registry = ((GameCanvasScreen)world).engine;

        this.levelOffset = levelOffset;
        this.extraOffset = extraOffset;

        visited = new byte[size][];

        for (int i = 0; i < visited.length; i++)
        {
            visited[i] = null;
        }
    }

    /**
     * Builds the item group of the requested level and restores
     * the started flags of its items.
     *
     * @param level The level id to get.
     * @return The new ItemGroup.
     */
    public final ItemGroup getLevel(int level)
    {
        ShortTables[] les;

        if(level < world.itemCount)
        {
            les = ((Stage)registry.getResource(levelOffset + level)).getLayers();
        }
        else
        {
            // Extra levels (ids from itemCount on) read extraOffset + level, the ids that
            // Game.loadGameResources requests for the slot groups.
            les = ((ObjectLoader)registry.getResource(extraOffset + level)).entries;
        }

        // the target object group
        final ItemGroup state = new ItemGroup(world, level);

        // the target state array index
        final int oSize = les.length;

        for (int i = 0; i < les.length; i++)
        {
            final Stage2 obs = new Stage2();

            obs.done = les[i].enabled;

            // Tasks are added before screens for each entry.
            for (int j = 0; j < 2; j++)
            {
                // first the tasks.
                if (j == 0)
                {
                    for (int l = 0; l < les[i].primary.length; l++)
                    {
                        obs.addTask(new Condition(les[i].primary[l], obs));
                    }
                }
                else // then the screens.
                {
                    for (int l = 0; l < les[i].secondary.length; l++)
                    {
                        obs.addScreen(new ScriptRunner(les[i].secondary[l], obs));
                    }
                }
            }

            // finally add it.
            state.addItem(obs);
        }

        // The first visit creates a zeroed row; later visits restore the started flags saved by
        // ItemGroup.saveState.
        if (visited[level] == null)
        {
            visited[level] = new byte[oSize];
        }
        else
        {
            for (int i = 0; i < state.size(); i++)
            {
                final Stage2 mnt = state.getItem(i);

                mnt.started = visited[level][i] == 1;
            }
        }

        // return the created group.
        return state;
    }
}
