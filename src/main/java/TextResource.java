/*
 * Loads text resources: it reads an unsigned count and that many UTF strings, and uses
 * ResourceManager.textResourceIndex, set just before the load, to decide whether to keep the
 * strings it read or swap in a built-in block from Localization.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public final class TextResource implements Loader {

    /**
     * Each call makes a new instance and does not use previous or size; if the count byte cannot
     * be read, texts stays null.
     */
    public final Loader load(DataInputStream datainputstream, int size, Loader previous) {

        TextResource loadedResource = null;

        try {
            loadedResource = new TextResource();
            loadedResource.readTexts(datainputstream);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return loadedResource;
    }

    public final void readTexts(DataInput datainput) throws IOException {
        // An unsigned byte count, 0 to 255.
        int count = datainput.readUnsignedByte();
        if (count > 0) {
            try {
                // The stored strings are still read so that the stream ends after this resource;
                // index 57 takes block 2.
                if (ResourceManager.textResourceIndex >= 55) {
                    // skip the stored texts and use the built-in block instead
                    for (int k = 0; k < count; k++) {
                        datainput.readUTF();
                    }
                    texts = Localization.textBlocks[ResourceManager.textResourceIndex - 55];
                } else {
                    texts = new String[count];
                    for (int j = 0; j < count; j++) {
                        texts[j] = datainput.readUTF();
                    }
                }
            } catch (Exception exception) {
                System.out.println("TextResource loadFromStream exception:");
                exception.printStackTrace();
            }
        } else {
            System.out.println("TextResource loadFromStream error: text num is zero.");
        }
        System.gc();
    }

    public String texts[];

}
