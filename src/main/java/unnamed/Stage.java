/*
 * Runs one level on an 8 by 8 grid as a state machine driven by the canvas. startLevel or
 * restartLevel resets the counters and enters loading. tick then clears a row per call and, at the
 * last row, seeds the player, the bombs and one target and switches to play. handleKeys moves the
 * player; reaching the goal or losing every life records the result and shows the end. levels is
 * static, filled by loadResources and indexed by level. Each change sets dirtyFlags, and draw
 * repaints only while a flag is set and then clears them all.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The play: the title, a level's loading, the board and the level's end. The canvas hands it
 * keys, ticks and painting while no menu is open.
 */
public final class Stage
{

    private static final int SIZE = 8;
    private static final int LIVES = 3;
    // cell contents
    private static final byte EMPTY = 0;
    private static final byte BOMB = 1;
    private static final byte TARGET = 2;
    /**
     * One row a level: the goal (targets to reach), the bomb count and the text id of its name.
     */
    public static short levels[][];
    /**
     * 0 no level (menus), 1 loading, 2 play, 3 level's end, 11 title.
     */
    public byte state;
    /**
     * Any nonzero value makes draw repaint the current state once, and draw resets it to 0 every
     * call.
     */
    public int dirtyFlags;
    private GameCanvas canvas;
    /**
     * Indexed [y][x] everywhere: row first, then column.
     */
    private byte board[][];
    private int level;
    /**
     * Rows cleared so far while loading; reaching SIZE ends the load.
     */
    private int loadedRows;
    private int playerX;
    private int playerY;
    /**
     * Targets collected. The level is won once this reaches the goal in levels[level][0].
     */
    private int progress;
    private int lives;
    private int moves;
    /**
     * Summed from tick's elapsed, and only while in state 2.
     */
    private int timeMillis;

    public Stage(GameCanvas owner)
    {
        canvas = owner;
        board = new byte[SIZE][SIZE];
    }

    public final void init()
    {
        // State 0 leaves input to the menus, and draw paints the background behind them.
        setState((byte)0);
    }

    public static final void loadResources(Assets assets, int id)
    {
        try
        {
            // A level count, then goal, bombs and name text id as shorts for each level.
            DataInputStream input = new DataInputStream(assets.openResource(id));
            // Every row is exactly three shorts, in the order that levels documents.
            short table[][] = new short[input.readUnsignedByte()][3];
            for(int n = 0; n < table.length; n++)
            {
                for(int i = 0; i < 3; i++)
                    table[n][i] = input.readShort();

            }

            input.close();
            // levels is assigned only after a complete read, so a failed read leaves the earlier
            // table in place.
            levels = table;
        }
        catch(IOException ioexception) { }
    }

    public final void markDirty(int flags)
    {
        // Flags build up by OR until draw clears them, so several changes between two frames cost
        // a single repaint.
        dirtyFlags |= flags;
    }

    public final void setState(byte newState)
    {
        state = newState;
        // A state change always repaints everything on the next draw.
        markDirty(127);
    }

    public final boolean isPausable()
    {
        // True only during play. Loading, the end and the title answer false.
        return state == 2;
    }

    public final void startLevel(int n)
    {
        level = n;
        // restartLevel keeps level, so a restart replays the same row of levels.
        restartLevel();
    }

    public final void restartLevel()
    {
        progress = 0;
        lives = LIVES;
        moves = 0;
        timeMillis = 0;
        loadedRows = 0;
        // No soft keys are shown while loading; tick sets them once the board is ready.
        canvas.setSoftKeys(0, 0);
        setState((byte)1);
    }

