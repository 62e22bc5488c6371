/*
 * Loads the game's numbered jar resources into static state and draws from it: a bitmap font laid
 * out as one strip of glyphs, a sprite sheet with a table of frames, plain images, a palette and
 * MIDI players. init must run before any sound is created, because createPlayer opens resources
 * through the stored instance. reset must run before loadSounds, which fills the array reset
 * allocates. Load failures are swallowed and leave the earlier empty tables in place, so text then
 * measures as zero and draws nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's resources, numbered files in the jar: the bitmap font, the sprites, images, the
 * palette and sound.
 */
public final class Assets
{

    // Resource numbers: font image and metrics, sprite table and image; sound n is resource 9 + n.
    private static final int FONT_IMAGE = 0;
    private static final int FONT_METRICS = 1;
    private static final int SPRITE_TABLE = 2;
    private static final int SPRITE_IMAGE = 3;
    private static final int FIRST_SOUND = 9;
    private static final int SOUND_COUNT = 2;
    // Colours 1 to 4: panel fill, dark line, frame, light line.
    private static final int palette[] = {
        0, 0x2c2a26, 0x131211, 0x8c8a80, 0xd0cdc0
    };
    private static Assets instance;
    private static Image fontImage;
    private static int fontHeight;
    private static int charSpacing;
    private static byte glyphWidths[];
    private static short glyphX[];
    private static Image spriteImage;
    /**
     * For each sprite id and frame: x, y, width and height in the sprite image, the draw offset
     * x and y, then x and y of each anchor point.
     */
    private static short frames[][][];
    private static Image images[];
    private static Player sounds[];
    private static Player music;
    private static boolean soundOn;

    public static final void init(Assets assets)
    {
        // Kept for createPlayer, which is static and has no Assets argument of its own.
        instance = assets;
    }

    public static final void reset()
    {
        fontImage = null;
        // Empty tables rather than null let getTextWidth run before loadFont and return 0.
        glyphWidths = new byte[0];
        spriteImage = null;
        frames = new short[0][][];
        images = new Image[0];
        // Sized to SOUND_COUNT so that loadSounds and playSound can index it. The slots stay null
        // until loadSounds fills them.
        sounds = new Player[SOUND_COUNT];
        music = null;
    }

    public final InputStream openResource(int id) throws IOException
    {
        // Resource n is the jar entry at the root named by its decimal number, so id 3 opens "/3".
        String name = new StringBuffer().append("/").append(id).toString();
        InputStream stream = getClass().getResourceAsStream(name);
        // getResourceAsStream gives null for a missing entry. Turning that into an IOException
        // lets each loader's catch skip the resource.
        if(stream == null)
            throw new IOException(name);
        return stream;
    }

    public static final void loadFont(Assets assets)
    {
        try
        {
            // Metrics: height, spacing, glyph count, then one width per glyph code. The glyphs
            // stand side by side in the font image.
            DataInputStream input = new DataInputStream(assets.openResource(FONT_METRICS));
            fontHeight = input.readByte();
            charSpacing = input.readByte();
            // The glyph count is read unsigned, so the font holds up to 255 glyph codes.
            byte widths[] = new byte[input.readUnsignedByte()];
            glyphX = new short[widths.length];
            int x = 0;
            for(int n = 0; n < widths.length; n++)
            {
                // glyphX holds each glyph's left edge as the running sum of the widths before it:
                // widths 4, 6 and 5 give x 0, 4 and 10.
                glyphX[n] = (short)x;
                widths[n] = input.readByte();
                x += widths[n];
            }

            input.close();
            fontImage = Image.createImage(assets.openResource(FONT_IMAGE));
            // glyphWidths is set only after the image has loaded, so a failure leaves the font
            // measuring as empty.
            glyphWidths = widths;
        }
        catch(IOException ioexception) { }
    }

    public static final void loadSprites(Assets assets)
    {
        try
        {
            // Table: sprite count, then for each id a frame count and, for each frame, its
            // anchor count and the shorts of its entry in frames.
            DataInputStream input = new DataInputStream(assets.openResource(SPRITE_TABLE));
            short table[][][] = new short[input.readUnsignedByte()][][];
            for(int id = 0; id < table.length; id++)
            {
                table[id] = new short[input.readUnsignedByte()][];
                for(int n = 0; n < table[id].length; n++)
                {
                    // Each frame has six fixed shorts plus two per anchor, so a frame with two
                    // anchors reads ten shorts.
                    short frame[] = new short[6 + 2 * input.readUnsignedByte()];
                    for(int i = 0; i < frame.length; i++)
                        frame[i] = input.readShort();

                    table[id][n] = frame;
                }

            }

            input.close();
            spriteImage = Image.createImage(assets.openResource(SPRITE_IMAGE));
            // frames is replaced only after both the table and the image were read.
            frames = table;
        }
        catch(IOException ioexception) { }
    }

    public static final void loadImages(Assets assets, int first, int count)
    {
        // The array starts at id 0, so getImage takes resource numbers directly. Entries below
        // first, and any resource that failed to load, stay null.
        images = new Image[first + count];
        for(int id = first; id < first + count; id++)
            try
            {
                images[id] = Image.createImage(assets.openResource(id));
            }
            catch(IOException ioexception) { }

    }

    public static final Image getImage(int id)
    {
        return images[id];
    }

    public static final void loadSounds(Assets assets)
    {
        for(int n = 0; n < SOUND_COUNT; n++)
            sounds[n] = createPlayer(FIRST_SOUND + n);

    }

