/*
 * Renders an isometric map from layer 0 of a TileMap plus the sprites standing on it, loading tile
 * images through the shared static imageCache. Sprites are indexed by label and by a
 * "tileX_tileY_layer" key. When dirty or unbuffered, paint renders all visible tiles into an
 * off-screen buffer. On later calls it blits that buffer and repaints only a clipped box around
 * each visible sprite through drawNeighbors and drawEntry. setTileSize, the visible counts and
 * loadTiles must be set before painting, because render reads them.
 */
package energy;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
	/** Static image hashtable */
	public static Hashtable imageCache = new Hashtable();
	/** Tiles */	
	public TileMap tiles;
	/** Tile prefix */
	public String prefix = "";
	/** Tile width */
	public int tileWidth;
	/** Tile height */
	public int tileHeight;
	/** Number of tiles on display */
	public int visibleCols;
	/** Number of tiles on display */
	public int visibleRows;
	/** Rendering x index of map display */
	public int viewX = 0;
	/** Rendering y index of map display */
	public int viewY = 0;
	/** Hashtable of sprites by name */
	public Hashtable entriesByName = new Hashtable(5);
	/** Hashtable of sprites by tileX, tileY, layer */
	public Hashtable entriesByPos = new Hashtable(6);
	/** Hashtable of markers by name */
	public Hashtable markersByName = new Hashtable(10);
	/** Hashtable of markers by tileX, tileY, layer */
	private Hashtable markersByPos = new Hashtable(10);
	boolean drawing = false;
	public Image buffer = null;
	/**
	 * While true, the next paint re-renders every tile into buffer and then clears this flag.
	 */
	public boolean dirty = true;
	private int clipW;
	private int clipH;
	public Canvas canvas = null;
	/**
	 * -9999 means not yet computed; the first paint sets it to -(tileHeight * visibleCols), so
	 * tileHeight 8 and 10 columns give -80, lifting the map origin.
	 */
	private short scrollOffset = -9999;
	public int spacing = 26;

	public MapView(Canvas canvas, String prefix) {
		this.canvas = canvas;
		this.prefix = prefix;
	}
	
	public final void loadTiles(String tilePrefix, int layers) {
		tiles = new TileMap(tilePrefix, layers);
	}

	/**
	 * The tile code comes from layer 0 in row-major order and its decimal text is appended to
	 * prefix, so code 49 loads prefix + "49"; an out-of-range index throws, is swallowed, and
	 * nothing is drawn.
	 */
	private void drawTile(int tileX, int tileY,
			int pixelX, int pixelY, Graphics g) {
		Image tile = null;
		
		try {		
			String tileLabel = "" + tiles.layers[0][tileY * tiles.getWidth() 
			                                        + tileX];
			tile = ImageLoader.loadImage(prefix + tileLabel, imageCache);
		} 
		catch (Exception ex) {};

		if (tile!=null) {
			g.drawImage(tile, pixelX - (tile.getWidth() / 2),
			pixelY - tile.getHeight() + tileHeight * 2, 
			Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawEntry(int tileX, int tileY, int pixelX, int pixelY, Graphics g) {
		if (entriesByPos.containsKey(tileX + "_" + tileY + "_0")) {
			AnimatedSprite entry = (AnimatedSprite) entriesByPos.get(tileX + "_" + tileY
					+ "_0");
			
			int posX = pixelX + (-entry.getImage().getWidth() / 2);
			int pixOffX = 0;
			int pixOffY = 0;
			
			// A name containing SW, NW, SE or NE steps frameDelay 16 to 2 to 1 to 0 over
			// successive draws, shifting the sprite toward its previous tile: 11 pixels, then 8,
			// then none, ending its step once the delay reaches 0.
			if (entry.getCurrentName().indexOf("SW")>0) {				
				if (entry.frameDelay>2) {
					entry.frameDelay = 2;	
					pixOffX = 11;
					pixOffY= -5;
				}
				else if (entry.frameDelay>1){					
					entry.frameDelay = 1;
					pixOffX = 8;
					pixOffY= -4;
				}
				else if (entry.frameDelay>0){					
					entry.frameDelay = 0;
					entry.moving = false;
					
				}
			} else if (entry.getCurrentName().indexOf("NW")>0) {
				if (entry.frameDelay>2) {
					entry.frameDelay = 2;	
					pixOffX = 11;
					pixOffY= 5;
				}
				else if (entry.frameDelay>1){					
					entry.frameDelay = 1;
					pixOffX = 8;
					pixOffY= 4;
				}
				else if (entry.frameDelay>0){					
					entry.frameDelay = 0;
					entry.moving = false;
					
				}
			} else if (entry.getCurrentName().indexOf("SE")>0) {	
				if (entry.frameDelay>2) {
					entry.frameDelay = 2;	
					pixOffX = -11;
					pixOffY= -5;
				}
				else if (entry.frameDelay>1){					
					entry.frameDelay = 1;
					pixOffX = -8;
					pixOffY= -4;
				}
				else if (entry.frameDelay>0){					
					entry.frameDelay = 0;
					entry.moving = false;
					
				}
			} else if (entry.getCurrentName().indexOf("NE")>0) {
				if (entry.frameDelay>2) {
					entry.frameDelay = 2;	
					pixOffX = -11;
					pixOffY= 5;
				}
				else if (entry.frameDelay>1){					
					entry.frameDelay = 1;
					pixOffX = -8;
					pixOffY= 4;
				}
				else if (entry.frameDelay>0){					
					entry.frameDelay = 0;
					entry.moving = false;
					
				}
			} 
			
			entry.draw(posX + pixOffX, pixelY + pixOffY, g);
			// screenX and screenY record the sprite's center, which paint later uses to place its
			// clip box.
			entry.screenX = posX + pixOffX + entry.getImage().getWidth() / 2;
			entry.screenY = pixelY + pixOffY - entry.getImage().getHeight() / 2
			+ entry.offsetY;
		}
	}

	/**
	 * Clear static image hashtable.
	 */
	public static final void clearImages() {
		MapView.imageCache.clear();
	}


	
	public final void paint(int originX, int originY, Graphics g) {
		if (scrollOffset==-9999){
			scrollOffset = (short) (-(2 * tileHeight * visibleCols) / 2);
		}

		if (!dirty && buffer != null) {
			
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			Enumeration entries = entriesByName.elements();
			while (entries.hasMoreElements()) {
				AnimatedSprite curEntry = (AnimatedSprite) entries.nextElement();
				if (curEntry.tileX >= viewX
						&& curEntry.tileY >= viewY
						&& curEntry.tileX < viewX + visibleCols
						&& curEntry.tileY < viewY + visibleRows) {
					clipW = g.getClipWidth();
					clipH = canvas.getHeight();

					// The box is the frame size plus 13 each way, so a 20x30 frame gives a 33x43
					// box centered on screenX, screenY.
					int wid = curEntry.getImage().getWidth() + 13;
					int hei = curEntry.getImage().getHeight() + 13;

					g.setClip(curEntry.screenX - wid / 2, curEntry.screenY - hei
							/ 2, wid, hei);
					
					drawNeighbors(curEntry, originX, originY + scrollOffset, g);
					
					g.setClip(0, 0, clipW, clipH);
				}
			}
		}
		else {
			if (buffer==null){
				// The buffer is created once, with the clip width and the canvas height less a
				// fifth, so a height of 320 becomes 256.
				buffer = Image.createImage(g.getClipWidth(),
						canvas.getHeight()-canvas.getHeight()/5);
			}		
			// With drawEntries false the buffer holds only tiles, and sprites appear on the next
			// paint through the clipped path.
			render(originX, originY + scrollOffset, buffer.getGraphics(), false);
			g.drawImage(buffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			dirty = false;
		}
	}

	public final void render(int originX, int originY, Graphics g, boolean drawEntries) {
		g.setColor(0);
		g.fillRect(0,0,g.getClipWidth(), canvas.getHeight());
		int pixelX = 0, pixelY = 0;

		drawing = false;
		for (int i = 0; i < visibleRows; i++) {
			// Each row starts tileWidth / 2 left and tileHeight down from the previous one, and
			// each column step moves tileWidth / 2 right and tileHeight down; with 32x8 tiles,
			// cell (1,0) lands at origin +16,+8 and cell (0,1) at -16,+8.
			pixelY = originY + (tileHeight * i);
			pixelX = originX - (tileWidth / 2 * i);

			for (int j = 0; j < visibleRows; j++) {
				if (isOnScreen(pixelX - tileWidth / 2, pixelY, g)) {
					// Don't try to access outside of array.
					if ((j + viewX) < tiles.getWidth() 
							&& (i + viewY) < tiles.getHeight() &&
							(j + viewX)>=0 && (i + viewY)>=0) {
							if (drawEntries) {
								drawEntry(j + viewX,
										i + viewY, pixelX, pixelY, g);
							}
							else {
								drawTile(j + viewX,
										i + viewY, pixelX, pixelY, g);
							}
					}
				}
				pixelX += tileWidth / 2;
				pixelY += tileHeight;
			}
		}
		drawing = true;
	}

	/**
	 * Repaints inside the clip set by paint the cells 0 to 4 tiles ahead of the sprite in x and y
	 * whose code lies outside 48 to 57, that hold a layer 0 sprite, or that are the sprite's own
	 * cell; the walk follows render's order, so later rows overdraw earlier ones.
	 */
	private void drawNeighbors(AnimatedSprite entry, int originX, int originY, Graphics g) {
		int tileX = 0;
		int tileY = 0;
	
		int pixelX = 0;
		int pixelY = 0; 
		
		for (int i = 0; i < visibleRows; i++) {
			pixelY = originY + (tileHeight * i);
			pixelX = originX - (tileWidth / 2 * i);

			for (int j = 0; j < visibleRows; j++) {
				tileX = j + viewX;
				tileY = i + viewY;
				
				if (	(tileX - entry.tileX)<=4 && 
						(tileX - entry.tileX)>=0 &&
						(tileY - entry.tileY)<=4 &&
						(tileY - entry.tileY)>=0 &&
						(tiles.getTile(0,tileX, tileY)>57 || 
						tiles.getTile(0,tileX, tileY)<48 ||
						(tileX==entry.tileX && tileY==entry.tileY) || // the entry's own tile
						entriesByPos.containsKey(tileX + "_" + tileY + "_0")) &&
						(j + viewX) < tiles.getWidth() 
						&& (i + viewY) < tiles.getHeight() &&
						inRect(pixelX - tileWidth / 2, pixelY,
								-17, -17, clipW + 17, clipH
										+ tileHeight)) {
					// The sprite's own ground stays as buffered, and every other cell gets its
					// tile first so that any sprite on it is drawn over it.
					if (!(tileX==entry.tileX && tileY==entry.tileY)) {
						drawTile(j + viewX,i + viewY, pixelX, pixelY, g);
					}
					
					drawEntry(j + viewX,i + viewY,
							 pixelX, pixelY, g);
				}

				pixelX += tileWidth / 2;
				pixelY += tileHeight;
			}
		}
		drawing = true;
	}

	public final String getLabel(int tileX, int tileY, int layer) {
		String ans = null;
		if (entriesByPos.containsKey(tileX + "_" + tileY + "_" + layer)) {
			ans = entriesByPos.get(tileX + "_" + tileY + "_" + layer).toString();
		} 
		return ans;
	}
	
	/**
	 * Rekeys a sprite in entriesByPos only, leaving tileX, tileY and entriesByName unchanged; it
	 * returns false when no sprite was filed at the source key, or when force is false and the
	 * target is taken, and with force true any occupant at the target is replaced.
	 */
	public final boolean moveEntry(AnimatedSprite entry, int fromX, int fromY, 
			int fromL, int toX, int toY, int toL,
			boolean force) {
		// A delay of 16 starts the step animation that drawEntry plays down to 0, and moving stays
		// true until then.
		entry.frameDelay = 2 * 8;
		entry.moving = true;
		
		Object removed = entriesByPos.remove(fromX + "_" + fromY + "_" + fromL);
		if (removed != null) {
			if (!force) {
				if (!entriesByPos.containsKey(toX + "_" + toY + "_" + toL)) {
					entriesByPos.put(toX + "_" + toY + "_" + toL, entry);
					return true;
				} else
					return false;
			} else {
				entriesByPos.put(toX + "_" + toY + "_" + toL, removed);
				entriesByPos.remove(fromX + "_" + fromY + "_" + fromL);
				return true;
			}
		}
		return false;
	}

	/**
	 * Shifts the point 16 right and 8 down, then tests it against open bounds whose right and
	 * bottom edges are widened by 5.
	 */
	private boolean inRect(int pixelX, int pixelY, int x, int y, int x2, int y2) {
		pixelX += 16;
		pixelY += 8;

		if (pixelX > x && pixelY > y && pixelX < (x2 + 5)
				&& pixelY < (y2 + 5)) {
			return true;
		} else {
			return false;
		}
	}

		/**
		 * Uses the same shift as inRect and tests against the clip width widened by 17 on each
		 * side and the canvas height plus one tileHeight, so edge tiles that are partly visible
		 * still draw.
		 */
		private boolean isOnScreen(int pixelX, int pixelY, Graphics g) {
		pixelX += 16;
		pixelY += 8;
		
		if (pixelX > -17 && pixelY > 0
				&& pixelX < (g.getClipWidth() + 17)
				&& pixelY < (canvas.getHeight() + tileHeight)) {
			return true;
		} else {
			return false;
		}
	}

	public final void addEntry(AnimatedSprite entry) {
		// Every sprite is filed under layer 0 whatever its layer field, and a repeated position or
		// label replaces the earlier sprite in that table.
		entriesByPos.put(entry.tileX + "_" + entry.tileY + "_0", entry);
		entriesByName.put(entry.label, entry);
	}

	public final void addMarker(Marker marker) {
   		markersByPos.put(marker.tileX + "_" + marker.tileY + "_" + marker.layer, marker);
		markersByName.put(marker.name, marker);
	}

	public final void removeEntry(AnimatedSprite entry) {
		entriesByPos.remove(entry.tileX + "_" + entry.tileY + "_" + entry.layer);
		entriesByName.remove(entry.label);
	}

	public final void setTileSize(int tileW, int tileH) {
		tileWidth = tileW;
		tileHeight = tileH;
	}
}
