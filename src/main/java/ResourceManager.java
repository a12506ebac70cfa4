/*
 * Loads game resources by index from numbered package files, using a descriptor that gives each
 * package's size and each resource's offset in the packages laid end to end. Callers load the
 * descriptor, fill loaders, mark indices with request and then call startLoading; in sequential
 * mode they keep calling loadNext, which reads a few resources per call within timeSliceMs, until
 * loading turns false. Each resource starts with a type byte that selects its Loader in loaders,
 * and the result is stored in resources under its index. When cacheEnabled is set, resource 0
 * becomes the SequenceTable behind lookupIndex and drawRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ResourceManager {

    public static final ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public ResourceManager() {
        // timeSliceMs is the millisecond budget that loadNext spends per call before it returns.
        timeSliceMs = 10;
        staticCount = 0;
        dynamicCount = 0;
    }

    public final void loadDefaultDescriptor() {

        loadDescriptor("d");
    }

    /**
     * The layout is an int byte count, then that many bytes holding an int package count, one int
     * size per package, an int resource count and one int offset per resource. Offsets run across
     * all packages as one range: with sizes {100, 50}, totalSize is 150 and offset 120 falls in
     * package 1 at byte 20.
     */
    public final void loadDescriptor(String name) {

        String fileName = name + ".bin";

        System.out.println("loadDescriptData:" + fileName);

        DataInputStream dataInputStream = null;
        try {
            GMIDlet midlet = (GMIDlet) GameCanvasScreen.getGame().getMidlet();
            // With no leading slash, Class.getResourceAsStream resolves the name relative to the
            // midlet class's package.
            dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(fileName));
            descriptorBytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(descriptorBytes);
            dataInputStream.close();
            dataInputStream = new DataInputStream(new ByteArrayInputStream(descriptorBytes));
            packageCount = dataInputStream.readInt();
            GameCanvasScreen.getGame();
            new StringBuffer().append("nPackage:").append(packageCount).toString();

            if (packageSizes != null) {
                packageSizes = null;
            }
            packageSizes = new int[packageCount];

            // Reset so that loading a second descriptor does not add onto the old total.
            totalSize = 0;
            for (int j = 0; j < packageCount; j++) {
                packageSizes[j] = dataInputStream.readInt();
                totalSize += packageSizes[j];
            }

            resCount = dataInputStream.readInt();
            GameCanvasScreen.getGame();
            new StringBuffer().append("nRes:").append(resCount).toString();

            if (resOffsets != null) {
                resOffsets = null;
            }
            resOffsets = new int[resCount];

            if (requested != null) {
                requested = null;
            }
            requested = new boolean[resCount];

            if (resources != null) {
                resources = null;
            }
            // Replacing these arrays drops every loaded resource and request flag, so any earlier
            // request calls have to be made again.
            resources = new Loader[resCount];

            for (int k = 0; k < resCount; k++) {
                resOffsets[k] = dataInputStream.readInt();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {

                    dataInputStream.close();
                    descriptorBytes = null;
                }
            } catch (Exception ignored) {
                GameCanvasScreen.getGame();
            }
        }
    }

    /**
     * A repeat request is ignored, so each index counts once; requests made while a load is
     * running go to dynamicCount so loadNext waits for them too.
     */
    public final void request(int i) {
        if (requested[i]) {
            return;
        }
        requested[i] = true;
        if (loading) {
            dynamicCount++;
        } else {
            staticCount++;
        }
    }

    /**
     * Clears both the request flags and the loaded objects, but leaves staticCount and
     * dynamicCount unchanged.
     */
    public final void clearRequests() {
        for (int i = 0; i < requested.length; i++) {
            requested[i] = false;
            resources[i] = null;
        }

    }

    public final void startLoading() {
        loadResourcesFrom("r");
    }

    /**
     * Index 0 lives in prefix + "0.bin"; when a wanted resource lies past the current package, the
     * stream is reopened on the package that holds it. In sequential mode this only opens the
     * first package and resets the cursor, and loadNext then does the reading.
     */
    public final void loadResourcesFrom(String prefix) {

        int i = 0;
        loading = true;
        currentPrefix = prefix;

        // Nothing is opened while loaders is unset or empty.
        if (loaders == null || loaders.length == 0) {
            GameCanvasScreen.getGame();
            return;
        }

        // drop resources that are no longer requested
        for (int k = 0; k < requested.length; k++) {

            // Only requested indices pass this test, so they keep whatever is already loaded,
            // while every unrequested index is cleared.
            if ((requested[k] || resources[k] == null) && requested[k]) {
                continue;
            }
            resources[k] = null;
        }

        try {
            currentFileName = prefix + i + ".bin";

            GMIDlet midlet = (GMIDlet) GameCanvasScreen.getGame().getMidlet();
            // A sequential pass still running holds a package open; it is closed before the
            // first package is opened again.
            if (currentStream != null) {
                currentStream.close();
            }
            currentStream = new DataInputStream(midlet.getClass().getResourceAsStream(currentFileName));

            currentPackage = 0;
            currentPackageStart = 0;

            if (isSequential) {
                loadedCount = 0;
                resumeIndex = 0;
            } else {
                // Walks the indices in offset order while reading forward; each unrequested or
                // already loaded index is skipped by its length, so the stream stays on the next
                // resource's first byte, which assumes offsets rise with no gaps.
                for (int j = 0; j < requested.length; j++) {

                    if (!requested[j] || resources[j] != null) {
                        currentStream.skipBytes(getResourceLength(j));
                        continue;
                    }
                    if (resOffsets[j] < currentPackageStart) {
						GameCanvasScreen.getGame();
                        new StringBuffer().append("Data Error:resource ").append(j).append(" had been skiped").toString();
                    }
                    // A resource that starts past the current package's end needs the package
                    // holding it: with sizes {100, 50} and offset 120 this opens prefix + "1.bin"
                    // and skips 20 bytes.
                    if (resOffsets[j] >= currentPackageStart + packageSizes[currentPackage]) {
                        if (currentStream != null) {
                            currentStream.close();
                            currentStream = null;
                        }
                        currentPackage = findPackageIndex(resOffsets[j]);
                        currentPackageStart = getPackageStart(currentPackage);
                        currentFileName = prefix + currentPackage + ".bin";
                        currentStream = new DataInputStream(midlet.getClass().getResourceAsStream(currentFileName));
                        currentStream.skipBytes(resOffsets[j] - currentPackageStart);
                    }
                    int resLen = getResourceLength(j);
                    // Each resource begins with one type byte that picks its loader, so resLen - 1
                    // bytes of body are left.
                    byte resType = currentStream.readByte();
                    if (DebugFlags.traceEnabled) {
                        System.out.println("loadResource res index: " + j + "  res type:" + resType + " resLen:" + resLen);
                    }
                    // Type 7 stores its index in the static field before loading, and TextResource
                    // reads that field while parsing.
                    if (resType == 7) {
                        textResourceIndex = j;
                    }
                    // Only unloaded indices get this far, so the previous object handed to the
                    // loader is null.
                    resources[j] = loaders[resType].load(currentStream, resLen - 1, resources[j]);
                    // Used heap is total minus free memory; past 512000 bytes a collection is
                    // requested after each resource.
                    if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 512000L) {
                        System.gc();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream and sequence table are closed or set here only in non-sequential mode; in
            // sequential mode loadNext keeps the stream open.
            if (!isSequential) {
                loading = false;
                staticCount = 0;
                dynamicCount = 0;
                try {
                    // Resource 0 is cast to SequenceTable, so it must hold that type whenever the
                    // cache is on.
                    if (cacheEnabled) {
                        sequenceTable = (SequenceTable) getResource(0);
                    }
                    if (currentStream != null) {
                        currentStream.close();
                        GameCanvasScreen.getGame();
                        currentStream = null;
                        System.gc();
                    }
                } catch (Exception ignored) {
                    GameCanvasScreen.getGame();
                }
            }
        }
    }

    /**
     * Each call either finishes the load, once loadedCount reaches staticCount + dynamicCount, or
     * reads onward from resumeIndex until the time slice is spent, so it must be called repeatedly
     * after loadResourcesFrom in sequential mode.
     */
    public final void loadNext() {

        try {
            // Finishing clears the counters and closes the stream; later calls come back here and
            // do the same again.
            if (loadedCount >= staticCount + dynamicCount) {
                loading = false;
                staticCount = 0;
                dynamicCount = 0;

                if (cacheEnabled) {
                    sequenceTable = (SequenceTable) getResource(0);
                }

                if (currentStream != null) {
                    currentStream.close();
                    currentStream = null;
                }
                return;
            }

            long startTime = System.currentTimeMillis();
            long now = 0L;
            int i;
            // The stream sits at the start of resource resumeIndex only if each loader read
            // exactly resLen - 1 bytes after the type byte.
            for (i = resumeIndex; i < requested.length; i++) {

                if (!requested[i] || resources[i] != null) {
                    currentStream.skipBytes(getResourceLength(i));

                    // Reaching the last index by skipping ends the pass.
                    if (i == requested.length - 1) {
                        resumeIndex = i + 1;
                        finishPass();
                    }
                    continue;
                }

                if (resOffsets[i] < currentPackageStart) {
                    GameCanvasScreen.getGame();
                    new StringBuffer().append("Data Error:resource ").append(i).append(" had been skiped").toString();
                }

                if (resOffsets[i] >= currentPackageStart + packageSizes[currentPackage]) {
                    if (currentStream != null) {
                        currentStream.close();
                        currentStream = null;
                    }
                    currentPackage = findPackageIndex(resOffsets[i]);
                    currentPackageStart = getPackageStart(currentPackage);
                    currentFileName = currentPrefix + currentPackage + ".bin";

                    GMIDlet midlet = (GMIDlet) GameCanvasScreen.getGame().getMidlet();
                    currentStream = new DataInputStream(midlet.getClass().getResourceAsStream(currentFileName));

                    currentStream.skipBytes(resOffsets[i] - currentPackageStart);
                }

                int resLen = getResourceLength(i);
                byte resType = currentStream.readByte();

				GameCanvasScreen.getGame();
                new StringBuffer().append("loadRes index: ").append(i).append("  res type:").append(resType).append(" resLen:").append(resLen).toString();
                if (resType == 7) {
                    textResourceIndex = i;
                }

                resources[i] = loaders[resType].load(currentStream, resLen - 1, resources[i]);

                if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 512000L) {
                    System.gc();
                }

                loadedCount++;

                // stop once the time slice is used up and resume on the next call
                now = System.currentTimeMillis();
                // Time is checked only after a resource loads, so each call loads at least one and
                // can overrun by one load: with a 10 ms slice and 4 ms loads, the third load
                // reaches 12 ms and the call returns.
                if (now - startTime >= timeSliceMs || i == requested.length - 1) {
                    resumeIndex = i + 1;
                    if (i == requested.length - 1) {
                        finishPass();
                    }
                    return;
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Ends a pass at the last index. A resource requested below the cursor while the pass ran is
     * still missing then, so the pass starts again from the first package, keeping the count;
     * otherwise the whole load is marked done.
     */
    private void finishPass() {
        // A new sequential pass resets loadedCount to 0, so the count is saved and restored. With
        // requests for 5, 6 and 7, and index 2 requested while the pass was at 6, the target is 4
        // and the count is 3; index 2 is missing, so another pass reads it.
        for (int j = 0; j < requested.length && loadedCount < staticCount + dynamicCount; j++) {
            if (requested[j] && resources[j] == null) {
                int done = loadedCount;
                loadResourcesFrom(currentPrefix);
                loadedCount = done;
                return;
            }
        }
        // Setting the count to the target makes the next loadNext call take its finishing branch.
        loadedCount = staticCount + dynamicCount;
    }

    public final Loader getResource(int i) {
        return resources[i];
    }

    /**
     * Returns 0 if no sequence table is set or the lookup throws.
     */
    public final int lookupIndex(TileData tileData) {
        int i = 0;
        try {
            i = sequenceTable.computeIndex(tileData);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return i;
    }

    // upper 16 bits of a packed index
    public final int getGroupIndex(int i) {
        return (i & 0xffff0000) >>> 16;
    }

    /**
     * Only the low 8 bits are kept: 0x00050003 splits into group 5 and sub-index 3, and bits 8 to
     * 15 are read by neither helper.
     */
    public final int getSubIndex(int i) {
        return i & 0xff;
    }

    /**
     * Any failure, such as the group's resource not being loaded, gives 0.
     */
    public final int getFrameCount(TileData tileData) {
        int i = 0;
        try {
            FrameSet frameSet;
            int packed = lookupIndex(tileData);
            int j = getGroupIndex(packed);
            int k = getSubIndex(packed);
            frameSet = (FrameSet) getResource(j);
            i = frameSet.getFrameCount(k);
        } catch (Exception ignored) {
            GameCanvasScreen.getGame();
        }
        return i;
    }

    public final int getFrameInfo(int spriteId, int animId, int frame, int type) {
        int result = 0;
        FrameSet frameSet = (FrameSet) getResource(spriteId);
        try {
            // Errors in the lookup, including a null FrameSet, are logged and give 0; the cast
            // above runs outside the try.
            result = frameSet.getFrameValueAt(animId, frame, type);
        } catch (Exception exception) {
            System.out.println("getFrameInfo error: sprite:" + spriteId + " motion:" + animId + " frameID:" + frame);
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * A sprite not yet requested is loaded at once, blocking, through a full startLoading
     * pass.
     */
    public final void drawSprite(Graphics graphics, int spriteId, int animId, int frame, int x, int y) {
        FrameSet frameSet;
        // request also adds to staticCount or dynamicCount. In sequential mode startLoading only
        // opens the first package, so the sprite is read when loadNext reaches it.
        if (!requested[spriteId]) {
            request(spriteId);
            startLoading();
        }
        frameSet = (FrameSet) getResource(spriteId);
        frameSet.drawFrame(graphics, animId, frame, x, y);
    }

    public final void drawRecord(Graphics graphics, int frame, int x, int y, TileData tileData) {
        sequenceTable.draw(graphics, frame, x, y, tileData.getLength(), tileData);
    }

    /**
     * The length runs to the next offset, or for the last index to totalSize, and includes the
     * type byte: offsets {0, 40, 90} with totalSize 150 give 40, 50 and 60.
     */
    private int getResourceLength(int i) {
        int j = 0;
        if (i < resCount - 1) {
            j = resOffsets[i + 1] - resOffsets[i];
        } else {
            j = totalSize - resOffsets[i];
        }
        return j;
    }

    /**
     * Keeps a running end of the packages and returns the first package that ends past the offset:
     * sizes {100, 50} map 99 to 0 and 100 to 1, and an offset at or beyond totalSize gives 0.
     */
    private int findPackageIndex(int i) {
        int j = 0;
        int k = 0;
        for (int l = 0; l < packageCount; l++) {
            j += packageSizes[l];
            if (i < j) {
                k = l;
                break;
            }
        }

        return k;
    }

    /**
     * The sum of the sizes before package i: sizes {100, 50} give 100 for i = 1.
     */
    private int getPackageStart(int i) {
        int j = 0;
        for (int k = 0; k < i; k++) {
            j += packageSizes[k];
        }

        return j;
    }

    private SequenceTable sequenceTable;
    private byte descriptorBytes[];
    private int packageCount;
    private int packageSizes[];
    private int totalSize;
    private int resCount;
    private int resOffsets[];
    /**
     * Indexed like the descriptor offsets; an entry stays null until that index is loaded.
     */
    public Loader resources[];
    /**
     * Indexed by a resource's leading type byte.
     */
    public Loader loaders[];
    public int timeSliceMs;
    public boolean loading;
    public int staticCount;
    public int dynamicCount;
    public int loadedCount;
    /**
     * Set before loading starts; chooses between one blocking pass and loadNext slices.
     */
    public boolean isSequential;
    private int resumeIndex;
    private boolean requested[];
    public boolean cacheEnabled;
    /**
     * Static so TextResource can read it while the load that set it is running.
     */
    public static int textResourceIndex = 0;
    private static ResourceManager instance;
    public TileData tileTable[];
    public long crcTable[];
    private String currentFileName;
    private String currentPrefix = "r";
    public DataInputStream currentStream = null;
    private int currentPackage = 0;
    private int currentPackageStart = 0;

}