    /**
     * A player for a MIDI resource, or null where the runtime has no working audio.
     */
    private static Player createPlayer(int id)
    {
        try
        {
            // Any Throwable, such as a runtime without MIDI, ends in null, and every caller skips
            // null players.
            Player player = Manager.createPlayer(instance.openResource(id), "audio/midi");
            if(player != null && player.getState() != Player.CLOSED)
                return player;
        }
        catch(Throwable throwable) { }
        return null;
    }

    public static final void preload(int n, Assets assets)
    {
        try
        {
            // A failed prefetch is ignored, and the player is still started later on demand.
            if(sounds[n] != null)
                sounds[n].prefetch();
        }
        catch(Exception exception) { }
    }

    public static final void setSoundOn(boolean on)
    {
        soundOn = on;
        // Only the music is stopped here. Effect players are left as they are, but playSound
        // refuses to start new ones while sound is off.
        if(!on && music != null)
            try
            {
                music.stop();
            }
            catch(Exception exception) { }
    }

    public static final boolean isSoundOn()
    {
        return soundOn;
    }

    public static final void playSound(int n, int loops)
    {
        if(!soundOn || sounds[n] == null)
            return;
        // A player may close itself at the end of its media; a new one replaces it.
        if(sounds[n].getState() == Player.CLOSED)
            sounds[n] = createPlayer(FIRST_SOUND + n);
        // loops goes to setLoopCount, where the MIDP media API takes -1 as endless.
        start(sounds[n], loops);
    }

    public final void playMusic(int id)
    {
        // Music needs both the sound switch here and the canvas's music setting. Each call builds
        // a fresh player and plays it once.
        if(soundOn && GameCanvas.getInstance().musicOn)
        {
            music = createPlayer(id);
            start(music, 1);
        }
    }

    private static void start(Player player, int loops)
    {
        try
        {
            if(player != null)
            {
                // setLoopCount comes before start because the MIDP API rejects it on a started
                // player.
                player.setLoopCount(loops);
                player.start();
            }
        }
        catch(Exception exception) { }
    }

    public static final void setColor(Graphics graphics, int n)
    {
        graphics.setColor(palette[n]);
    }

    public static final int getFontHeight()
    {
        return fontHeight;
    }

    public static final int getCharSpacing()
    {
        return charSpacing;
    }

    public static final int getSpaceWidth()
    {
        return glyphWidths[10];
    }

    /**
     * Width of the glyph codes from off, at most len of them and none from a -1 on. Codes with
     * no glyph take no room.
     */
    public static final int getTextWidth(byte text[], int off, int len)
    {
        int width = 0;
        // A -1 code ends the text early, even when len reaches further.
        for(int n = off; n < off + len && text[n] != -1; n++)
            if(text[n] >= 0 && text[n] < glyphWidths.length)
                width += glyphWidths[text[n]] + charSpacing;

        // Spacing is added after every glyph, so the last gap is taken off: widths 4 and 6 with
        // spacing 1 give 4 + 1 + 6 + 1 - 1 = 11.
        return width != 0 ? width - charSpacing : 0;
    }

    public static final void drawText(Graphics graphics, byte text[], int off, int len, int x, int y, int anchor)
    {
        if(fontImage == null)
            return;
        // HCENTER shifts left by half the measured width, rounded down by the shift, and RIGHT
        // shifts by the whole width. Otherwise x is the left edge.
        if((anchor & Graphics.HCENTER) != 0)
            x -= getTextWidth(text, off, len) >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0)
            x -= getTextWidth(text, off, len);
        // Vertical anchoring uses the font's full line height, not the drawn extent of the glyphs.
        if((anchor & Graphics.VCENTER) != 0)
            y -= fontHeight >> 1;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            y -= fontHeight;
        for(int n = off; n < off + len && text[n] != -1; n++)
        {
            byte code = text[n];
            if(code >= 0 && code < glyphWidths.length)
            {
                // Each glyph is cut from the strip at its glyphX offset, at full font height, and
                // drawn untransformed with its top-left at the pen.
                graphics.drawRegion(fontImage, glyphX[code], 0, glyphWidths[code], fontHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                // The pen advances exactly as getTextWidth counts, so centred or right-aligned
                // text lands where it was measured.
                x += glyphWidths[code] + charSpacing;
            }
        }

    }

    public static final void drawSprite(Graphics graphics, int id, int frame, int x, int y)
    {
        short entry[] = frames[id][frame];
        // Shorts 0 to 3 are the source rectangle and 4 and 5 are added to the position. The
        // anchors from index 6 on play no part in drawing.
        graphics.drawRegion(spriteImage, entry[0], entry[1], entry[2], entry[3], 0, x + entry[4], y + entry[5], Graphics.TOP | Graphics.LEFT);
    }

    public static final int getSpriteWidth(int id, int frame)
    {
        return frames[id][frame][2];
    }

    public static final int getSpriteHeight(int id, int frame)
    {
        return frames[id][frame][3];
    }

    public static final int getAnchorX(int id, int frame, int n)
    {
        // Anchor n sits at shorts 6 + 2n and 7 + 2n, so anchor 1 is read from shorts 8 and 9.
        return frames[id][frame][6 + 2 * n];
    }

    public static final int getAnchorY(int id, int frame, int n)
    {
        return frames[id][frame][7 + 2 * n];
    }
}
