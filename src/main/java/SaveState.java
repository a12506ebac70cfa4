/**
 * Keeps the game's persistent records in four byte buffers that Game also holds as its record
 * cache, and packs the live game state into buffer 0 as one flat byte stream. Small setters change
 * fields in buffers 1 to 3, and most of them save just their own record. save() writes the full
 * snapshot through a single cursor, position, and then stores every buffer. load() and the public
 * readGroup, readGroups and readByte walk the same cursor in the same order, so any field added to
 * save() must be added to the reads at the same spot with the same width.
 */
public final class SaveState {
    private Game game;
    // Record buffers: 0 holds the save data, 1 the flags and level, 2 the short slots, 3 the timer flag and seconds.
    private byte[][] buffers;
    /**
     * Cursor into buffer 0, shared by every write and read helper; save() and load() reset it to
     * 0.
     */
    public int position;

    public SaveState() {
        game = GameCanvasScreen.getGame();
        allocateBuffers();
        // Game keeps references to these same arrays, so their contents are shared with it rather
        // than copied.
        game.recordCache = buffers;
        game.loadRecords(buffers, 0);
        position = 0;
    }

    private void allocateBuffers() {
        buffers = new byte[4][];
        // Snapshot capacity is 5000 bytes; writeByte has no bound check, so a larger state throws
        // ArrayIndexOutOfBoundsException.
        buffers[0] = game.newByteArray(5000);
        buffers[1] = game.newByteArray(3);
        buffers[2] = game.newByteArray(4);
        buffers[3] = game.newByteArray(3);
    }

    public final void setTimerFlag() {
        buffers[3][0] = 1;
        byte[][] bs = new byte[1][];
        bs[0] = buffers[3];
        // Saves only buffer 3 under record index 3; the other buffers keep whatever was last
        // stored.
        game.saveRecords(bs, 3);
    }

    public final byte getTimerFlag() {
        return buffers[3][0];
    }

    public final void setElapsedMillis(long millis) {
        // Only whole seconds in a short are kept: 65,432 ms stores 65 and reads back as 65,000 ms,
        // and values past 32,767 seconds wrap.
        short seconds = (short)(millis / 1000L);
        ByteUtils.writeShort(seconds, buffers[3], 1);
        byte[][] bs = new byte[1][];
        bs[0] = buffers[3];
        game.saveRecords(bs, 3);
    }

    public final long getElapsedMillis() {
        short value = ByteUtils.readShortAt(buffers[3], 1);
        return (long)value * 1000L;
    }

    /**
     * Only changes memory; the flag reaches storage on the next save of record 1, such as from
     * clearSessionFlag(), setStoryFinished() or save().
     */
    public final void setSessionFlag() {
        buffers[1][0] = 1;
    }

    public final byte getSessionFlag() {
        return buffers[1][0];
    }

    public final void clearSessionFlag() {
        buffers[1][0] = 0;
        byte[][] bs = new byte[1][];
        bs[0] = buffers[1];
        game.saveRecords(bs, 1);
    }

    /**
     * Memory only, like setSessionFlag; the value is kept as one byte.
     */
    public final void setSide(int side) {
        buffers[1][1] = (byte)side;
    }

    public final byte getSide() {
        return buffers[1][1];
    }

    public final void setStoryFinished() {
        buffers[1][2] = 1;
        byte[][] bs = new byte[1][];
        bs[0] = buffers[1];
        game.saveRecords(bs, 1);
    }

    public final byte getStoryFinished() {
        return buffers[1][2];
    }

    public final void setShortAt(int index, short value) {
        // Slot i uses bytes 2i and 2i+1 of the 4-byte buffer, so only slots 0 and 1 exist.
        ByteUtils.writeShort(value, buffers[2], index * 2);
        byte[][] bs = new byte[1][];
        bs[0] = buffers[2];
        game.saveRecords(bs, 2);
    }

    public final short getShortAt(int index) {
        return ByteUtils.readShortAt(buffers[2], index * 2);
    }

