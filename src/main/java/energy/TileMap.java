/*
 * Loads a grid of integer tile codes per layer from resources named prefix plus layer number, one
 * byte per tile. countSize measures layer 0 to fix width and height. Every layer array is then
 * allocated at width * height and filled in row-major order by loadLayer. getTile and setTile
 * clamp the layer index into range, so -2 reads layer 0 and an index past the last reads the last
 * layer.
 */
package energy;

import java.io.InputStream;

public final class TileMap {
	public int[][] layers;
	private int width;
	private int height;
	public int layerCount;
	/**
	 * Code written to every cell of a layer that cannot be read.
	 */
	public short fillTile = 48;
		

	public TileMap(String filePrefix, int layerCount) {
		int[] dim = countSize(filePrefix + "0");
		width = dim[0];
		height = dim[1];
		this.layerCount = layerCount;
		layers = new int[layerCount][width * height];
		
		for (int i=0; i<layerCount; i++) {
			loadLayer(filePrefix + i, i);
		}		
	}

	public final int getTile(int l, int x, int y) {
		int ans = -1;
		if (l<0) l = 0;
		if (l>=layerCount) l = layerCount - 1;
		// Only the flat index y * width + x is bounds-checked, and -1 is returned when it falls
		// outside the array.
		if (layers[l]!=null && (y * width + x) < width * height
				&& (y * width + x)>=0) {
			ans = layers[l][y * width + x];
		}
		return ans;
	}

	public final void setTile(int l, int x, int y, int tile) {
		if (l<0) l = 0;
		if (l>=layerCount) l = layerCount - 1;
		if (layers[l]!=null && (y * width + x) < width * height
				&& (y * width + x)>=0) {
			layers[l][y * width + x] = tile;
		}
	}
	
	private void loadLayer(String layer, int l) {
		// A missing resource gives a null stream, so read throws and the catch fills the whole
		// layer with fillTile; a file with more tile bytes than width * height ends the same way.
		InputStream in = this.getClass().getResourceAsStream(layer);
		int idx = 0;

		try {
			int c = 0;
			while ((c = in.read()) > -1) {
				if (c != '\n' && c != '\r') {					
					// Each byte other than a line end is one tile, so tile codes are raw character
					// values.
					layers[l][idx] = c;
					idx++;
				}
			}
		} catch (Exception ex) {
			System.out.println("Cannot read layer " + l + ":" + ex);
			for (int i = 0; i < (width * height); i++) {
				layers[l][i] = fillTile;
			}
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

    public final String toString() {
    	String ans = "(";
    
    	for (int l=0; l<layerCount; l++) {
	    	for (int i = 0; i < (width * height); i++) {
	    		if (i % width == 0) ans += "\n";
	    		ans += layers[l][i] + " ";
	    	}
	    	ans = ans + "-----\n";
    	}
    	ans = ans + ")";  	
    	return ans;
    }

    public final int getWidth(){
    	return width;
    }
    
    public final int getHeight(){
    	return height;
    }
    
    /**
     * Width is the tile byte count divided by the line count; carriage returns and a trailing
     * newline are not counted.
     */
    private int[] countSize(String resource) {
    	int length = 0;
    	int lines = 0;
    	int items = 0;
    	int last = 0;
    	InputStream inStream = this.getClass().getResourceAsStream(resource);
    	
    	try {
	    	int c = 0;
	    	while ((c = inStream.read()) > -1) {
	    		if (c == '\n') lines++;
	    		else if (c != '\r') length++;
	    		last = c;
	    	}
    	}
    	catch (Exception ex) {
    		
    	}
    	finally {
    		try {
    			inStream.close();
    		}
    		catch (Exception ex) {
    		}
    	}
    	// A last line with no newline after it is counted here.
    	if (last != '\n') lines++;
    	// For example "ab\ncd" holds 4 tile bytes on 2 lines, giving width 2 and height 2, while
    	// an empty resource gives width 0 and height 1.
    	length = length / lines;
    	
    	int vals[] = {length, lines};
    	return vals;
    }
}
