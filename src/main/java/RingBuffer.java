/**
 * Keeps a fixed row of slot flags, 0 for free and 1 for set, and a cursor that advance and retreat
 * move circularly to the next or previous free slot. seekFirstFree jumps to the lowest free slot,
 * and the counting methods report the free slots overall, those before the cursor, or where the
 * n-th free slot lies. defaultValue is stored but not read here.
 */
public final class RingBuffer {

    public RingBuffer(int size, int startIndex) {

        init(size, startIndex, 0);

    }

    private void init(int size, int startIndex, int defaultValue) {

        cursor = startIndex;
        flags = new byte[size];

        for (int i = 0; i < size; i++) {
            flags[i] = 0;
        }
        this.defaultValue = defaultValue;
    }

    public RingBuffer(int size, int startIndex, int defaultValue) {
        init(size, startIndex, defaultValue);
    }

    public final void clearFlag(int i) {
        flags[i] = 0;
    }

    public final void setFlag(int i) {
        flags[i] = 1;
    }

    public final void seekFirstFree() {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 0) {
                cursor = i;
                break;
            }
        }

    }

    /**
     * Steps at most size times, so when every slot is set the cursor ends where it began; with
     * flags {1, 0, 0, 0} and cursor 3 it passes 0 and stops at 1.
     */
    public final void advance() {

        for (int i = 0; i < flags.length; i++) {
            cursor++;
            if (cursor >= flags.length) {
                cursor -= flags.length;
            }
            if (flags[cursor] == 0) {
                break;
            }
        }

    }

    public final void retreat() {
        for (int i = 0; i < flags.length; i++) {
            cursor--;
            if (cursor < 0) {
                cursor += flags.length;
            }
            if (flags[cursor] == 0) {
                break;
            }

        }

    }

    public final int size() {
        return flags.length;
    }

    public final int countFree() {
        int cnt = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 0) {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * n counts from zero: flags {1, 0, 1, 0} give 1 for n = 0 and 3 for n = 1, and -1 when there
     * are too few free slots.
     */
    public final int indexOfFree(int n) {
        int cnt = -1;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 0) {
                cnt++;
            }

            if (cnt >= n) {
                return i;
            }
        }

        return -1;
    }

    public final int countFreeUpTo() {
        int cnt = 0;

        for (int i = 0; i < cursor; i++) {
            if (flags[i] == 0) {
                cnt++;
            }
        }

        return cnt;
    }

    public int cursor;
    public int defaultValue;
    private byte[] flags;
}
