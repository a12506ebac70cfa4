/*
 * Loads a frame set that is preceded in the stream by palette tables, and rewrites the colors of
 * the PNG sprites its frames reference. The stream holds a palette count byte, a color count byte,
 * each palette's colors as ints, and then the frame data read by readFrames. Each recolor passes
 * palette 0 as the source colors and the chosen palette as the target, so palette 0 serves as the
 * base set. Only sprites whose kind is 1 are treated as PngImage and recolored.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Frame set with color tables used to recolor the images it references.
 */
public final class EventLayer extends FrameSet
{
	/**
	 * palettes[p][c] is color c of palette p; row 0 is passed as the source colors in every
	 * recolor.
	 */
	private int[][] palettes;
	
	/**
	 * Fills a new instance rather than this one; a read failure returns null.
	 */
	public final Loader load(DataInputStream dis, int len, Loader previous)
	{
		EventLayer eventLayer = null;
		
		try
		{
			eventLayer = new EventLayer();
			eventLayer.readFrom(dis);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	
		return eventLayer;
	}
	
	public final void readFrom(DataInputStream dis) throws IOException
	{
		int paletteCount = dis.readByte();
		int colorCount = dis.readByte();
		this.palettes = new int[paletteCount][colorCount];
	
		for (int i = 0; i < paletteCount; i++)
		{
			for (int j = 0; j < colorCount; j++)
			{
				this.palettes[i][j] = dis.readInt();
			}
		}
		
		// The palettes come before the frames in the stream, so this read must come last.
		super.readFrames(dis);		
	}
	
	/**
	 * Every index is bounds-checked before use, so an out-of-range id or frame does nothing.
	 */
	public final void recolorFrame(int id, int frame, int palette)
	{
		ResourceManager rm = ResourceManager.getInstance();
	
		if (super.animations !=  null)
		{
			if (id < super.animations.length)
			{
				SpriteLayer[] layers = super.animations[id].layers;
	
				if (layers != null)
				{
					if (frame < layers.length)
					{
						short[] spriteIds = layers[frame].spriteIds;
	
						if (spriteIds != null)
						{
							for (int k = 0; k < spriteIds.length; k++)
							{
								SpriteImage image = (SpriteImage) rm.getResource(spriteIds[k]);
	
								// Sprites of any other kind are left unchanged.
								if (image.kind == 1)
								{
									PngImage png = (PngImage) image;
		
									png.recolor(palette, this.palettes[0], this.palettes[palette]);
								}
							}
						}
					}
				}		
			}
		}
	}

	/**
	 * Applies the same recolor as recolorFrame to each animation and frame in turn.
	 */
	public final void recolorAll(int palette)
	{
		ResourceManager rm = ResourceManager.getInstance();

		if (super.animations == null)
		{
			return;
		}
		for (int q = 0; q < super.animations.length; ++q)
		{
             { 
            	 SpriteLayer[] layers = super.animations[q].layers;
             
            	 if(layers == null)
            	 {
            		 return;
            	 }

            	 for(int frame = 0; frame < layers.length; ++frame)
                 {
            		 short[] spriteIds = layers[frame].spriteIds;

                 	 if (spriteIds != null)
                 	 {
                 		 for (int l = 0; l < spriteIds.length; ++l)
                 		 {
                 			 SpriteImage image = (SpriteImage) rm.getResource(spriteIds[l]);
	
                 			 if (image.kind == 1)
                 			 {
                 				 PngImage png = (PngImage) image;

                 				 png.recolor(palette, this.palettes[0], this.palettes[palette]);
                 			 }
                 		 }
                 	}
                 }
             }
		}
	}
}