    public final void handleKeys(int pressed, int softKey)
    {
        // On the title any key or soft key leaves.
        if(state == 11)
        {
            if(pressed != 0 || softKey != 0)
            {
                // The key that left the title must not act again in the main menu.
                canvas.clearKeys();
                setState((byte)0);
                canvas.setScreen(25);
            }
        } else
        if(state == 2)
        {
            // Soft key 4 wins over movement, and the call ends there. Otherwise only one direction
            // is taken per call, tested in the order up, down, left, right, so up and left pressed
            // together move up.
            if(softKey == 4)
            {
                canvas.setScreen(26);
                return;
            }
            // up, down, left, right
            if((pressed & 0x2004) != 0)
                move(0x2004, 0, -1);
            else
            if((pressed & 0x4100) != 0)
                move(0x4100, 0, 1);
            else
            if((pressed & 0x8010) != 0)
                move(0x8010, -1, 0);
            else
            if((pressed & 0x10040) != 0)
                move(0x10040, 1, 0);
        } else
        if(state == 3 && softKey == 1)
        {
            setState((byte)0);
            canvas.setScreen(1);
        }
    }

    private final void move(int mask, int dx, int dy)
    {
        // Pressed keys stay down until released, so each press moves once.
        canvas.releaseKeys(mask);
        int x = playerX + dx;
        int y = playerY + dy;
        // A step off the board is dropped and is not counted as a move.
        if(x < 0 || y < 0 || x >= SIZE || y >= SIZE)
            return;
        playerX = x;
        playerY = y;
        // Every accepted step counts, including steps onto empty cells.
        moves++;
        if(board[y][x] == TARGET)
        {
            board[y][x] = EMPTY;
            progress++;
            canvas.addStats((byte)1, (byte)0, (byte)0);
            Assets.playSound(1, 1);
            // A new target appears only while the goal is still ahead, so at most one target is
            // ever on the board. With goal 3, the third pickup places none.
            if(progress < levels[level][0])
                place(TARGET);
        } else
        if(board[y][x] == BOMB)
        {
            board[y][x] = EMPTY;
            lives--;
            // The bomb's cell is emptied too, so the same bomb never costs a second life.
            canvas.addStats((byte)0, (byte)-1, (byte)1);
            canvas.vibrate();
        }
        // Both outcomes end here after the cell is handled. Goal 5 reached at 3 when lives run out
        // records (3 * 100) / 5 = 60.
        if(progress >= levels[level][0] || lives == 0)
        {
            canvas.recordResult((progress * 100) / levels[level][0], progress, moves, timeMillis);
            canvas.setSoftKeys(0, 1);
            setState((byte)3);
        }
        // A plain step also repaints, so the player's new cell shows.
        markDirty(127);
    }

    /**
     * Puts an item on a random cell that is empty and not the player's.
     */
    private final void place(byte item)
    {
        int x;
        int y;
        do
        {
            // Draws random cells until one is empty and not under the player.
            x = canvas.randomInt(0, SIZE - 1);
            y = canvas.randomInt(0, SIZE - 1);
        } while(board[y][x] != EMPTY || x == playerX && y == playerY);
        board[y][x] = item;
    }

    public final void tick(int elapsed, int realElapsed)
    {
        if(state == 1)
        {
            // The board is cleared a row a tick; the last row places the player and the items.
            for(int x = 0; x < SIZE; x++)
                board[loadedRows][x] = EMPTY;

            // Pre-increment: clearing the last row brings the count to SIZE and seeds the board.
            // The player starts at the top-left, and place avoids that cell, so no item starts
            // under the player.
            if(++loadedRows == SIZE)
            {
                playerX = 0;
                playerY = 0;
                // Bombs go down before the single target, so the target takes a cell the bombs
                // left free.
                for(int n = 0; n < levels[level][1]; n++)
                    place(BOMB);

                place(TARGET);
                // This soft key is the one handleKeys checks during play.
                canvas.setSoftKeys(4, 0);
                setState((byte)2);
            }
            markDirty(127);
        } else
        if(state == 2)
        {
            // Only play time counts, and the game's elapsed is used, not realElapsed.
            timeMillis += elapsed;
        }
    }

