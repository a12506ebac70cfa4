/**
 * Tile with indexed integer values that Stage fills after copying an entry.
 */
public interface TileData
{
    int getValue(int index);
    
    void setValue(int index, int value);
    
    int getLength();
    
    TileData copy(); 
    
    int getCount();
}
