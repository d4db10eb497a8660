/*
 * Runs one player's session of a tile-map game on a canvas: the intro fade, the title menu and its
 * sub-screens, the in-game HUD, name entry for the score table, and the rules for moving, removing
 * enemies and switching devices. Level data comes from text resources whose lines are split on ':'
 * by splitString and kept only when their first digit equals the level number. The order of calls
 * matters: loadLayout fills layout and the key codes, then initLevel builds the map, then
 * createPlayer, loadDevices and loadEnemies place entries on it. GameCanvas drives each frame by
 * reading and writing canvas.state and shares fields such as popupText, savedEuros and
 * mustStayOnCount. Devices are Markers whose speed is their power drain; enemies are
 * AnimatedSprites that wander the map and, through updateDevices, switch devices back on.
 */
import energy.AnimatedSprite;
import energy.MapView;
import energy.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Text for the info screen, drawn by drawTextBlock. A word that is a lone '$' is turned into a
     * line break by wrapLines and then removed, so the runs of spaces and the '$' words set the
     * paragraph breaks.
     */
    String infoText = "EnergyBuster - Hilf uns im Kampf gegen den Stromklau! Immer mehr Stromfresser leben in unseren H\u00e4usern. Sie stehlen unsere teure Energie. Hohe Kosten und Umweltbelastungen sind die Folge. Viele Elektroger\u00e4te in Bereitschaft (Standby) sind ein wunderbares Futter f\u00fcr die Stromfresser. $ Auch abgeschaltete Ger\u00e4te sind oft nicht v\u00f6llig vom Netz getrennt, verbrauchen Strom und erfreuen die Stromfresser.    Sp\u00fcre die Stromfresser auf und sauge sie weg. Dein Energiescanner zeigt Dir, welche Ger\u00e4te unn\u00fctz Strom verbrauchen. Trenne solche Ger\u00e4te vollst\u00e4ndig vom Netz. Der danach angegebene Euro-Betrag zeigt den Jahresgewinn. Verlasse das Haus erst, wenn der Energie-Level im gr\u00fcnen Bereich ist. Vorsicht: Wenn Du einen Stromfresser \u00fcbersiehst, wird er vom Netz getrennte Ger\u00e4te wieder einschalten!    Im Internet erf\u00e4hrst Du mehr \u00fcber die unheimlichen Stromfresser: www.campaign.example";

    /**
     * Map of the current level. initLevel replaces it, and movement, device updates, the HUD and
     * canEnter all read it.
     */
    MapView level = null;

    /**
     * Reload counter for the enemy effect image in drawEnemyEffect. When it is 1 mod 6 the image
     * is reloaded, at 18 it drops back to 12, and it returns to 0 once the effect ends.
     */
    int enemyFrame = 0;

    /**
     * Time left on the removal effect. handleGameKey sets it to 45 and drawEnemyEffect takes 5
     * each frame, so the effect shows for 9 frames (45, 40, ... 5).
     */
    int suckTimer = 0;

    /**
     * Pixel offsets of the removal effect from the removed enemy's position. They start at plus or
     * minus 15, depending on which way the player faces, and drawEnemyEffect moves each one a
     * pixel toward zero per frame.
     */
    int effectOffsetX = 0;

    int effectOffsetY = 0;

    GameCanvas canvas = null;

    boolean introPending = true;

    public Hashtable levelInfo = null;

    /**
     * Seconds played in the level. drawGameHud shows timeLimit minus this value, and updateDevices
     * lets enemies switch devices back on only after more than 10 seconds.
     */
    public long elapsedSeconds;

    public long startTime = System.currentTimeMillis() / 1000;

    /**
     * Overwritten by loadLayout from layout row 11, the same value drawMainScreen passes to
     * setVolume.
     */
    public int volume = 70;

    /**
     * Markers of the current level, rebuilt by loadDevices. handleGameKey searches them by tile,
     * and updateDevices sums their speed.
     */
    public Vector devices = new Vector();

    /**
     * Live enemies of the current level. handleGameKey removes an entry when it is removed, and
     * the HUD shows the size of this vector as the count still left.
     */
    public Vector enemies = new Vector();

    Image enemyImage = null;

    /**
     * Sum of the speed of each device with positive speed that lies within one tile of the player,
     * diagonals included. updateDevices recomputes it, drawGameHud uses it to choose the meter
     * line, and drawAlert acts only when it is exactly 5.
     */
    public int nearbyDrain;

    /**
     * Sum of every device's speed, recomputed by updateDevices. The HUD bar is energyLoad / 4
     * pixels wide, capped at layout row 1.
     */
    public int energyLoad = 100;

    /**
     * Draws a centred wrapped text on a cleared screen, with the label "Weiter" in the lower right
     * corner.
     */
    public final void drawPrompt(Graphics g, String text, String s1) {
        // Draws the prompt only once, until textShown is reset elsewhere. An empty text draws
        // nothing.
        if(!textShown && !"".equals(text)) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // drawWrappedText fills the whole canvas with background 0 before it draws, so the
            // prompt replaces the frame. The wrap width leaves 3 pixels of margin.
            drawWrappedText(g, text, canvas.getWidth() / 2, canvas.getHeight() / 2, g.getClipWidth() - 3, 0, 0, 0xcccccc, 65535);
            // Set after drawing so later frames leave the prompt alone while it stays on screen.
            textShown = true;
            g.setColor(0xcccccc);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Weiter", g.getClipWidth() - 5, canvas.getHeight() - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * @return height in pixels of wrapped text;
     * */
    private int drawWrappedText(Graphics graphics, String s, int x, int y, int width, int mode, int bgColor, int fgColor, int altColor) {
        // Wraps with the current font, so the caller must set the font before calling.
        Vector vector = wrapLines(s, width, graphics.getFont());
        int lineHeight = graphics.getFont().getHeight() + 1;
        graphics.setColor(bgColor);
        // l is the height of the block: lines times line height, plus 4 pixels. For example, 5
        // lines in a font 12 pixels high give 5 * 13 + 4 = 69.
        int l = vector.size() * lineHeight + 4;
        // If the block centred on y would run past the bottom edge, y moves up until the lower
        // half fits.
        if(y + l / 2 > canvas.getHeight()) {
            y = canvas.getHeight() - l / 2;
        }
        // Clears the whole canvas with bgColor, not only the text block, so everything drawn
        // before this call is covered.
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(fgColor);
        // Adds 2 pixels of padding to the anchor on both axes before the lines are drawn.
        x += 2;
        y += 2;
        for(int i = 0; i < vector.size(); i++) {
            // Each line is centred on x.
            graphics.drawString(vector.elementAt(i).toString(), x, y - l / 2 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // Returns the distance from the top of the first line to the top of the last, so a single
        // line gives 0. drawTextBlock measures the same way.
        return (vector.size() - 1) * lineHeight;
    }

    /**
     * Only toX, toY and the map are read; fromX and fromY are ignored. The result is true only when
     * the target tile's id on layer 0 or layer -1 lies strictly between 48 and 64, and every caller
     * treats true as permission to move there.
     */
    public static final boolean canEnter(int fromX, int fromY, int toX, int toY, MapView map) {
        // Targets outside the tile grid are refused before any tile read.
        if(toX < 0 || toX >= map.tiles.getWidth()) {
            return false;
        }
        if(toY < 0 || toY >= map.tiles.getHeight()) {
            return false;
        }
        // A target left of or above the view corner marks the map dirty, so the next draw repaints
        // even when the move is refused.
        if(toX < map.viewX || toY < map.viewY) {
            map.dirty = true;
        }
        // Any label that getLabel reports on layer 0 at the target blocks entry, before the tile
        // ids are checked.
        if(map.getLabel(toX, toY, 0) != null) {
            return false;
        }
        // 999 lies outside 49..63, so a layer whose read throws never grants entry. If layer 0
        // reads and layer -1 throws, layer 0 alone decides.
        int tile = 999;
        int lowerTile = 999;
        try {
            tile = map.tiles.getTile(0, toX, toY);
            lowerTile = map.tiles.getTile(-1, toX, toY);
        } catch(Exception ex) {
        }
        // Either layer can grant entry. For example, tile 50 on layer 0 admits the move, while
        // tiles 48 and 64 on both layers refuse it.
        if((tile > 48 && tile < 64) || lowerTile > 48 && lowerTile < 64) {
            return true;
        }
        return false;
    }

    /**
     * Every field gets its start value here. computeCellSize runs last because it needs canvas,
     * which is assigned just before it.
     */
    public GameScreen(GameCanvas gamecanvas) {
        bottomBarImage = null;
        headerImage = null;
        message = "";
        statusCode = 0;
        levelIndex = 0;
        levelCount = 10;
        logoImage = null;
        introImage = null;
        phaseStart = 0L;
        splashImage = null;
        // Six slots for the menu before a game starts. drawMainScreen rebuilds the array with
        // seven slots once the canvas has started.
        menuItems = new String[6];
        sound = new MusicPlayer();
        gameOver = false;
        cellSize = 0;
        highscoreMark = 0;
        menuSelection = 0;
        timedOut = false;
        player = null;
        random = new Random();
        helpScroll = 0;
        soundMode = 0;
        starImage = null;
        menuRedrawn = false;
        screenState = 0;
        // Level time in seconds. The HUD shows 600 as 10:00 counting down.
        timeLimit = 600L;
        titleMusicStarted = false;
        // Holds 50 rows of two ints filled by loadLayout. Rows hold positions, sizes, font choices
        // and key codes that the draw and key methods index directly.
        layout = new int[50][2];
        keyUp = 0;
        keyUpAlt = 0;
        keyOk = 0;
        keyOkAlt = 0;
        keyBack = 0;
        keyBackAlt = 0;
        keyScrollUp = 0;
        keyScrollUpAlt = 0;
        keyScrollDown = 0;
        keyScrollDownAlt = 0;
        keyPause = 0;
        keyMenu = 0;
        keyMenuAlt = 0;
        keyAction = 0;
        keyActionAlt = 0;
        keyToggle = 0;
        keyToggleAlt = 0;
        keyLeft = 0;
        keyLeftAlt = 0;
        keyRight = 0;
        keyRightAlt = 0;
        keyCharUp = 0;
        keyCharUpAlt = 0;
        keyCharDown = 0;
        keyCharDownAlt = 0;
        scrollStep = 20;
        animateMenu = 0;
        loopTitleMusic = 0;
        targetDevice = null;
        codeText = "No code";
        enemyPrefix = "";
        canvas = gamecanvas;
        // The number of visible cells per side depends on the canvas height at construction time.
        // initLevel may later override it from layout row 42.
        cellSize = computeCellSize();
    }

    /**
     * For example, a canvas 176 pixels high gives 176 / 11 = 16 cells per side, and any height of
     * 65 or less gives 9.
     */
    private int computeCellSize() {
        if(canvas.getHeight() > 65) {
            return canvas.getHeight() / 11;
        }
        return 9;
    }

    /**
     * Fills lines word by word while the line plus the next word stays narrower than i. A word
     * that does not fit, or a marker word, starts a new line.
     */
    private Vector wrapLines(String s, int i, Font font) {
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer("");
        // Text that is already narrower than the width is returned as one line, so marker words
        // inside it are drawn as they are.
        if(font.stringWidth(s) < i) {
            vector.addElement(s);
            return vector;
        }
        Vector vector1 = splitString(s, " ");
        for(int j = 0; j < vector1.size(); j++) {
            // The width test uses the buffer, which ends with a space, plus the bare word. The two
            // marker words always flush the line, even when they would fit.
            if(font.stringWidth((new StringBuffer()).append(stringbuffer.toString()).append(vector1.elementAt(j)).toString()) < i && !vector1.elementAt(j).toString().equals("$") && !vector1.elementAt(j).toString().equals("\u00c2\u0141")) {
                stringbuffer.append(new StringBuffer().append((String)vector1.elementAt(j)).append(" ").toString());
            } else {
                String s1;
                // A line that begins with '$' was started by the marker word. substring(2) drops
                // the marker and the space after it, so "$ Auch ..." becomes "Auch ...".
                if((s1 = stringbuffer.toString()).indexOf("$") == 0) {
                    s1 = s1.substring(2);
                } else if(s1.indexOf("\u00c2\u0141") == 0) {
                    s1 = s1.substring(2);
                    vector.addElement("");
                }
                // The flushed line can be empty when the first word is already too wide or when
                // the text starts with a marker. Kept lines end with a trailing space.
                vector.addElement(s1);
                stringbuffer.delete(0, stringbuffer.length());
                stringbuffer.append(new StringBuffer().append((String)vector1.elementAt(j)).append(" ").toString());
            }
        }
        String s2;
        // The last buffered line is handled the same way, because the loop only flushes when a new
        // word arrives.
        if((s2 = stringbuffer.toString()).indexOf("$") == 0) {
            s2 = s2.substring(2);
        } else if(s2.indexOf("\u00c2\u0141") == 0) {
            s2 = s2.substring(2);
            vector.addElement("");
        }
        vector.addElement(s2);
        return vector;
    }

    /**
     * Height that drawTextBlock returned for the info text. handleMenuKey uses it as the lower
     * limit for scrolling down.
     */
    int textOffset = 0;

    /**
     * Guards drawPrompt so the prompt is drawn once. It is reset outside this class.
     */
    public boolean textShown;

    /**
     * Frame counter for the swing of the menu arrows. It wraps to 0 at 180.
     */
    short animTick = 0;

    Image arrowLeftImage = null;

    Image arrowRightImage = null;

    Image alertImage = null;

    /**
     * Set to 15 by a device toggle. drawAlert takes 3 per frame, so the alert shows for 5 frames.
     */
    public int alertTimer = 0;

    /**
     * Advances the intro one step per call, using introPhase: fade the screen from white to dark,
     * fade the logo in, hold it for 1.5 s, fade it out, fade to white, then show a second image
     * for 2 s before moving the canvas to its next state.
     */
    public final void drawIntro(Graphics g) {
        switch(introPhase) {
        case 0:
            g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
            g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
            // fadeAlpha starts at 255 and drops by 20 per frame down to 15, after 12 steps. Phase
            // 4 then climbs from 15 back to 255.
            if(fadeAlpha > 20) {
                fadeAlpha -= 20;
            } else {
                introPhase++;
            }
            break;

        case 1:
            // The logo is loaded on the first frame of phase 1 and reused by phases 2 and 3.
            if(logoImage == null) {
                try {
                    logoImage = Image.createImage("/iecom.png");
                } catch(IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
            // fadeLevel climbs 0, 25, ... 250 and stops once it is no longer below 230. Phase 3
            // then takes it from 250 back down to 25.
            if(fadeLevel < 230) {
                fadeLevel += 25;
            } else {
                introPhase++;
            }
            g.setColor(fadeLevel, fadeLevel, fadeLevel);
            g.fillRect(g.getClipWidth() / 2 - logoImage.getWidth() / 2, canvas.getHeight() / 2 - logoImage.getHeight() / 2, logoImage.getWidth(), logoImage.getHeight());
            g.drawImage(logoImage, g.getClipWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 2:
            // The start time is taken once, on the first frame of the timed phase. Phase 3 clears
            // the flag so that phase 5 takes its own start time.
            if(!fadeStarted) {
                fadeStarted = true;
                phaseStart = System.currentTimeMillis();
            }
            // The logo is held on a white box for 1500 ms of wall time, however many frames that
            // takes.
            if(System.currentTimeMillis() - phaseStart < 1500L) {
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
                g.setColor(0xffffff);
                g.fillRect(g.getClipWidth() / 2 - logoImage.getWidth() / 2, canvas.getHeight() / 2 - logoImage.getHeight() / 2, logoImage.getWidth(), logoImage.getHeight());
                g.drawImage(logoImage, g.getClipWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                introPhase++;
            }
            break;

        case 3:
            // Clearing the flag here lets phase 5 set phaseStart again.
            fadeStarted = false;
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
            if(fadeLevel > 25) {
                fadeLevel -= 25;
            } else {
                introPhase++;
            }
            g.setColor(fadeLevel, fadeLevel, fadeLevel);
            g.fillRect(g.getClipWidth() / 2 - logoImage.getWidth() / 2, canvas.getHeight() / 2 - logoImage.getHeight() / 2, logoImage.getWidth(), logoImage.getHeight());
            g.drawImage(logoImage, g.getClipWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 4:
            g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
            g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
            if(fadeAlpha < 240) {
                fadeAlpha += 20;
            } else {
                introPhase++;
            }
            break;

        case 5:
            if(!fadeStarted) {
                fadeStarted = true;
                phaseStart = System.currentTimeMillis();
            }
            if(System.currentTimeMillis() - phaseStart < 2000L) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
                if(introImage == null) {
                    try {
                        introImage = Image.createImage("/uba.png");
                    } catch(IOException ioexception1) {
                        ioexception1.printStackTrace();
                    }
                }
                g.drawImage(introImage, g.getClipWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // Control passes to the canvas by moving it to its next state. introPhase stays at
                // 5.
                canvas.state++;
            }
            break;
        }
    }

    /**
     * Builds an enemy from a colon-separated line. Field 2 is the base animation name, and fields
     * 3 and 4 are the tile x and y. Field 0, the level digit, was already checked by loadEnemies.
     */
    private AnimatedSprite createEnemy(String s) {
        AnimatedSprite animatedsprite = new AnimatedSprite();
        Vector vector = splitString(s, ":");
        // Registers the four facing animations with a frame count of 0. The enemy starts facing
        // SW.
        animatedsprite.setFrameCount(new StringBuffer().append((String)vector.elementAt(2)).append("NW").toString(), 0);
        animatedsprite.setFrameCount(new StringBuffer().append((String)vector.elementAt(2)).append("NE").toString(), 0);
        animatedsprite.setFrameCount(new StringBuffer().append((String)vector.elementAt(2)).append("SW").toString(), 0);
        animatedsprite.setFrameCount(new StringBuffer().append((String)vector.elementAt(2)).append("SE").toString(), 0);
        animatedsprite.setCurrent(new StringBuffer().append((String)vector.elementAt(2)).append("SW").toString());
        animatedsprite.tileX = Integer.parseInt((String)vector.elementAt(3));
        animatedsprite.tileY = Integer.parseInt((String)vector.elementAt(4));
        animatedsprite.layer = 0;
        // The label joins the current time and a random int, which may be negative, so enemies
        // created in the same millisecond still get different labels unless the random values
        // match.
        animatedsprite.label = new StringBuffer().append("e").append(System.currentTimeMillis() + (long)random.nextInt()).toString();
        return animatedsprite;
    }

    /**
     * Builds a device from a colon-separated line. Field 1 is the speed, or drain, field 2 the
     * name, fields 3 and 4 the tile, field 5 the weight that is added to the euro savings when the
     * device is switched off, and field 6 the text for speed-5 devices.
     */
    private Marker createDevice(String s) {
        Marker marker = new Marker();
        Vector vector = splitString(s, ":");
        marker.setValue((String)vector.elementAt(2), 0);
        marker.hasValue((String)vector.elementAt(2));
        // speed is the drain the device adds to energyLoad. A value above 5 means the device can
        // be switched off, 5 means it must stay on, and 0 means it is already off.
        marker.speed = Integer.parseInt((String)vector.elementAt(1));
        // Speed-0 devices start enabled. updateDevices clears the flag when an enemy switches one
        // back on.
        if(marker.speed == 0) {
            marker.enabled = true;
        } else if(marker.speed == 5) {
            marker.text = (String)vector.elementAt(6);
            canvas.mustStayOnCount++;
        }
        marker.tileX = Integer.parseInt((String)vector.elementAt(3));
        marker.tileY = Integer.parseInt((String)vector.elementAt(4));
        marker.layer = 0;
        // The name starts with the current time and an underscore before the device name.
        // handleGameKey shows this name as the popup text.
        marker.name = new StringBuffer().append(System.currentTimeMillis()).append("_").append((String)vector.elementAt(2)).toString();
        marker.weight = Integer.parseInt((String)vector.elementAt(5));
        return marker;
    }

    /**
     * Loads the map resource "/map" plus levelIndex. It needs loadLayout first, because layout row
     * 42 is read here.
     */
    public final void initLevel() {
        level = new MapView(canvas, "base");
        level.setTileSize(32, 8);
        level.loadTiles(new StringBuffer().append("/map").append(levelIndex).toString(), 1);
        // A non-zero value in layout row 42 replaces the visible cell count computed from the
        // screen height.
        if(layout[42][0] != 0) {
            cellSize = layout[42][0];
        }
        level.visibleCols = cellSize;
        level.visibleRows = cellSize;
    }

    /**
     * Puts the player in the middle of the view. For example, a player at (20, 14) with cellSize
     * 16 gets the view corner (12, 6). Near the top-left of the map the corner can be negative.
     */
    public final void centerView() {
        level.viewX = (player.tileX - cellSize / 2);
        level.viewY = (player.tileY - cellSize / 2);
        level.dirty = true;
    }

    /**
     * Needs initLevel first, because the sprite is added to level. The player faces SW at the
     * start.
     */
    public final void createPlayer() {
        player = new AnimatedSprite();
        player.setFrameCount("busterSW", 2);
        player.setFrameCount("busterSE", 2);
        player.setFrameCount("busterNE", 2);
        player.setFrameCount("busterNW", 2);
        player.setCurrent("busterSW");
        // The start tile is the centre of the first view, for example (8, 8) when cellSize is 16.
        player.tileX = cellSize / 2;
        player.tileY = cellSize / 2;
        player.offsetY = 14;
        player.layer = 0;
        player.label = "player";
        level.addEntry(player);
    }

    /**
     * Reads the resource one byte at a time and builds a device from every line whose first
     * character is the current level digit. Only single-digit level numbers can match.
     */
    public final void loadDevices() {
        devices = new Vector();
        // canvas.mustStayOnCount counts speed-5 devices and is rebuilt here. The HUD colour
        // threshold depends on it.
        canvas.mustStayOnCount = 0;
        // Bytes are cast to char one by one, so only single-byte characters in the file keep their
        // meaning.
        InputStream inputstream = getClass().getResourceAsStream("/devices.txt");
        StringBuffer stringbuffer = new StringBuffer();
        try {
            int i;
            while((i = inputstream.read()) > -1) {
                if(i != '\n') {
                    stringbuffer.append((char)i);
                } else {
                    // A line whose first character is not a digit makes parseInt throw. The catch
                    // below then ends the whole load with the devices read so far.
                    if(Integer.parseInt(stringbuffer.toString().substring(0, 1)) == levelIndex) {
                        Marker marker = createDevice(stringbuffer.toString());
                        level.addMarker(marker);
                        devices.addElement(marker);
                    }
                    stringbuffer = new StringBuffer();
                }
            }
            // The last line has no newline after it and is handled here. If the file ends with a
            // newline the buffer is empty, substring throws, and the catch leaves the loaded
            // devices as they are.
            if(Integer.parseInt(stringbuffer.toString().substring(0, 1)) == levelIndex) {
                Marker marker1 = createDevice(stringbuffer.toString());
                level.addMarker(marker1);
                devices.addElement(marker1);
            }
        } catch(IOException ioexception) {
        } catch(Exception exception) {
        } finally {
            try {
                inputstream.close();
            } catch(Exception exception) {
            }
        }
    }

    /**
     * Builds the level's enemies the same way loadDevices builds devices, line by line from the
     * resource, filtered by the level digit, with the same handling of the last line and of
     * errors.
     */
    public final void loadEnemies() {
        enemies = new Vector();
        InputStream inputstream = getClass().getResourceAsStream("/enemies.txt");
        StringBuffer stringbuffer = new StringBuffer();
        try {
            int i;
            while((i = inputstream.read()) > -1) {
                if(i != '\n') {
                    stringbuffer.append((char)i);
                } else {
                    if(Integer.parseInt(stringbuffer.toString().substring(0, 1)) == levelIndex) {
                        AnimatedSprite animatedsprite;
                        (animatedsprite = createEnemy(stringbuffer.toString())).frameDelay = 5;
                        level.addEntry(animatedsprite);
                        enemies.addElement(animatedsprite);
                    }
                    stringbuffer = new StringBuffer();
                }
            }
            if(Integer.parseInt(stringbuffer.toString().substring(0, 1)) == levelIndex) {
                AnimatedSprite animatedsprite1;
                (animatedsprite1 = createEnemy(stringbuffer.toString())).frameDelay = 5;
                level.addEntry(animatedsprite1);
                enemies.addElement(animatedsprite1);
            }
        } catch(IOException ioexception) {
        } catch(Exception exception) {
        } finally {
            try {
                inputstream.close();
            } catch(Exception exception) {
            }
        }
    }

    /**
     * The storage object returns an array of "name+score" strings. sortHighscores, saveHighscore
     * and the menu all index this array.
     */
    public final void loadHighscores() {
        highscores = canvas.storage.loadHighScores();
    }

    /**
     * Reads "key:a:b" lines from resource s. The line index i decides where each goes: rows 0 to
     * 45 fill layout[i], rows 46 to 48 are strings handed to the canvas, and later rows fill
     * layout again.
     */
    public final void loadLayout(String s) {
        InputStream inputstream = getClass().getResourceAsStream(s);
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        try {
            int j;
            while((j = inputstream.read()) > -1) {
                if(j != '\n') {
                    stringbuffer.append((char)j);
                } else {
                    Vector vector = splitString(stringbuffer.toString(), ":");
                    // For example, a row "x:12:34" at index 5 sets layout[5] to {12, 34}. Field 0
                    // is only a label and is never read.
                    if(i < 46) {
                        layout[i][0] = Integer.parseInt((String)vector.elementAt(1));
                        layout[i][1] = Integer.parseInt((String)vector.elementAt(2));
                    } else if(i == 46) {
                        canvas.popupText = (String)vector.elementAt(1);
                    } else if(i == 47) {
                        canvas.savedPrefix = (String)vector.elementAt(1);
                    } else if(i == 48) {
                        canvas.totalSuffix = (String)vector.elementAt(1);
                    } else {
                        System.out.println((new StringBuffer()).append("counter:").append(i).toString());
                        layout[i][0] = Integer.parseInt((String)vector.elementAt(1));
                        layout[i][1] = Integer.parseInt((String)vector.elementAt(2));
                    }
                    i++;
                    stringbuffer = new StringBuffer();
                }
            }
            // Handles the last line when the file does not end with a newline. With a trailing
            // newline the buffer is empty and parseInt throws, which the catch absorbs.
            Vector vector1 = splitString(stringbuffer.toString(), ":");
            if(i < 46) {
                layout[i][0] = Integer.parseInt((String)vector1.elementAt(1));
                layout[i][1] = Integer.parseInt((String)vector1.elementAt(2));
            } else if(i == 46) {
                canvas.popupText = (String)vector1.elementAt(1);
            } else if(i == 47) {
                canvas.savedPrefix = (String)vector1.elementAt(1);
            } else if(i == 48) {
                canvas.totalSuffix = (String)vector1.elementAt(1);
            } else {
                System.out.println((new StringBuffer()).append("counter:").append(i).toString());
                layout[i][0] = Integer.parseInt((String)vector1.elementAt(1));
                layout[i][1] = Integer.parseInt((String)vector1.elementAt(2));
            }
        } catch(IOException ioexception) {
        } catch(Exception exception) {
        } finally {
            try {
                inputstream.close();
            } catch(Exception exception) {
            }
        }
        // The copies run after the stream is closed, even when reading failed. Rows the file did
        // not reach stay 0, so the matching key codes are 0.
        volume = layout[11][0];
        // Column 0 of rows 29 to 41 gives the main key codes and column 1 the alternates. Row 34,
        // pause, has no alternate.
        canvas.screenHeight = layout[23][0];
        keyUp = layout[29][0];
        keyOk = layout[30][0];
        keyBack = layout[31][0];
        keyScrollUp = layout[32][0];
        keyScrollDown = layout[33][0];
        keyPause = layout[34][0];
        keyMenu = layout[35][0];
        keyAction = layout[36][0];
        keyToggle = layout[37][0];
        keyLeft = layout[38][0];
        keyRight = layout[39][0];
        keyCharUp = layout[40][0];
        keyCharDown = layout[41][0];
        keyUpAlt = layout[29][1];
        keyOkAlt = layout[30][1];
        keyBackAlt = layout[31][1];
        keyScrollUpAlt = layout[32][1];
        keyScrollDownAlt = layout[33][1];
        keyMenuAlt = layout[35][1];
        keyActionAlt = layout[36][1];
        keyToggleAlt = layout[37][1];
        keyLeftAlt = layout[38][1];
        keyRightAlt = layout[39][1];
        keyCharUpAlt = layout[40][1];
        keyCharDownAlt = layout[41][1];
        // Row 43 set to 1 makes playSound swap the title track for the loop track. Row 45 is the
        // step in pixels for scrolling the info text.
        loopTitleMusic = layout[43][0];
        animateMenu = layout[44][0];
        scrollStep = layout[45][0];
    }

    public int[][] layout;

    public int keyUp = 0;

    public int keyUpAlt = 0;

    public int keyOk = 0;

    public int keyOkAlt = 0;

    public int keyBack = 0;

    public int keyBackAlt = 0;

    public int keyScrollUp = 0;

    public int keyScrollUpAlt = 0;

    public int keyScrollDown = 0;

    public int keyScrollDownAlt = 0;

    public int keyPause = 0;

    public int keyMenu = 0;

    public int keyMenuAlt = 0;

    public int keyAction = 0;

    public int keyActionAlt = 0;

    public int keyToggle = 0;

    public int keyToggleAlt = 0;

    public int keyLeft = 0;

    public int keyLeftAlt = 0;

    public int keyRight = 0;

    public int keyRightAlt = 0;

    public int keyCharUp = 0;

    public int keyCharUpAlt = 0;

    public int keyCharDown = 0;

    public int keyCharDownAlt = 0;

    int scrollStep = 20;

    public int animateMenu = 0;

    private int loopTitleMusic = 0;

    /**
     * Fills levelInfo from "level:key:value" lines whose first digit equals i. For duplicate keys
     * the later line wins, because Hashtable.put replaces the value. drawGameHud reads the "name"
     * key.
     */
    public final void loadLevelInfo(int i) {
        levelInfo = new Hashtable();
        InputStream inputstream = getClass().getResourceAsStream("/levels.txt");
        StringBuffer stringbuffer = new StringBuffer();
        try {
            int j;
            while((j = inputstream.read()) > -1) {
                if(j != '\n') {
                    stringbuffer.append((char)j);
                } else {
                    // Keys and values are field 1 and field 2. Any further colon fields are
                    // dropped.
                    if(Integer.parseInt(stringbuffer.toString().substring(0, 1)) == i) {
                        Vector vector = splitString(stringbuffer.toString(), ":");
                        levelInfo.put(vector.elementAt(1), vector.elementAt(2));
                    }
                    stringbuffer = new StringBuffer();
                }
            }
            // Handles the last line the same way loadDevices does, including the exception when
            // the file ends with a newline.
            if(Integer.parseInt(stringbuffer.toString().substring(0, 1)) == i) {
                Vector vector1 = splitString(stringbuffer.toString(), ":");
                levelInfo.put(vector1.elementAt(1), vector1.elementAt(2));
            }
        } catch(IOException ioexception) {
        } catch(Exception exception) {
        } finally {
            try {
                inputstream.close();
            } catch(Exception exception) {
            }
        }
    }

    public String alertText = "";

    /**
     * Hands the text of the must-stay-on device to the canvas popup and switches to canvas state
     * 48. Clearing the image keeps drawAlert from drawing over the new screen on this frame.
     */
    private void openAlertScreen(Graphics g) {
        canvas.popupText = alertText;
        canvas.state = 48;
        alertImage = null;
    }

    /**
     * Runs while alertTimer is positive, taking 3 from it per call, and reloads alert1 on every
     * frame.
     */
    public final void drawAlert(Graphics g) {
        if(alertTimer > 0) {
            // From 15 this gives 5 frames, with the timer at 12, 9, 6, 3 and 0 after each one.
            alertTimer -= 3;
            try {
                alertImage = Image.createImage("/alert1.png");
                // Only applies when the devices near the player drain exactly 5. A target that is
                // not yet enabled becomes enabled, which opens the alert screen once; later frames
                // show alert2 instead.
                if(nearbyDrain == 5) {
                    if(targetDevice != null && !targetDevice.enabled) {
                        targetDevice.enabled = true;
                        // openAlertScreen sets the image to null, so nothing is drawn on the frame
                        // that opens the screen.
                        openAlertScreen(g);
                    } else {
                        alertImage = Image.createImage("/alert2.png");
                    }
                }
                // The alert is drawn just above the player's screen position, with its bottom edge
                // on the sprite's top.
                if(alertImage != null) {
                    g.drawImage(alertImage, player.screenX, player.screenY - alertImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            } catch(IOException ioexception) {
            }
        }
    }

    String menuItems[];

    /**
     * Starts at 0, so the first call to updateEnemies moves the enemies at once.
     */
    private long lastEnemyMoveTime;

    private long currentTime;

    MusicPlayer sound;

    public boolean gameOver;

    public int score;

    public long timeLimit;

    public boolean timedOut;

    /**
     * Created by createPlayer. Movement, toggling, the view and the effects all read its tile and
     * screen position.
     */
    AnimatedSprite player;

    Random random;

    int levelIndex;

    int cellSize;

    /**
     * Devices switched off in the current game. A new game from menu case 6 resets it to 0.
     */
    int switchedOffCount;

    /**
     * Enemies removed so far. Only handleGameKey increases it.
     */
    public int suckedTotal;

    int switchedOffTotal;

    /**
     * Index into menuItems. The menu keys wrap it at both ends, and handleNameKey sets it to 2 so
     * the menu opens on "Highscore".
     */
    public int menuSelection;

    /**
     * Sound setting: 0 plays music, 1 plays effects, 2 plays nothing. playSound compares it with
     * the category of each track.
     */
    public int soundMode;

    /**
     * 0 is the main menu. 2, 3 and 4 are the highscore, help and info screens that drawSubScreen
     * paints.
     */
    int screenState;

    /**
     * drawSubScreen paints a sub-screen only while this is false and then sets it, so a screen is
     * drawn once until a key clears the flag again.
     */
    boolean menuRedrawn;

    /**
     * Vertical offset of the info text. It stays at 0 or below, and handleMenuKey changes it in
     * steps of scrollStep.
     */
    int helpScroll;

    public String message;

    /**
     * Highest score seen since drawGameHud last rebuilt the header. A higher score clears
     * headerImage.
     */
    public int statusCode;

    Image logoImage;

    Image splashImage;

    long phaseStart;

    /**
     * Step of the intro sequence in drawIntro, from 0 to 5.
     */
    int introPhase;

    int fadeLevel;

    /**
     * Grey level of the full-screen fade in phases 0 and 4 of the intro.
     */
    int fadeAlpha = 255;

    boolean fadeStarted;

    Image introImage;

    boolean titleMusicStarted;

    Image starImage;

    Image bottomBarImage;

    public static int starTimer;

    Image headerImage;

    /**
     * Splits each "name+score" entry on '+', sorts the pairs by score with pairwise swaps, then
     * writes them out in reverse so the highest score comes first. For example, {"AAA+10",
     * "BBB+30"} becomes {"BBB+30", "AAA+10"}.
     */
    private String[] sortHighscores(String as[]) {
        int i[] = new int[as.length];
        String as1[] = new String[as.length];
        String as2[] = new String[as.length];
        for(int j = 0; j < as.length; j++) {
            // Names come from the argument and scores from the field highscores. drawScoreTable
            // passes that same array, so the two stay aligned.
            as1[j] = (String)splitString(as[j], "+").elementAt(0);
            i[j] = Integer.parseInt((String)splitString(highscores[j], "+").elementAt(1));
        }
        String s = null;
        // After pass k the smallest remaining score sits at index k. Pairs swap only when strictly
        // greater, which leaves equal scores where they are.
        for(int k = 0; k < i.length; k++) {
            for(int l = k; l < i.length; l++) {
                if(i[k] > i[l]) {
                    int i1 = i[k];
                    s = as1[k];
                    i[k] = i[l];
                    as1[k] = as1[l];
                    i[l] = i1;
                    as1[l] = s;
                }
            }

        }

        // Reading from the end reverses the ascending order into a descending one.
        for(int i1 = 0; i1 < as.length; i1++) {
            as2[i1] = (new StringBuffer()).append(as1[as.length - 1 - i1]).append("+").append(i[as.length - 1 - i1]).toString();
        }

        return as2;
    }

    /**
     * Draws the removal effect at (x, y) plus the shrinking offsets. The image is "/enemy.png" or
     * "/redenemy.png", chosen by enemyPrefix, which handleGameKey sets to match the removed enemy.
     */
    public final void drawEnemyEffect(int x, int y, int k, Graphics g) {
        // A null image, which handleGameKey sets on every removal, forces a load, so the effect
        // always matches the last enemy removed.
        if(enemyImage == null || enemyFrame % 6 == 1) {
            try {
                enemyImage = Image.createImage(new StringBuffer().append("/").append(enemyPrefix).append("enemy.png").toString());
                enemyFrame++;
                // The counter wraps from 18 back to 12. The reload test, value mod 6 equal to 1,
                // is then met again at 13.
                if(enemyFrame >= 18) {
                    enemyFrame = 12;
                }
            } catch(IOException ioexception) {
            }
        }
        // The image is centred on the offset point while the timer lasts. Each offset then moves
        // one pixel toward zero, so from 15 it reaches 6 after 9 frames.
        if(suckTimer > 0) {
            g.drawImage(enemyImage, (x + effectOffsetX) - enemyImage.getWidth() / 2, (y + effectOffsetY) - enemyImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            suckTimer -= 5;
            if(effectOffsetX > 0) {
                effectOffsetX--;
            } else {
                effectOffsetX++;
            }
            if(effectOffsetY > 0) {
                effectOffsetY--;
            } else {
                effectOffsetY++;
            }
        } else {
            enemyFrame = 0;
        }
    }

    /**
     * After the last level (timedOut false) the summary, state 52, leads to the name entry. A
     * time-out (timedOut true) plays the jingle once and shows the message.
     */
    public final void drawGameOver(Graphics g) {
        if(!timedOut) {
            canvas.state = 52;
            canvas.bonusPending = true;
            return;
        }
        // gameOver makes sure the time-out jingle starts only once, while the message is drawn on
        // every frame.
        if(!gameOver) {
            gameOver = true;
            playSound("/gameover.mid", 1, 1);
        }
        message = "Zeit abgelaufen";
        drawMessage(g);
    }

    /**
     * Draws the text four times, one pixel off in each direction, in a dark colour, then once in
     * white on top, which gives a one-pixel outline.
     */
    private void drawOutlinedText(String text, int x, int y, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(4312);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Sorts the stored scores in place, then draws each name on the left and its score on the
     * right, one row per eleventh of the canvas height. For example, at a height of 176 row 0 is
     * at y = 16 + 12 = 28.
     */
    private void drawScoreTable(Graphics g) {
        String as[] = highscores;
        // The sorted array replaces the field, so saveHighscore and the menu see it in descending
        // order afterwards.
        highscores = sortHighscores(as);
        for(int i = 0; i < as.length - 2; i++) {
            String s = (String)splitString(highscores[i], "+").elementAt(0);
            String s1 = (String)splitString(highscores[i], "+").elementAt(1);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString(s, 10, canvas.getHeight() / 11 * (i + 1) + 12, Graphics.TOP | Graphics.LEFT);
            g.drawString(s1, g.getClipWidth() - 10, canvas.getHeight() / 11 * (i + 1) + 12, Graphics.TOP | Graphics.RIGHT);
        }

        // After sorting, index 0 holds the best score. Only a positive best score is passed to the
        // canvas and turned into a code with the prefix X.
        if(Integer.parseInt((String)splitString(highscores[0], "+").elementAt(1)) > 0) {
            canvas.highscoreValue = Integer.parseInt((String)splitString(highscores[0], "+").elementAt(1));
            // code for publishing, derived from the best score
            codeText = (new StringBuffer()).append("X").append(Integer.parseInt((String)splitString(highscores[0], "+").elementAt(1)) ^ 0x657).toString();
        }
    }

    /**
     * Six letters for name entry, created as "AAAAAA" on the first draw of the score screen.
     * handleNameKey needs that draw to have happened.
     */
    private char nameChars[] = null;

    private int nameCursor = 0;

    /**
     * Left and right move the cursor over the six slots and wrap at both ends. The character keys
     * step the letter at the cursor, and OK saves the score and resets the stored progress to a
     * new game.
     */
    public final void handleNameKey(int keyCode) {
        if(keyCode == keyLeft || keyCode == keyLeftAlt) {
            nameCursor--;
            if(nameCursor < 0) {
                nameCursor = nameChars.length - 1;
                return;
            }
        } else if(keyCode == keyRight || keyCode == keyRightAlt) {
            nameCursor++;
            // For example, stepping right from cursor 5 gives 6 % 6 = 0, back to the first slot.
            nameCursor = Math.abs(nameCursor % nameChars.length);
            return;
        } else {
            if(keyCode == keyCharUp || keyCode == keyCharUpAlt) {
                // Letters step through the character codes from space up to 'Z'. Stepping up from
                // 'Z' gives a space, and stepping down from a space gives 'Z'.
                if(nameChars[nameCursor] < "Z".charAt(0)) {
                    nameChars[nameCursor]++;
                    return;
                } else {
                    nameChars[nameCursor] = " ".charAt(0);
                    return;
                }
            }
            if(keyCode == keyCharDown || keyCode == keyCharDownAlt) {
                if(nameChars[nameCursor] > " ".charAt(0)) {
                    nameChars[nameCursor]--;
                    return;
                } else {
                    nameChars[nameCursor] = "Z".charAt(0);
                    return;
                }
            }
            // Saves while score still holds the finished game, then sets level, score and the
            // stored euro, level and last-score values back to zero, and returns to the menu with
            // "Highscore" selected.
            if(keyCode == keyOk || keyCode == keyOkAlt) {
                saveHighscore();
                menuSelection = 2;
                canvas.state = 1;
                levelIndex = 0;
                score = 0;
                canvas.startLevel();
                canvas.storage.saveEuros(0);
                canvas.storage.saveLevel(0);
                canvas.storage.saveLastScore(0);
                canvas.started = false;
                return;
            }
        }
    }

    /**
     * Draws the six name letters with the same outline as drawOutlinedText. Each letter is centred
     * in a cell the width of 'W' plus 2, and the letter at the cursor is drawn in a different
     * colour.
     */
    private void drawHighscoreLetters(int x, int y, Graphics g) {
        if(nameChars == null) {
            nameChars = new char[6];
            nameChars[0] = "A".charAt(0);
            nameChars[1] = "A".charAt(0);
            nameChars[2] = "A".charAt(0);
            nameChars[3] = "A".charAt(0);
            nameChars[4] = "A".charAt(0);
            nameChars[5] = "A".charAt(0);
        }
        for(int k = 0; k < nameChars.length; k++) {
            g.setColor(4312);
            // Cells have a fixed width based on the widest capital, so the letters stay in place
            // as they change.
            int cellWidth = g.getFont().charWidth("W".charAt(0)) + 2;
            g.drawChar(nameChars[k], 1 + x + cellWidth * k, y, Graphics.TOP | Graphics.HCENTER);
            g.drawChar(nameChars[k], -1 + x + cellWidth * k, y, Graphics.TOP | Graphics.HCENTER);
            g.drawChar(nameChars[k], x + cellWidth * k, y + 1, Graphics.TOP | Graphics.HCENTER);
            g.drawChar(nameChars[k], x + cellWidth * k, y - 1, Graphics.TOP | Graphics.HCENTER);
            if(k == nameCursor) {
                g.setColor(16763904);
            } else {
                g.setColor(0xffffff);
            }
            g.drawChar(nameChars[k], x + cellWidth * k, y, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Score screen: the outlined score a third of the way down and the name letters at two thirds.
     * handleNameKey handles the keys for this screen.
     */
    public final void drawScoreScreen(Graphics g) {
        g.setColor(3711224);
        g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
        drawOutlinedText((new StringBuffer()).append("Deine Punktzahl: ").append(score).toString(), g.getClipWidth() / 2, canvas.getHeight() / 3, g);
        // The letters start one "WWW" width left of the centre, which roughly centres the six
        // cells.
        drawHighscoreLetters(g.getClipWidth() / 2 - g.getFont().stringWidth("WWW"), (canvas.getHeight() / 3) * 2, g);
        g.setColor(0xffffff);
        g.drawString("OK", g.getClipWidth() - 10, canvas.getHeight() - g.getFont().getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
    }

    String codeText = "No code";

    /**
     * Layout value 25 selects the HUD font size: 0 is small, 1 is medium, 2 is large.
     * Any other value is passed straight to Font.getFont.
     */
    public final void drawGameHud(Graphics g) {
        int fontsize = layout[25][0];
        if(fontsize == 0) {
            fontsize = Font.SIZE_SMALL;
        } else if(fontsize == 1) {
            fontsize = Font.SIZE_MEDIUM;
        } else if(fontsize == 2) {
            fontsize = Font.SIZE_LARGE;
        }
        // A new highest score clears the cached header image so it is rebuilt on this frame.
        if(score > highscoreMark) {
            headerImage = null;
            highscoreMark = score;
        }
        // The header is layout row 0 pixels high, built from three nested fills that leave two
        // one-pixel lines of different colours along its bottom.
        if(headerImage == null) {
            headerImage = Image.createImage(g.getClipWidth(), layout[0][0]);
            Graphics graphics = headerImage.getGraphics();
            graphics.setColor(4312);
            graphics.fillRect(0, 0, g.getClipWidth(), layout[0][0]);
            graphics.setColor(8444152);
            graphics.fillRect(0, 0, g.getClipWidth(), layout[0][0] - 1);
            graphics.setColor(3711224);
            graphics.fillRect(0, 0, g.getClipWidth(), layout[0][0] - 2);
        }
        // The bottom bar is loaded once. Its height becomes the map's spacing, and every HUD item
        // placed at the bottom is measured from its top.
        if(bottomBarImage == null) {
            try {
                bottomBarImage = Image.createImage("/interfaceBottom.png");
                if(level.spacing != bottomBarImage.getHeight()) {
                    level.spacing = bottomBarImage.getHeight();
                }
            } catch(IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.fillRect(layout[4][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[4][1], layout[1][0], layout[1][1]);
        int i;
        // For example, an energyLoad of 60 gives a bar 15 pixels wide, never wider than layout row
        // 1 column 0.
        if((i = energyLoad / 4) > layout[1][0]) {
            i = layout[1][0];
        }

        // The bar is red while the load exceeds 5 per special device counted in
        // canvas.mustStayOnCount, and green otherwise. With 2 special devices, green needs a load of
        // 10 or less.
        if(energyLoad > 5 * canvas.mustStayOnCount) {
            g.setColor(0xff0000);
        } else {
            g.setColor(65280);
        }
        g.fillRect(layout[4][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[4][1], i, layout[1][1]);
        g.drawImage(bottomBarImage, 0, canvas.getHeight() - bottomBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        long h;
        String s7;
        // Remaining time is shown as minutes and seconds with a leading zero. For example, 600 -
        // 55 = 545 gives "9:05" and 600 - 75 = 525 gives "8:45".
        if((h = timeLimit - elapsedSeconds) % 60L < 10L) {
            s7 = new StringBuffer().append(h / 60L).append(":0").append(h % 60L).toString();
        } else {
            s7 = new StringBuffer().append(h / 60L).append(":").append(h % 60L).toString();
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontsize));
        g.setColor(4312);
        g.drawString(new StringBuffer().append("Zeit: ").append(s7).toString(), layout[2][0] - 1, layout[2][1], Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("Zeit: ").append(s7).toString(), layout[2][0] + 1, layout[2][1], Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("Zeit: ").append(s7).toString(), layout[2][0], layout[2][1] - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("Zeit: ").append(s7).toString(), layout[2][0], layout[2][1] + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(new StringBuffer().append("Zeit: ").append(s7).toString(), layout[2][0], layout[2][1], Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontsize));
        g.setColor(4312);
        g.drawString(new StringBuffer().append("Punkte: ").append(score).toString(), g.getClipWidth() + layout[3][0] - 1, layout[3][1], Graphics.TOP | Graphics.RIGHT);
        g.drawString(new StringBuffer().append("Punkte: ").append(score).toString(), g.getClipWidth() + layout[3][0] + 1, layout[3][1], Graphics.TOP | Graphics.RIGHT);
        g.drawString(new StringBuffer().append("Punkte: ").append(score).toString(), g.getClipWidth() + layout[3][0], layout[3][1] - 1, Graphics.TOP | Graphics.RIGHT);
        g.drawString(new StringBuffer().append("Punkte: ").append(score).toString(), g.getClipWidth() + layout[3][0], layout[3][1] + 1, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffffff);
        g.drawString(new StringBuffer().append("Punkte: ").append(score).toString(), g.getClipWidth() + layout[3][0], layout[3][1], Graphics.TOP | Graphics.RIGHT);
        g.setColor(0);
        // The meter line goes from the point in row 5 to one of three end points: row 6 for a
        // drain of 0 (shifted by a pixel for 1 to 5), row 7 for 6 to 15, and row 8 above 15 or for
        // negative values.
        if(nearbyDrain == 0) {
            g.drawLine(layout[5][0], canvas.getHeight() + layout[5][1], layout[6][0], canvas.getHeight() + layout[6][1]);
        } else if(nearbyDrain <= 0 || nearbyDrain > 5) {
            if(nearbyDrain <= 5 || nearbyDrain > 15) {
                g.drawLine(layout[5][0], canvas.getHeight() + layout[5][1], layout[8][0], canvas.getHeight() + layout[8][1]);
            } else {
                g.drawLine(layout[5][0], canvas.getHeight() + layout[5][1], layout[7][0], canvas.getHeight() + layout[7][1]);
            }
        } else {
            g.drawLine(layout[5][0], canvas.getHeight() + layout[5][1] + 1, layout[6][0] + 1, (canvas.getHeight() + layout[6][1]) - 1);
        }
        g.setColor(0xcc0000);
        // The number of enemies left is drawn with a one-pixel red outline, centred on layout row
        // 10 and measured from the top of the bottom bar.
        g.drawString(new StringBuffer().append("").append(enemies.size()).toString(), layout[10][0] - 1, canvas.getHeight() - bottomBarImage.getHeight() + layout[10][1], Graphics.TOP | Graphics.HCENTER);
        g.drawString(new StringBuffer().append("").append(enemies.size()).toString(), layout[10][0] + 1, canvas.getHeight() - bottomBarImage.getHeight() + layout[10][1], Graphics.TOP | Graphics.HCENTER);
        g.drawString(new StringBuffer().append("").append(enemies.size()).toString(), layout[10][0], (canvas.getHeight() - bottomBarImage.getHeight() + layout[10][1]) - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(new StringBuffer().append("").append(enemies.size()).toString(), layout[10][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[10][1] + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(new StringBuffer().append("").append(enemies.size()).toString(), layout[10][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[10][1], Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xcc0000);
        // Requires loadLevelInfo to have put a "name" key, since toString is called on the value
        // directly.
        g.drawString(levelInfo.get("name").toString(), layout[9][0] + 1, canvas.getHeight() - bottomBarImage.getHeight() + layout[9][1], Graphics.TOP | Graphics.LEFT);
        g.drawString(levelInfo.get("name").toString(), layout[9][0] - 1, canvas.getHeight() - bottomBarImage.getHeight() + layout[9][1], Graphics.TOP | Graphics.LEFT);
        g.drawString(levelInfo.get("name").toString(), layout[9][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[9][1] + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(levelInfo.get("name").toString(), layout[9][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[9][1] - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(levelInfo.get("name").toString(), layout[9][0], canvas.getHeight() - bottomBarImage.getHeight() + layout[9][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The box fits the message plus layout row 16 pixels of padding on each side and is centred on
     * the canvas. For example, a text 60 pixels wide with padding 4 gives a box 68 wide. Layout
     * row 17 offsets the text inside it.
     */
    private void drawMessageBox(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int j = 0;
        int k = 0;
        int spacing = layout[16][0];

        // k and j hold the text width and the font height. j also lifts the text by half a line so
        // it sits centred in the box.
        int l1 = (k = g.getFont().stringWidth(message)) + spacing * 2;
        int i1 = (j = g.getFont().getHeight()) + spacing * 2;
        g.setColor(3711224);
        g.fillRect(canvas.getWidth() / 2 - l1 / 2, canvas.getHeight() / 2 - i1 / 2, l1, i1);
        g.setColor(4312);
        g.drawRect(canvas.getWidth() / 2 - l1 / 2, canvas.getHeight() / 2 - i1 / 2, l1, i1);
        drawOutlinedText(message, layout[17][0] + g.getClipWidth() / 2, (layout[17][1] + canvas.getHeight() / 2) - j / 2, g);
    }

    public final void drawMessage(Graphics g) {
        drawMessageBox(g);
    }

    /**
     * Title screen. Title music starts on the first call, screenState 0 shows the splash, the
     * selected menu item and the swinging arrows, and any other state is handed to drawSubScreen.
     */
    public final void drawMainScreen(Graphics g) {
        int fontsize = layout[26][0];
        if (fontsize == 0) {
            fontsize = Font.SIZE_SMALL;
        } else if (fontsize == 1) {
            fontsize = Font.SIZE_MEDIUM;
        } else if (fontsize == 2) {
            fontsize = Font.SIZE_LARGE;
        }
        // Playback starts once per screen instance. The volume comes from layout row 11.
        if(!titleMusicStarted) {
            sound.stopPlayback();
            playSound("/title.mid", 1, 0);
            sound.setVolume(layout[11][0]);
            titleMusicStarted = true;
        }
        if(screenState == 0) {
            menuRedrawn = false;
            if(splashImage == null) {
                String splashName = "/splash.png";
                // Layout row 28 set to 1 loads the JPEG splash in place of the PNG.
                if(layout[28][0] == 1) {
                    splashName = "/splash.jpg";
                }
                try {
                    splashImage = Image.createImage(splashName);
                } catch(IOException ioexception) {
                    System.out.println("Error creating splash:");
                    ioexception.printStackTrace();
                }
            }
            g.drawImage(splashImage, g.getClipWidth() / 2 - splashImage.getWidth() / 2, canvas.getHeight() / 2 - splashImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            // Before a game starts the menu has six items, beginning with "Neues Spiel". Once
            // started it has seven, with "Weiter" first and "Neues Spiel" last, which matches case
            // 6 in handleMenuKey.
            if(!canvas.started) {
                menuItems = new String[6];
                menuItems[0] = "Neues Spiel";
                switch(soundMode) {
                case 0:
                    menuItems[1] = "Musik";
                    break;

                case 1:
                    menuItems[1] = "Soundeffekte";
                    break;

                case 2:
                    menuItems[1] = "Sound Aus";
                    break;
                }
                menuItems[2] = "Highscore";
                menuItems[3] = "Hilfe";
                menuItems[4] = "Info";
                menuItems[5] = "Sichern & Beenden";
            } else {
                // Item 1 shows the current sound setting, and handleMenuKey case 1 cycles through
                // the three labels.
                menuItems = new String[7];
                menuItems[0] = "Weiter";
                switch(soundMode) {
                case 0:
                    menuItems[1] = "Musik";
                    break;

                case 1:
                    menuItems[1] = "Soundeffekte";
                    break;

                case 2:
                    menuItems[1] = "Sound Aus";
                    break;
                }
                menuItems[2] = "Highscore";
                menuItems[3] = "Hilfe";
                menuItems[4] = "Info";
                menuItems[5] = "Sichern & Beenden";
                menuItems[6] = "Neues Spiel";
            }
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize));
            // Only the selected item is drawn, with a one-pixel outline, just above the bottom
            // edge. The arrows hint that left and right change the selection.
            g.drawString(menuItems[menuSelection], g.getClipWidth() / 2 - 1, (canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight()) - 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString(menuItems[menuSelection], g.getClipWidth() / 2, ((canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight()) - 5) - 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(menuItems[menuSelection], g.getClipWidth() / 2 + 1, (canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight()) - 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString(menuItems[menuSelection], g.getClipWidth() / 2, ((canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight()) - 5) + 1, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xf3f3f6);
            g.drawString(menuItems[menuSelection], g.getClipWidth() / 2, (canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight()) - 5, Graphics.TOP | Graphics.HCENTER);
            if(arrowLeftImage == null) {
                try {
                    arrowLeftImage = Image.createImage("/arrowleft.png");
                } catch(IOException ioexception1) {
                }
            }
            if(arrowRightImage == null) {
                try {
                    arrowRightImage = Image.createImage("/arrowright.png");
                } catch(IOException ioexception2) {
                }
            }
            // animTick wraps at 180, and the arrows move by animTick mod arrowSwing pixels, so
            // they sweep from 0 to arrowSwing - 1 and jump back.
            animTick++;
            if(animTick >= 180) {
                animTick = 0;
            }
            int arrowSwing = layout[22][0];
            // The left arrow moves right and the right arrow moves left, so both swing toward the
            // centre. For example, with layout row 22 set to 8 and a tick of 13, each moves 5
            // pixels. Multiplying by 6 and dividing by 6 leaves the value unchanged.
            g.drawImage(arrowLeftImage, layout[20][0] + animTick % arrowSwing * 6 / 6, layout[12][0] + canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight(), Graphics.TOP | Graphics.HCENTER);
            g.drawImage(arrowRightImage, (g.getClipWidth() - animTick % arrowSwing * 6 / 6) + layout[21][0], layout[12][0] + canvas.getHeight() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontsize).getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else {
            drawSubScreen(g);
        }
    }

    /**
     * Draws lines from y downward. The alignment is OR-ed with TOP.
     */
    private int drawTextBlock(Graphics g, String text, int x, int y, int width, int color, int anchor) {
        g.setColor(color);
        int lineHeight = g.getFont().getHeight() + 1;
        Vector lines = wrapLines(text, width, g.getFont());
        for(int i = 0; i < lines.size(); i++) {
            g.drawString(lines.elementAt(i).toString(), x, y + i * lineHeight, Graphics.TOP | anchor);
        }

        return (lines.size() - 1) * lineHeight;
    }

    public final void drawPauseScreen(Graphics g) {
        message = "Pause...";
        drawMessage(g);
    }

    /**
     * Runs while starTimer is positive. updateEnemies sets it to 80 when the player is hit, and
     * each frame takes 2, so the star shows for 40 frames. The image is released and garbage
     * collection requested afterwards.
     */
    public final void drawStarEffect(Graphics g) {
        if(starTimer > 0) {
            if(starImage == null) {
                try {
                    starImage = Image.createImage("/star.png");
                } catch(IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }
            // The x offset is starTimer mod 20 minus 8. From 80 it goes -8, 10, 8 ... -6, -8, so
            // the star slides 2 pixels left per frame and jumps back every 10 frames.
            if(starTimer % 2 == 0) {
                g.drawImage(starImage, player.screenX + starTimer % 20 - 8, player.screenY - 6, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(starImage, player.screenX + starTimer % 20 - 9, player.screenY - 5, Graphics.TOP | Graphics.LEFT);
            }
            starTimer -= 2;
        } else if(starImage != null) {
            starImage = null;
            System.gc();
        }
    }

    /**
     * Paints the highscore, help or info screen, chosen by screenState, with the font size from
     * layout row 27. The label in the lower right defaults to "Zurück".
     */
    private void drawSubScreen(Graphics g) {
        int fontsize = layout[27][0];
        if(fontsize == 0) {
            fontsize = Font.SIZE_SMALL;
        } else if(fontsize == 1) {
            fontsize = Font.SIZE_MEDIUM;
        } else if(fontsize == 2) {
            fontsize = Font.SIZE_LARGE;
        }
        // Painting happens once per change of menuRedrawn, so the screen stays as drawn until a
        // key clears the flag.
        if(!menuRedrawn) {
            String s = "Zur\u00fcck";
            menuRedrawn = true;
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), canvas.getHeight());
            if(screenState == 2) {
                drawTitleHeader("Highscore", g);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawScoreTable(g);
                g.setColor(0xcccccc);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // "Veröffentlichen" appears only when the best score is positive, which is the
                // same test handleMenuKey uses before the up key opens canvas state 50.
                if(Integer.parseInt((String)splitString(highscores[0], "+").elementAt(1)) > 0) {
                    g.drawString("Ver\u00f6ffentlichen", 5, canvas.getHeight() - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                }
                s = "OK";
            } else if(screenState == 3) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontsize));
                drawWrappedText(g, "Navigation: Tasten \"1\",\"3\",\"7\", \"9\" (oder Mini-Joystick). $ Aufsaugen der Stromfresser: Taste \"5\". $ Netztrennung von Ger\u00e4ten: Taste \"0\".", canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth(), 0, 0, 0xcccccc, 0xcccccc);
                drawTitleHeader("Hilfe", g);
            } else if(screenState == 4) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontsize));
                // The text starts at 30 + helpScroll, and helpScroll is 0 or negative. The
                // returned height bounds how far handleMenuKey lets the text scroll.
                textOffset = drawTextBlock(g, infoText, 10, 30 + helpScroll, g.getClipWidth() - 20, 0xffcc00, Graphics.LEFT);
                g.setColor(0);
                // The header band and the footer band are painted over the text, so lines scrolled
                // under them are hidden.
                g.fillRect(0, 0, g.getClipWidth(), 30);
                drawTitleHeader("Info", g);
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontsize));
                g.fillRect(0, canvas.getHeight() - g.getFont().getHeight() - 2, g.getClipWidth(), g.getFont().getHeight() + 2);
                g.setColor(0xffff00);
                // When the info screen is shown before the game is running, the label becomes
                // "Weiter", and OK then starts the game in handleMenuKey.
                if(!canvas.gameRunning && canvas.infoShown) {
                    s = "Weiter";
                }
            }
            g.setColor(0xcccccc);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(s, g.getClipWidth() - 5, (canvas.getHeight() - g.getFont().getHeight()) - 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the title centred at y 5 with a one-pixel outline, in the same way as
     * drawOutlinedText.
     */
    private void drawTitleHeader(String title, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xcc);
        g.drawString(title, 1 + g.getClipWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString(title, -1 + g.getClipWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString(title, g.getClipWidth() / 2, 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString(title, g.getClipWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(title, g.getClipWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
    }

    private String enemyPrefix = "";

    Marker targetDevice;

    /**
     * Handles in-game keys. The menu key opens canvas state 1, the action key removes an enemy on
     * the tile the player faces, and the toggle key switches a device on that tile. The facing is
     * taken from the name of the current animation.
     */
    public final void handleGameKey(int keyCode) {
        if(keyCode == keyMenu || keyCode == keyMenuAlt) {
            canvas.state = 1;
            menuSelection = 0;
        }

        // The faced tile is (x, y+1) for SW, (x-1, y) for NW, (x, y-1) for NE and (x+1, y) for SE,
        // the same steps handleMoveKey uses.
        if(keyCode == keyAction || keyCode == keyActionAlt) {
            int k = 0;
            // The effect offsets start 15 pixels toward the facing side. The k values 1 to 4 pick
            // the tile test below, and k stays 0 for any other animation name, in which case
            // nothing is removed.
            if(player.getCurrentName().equals("busterSW")) {
                effectOffsetX = -15;
                effectOffsetY = 15;
                suckDirX = -10;
                suckDirY = 12;
                k = 1;
            } else if(player.getCurrentName().equals("busterNW")) {
                effectOffsetX = -15;
                effectOffsetY = -15;
                suckDirX = -10;
                suckDirY = 4;
                k = 2;
            } else if(player.getCurrentName().equals("busterNE")) {
                effectOffsetX = 15;
                effectOffsetY = -15;
                suckDirX = 10;
                suckDirY = 4;
                k = 3;
            } else if(player.getCurrentName().equals("busterSE")) {
                effectOffsetX = 15;
                effectOffsetY = 15;
                suckDirX = 10;
                suckDirY = 12;
                k = 4;
            }

            // Only the first enemy on the faced tile is removed. The break also stops the loop
            // after removeElementAt, which shifts the indices after it.
            for(int i1 = 0; i1 < enemies.size(); i1++) {
                AnimatedSprite animatedsprite = (AnimatedSprite)enemies.elementAt(i1);
                if(k == 1) {
                    if(animatedsprite.tileX != player.tileX || animatedsprite.tileY != player.tileY + 1) {
                        continue;
                    }
                    level.removeEntry(animatedsprite);
                    // indexOf("red") greater than 0 tests for "red" after the start of the name,
                    // as in "enemyredSW", where it is found at 5.
                    if(animatedsprite.getCurrentName().indexOf("red") > 0) {
                        enemyPrefix = "red";
                    } else {
                        enemyPrefix = "";
                    }
                    // A removal gives 50 points, starts a 45-unit effect and clears the cached
                    // image so drawEnemyEffect loads the matching one.
                    enemies.removeElementAt(i1);
                    suckTimer = 45;
                    score += 50;
                    playSound("/suck.mid", 1, 1);
                    suckedTotal++;
                    enemyImage = null;
                    break;
                }

                if(k == 2) {
                    if(animatedsprite.tileX != player.tileX - 1 || animatedsprite.tileY != player.tileY) {
                        continue;
                    }
                    level.removeEntry(animatedsprite);
                    if(animatedsprite.getCurrentName().indexOf("red") > 0) {
                        enemyPrefix = "red";
                    } else {
                        enemyPrefix = "";
                    }
                    enemies.removeElementAt(i1);
                    suckTimer = 45;
                    score += 50;
                    playSound("/suck.mid", 1, 1);
                    suckedTotal++;
                    enemyImage = null;
                    break;
                }

                if(k == 3) {
                    if(animatedsprite.tileX != player.tileX || animatedsprite.tileY != player.tileY - 1) {
                        continue;
                    }
                    level.removeEntry(animatedsprite);
                    if (animatedsprite.getCurrentName().indexOf("red") > 0) {
                        enemyPrefix = "red";
                    } else {
                        enemyPrefix = "";
                    }
                    enemies.removeElementAt(i1);
                    suckTimer = 45;
                    score += 50;
                    playSound("/suck.mid", 1, 1);
                    suckedTotal++;
                    enemyImage = null;
                    break;
                }

                if(k == 4) {
                    if(animatedsprite.tileX != player.tileX + 1 || animatedsprite.tileY != player.tileY) {
                        continue;
                    }
                    level.removeEntry(animatedsprite);
                    if(animatedsprite.getCurrentName().indexOf("red") > 0) {
                        enemyPrefix = "red";
                    } else {
                        enemyPrefix = "";
                    }
                    enemies.removeElementAt(i1);
                    suckTimer = 45;
                    score += 50;
                    playSound("/suck.mid", 1, 1);
                    suckedTotal++;
                    enemyImage = null;
                    break;
                }
            }

        }

        // The toggle key uses the same facing table and the same tile tests as the action key, but
        // searches devices.
        if(keyCode == keyToggle || keyCode == keyToggleAlt) {
            int k1 = 0;
            if(player.getCurrentName().equals("busterSW")) {
                effectOffsetX = -15;
                effectOffsetY = 15;
                suckDirX = -10;
                suckDirY = 12;
                k1 = 1;
            } else if(player.getCurrentName().equals("busterNW")) {
                effectOffsetX = -15;
                effectOffsetY = -15;
                suckDirX = -10;
                suckDirY = 4;
                k1 = 2;
            } else if(player.getCurrentName().equals("busterNE")) {
                effectOffsetX = 15;
                effectOffsetY = -15;
                suckDirX = 10;
                suckDirY = 4;
                k1 = 3;
            } else if(player.getCurrentName().equals("busterSE")) {
                effectOffsetX = 15;
                effectOffsetY = 15;
                suckDirX = 10;
                suckDirY = 12;
                k1 = 4;
            }

            // Acts on the first device on the faced tile and then stops. Speed above 5 switches it
            // off, speed 5 raises an alert, and a device that is already off and enabled opens
            // canvas state 51. Speeds 1 to 4 do nothing.
            for(int l1 = 0; l1 < devices.size(); l1++) {
                Marker marker = (Marker)devices.elementAt(l1);
                if(k1 == 1) {
                    if(marker.tileX != player.tileX || marker.tileY != player.tileY + 1) {
                        continue;
                    }
                    // Switching off adds the device's weight to savedEuros and 10 to the score,
                    // and sets speed to 0. For example, a device with speed 15 and weight 20
                    // lowers the next energyLoad by 15 and raises savedEuros by 20.
                    if(marker.speed > 5) {
                        canvas.popupText = marker.name;
                        canvas.euroSavings = marker.weight;
                        canvas.savedEuros += canvas.euroSavings;
                        marker.speed = 0;
                        alertTimer = 15;
                        score += 10;
                        switchedOffCount++;
                        switchedOffTotal++;
                        // Tile 104 is replaced with 112 and the cached buffer dropped so the map
                        // repaints. updateDevices swaps 112 back to 104 when an enemy switches the
                        // device on again.
                        if(level.tiles.getTile(0, player.tileX, player.tileY + 1) == 104) {
                            level.tiles.setTile(0, player.tileX, player.tileY + 1, 112);
                            level.buffer = null;
                        }
                        playSound("/off.mid", 1, 1);
                        canvas.state = 49;
                        marker.enabled = true;
                    } else if(marker.speed == 5) {
                        alertTimer = 15;
                        alertText = marker.text;
                        targetDevice = marker;
                        playSound("/nothing.mid", 1, 1);
                    } else if(marker.speed == 0 && marker.enabled) {
                        playSound("/nothing.mid", 1, 1);
                        canvas.state = 51;
                    }
                    // The break ends the search after the first device on the faced tile, even
                    // when that device needed no action.
                    break;
                }

                if(k1 == 2) {
                    if(marker.tileX != player.tileX - 1 || marker.tileY != player.tileY) {
                        continue;
                    }
                    if(marker.speed > 5) {
                        canvas.popupText = marker.name;
                        canvas.euroSavings = marker.weight;
                        canvas.savedEuros += canvas.euroSavings;
                        if(level.tiles.getTile(0, player.tileX - 1, player.tileY) == 104) {
                            level.tiles.setTile(0, player.tileX - 1, player.tileY, 112);
                            level.buffer = null;
                            System.gc();
                        }
                        marker.speed = 0;
                        alertTimer = 15;
                        score += 10;
                        switchedOffCount++;
                        switchedOffTotal++;
                        playSound("/off.mid", 1, 1);
                        canvas.state = 49;
                        marker.enabled = true;
                    } else if(marker.speed == 5) {
                        alertTimer = 15;
                        alertText = marker.text;
                        targetDevice = marker;
                        playSound("/nothing.mid", 1, 1);
                    } else if(marker.speed == 0 && marker.enabled) {
                        canvas.state = 51;
                        playSound("/nothing.mid", 1, 1);
                    }
                    break;
                }

                if(k1 == 3) {
                    if(marker.tileX != player.tileX || marker.tileY != player.tileY - 1) {
                        continue;
                    }
                    if(marker.speed > 5) {
                        canvas.popupText = marker.name;
                        canvas.euroSavings = marker.weight;
                        canvas.savedEuros += canvas.euroSavings;
                        if(level.tiles.getTile(0, player.tileX, player.tileY - 1) == 104) {
                            level.tiles.setTile(0, player.tileX, player.tileY - 1, 112);
                            level.buffer = null;
                            System.gc();
                        }
                        marker.speed = 0;
                        alertTimer = 15;
                        score += 10;
                        switchedOffCount++;
                        switchedOffTotal++;
                        playSound("/off.mid", 1, 1);
                        canvas.state = 49;
                        marker.enabled = true;
                    } else if(marker.speed == 5) {
                        alertTimer = 15;
                        alertText = marker.text;
                        targetDevice = marker;
                        playSound("/nothing.mid", 1, 1);
                    } else if(marker.speed == 0 && marker.enabled) {
                        canvas.state = 51;
                        playSound("/nothing.mid", 1, 1);
                    }
                    break;
                }

                // The SE case folds the tile test into its condition. Its branches work the same
                // way as the three above.
                if(k1 == 4 && marker.tileX == player.tileX + 1 && marker.tileY == player.tileY) {
                    if(marker.speed > 5) {
                        canvas.popupText = marker.name;
                        canvas.euroSavings = marker.weight;
                        canvas.savedEuros += canvas.euroSavings;
                        if(level.tiles.getTile(0, player.tileX + 1, player.tileY) == 104) {
                            level.tiles.setTile(0, player.tileX + 1, player.tileY, 112);
                            level.buffer = null;
                            System.gc();
                        }
                        marker.speed = 0;
                        alertTimer = 15;
                        score += 10;
                        switchedOffCount++;
                        switchedOffTotal++;
                        playSound("/off.mid", 1, 1);
                        canvas.state = 49;
                        marker.enabled = true;
                    } else if(marker.speed == 5) {
                        alertTimer = 15;
                        alertText = marker.text;
                        targetDevice = marker;
                        playSound("/nothing.mid", 1, 1);
                    } else if(marker.speed == 0 && marker.enabled) {
                        canvas.state = 51;
                        playSound("/nothing.mid", 1, 1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each movement key sets a facing and a target one tile away. The facing changes even when the
     * move is refused, so the next action or toggle uses the new direction.
     */
    public final void handleMoveKey(int keyCode) {
        int fromX = player.tileX;
        int fromY = player.tileY;
        int fromLayer = player.layer;
        int toX = player.tileX;
        int toY = player.tileY;
        int toLayer = player.layer;

        // Character up and down move along y and the left and right keys move along x. Any other
        // key returns at once without changing facing.
        if(keyCode == keyCharUp || keyCode == keyCharUpAlt) {
            toY = player.tileY - 1;
            player.setCurrent("busterNE");
        } else if(keyCode == keyLeft || keyCode == keyLeftAlt) {
            toX = player.tileX - 1;
            player.setCurrent("busterNW");
        } else if(keyCode == keyRight || keyCode == keyRightAlt) {
            toX = player.tileX + 1;
            player.setCurrent("busterSE");
        } else if(keyCode == keyCharDown || keyCode == keyCharDownAlt) {
            toY = player.tileY + 1;
            player.setCurrent("busterSW");
        } else {
            return;
        }
        // A step is made only when canEnter allows it. The tile fields are updated before
        // moveEntry, which receives the old and new positions explicitly.
        if(canEnter(fromX, fromY, toX, toY, level)) {
            player.tileX = toX;
            player.tileY = toY;
            player.layer = toLayer;
            level.moveEntry(player, fromX, fromY, fromLayer, player.tileX, player.tileY, player.layer, false);
        } else {
            // A refused step still calls moveEntry with the same position, and sets frameDelay to
            // 1.
            level.moveEntry(player, fromX, fromY, fromLayer, fromX, fromY, fromLayer, false);
            player.frameDelay = 1;
        }
    }

    /**
     * On the main menu, up or left and OK or right move the selection with wrap-around, and the
     * action key runs the selected item. On sub-screens the keys scroll the info text or return to
     * the menu.
     */
    public final void handleMenuKey(int keyCode) {
        if(screenState == 0) {
            // Wrap-around: from selection 0, up goes to the last item, which is 5 with six items
            // or 6 with seven.
            if(keyCode == keyUp || keyCode == keyUpAlt || keyCode == keyLeft || keyCode == keyLeftAlt) {
                if(menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = menuItems.length - 1;
                }
                return;
            }
            if(keyCode == keyOk || keyCode == keyOkAlt || keyCode == keyRight || keyCode == keyRightAlt) {
                if(menuSelection < menuItems.length - 1) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                return;
            }
            if(keyCode == keyAction || keyCode == keyActionAlt) {
                switch(menuSelection) {
                case 0:
                    canvas.state = 2;
                    playSound("/loop.mid", -1, 0);
                    return;

                // soundMode cycles 0, 1, 2, 0. playSound with category 0 plays nothing after the
                // change to 1 or 2, because soundMode no longer matches. The new setting is stored
                // as text.
                case 1:
                    soundMode++;
                    soundMode %= 3;
                    if(soundMode != 0) {
                        sound.stopPlayback();
                        playSound(null, -1, 0);
                    } else {
                        playSound("/title.mid", 1, 0);
                    }
                    canvas.storage.saveSound((new StringBuffer()).append(soundMode).append("").toString());
                    return;

                case 2:
                    screenState = 2;
                    return;

                case 3:
                    screenState = 3;
                    return;

                case 4:
                    screenState = 4;
                    return;

                // Only sets the canvas flag. Shutting down is left to the canvas.
                case 5:
                    try {
                        canvas.finished = true;
                        return;
                    } catch(Exception ex) {
                        return;
                    }

                // Reachable only from the seven-item menu shown after a game has started. It
                // resets level, score, the switched-off count and the saved euros, and restarts
                // the level.
                case 6:
                    levelIndex = 0;
                    score = 0;
                    switchedOffCount = 0;
                    canvas.startLevel();
                    canvas.state = 2;
                    canvas.savedEuros = 0;
                    playSound("/loop.mid", -1, 0);
                    break;
                }
                return;
            }
        } else {
            // On the info screen every key clears menuRedrawn, so the screen repaints. Scroll keys
            // move helpScroll by scrollStep within its limits, and OK returns to the menu.
            switch(screenState) {
            case 4:
                canvas.lastKey = keyCode;
                menuRedrawn = false;

                if(canvas.lastKey == keyScrollUp || canvas.lastKey == keyScrollUpAlt) {
                    if(helpScroll < 0) {
                        helpScroll += scrollStep;
                        menuRedrawn = false;
                    }
                    break;
                }

                if(canvas.lastKey == keyScrollDown || canvas.lastKey == keyScrollDownAlt) {
                    // Scrolling down stops once helpScroll reaches -textOffset + scrollStep. For
                    // example, with a height of 100 and a step of 20, helpScroll goes 0, -20, -40,
                    // -60, -80 and stops there.
                    if(helpScroll > -textOffset + scrollStep) {
                        helpScroll -= scrollStep;
                        menuRedrawn = false;
                        return;
                    }
                    break;
                }
                // Only OK leaves the info screen. It also starts the game when the screen was
                // opened before play began.
                if(keyCode != keyOk && keyCode != keyOkAlt) {
                    break;
                }
                screenState = 0;
                helpScroll = 0;
                if(!canvas.gameRunning && canvas.infoShown) {
                    canvas.gameRunning = true;
                    canvas.state = 2;
                }
                return;

            default:
                if(keyCode == keyOk || keyCode == keyOkAlt) {
                    screenState = 0;
                    return;
                }
                break;
            }
            // Reached after a break from the switch. On the highscore screen, with a positive best
            // score, the up key opens canvas state 50.
            if((keyCode == keyUp || keyCode == keyUpAlt) && Integer.parseInt((String)splitString(highscores[0], "+").elementAt(1)) > 0 && screenState == 2) {
                canvas.state = 50;
            }
        }
    }

    /**
     * A track plays only when its category matches the current soundMode: 0 for music and 1 for
     * effects. loopCount is passed through as the play count, and -1 is used for looping tracks.
     */
    public final void playSound(String resource, int loopCount, int category) {
        if(resource != null) {
            // With layout row 43 set to 1, any track whose name contains "title" is replaced by
            // the loop track.
            if(resource.indexOf("title") > -1 && loopTitleMusic == 1) {
                resource = "/loop.mid";
            }
        }
        // A null resource is passed on unchanged when the category matches. Errors from the player
        // are caught and only logged.
        if(soundMode == category) {
            try {
                sound.playTrack(resource, loopCount);
            } catch(Exception exception) {
                System.out.println("sound error...");
            }
        }
    }

    int highscoreMark;

    /**
     * Builds the name from the six letters and writes "name+score" into the slot with the lowest
     * stored score that the current score beats, then saves the whole array. If no score is
     * beaten, nothing is stored.
     */
    private void saveHighscore() {
        StringBuffer stringbuffer = new StringBuffer("");
        for(int i = 0; i < nameChars.length; i++) {
            stringbuffer.append(nameChars[i]);
        }

        // j tracks the lowest beaten score and k its index. k stays 100 when nothing is beaten,
        // and the bounds test below then skips the save.
        int j = 99999;
        int k = 100;
        for(int l = 0; l < highscores.length; l++) {
            int i1 = canvas.storage.parseScore(highscores[l]);
            // For example, with stored scores 50, 20 and 80 and a score of 30, only 20 is beaten,
            // so slot 1 is replaced.
            if(score > i1 && j > i1) {
                j = i1;
                k = l;
            }
        }

        if(k < highscores.length) {
            highscores[k] = (new StringBuffer()).append(stringbuffer).append("+").append(score).toString();
            canvas.storage.saveHighScores(highscores);
        }
    }

    /**
     * Splits s on the first character of s1 only and keeps empty fields. For example, "0:5:tv"
     * gives ["0", "5", "tv"], "a::b" gives ["a", "", "b"], and "" gives [""].
     */
    private Vector splitString(String s, String s1) {
        Vector vector = new Vector();
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            // The delimiter is compared as a single char, so a longer s1 acts as its first
            // character.
            if(s.charAt(i) != s1.charAt(0)) {
                stringbuffer.append(s.charAt(i));
            } else {
                vector.addElement(stringbuffer.toString());
                stringbuffer.delete(0, stringbuffer.length());
            }
        }

        vector.addElement(stringbuffer.toString());
        return vector;
    }

    /**
     * Re-centres the view when the player's sprite gets close to the screen edges (10 pixels at
     * the sides, 20 at the top, and a band at the bottom as tall as the sprite plus a fifth of the
     * canvas), or when the player's tile reaches the border of the view.
     */
    public final void updateView() {
        if(player.screenX < 10 || player.screenX > canvas.getWidth() - 10 || player.screenY < 20 || player.screenY > canvas.getHeight() - player.getImage().getHeight() - canvas.getHeight() / 5) {
            centerView();
            return;
        }
        // For example, with cellSize 16 and the view at x 12, the view re-centres once tileX is 12
        // or less, or 27 or more.
        if(player.tileX <= level.viewX || player.tileY <= level.viewY || player.tileX >= level.viewX + cellSize - 1 || player.tileY >= level.viewY + cellSize - 1) {
            centerView();
        }
    }

    /**
     * Every 2400 ms, moves each enemy one step in its current direction, flags a hit when the
     * player stands on the tile ahead, and picks a new random direction when the steps run out or
     * a step is blocked.
     */
    public final void updateEnemies() {
        String s1 = "";
        currentTime = System.currentTimeMillis();
        // Every 2400 ms the enemies positions are adjusted.
        if(currentTime - lastEnemyMoveTime > 2400L) {
            lastEnemyMoveTime = System.currentTimeMillis();
            for(int k = 0; k < enemies.size(); k++) {
                AnimatedSprite animatedsprite;
                // s1 is "red" only for a red enemy, which is matched against the "enemyred"
                // animation names.
                s1 = "";
                if((animatedsprite = (AnimatedSprite)enemies.elementAt(k)).getCurrentName().indexOf("red") > 0) {
                    s1 = "red";
                }
                // offsetY switches between 16 and 17 on each tick, which makes the sprite bob by
                // one pixel.
                if(animatedsprite.offsetY == 17) {
                    animatedsprite.offsetY = 16;
                } else {
                    animatedsprite.offsetY = 17;
                }

                // Pick a new random direction once the steps run out.
                if(animatedsprite.stepsLeft <= 0) {
                    // Each new direction lasts up to 20 steps. A blocked step sets stepsLeft to 0,
                    // so a new direction is picked on the next tick.
                    animatedsprite.stepsLeft = 20;
                    // The remainder of nextInt can be negative, and Math.abs maps it into 0 to 3.
                    // On the tick a direction is picked the enemy does not move.
                    switch(Math.abs(random.nextInt() % 4)) {
                    case 0:
                        animatedsprite.setCurrent((new StringBuffer()).append("enemy").append(s1).append("NE").toString());
                        break;

                    case 1:
                        animatedsprite.setCurrent((new StringBuffer()).append("enemy").append(s1).append("SE").toString());
                        break;

                    case 2:
                        animatedsprite.setCurrent((new StringBuffer()).append("enemy").append(s1).append("SW").toString());
                        break;

                    case 3:
                        animatedsprite.setCurrent((new StringBuffer()).append("enemy").append(s1).append("NW").toString());
                        break;
                    }
                } else if(animatedsprite.getCurrentName().equals((new StringBuffer()).append("enemy").append(s1).append("NE").toString())) {
                    // The player is hit when standing in the enemy's way.
                    if(player != null && player.tileX == animatedsprite.tileX && player.tileY == animatedsprite.tileY - 1) {
                        starTimer = 80;
                    }
                    // canEnter returning true is what allows the step here, the same way
                    // handleMoveKey uses it. The map entry is moved first and the sprite
                    // coordinates updated afterwards.
                    if(canEnter(animatedsprite.tileX, animatedsprite.tileY, animatedsprite.tileX, animatedsprite.tileY - 1, level)) {
                        // The map entry is moved first, with the old coordinates, and the tile
                        // fields follow. The other three directions use the same order.
                        level.moveEntry(animatedsprite, animatedsprite.tileX, animatedsprite.tileY, 0, animatedsprite.tileX, animatedsprite.tileY - 1, 0, false);
                        animatedsprite.tileY--;
                        animatedsprite.stepsLeft--;
                    } else {
                        animatedsprite.stepsLeft = 0;
                    }
                } else if(animatedsprite.getCurrentName().equals((new StringBuffer()).append("enemy").append(s1).append("SE").toString())) {
                    if(player != null && player.tileX == animatedsprite.tileX + 1 && player.tileY == animatedsprite.tileY) {
                        starTimer = 80;
                    }
                    if(canEnter(animatedsprite.tileX, animatedsprite.tileY, animatedsprite.tileX + 1, animatedsprite.tileY, level)) {
                        level.moveEntry(animatedsprite, animatedsprite.tileX, animatedsprite.tileY, 0, animatedsprite.tileX + 1, animatedsprite.tileY, 0, false);
                        animatedsprite.tileX++;
                        animatedsprite.stepsLeft--;
                    } else {
                        animatedsprite.stepsLeft = 0;
                    }
                } else if(animatedsprite.getCurrentName().equals((new StringBuffer()).append("enemy").append(s1).append("SW").toString())) {
                    if(player != null && player.tileX == animatedsprite.tileX && player.tileY == animatedsprite.tileY + 1) {
                        starTimer = 80;
                    }
                    if(canEnter(animatedsprite.tileX, animatedsprite.tileY, animatedsprite.tileX, animatedsprite.tileY + 1, level)) {
                        level.moveEntry(animatedsprite, animatedsprite.tileX, animatedsprite.tileY, 0, animatedsprite.tileX, animatedsprite.tileY + 1, 0, false);
                        animatedsprite.tileY++;
                        animatedsprite.stepsLeft--;
                    } else {
                        animatedsprite.stepsLeft = 0;
                    }
                } else if(animatedsprite.getCurrentName().equals((new StringBuffer()).append("enemy").append(s1).append("NW").toString())) {
                    if(player != null && player.tileX == animatedsprite.tileX - 1 && player.tileY == animatedsprite.tileY) {
                        starTimer = 80;
                    }
                    if(canEnter(animatedsprite.tileX, animatedsprite.tileY, animatedsprite.tileX - 1, animatedsprite.tileY, level)) {
                        level.moveEntry(animatedsprite, animatedsprite.tileX, animatedsprite.tileY, 0, animatedsprite.tileX - 1, animatedsprite.tileY, 0, false);
                        animatedsprite.tileX--;
                        animatedsprite.stepsLeft--;
                    } else {
                        animatedsprite.stepsLeft = 0;
                    }
                }
            }

        }
    }

    /**
     * Sums the power drain of all devices and lets the enemies switch a random device back on.
     */
    public final void updateDevices() {
        // Sums the speed of every device into energyLoad and of the devices near the player into
        // nearbyDrain. At most one device per call can be switched back on.
        nearbyDrain = 0;
        energyLoad = 0;
        int i = 0;
        // devices must not be empty, because the modulo by devices.size() would divide by zero.
        int j = Math.abs(random.nextInt() % devices.size());
        for(int k = 0; k < devices.size(); k++) {
            Marker marker;
            // A device's speed is added before the switch-on test below, so a device switched on
            // in this call counts from the next call.
            energyLoad += (marker = (Marker)devices.elementAt(k)).speed;
            // A device counts as near when both its x and y differ from the player's by at most 1,
            // so the 3 × 3 block around the player is covered.
            if(marker.speed > 0 && Math.abs(marker.tileY - player.tileY) <= 1 && Math.abs(marker.tileX - player.tileX) <= 1) {
                nearbyDrain += marker.speed;
            }
            // Switching on needs more than 10 seconds played, at least one enemy, the random
            // device index, elapsed seconds divisible by 40 / enemies.size(), no earlier switch in
            // this call, and a device that is currently off. For example, 4 enemies allow it every
            // 10 seconds, and 3 enemies every 13.
            if(elapsedSeconds > 10L && enemies.size() > 0 && j == k && elapsedSeconds % (40 / enemies.size()) == 0L && i == 0 && marker.speed <= 0) {
                marker.speed = 15;
                marker.enabled = false;
                score -= 15;
                if(score < 0) {
                    score = 0;
                }
                // Reverses the tile swap done by handleGameKey. centerView also marks the map
                // dirty so the change is repainted.
                if(level.tiles.getTile(0, marker.tileX, marker.tileY) == 112) {
                    level.tiles.setTile(0, marker.tileX, marker.tileY, 104);
                    centerView();
                }
                i = 1;
            }
        }

    }

    /**
     * Direction values set by handleGameKey from the player's facing: -10 or 10 on x, and 12 or 4
     * on y.
     */
    int suckDirX = 0;

    int suckDirY = 0;

    /**
     * Set to 10 in the constructor.
     */
    public int levelCount;

    String[] highscores = null;

    public long lastActionTime;
}
