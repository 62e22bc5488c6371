/*
 * Full-screen MIDP canvas that runs the game loop, turns device key events into bit masks, and
 * saves settings and game records to RMS. It also loads a text table for the chosen language,
 * wraps text into fixed-size lines, and draws and drives every menu and text screen. When the
 * current screen is 0, it hands input, time and drawing to Stage. startTimer schedules a task
 * every 15 ms that calls update and then repaint; paint clears repaintPending so the next frame
 * can run. setScreen fills the shared screen state (screenId, cursor, menuItems, headerId, soft
 * keys, wrapped lines), which drawScreen and handleInput then read, grouping screen ids by id /
 * 25. create must run before getInstance returns a canvas.
 */
package unnamed;

import game.MOHApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Key events arrive on the event thread while update and paint run on the timer thread. The queue
 * is shared through synchronized methods on this instance.
 */
public final class GameCanvas extends Canvas
{

    /**
     * The midlet, used here for app properties, Display vibration and destroyApp.
     */
    private MOHApp app;
    /**
     * Stored in the settings record; vibrate does nothing while it is false.
     */
    private boolean vibrateOn;
    /**
     * Stored in the settings record and toggled by options menu item 29.
     */
    public boolean musicOn;
    private Assets drawer = new Assets();
    // text table resource for each language
    private static final short[] langIds = { 
        4, 6, 5
    };
    /**
     * Text ids of the language menu rows. Row n matches langIndex n and langIds[n], so handleInput
     * can use the language-screen cursor directly as langIndex.
     */
    private static final short[] languageItems = { 
        2, 3, 4
    };
    /**
     * Indexes langIds and languageItems. parseLocale gives 0 to 2, and the value is stored as one
     * byte in the settings record.
     */
    public static int langIndex = 0;
    /**
     * Set by detectLocale when no locale parses or Force-Locale starts with "menu". It makes the
     * constructor open language screen 29, and after a choice the flow goes on to screen 77 and
     * the flag is cleared.
     */
    private boolean askLanguage;
    /**
     * 0 means gameplay. Other ids are grouped by id / 25: 1 is the slot list, 25 to 29 are menus,
     * 50 to 53 are paged text, and 75 to 81 are prompts.
     */
    private byte screenId;
    /**
     * Selected row of the current menu or slot list. It is also used as the slot number when a
     * slot is chosen.
     */
    private byte cursor;
    private short headerId;
    /**
     * When set, the next paint of a non-game screen first draws the stage behind the menu, then
     * clears the flag.
     */
    private boolean repaintNeeded;
    /**
     * Text ids of the rows in a group-1 menu, or level-name text ids on the slot screen, one per
     * listed slot.
     */
    private short menuItems[];
    /**
     * Pieces of the page footer, drawn by drawTextParts. In encodeText codes 10 is a space and 24
     * is '/', so index 1 is a space and index 3 reads " / ". setScreen fills index 0 with text 53
     * and indexes 2 and 4 with page digits.
     */
    private byte footerParts[][];
    /**
     * Zero-based page of the current paged text; each page shows 7 wrapped lines.
     */
    private byte pageIndex;
    private byte pageCount;
    /**
     * Gameplay soft-key actions saved when pause menu 26 opens from the game, and restored by
     * setScreen(0).
     */
    private int savedLeftKey;
    private int savedRightKey;
    /**
     * Slot (0 to 3) that the next recordResult fills and that the slot list opens on.
     */
    public byte saveSlot;
    /**
     * One past the highest slot that has a result, capped at 4. The slot list shows one more row
     * than this, up to 4.
     */
    private byte slotsUsed;
    /**
     * points, lives, bombs and keys are shorts stored in the game record. addStats changes the
     * first three.
     */
    public short points;
    private short lives;
    private short bombs;
    private short keys;
    /**
     * Each of the four best arrays has one entry per slot. -1 means no result yet.
     */
    private int bestScores[];
    private int bestProgress[];
    private int bestMoves[];
    private int bestTimes[];
    /**
     * Bit mask of keys currently held, rebuilt by update from queued events. releaseKeys clears
     * bits so a held key stops acting.
     */
    private int heldKeys;
    /**
     * Soft-key action of the soft key currently held, or 0.
     */
    private int heldSoftKey;
    /**
     * Holds up to 32 key events between two updates. Extra events are dropped.
     */
    private int keyQueue[];
    private int queueSize;
    /**
     * Action codes (0 for none, 1 to 11) bound to the soft keys. update reports them when their
     * mask is pressed, and getSoftKeyLabel gives the label text.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    public Assets assets;
    private Random random;
    /**
     * Number of rows of textLines holding wrapped text.
     */
    public int lineCount;
    /**
     * 100 rows of 55 bytes. wrapText ends each row's text with a -1 byte.
     */
    private byte textLines[][];
    private Stage stage;
    /**
     * Raw bytes of the loaded text table. textOffsets holds an (offset, length) pair for each text
     * id.
     */
    private byte textData[];
    private int textOffsets[];
    /**
     * Clock in ms at the previous update, truncated to int. It starts at 0, so the first update
     * sees a huge gap.
     */
    private int lastTick;
    /**
     * Once false, the timer task calls destroyApp on its next run.
     */
    private boolean running;
    /**
     * While true, the timer task skips update and repaint.
     */
    public boolean paused;
    private static GameCanvas instance = null;
    private Timer frameTimer;
    /**
     * Set by the timer task before update and repaint, and cleared by paint. A new frame is only
     * started after the previous paint has run.
     */
    private boolean repaintPending;

    /**
     * Adds signed deltas (shorts wrap past 32767) and writes the game record straight away.
     */
    public final void addStats(byte pointsDelta, byte livesDelta, byte bombsDelta)
    {
        points += pointsDelta;
        lives += livesDelta;
        bombs += bombsDelta;
        saveGame();
    }

    /**
     * Replaces any earlier instance. getInstance returns null until this runs.
     */
    public static final void create(MOHApp midlet)
    {
        instance = new GameCanvas(midlet);
    }

    public static final GameCanvas getInstance()
    {
        return instance;
    }

    /**
     * Order matters here. The best arrays are allocated before loadGame fills them. Settings load
     * before the text table because langIndex picks it. The stage exists before setScreen, which
     * reads stage.state. The constructor sets running but does not start the frame timer;
     * startTimer does that.
     */
    private GameCanvas(MOHApp midlet)
    {
        askLanguage = false;
        savedLeftKey = 0;
        savedRightKey = 0;
        frameTimer = null;
        repaintPending = false;
        setFullScreenMode(true);
        app = midlet;
        keyQueue = new int[32];
        heldKeys = 0;
        heldSoftKey = 0;
        queueSize = 0;
        leftSoftKey = 0;
        rightSoftKey = 0;
        random = new Random();
        lineCount = 0;
        lastTick = 0;
        running = false;
        paused = false;
        screenId = 0;
        bestScores = new int[4];
        bestProgress = new int[4];
        bestMoves = new int[4];
        bestTimes = new int[4];
        assets = new Assets();
        Assets.init(assets);
        Assets.reset();
        textLines = new byte[100][55];
        // Settings load first: langIndex picks the text table loaded below, and detectLocale may
        // set askLanguage.
        loadSettings();
        // Fills saveSlot, slotsUsed, stats and the best arrays, or resets and rewrites them when
        // the record is missing or unreadable.
        loadGame();
        Assets.loadFont(assets);
        Assets.loadSprites(assets);
        Assets.loadSounds(assets);
        Assets.loadImages(assets, 8, 1);
        Assets.preload(0, assets);
        for(int i = 0; i < keyQueue.length; i++)
            keyQueue[i] = 0;

        // Only indexes 1 and 3 are fixed here. setScreen fills 0, 2 and 4 when a paged screen
        // opens.
        footerParts = new byte[5][];
        footerParts[1] = (new byte[] {
            10
        });
        footerParts[3] = (new byte[] {
            10, 24, 10
        });
        stage = new Stage(this);
        stage.init();
        // Must come before setScreen, which reads strings and wraps text from this table.
        loadTextTable(langIds[langIndex]);
        // The first run without a usable locale opens the language menu; otherwise screen 77
        // opens.
        if(askLanguage)
            setScreen(29);
        else
            setScreen(77);
        running = true;
        Stage.loadResources(assets, 26);
    }

