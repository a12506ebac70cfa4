import javax.microedition.lcdui.Graphics;

/**
 * A cell with five indexed values. Only extra, facing and value are saved, and only for cells whose
 * first is at or beyond the column count.
 */
public final class Item extends Cell {

    public int facing = 0;

    public final TileData copy() {
        return new Item();
    }

    public final int getLength() {
        return 2;
    }

    /**
     * Indexes 0..4 map to first, extra, facing, flag and value. Any other index gives 0, and
     * setValue ignores it.
     */
    public final int getValue(int index) {
        int result = 0;
        switch (index) {
            case 0:
                result = this.first;
                break;
            case 1:
                result = this.extra;
                break;
            case 2:
                result = this.facing;
                break;
            case 3:
                result = this.flag;
                break;
            case 4:
                result = this.value;
                break;
        }

        return result;
    }

    public final void setValue(int index, int v) {
        switch (index) {
            case 0:
                this.first = v;
                break;
            case 1:
                this.extra = v;
                break;
            case 2:
                this.facing = v;
                break;
            case 3:
                this.flag = v;
                break;
            case 4:
                this.value = v;
        }

    }

    public final int getCount() {
        return 5;
    }

    /**
     * Draws only while value is 0. extra chooses whether the frame comes from tick or animFrame,
     * each halved.
     */
    public final void draw(Graphics g, int x, int y, int res, int anim, int tick) {
        ResourceManager sprites = ResourceManager.getInstance();

        if (this.value == 0) {
            if (this.extra == 0) {
                sprites.drawSprite(g, res, anim, tick >> 1, x, y);
            } else {
                sprites.drawSprite(g, res, anim, this.animFrame >> 1, x, y);
            }

        }
    }

    /**
     * Writes three bytes in the order extra, facing, value, truncated to a byte each. read must
     * consume the same order. pos is returned advanced by 3, or unchanged.
     */
    public final int write(Game game, byte[] dest, int pos) {
        if (this.first >= game.characterCount) {
            dest[pos] = (byte) this.extra;
            ++pos;
            dest[pos] = (byte) this.facing;
            ++pos;
            dest[pos] = (byte) this.value;
            ++pos;
        }

        return pos;
    }

    /**
     * Bytes are sign-extended on read, so stored values outside -128..127 do not survive a round
     * trip.
     */
    public final int read(Game game, byte[] source, int pos) {
        if (this.first >= game.characterCount) {
            this.extra = source[pos];
            ++pos;
            this.facing = source[pos];
            ++pos;
            this.value = source[pos];
            ++pos;
        }

        return pos;
    }
}
