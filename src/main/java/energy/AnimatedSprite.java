/*
 * Draws one animated sprite whose frames are PNG images named by a base name plus a frame number,
 * with frame 0 using the bare name. setFrameCount registers a base name with its highest frame
 * index, and setCurrent switches only to a registered name. draw or getImage then fetch the
 * current frame through ImageLoader, using this sprite's own cache. draw advances the frame once
 * frameDelay milliseconds have passed since the last advance.
 */
package energy;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Sprite
 */

public final class AnimatedSprite {
	
	public boolean moving = false;
	public String label = "";
	public int tileX = 0;
	public int tileY = 0;
	public int layer = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	
	private int frameIndex = 0;
	/**
	 * Maps each base name to its highest frame index, stored as a decimal string and parsed on
	 * every read.
	 */
	private Hashtable frameCounts = new Hashtable(6);
	private String currentName = null;
	/**
	 * Milliseconds between frames; while it is 0, draw keeps resetting to frame 0.
	 */
	public int frameDelay = 500;
	private Hashtable imageCache = new Hashtable();
	public int stepsLeft = 0;
	private long lastFrameTime = System.currentTimeMillis();
	private long now = 0;
	public int screenX = 0;
	public int screenY = 0;
	public int facing = 0;
	
	public final void draw(int x, int y, Graphics gc) {
		now = System.currentTimeMillis();
		if (currentName!=null && 
				frameCounts.containsKey(currentName)) {			
			String id = "";
			// With a count of 2 the frames are name, name1 and name2, so an index of 3 falls back
			// to 0.
			if (frameIndex>Integer.parseInt(frameCounts.get(currentName).toString()) || frameDelay==0) {
				frameIndex = 0;
			}
			if (frameIndex>0) id = frameIndex + "";

			Image img = ImageLoader.loadImage(currentName + id, imageCache);

			// The image bottom sits at y, so y acts as the sprite's baseline.
			gc.drawImage(img, x + offsetX, y - img.getHeight() + offsetY,
					Graphics.TOP | Graphics.LEFT);
			long elapsed = (now - lastFrameTime);
				
			if (elapsed >= frameDelay){
				advanceFrame();
				lastFrameTime = System.currentTimeMillis();
			}
		}
	}
	
	public final void setFrameCount(String name, int count) {
		frameCounts.put(name, count + "");
	}
	
	public final String getCurrentName() {
		return currentName;
	}
	
	public final Image getImage() {
		Image ans = null;
		if (currentName!=null && 
				frameCounts.containsKey(currentName)) {			
			String id = "";
			if (frameIndex>Integer.parseInt(frameCounts.get(currentName).toString())) {
				frameIndex = 0;
			}
			if (frameIndex>0) id = frameIndex + "";
			ans = ImageLoader.loadImage(currentName + id, imageCache);
		}
		return ans;
	}	
	
	public final void setCurrent(String name) {
		if (frameCounts.containsKey(name)) {
			currentName = name;
		}
	}
		
	private void advanceFrame() {
		if (frameCounts.containsKey(currentName)){
			int max = Integer.parseInt(frameCounts.get(currentName).toString());
			frameIndex++;
			
			if (frameIndex > max) {
				frameIndex = 0;
			}
		}
		else {
			frameIndex = 0;
		}
	}
	
	public final String toString() {
		return label;
	}
}
