/*
 * Loads one level from the resource map.bin and holds its three tile layers, its spawn and trigger
 * tables and its cell graphics, then answers drawing and lookup queries about it. load walks
 * sectioned data: it picks the level record, the tile-set and cell-set records that record names,
 * and only the sprites they need, and it sets the static view sizes. Each frame queueCells pushes
 * visible layer-1 cells into DrawQueue, which calls back drawCell. cellType maps layer-2 values to
 * a few codes, and setCell edits a layer in place.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Level
{  
	private short width;
    
    private short height;
    
    private byte tileW;
    
    private byte tileH;
    
    private short pixelWidth;
    
    private short pixelHeight;
    
    /**
     * Each layer holds width*height bytes in row-major order, indexed y*width + x.
     */
    private byte[] layer0;
    
    private byte[] layer1;
    
    private byte[] layer2;
    
    private byte tileSet;
    
    private short[] spawnIds;
    
    private short[][] spawnPaths;

    private byte[] animData;

    /**
     * Two bytes per entry; setCell takes its entry count as the limit for layer-0 values.
     */
    private byte[] animIndex;
    
    private byte spawnCount;
    
    private byte cellSet;
    
    private short[] triggerIds;
    
    private short[][] triggerPaths;
    
    /**
     * Pairs of bytes, sprite index then frame index, addressed by a part's cell-type index times
     * two.
     */
    private byte[] cellTypes;
    
    /**
     * One array per cell, four bytes per part: cell-type index, flip flag, x offset and y offset.
     */
    private byte[][] cellTypeData;
    
    private byte triggerCount;
    
    /**
     * Number of columns queueCells scans; static, so it reflects whichever level was loaded last.
     */
    private static byte tileScaleX;
    
    private static byte tileScaleY;
    
    /**
     * Indexed by sprite id; load fills only the slots whose bit is set and leaves the others as
     * they were.
     */
    public static Sprite[] sprites;
    
   

    public Level()
    {
    }
    
    //绘制单元格
    public final void drawCell(Graphics graphics, int x, int y, int cell)
    {
        // Example: a cell with 8 data bytes has two parts. Part 1 reads bytes 4 to 7, and a
        // cell-type index of 3 then picks cellTypes[6] as sprite and cellTypes[7] as frame.
        int cellCount = this.cellTypeData[cell].length >> 2;

        for (int i = 0; i < cellCount; i++)
        {
            int idx = i << 2;
            byte cellIndex = this.cellTypeData[cell][idx++];
            byte flipFlag = this.cellTypeData[cell][idx++];
            byte offsetX = this.cellTypeData[cell][idx++];
            byte offsetY = this.cellTypeData[cell][idx];

            idx = cellIndex << 1;

            byte spriteIndex = this.cellTypes[idx++];
            byte frameIndex = this.cellTypes[idx];

            sprites[spriteIndex].drawFrame(graphics, frameIndex, x + offsetX, y + offsetY, 20, flipFlag);
        }
    }
    
    //加载关卡资源
    public static Level load(int levelIndex) 
    {
    	Level level = null;
    	
    	try
    	{
    		// one bit per sprite that this level needs
    		long[] flags = new long[(Game.spriteCount / 64) +  1];
    	
    		// Each section starts with a count byte and count+1 int offsets measured from the end
    		// of that table; a record runs from its offset to the next one, so skipping to the
    		// last offset reaches the next section.
    		DataInputStream stream = Game.openResource("map.bin");
    		int[] offsets0 = new int[stream.readByte() + 1];
    			    		
    		for (int i = 0; i < offsets0.length; i++)
    		{
                offsets0[i] = stream.readInt();
            }
    		// The first section is skipped whole.
    		stream.skip(offsets0[offsets0.length - 1]);
    		
    		int[] offsets1 = new int[stream.readByte() + 1];

            for (int i = 0; i < offsets1.length; i++)
            {
            	offsets1[i] = stream.readInt();
            }
            
            stream.skip(offsets1[levelIndex]);
            
            level = new Level();

            
            //加载地图层
            level.width = stream.readShort();
            level.height = stream.readShort();
            level.tileW = stream.readByte();
            level.tileH = stream.readByte();
            // The product is cast to short, so it wraps past 32767 pixels.
            level.pixelWidth = (short)(level.width * level.tileW);
            level.pixelHeight = (short)(level.height * level.tileH);
        	level.tileSet = stream.readByte();
            level.cellSet = stream.readByte();
            level.layer0 = new byte[level.width * level.height];
            stream.readFully(level.layer0);
            level.layer1 = new byte[level.width * level.height];
            stream.readFully(level.layer1);
            level.layer2 = new byte[level.width * level.height];
            stream.readFully(level.layer2);

            // Assumes the record just read ends exactly at offsets1[levelIndex + 1]; otherwise
            // every later read is misaligned.
            stream.skip(offsets1[offsets1.length - 1] - offsets1[levelIndex + 1]);

            // The mask reads this count as 0 to 255 instead of a signed byte.
            int[] offsets2 = new int[(stream.readByte() & 0xff) + 1];
            
            for (int i = 0; i < offsets2.length; i++)
            {
            	offsets2[i] = stream.readInt();
            }
            
            // The tile-set record is chosen by the tileSet byte of the level record.
            stream.skip(offsets2[level.tileSet]);
           
            
            level.spawnCount = stream.readByte();
            level.spawnIds = new short[level.spawnCount];
            level.spawnPaths = new short[level.spawnCount][];
            
            for (int i = 0; i < level.spawnCount; i++)
            {
            	level.spawnIds[i] = stream.readShort();
            	// Marks the id in the sprite bitset: id 70 sets bit 6 of flags[1].
            	flags[level.spawnIds[i] / 64] |=  1L << (level.spawnIds[i] % 64);
            }
            
            for (int i = 0; i < level.spawnCount; i++)
            {
            	int n = stream.readShort();
                level.spawnPaths[i] = new short[n];

                for (int j = 0; j < n; j++)
                {
                	level.spawnPaths[i][j] = stream.readShort();
                }
            }   

            //加载动画数据
            level.animData = new byte[(stream.readByte() & 0xff) << 1];
            stream.readFully(level.animData);  

            // Both animation arrays hold twice their count byte, read unsigned.
            level.animIndex = new byte[(stream.readByte() & 0xff) << 1];
            stream.readFully(level.animIndex);
            // Leaves the tile-set section at its end, under the same record-length assumption as
            // the level record.
            stream.skip(offsets2[offsets2.length - 1] - offsets2[level.tileSet + 1]);
          
            //加载单元格
            int[] offsets3 = new int[stream.readByte() + 1];

            for (int i = 0; i < offsets3.length; i++)
            {
                offsets3[i] = stream.readInt();
            }
            
            // The cell-set record picked by cellSet holds triggers, cell types and cell part data
            // in that order.
            stream.skip(offsets3[level.cellSet]);

            //加载触发器
            
            level.triggerCount = stream.readByte();
            level.triggerIds = new short[level.triggerCount];
            level.triggerPaths = new short[level.triggerCount][];
            
            for (int i = 0; i < level.triggerCount; i++)
            {
            	level.triggerIds[i] = stream.readShort();
                // Trigger ids go into the same bitset as spawn ids.
                flags[level.triggerIds[i] / 64] |=  1L << (level.triggerIds[i] % 64);
            }
            
            for (int i = 0; i < level.triggerCount; i++)
            {
            	int n = stream.readShort();
            	level.triggerPaths[i] = new short[n];

                for (int j = 0; j < n; j++)
                {
                	level.triggerPaths[i][j] = stream.readShort();
                }
            }
            
            
            // The animation sheets' sprites are needed as well.
            for (int i = 0; i < Game.sprites.length; i++)
            {
                // fillMask runs after every spawn and trigger id is marked and before the sprite
                // table is read, so any bit it adds also decides loading.
                Game.sprites[i].fillMask(flags);
            }

            // These counts are signed bytes, so values above 127 give a negative size and throw,
            // which ends the load with null.
            level.cellTypes = new byte[stream.readByte() << 1];
            stream.readFully(level.cellTypes);

            int m = stream.readByte();
            level.cellTypeData = new byte[m][];
 
            for (int i = 0; i < m; i++)
            {
            	int k = stream.readByte();
                level.cellTypeData[i] = new byte[k << 2];
                stream.readFully(level.cellTypeData[i]);
            }

            stream.skip(offsets3[offsets3.length - 1] - offsets3[level.cellSet + 1]);

            //加载所有精灵
            
            
            int[] offsets4 = new int[Game.spriteCount + 1];

            // The sprite section has one offset per sprite plus an end offset, with no count byte.
            for (int i = 0; i < offsets4.length; i++)
            {
            	offsets4[i] = stream.readInt();
            }
            
            for (int i = 0; i < Game.spriteCount; i++)
            {
                // Unneeded sprites are skipped by record length, so a loaded sprite must consume
                // exactly its own bytes for the next skip to line up.
                if ((flags[i / 64] & 1L << (i % 64)) != 0)
                {
                	 sprites[i] = Sprite.load(stream);
                	 
                	 if (Options.debug)
                     {
                         System.out.print(i + ",");
                     }
                }
                else
                {
                    stream.skip(offsets4[i + 1] - offsets4[i]);
                }
            }           
           
            stream.close();
            
            // Example: a tileW of 24 gives 176/24 = 7, the remainder raises it to 8 and the final
            // increment to 9 columns; a tileW of 16 gives 11, no remainder, then 12.
            tileScaleX = (byte)(176 / level.tileW);
            tileScaleY = (byte)(208 / level.tileH);
            
            if (176 % level.tileW != 0)
            {
            	tileScaleX++;
            }

            if (208 % level.tileH != 0)
            {
                tileScaleY++;
            }

            tileScaleX++;
            tileScaleY++;

        }
        catch (Exception ex)
        {
            // Any read failure or out-of-range index ends the load with null, and the partly built
            // level is dropped.
            ex.printStackTrace();
            return null;
        }        
        
    	return level;
    }
    
    // Queues the layer-1 cells in view for DrawQueue (type 1); a negative cell is empty.
    public final void queueCells()
    {
        // Scans tileScaleY rows and tileScaleX columns from the cell under the camera position,
        // cut off at the map's right and bottom edges.
        int firstX = Camera.getCameraX() / this.tileW;
        int firstY = Camera.getCameraY() / this.tileH;

        for (int y = firstY; y < firstY + tileScaleY && y < this.height; y++)
        {
            for (int x = firstX; x < firstX + tileScaleX && x < this.width; x++)
            {
                byte cell = this.layer1[y * this.width + x];

                if (cell >= 0)
                {
                    // Positions are world pixels of the cell's top-left corner at depth 0;
                    // DrawQueue subtracts the camera when drawing.
                    DrawQueue.add(cell, (byte) 1, (short) (x * this.tileW), (short) (y * this.tileH), (short) 0);
                }
            }
        }
    }

    //设置单元格
    public final short setCell(byte layer, int x, int y, byte value)
    {

        // Layer 0 accepts values below the animIndex entry count and layer 1 values below the
        // number of cells; for layer 2 and any other layer the limit stays 0, so only negative
        // values pass.
        int limit = 0;

        if (layer == 0)
        {
            limit = this.animIndex.length >> 1;
        }
        else if (layer == 1)
        {
            limit = this.cellTypeData.length;
        }

        if (value > limit - 1)
        {
            return -1;
        }

        // x and y are cell coordinates without a range check; the result is this row-major index,
        // or -1 when the value was rejected.
        int cellIndex = y * this.width + x;
        
        switch (layer)
        {
            case 0:
                this.layer0[cellIndex] = value;
                break;
                
            case 1:
                this.layer1[cellIndex] = value;
                break;
                
            case 2:
                this.layer2[cellIndex] = value;
                break;
        }

        return (short)cellIndex;
    }
    
    public final byte cellType(int x, int y) 
    {
        // x and y are pixels; a point outside the map gives 3, the same code as layer-2 values 1
        // and 4 to 7.
        if (x < 0 || y < 0 || x > this.pixelWidth || y > this.pixelHeight)
        {
            return 3;
        }

        // Example: x 40 and y 20 with 16-pixel cells on a 30-wide map give 1*30 + 2 = 32.
        int cellIndex = y / this.tileH * this.width + x / this.tileW;

        if (cellIndex < 0 || cellIndex >= this.layer0.length)
        {
            return 3;
        }

        byte cellValue = this.layer2[cellIndex];

        // 3 maps to 4, 2 to 1, and 1 and 4 to 7 to 3; zero, negatives and values above 7 fall
        // through to 0.
        if (cellValue > 0)
        {
            switch (cellValue)
            {
                case 3:
                    return 4;

                case 2:
                    return 1;

                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    return 3;
            }
        }

        return 0;
    }

    
    public final void clear()
    {
        // Size fields are kept, but drawCell, queueCells, setCell and cellType all read these
        // arrays, so none of them may run after clear.
        this.layer0 = null;
        this.layer1 = null;
        this.layer2 = null;
        this.spawnIds = null;
        this.spawnPaths = null;
        this.animData = null;
        this.animIndex = null;
        this.triggerIds = null;
        this.triggerPaths = null;
        this.cellTypes = null;
        this.cellTypeData = null;
    }
    
    public final int getPixelWidth()
    {
        return this.pixelWidth;
    }
    
    public final int getPixelHeight()
    {
        return this.pixelHeight;
    }

    public final int getTileWidth()
    {
        return this.tileW;
    }
    public final int getTileHeight()
    {
        return this.tileH;
    }
}
