import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Groups the items of one state row and tracks the active one.
 */
public final class ItemGroup
{
    /** Items of the group. */
    public Vector       items;
    /** Index of the active item, -1 if none. */
    public int          activeIndex;
    /** Row in the shared state table. */
    public int          stateRow;
    /** Maintains a link with the Game object. */
    private Game context;

    /**
     * @param context The enclosing game object (not used).
     * @param row The row in the shared state table.
     */
    public ItemGroup(Game context, int row)
    {
        init(row);
    }

    /**
     * Initializes the item list and the state variables.
     *
     * @param row The row in the shared state table.
     */
    private void init(int row)
    {
        // The context argument is ignored; the settings object is used.
        context = GameCanvasScreen.getGame();

        items = new Vector();

        activeIndex = -1;
        stateRow = row;
    }

    /**
     * Adds an item to the group.
     *
     * @param item The item.
     */
    public final void          addItem(Stage2 item)
    {
        items.addElement(item);
    }

    /**
     * @return The number of items.
     */
    public final int           size()
    {
        return items.size();
    }

    /**
     * Returns the item at the given index.
     *
     * @param index Id of the requested element.
     * @return The associated element.
     */
    public final Stage2 getItem(int index)
    {
        return (Stage2)items.elementAt(index);
    }

    /**
     * Returns the first item found that can be run and makes it active.
     *
     * @return The item number, or -1.
     */
    public final int findActive()
    {
        // While an item is active no other item is searched, and -1 is returned.
        if(activeIndex != -1) return -1;

        for(int i = 0; i < this.size(); i++)
        {
            final Stage2 item = getItem(i);
            // Equal to repeatable || !completed: items that are repeatable or never completed are
            // candidates.
            if(item.repeatable || (item.repeatable == false && item.completed == false))
            {
                if(item.checkConditions())
                {
                    activeIndex = i;
                    item.restart();
                    return activeIndex;
                }
                else
                {
                    if(item.waiting == true)
                    {
                        // A waiting item whose conditions do not pass marks a pending notice.
                        context.player.showNotice = 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Updates the current step of the active item.
     */
    public final void activate()
    {
        // Needs an active item; with activeIndex -1 elementAt throws.
        getItem(activeIndex).updateCurrent();
    }

    /**
     * Advances the active item. When it has finished, no item is active
     * and a first completion is saved to the state table.
     */
    public final void update()
    {
        final Stage2 item = getItem(activeIndex);

        if(item.advance() == true)
        {
            activeIndex = -1;

            // Only the first completion is saved, so the completed flag persists in the state table.
            if(item.completed == false)
            {
                item.completed = true;
                saveState();
            }
        }
        if(item.mode == 1)
        {
            ("eventID=" + activeIndex).toString();
        }
        item.applyMode();
    }

    /**
     * Draws the active item.
     *
     * @param g The graphics context.
     */
    public final void render(final Graphics g)
    {
        getItem(activeIndex).paint(g);
    }

    /**
     * Saves the completed flags of the group's items into the
     * shared state table of the game.
     */
    public final void saveState()
    {
        for (int i = 0; i < this.size(); i++)
        {
            // The row must be at least as long as the group; StateCache sizes it from the level's
            // entry count.
            context.itemStore.visited[stateRow][i] = (byte)(getItem(i).completed ? 1 : 0);
        }
    }
}
