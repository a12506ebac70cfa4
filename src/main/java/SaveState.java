/**
 * Persists game progress into four record buffers; save() and load() must walk the same fields in
 * the same order, since buffer 0 has no field markers, only a running position.
 */
public final class SaveState {
    private Game game;
    // Record buffers: 0 holds the save data, 1 the flags and level, 2 the short slots, 3 the timer flag and seconds.
    private byte[][] buffers;
    public int position;

    public SaveState() {
        game = GameEngine.getSettings();
        allocateBuffers();
        ((GameEngine)game).recordCache = buffers;
        ((GameEngine)game).loadRecords(buffers, 0);
        position = 0;
    }

    /**
     * Sizes are fixed: save data past 5000 bytes, or a short slot index above 1, overruns its
     * buffer.
     */
    private void allocateBuffers() {
        buffers = new byte[4][];
        buffers[0] = game.newBuffer(5000);
        buffers[1] = game.newBuffer(3);
        buffers[2] = game.newBuffer(4);
        buffers[3] = game.newBuffer(3);
    }

    public final void setTimerFlag() {
        buffers[3][0] = 1;
        byte[][] bs = new byte[1][];
        bs[0] = buffers[3];
        ((GameEngine)game).saveRecords(bs, 3);
    }

    public final byte getTimerFlag() {
        return buffers[3][0];
    }

    public final void setElapsedMillis(long millis) {
        // Stored as whole seconds in a signed short, so sub-second parts are dropped and anything
        // past 32767 seconds wraps; 90500 ms is stored as 90 and read back as 90000.
        short seconds = (short)(millis / 1000L);
        ByteUtil.writeShort(seconds, buffers[3], 1);
        byte[][] bs = new byte[1][];
        bs[0] = buffers[3];
        ((GameEngine)game).saveRecords(bs, 3);
    }

    public final long getElapsedMillis() {
        short value = ByteUtil.readShortAt(buffers[3], 1);
        return (long)value * 1000L;
    }

    /**
     * Only changes memory; the flag reaches storage on the next save of record 1, such as from
     * clearFlagA(), setFlagB() or save().
     */
    public final void setFlagA() {
        buffers[1][0] = 1;
    }

    public final byte getFlagA() {
        return buffers[1][0];
    }

    public final void clearFlagA() {
        buffers[1][0] = 0;
        byte[][] bs = new byte[1][];
        bs[0] = buffers[1];
        ((GameEngine)game).saveRecords(bs, 1);
    }

    /**
     * Truncated to a byte; values above 127 read back negative, and nothing is persisted until
     * record 1 is saved.
     */
    public final void setLevel(int level) {
        buffers[1][1] = (byte)level;
    }

    public final byte getLevel() {
        return buffers[1][1];
    }

    public final void setFlagB() {
        buffers[1][2] = 1;
        byte[][] bs = new byte[1][];
        bs[0] = buffers[1];
        ((GameEngine)game).saveRecords(bs, 1);
    }

    public final byte getFlagB() {
        return buffers[1][2];
    }

    /**
     * Each slot takes two bytes, so index 1 writes bytes 2 and 3 of a four-byte buffer.
     */
    public final void setShortAt(int index, short value) {
        ByteUtil.writeShort(value, buffers[2], index * 2);
        byte[][] bs = new byte[1][];
        bs[0] = buffers[2];
        ((GameEngine)game).saveRecords(bs, 2);
    }

    public final short getShortAt(int index) {
        short value = ByteUtil.readShortAt(buffers[2], index * 2);
        return value;
    }

    /**
     * Flag A and the level are set here but only written to storage if record 1 is saved
     * elsewhere, since only buffer 0 is saved at the end.
     */
    public final void save() {
        game.prepare();
        ((GameEngine)game).saveGame();
        setFlagA();
        setLevel(((GameEngine)game).demoTimeLeft);
        position = 0;
        writeByte(game.sceneIndex);
        writeByte((byte) Game.difficulty);
        write(game.groupArray);
        write(game.spriteArray);
        write(game.unitArray);
        write(game.cubeData);
        write(game.shortRows);
        write(game.unitRows);
        write(game.layerArray);
        write(game.intArray);
        write(game.layers);
        // Counts are stored as one byte, so more than 127 entries read back negative and load()
        // reads none of them.
        writeByte((byte)game.byteRows.size());
        int i = 0;
        // Each entry must be exactly four bytes, since load() reads fixed four-byte rows back.
        while (i < game.byteRows.size()) {
            byte[] entry = (byte[])game.byteRows.elementAt(i);
            write(entry);
            i++;
        }
        writeByte((byte)game.shortRowList.size());
        int j = 0;
        // Each entry must be exactly two shorts to match the fixed rows load() rebuilds.
        while (j < game.shortRowList.size()) {
            short[] entry = (short[])game.shortRowList.elementAt(j);
            write(entry);
            j++;
        }
        writeByte((byte)game.turns);
        // Only whether phase is zero is kept; load() rebuilds any nonzero phase from the screen
        // width.
        if (game.phase == 0) {
            writeByte((byte)0);
        } else {
            writeByte((byte)1);
        }
        write(game.tileLayers);
        new StringBuffer().append("saveIndex=").append(position).toString();
        // Written after the tile layers, but load() stops before this point and never reads it
        // back.
        write(game.extraBlock);
        new StringBuffer().append("saveIndex=").append(position).toString();
        write(game.gameState);
        ((GameEngine)game).saveRecords(buffers, 0);
    }

