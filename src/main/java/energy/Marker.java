/*
 * Holds a named marker at a tile position and layer, with public settings and a private table of
 * integer values stored as decimal strings; toString returns the name.
 */
package energy;

import java.util.Hashtable;

public final class Marker {

	public String name = "";
	public int tileX = 0;
	public int tileY = 0;
	public int layer = 0;
	public int weight = 0;
	private Hashtable values = new Hashtable(6); 	
	public int speed = 500;
	public boolean enabled = false;
	public String text;
		
	public Marker() {
	}
		
	public final void setValue(String key, int value) {
		values.put(key, value + "");
	}
	
	public final void hasValue(String key) {
		values.containsKey(key);
	}
	
	public final String toString() {
		return name;
	}
}
