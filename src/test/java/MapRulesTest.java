/*
 * Tests the map engine on its own, using the tiles of /map0. It covers how TileMap reads the
 * file's bytes into a grid and what reads and writes outside it do, which tiles
 * GameScreen.canEnter treats as open, and how MapView.moveEntry moves a sprite between tiles.
 * JUnit builds a new instance for each test method, so setTile changes stay within one test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import energy.AnimatedSprite;
import energy.MapView;
import energy.TileMap;

import org.junit.Test;

/** The map engine on level 0's map, without the host. */
public class MapRulesTest {
    /**
     * Built with a null first argument; the tests use its tiles and entries directly.
     */
    MapView map = new MapView(null, "base");

    public MapRulesTest() {
        map.loadTiles("/map0", 1);
    }

    AnimatedSprite sprite(String label, int x, int y) {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.label = label;
        sprite.tileX = x;
        sprite.tileY = y;
        map.addEntry(sprite);
        return sprite;
    }

    /**
     * Calls canEnter with 4,4 as the first two arguments and the given tile.
     */
    boolean open(int x, int y) {
        return GameScreen.canEnter(4, 4, x, y, map);
    }

    @Test
    public void theTilesAreTheMapFilesBytesInRows() {
        TileMap tiles = map.tiles;
        assertEquals(10, tiles.getWidth());
        assertEquals(10, tiles.getHeight());
        assertEquals('#', tiles.getTile(0, 0, 0));
        assertEquals('h', tiles.getTile(0, 4, 0));
        assertEquals('p', tiles.getTile(0, 2, 0));
        assertEquals('1', tiles.getTile(0, 4, 4));
        assertEquals('0', tiles.getTile(0, 9, 9));
        // Reads outside the grid, on any side, give -1.
        assertEquals(-1, tiles.getTile(0, 0, 10));
        assertEquals(-1, tiles.getTile(0, -1, 0));
        tiles.setTile(0, 4, 0, 112);
        assertEquals(112, tiles.getTile(0, 4, 0));
        // The first argument is the layer; layer 3 lies past the only layer, 0, so the write lands
        // on the same cell.
        tiles.setTile(3, 4, 0, 104);
        assertEquals("a layer past the last is the last", 104, tiles.getTile(0, 4, 0));
        // A write outside the grid is ignored.
        tiles.setTile(0, 0, 10, 49);
        assertEquals(-1, tiles.getTile(0, 0, 10));

        // A 2x2 file with carriage-return line ends: neither the CRs nor the final newline count
        // as tiles.
        TileMap crlf = new TileMap("/crlf", 1);
        assertEquals("carriage returns and the last newline are no tiles", 2, crlf.getWidth());
        assertEquals(2, crlf.getHeight());
        assertEquals('4', crlf.getTile(0, 1, 1));
    }

    @Test
    public void onlyFreeTilesOfTheCodes49To63AreOpen() {
        assertTrue(open(4, 4));
        assertFalse("a wall", open(0, 4));
        assertFalse("a flat block", open(9, 4));
        assertFalse("a device", open(4, 0));
        // 63 is the highest open code and 64 is closed.
        map.tiles.setTile(0, 5, 5, 63);
        assertTrue(open(5, 5));
        map.tiles.setTile(0, 5, 5, 64);
        assertFalse(open(5, 5));
        assertFalse(open(-1, 4));
        assertFalse(open(10, 4));
        assertFalse(open(4, -1));
        assertFalse(open(4, 10));
        // An entry on a tile closes it even though the tile's code is open.
        sprite("enemy", 3, 3);
        assertFalse("an occupied tile", open(3, 3));
    }

    @Test
    public void moveEntryTakesAFreeTileRefusesAnOccupiedOneAndForcesOver() {
        AnimatedSprite player = sprite("player", 1, 1);
        AnimatedSprite enemy = sprite("enemy", 2, 2);
        // The arguments are the sprite, its from x, y and layer, its to x, y and layer, and a
        // force flag; a normal move sets moving and a frameDelay of 16.
        assertTrue(map.moveEntry(player, 1, 1, 0, 1, 2, 0, false));
        assertEquals("player", map.getLabel(1, 2, 0));
        assertNull(map.getLabel(1, 1, 0));
        assertTrue("its step starts", player.moving);
        assertEquals(16, player.frameDelay);

        // A move is refused onto an occupied tile and from a tile the sprite is not on, and
        // neither refusal changes the map.
        assertFalse(map.moveEntry(player, 1, 2, 0, 2, 2, 0, false));
        assertEquals("enemy", map.getLabel(2, 2, 0));
        assertFalse("not where it is not", map.moveEntry(player, 1, 1, 0, 3, 3, 0, false));
        assertNull(map.getLabel(3, 3, 0));

        sprite("player", 3, 3);
        // With force set, the enemy takes 3,3 even though a player entry is there.
        assertTrue(map.moveEntry(enemy, 2, 2, 0, 3, 3, 0, true));
        assertEquals("enemy", map.getLabel(3, 3, 0));
        assertNull(map.getLabel(2, 2, 0));
    }
}
