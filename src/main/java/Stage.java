import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Stage implements Loader
{
	private short stageId;
	
	private byte[] data;
	
	public TileData[][][] tiles;
	
	/**
	 * Errors are printed but a partly read stage is still returned, never null once constructed.
	 */
	public final Loader load(DataInputStream dis, int length, Loader caller)
	{
	    Stage stage = null;
	    
		try
		{
			stage = new Stage();
			stage.readStage(dis);
			
			// After the stage body, a count byte lists further resource ids to request.
			int count = dis.read();
			
			for(int i = 0; i < count; ++i)
			{
				ResourceManager.getInstance().request(ByteUtils.readStreamShort(dis));
			}
			
		}
		catch (IOException ex)
		{
			System.out.println("Stage create exception:");
			ex.printStackTrace();	
		}
		
		return stage;
	}
	
	public final void readStage(InputStream is) throws IOException
	{
		ResourceManager rm = ResourceManager.getInstance();
	
		// A negative stage id means no layer resource is requested.
		this.stageId = ByteUtils.readStreamShort(is);
	
		if (this.stageId >= 0)
		{
			rm.request(this.stageId);
		}
	
		int h = is.read();
		int w = is.read();
		int planes = is.read();
	
		// Plane bytes are read but only kept; a short read leaves trailing zeros.
		this.data = new byte[planes];
		is.read(this.data);
		
		int layers = is.read();
	
		// Tiles are indexed [layer][row][column], each dimension one unsigned byte.
		this.tiles = new TileData[layers][h][w];
	
		for (int l = 0; l < layers; l++)
		{
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					int id = is.read();
	
					// 0x7F marks an empty cell
					if (id != 0x7F)
					{
						// Each tile copies its record template, so per-cell values never change
						// the shared table; setTileTable must run first.
						TileData td = rm.records[id].copy();
						this.tiles[l][y][x] = td;
		
						int valueCount = td.getCount();
		
						// The record decides how many 16-bit values follow this cell in the
						// stream.
						for (int q = 0; q < valueCount; q++)
						{
							int value = ByteUtils.readStreamShort(is);
							td.setValue(q, value);
						}
					}
				}
			}
		}
	}

	public final ShortTables[] getLayers()
	{
		ObjectLoader ol = (ObjectLoader) ResourceManager.getInstance().getResource(this.stageId);
	
		return ol.entries;
	}

	public static final void setTileTable(TileData[] data)
	{
		ResourceManager rs = ResourceManager.getInstance();
	
		rs.records = data;
	}
}
