/*
 * Loads the resource "/" + name + ".png" as an Image and memoizes it in the caller's Hashtable,
 * which is emptied once it holds more than 30 entries; a failed load prints the error and returns
 * null.
 */
package energy;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Static image loader.
 */
public final class ImageLoader {
	public static final Image loadImage(String name, Hashtable cache) {
		Image ans = null;		
		if (cache.size()>30) {
			cache.clear();
		}
		if (cache.containsKey(name)) {
			ans = (Image) cache.get(name);
		}
		else {
			try {
				ans = Image.createImage("/" + name + ".png");
				cache.put(name, ans);
				if (ans!=null) {
					ans = (Image) cache.get(name);
				}
				else {
					System.gc();
					cache.put(name, Image.createImage("/" + name + ".png"));
					ans = (Image) cache.get(name);
				}
			} catch (Exception ex) {
				System.out.println("loadImage Error can't load " + name 
						+ ":" + ex);
				ans = null;
			}
		} 
		return ans;
	}
}
