/*
 * Drives the whole game through Phone, pressing keys as a player would. It checks the language,
 * settings, help and about screens, and the text wrapping and drawing they rely on, by reading the
 * canvas's private fields and the record stores. Each test starts a fresh phone, and screen and
 * text ids are the canvas's own numbers, compared as they stand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Language, settings, help and about, and the text they are drawn with. */
public class MenusTest
{

    @Test
    public void languageChoiceLoadsItsTableIsSavedAndReturnsToSettings() throws Exception
    {
        Phone phone = new Phone("");
        // On a first start the language list is current. Two DOWNs and FIRE pick its third entry.
        phone.press(DOWN).press(DOWN).press(FIRE);
        assertEquals(77, phone.screen());
        assertArrayEquals(phone.canvas.encodeText("JUGAR"), phone.canvas.getString(16).getBytes());
        // The choice is stored at once: byte 6 of the settings record holds its index.
        assertEquals(2, Phone.record("gamesett")[6]);
        // Leaves for the menus, finds the language list again and picks an entry further down.
        phone.press(RIGHT_SOFT).press(FIRE).press(DOWN).press(FIRE).press(DOWN, 3).press(FIRE);
        assertEquals(29, phone.screen());
        phone.press(UP).press(FIRE);
        assertEquals(27, phone.screen());
        // The record stores survive the restart, so the second choice's text table comes back with
        // the game.
        phone.restart();
        assertEquals(77, phone.screen());
        assertArrayEquals(phone.canvas.encodeText("JOGAR"), phone.canvas.getString(16).getBytes());
    }

