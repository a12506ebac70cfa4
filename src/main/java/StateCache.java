/**
* Builds the item groups of the levels and keeps
* the completed flags of their items.
*/
public final class StateCache
{
    /** The game. */
    private Game              world;
    /** Used to access the resources. */
    private ResourceManager registry;
    /**
     * Completed flags of the items, one row per level.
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
        world  = GameCanvasScreen.getGame();
        // Requires the settings object to be a GameCanvasScreen.
        registry = world.engine;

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
     * the completed flags of its items.
     *
     * @param level The level id to get.
     * @return The new ItemGroup.
     */
    public final ItemGroup getLevel(int level)
    {
        ShortTables[] entries;

        if(level < world.itemCount)
        {
            entries = ((Stage)registry.getResource(levelOffset + level)).getEvents();
        }
        else
        {
            // Extra levels (ids from itemCount on) read extraOffset + level, the ids that
            // Game.loadGameResources requests for the slot groups.
            entries = ((ObjectLoader)registry.getResource(extraOffset + level)).entries;
        }

        // the target object group
        final ItemGroup group = new ItemGroup(world, level);

        // the target state array index
        final int entryCount = entries.length;

        for (int i = 0; i < entries.length; i++)
        {
            final Stage2 item = new Stage2();

            item.repeatable = entries[i].enabled;

            // Conditions are added before steps for each entry.
            for (int j = 0; j < 2; j++)
            {
                // first the conditions.
                if (j == 0)
                {
                    for (int l = 0; l < entries[i].primary.length; l++)
                    {
                        item.addCondition(new Condition(entries[i].primary[l], item));
                    }
                }
                else // then the steps.
                {
                    for (int l = 0; l < entries[i].secondary.length; l++)
                    {
                        item.addStep(new ScriptRunner(entries[i].secondary[l], item));
                    }
                }
            }

            // finally add it.
            group.addItem(item);
        }

        // The first visit creates a zeroed row; later visits restore the completed flags saved by
        // ItemGroup.saveState.
        if (visited[level] == null)
        {
            visited[level] = new byte[entryCount];
        }
        else
        {
            for (int i = 0; i < group.size(); i++)
            {
                group.getItem(i).completed = visited[level][i] == 1;
            }
        }

        // return the created group.
        return group;
    }
}
