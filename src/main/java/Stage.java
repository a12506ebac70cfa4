/*
 * Reads a level: an event table id, width, height, a block of raw bytes, and then a tile grid for
 * each layer. Each cell is a copy of a tileTable entry, filled with its values from the stream.
 * After the stage, load reads a count and that many resource ids and requests each one.
 * setTileTable must run before reading, since cells are copied from tileTable.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Stage implements Loader
{
	private short eventTableId;
	
	private byte[] data;
	
	public TileData[][][] tiles;
	
	public final Loader load(DataInputStream dis, int length, Loader previous)
	{
	    Stage stage = null;
	    
		try
		{
			stage = new Stage();
			stage.readStage(dis);
			
			// An unsigned byte count of resource ids follows, each a big-endian short.
			int count = dis.read();
			
			for(int i = 0; i < count; ++i)
			{
				ResourceManager.getInstance().request(ByteUtils.readStreamShort(dis));
			}
			
		}
		catch (IOException ex)
		{
			// The partly read stage is still returned, not null.
			System.out.println("Stage create exception:");
			ex.printStackTrace();	
		}
		
		return stage;
	}
	
	public final void readStage(InputStream is) throws IOException
	{
		ResourceManager rm = ResourceManager.getInstance();
	
		// A negative event table id means no event table is requested.
		this.eventTableId = ByteUtils.readStreamShort(is);
	
		if (this.eventTableId >= 0)
		{
			rm.request(this.eventTableId);
		}
	
		int w = is.read();
		int h = is.read();
		int planes = is.read();
	
		this.data = new byte[planes];
		is.read(this.data);
		
		int layers = is.read();
	
		// Tiles are indexed [layer][x][y], each dimension one unsigned byte.
		this.tiles = new TileData[layers][w][h];
	
		for (int l = 0; l < layers; l++)
		{
			for (int x = 0; x < w; x++)
			{
				for (int y = 0; y < h; y++)
				{
					int id = is.read();
	
					// 0x7F marks an empty cell
					if (id != 0x7F)
					{
						// The byte indexes tileTable; each cell gets the result of copy() on that
						// entry.
						TileData td = rm.tileTable[id].copy();
						this.tiles[l][x][y] = td;
		
						// Each value is a big-endian signed short, widened to int.
						int valueCount = td.getCount();
		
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

	/**
	 * Needs a non-negative eventTableId whose resource is already loaded as an ObjectLoader.
	 */
	public final ShortTables[] getEvents()
	{
		return ((ObjectLoader) ResourceManager.getInstance().getResource(this.eventTableId)).entries;
	}

	public static final void setTileTable(TileData[] data)
	{
		ResourceManager.getInstance().tileTable = data;
	}
}