    /**
     * Drains the key queue under the canvas lock, then passes input and time to the stage (screen
     * 0) or to handleInput. It always returns true.
     */
    public final boolean update()
    {
        // The int cast wraps, but the subtraction wraps the same way, so elapsed stays correct for
        // gaps under about 24 days.
        int now = (int)System.currentTimeMillis();
        int elapsed = now - lastTick;
        lastTick = now;
        int held = heldKeys;
        int softKey = heldSoftKey;
        // pressed starts from the held mask, so a held key is reported every tick until released
        // or cleared. It also keeps bits pressed and released within one batch: events [0x20,
        // -0x20] leave held at 0 but pressed with 0x20.
        int pressed = held;
        int pressedSoftKey = softKey;
        synchronized(this)
        {
            // queued events: positive mask on press, negative on release
            for(int n = 0; n != queueSize; n++)
            {
                int event = keyQueue[n];
                if(event < 0)
                {
                    // A release event carries the negated mask, so -event is the bit to clear.
                    held &= ~-event;
                    // Releasing any of the three soft-key masks drops the held soft action.
                    if(-event == 0x20000 || -event == 0x40000 || -event == 0x80000)
                        softKey = 0;
                } else
                if(event > 0)
                {
                    held |= event;
                    pressed |= event;
                    // 0x40000 and 0x20000 take whatever actions setSoftKeys bound, while 0x80000
                    // always means action 3, which handleInput treats as back.
                    if(event == 0x40000)
                        softKey = rightSoftKey;
                    else
                    if(event == 0x20000)
                        softKey = leftSoftKey;
                    else
                    if(event == 0x80000)
                        softKey = 3;
                    // The press is remembered here even if the release comes later in the same
                    // batch, so a quick tap still reaches the handlers.
                    pressedSoftKey = softKey;
                }
                heldKeys = held;
                heldSoftKey = softKey;
            }

            queueSize = 0;
        }
        if(stage != null)
        {
            // Gameplay screen: the stage gets input and a time step.
            if(screenId == 0)
            {
                stage.handleKeys(pressed, pressedSoftKey);
                int realElapsed = elapsed;
                // The stage gets at most 20 ms per tick, plus the real gap. A gap over 2000 ms,
                // such as the very first update with lastTick 0, opens the pause menu when the
                // stage allows it. The stage still ticks this frame with elapsed 20 and, for
                // example, realElapsed 2500.
                if(elapsed > 20)
                {
                    if(elapsed > 2000 && stage.isPausable())
                        setScreen(26);
                    elapsed = 20;
                }
                stage.tick(elapsed, realElapsed);
            } else
            {
                handleInput(pressed, pressedSoftKey);
            }
        }
        return true;
    }

    /**
     * Inclusive range. The mask makes the draw non-negative, and the modulo folds it into max -
     * min + 1 values; for example, min 3 and max 5 give 3 + r % 3, so 3, 4 or 5.
     */
    public final int randomInt(int min, int max)
    {
        return min + (random.nextInt() & 0x7fffffff) % ((max - min) + 1);
    }

    public final void vibrate()
    {
        // Vibrates for 800 ms through the midlet's Display.
        if(vibrateOn)
            Display.getDisplay(app).vibrate(800);
    }

