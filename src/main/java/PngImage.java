/*
 * Loads sprite images stored as PNG, either from a named resource or from raw bytes in the
 * resource stream, and can rebuild them with selected palette colours swapped. Recolouring patches
 * RGB triples in the PLTE chunk of a copy of the kept bytes and recomputes that chunk's CRC-32, so
 * that Image.createImage accepts the result. The CRC lookup table lives on the ResourceManager
 * singleton and is built on the first load, so crc32 depends on at least one load having run.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngImage extends SpriteImage {
    /**
     * Raw PNG bytes, kept only when the image came from the stream (kind 1); recolor works from
     * them.
     */
    private byte[] pngData;

    public final Loader load(DataInputStream in, int size, Loader previous) {
        ResourceManager rm = ResourceManager.getInstance();
        PngImage img = new PngImage();
        if (rm.crcTable == null) {
            initCrcTable();
        }
        try {
            // With resource names the stream holds just a short id, so id 12 loads /12.png and the
            // size bytes are not read; otherwise exactly size bytes are consumed.
            if (SpriteImage.useResourceNames) {
                short nameId = in.readShort();
                img.image = Image.createImage("/" + nameId + ".png");
                img.kind = 0;
            } else {
                img.pngData = new byte[size];
                in.readFully(img.pngData);
                img.image = Image.createImage(img.pngData, 0, size);
                img.kind = 1;
            }
            return img;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void recolor(int mode, int[] from, int[] to) {
        // Mode 0 restores the unchanged image from the kept bytes; any other mode patches a copy,
        // leaving pngData as the source for later calls.
        if (mode == 0) {
            this.image = Image.createImage(this.pngData, 0, this.pngData.length);
        } else {
            byte[] data = new byte[this.pngData.length];
            System.arraycopy(this.pngData, 0, data, 0, this.pngData.length);
            replacePalette(data, from, to, 0);
            this.image = Image.createImage(data, 0, data.length);
        }
    }

    private static void replacePalette(byte[] data, int[] fromColors, int[] toColors, int mode) {
        int offset = 0;
        int paletteSize = 0;
        if (mode == 0) {
            // Walk the PNG chunks until the PLTE chunk (type 0x504C5445).
            offset = 8;
            while (offset < data.length) {
                paletteSize = ByteUtils.readInt(data, offset);
                int chunkType = ByteUtils.readInt(data, offset + 4);
                if (chunkType == 1347179589) {
                    break;
                }
                // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence
                // the extra 12.
                offset += paletteSize + 12;
            }
            // Skips the length and type so that offset lands on the first palette entry.
            offset += 8;
        } else {
            paletteSize = (short)(ByteUtils.readShortAt(data, 0) * 3);
            offset += 2;
        }
        byte[] rgb = new byte[4];
        int i = 0;
        while (i < paletteSize / 3) {
            rgb[0] = 0;
            rgb[1] = data[offset];
            rgb[2] = data[offset + 1];
            rgb[3] = data[offset + 2];
            // The zero high byte gives 0x00RRGGBB, so entry bytes FF 00 80 compare as 0xFF0080;
            // the first matching fromColors index supplies the low three bytes of its toColors
            // value.
            int color = ByteUtils.readInt(rgb, 0);
            int j = 0;
            while (j < fromColors.length) {
                if (fromColors[j] == color) {
                    ByteUtils.writeInt(toColors[j], rgb, 0);
                    data[offset] = rgb[1];
                    data[offset + 1] = rgb[2];
                    data[offset + 2] = rgb[3];
                    rgb[0] = 0;
                    rgb[1] = data[offset];
                    rgb[2] = data[offset + 1];
                    rgb[3] = data[offset + 2];
                    break;
                }
                j++;
            }
            offset += 3;
            i++;
        }
        if (mode == 0) {
            // Recompute the chunk CRC over type and palette data.
            int crc = crc32(data, offset - paletteSize - 4, paletteSize + 4);
            ByteUtils.writeInt(crc, data, offset);
        }
    }

    private static int crc32(byte[] data, int start, int length) {
        long crc = 0xFFFFFFFFL;
        ResourceManager rm = ResourceManager.getInstance();
        int i = 0;
        while (i < length) {
            crc = rm.crcTable[(int)((crc ^ data[start + i]) & 255L)] ^ crc >> 8;
            i++;
        }
        return (int)(crc ^ 0xFFFFFFFFL);
    }

    private static void initCrcTable() {
        ResourceManager rm = ResourceManager.getInstance();
        rm.crcTable = new long[256];
        int n = 0;
        while (n < 256) {
            long c = n;
            int k = 0;
            while (k < 8) {
                if ((c & 1L) == 1L) {
                    // 0xEDB88320 is the reflected CRC-32 polynomial that PNG uses.
                    c = 0xEDB88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
                rm.crcTable[n] = c;
                k++;
            }
            n++;
        }
    }
}
