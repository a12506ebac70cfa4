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
     * @param sizeTaskList The row in the shared state table.
     */
    public ItemGroup(Game context, int sizeTaskList)
    {
        init(sizeTaskList);
    }

    /**
     * Initializes the item list and the state variables.
     *
     * @param sl The row in the shared state table.
     */
    private void init(int sl)
    {
        // The context argument is ignored; the settings object is used.
        context = GameCanvasScreen.getSettings();

        items = new Vector();

        activeIndex = -1;
        stateRow = sl;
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
            final Stage2 sc = getItem(i);
            // Equal to done || !started: items that are enabled or never run are candidates.
            if(sc.done || (sc.done == false && sc.started == false))
            {
                if(sc.checkTasks())
                {
                    activeIndex = i;
                    sc.restart();
                    return activeIndex;
                }
                else
                {
                    if(sc.waiting == true)
                    {
                        // A waiting item whose tasks do not pass marks a pending notice.
                        context.playState.blocked = 1;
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
        Stage2 act = (Stage2)getItem(activeIndex);
        act.updateCurrent();
    }

    /**
     * Advances the active item. When it has finished, no item is active
     * and a first completion is saved to the state table.
     */
    public final void update()
    {
        final Stage2 mi = getItem(activeIndex);

        if(mi.advance() == true)
        {
            activeIndex = -1;

            // Only the first completion is saved, so the started flag persists in the state table.
            if(mi.started == false)
            {
                mi.started = true;
                saveState();
            }
        }
        if(mi.mode == 1)
        {
            ("eventID=" + activeIndex).toString();
        }
        mi.applyMode();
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
     * Saves the started flags of the group's items into the
     * shared state table of the game.
     */
    public final void saveState()
    {
        for (int i = 0; i < this.size(); i++)
        {
            final Stage2 so = getItem(i);
            // The row must be at least as long as the group; StateCache sizes it from the level's
            // entry count.
            context.itemStore.visited[stateRow][i] = (byte)(so.started ? 1 : 0);
        }
    }
}
