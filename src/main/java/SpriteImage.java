/*
 * Wraps an Image and draws it at a top-left point, with an optional transform. load builds a new
 * instance from one of two sources, chosen by the static useResourceNames: a PNG named after a
 * short id, or the raw image bytes in the stream. It always sets kind to 0; EventLayer treats kind
 * 1 as PngImage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage implements Component
{
    public Image image;
    public byte kind;
    
    /**
     * Applies to every later load call.
     */
    public static boolean useResourceNames;
    
    public final void draw(Graphics g, int x, int y, int transform)
    {
        if (transform > 0)
        {
            // drawRegion is used only when a nonzero transform is asked for.
            g.drawRegion(this.image, 0, 0, getWidth(), getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // A transform of 0 or below takes the plain drawImage path.
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public final int getHeight()
    {
        return this.image.getHeight();
    }
    
    public final int getWidth()
    {
        return this.image.getWidth();
    }
    
    public Loader load(DataInputStream dis, int size, Loader previous)
    {
    	SpriteImage spriteImage = new SpriteImage();
    	
    	try
        {
    		if (useResourceNames)
    		{
    			short id = dis.readShort();
    			// Id 12 loads "/12.png".
    			spriteImage.image = Image.createImage("/" + id + ".png");
                spriteImage.kind = 0;
    		}
    		else
    		{
    			// size is the full byte length of the entry, read as one encoded image.
    			byte bytes[] = new byte[size];
    			dis.readFully(bytes);    			
    			spriteImage.image = Image.createImage(bytes, 0, bytes.length);
                spriteImage.kind = 0;
    		}	
        }
        catch (IOException ex)
        {
			// Unreadable data returns null rather than an empty sprite.
			ex.printStackTrace();
			return null;
		}
            	
    	return spriteImage;
    }
}