    /**
     * The session flag, the side and the remaining demo time are set here and reach storage with
     * the other records, since all four buffers are saved at the end.
     */
    public final void save() {
        // Game's own save steps run first; the snapshot below starts from offset 0 and overwrites
        // buffer 0 from the start.
        game.saveProgress();
        game.saveGame();
        setSessionFlag();
        setSide(Game.selectedSide);
        setElapsedMillis(game.demoTimeLeft);
        position = 0;
        writeByte((byte)game.timer);
        writeByte((byte) Game.levelCode);
        write(game.flags);
        write(game.sprites);
        write(game.player);
        write(game.cellFlags);
        write(game.visited);
        write(game.cellStates);
        write(game.itemStore);
        write(game.boardMarks);
        write(game.stageTiles);
        // List lengths are written as one signed byte before their entries and read back into a
        // byte, so only lists of up to 127 entries round-trip.
        writeByte((byte)game.pendingEvents.size());
        int i = 0;
        while (i < game.pendingEvents.size()) {
            byte[] entry = (byte[])game.pendingEvents.elementAt(i);
            // Entries are written at their full length with no size prefix, while load() reads 4
            // bytes per event and 2 shorts per move, so entries must have exactly those sizes.
            write(entry);
            i++;
        }
        writeByte((byte)game.queuedMoves.size());
        int j = 0;
        while (j < game.queuedMoves.size()) {
            short[] entry = (short[])game.queuedMoves.elementAt(j);
            write(entry);
            j++;
        }
        writeByte((byte)game.progress);
        // Only whether slideX is zero is kept; load() rebuilds any nonzero slideX from the screen
        // width.
        if (game.slideX == 0) {
            writeByte((byte)0);
        } else {
            writeByte((byte)1);
        }
        write(game.tileState);
        new StringBuffer().append("saveIndex=").append(position).toString();
        // Written after the tile layers; load() stops before this point, and startGame reads it
        // back through readGroups and the board through readGroup.
        write(game.slots);
        new StringBuffer().append("saveIndex=").append(position).toString();
        write(game.board);
        game.saveRecords(buffers, 0);
    }

    public final void writeByte(byte b) {
        // Single entry point for bytes into buffer 0; every typed writer below either goes through
        // it or advances position itself by the width of the value.
        buffers[0][position] = b;
        position++;
    }

    private void write(byte[] data) {
        int i = 0;
        while (i < data.length) {
            writeByte(data[i]);
            i++;
        }
    }

    private void write(byte[][] data) {
        int i = 0;
        while (i < data.length) {
            write(data[i]);
            i++;
        }
    }

    private void write(short[] data) {
        int i = 0;
        while (i < data.length) {
            // Each short takes 2 bytes in ByteUtils order; the int writer below uses 4.
            ByteUtils.writeShort(data[i], buffers[0], position);
            position += 2;
            i++;
        }
    }

    private void write(short[][] data) {
        int i = 0;
        while (i < data.length) {
            write(data[i]);
            i++;
        }
    }

    private void write(short[][][] data) {
        int i = 0;
        while (i < data.length) {
            write(data[i]);
            i++;
        }
    }

    private void write(int[] data) {
        int i = 0;
        while (i < data.length) {
            ByteUtils.writeInt(data[i], buffers[0], position);
            position += 4;
            i++;
        }
    }

    private void write(Item sprite) {
        // Each field is cut to one byte, so only values in -128..127 survive a save and load.
        writeByte((byte)sprite.extra);
        writeByte((byte)sprite.value);
        writeByte((byte)sprite.facing);
    }

    private void write(Item[] sprites) {
        int i = 0;
        while (i < sprites.length) {
            write(sprites[i]);
            i++;
        }
    }

    private void write(Actor actor) {
        writeByte((byte)actor.dirX);
        writeByte((byte)actor.dirY);
        writeByte((byte)actor.pose);
        writeByte((byte)actor.poseAlt);
        writeByte((byte)actor.effectFrame);
        // targetPos is not written; read(Actor) rebuilds it from position.
        write(actor.position);
        write(actor.itemFlags);
        write(actor.values);
        write(actor.levels);
        write(actor.counters);
    }

    private void write(StateCache cache) {
        int i = 0;
        while (i < cache.visited.length) {
            // A null entry is stored as a 0 length byte, so it reads back as null; an empty array
            // does the same.
            if (cache.visited[i] == null) {
                writeByte((byte)0);
            } else {
                writeByte((byte)cache.visited[i].length);
                write(cache.visited[i]);
            }
            i++;
        }
    }

    private void write(ItemGroup group) {
        // The item count is not written, so readGroup needs a group that already holds the same
        // number of items.
        writeByte((byte)group.activeIndex);
        writeByte((byte)group.stateRow);
        int i = 0;
        while (i < group.items.size()) {
            Stage2 item = (Stage2)group.items.elementAt(i);
            write(item);
            i++;
        }
    }

    private void write(ItemGroup[] groups) {
        int i = 0;
        while (i < groups.length) {
            // Null slots leave no marker, so readGroups must see nulls in the same slots to stay
            // aligned.
            if (groups[i] != null) {
                write(groups[i]);
            }
            i++;
        }
    }

