/*
 * Reads a group of sprites from a stream, each an image id plus packed x and y words, then
 * measures their bounding box or draws them. load requests every image from ResourceManager, and
 * getBound and paint fetch them back as SpriteImage.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
	
	public short[] spriteIds;
	private short[] xs;
	private short[] ys;
	
	public final void load(InputStream is) throws IOException {
		short count;
		ResourceManager resMgr = ResourceManager.getInstance();
		
		// A count of zero or less allocates nothing and reads no entries.
		if ((count = ByteUtils.readStreamShort(is)) > 0) {
			spriteIds = new short[count];
			xs = new short[count];
			ys = new short[count];
		}
		
		for (int i = 0; i < count; i++) {
			spriteIds[i] = ByteUtils.readStreamShort(is);
			xs[i] = ByteUtils.readStreamShort(is);
			ys[i] = ByteUtils.readStreamShort(is);
			resMgr.request(spriteIds[i]);
		}
	}
	
	// bound: 0 = left, 1 = top, 2 = width, 3 = height
	public final int getBound(int bound) {
		if (spriteIds == null || spriteIds.length == 0)
			return 0;
		
		ResourceManager resMgr = ResourceManager.getInstance();
		
		int b = -1;
		
		switch (bound) {
			case 0:
				b = toCoord(xs[0]);
				for (int j = 1; j < xs.length; ++j)
					if (toCoord(xs[j]) < b)
						b = toCoord(xs[j]);
				break;
			case 1:
				b = toCoord(ys[0]);
				for (int j = 1; j < ys.length; ++j)
					if (toCoord(ys[j]) < b)
						b = toCoord(ys[j]);
				break;
			case 2:
				b = 0;
				int c;				
				// The k == 0 test takes the first right edge even when it is negative; sprites at
				// x 10 width 20 and x 40 width 5 give max(30, 45) - 10 = 35.
				for (int k = 0; k < spriteIds.length; ++k) {
					c = toCoord(xs[k]) + ((SpriteImage) resMgr.getResource(spriteIds[k])).getWidth(); 
					if (k == 0 || c > b)
						b = c;
				}
				b -= getBound(0);
				break;
			case 3:
				b = 0;
				int d;				
				for (int k = 0; k < spriteIds.length; ++k) {
					d = toCoord(ys[k]) + ((SpriteImage) resMgr.getResource(spriteIds[k])).getHeight(); 
					if (k == 0 || d > b)
						b = d;
				}
				b -= getBound(1);
				break;
		}
		
		return b;
	}
	
	public final void paint(Graphics g, int sx, int sy) {
		if (spriteIds == null || spriteIds.length == 0)
			return;
		
		ResourceManager resMgr = ResourceManager.getInstance();
		
		for (int i = 0; i < spriteIds.length; i++) {
			// transform flags are packed into the top bits of the coordinates
			byte transform = (byte) (((xs[i] & 0x6000) >>> 11) | ((ys[i] & 0x6000) >>> 13));
			short fixedX = toCoord(xs[i]);
			short fixedY = toCoord(ys[i]);
			
			((SpriteImage) resMgr.getResource(spriteIds[i])).draw(g, sx + fixedX, sy + fixedY, transform);
		}
	}
	
	/**
	 * Bits 13-14 hold transform flags; positive words keep bits 0-12, while negative ones set bits
	 * 13-14 to sign-extend, so 0x8005 gives -8187.
	 */
	private short toCoord(short b) {
		return (short) (b < 0 ? (b | 0x6000) : (b & 0x1fff));
	}
}
