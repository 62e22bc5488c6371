/*
 * Starts the MIDlet under MicroEmulator with the given manifest text and checks the first screen,
 * the forced locale and its settings record, the exit question, the extra link and pausing on
 * hide. The Force-Locale and Extra-Link attributes change which screen opens first and which
 * entries the main menu lists.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Start, exit, the extra link and hiding, through the MIDlet as MicroEmulator runs it. */
public class StartTest
{

    @Test
    public void withoutForcedLocaleTheLanguageMenuOpensWithNoBackKey() throws Exception
    {
        // With an empty manifest the first screen is 29, and the right soft key is 0.
        Phone phone = new Phone("");
        assertEquals(29, phone.screen());
        assertEquals(0, ((Integer)Phone.get(phone.canvas, "rightSoftKey")).intValue());
    }

    @Test
    public void forcedLocaleLoadsItsTableAndAsksForSound() throws Exception
    {
        // A forced locale skips screen 29 and opens 77. String 16 must then match the encoded
        // Spanish text.
        Phone phone = new Phone("Force-Locale: auto-es\n");
        assertEquals(77, phone.screen());
        assertArrayEquals(phone.canvas.encodeText("JUGAR"), phone.canvas.getString(16).getBytes());
        // version 2, vibration on, music on, language 2
        assertArrayEquals(new byte[] {0, 0, 0, 2, 1, 1, 2}, Phone.record("gamesett"));
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception
    {
        Phone phone = new Phone("").toMainMenu();
        assertEquals(25, phone.screen());
        // Without Extra-Link the main menu lists five entries.
        assertArrayEquals(new short[] {16, 21, 22, 23, 11}, phone.menu());
        // Right soft opens question 81, and right soft again returns to 25. Choosing entry 11 asks
        // the same question, and left soft must end the MIDlet.
        phone.press(RIGHT_SOFT);
        assertEquals(81, phone.screen());
        phone.press(RIGHT_SOFT);
        assertEquals(25, phone.screen());
        phone.press(UP).press(FIRE);
        assertEquals(81, phone.screen());
        phone.pressToEnd(LEFT_SOFT);
    }

    @Test
    public void moreGamesRequestsTheAddressAndEnds() throws Exception
    {
        // The listener collects every emulator message text, so the request for the link can be
        // seen.
        final StringBuffer messages = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                messages.append(text);
            }
        });
        Phone phone = new Phone("Extra-Link: http://localhost/more\n").toMainMenu();
        // Extra-Link adds entry 24 before 11, and two up presses select it.
        assertArrayEquals(new short[] {16, 21, 22, 23, 24, 11}, phone.menu());
        phone.press(UP).press(UP).pressToEnd(FIRE);
        // Gives the request time to be reported before the check.
        Phone.pause(100);
        assertTrue(messages.toString(), messages.toString().endsWith("http://localhost/more"));
    }

    @Test
    public void hidingOrPausingDuringPlayOpensThePauseMenuAndTicks() throws Exception
    {
        Phone phone = new Phone("").toMainMenu().play();
        // Hiding and showing during play must lead to pause screen 26 within two frames. The same
        // must happen after pauseApp and startApp.
        phone.canvas.hideNotify();
        phone.canvas.showNotify();
        phone.frames(2);
        assertEquals(26, phone.screen());
        phone.press(FIRE);
        assertEquals(0, phone.screen());
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        phone.frames(2);
        assertEquals(26, phone.screen());
    }
}
