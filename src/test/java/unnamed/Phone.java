/*
 * A test harness that writes a temporary descriptor, boots the MIDlet in MicroEmulator's headless
 * host and then calls the shared GameCanvas directly. Waiting is counted in game frames by
 * watching the canvas's private lastTick change. State is read by reflection on private fields, so
 * the names used here must match those of the canvas and the stage. press is the building block:
 * toMainMenu and play chain presses, and walkTo plans moves with a breadth-first search over the 8
 * by 8 board.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import game.MOHApp;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and works its keys as a player does: each
 * key goes down, stays down for a few frames and comes back up.
 */
final class Phone
{
    /**
     * Negative key codes, passed straight to keyPressed and keyReleased.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    GameCanvas canvas;

    /**
     * Starts the game with these descriptor lines ("Name: value", one a line) beside the version.
     */
    Phone(String attributes) throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        // Version 1.2.3 always comes first, and the about test reads it back. The given attributes
        // add further lines.
        writer.write("MIDlet-Version: 1.2.3\n" + attributes);
        writer.close();
        // The tests read game statics such as Assets directly, which relies on the MIDlet's
        // classes coming from this system loader.
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "game.MOHApp"});
        canvas = GameCanvas.getInstance();
        // Waits two ticks so the first frames after startApp have run before the test acts.
        frames(2);
    }

    /**
     * Ends the running MIDlet and starts it anew in the same host, with the same record stores.
     */
    void restart()
    {
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A restart builds a new canvas, so the reference is fetched again.
        canvas = GameCanvas.getInstance();
        frames(2);
    }

    void frames(int count)
    {
        // One five-second deadline covers all the frames, so a stalled timer fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        for(int n = 0; n < count; n++)
        {
            Object tick = get(canvas, "lastTick");
            // Compares the boxed values by equals, so any change counts as a frame, not only a
            // rise.
            while(tick.equals(get(canvas, "lastTick")))
            {
                assertTrue("the game stopped ticking", System.currentTimeMillis() < end);
                pause(2);
            }
        }
    }

    /**
     * The key stays down for two frames and up for two, so code acting on held keys and on release
     * both see it, and the next press starts with every key up.
     */
    Phone press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
        return this;
    }

    /**
     * Presses a key that ends the game, and waits until the host has taken the MIDlet down.
     */
    void pressToEnd(int keyCode)
    {
        // No release follows. The loop waits until the host no longer runs a MOHApp.
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 5000;
        while(MIDletBridge.getCurrentMIDlet() instanceof MOHApp)
        {
            assertTrue("the game did not end", System.currentTimeMillis() < end);
            pause(2);
        }
    }

    Phone press(int keyCode, int times)
    {
        for(int n = 0; n < times; n++)
            press(keyCode);
        return this;
    }

    int screen()
    {
        return ((Byte)get(canvas, "screenId")).intValue();
    }

    Stage stage()
    {
        return (Stage)get(canvas, "stage");
    }

    short[] menu()
    {
        return (short[])get(canvas, "menuItems");
    }

    /**
     * From a first start on the language menu: English, sound off, past the title to the main menu.
     */
    Phone toMainMenu()
    {
        return press(FIRE).press(RIGHT_SOFT).press(FIRE);
    }

    /**
     * From the main menu, starts the level under the level list's cursor and waits until it is
     * loaded.
     */
    Phone play()
    {
        press(FIRE).press(FIRE);
        // Loading clears a row per tick, so this waits a frame at a time until the state leaves 1.
        while(stage().state == 1)
            frames(1);
        return this;
    }

    /**
     * Walks to item after item (1 bomb, 2 target) while the level goes on, at most 30 times, and
     * gives the number of key presses.
     */
    int walkWhilePlaying(int item)
    {
        int presses = 0;
        // Each walk can end the level, so the state is checked before the next one.
        for(int n = 0; n < 30 && stage().state == 2; n++)
            presses += walkTo(item);
        return presses;
    }

    /**
     * Walks the player to the nearest cell holding item (1 bomb, 2 target), around the other
     * items where it can, and gives the number of key presses.
     */
    int walkTo(int item)
    {
        Stage stage = stage();
        byte board[][] = (byte[][])get(stage, "board");
        // Cells are numbered row * 8 + column, which the queue, from and path all share.
        int start = ((Integer)get(stage, "playerY")).intValue() * 8 + ((Integer)get(stage, "playerX")).intValue();
        int keys[] = {UP, DOWN, LEFT, RIGHT};
        int steps[] = {-8, 8, -1, 1};
        // The first pass (safe 1) steps only on empty cells or the wanted item. If that reaches
        // nothing, the second pass may cross anything.
        for(int safe = 1; safe >= 0; safe--)
        {
            int from[] = new int[64];
            java.util.Arrays.fill(from, -1);
            int queue[] = new int[64];
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            // from doubles as the visited mark: -1 means unvisited, and the start points to
            // itself.
            from[start] = start;
            while(head < tail)
            {
                int cell = queue[head++];
                // The queue visits cells in order of distance, so the first match is a nearest
                // one.
                if(cell != start && board[cell / 8][cell % 8] == item)
                {
                    int path[] = new int[64];
                    int length = 0;
                    // The path is collected backward from the item, so its last entry is the first
                    // step and is pressed first.
                    for(; cell != start; cell = from[cell])
                        path[length++] = cell;
                    // One key press per step, so the count equals the path length.
                    int presses = length;
                    while(length-- > 0)
                    {
                        int previous = from[path[length]];
                        // Finds the direction whose step turns the previous cell into this one.
                        for(int d = 0; d < 4; d++)
                            if(previous + steps[d] == path[length])
                                press(keys[d]);
                    }
                    return presses;
                }
                for(int d = 0; d < 4; d++)
                {
                    int next = cell + steps[d];
                    // Up and down (d 0 and 1) need only the range check. Left and right must also
                    // stay in the same row, so cell 7 plus 1 is refused even though 8 is on the
                    // board.
                    boolean inside = next >= 0 && next < 64 && (d < 2 || next / 8 == cell / 8);
                    if(inside && from[next] == -1 && (safe == 0 || board[next / 8][next % 8] == 0 || board[next / 8][next % 8] == item))
                    {
                        from[next] = cell;
                        queue[tail++] = next;
                    }
                }
            }
        }
        // Reached only when the item is absent, or unreachable even on the second pass.
        throw new IllegalStateException("no way to item " + item);
    }

    static byte[] record(String store) throws Exception
    {
        // false opens only an existing store. The tests read record 1 of it.
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte record[] = records.getRecord(1);
        records.closeRecordStore();
        return record;
    }

    static Object get(Object owner, String name)
    {
        try
        {
            // getDeclaredField looks only at the owner's own class, so inherited fields are not
            // found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(Exception exception)
        {
            // Reflection failures become unchecked, so the helpers need no throws clauses.
            throw new IllegalStateException(exception);
        }
    }

    static void pause(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException exception)
        {
            throw new IllegalStateException(exception);
        }
    }
}