    private void write(Stage2 item) {
        writeByte((byte)item.current);
    }

    private void write(MapScreen board) {
        write(board.currentTask);
    }

    /**
     * Reads fields in the same order save() writes them; pendingEvents and queuedMoves are appended
     * to, not cleared, so they should be empty before calling this.
     */
    public final void load() {
        position = 0;
        game.timer = readByte();
        Game.levelCode = readByte();
        read(game.flags);
        read(game.sprites);
        read(game.player);
        read(game.cellFlags);
        read(game.visited);
        read(game.cellStates);
        read(game.itemStore);
        read(game.boardMarks);
        read(game.stageTiles);
        byte count = readByte();
        int i = 0;
        while (i < count) {
            byte[] entry = new byte[4];
            read(entry);
            game.pendingEvents.addElement(entry);
            i++;
        }
        byte shortCount = readByte();
        int j = 0;
        while (j < shortCount) {
            short[] entry = new short[2];
            read(entry);
            game.queuedMoves.addElement(entry);
            j++;
        }
        game.progress = readByte();
        byte flag = readByte();
        if (flag == 0) {
            game.slideX = 0;
        } else {
            // A nonzero slideX always comes back as half the screen width plus one, e.g. 121 for a
            // 240-pixel screen.
            game.slideX = game.screenWidth / 2 + 1;
        }
        read(game.tileState);
        new StringBuffer().append("loadIndex=").append(position).toString();
    }

    public final byte readByte() {
        // There is no end marker in the stream; reading past the 5000-byte buffer throws
        // ArrayIndexOutOfBoundsException.
        byte b = buffers[0][position];
        position++;
        return b;
    }

    private void read(byte[] data) {
        int i = 0;
        while (i < data.length) {
            data[i] = readByte();
            i++;
        }
    }

    private void read(byte[][] data) {
        int i = 0;
        while (i < data.length) {
            read(data[i]);
            i++;
        }
    }

    private void read(short[] data) {
        int i = 0;
        while (i < data.length) {
            data[i] = ByteUtils.readShortAt(buffers[0], position);
            position += 2;
            i++;
        }
    }

    private void read(short[][] data) {
        int i = 0;
        while (i < data.length) {
            read(data[i]);
            i++;
        }
    }

    private void read(short[][][] data) {
        int i = 0;
        while (i < data.length) {
            read(data[i]);
            i++;
        }
    }

    private void read(int[] data) {
        int i = 0;
        while (i < data.length) {
            data[i] = ByteUtils.readInt(buffers[0], position);
            position += 4;
            i++;
        }
    }

    private void read(Item sprite) {
        sprite.extra = readByte();
        sprite.value = readByte();
        sprite.facing = readByte();
    }

    private void read(Item[] sprites) {
        int i = 0;
        while (i < sprites.length) {
            read(sprites[i]);
            i++;
        }
    }

    private void read(Actor actor) {
        actor.dirX = readByte();
        actor.dirY = readByte();
        actor.pose = readByte();
        actor.poseAlt = readByte();
        actor.effectFrame = readByte();
        read(actor.position);
        int i = 0;
        while (i < actor.position.length) {
            // targetPos copies position so the actor starts at rest where it was saved; targetPos
            // must be at least as long as position.
            actor.targetPos[i] = actor.position[i];
            i++;
        }
        read(actor.itemFlags);
        read(actor.values);
        read(actor.levels);
        read(actor.counters);
    }

    private void read(StateCache cache) {
        int i = 0;
        while (i < cache.visited.length) {
            byte length = readByte();
            // Lengths 1..127 rebuild an array; 0 and lengths that wrapped negative leave the entry
            // null.
            if (length > 0) {
                cache.visited[i] = new byte[length];
                read(cache.visited[i]);
            } else {
                cache.visited[i] = null;
            }
            i++;
        }
    }

    public final void readGroup(ItemGroup group) {
        group.activeIndex = readByte();
        group.stateRow = readByte();
        int i = 0;
        while (i < group.items.size()) {
            Stage2 item = (Stage2)group.items.elementAt(i);
            read(item);
            i++;
        }
    }

    public final void readGroups(ItemGroup[] groups) {
        int i = 0;
        while (i < groups.length) {
            if (groups[i] != null) {
                readGroup(groups[i]);
            }
            i++;
        }
    }

    private void read(Stage2 item) {
        item.current = readByte();
    }

    public final void loadPresetSave(int value) {
        // Works on the same arrays Game holds as its record cache, so whatever Localization writes
        // into them is what save() and load() later use.
        Localization.loadPresetSave(buffers, value);
    }
}
