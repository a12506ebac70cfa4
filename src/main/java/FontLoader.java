/*
 * Reads a font table once from a bundled resource into static arrays: loadFonts returns early when
 * fonts is already set, opens fontResourcePath relative to the given class and hands the stream to
 * readFonts. readFonts reads a 16-bit count, then for each entry an int offset followed by face,
 * style and size bytes that go to Font.getFont.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class FontLoader {

    /**
     * If reading fails before the array is allocated, fonts stays null, so a later call tries
     * again; a failure after that leaves a partly filled array that counts as loaded.
     */
    public static final void loadFonts(Class owner) {
        if (!fontsNotLoaded()) {
            return;
        }
        InputStream inputstream = owner.getResourceAsStream(fontResourcePath);
        try {
            readFonts(new DataInputStream(inputstream));
        } catch (Exception exception) {
            if (DebugFlags.stackTraceEnabled) {
                exception.printStackTrace();
            }
        } finally {
            try {
                inputstream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static final void readFonts(DataInputStream datainputstream) throws IOException {
        int totalNum = datainputstream.readShort();
        fontCount = totalNum;
        fonts = new Font[totalNum];
        fontOffsets = new int[totalNum];

        for (int i = 0; i < totalNum; i++) {
            fontOffsets[i] = datainputstream.readInt();
            int faceType = datainputstream.readByte();
            int styleType = datainputstream.readByte();
            int sizeType = datainputstream.readByte();
            fonts[i] = Font.getFont(faceType, styleType, sizeType);
        }
    }

    public static final boolean fontsNotLoaded() {
        if (fonts == null) {
            return true;
        }
        return false;
    }

    public static String fontResourcePath = "/font";
    public static Font fonts[];
    public static int[] fontOffsets;
    public static int fontCount;

}
