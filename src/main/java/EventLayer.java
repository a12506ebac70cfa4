import java.io.DataInputStream;
import java.io.IOException;

/**
 * Frame set with color tables used to recolor the images it references.
 */
public final class EventLayer extends FrameSet
{
	private int[][] values;
	
	public final Loader load(DataInputStream dis, int len, Loader l)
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
		// Both dimensions are signed bytes, so at most 127 each.
		int count = dis.readByte();
		int count2 = dis.readByte();
		// Row 0 is the source palette; row n is the target palette for variant n.
		this.values = new int[count][count2];
	
		for (int i = 0; i < count; i++)
		{
			for (int j = 0; j < count2; j++)
			{
				this.values[i][j] = dis.readInt();
			}
		}
		
		super.readFrames(dis);		
	}
	
	/**
	 * Every index is bounds-checked before use, so an out-of-range id or sprite does nothing.
	 */
	public final void triggerCell(int id, int sprite, int frame)
	{
		ResourceManager rm = ResourceManager.getInstance();
	
		if (super.frames !=  null)
		{
			if (id < super.frames.length)
			{
				SpriteLayer[] td = super.frames[id].layers;
	
				if (td != null)
				{
					if (sprite < td.length)
					{
						short[] sp = td[sprite].spriteIds;
	
						if (sp != null)
						{
							for (int k = 0; k < sp.length; k++)
							{
								SpriteImage q = (SpriteImage) rm.getResource(sp[k]);
	
								// Only kind 1 sprites can be recolored; loaded SpriteImages use
								// kind 0.
								if (q.kind == 1)
								{
									PngImage png = (PngImage) q;
		
									png.recolor(frame, this.values[0], this.values[frame]);
								}
							}
						}
					}
				}		
			}
		}
	}

	public final void triggerAll(int id)
	{
		ResourceManager rm = ResourceManager.getInstance();

		if (super.frames == null)
		{
			return;
		}
		for (int q = 0; q < super.frames.length; ++q)
		{
             { 
            	 SpriteLayer[] layers = super.frames[q].layers;
             
            	 // A frame with no layers ends the whole pass, so later frames are not recolored.
            	 if(layers == null)
            	 {
            		 return;
            	 }

            	 for(int sprite = 0; sprite < layers.length; ++sprite)
                 {
            		 short[] spriteIds = layers[sprite].spriteIds;

                 	 if (spriteIds != null)
                 	 {
                 		 for (int l = 0; l < spriteIds.length; ++l)
                 		 {
                 			 SpriteImage image = (SpriteImage) rm.getResource(spriteIds[l]);
	
                 			 if (image.kind == 1)
                 			 {
                 				 PngImage png = (PngImage) image;

                 				 png.recolor(id, this.values[0], this.values[id]);
                 			 }
                 		 }
                 	}
                 }
             }
		}
	}
}