    @Test
    public void settingsFlipOnSelectLeftAndRightAndAreReadBack() throws Exception
    {
        Phone phone = new Phone("").toMainMenu().press(DOWN).press(FIRE);
        assertEquals(27, phone.screen());
        // FIRE on the first setting turns sound on and LEFT turns it off again, so either key
        // flips it.
        phone.press(FIRE);
        assertTrue(Assets.isSoundOn());
        phone.press(LEFT);
        assertFalse(Assets.isSoundOn());
        // RIGHT flips the second setting and LEFT_SOFT the third, leaving vibration and music off.
        phone.press(DOWN).press(RIGHT).press(DOWN).press(LEFT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get(phone.canvas, "vibrateOn"));
        assertFalse(phone.canvas.musicOn);
        // version 2, vibration off, music off, language 0
        assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 0, 0}, Phone.record("gamesett"));
        // After a restart, both off states are read back from the record.
        phone.restart();
        assertEquals(Boolean.FALSE, Phone.get(phone.canvas, "vibrateOn"));
        assertFalse(phone.canvas.musicOn);
    }

    @Test
    public void helpTopicsPageForwardAndBackAndReturnToHelp() throws Exception
    {
        // Help is screen 28. Topic n opens screen 50 + n.
        Phone phone = new Phone("").toMainMenu().press(DOWN, 2).press(FIRE);
        assertEquals(28, phone.screen());
        int longest = 0;
        for(int topic = 0; topic < 3; topic++)
        {
            phone.press(DOWN, topic).press(FIRE);
            assertEquals(50 + topic, phone.screen());
            byte labels[][] = (byte[][])Phone.get(phone.canvas, "footerParts");
            int pages = ((Byte)Phone.get(phone.canvas, "pageCount")).intValue();
            // Seven lines to a page, rounded up: 15 lines give (15 + 6) / 7 = 3 pages.
            assertEquals((phone.canvas.lineCount + 6) / 7, pages);
            // Footer parts by index: part 0 is text 53, part 2 is the page number as one raw byte,
            // and part 4 is the page count in digits.
            assertArrayEquals(phone.canvas.getString(53).getBytes(), labels[0]);
            assertArrayEquals(phone.canvas.toDigits(pages), labels[4]);
            for(int page = 2; page <= pages; page++)
            {
                // Soft key 10 is offered while a later page remains. Pressing it turns the page,
                // and part 2 follows it.
                assertEquals(10, ((Integer)Phone.get(phone.canvas, "leftSoftKey")).intValue());
                phone.press(LEFT_SOFT);
                assertArrayEquals(new byte[] {(byte)page}, labels[2]);
            }
            // On the last page the left soft key is gone.
            assertEquals(0, ((Integer)Phone.get(phone.canvas, "leftSoftKey")).intValue());
            // LEFT steps back one page. pageIndex counts from 0, so the last of 3 pages falls back
            // to 1, and a single page stays at 0.
            phone.press(LEFT);
            assertEquals(Math.max(pages - 2, 0), ((Byte)Phone.get(phone.canvas, "pageIndex")).intValue());
            phone.press(RIGHT_SOFT);
            assertEquals(28, phone.screen());
            longest = Math.max(longest, pages);
        }
        // At least one topic must span several pages, or the paging loop never ran.
        assertTrue(longest > 1);
    }

    @Test
    public void aboutShowsTheVersionPagesAndGoesBackWhereItCameFrom() throws Exception
    {
        // About is the fourth main menu entry and opens screen 53.
        Phone phone = new Phone("").toMainMenu().press(DOWN, 3).press(FIRE);
        assertEquals(53, phone.screen());
        // Text 36 followed by the MIDlet-Version that Phone writes into the descriptor. The '|'
        // after it means the version ends a wrapped line.
        String version = new String(phone.canvas.getString(36).getBytes()) + new String(phone.canvas.encodeText("1.2.3"));
        assertTrue(text(phone.canvas).indexOf(version + "|") >= 0);
        // LEFT_SOFT turns to the second page, index 1.
        phone.press(LEFT_SOFT);
        assertEquals(1, ((Byte)Phone.get(phone.canvas, "pageIndex")).intValue());
        // RIGHT_SOFT returns to where about was opened: the main menu here, and screen 26 when it
        // was opened from play.
        phone.press(RIGHT_SOFT);
        assertEquals(25, phone.screen());
        phone.play().press(RIGHT_SOFT).press(DOWN, 4).press(FIRE);
        assertEquals(53, phone.screen());
        phone.press(RIGHT_SOFT);
        assertEquals(26, phone.screen());
    }

    @Test
    public void wrappingBreaksAtSpacesAndLineEndsAndKeepsOnlyWhatFits() throws Exception
    {
        GameCanvas canvas = new Phone("").canvas;
        // MAIN MENU fits whole in its own width, and breaks at its space with one pixel less
        byte menu[] = canvas.getString(43).getBytes();
        // The exact pixel width is the narrowest line that still holds the whole text.
        int width = Assets.getTextWidth(menu, 0, menu.length);
        canvas.setText(43, width);
        assertEquals(glyphs(canvas, "MAIN MENU|"), text(canvas));
        canvas.setText(43, width - 1);
        assertEquals(glyphs(canvas, "MAIN|MENU|"), text(canvas));
        // a leading line end gives an empty first line, however wide the lines may be
        canvas.setText(37, 1000);
        assertEquals(glyphs(canvas, "|THANK YOU FOR PLAYING!|"), text(canvas));
        // every line of a long text fits, and together they hold all its words in order
        canvas.setText(39, 136);
        // Text 39's line-end character 0x7f becomes a newline on one side, and each '|' does on
        // the other, so the two must match line for line.
        assertEquals(canvas.getString(39).replace('\u007f', '\n') + "\n", text(canvas).replace('|', '\n'));
        byte lines[][] = (byte[][])Phone.get(canvas, "textLines");
        // Measuring stops at each line's -1 end, before the length of 55 is reached.
        for(int n = 0; n < canvas.lineCount; n++)
            assertTrue(Assets.getTextWidth(lines[n], 0, 55) <= 136);
    }

    @Test
    public void textIsMeasuredAndDrawnUpToTheRowEndFromItsAnchor() throws Exception
    {
        // Building a Phone loads the font; the instance itself is not needed.
        new Phone("");
        // The codes after the -1 must neither count nor draw.
        byte row[] = {32, 33, 34, -1, 35, 36};
        int width = Assets.getTextWidth(row, 0, 3);
        assertEquals(width, Assets.getTextWidth(row, 0, row.length));
        // A new mutable image is all white, so any other pixel is glyph ink.
        Image image = Image.createImage(100, 20);
        Assets.drawText(image.getGraphics(), row, 0, row.length, 50, 10, Graphics.HCENTER | Graphics.VCENTER);
        int pixels[] = new int[100 * 20];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 20);
        int first = 100;
        int last = -1;
        for(int n = 0; n < pixels.length; n++)
            if((pixels[n] & 0xffffff) != 0xffffff)
            {
                first = Math.min(first, n % 100);
                last = Math.max(last, n % 100);
            }
        // Centred at 50, the ink starts at 50 - width / 2 rounded down and spans exactly width
        // columns. This holds only when the outer glyphs have ink at their edges.
        assertEquals(50 - (width >> 1), first);
        assertEquals(50 - (width >> 1) + width - 1, last);
    }

    /**
     * Glyph codes of s, with '|' kept as the end of a line.
     */
    private static String glyphs(GameCanvas canvas, String s)
    {
        StringBuffer text = new StringBuffer();
        int start = 0;
        // Splits at each '|' and encodes each piece, so anything after the last '|' is dropped.
        // Every expected string here ends with '|'.
        for(int end; (end = s.indexOf('|', start)) >= 0; start = end + 1)
            text.append(new String(canvas.encodeText(s.substring(start, end)))).append('|');
        return text.toString();
    }

    /**
     * The wrapped lines, each ended by '|', which is no glyph code.
     */
    private static String text(GameCanvas canvas)
    {
        byte lines[][] = (byte[][])Phone.get(canvas, "textLines");
        StringBuffer text = new StringBuffer();
        for(int n = 0; n < canvas.lineCount; n++)
        {
            // Each stored line must end with a -1, which stops this loop.
            for(int i = 0; lines[n][i] != -1; i++)
                text.append((char)lines[n][i]);
            text.append('|');
        }
        return text.toString();
    }
}