    /**
     * Record 1 of "gamesett" is a format int of 2, then vibrateOn, musicOn and langIndex. Any
     * other format value, a missing store or any read error falls back to detectLocale, which sets
     * defaults and writes a fresh record.
     */
    private void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("gamesett", false);
            byte record[] = store.getRecord(1);
            store.closeRecordStore();
            InputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            if(input.readInt() == 2)
            {
                vibrateOn = input.readBoolean();
                musicOn = input.readBoolean();
                langIndex = input.readByte();
            } else
            {
                detectLocale();
            }
        }
        catch(Exception exception)
        {
            detectLocale();
        }
    }

    /**
     * Defaults vibration and music to on and picks the language from the Force-Locale app
     * property. For example, "AUTO-es" becomes "auto-es", then "es", then 2. A missing property,
     * or a value such as plain "auto" that parses to -1, leaves language 0 and sets askLanguage. A
     * value starting with "menu" sets askLanguage even when a language parses.
     */
    private void detectLocale()
    {
        byte language = 0;
        vibrateOn = true;
        musicOn = true;
        String s = app.getAppProperty("Force-Locale");
        int parsed = -1;
        if(s != null)
        {
            s = s.toLowerCase();
            if(s.startsWith("auto"))
            {
                if(s.startsWith("auto-"))
                    s = s.substring(5);
            } else
            if(s.startsWith("menu"))
                askLanguage = true;
            parsed = parseLocale(s);
        }
        if(parsed != -1)
        {
            language = (byte)parsed;
        } else
        {
            askLanguage = true;
        }
        langIndex = language;
        saveSettings();
    }

    /**
     * Prefix match on a lower-cased string. The three prefixes do not overlap, so the test order
     * does not change the result. Anything else returns -1.
     */
    private final byte parseLocale(String s)
    {
        if(s.startsWith("en"))
            return 0;
        if(s.startsWith("ptbr"))
            return 1;
        if(s.startsWith("es"))
            return 2;
        else
            return -1;
    }

    /**
     * Writes the same layout loadSettings reads, creating the store if needed. A new store's first
     * record gets id 1, so record 1 is added once and then overwritten. It returns false on any
     * failure.
     */
    private boolean saveSettings()
    {
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try
        {
            output.writeInt(2);
            output.writeBoolean(vibrateOn);
            output.writeBoolean(musicOn);
            output.writeByte(langIndex);
            byte record[] = bytes.toByteArray();
            store = RecordStore.openRecordStore("gamesett", true);
            if(store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Record 1 of "gamedata" is a format int of 2, slotsUsed, saveSlot, four shorts, then four
     * ints per slot for 4 slots (78 bytes in all). A different format value rewrites the record
     * from the current fields, and any exception resets the data before rewriting it.
     */
    private void loadGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("gamedata", false);
            byte record[] = store.getRecord(1);
            store.closeRecordStore();
            InputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            if(input.readInt() == 2)
            {
                slotsUsed = input.readByte();
                saveSlot = input.readByte();
                points = input.readShort();
                lives = input.readShort();
                bombs = input.readShort();
                keys = input.readShort();
                for(int n = 0; n < 4; n++)
                {
                    bestScores[n] = input.readInt();
                    bestProgress[n] = input.readInt();
                    bestMoves[n] = input.readInt();
                    bestTimes[n] = input.readInt();
                }

            } else
            {
                saveGame();
            }
        }
        catch(Exception exception)
        {
            resetData();
            saveGame();
        }
    }

    /**
     * The field order must match loadGame exactly, because the record has no field tags. It
     * returns false on any failure.
     */
    private boolean saveGame()
    {
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try
        {
            output.writeInt(2);
            output.writeByte(slotsUsed);
            output.writeByte(saveSlot);
            output.writeShort(points);
            output.writeShort(lives);
            output.writeShort(bombs);
            output.writeShort(keys);
            for(int n = 0; n < 4; n++)
            {
                output.writeInt(bestScores[n]);
                output.writeInt(bestProgress[n]);
                output.writeInt(bestMoves[n]);
                output.writeInt(bestTimes[n]);
            }

            byte record[] = bytes.toByteArray();
            store = RecordStore.openRecordStore("gamedata", true);
            if(store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Draws a band 36 px high with text 72 and a bar below it. percent 0 to 100 maps to 0 to 86 px
     * of fill; for example, 50 gives 43. The fill sits 2 px inside a 90 by 9 outline starting 45
     * px left of centre.
     */
    public final void drawProgressBar(Graphics graphics, int percent)
    {
        int x = centerX();
        int top = drawTopBar(graphics, 36);
        int barX = centerX() - 45;
        int barY = top + 20;
        int fill = (86 * percent) / 100;
        drawStringById(graphics, 72, x, top + 10, Graphics.HCENTER | Graphics.VCENTER);
        Assets.setColor(graphics, 3);
        graphics.drawRect(barX, barY, 89, 8);
        graphics.setColor(0x131211);
        graphics.fillRect(barX + 1, barY + 1, 88, 7);
        graphics.setColor(0x70706c);
        graphics.fillRect(barX + 2, barY + 2, fill, 5);
    }

    /**
     * Centres a band of innerHeight plus 2 border rows in the area above the 11 px soft-key strip,
     * moved 4 px up, and blacks out everything above and below it. For example, height 208 and
     * innerHeight 36 give bottom 197, top (159 >> 1) - 4 = 75, and a return value of 76, the first
     * inner row.
     */
    public final int drawTopBar(Graphics graphics, int innerHeight)
    {
        int width = getWidth();
        int bottom = getHeight() - 11;
        int barHeight = innerHeight + 2;
        int top = (bottom - barHeight >> 1) - 4;
        int below = top + barHeight;
        int belowHeight = bottom - below;
        int lastLine = below - 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, top);
        graphics.fillRect(0, below, width, belowHeight);
        Assets.setColor(graphics, 1);
        graphics.fillRect(0, top + 1, width, innerHeight);
        Assets.setColor(graphics, 4);
        graphics.drawLine(0, top, width, top);
        graphics.drawLine(0, lastLine, width, lastLine);
        return top + 1;
    }

    /**
     * Arguments are right then left. resetHeld runs first so a soft key still down does not fire
     * the newly bound action.
     */
    public final void setSoftKeys(int rightKey, int leftKey)
    {
        resetHeld();
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
    }

    private final int getLeftKeyLabel()
    {
        return getSoftKeyLabel(leftSoftKey);
    }

    private final int getRightKeyLabel()
    {
        return getSoftKeyLabel(rightSoftKey);
    }

    // soft key action to the text id of its label
    private final int getSoftKeyLabel(int key)
    {
        // Action 0 and unknown actions return -1, which drawSoftKeys treats as no label.
        switch(key)
        {
        case 0:
            return -1;

        case 1:
            return 5;

        case 2:
            return 7;

        case 3:
            return 8;

        case 4:
            return 9;

        case 5:
            return 10;

        case 6:
            return 11;

        case 7:
            return 12;

        case 8:
            return 13;

        case 9:
            return 14;

        case 10:
            return 15;

        case 11:
            return 6;
        }
        return -1;
    }

    public final int centerX()
    {
        return getWidth() >> 1;
    }

    /**
     * -1 in the best arrays marks a slot with no result; drawScreen shows text 83 for such a slot.
     */
    private void resetData()
    {
        saveSlot = 0;
        slotsUsed = 0;
        points = 0;
        lives = 0;
        bombs = 0;
        keys = 0;
        for(int n = 0; n < 4; n++)
        {
            bestScores[n] = -1;
            bestProgress[n] = -1;
            bestMoves[n] = -1;
            bestTimes[n] = -1;
        }

    }

    /**
     * The strip is the bottom 11 px: two lines, then a 9 px fill. A tab sprite and label are drawn
     * only for a soft key whose action has a label. The left tab is 1 px from the left edge, the
     * right tab 1 px from the right edge, and each label is centred in its tab 2 px above the
     * bottom.
     */
    public final void drawSoftKeys(Graphics graphics)
    {
        int leftLabel = getLeftKeyLabel();
        int rightLabel = getRightKeyLabel();
        int width = getWidth();
        int height = getHeight();
        int top = height - 11;
        int tabWidth = Assets.getSpriteWidth(34, 0);
        Assets.setColor(graphics, 2);
        graphics.drawLine(0, top, width, top);
        Assets.setColor(graphics, 4);
        graphics.drawLine(0, top + 1, width, top + 1);
        Assets.setColor(graphics, 1);
        graphics.fillRect(0, top + 2, width, 9);
        if(leftLabel != -1)
        {
            Assets.drawSprite(graphics, 34, 0, 1, height);
            drawStringById(graphics, leftLabel, 1 + (tabWidth >> 1), height - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if(rightLabel != -1)
        {
            int x = (getWidth() - 1) - tabWidth;
            Assets.drawSprite(graphics, 34, 0, x, height);
            drawStringById(graphics, rightLabel, x + (tabWidth >> 1), height - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private final void drawLabel(Graphics graphics, int textId, int y)
    {
        int width = getWidth();
        // >> binds looser than -, so this is (width - spriteWidth) / 2, which centres the title
        // sprite.
        Assets.drawSprite(graphics, 30, 0, width - Assets.getSpriteWidth(30, 0) >> 1, y);
        drawStringById(graphics, textId, width >> 1, y + 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Centres the title sprite in the area above the soft-key strip, then lists rows from 19 px
     * below its top, 11 px apart. Items 27, 28 and 29 get a second part, text 30 or 31, chosen by
     * the sound, vibration or music flag.
     */
    private final void drawMenu(Graphics graphics, int header, short items[], int selected)
    {
        int x = centerX();
        int top = (getHeight() - 11) - Assets.getSpriteHeight(30, 0) >> 1;
        drawLabel(graphics, header, top);
        int y = top + 19;
        int count = items.length;
        // One two-element array reused for every toggle row; each row overwrites both slots before
        // drawing.
        byte parts[][] = new byte[2][];
        for(int n = 0; n != count; n++)
        {
            short item = items[n];
            byte text[] = getString(item).getBytes();
            int stateText = -1;
            if(item == 27)
            {
                stateText = Assets.isSoundOn() ? 30 : 31;
            } else
            if(item == 28)
            {
                stateText = vibrateOn ? 30 : 31;
            } else
            if(item == 29)
            {
                stateText = musicOn ? 30 : 31;
            }
            if(stateText != -1)
            {
                parts[0] = text;
                parts[1] = getString(stateText).getBytes();
                drawTextParts(graphics, parts, x, y, Graphics.HCENTER | Graphics.TOP);
            } else
            {
                drawTextBytes(graphics, text, x, y, Graphics.HCENTER | Graphics.TOP);
            }
            // The selection sprite is drawn over the row after its text.
            if(n == selected)
                Assets.drawSprite(graphics, 31, 0, x, y);
            y += 11;
        }

    }

    /**
     * Updates the current slot: score and progress keep the higher value, moves is always
     * replaced, and time keeps the lower value in seconds, with -1 meaning none. The slot then
     * advances cyclically. From slot 3, next is 4, so slotsUsed becomes 4 and saveSlot wraps to 0.
     */
    public final void recordResult(int score, int progress, int moves, int timeMillis)
    {
        byte slot = saveSlot;
        if(bestScores[slot] < score)
            bestScores[slot] = score;
        if(bestProgress[slot] < progress)
            bestProgress[slot] = progress;
        bestMoves[slot] = moves;
        // best times are kept in seconds
        if(bestTimes[slot] == -1 || timeMillis / 1000 < bestTimes[slot])
            bestTimes[slot] = timeMillis / 1000;
        byte next = (byte)(slot + 1);
        if(next > slotsUsed)
            slotsUsed = next;
        if(next == 4)
            next = 0;
        saveSlot = next;
        saveGame();
    }

    /**
     * Clears paused under the canvas lock; update resumes on the next timer run.
     */
    public final synchronized void resume()
    {
        paused = false;
    }

    /**
     * The timer task calls destroyApp on its next run.
     */
    public final void stopRunning()
    {
        running = false;
    }

    /**
     * Called when the canvas is shown again. If hideNotify paused the game, leaveGame may open the
     * pause menu and the frame timer is restarted; repaintNeeded makes the next menu paint redraw
     * the stage behind it.
     */
    public final void showNotify()
    {
        repaintNeeded = true;
        if(paused)
        {
            leaveGame();
            startTimer();
        }
    }

    public final void hideNotify()
    {
        pause();
    }

    /**
     * Cancels any previous timer so only one task drives frames. The new task runs immediately and
     * then every 15 ms. Throwables are caught inside run because an uncaught one would end the
     * Timer's thread and stop all later frames.
     */
    public final void startTimer()
    {
        running = true;
        if(frameTimer != null)
            frameTimer.cancel();
        frameTimer = new Timer();
        frameTimer.schedule(new TimerTask() {

            public final void run()
            {
                try
                {
                    if(!running)
                    {
                        app.destroyApp(true);
                        return;
                    }
                    // repaint only requests a paint. repaintPending holds back the next update
                    // until paint has run and cleared it.
                    if(!paused && !repaintPending)
                    {
                        repaintPending = true;
                        update();
                        repaint();
                    }
                }
                catch(Throwable throwable) { }
            }
        }, 0L, 15L);
    }

    /**
     * Drops held keys and soft action so nothing stays pressed while the canvas is hidden.
     */
    public final void pause()
    {
        resetHeld();
        clearKeys();
        paused = true;
    }

    public final void leaveGame()
    {
        if(stage != null)
        {
            // Writes 127, the same value setScreen(0) passes to markDirty, then opens the pause
            // menu if play is under way and the stage allows pausing.
            stage.dirtyFlags = 127;
            if(screenId == 0 && stage.isPausable())
            {
                System.out.println("***************************************");
                setScreen(26);
            }
        }
        resetHeld();
        clearKeys();
        // Discards events queued before the canvas was left, so they do not fire on return.
        queueSize = 0;
        paused = false;
    }

    /**
     * Shares the canvas lock with the queue drain in update and with the key handlers. Menu
     * screens redraw the stage behind them only when repaintNeeded is set.
     */
    public final synchronized void paint(Graphics graphics)
    {
        if(stage != null)
        {
            if(screenId == 0)
            {
                stage.draw(graphics);
            } else
            {
                if(repaintNeeded)
                {
                    stage.draw(graphics);
                    repaintNeeded = false;
                }
                drawSoftKeys(graphics);
                drawScreen(graphics);
            }
        }
        // Cleared last, so the timer task starts the next frame only after this paint has
        // finished.
        repaintPending = false;
    }

    /**
     * A full queue drops the event. Unknown keys queue 0, which update skips because it is neither
     * positive nor negative.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        if(queueSize < keyQueue.length)
            keyQueue[queueSize++] = keyToMask(keyCode);
    }

    /**
     * A release is queued as the negated mask.
     */
    public final synchronized void keyReleased(int keyCode)
    {
        if(queueSize < keyQueue.length)
            keyQueue[queueSize++] = -keyToMask(keyCode);
    }

    /**
     * Each key gets one bit. Digits 0 to 9 map to 0x1 to 0x200, '#' and '*' to 0x400 and 0x800,
     * and codes -1 to -8 to higher bits. handleInput pairs them: 0x2004 (code -1 or 2) moves up,
     * 0x4100 (code -2 or 8) moves down, 0x8010 and 0x10040 (codes -3 and -4, or 4 and 6) change
     * page, and 0x1020 (code -5 or 5) selects. update treats 0x20000, 0x40000 and 0x80000 as soft
     * keys.
     */
    private final int keyToMask(int keyCode)
    {
        switch(keyCode)
        {
        case -8:
            return 0x80000;

        case -7:
            return 0x40000;

        case -6:
            return 0x20000;

        case -5:
            return 0x1000;

        case -4:
            return 0x10000;

        case -3:
            return 0x8000;

        case -2:
            return 0x4000;

        case -1:
            return 0x2000;

        case KEY_POUND:
            return 0x400;

        case KEY_STAR:
            return 0x800;

        case KEY_NUM0:
            return 0x1;

        case KEY_NUM1:
            return 0x2;

        case KEY_NUM2:
            return 0x4;

        case KEY_NUM3:
            return 0x8;

        case KEY_NUM4:
            return 0x10;

        case KEY_NUM5:
            return 0x20;

        case KEY_NUM6:
            return 0x40;

        case KEY_NUM7:
            return 0x80;

        case KEY_NUM8:
            return 0x100;

        case KEY_NUM9:
            return 0x200;
        }
        return 0;
    }

    /**
     * Needed after handling a key, because update starts pressed from heldKeys and would otherwise
     * repeat the action every tick.
     */
    public final void releaseKeys(int mask)
    {
        heldKeys &= ~mask;
    }

    public final void clearKeys()
    {
        heldKeys = 0;
    }

    /**
     * 0x60000 is the two masks that update maps to the bound left and right soft actions.
     */
    public final void resetHeld()
    {
        heldSoftKey = 0;
        releaseKeys(0x60000);
    }

    public final void drawStringById(Graphics graphics, int textId, int x, int y, int anchor)
    {
        Assets.drawText(graphics, textData, getOffset(textId), getLength(textId), x, y, anchor);
    }

    /**
     * Lays the parts out side by side with character spacing between them. For HCENTER or RIGHT,
     * the total width (starting at -spacing so there is no trailing gap) shifts the start point,
     * and each part is then drawn left-anchored. For example, widths 30 and 10 with spacing 1 give
     * a total of 41; centred at x 100, they start at 80 and 111.
     */
    public final void drawTextParts(Graphics graphics, byte parts[][], int x, int y, int anchor)
    {
        int spacing = Assets.getCharSpacing();
        int partX = x;
        if((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0)
        {
            int total = -spacing;
            for(int n = 0; n < parts.length; n++)
            {
                byte part[] = parts[n];
                total += Assets.getTextWidth(part, 0, part.length) + spacing;
            }

            if((anchor & Graphics.HCENTER) != 0)
            {
                partX -= total >> 1;
                anchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
            } else
            if((anchor & Graphics.RIGHT) != 0)
            {
                partX -= total;
                anchor = anchor & ~Graphics.RIGHT | Graphics.LEFT;
            }
        }
        for(int n = 0; n < parts.length; n++)
        {
            byte part[] = parts[n];
            Assets.drawText(graphics, part, 0, part.length, partX, y, anchor);
            partX += Assets.getTextWidth(part, 0, part.length) + spacing;
        }

    }

    public final void drawTextBytes(Graphics graphics, byte text[], int x, int y, int anchor)
    {
        Assets.drawText(graphics, text, 0, text.length, x, y, anchor);
    }

    /**
     * The block height is fontHeight + lineHeight * (count - 1). BOTTOM moves the start up by all
     * of it and VCENTER by half; for example, 5 lines, lineHeight 10 and fontHeight 8 give 48, so
     * VCENTER at y 100 starts at 76. Lines wholly above the clip are skipped, lines touching it
     * are drawn, and the loop stops once a line is below the clip.
     */
    public final void drawScrollList(Graphics graphics, int lineHeight, int x, int y, int anchor)
    {
        if(lineCount <= 0)
            return;
        int count = lineCount;
        int lineY = y;
        if((anchor & Graphics.BOTTOM) != 0)
        {
            lineY -= Assets.getFontHeight() + lineHeight * (count - 1);
            anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
        } else
        if((anchor & Graphics.VCENTER) != 0)
        {
            lineY -= Assets.getFontHeight() + lineHeight * (count - 1) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        int clipTop = graphics.getClipY();
        int clipBottom = clipTop + graphics.getClipHeight();
        int fontHeight = Assets.getFontHeight();
        int line = 0;
        for(; lineY + lineHeight < clipTop; lineY += lineHeight)
            line++;

        for(; line < count; line++)
        {
            if(lineY + fontHeight > clipTop && lineY - fontHeight < clipBottom)
                Assets.drawText(graphics, textLines[line], 0, 55, x, lineY, anchor);
            if(lineY - fontHeight > clipBottom)
                break;
            lineY += lineHeight;
        }

    }

    /**
     * Same placement as drawScrollList, but it draws only lines first to first + count - 1,
     * clipped to lineCount. The anchor offset always uses count, so a short last page keeps the
     * same top as a full one.
     */
    public final void drawScrollListRange(Graphics graphics, int lineHeight, int x, int y, int anchor, int first, int count)
    {
        if(lineCount <= 0)
            return;
        int total = lineCount;
        int lineY = y;
        if((anchor & Graphics.BOTTOM) != 0)
        {
            lineY -= Assets.getFontHeight() + lineHeight * (count - 1);
            anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
        } else
        if((anchor & Graphics.VCENTER) != 0)
        {
            lineY -= Assets.getFontHeight() + lineHeight * (count - 1) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        int clipTop = graphics.getClipY();
        int clipBottom = clipTop + graphics.getClipHeight();
        int fontHeight = Assets.getFontHeight();
        int end = first + count;
        if(end > total)
            end = total;
        for(int line = first; line < end; line++)
        {
            if(lineY + fontHeight > clipTop && lineY - fontHeight < clipBottom)
                Assets.drawText(graphics, textLines[line], 0, 55, x, lineY, anchor);
            if(lineY - fontHeight > clipBottom)
                break;
            lineY += lineHeight;
        }

    }

    /**
     * Starts a new wrapped text. appendText keeps earlier lines and wraps after them.
     */
    public final void setText(int textId, int maxWidth)
    {
        lineCount = 0;
        wrapText(textData, getOffset(textId), getLength(textId), maxWidth);
    }

    public final void appendText(int textId, int maxWidth)
    {
        wrapText(textData, getOffset(textId), getLength(textId), maxWidth);
    }

    // 0x7f ends a line; '\n' and 0x16 mark possible break points
    public final void wrapText(byte text[], int start, int length, int maxWidth)
    {
        // Greedy wrap. The loop extends the line while its width fits, remembering the last break
        // point. The bytes up to that point are copied into the next textLines row, ending with
        // -1, and the next line starts after the break. A '\n' is dropped from the line, while a
        // 0x16 stays at its end and adds a space's width.
        int firstLine = lineCount;
        int lines = 0;
        int lineStart = start;
        int lineWidth = 0;
        int lineEnd = 0;
        int spaceWidth = Assets.getSpaceWidth();
        boolean more;
        do
        {
            int width;
            // The width tested is that of the bytes before pos, so a break point counts only if
            // everything up to it fits in maxWidth. The last byte ends a line only if the line
            // fits with it.
            for(int pos = lineStart; pos < start + length && (width = Assets.getTextWidth(text, lineStart, pos - lineStart)) <= maxWidth; pos++)
            {
                char c = (char)text[pos];
                // A byte is a break point if it is 0x7f, '\n' or 0x16, or if it is the final byte
                // and the whole line including it fits.
                if(c == '\u007f' || c == '\n' || c == '\u0016' || pos == start + length - 1 && Assets.getTextWidth(text, lineStart, (pos + 1) - lineStart) <= maxWidth)
                {
                    lineWidth = width;
                    lineEnd = pos;
                    if(c == '\u0016' || pos == start + length - 1)
                    {
                        lineWidth += spaceWidth;
                        lineEnd++;
                    }
                    // 0x7f forces the line to end here even if more text would fit.
                    if(c == '\u007f')
                        break;
                }
            }

            // No fitting break point was found. This happens on the pass after the final byte,
            // which ends the loop, or when a single word is wider than maxWidth. A 0x7f at the
            // very start of a line also gives width 0, but it continues and produces an empty
            // line.
            if(lineWidth == 0 && (lineEnd >= start + length - 1 || (char)text[lineEnd] != '\u007f'))
            {
                lineEnd = start + length;
                more = false;
            } else
            {
                more = true;
            }
            int column = 0;
            int pos = lineStart;
            while(pos < lineEnd)
                textLines[firstLine + lines][column++] = text[pos++];
            textLines[firstLine + lines++][column] = -1;
            lineStart = lineEnd + 1;
            // Undoes the extra byte skipped past a 0x16 break, so the next line starts right after
            // the 0x16. Examples with 0x16 at pos 9: lineEnd is 10, lineStart is first 11 and then
            // back to 10.
            if(lineEnd > start && (char)text[lineEnd - 1] == '\u0016' && (char)text[lineEnd] != '\u007f')
                lineStart--;
            lineWidth = 0;
            lineEnd = lineStart;
        } while(more);
        // In the usual case the last pass writes an empty row after the real lines, and the - 1
        // leaves that row out of lineCount.
        lineCount += lines - 1;
    }

    /**
     * Returns each decimal digit's value, which is also its code in encodeText. For example, 12
     * gives {1, 2}.
     */
    public final byte[] toDigits(int value)
    {
        String s = String.valueOf(value);
        byte digits[] = new byte[s.length()];
        for(int n = digits.length - 1; n >= 0; n--)
            digits[n] = (byte)(s.charAt(n) - '0');

        return digits;
    }

    /**
     * Maps characters to font codes. Digits map to their values 0 to 9, the space to 10,
     * punctuation to 11 to 31, capital letters to 32 to 57, accented capitals and ¡, ¿, ß to 60 to
     * 81, and everything else (lower case included) to 0, the same code as '0'. For example,
     * "1:05" gives {1, 25, 0, 5}.
     */
    public final byte[] encodeText(String s)
    {
        int length = s.length();
        byte codes[] = new byte[length];
        for(int n = 0; n != length; n++)
        {
            byte code = 0;
            switch(s.charAt(n))
            {
            case ' ':
                code = 10;
                break;

            case '!':
                code = 11;
                break;

            case '#':
                code = 12;
                break;

            case '$':
                code = 13;
                break;

            case '%':
                code = 14;
                break;

            case '&':
                code = 15;
                break;

            case '\'':
                code = 16;
                break;

            case '(':
                code = 17;
                break;

            case ')':
                code = 18;
                break;

            case '*':
                code = 19;
                break;

            case '+':
                code = 20;
                break;

            case ',':
                code = 21;
                break;

            case '-':
                code = 22;
                break;

            case '.':
                code = 23;
                break;

            case '/':
                code = 24;
                break;

            case '0':
                code = 0;
                break;

            case '1':
                code = 1;
                break;

            case '2':
                code = 2;
                break;

            case '3':
                code = 3;
                break;

            case '4':
                code = 4;
                break;

            case '5':
                code = 5;
                break;

            case '6':
                code = 6;
                break;

            case '7':
                code = 7;
                break;

            case '8':
                code = 8;
                break;

            case '9':
                code = 9;
                break;

            case ':':
                code = 25;
                break;

            case ';':
                code = 26;
                break;

            case '<':
                code = 27;
                break;

            case '=':
                code = 28;
                break;

            case '>':
                code = 29;
                break;

            case '?':
                code = 30;
                break;

            case '@':
                code = 31;
                break;

            case 'A':
                code = 32;
                break;

            case 'B':
                code = 33;
                break;

            case 'C':
                code = 34;
                break;

            case 'D':
                code = 35;
                break;

            case 'E':
                code = 36;
                break;

            case 'F':
                code = 37;
                break;

            case 'G':
                code = 38;
                break;

            case 'H':
                code = 39;
                break;

            case 'I':
                code = 40;
                break;

            case 'J':
                code = 41;
                break;

            case 'K':
                code = 42;
                break;

            case 'L':
                code = 43;
                break;

            case 'M':
                code = 44;
                break;

            case 'N':
                code = 45;
                break;

            case 'O':
                code = 46;
                break;

            case 'P':
                code = 47;
                break;

            case 'Q':
                code = 48;
                break;

            case 'R':
                code = 49;
                break;

            case 'S':
                code = 50;
                break;

            case 'T':
                code = 51;
                break;

            case 'U':
                code = 52;
                break;

            case 'V':
                code = 53;
                break;

            case 'W':
                code = 54;
                break;

            case 'X':
                code = 55;
                break;

            case 'Y':
                code = 56;
                break;

            case 'Z':
                code = 57;
                break;

            case '[':
                code = 58;
                break;

            case ']':
                code = 59;
                break;

            case '\u00a1':
                code = 79;
                break;

            case '\u00bf':
                code = 80;
                break;

            case '\u00c0':
                code = 60;
                break;

            case '\u00c1':
                code = 61;
                break;

            case '\u00c4':
                code = 62;
                break;

            case '\u00c6':
                code = 63;
                break;

            case '\u00c7':
                code = 64;
                break;

            case '\u00c8':
                code = 65;
                break;

            case '\u00c9':
                code = 66;
                break;

            case '\u00ca':
                code = 67;
                break;

            case '\u00cc':
                code = 68;
                break;

            case '\u00cd':
                code = 69;
                break;

            case '\u00ce':
                code = 70;
                break;

            case '\u00d1':
                code = 71;
                break;

            case '\u00d2':
                code = 72;
                break;

            case '\u00d3':
                code = 73;
                break;

            case '\u00d6':
                code = 74;
                break;

            case '\u00d9':
                code = 75;
                break;

            case '\u00da':
                code = 76;
                break;

            case '\u00dc':
                code = 77;
                break;

            case '\u00df':
                code = 81;
                break;

            case '\u0152':
                code = 78;
                break;

            default:
                code = 0;
                break;
            }
            codes[n] = code;
        }

        return codes;
    }

    public final String getString(int textId)
    {
        // Builds a String from the table bytes with the platform's default encoding; menu code
        // turns it back into bytes with getBytes.
        return new String(textData, getOffset(textId), getLength(textId));
    }

    public final int getOffset(int textId)
    {
        // Entry n keeps its offset at index 2n and its length at 2n + 1.
        return textOffsets[textId << 1];
    }

    public final int getLength(int textId)
    {
        return textOffsets[(textId << 1) + 1];
    }

    /**
     * The resource starts with three unsigned shorts: one unused here, the entry count and the
     * data length. Then come 2 × entries signed shorts of offset and length, then the data, with
     * one extra 0 byte appended. On IOException, the fields keep whatever table was loaded before
     * or was set before the failure.
     */
    private void loadTextTable(int resourceId)
    {
        try
        {
            InputStream stream = assets.openResource(resourceId);
            DataInputStream input = new DataInputStream(stream);
            input.readUnsignedShort();
            int entries = input.readUnsignedShort();
            int dataLength = input.readUnsignedShort();
            textOffsets = new int[entries << 1];
            for(int n = 0; n < textOffsets.length; n++)
                textOffsets[n] = input.readShort();

            textData = new byte[dataLength + 1];
            for(int n = 0; n < dataLength; n++)
                textData[n] = input.readByte();

            textData[dataLength] = 0;
            input.close();
        }
        catch(IOException ioexception) { }
    }

    /**
     * Prepares everything that drawScreen and handleInput read for screen id. 0 returns to play,
     * group 1 builds a menu, 1 builds the slot list, and the rest wrap text for paged or prompt
     * screens. screenId is written last.
     */
    public final void setScreen(int id)
    {
        repaintNeeded = true;
        int group = id / 25;
        byte previous = screenId;
        if(id == 0)
        {
            menuItems = null;
            // Gameplay soft keys come back from the pair saved when pause menu 26 opened, except
            // when stage.state is 1.
            if(stage.state != 1)
            {
                leftSoftKey = savedLeftKey;
                rightSoftKey = savedRightKey;
            }
            stage.markDirty(127);
        } else
        if(group == 1)
        {
            cursor = 0;
            int header = 0;
            short items[] = null;
            // Action 3 is also what the 0x80000 key produces, and handleInput treats 3 and 6 as
            // back.
            int rightKey = 3;
            if(id == 25)
            {
                header = 43;
                int count = 5;
                // Main menu item 24 is added only when the extra link is available, making 6 rows
                // instead of 5.
                if(MOHApp.extraLink.available)
                    count++;
                items = new short[count];
                count = 0;
                items[count++] = 16;
                items[count++] = 21;
                items[count++] = 22;
                items[count++] = 23;
                if(MOHApp.extraLink.available)
                    items[count++] = 24;
                items[count++] = 11;
                // Back from the main menu leads to exit prompt 81 rather than to another menu.
                rightKey = 6;
            } else
            if(id == 26)
            {
                // Saved only when coming from play, so returning to the pause menu from a
                // sub-screen does not overwrite the saved gameplay keys with menu keys.
                if(previous == 0)
                {
                    savedLeftKey = leftSoftKey;
                    savedRightKey = rightSoftKey;
                }
                header = 46;
                items = new short[6];
                items[0] = 41;
                items[1] = 42;
                items[2] = 21;
                items[3] = 22;
                items[4] = 23;
                items[5] = 11;
            } else
            if(id == 27)
            {
                // Items 1 (language) and 32 (opens reset prompt 78) appear only when stage.state
                // is 0.
                boolean outsideGame = stage.state == 0;
                header = 45;
                int count = 4;
                if(outsideGame)
                    count += 2;
                items = new short[count];
                count = 0;
                items[count++] = 27;
                items[count++] = 28;
                items[count++] = 29;
                if(outsideGame)
                {
                    items[count++] = 1;
                    items[count++] = 32;
                }
                items[count++] = 8;
            } else
            if(id == 28)
            {
                header = 44;
                items = new short[4];
                int count = 0;
                items[count++] = 50;
                items[count++] = 52;
                items[count++] = 51;
                items[count++] = 8;
            } else
            if(id == 29)
            {
                header = 1;
                items = languageItems;
                // Opens on the current language. On the first-run chooser the right soft key gets
                // no action.
                cursor = (byte)langIndex;
                if(askLanguage)
                    rightKey = 0;
            }
            headerId = (short)header;
            menuItems = items;
            setSoftKeys(rightKey, 5);
        } else
        if(id == 1)
        {
            short levels[][] = Stage.levels;
            cursor = saveSlot;
            // One row per used slot plus one free slot, at most 4; for example, slotsUsed 2 gives
            // 3 rows named by levels[0..2][2].
            int count = slotsUsed + 1;
            if(count > 4)
                count = 4;
            menuItems = new short[count];
            for(int n = 0; n != count; n++)
                menuItems[n] = levels[n][2];

            setSoftKeys(3, 5);
        } else
        {
            boolean paged = false;
            int textId = 0;
            int header = 0;
            // Leaves 10 px on each side inside the title sprite's width, matching textX = box + 10
            // in drawScreen.
            int textWidth = Assets.getSpriteWidth(30, 0) - 20;
            // The about screen wraps text 35, then text 36 followed by the encoded MIDlet-Version
            // property, then text 37, all into one line list.
            if(id == 53)
            {
                header = 23;
                setText(35, textWidth);
                byte version[] = encodeText(app.getAppProperty("MIDlet-Version"));
                byte prefix[] = getString(36).getBytes();
                byte combined[] = new byte[version.length + prefix.length];
                System.arraycopy(prefix, 0, combined, 0, prefix.length);
                System.arraycopy(version, 0, combined, prefix.length, version.length);
                wrapText(combined, 0, combined.length, textWidth);
                appendText(37, textWidth);
                paged = true;
            } else
            {
                // Screen 75 wraps text 0, sets no header and keeps the current soft keys.
                if(id != 75)
                {
                    if(group == 2)
                    {
                        if(id == 50)
                        {
                            header = 50;
                            textId = 38;
                        } else
                        if(id == 51)
                        {
                            header = 52;
                            textId = 39;
                        } else
                        {
                            header = 51;
                            textId = 40;
                        }
                        paged = true;
                    } else
                    if(group == 3)
                    {
                        if(id == 77)
                        {
                            header = 47;
                            textId = 25;
                        } else
                        if(id == 78)
                        {
                            header = 32;
                            textId = 33;
                        } else
                        if(id == 79)
                        {
                            header = 42;
                            textId = 48;
                        } else
                        if(id == 80)
                        {
                            header = 47;
                            textId = 49;
                        } else
                        {
                            header = 11;
                            textId = 26;
                        }
                        // Every prompt binds right to action 8 and left to action 7; handleInput
                        // takes 7 as yes and 8 as no.
                        setSoftKeys(8, 7);
                    }
                }
                setText(textId, textWidth);
            }
            headerId = (short)header;
            if(paged)
            {
                pageIndex = 0;
                // Ceiling of lineCount / 7, at least 1: 15 lines give 14 / 7 + 1 = 3, and 0 lines
                // give -1 / 7 + 1 = 1, because integer division truncates toward zero.
                pageCount = (byte)((lineCount - 1) / 7 + 1);
                footerParts[0] = getString(53).getBytes();
                // Page 1 is the single digit code 1.
                footerParts[2] = new byte[1];
                footerParts[2][0] = 1;
                footerParts[4] = toDigits(pageCount);
                // The next-page action goes on the left key only when there is more than one page.
                setSoftKeys(3, pageCount != 1 ? 10 : 0);
            }
        }
        screenId = (byte)id;
    }

    public final void drawScreen(Graphics graphics)
    {
        int width = getWidth();
        int height = getHeight();
        byte selected = cursor;
        byte screen = screenId;
        int group = screen / 25;
        graphics.setClip(0, 0, width, height);
        if(group == 1)
        {
            drawMenu(graphics, headerId, menuItems, selected);
        } else
        if(screen == 1)
        {
            // Centres sprite 32 above the soft-key strip. Its anchor points 0 to 3 place the
            // title, the slot list, the stat labels and the stat values.
            int boxX = width - Assets.getSpriteWidth(32, 0) >> 1;
            int boxY = height - 11 - Assets.getSpriteHeight(32, 0) >> 1;
            Assets.drawSprite(graphics, 32, 0, boxX, boxY);
            drawStringById(graphics, 65, width >> 1, boxY + Assets.getAnchorY(32, 0, 0), Graphics.HCENTER | Graphics.TOP);
            int listX = boxX + Assets.getAnchorX(32, 0, 1);
            int listY = boxY + Assets.getAnchorY(32, 0, 1);
            // Each row is text 66 followed by the codes {10, n + 1}, a space and the slot number;
            // only n + 1 changes per row.
            byte number[] = new byte[2];
            number[0] = 10;
            byte label[][] = new byte[2][];
            label[0] = getString(66).getBytes();
            label[1] = number;
            for(byte n = 0; n != menuItems.length; n++)
            {
                if(n == selected)
                    Assets.drawSprite(graphics, 33, 0, listX, listY);
                number[1] = (byte)(n + 1);
                drawTextParts(graphics, label, listX, listY, Graphics.HCENTER | Graphics.TOP);
                listY += 11;
            }

            // Stats shown are those of the selected slot, which always has a row.
            short levelName = menuItems[selected];
            int score = bestScores[selected];
            int progress = bestProgress[selected];
            int moves = bestMoves[selected];
            int time = bestTimes[selected];
            int labelX = boxX + Assets.getAnchorX(32, 0, 2);
            int valueX = boxX + Assets.getAnchorX(32, 0, 3);
            int statsY = boxY + Assets.getAnchorY(32, 0, 2);
            int y = statsY;
            drawStringById(graphics, 67, labelX, y, Graphics.LEFT | Graphics.TOP);
            y += 17;
            drawStringById(graphics, 80, labelX, y, Graphics.LEFT | Graphics.TOP);
            y += 17;
            drawStringById(graphics, 81, labelX, y, Graphics.LEFT | Graphics.TOP);
            y += 17;
            drawStringById(graphics, 82, labelX, y, Graphics.LEFT | Graphics.TOP);
            y = statsY + 7;
            drawStringById(graphics, levelName, valueX, y, Graphics.RIGHT | Graphics.TOP);
            y += 17;
            // Values are shown only when all four are set; otherwise text 83 fills the three value
            // rows.
            if(score != -1 && progress != -1 && moves != -1 && time != -1)
            {
                drawTextBytes(graphics, encodeText(new StringBuffer().append(score).append("%").toString()), valueX, y, Graphics.RIGHT | Graphics.TOP);
                y += 17;
                drawTextBytes(graphics, encodeText(new StringBuffer().append(progress).append("/").append(moves).toString()), valueX, y, Graphics.RIGHT | Graphics.TOP);
                y += 17;
                // Seconds are shown as m:ss; for example, 125 gives 2:05.
                int seconds = time % 60;
                int minutes = time / 60;
                String padding = "";
                if(seconds < 10)
                    padding = "0";
                drawTextBytes(graphics, encodeText(new StringBuffer().append(minutes).append(":").append(padding).append(seconds).toString()), valueX, y, Graphics.RIGHT | Graphics.TOP);
            } else
            {
                for(int n = 0; n != 3; n++)
                {
                    drawStringById(graphics, 83, valueX, y, Graphics.RIGHT | Graphics.TOP);
                    y += 17;
                }

            }
        } else
        if(group == 2)
        {
            int boxWidth = Assets.getSpriteWidth(30, 0);
            int boxHeight = Assets.getSpriteHeight(30, 0);
            int boxX = width - boxWidth >> 1;
            int boxY = height - 11 - boxHeight >> 1;
            int arrowY = height - 11 >> 1;
            drawLabel(graphics, headerId, boxY);
            // Arrow frame 0 shows there is an earlier page and frame 1 a later one.
            if(pageIndex != 0)
                Assets.drawSprite(graphics, 29, 0, boxX, arrowY);
            if(pageIndex < pageCount - 1)
                Assets.drawSprite(graphics, 29, 1, boxX + boxWidth, arrowY);
            int textX = (width - boxWidth >> 1) + 10;
            int textY = boxY + 16;
            int lineHeight = 2 + Assets.getFontHeight();
            // Shows the 7 lines of the current page, starting at pageIndex * 7.
            drawScrollListRange(graphics, lineHeight, textX, textY, Graphics.LEFT | Graphics.TOP, pageIndex * 7, 7);
            // Anchored LEFT at the centre, so the footer starts at mid-screen rather than being
            // centred.
            drawTextParts(graphics, footerParts, width >> 1, boxY + boxHeight - lineHeight, Graphics.LEFT | Graphics.VCENTER);
        } else
        if(group == 3)
        {
            int boxHeight = Assets.getSpriteHeight(30, 0);
            int boxY = height - 11 - boxHeight >> 1;
            drawLabel(graphics, headerId, boxY);
            // Prompts centre all wrapped lines on the middle of the box.
            drawScrollList(graphics, 2 + Assets.getFontHeight(), width >> 1, boxY + (boxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSoftKeys(graphics);
    }

    /**
     * Handles input for every screen except play. Each branch releases the keys it used so a held
     * key does not act again on the next tick.
     */
    public final void handleInput(int pressed, int softKey)
    {
        byte screen = screenId;
        int group = screen / 25;
        if(group == 1 || screen == 1)
        {
            int length = menuItems.length;
            if((pressed & 0x2004) != 0)
            {
                releaseKeys(0x2004);
                // Wraps around: from row 0 with 4 rows, (0 + 3) % 4 gives 3.
                cursor = (byte)((cursor + length - 1) % length);
                return;
            }
            if((pressed & 0x4100) != 0)
            {
                releaseKeys(0x4100);
                cursor = (byte)((cursor + 1) % length);
                return;
            }
            // Back goes from main menu 25 to exit prompt 81, from pause 26 to play, and from
            // language 29 to options 27. Anywhere else it returns to the main menu if stage.state
            // is 0, or to the pause menu otherwise.
            if((pressed & 0x80000) != 0 || softKey == 3 || softKey == 6)
            {
                releaseKeys(0x80000);
                resetHeld();
                int next;
                if(screen == 25)
                    next = 81;
                else
                if(screen == 26)
                    next = 0;
                else
                if(screen == 29)
                    next = 27;
                else
                if(stage.state == 0)
                    next = 25;
                else
                    next = 26;
                setScreen(next);
                return;
            }
            // 0x19070 also covers the left and right direction bits. Toggle rows 27 to 29 flip on
            // any of them, while other rows need 0x1020 or soft action 5.
            if((pressed & 0x19070) != 0 || softKey == 5)
            {
                short item = menuItems[cursor];
                if(item == 27)
                {
                    Assets.setSoundOn(!Assets.isSoundOn());
                    Assets.playSound(0, 1);
                    saveSettings();
                } else
                if(item == 28)
                {
                    vibrateOn = !vibrateOn;
                    vibrate();
                    saveSettings();
                } else
                if(item == 29)
                {
                    musicOn = !musicOn;
                    saveSettings();
                } else
                if((pressed & 0x1020) != 0 || softKey == 5)
                {
                    int next = -1;
                    if(screen == 1)
                    {
                        // Starts the chosen slot's level, makes it the slot that recordResult
                        // fills, and returns to play.
                        stage.startLevel(cursor);
                        saveSlot = cursor;
                        next = 0;
                    } else
                    if(screen == 29)
                    {
                        langIndex = cursor;
                        // Reloads the text table at once, so the next screen is drawn in the new
                        // language.
                        loadTextTable(langIds[langIndex]);
                        saveSettings();
                        if(askLanguage)
                        {
                            next = 77;
                            askLanguage = false;
                        } else
                        {
                            next = 27;
                        }
                    } else
                    if(item == 1)
                        next = 29;
                    else
                    if(item == 16)
                        next = 1;
                    else
                    if(item == 41)
                        next = 0;
                    else
                    if(item == 42)
                        next = 79;
                    else
                    if(item == 21)
                        next = 27;
                    else
                    if(item == 22)
                        next = 28;
                    else
                    if(item == 23)
                        next = 53;
                    else
                    if(item == 24)
                        next = 75;
                    else
                    if(item == 50)
                        next = 50;
                    else
                    if(item == 52)
                        next = 51;
                    else
                    if(item == 51)
                        next = 52;
                    else
                    if(item == 32)
                        next = 78;
                    else
                    if(item == 8)
                    {
                        // Item 8 returns to the main menu or the pause menu depending on
                        // stage.state, like back.
                        if(stage.state == 0)
                            next = 25;
                        else
                            next = 26;
                    } else
                    if(item == 11)
                    {
                        // Item 11 opens exit prompt 81 from the main menu and prompt 80 from
                        // elsewhere.
                        if(screen == 25)
                            next = 81;
                        else
                            next = 80;
                    }
                    setScreen(next);
                }
                // Cleared even after a toggle, so a held key flips the setting only once.
                releaseKeys(0x19070);
                resetHeld();
                return;
            }
        } else
        if(group == 2)
        {
            // Back leaves the about screen for the main or pause menu, and a help page for help
            // menu 28.
            if(softKey == 3)
            {
                resetHeld();
                releaseKeys(0x80000);
                int next;
                if(screen == 53)
                {
                    if(stage.state == 0)
                        next = 25;
                    else
                        next = 26;
                } else
                {
                    next = 28;
                }
                setScreen(next);
            }
            byte oldPage = pageIndex;
            // Previous page on code -3 or 4, but never below page 0.
            if((pressed & 0x8010) != 0)
            {
                releaseKeys(0x8010);
                if(oldPage > 0)
                    pageIndex--;
            }
            if((pressed & 0x10040) != 0 || softKey == 10)
            {
                releaseKeys(0x10040);
                if(oldPage < pageCount - 1)
                    pageIndex++;
            }
            // On a page change, the footer's current-page digits and the next-page soft key are
            // updated; the last page gets no next-page action.
            if(oldPage != pageIndex)
            {
                footerParts[2] = toDigits(pageIndex + 1);
                setSoftKeys(3, pageIndex != pageCount - 1 ? 10 : 0);
            }
        } else
        if(group == 3)
        {
            if(screen == 75)
            {
                try
                {
                    if(MOHApp.extraLink.available)
                        MOHApp.extraLink.open();
                }
                catch(Exception exception) { }
                // The link is asked for once: a request that fails leaves the player back on the
                // main menu, and one that succeeds ends the game on the next tick.
                setScreen(25);
            } else
            if(screen == 77)
            {
                // Both answers start play with stage state 11 and music 23; they differ only in
                // whether sound is on.
                if(softKey == 7)
                {
                    Assets.setSoundOn(true);
                    setScreen(0);
                    stage.setState((byte)11);
                    assets.playMusic(23);
                } else
                if(softKey == 8)
                {
                    Assets.setSoundOn(false);
                    setScreen(0);
                    stage.setState((byte)11);
                    assets.playMusic(23);
                }
            } else
            if(screen == 78)
            {
                if(softKey == 7)
                {
                    // Yes wipes every slot and stat and rewrites the game record before returning
                    // to options.
                    resetData();
                    saveGame();
                    setScreen(27);
                } else
                if(softKey == 8)
                    setScreen(27);
            } else
            if(screen == 79)
            {
                if(softKey == 7)
                {
                    // Yes returns to play and restarts the level; no goes back to the pause menu.
                    setScreen(0);
                    stage.restartLevel();
                } else
                if(softKey == 8)
                    setScreen(26);
            } else
            if(screen == 80)
            {
                if(softKey == 7)
                {
                    // Yes leaves play for the main menu and sets stage state 0, so menus act as
                    // outside a game.
                    setScreen(25);
                    stage.setState((byte)0);
                } else
                if(softKey == 8)
                    setScreen(26);
            } else
            if(screen == 81)
            {
                // Yes closes the application; no returns to the main menu.
                if(softKey == 7)
                    app.destroyApp(true);
                else
                if(softKey == 8)
                    setScreen(25);
            }
            // Clears the soft action so it does not fire again while the key stays down.
            resetHeld();
        }
    }
}