    public final void draw(Graphics graphics)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // && binds tighter than ||: state 0 always paints, state 11 only when something changed.
        if(state == 0 || state == 11 && dirtyFlags != 0)
        {
            // Behind the menus (the canvas asks for it once a screen), and the title when it
            // changed.
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(Assets.getImage(8), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if(state == 11)
                canvas.drawStringById(graphics, 60, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else
        if(dirtyFlags != 0)
        {
            // Loading, play and the end repaint only when flagged. The bar shows the share of rows
            // cleared: 3 of 8 rows give 300 / 8 = 37.
            if(state == 1)
                canvas.drawProgressBar(graphics, (loadedRows * 100) / SIZE);
            else
            if(state == 3)
                drawResult(graphics, width);
            else
                drawBoard(graphics, width, height);
            canvas.drawSoftKeys(graphics);
        }
        dirtyFlags = 0;
    }

    private final void drawBoard(Graphics graphics, int width, int height)
    {
        int hudHeight = Assets.getFontHeight() + 4;
        // Cells are square, sized by the width or by the height left under the HUD and an 11 pixel
        // strip, whichever is smaller. For 176 by 208 with a 10 pixel font: the HUD is 14,
        // min(176, 183) = 176 and each cell is 22.
        int cell = Math.min(width, height - 11 - hudHeight) / SIZE;
        int left = (width - cell * SIZE) >> 1;
        int top = hudHeight;
        graphics.setColor(0);
        // The bottom 11 pixels are not painted here.
        graphics.fillRect(0, 0, width, height - 11);
        // HUD: points on the left, a mark for each life left in the middle, progress on the right
        Assets.setColor(graphics, 1);
        graphics.fillRect(0, 0, width, hudHeight - 1);
        canvas.drawTextBytes(graphics, canvas.toDigits(canvas.points), 2, 2, Graphics.TOP | Graphics.LEFT);
        Assets.setColor(graphics, 4);
        // Life marks are 5 pixels wide, one every 8, starting 10 left of the centre, so three
        // lives cover from centre - 10 to centre + 11.
        for(int n = 0; n < lives; n++)
            graphics.fillRect((width >> 1) - 10 + n * 8, 2, 5, hudHeight - 5);

        canvas.drawTextBytes(graphics, canvas.encodeText(new StringBuffer().append(progress).append("/").append(levels[level][0]).toString()), width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        for(int y = 0; y < SIZE; y++)
        {
            for(int x = 0; x < SIZE; x++)
            {
                int cellX = left + x * cell;
                int cellY = top + y * cell;
                Assets.setColor(graphics, 1);
                // Filling cell - 1 leaves a one pixel gap between cells.
                graphics.fillRect(cellX, cellY, cell - 1, cell - 1);
                // The player is drawn instead of whatever its cell holds.
                if(x == playerX && y == playerY)
                {
                    Assets.setColor(graphics, 4);
                    graphics.fillRect(cellX + 3, cellY + 3, cell - 7, cell - 7);
                } else
                if(board[y][x] == TARGET)
                {
                    Assets.setColor(graphics, 3);
                    graphics.fillRect(cellX + 5, cellY + 5, cell - 11, cell - 11);
                } else
                if(board[y][x] == BOMB)
                {
                    Assets.setColor(graphics, 2);
                    graphics.fillArc(cellX + 4, cellY + 4, cell - 9, cell - 9, 0, 360);
                }
            }

        }

    }

    /**
     * The level's end: a band with its outcome and score.
     */
    private final void drawResult(Graphics graphics, int width)
    {
        int top = canvas.drawTopBar(graphics, 36);
        int goal = levels[level][0];
        // Text 58 is chosen when progress reached the goal, otherwise text 59.
        canvas.drawStringById(graphics, progress >= goal ? 58 : 59, width >> 1, top + 10, Graphics.HCENTER | Graphics.VCENTER);
        // Two parts drawn as one line: text 80, then the percentage with a leading space.
        byte score[][] = {
            canvas.getString(80).getBytes(), canvas.encodeText(new StringBuffer().append(" ").append((progress * 100) / goal).append("%").toString())
        };
        canvas.drawTextParts(graphics, score, width >> 1, top + 26, Graphics.HCENTER | Graphics.VCENTER);
    }
}