    public final void writeByte(byte b) {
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
            ByteUtil.writeShort(data[i], buffers[0], position);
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
            ByteUtil.writeInt(data[i], buffers[0], position);
            position += 4;
            i++;
        }
    }

    private void write(SpriteState sprite) {
        writeByte((byte)sprite.kind);
        writeByte((byte)sprite.value);
        writeByte((byte)sprite.amount);
    }

    private void write(SpriteState[] sprites) {
        int i = 0;
        while (i < sprites.length) {
            write(sprites[i]);
            i++;
        }
    }

    private void write(Unit unit) {
        writeByte((byte)unit.dirX);
        writeByte((byte)unit.dirY);
        writeByte((byte)unit.pose);
        writeByte((byte)unit.poseAlt);
        writeByte((byte)unit.effectFrame);
        write(unit.position);
        write(unit.extraBytes);
        write(unit.values);
        write(unit.levels);
        write(unit.counters);
    }

    /**
     * A null row is stored as length 0, so null and empty rows both load as null; rows longer than
     * 127 bytes do not round-trip.
     */
    private void write(LayerData layer) {
        int i = 0;
        while (i < layer.visited.length) {
            if (layer.visited[i] == null) {
                writeByte((byte)0);
            } else {
                writeByte((byte)layer.visited[i].length);
                write(layer.visited[i]);
            }
            i++;
        }
    }

    /**
     * The item count is not stored, so the loading group must already hold the same number of
     * items in the same order.
     */
    private void write(Group group) {
        writeByte((byte)group.activeIndex);
        writeByte((byte)group.stateRow);
        int i = 0;
        while (i < group.items.size()) {
            Stage2 slot = (Stage2)group.items.elementAt(i);
            write(slot);
            i++;
        }
    }

    /**
     * Null entries are skipped with no marker, so the loading array must have nulls at the same
     * indexes.
     */
    private void write(Group[] groups) {
        int i = 0;
        while (i < groups.length) {
            if (groups[i] != null) {
                write(groups[i]);
            }
            i++;
        }
    }

    private void write(Stage2 slot) {
        writeByte((byte)slot.current);
    }

    private void write(Block block) {
        write(block.currentTask);
    }

    /**
     * Reads fields in the same order save() writes them; byteRows and shortRowList are appended
     * to, not cleared, so they should be empty before calling this.
     */
    public final void load() {
        position = 0;
        game.sceneIndex = readByte();
        Game.difficulty = readByte();
        read(game.groupArray);
        read(game.spriteArray);
        read(game.unitArray);
        read(game.cubeData);
        read(game.shortRows);
        read(game.unitRows);
        read(game.layerArray);
        read(game.intArray);
        read(game.layers);
        byte count = readByte();
        int i = 0;
        while (i < count) {
            byte[] entry = new byte[4];
            read(entry);
            game.byteRows.addElement(entry);
            i++;
        }
        byte shortCount = readByte();
        int j = 0;
        while (j < shortCount) {
            short[] entry = new short[2];
            read(entry);
            game.shortRowList.addElement(entry);
            j++;
        }
        game.turns = readByte();
        byte flag = readByte();
        if (flag == 0) {
            game.phase = 0;
        } else {
            game.phase = ((GameEngine)game).screenWidth / 2 + 1;
        }
        read(game.tileLayers);
        new StringBuffer().append("loadIndex=").append(position).toString();
    }

    public final byte readByte() {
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
            data[i] = ByteUtil.readShortAt(buffers[0], position);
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
            data[i] = ByteUtil.readInt(buffers[0], position);
            position += 4;
            i++;
        }
    }

    private void read(SpriteState sprite) {
        sprite.kind = readByte();
        sprite.value = readByte();
        sprite.amount = readByte();
    }

    private void read(SpriteState[] sprites) {
        int i = 0;
        while (i < sprites.length) {
            read(sprites[i]);
            i++;
        }
    }

    private void read(Unit unit) {
        unit.dirX = readByte();
        unit.dirY = readByte();
        unit.pose = readByte();
        unit.poseAlt = readByte();
        unit.effectFrame = readByte();
        read(unit.position);
        int i = 0;
        // The target starts equal to the loaded position, and targetPos must be at least as long
        // as position.
        while (i < unit.position.length) {
            unit.targetPos[i] = unit.position[i];
            i++;
        }
        read(unit.extraBytes);
        read(unit.values);
        read(unit.levels);
        read(unit.counters);
    }

    private void read(LayerData layer) {
        int i = 0;
        while (i < layer.visited.length) {
            byte length = readByte();
            // Zero and negative lengths both mean no row.
            if (length > 0) {
                layer.visited[i] = new byte[length];
                read(layer.visited[i]);
            } else {
                layer.visited[i] = null;
            }
            i++;
        }
    }

    public final void readGroup(Group group) {
        group.activeIndex = readByte();
        group.stateRow = readByte();
        int i = 0;
        while (i < group.items.size()) {
            Stage2 slot = (Stage2)group.items.elementAt(i);
            read(slot);
            i++;
        }
    }

    public final void readGroups(Group[] groups) {
        int i = 0;
        while (i < groups.length) {
            if (groups[i] != null) {
                readGroup(groups[i]);
            }
            i++;
        }
    }

    private void read(Stage2 slot) {
        slot.current = readByte();
    }

    public final void transform(int value) {
        BufferTransform.apply(buffers, value);
    }
}
