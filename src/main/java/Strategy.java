/*
 * Runs a turn-based tile-map game as a MIDlet. A table of packed screen descriptions builds the
 * menus, forms and alerts, and the action codes carried by their commands drive handleAction and
 * changeScreen between screens. Screen 12 is the play screen: on each tick updateInput feeds the
 * pending key to updatePhase and then calls runPhase, both of which switch on the phase number,
 * and setPhase wraps every phase change in exitPhase and enterPhase. Stage and scenario layouts,
 * terrain costs and unit sizes come from one data resource, read at startup and again for each
 * level, and progress goes to small record stores through saveState and loadState. The map uses
 * staggered columns where odd columns sit stepY pixels higher, and toScreen, the diagonal cursor
 * keys, isAdjacent and the path search all share that layout.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One object holds all the state for menus, play, drawing, saving and path search. Most methods
 * read and write these fields directly instead of passing values, so call order matters. For
 * example, prepareLevel must follow a stage load because it sizes the path arrays from mapWidth
 * and mapHeight.
 */
public class Strategy extends MIDlet implements CommandListener
{

    /* Game */
    public int state;
    /**
     * List built by the current screen, or null. leaveScreen clears it, and createScreen appends
     * items to it only while form is null.
     */
    private List menuList;
    /**
     * Form built by the current screen. createScreen appends items to it before trying menuList,
     * so it must be null when a list screen is built, and leaveScreen makes sure of that.
     */
    private Form form;

    /* Screen */
    private Image[] images;

    /**
     * Three bytes per stock sprite kind, read by createStockSprite at kind * 3: the image index,
     * the frame width and the frame height.
     */
    private byte[] stockSprites = new byte[]{2, 32, 30, 6, 16, 16};
    /**
     * Fixed table of 64 sprite slots where a null entry is free. spriteCount tracks how many slots
     * are filled so createSprite can refuse when the table is full.
     */
    private Sprite[] sprites;
    private int spriteCount;

    /**
     * Action codes for the items of menuList, one per item in the same order, so a list selection
     * index maps straight to a code.
     */
    private Vector commandIds;
    /**
     * Remembered list selections, one Integer per screen, packing the screen id above the low 8
     * bits of the selected index.
     */
    private Vector stateValues;
    /**
     * Screen ids pushed by handleAction before a 0x400 action and popped by the back action,
     * giving a return path through nested menus.
     */
    private Vector stateStack;

    /**
     * word0 of the last container entry built by createScreen. Its low 4 bits give the container
     * kind and bits 4 to 7 the list type; leaveScreen and refreshScreen read both.
     */
    private int screenFlags;
    /**
     * Pairs of ints describing every screen, read by createScreen. The first word packs the entry
     * kind with text, image or action fields. The second word holds the screen id in its low 10
     * bits plus flag bits 0x3C00.
     */
    private int[] screenTable = new int[]
    {
        49152032, 1025, 49152064, 1026, 8722, 4, -16612267, 1028, -16678011, 1028,
        -16530667, 1028, -16645627, 1028, -16759803, 4, 17682, 10, -16497611, 1034,
        -16448683, 1034, -956235197, 1034, 17170, 17, 16941635, 1041, 16914, 18,
        16941635, 1042, 865, 19, -16776555, 19, -16776651, 19, -972880717, 19,
        17056627, 1043, 13586, 20, 16941635, 1044, 16914, 21, 16941635, 1045,
        865, 22, -16776555, 22, -16776651, 22, -972733261, 1046, 17105779, 1046,
        14354, 6, -16481211, 6, 16843331, 1030, 8192112, 1039, 785, 7,
        -16776411, 7, 16843331, 1031, 513, 8, -16776059, 8, 16843331, 1032, 0,
        4108, 1025, 13, -16776651, 13, -972929869, 13, 16974707, 1037, 0, 4110,
        721, 16, -972930493, 16
    };

    /* Text */
    public static byte[] languageData;

    /* Game */
    private GameScreen gameScreen;
    /**
     * Off-screen 128 by 128 image that the play screen is drawn into each frame before paint
     * copies it out in one call.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;

    /**
     * Option toggles shown on screen 6 and kept in record store BooleanStorage1. readFlags fills
     * them with true when nothing is stored.
     */
    public static boolean[] optionFlags;
    private int lastSelected = 0;

    StateTracker tracker;

    public int unitScale = 65536;

    /**
     * Back and select soft keys on the play screen. commandAction turns them into key codes 120
     * and 125, which keyPressed and the phases treat as commands.
     */
    private Command backCommand = new Command("", Command.SCREEN, 0);
    private Command selectCommand = new Command("", Command.SCREEN, 1);

    public boolean paused;
    public static int resultCode;
    public Font smallFont;
    private Font bigFont; 
    public Random random;
    public int phase;

    private int gameMode;
    private int startMode;
    /**
     * Tick countdown used by phases 8 and 1004 to hold a short pause after a unit finishes before
     * the next step.
     */
    private int delayTicks;
    /**
     * Key waiting to be used. updatePhase reads it once per tick and always clears it at the end,
     * so a key affects at most one tick.
     */
    private int pendingKey;
    /**
     * True while a phase does slow loading or saving; keyPressed drops keys during that time.
     */
    private boolean busy;
    /**
     * Phase that phase 2000 switches to on its next tick. This lets one frame with the loading
     * text be drawn before the heavy work starts.
     */
    private int nextPhase;

    private int stageCount;
    /**
     * Byte offset of each stage record in the data resource; loadStageData skips to it.
     */
    private int[] stageOffsets;
    /**
     * Text id read from the second byte of each stage record. getText(2 * id + 1) is the title
     * shown in lists and getText(2 * id) is the briefing body.
     */
    private int[] stageTextIds;
    private int scenarioCount;
    private int[] scenarioOffsets;
    private int[] scenarioTextIds;

    public int tileTypeCount;
    public int tileWidth;
    public int tileHeight;
    /**
     * Horizontal pixel distance between neighbouring columns. A value smaller than tileWidth makes
     * the staggered columns overlap.
     */
    public int stepX;
    public int stepY;
    /**
     * Number of tile columns and rows drawn to cover the 128-pixel view. loadGameData computes
     * them with extra margin for partly visible tiles.
     */
    public int viewTilesX;
    public int viewTilesY;
    public int tileSetId;
    private Sprite mapSprite;
    public int terrainClassCount;
    /**
     * One row per terrain class and one byte per tile type. The low 7 bits are the move cost, and
     * bit 0x80 marks the tile as impassable for that class.
     */
    public byte[][] terrainCosts;
    public int mapImageCount;
    public byte[][] mapImages;
    /**
     * Tile type per cell, indexed [y][x]; the path arrays, by contrast, are indexed [x][y].
     */
    public byte[][] mapTiles;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    /**
     * Pixel offset of the first visible column and row. updateView sets them when scrolling so the
     * cursor tile stays fully inside the view.
     */
    public int offsetX;
    public int offsetY;
    private boolean mapLoaded;

    private int levelIndex;
    private int gameKind;
    private int startX;
    private int startY;
    private int winCondition;
    private int winThreshold;
    private int areaX1;
    private int areaY1;
    private int areaX2;
    private int areaY2;
    private int winCount;
    private int turnLimit;
    private int unitLimit;

    /**
     * Occupant of each cell, indexed [y][x]. unitAt ignores entries whose unit is no longer alive.
     */
    public Actor[][] unitMap;
    private int unitDataCount;
    private int unitDataOffset;
    private byte[] unitData;
    /**
     * The team1 fields hold the units whose team is 0 and the team2 fields hold those whose team
     * is 1, as removeUnit and selectNextUnit show.
     */
    public int team1Count;
    public int team1TotalKills;
    public int team1Lost;
    public int team1Kills;
    public int team1Wounded;
    public Vector team1Units;
    public Vector team1Important;
    public int team2Count;
    public int team2TotalKills;
    public int team2Lost;
    public int team2Kills;
    public int team2Wounded;
    public Vector team2Units;
    public Vector team2Important;

    private int cursorSprite;
    private int cursorX;
    private int cursorY;
    /**
     * Cursor position last handled by moveCursor. A value of -1 forces the next call to recompute
     * even without the force flag.
     */
    private int lastCursorX = -1;
    private int lastCursorY;
    private int[] cursorPos = new int[2];
    public Actor selectedUnit;
    public Actor hoverUnit;
    private boolean moveReady;

    /**
     * Cursor parking spots. savedCursor restores team 0's view after team 1 moves, and altCursor
     * holds team 1's spot when phase 1005 alternates the two teams.
     */
    private int savedCursorX;
    private int savedCursorY;
    private int altCursorX;
    private int altCursorY;
    private int team1Cursor;
    private int team2Cursor;
    private boolean showMiniMap = true;

    private int unitListIndex;
    private Actor listUnit;
    /**
     * Either 0 or 1, flipped with ^= 1 at each hand-over. canEnter also uses it to tell a friendly
     * occupant from a hostile one.
     */
    private int currentTeam;
    private int turnNumber;
    /**
     * Result of updateWinState: -1 undecided, 0 team 0 wins, 1 team 0 loses, 2 both sides wiped
     * out.
     */
    private int winState;
    private boolean campaignFinished;

    private Displayable currentDisplay;
    private Image viewImage;
    private Graphics viewGraphics;
    /**
     * View position and offsets at the last drawMapCached call. Any difference from the current
     * values means the cached map image is stale.
     */
    private int lastViewX = -1;
    private int lastViewY;
    private int lastOffsetX;
    private int lastOffsetY;
    /**
     * Set when the cached map must be rebuilt. Drawing phases skip sprites and overlays until it
     * clears, and phase 8 waits for it.
     */
    private boolean viewDirty;

    /**
     * Effect pool of 16 records with 8 ints each; startExplosion describes the layout of one
     * record.
     */
    private int[] effects;
    private int activeEffects;

    private String briefingText;
    private Image briefingImage;
    private Graphics briefingGraphics;
    private int textPos;
    private int textX;
    private int lineHeight;
    private int scrollOffset;
    private int lineCount;
    private int visibleLines;
    /**
     * Row of the briefing ring image currently being typed into, from 0 to lineCount - 1.
     */
    private int lineRow;

    /**
     * Six neighbour offsets as dx,dy pairs, for even columns in row 0 and odd columns in row 1.
     * They match the layout in which odd columns sit higher on screen.
     */
    private int[][] neighborOffsets = new int[][]
    {
        {0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0},
        {0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1}
    };
    private int targetX;
    private int targetY;
    /**
     * Binary min-heap of node numbers ordered by fScore. It is 1-based, so the node at i has
     * children at 2i and 2i + 1.
     */
    private int[] openHeap;
    /**
     * Search mark per tile: pathStamp - 1 means open, pathStamp means closed, and any other value
     * means untouched in the current search.
     */
    private int[][] pathVisited;
    private int[] pathX;
    private int[] pathY;
    private int[][] parentX;
    private int[][] parentY;
    private int[] fScore;
    private int[][] gScore;
    private int[] hScore;

    /**
     * Result path as x,y pairs from the first step to the target, pathLength pairs long. Every
     * findPath call rewrites it.
     */
    public int[] pathCoords;
    /**
     * 0 until a search finishes, 1 when the target is reached, 2 when there is no route.
     */
    public int pathStatus;
    public int pathLength;
    public int pathCost;
    /**
     * Grows by 2 per search, so each search gets fresh open and closed marks without clearing
     * pathVisited.
     */
    private int pathStamp = 10;

    public Strategy()
    {
        System.out.println("Compiled on " + "06/08/04 15:14:20");

        // Text must be loaded before anything calls getText, including the screen building
        // triggered by startApp.
        loadLanguage("EN".toLowerCase());
        state = -1;
        phase = -1;
        stateStack = new Vector();
        stateValues = new Vector();
        // 18 image slots. Slots 16 and 17 are loaded here and kept for the whole run, because
        // releaseAllImages only clears slots 0 to 15.
        images = new Image[18];
        sprites = new Sprite[64];
        loadImage(16);
        loadImage(17);
        optionFlags = readFlags(1, 3);
        tracker = new StateTracker();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        random = new Random();

        try
        {
            bufferImage = Image.createImage(128, 128);
        }
        catch (Exception e)
        {
        }

        bufferGraphics = bufferImage.getGraphics();
        // Game data must be read before loadStageTextIds, which uses the stage and scenario
        // offsets that loadGameData fills.
        loadGameData();
        loadStageTextIds();
        createViewBuffer();
    }

    protected void startApp()
    {
        // Only the first start builds a screen; after a pause the current screen is kept.
        if (this.state == -1)
        {
            changeScreen(1);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public void pushState(int value)
    {
        this.stateStack.addElement(new Integer(value));
    }

    private int popState()
    {
        // Returns the most recently pushed screen id. On an empty stack, lastElement throws
        // NoSuchElementException.
        int value = ((Integer) this.stateStack.lastElement()).intValue();
        this.stateStack.removeElement(this.stateStack.lastElement());
        return value;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Ignores commands from a screen that is no longer current, such as a late event from a
        // displayable that has been replaced.
        if (displayable != this.currentDisplay)
        {
            return;
        }
        // The play screen's soft keys are routed as key codes, so the phases see them like any
        // other key.
        if (command == this.backCommand)
        {
            keyPressed(120);
            return;
        }
        if (command == this.selectCommand)
        {
            keyPressed(125);
            return;
        }
        // For a list, the action comes from commandIds at the selected index; for other commands
        // it is carried in the priority set by createScreen. Masking with 0x3FFF keeps the 10-bit
        // target plus the 0x400 and 0x800 flags.
        if (command == List.SELECT_COMMAND)
        {
            handleAction(((Integer) this.commandIds.elementAt(this.menuList.getSelectedIndex())).intValue() & 0x3FFF, false);
        }
        else
        {
            handleAction(command.getPriority() & 0x3FFF, command.getCommandType() == Command.BACK);
        }
    }

    /**
     * Builds the displayable for screenId by scanning, in table order, every pair whose second
     * word names that id. A container entry of kind 0, 1 or 2 creates the screen, later entries of
     * kind 3 add commands, kind 5 entries add items, and kind 6 makes an alert. The table must
     * therefore list a container before its commands and items. Returns null when no entry
     * matches.
     */
    private Displayable createScreen(int screenId)
    {
        Displayable displayable = null;
        for (int index = 0; index < screenTable.length; index += 2)
        {
            int word0 = this.screenTable[index];
            int word1 = this.screenTable[(index + 1)];
            // The low 10 bits of the second word hold the screen id; bits 10 to 13 (0x3C00) are
            // flags merged into action codes.
            if (screenId == (word1 & 0x3FF))
            {
                // The low 4 bits of the first word select the entry kind.
                switch (word0 & 0xF)
                {
                    case 0:
                        // Kind 0 passes the bits of word0 above bit 13 and a packed action code to
                        // the GameScreen constructor.
                        displayable = new GameScreen(this, word0 >>> 14, word1 & 0x3C00 | word0 >> 4 & 0x3FF);
                        displayable.setCommandListener(this);
                        this.screenFlags = word0;
                        break;
                    case 1:
                        this.form = new Form(getText(word0 >> 4 & 0x3FF));
                        displayable = this.form;
                        displayable.setCommandListener(this);
                        this.screenFlags = word0;
                        break;
                    case 2:
                        int listType;
                        // Bits 4 to 7 choose the list type. For example, a value of 1 gives an
                        // implicit list, whose selection fires List.SELECT_COMMAND at once.
                        switch (word0 >> 4 & 0xF)
                        {
                            case 1:
                                listType = List.IMPLICIT;
                                break;
                            case 2:
                                listType = List.EXCLUSIVE;
                                break;
                            case 3:
                                listType = List.MULTIPLE;
                                break;
                            default:
                                listType = 0;
                        }
                        try
                        {
                            this.menuList = new List(getText(word0 >> 8 & 0x3FF), listType);
                            this.commandIds = new Vector();
                            displayable = this.menuList;
                            displayable.setCommandListener(this);
                        }
                        catch (Exception ex)
                        {
                            Alert alert = new Alert("Error", new StringBuffer().append(ex.toString()).append("list: ").append(this.menuList).append("(").append(word0 >> 8 & 0x3FF).append(")").append(listType).append("(").append(languageData).append(")").toString(), null, AlertType.ERROR);
                            alert.setTimeout(Alert.FOREVER);
                            Display.getDisplay(this).setCurrent(alert);
                        }
                        this.screenFlags = word0;
                        break;
                    case 3:
                        // The command priority carries the action. Bits 14 to 23 of word0 give the
                        // target, word1 adds the 0x400 and 0x800 flags, and word0 bits from 25 up
                        // are placed above bit 13, where commandAction masks them off with 0x3FFF.
                        // Bit 24 makes it a BACK command, which handleAction needs in order to
                        // recognise action 6 as a return.
                        displayable.addCommand(new Command(getText(word0 >> 4 & 0x3FF), (word0 >> 24 & 0x1) == 1 ? Command.BACK : Command.SCREEN, word0 >>> 25 << 13 | word1 & 0x3C00 | word0 >> 14 & 0x3FF));

                        break;
                    case 5:
                        Image image = null;
                        // A top byte of 255 means no image. Any other value indexes the image
                        // cache, which may still hold null if that image was never loaded.
                        if (word0 >>> 24 != 255)
                        {
                            image = this.images[(word0 >>> 24)];
                        }
                        // A form takes precedence over a list, so items land on whichever
                        // container this screen built.
                        if (this.form != null)
                        {
                            if (image != null)
                            {
                                this.form.append(image);
                            }
                            else
                            {
                                // Screen 8 appends the MIDlet-Version application property under
                                // its text.
                                if (screenId == 8)
                                {
                                    this.form.append(new StringBuffer().append(getText(word0 >> 4 & 0x3FF)).append("\n").append(getAppProperty("MIDlet-Version")).toString());
                                }
                                else
                                {
                                    this.form.append(getText(word0 >> 4 & 0x3FF));
                                }
                            }
                        }
                        else if (this.menuList != null)
                        {
                            this.menuList.append(getText(word0 >> 4 & 0x3FF), image);
                            // The item's action code is stored alongside the list entry so
                            // commandAction can look it up by index.
                            this.commandIds.addElement(new Integer(word0 >> 14 & 0x3FF | word1 & 0x3C00));
                        }

                        break;
                    case 6:
                        Alert alert = new Alert(getText(word0 >> 4 & 0x3FF));
                        alert.setString(getText(word0 >> 14 & 0x3FF));
                        // The timeout is the top byte times 50 ms, and zero means the alert stays
                        // until dismissed. A top byte of 40, for example, gives 2000 ms.
                        int timeout = (word0 >>> 24) * 50;
                        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                        displayable = alert;
                        break;
                    case 4:
                }
            }
        }
        return displayable;
    }

    /**
     * Shows a screen without changing state or leaving the current screen; 0x800 actions use this.
     */
    private void showScreen(int screenId)
    {
        Display.getDisplay(this).setCurrent(createScreen(screenId));
    }

    /**
     * Checks for record store ByteStorage<id> by opening it without creating it; any failure
     * counts as absent.
     */
    private boolean recordExists(int id)
    {
        RecordStore store = null;
        boolean exists;
        try
        {
            store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(id).toString(), false);
            exists = true;
        }
        catch (Exception ex)
        {
            exists = false;
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
        return exists;
    }

    /**
     * Removes the single saved record and then the whole store. Does nothing if the store is
     * absent, and errors are ignored.
     */
    private void deleteRecordStore(int id)
    {
        if (!recordExists(id))
        {
            return;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(id).toString(), false);

            if (store.getNumRecords() == 1)
            {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("ByteStorage").append(id).toString());
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns record 1 of ByteStorage<id>. On any failure, including a missing store, it returns a
     * one-byte array holding 0, so callers read level index 0.
     */
    private byte[] readRecord(int id)
    {
        RecordStore store = null;
        byte[] record;
        try
        {
            store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(id).toString(), false);

            record = store.getRecord(1);
        }
        catch (Exception ex)
        {
            record = new byte[1];
            record[0] = 0;
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
        return record;
    }

    /**
     * Writes data as record 1 of ByteStorage<id>, creating the store if needed. Returns 0 on
     * success, 2 when free space is below twice the data length, and 1 for other errors. If this
     * call created the store but could not write the data, the store is deleted again, so
     * recordExists does not report an empty save.
     */
    private int writeRecord(byte[] data, int id)
    {
        int status = 0;
        RecordStore store = null;
        int created = 0;
        try
        {
            store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(id).toString(), true);

            // A new store first gets a one-byte placeholder so that record 1 exists for setRecord.
            if (store.getNumRecords() < 1)
            {
                store.addRecord(data, 0, 1);
                created = 1;
            }
            // The space check uses twice the payload size: a 72-byte save needs at least 144 bytes
            // free.
            if (store.getSizeAvailable() < data.length * 2)
            {
                status = 2;
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
                // Clearing created means a successful write keeps the newly created store.
                created = 0;
            }
        }
        catch (Exception ex)
        {
            if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(ex.getMessage()))
            {
                status = 2;
            }
            else
            {
                status = 1;
            }
        }
        if (store != null)
        {

            try
            {
                store.closeRecordStore();
                if (created != 0)
                {
                    deleteRecordStore(id);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return status;
    }

    /**
     * A stored byte of 0 means true, and a missing store yields all true. If the record holds
     * fewer bytes than count, the index error also lands in the all-true branch.
     */
    private boolean[] readFlags(int id, int count)
    {
        boolean[] flags = new boolean[count];

        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(id).toString(), false);

            byte[] record = store.getRecord(1);

            for (int k = 0; k < count; ++k)
            {
                if (record[k] == 0)
                {
                    flags[k] = true;
                }
            }
        }
        catch (Exception ex)
        {
            for (int k = 0; k < count; ++k)
            {
                flags[k] = true;
            }
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
        return flags;
    }

    /**
     * Stores flags in BooleanStorage<id> with the inverse of readFlags' encoding (true as 0). It
     * uses the same placeholder, space check and cleanup as writeRecord.
     */
    private int writeFlags(boolean[] flags, int id)
    {
        byte[] data = new byte[flags.length];

        for (int k = 0; k < flags.length; ++k)
        {
            data[k] = (flags[k] ? (byte) 0 : (byte) 1);
        }
        int status = 0;
        RecordStore store = null;
        int created = 0;
        try
        {
            store = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(id).toString(), true);

            if (store.getNumRecords() < 1)
            {
                store.addRecord(data, 0, 1);
                created = 1;
            }
            if (store.getSizeAvailable() < data.length * 2)
            {
                status = 2;
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
                created = 0;
            }
        }
        catch (Exception ex)
        {
            if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(ex.getMessage()))
            {
                status = 2;
            }
            else
            {
                status = 1;
            }
        }
        if (store != null)
        {

            try
            {
                store.closeRecordStore();
                if (created != 0)
                {
                    deleteRecordStore(id);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return status;
    }

    /**
     * Reads /lang/<name>.lng, which starts with a two-byte little-endian total length that
     * includes those two bytes, followed by the body. For header bytes 0x10 0x01 the length is
     * 272, so 270 bytes are read. languageData is set only if the whole body arrives in one read.
     */
    private void loadLanguage(String name)
    {
        try
        {
            InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/lang/").append(name).append(".lng").toString());

            byte[] header = new byte[2];

            stream.read(header, 0, 2);
            // (b + 256) % 256 turns a signed byte into 0 to 255 before shifting.
            int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;

            byte[] data = new byte[length];
            if (stream.read(data) == length)
            {
                languageData = data;
            }
            stream.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Looks up a string in languageData. Byte 0 selects the encoding, and from byte 1 on there is
     * a table of 16-bit little-endian offsets: entry index + 1 is the start of the string and
     * entry index + 2 its end. For index 0, the start comes from bytes 3 and 4 and the end from
     * bytes 5 and 6.
     */
    public static String getText(int index)
    {
        int original = index;

        String text = null;
        ++index;
        int offset = index * 2;
        int end = (languageData[(offset + 4)] + 256) % 256 << 8 | (languageData[(offset + 3)] + 256) % 256;

        int start = (languageData[(offset + 2)] + 256) % 256 << 8 | (languageData[(offset + 1)] + 256) % 256;

        byte[] bytes = new byte[end - start];
        System.arraycopy(languageData, start, bytes, 0, bytes.length);

        // Encoding 0 is bytes in the platform default charset. Encoding 1 is UTF-16 little-endian
        // pairs. Encoding 2 is modified UTF-8, read by DataInputStream after a big-endian byte
        // count is prefixed. All three turn carriage returns into newlines.
        switch (languageData[0])
        {
            case 0:
                text = new String(bytes, 0, bytes.length).replace('\r', '\n');
                break;
            case 1:
                StringBuffer buffer = new StringBuffer(bytes.length / 2);
                for (int k = 0; k < bytes.length - 1; k += 2)
                {
                    buffer.append((char) ((bytes[(k + 1)] + 256) % 256 << 8 | (bytes[k] + 256) % 256));
                }
                text = buffer.toString().replace('\r', '\n');
                break;
            case 2:
                byte[] withLength = new byte[bytes.length + 2];
                withLength[0] = (byte) (bytes.length >>> 8);
                withLength[1] = (byte) bytes.length;
                System.arraycopy(bytes, 0, withLength, 2, bytes.length);
                try
                {
                    text = new DataInputStream(new ByteArrayInputStream(withLength)).readUTF().replace('\r', '\n');
                }
                catch (Exception ex)
                {
                }
        }
        // String 50 is pre-wrapped to the 128-pixel screen width using the default font.
        if (original == 50)
        {
            text = wrapText(text, Font.getDefaultFont(), 128);
        }
        return text;
    }

    /**
     * Inserts newlines so that no line reaches maxWidth pixels in font. Widths are added per
     * character. On overflow the line breaks at the last space seen, dropping that space, or
     * before the current character if no space was seen. Existing newlines reset the width and are
     * carried into the next segment.
     */
    public static String wrapText(String text, Font font, int maxWidth)
    {
        String result = "";

        int lineWidth = 0;
        int lastSpace = -1;
        int lineStart = 0;

        for (int pos = 0; pos < text.length(); ++pos)
        {
            char ch = text.charAt(pos);
            if (ch == '\n')
            {
                result = new StringBuffer().append(result).append(text.substring(lineStart, pos)).toString();
                lineStart = pos;
                lineWidth = 0;
                if (pos == text.length() - 1)
                {
                    result = new StringBuffer().append(result).append("\n").toString();
                }
            }
            else
            {
                lineWidth += font.charWidth(ch);
                // A width equal to maxWidth already counts as overflow, so each line stays
                // strictly narrower.
                if (lineWidth >= maxWidth)
                {
                    String candidate;

                    if (lastSpace != -1)
                    {
                        candidate = new StringBuffer().append(result).append(text.substring(lineStart, lastSpace)).toString();
                        // Restarts just past the space. pos points at the first character of the
                        // new line and that character's width seeds lineWidth, because the loop's
                        // ++pos then moves beyond it.
                        lineStart = ++lastSpace;
                        pos = lineStart;
                        lineWidth = font.charWidth(text.charAt(pos));
                    }
                    else
                    {
                        candidate = new StringBuffer().append(result).append(text.substring(lineStart, pos)).toString();
                        lineStart = pos;
                        lineWidth = 0;
                    }
                    result = new StringBuffer().append(candidate).append("\n").toString();
                }
            }
            if (ch == ' ')
            {
                lastSpace = pos;
            }
        }
        // Appends what is left after the last break, unless the text ended with a newline, which
        // the newline branch already handled.
        if (!text.endsWith("\n"))
        {
            result = new StringBuffer().append(result).append(text.substring(lineStart)).toString();
        }
        return result;
    }

    /**
     * Linear search for the packed entry whose upper bits equal id; returns -1 if there is none.
     */
    private int findStateIndex(int id)
    {
        for (int index = 0; index < this.stateValues.size(); ++index)
        {
            if (((Integer) this.stateValues.elementAt(index)).intValue() >>> 8 == id)
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Packs id << 8 | value, so value must be 0 to 255. For id 17 and value 2 the stored Integer
     * is 4354. An existing entry for the same id is replaced.
     */
    private void putStateValue(int id, int value)
    {
        int packed = value | id << 8;

        int index = findStateIndex(id);
        if (index == -1)
        {
            this.stateValues.addElement(new Integer(packed));
        }
        else
        {
            this.stateValues.setElementAt(new Integer(packed), index);
        }
    }

    /**
     * Returns the low byte stored for id, or 0 when nothing was stored, which selects the first
     * list item.
     */
    private int getStateValue(int id)
    {
        int index = findStateIndex(id);
        if (index == -1)
        {
            return 0;
        }
        return ((Integer) this.stateValues.elementAt(index)).intValue() & 0xFF;
    }

    // Intentionally empty; callers pass a duration.
    private void noop(int value)
    {
    }

    /**
     * Stops and then restarts the same sound so a repeat plays from the beginning.
     */
    private void playSound(int id)
    {
        this.tracker.stop(id);
        this.tracker.play(id);
    }

    /**
     * Dispatches an action code from a command or list item. Flag 0x400 opens a screen after
     * pushing the current one for a later back. Flag 0x800 overlays a screen without changing
     * state. Back action 6 forgets this screen's saved selection and returns to the pushed screen.
     * Other codes start games, toggle options or quit.
     */
    public void handleAction(int action, boolean isBack)
    {
        if ((action & 0x400) != 0)
        {
            pushState(this.state);
            changeScreen(action & 0x3FF);
            return;
        }
        if ((action & 0x800) != 0)
        {
            showScreen(action & 0x3FF);
            return;
        }
        if ((isBack) && (action == 6))
        {
            putStateValue(this.state, 0);
            // -241 is ~0xF0; it clears the list type bits so leaveScreen does not save the
            // selection that was just reset.
            this.screenFlags &= -241;
            changeScreen(popState());
            return;
        }
        switch (action & 0x3FF)
        {
            case 1:
                destroyApp(true);
                break;
            case 9:
                endLevel();
                break;
            // Codes 10 and 14 continue a saved game (startMode 1) in gameMode 1 or 2. Codes 12 and
            // 16 start fresh (startMode 2) from a chosen level.
            case 10:
                this.gameMode = 1;
                this.startMode = 1;
                changeScreen(12);
                break;
            case 11:
                changeScreen(18);
                break;
            case 12:
                // A new gameMode 1 game discards the previous save in store 1 first.
                deleteRecordStore(1);
                this.gameMode = 1;
                this.startMode = 2;
                // On screen 18, the stage list, the selected row is the level; from any other
                // screen the game starts at level 0.
                this.levelIndex = (this.state == 18) ? this.menuList.getSelectedIndex() : 0;
                changeScreen(12);
                break;
            case 13:
                changeScreen(19);
                break;
            case 14:
                this.gameMode = 2;
                this.startMode = 1;
                changeScreen(12);
                break;
            case 15:
                changeScreen(21);
                break;
            case 16:
                this.gameMode = 2;
                this.startMode = 2;
                this.levelIndex = this.menuList.getSelectedIndex();
                changeScreen(12);
                break;
            case 17:
                changeScreen(22);
                break;
            case 18:
                // Toggles the first option, then rebuilds the options screen in place, remembering
                // the row so refreshScreen can reselect it.
                optionFlags[0] = (!optionFlags[0]);
                this.lastSelected = this.menuList.getSelectedIndex();
                this.menuList = null;
                refreshScreen();
                break;
            default:
                break;
        }
    }

    /**
     * leaveScreen runs while state still names the old screen, since it releases that screen's
     * images and saves its selection. A failed save there sets resultCode, and any nonzero
     * resultCode sends the user to screen 16 instead of next.
     */
    public void changeScreen(int next)
    {
        leaveScreen();
        if (resultCode != 0)
        {
            next = 16;
        }
        this.state = next;
        refreshScreen();
    }

    /**
     * Builds the displayable for state, fills in the parts the table cannot express, restores the
     * remembered list selection and shows the result. The play screen (12) is created once and
     * reused, so its state survives trips to the in-game menu.
     */
    private void refreshScreen()
    {
        Displayable displayable = null;
        if (this.state != 12)
        {
            displayable = createScreen(this.state);
        }
        switch (this.state)
        {
            // Screens 1 and 2 show a loaded image through GameScreen.activate; leaveScreen
            // releases those images.
            case 1:
                loadImage(0);
                playSound(0);
                ((GameScreen) displayable).activate(true, true);
                break;
            case 2:
                loadImage(1);
                ((GameScreen) displayable).activate(true, true);
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 19:
            case 22:
                break;
            case 6:
                // Each option row gets image 17 when its flag is set and image 16 when it is not.
                // Without both images the screen is not shown at all.
                Image image = getImage(16);
                Image image1 = getImage(17);
                if ((image != null) && (image1 != null))
                {
                    for (int index = 0; index < this.menuList.size(); ++index)
                    {
                        if (optionFlags[index])
                        {
                            this.menuList.set(index, this.menuList.getString(index), image1);
                        }
                        else
                        {
                            this.menuList.set(index, this.menuList.getString(index), image);
                        }
                    }
                    this.menuList.setSelectedIndex(this.lastSelected, true);
                }
                else
                {
                    return;
                }
                break;
            case 12:
                // The first visit builds the play screen and adds the two soft keys; later visits
                // resume it.
                if (this.gameScreen == null)
                {
                    this.gameScreen = ((GameScreen) createScreen(this.state));
                    this.gameScreen.addCommand(this.backCommand);
                    this.gameScreen.addCommand(this.selectCommand);
                    this.gameScreen.activate(true, true);
                }
                else
                {
                    this.paused = false;
                    this.gameScreen.running = true;
                }
                this.paused = false;
                displayable = this.gameScreen;
                // A level is loaded only when none is active, so returning from the in-game menu
                // does not restart it. gameMode 1 starts at phase 0 and gameMode 2 at phase 1000.
                if (!this.mapLoaded)
                {
                    if (this.gameMode == 1)
                    {
                        setPhase(0);
                    }
                    else if (this.gameMode == 2)
                    {
                        setPhase(1000);
                    }
                }
                break;
            case 15:
                ((GameScreen) displayable).activate(true, true);
                break;
            case 16:
                int textId;
                // Screen 16 reports a failed save: code 2 (not enough space) shows text 46 and any
                // other code shows text 47. resultCode is then cleared so changeScreen stops
                // redirecting.
                switch (resultCode)
                {
                    case 2:
                        textId = 46;
                        break;
                    default:
                        textId = 47;
                }
                this.form.append(getText(textId));
                resultCode = 0;
                break;
            case 17:
                // With a save in store 1, the list offers action 10 (continue) and action 13
                // (opens screen 19). Without a save it offers only action 12, which starts at
                // level 0.
                if (recordExists(1))
                {
                    this.menuList.append(getText(38), null);
                    this.commandIds.addElement(new Integer(10));
                    this.menuList.append(getText(54), null);
                    this.commandIds.addElement(new Integer(13));
                }
                else
                {
                    this.menuList.append(getText(54), null);
                    this.commandIds.addElement(new Integer(12));
                }
                break;
            case 20:
                // The same for store 2: actions 14 and 17 (opens screen 22) when a save exists,
                // otherwise action 15, which opens the scenario list on screen 21.
                if (recordExists(2))
                {
                    this.menuList.append(getText(38), null);
                    this.commandIds.addElement(new Integer(14));
                    this.menuList.append(getText(54), null);
                    this.commandIds.addElement(new Integer(17));
                }
                else
                {
                    this.menuList.append(getText(54), null);
                    this.commandIds.addElement(new Integer(15));
                }
                break;
            case 21:
                // Opening the scenario list discards any scenario save. Every row maps to action
                // 16, which reads the selected index as the scenario.
                deleteRecordStore(2);
                for (int index = 0; index < this.scenarioCount; ++index)
                {
                    this.menuList.append(getText(this.scenarioTextIds[index] * 2 + 1), null);
                    this.commandIds.addElement(new Integer(16));
                }
                break;
            case 18:
                // Every stage row maps to action 12, which reads the selected index.
                for (int index = 0; index < this.stageCount; ++index)
                {
                    this.menuList.append(getText(this.stageTextIds[index] * 2 + 1), null);
                    this.commandIds.addElement(new Integer(12));
                }
        }
        if (displayable != null)
        {
            // Only implicit lists restore their last selection, clamped to the last row if the
            // list got shorter. The options screen (6) sets its own selection above.
            if ((displayable instanceof List) && ((this.screenFlags >> 4 & 0xF) == 1) && (((List) displayable).size() > 0))
            {
                int selected = getStateValue(this.state);
                if (selected >= ((List) displayable).size())
                {
                    selected = ((List) displayable).size() - 1;
                }
                try
                {
                    if (this.state != 6)
                    {
                        ((List) displayable).setSelectedIndex(selected, true);
                    }
                }
                catch (Exception ex)
                {
                }
            }

            Display.getDisplay(this).setCurrent(displayable);
            this.currentDisplay = displayable;
        }
    }

    /**
     * Undoes the per-screen setup of the screen being left. Leaving the options screen writes the
     * flags and stores the status in resultCode for changeScreen. Then, by the container kind in
     * screenFlags, a form is dropped, or a list has its selection saved (implicit lists only)
     * before the list and its action codes are dropped.
     */
    private void leaveScreen()
    {
        switch (this.state)
        {
            case 1:
                releaseImage(0);
                break;
            case 2:
                releaseImage(1);
                break;
            case 6:
                resultCode = writeFlags(optionFlags, 1);
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
        }
        switch (this.screenFlags & 0xF)
        {
            case 1:
                this.form = null;
                break;
            case 2:
                if ((this.screenFlags >> 4 & 0xF) == 1)
                {
                    putStateValue(this.state, this.menuList.getSelectedIndex());
                }
                this.menuList = null;
                this.commandIds = null;
                break;
            case 4:
                break;
            case 0:
            case 3:
            case 5:
            case 6:
        }
    }

    /**
     * Per-tick entry point. While paused, only a key press resumes play. In state 12 the pending
     * key is handled before the phase logic runs, so a key acts within the same tick.
     */
    public void updateInput()
    {
        if (this.paused)
        {
            if (this.pendingKey != 0)
            {
                this.paused = false;
                this.pendingKey = 0;
            }
        }
        else if (this.state == 12)
        {
            updatePhase();
            runPhase();
        }
    }

    /**
     * Stores keys for updatePhase instead of acting on them, so input is handled inside the tick.
     * On the play screen the select code 125 opens the in-game menu (screen 13), except in phases
     * 1, 7 and 1005, where it is passed on as input.
     */
    public void keyPressed(int key)
    {
        if (this.paused)
        {
            this.pendingKey = key;
            return;
        }
        switch (this.state)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            default:
                break;
            case 12:
                if (this.busy)
                {
                    this.pendingKey = 0;
                    break;
                }
                if ((key == 125) && (this.phase != 1) && (this.phase != 7) && (this.phase != 1005))
                {
                    this.gameScreen.running = false;
                    changeScreen(13);
                }
                else
                {
                    this.pendingKey = key;
                }
        }
    }

    public void keyReleased(int key)
    {
    }

    /**
     * Moves the cursor for the pending key, within the map bounds. Keys 2, 8, 4 and 6, or the
     * direction codes -1 to -4 paired with them, move straight. Keys 1, 3, 7 and 9 move diagonally
     * on the staggered grid, where the row change depends on column parity because odd columns sit
     * higher.
     */
    private void handleMovement()
    {
        switch (this.pendingKey)
        {
            case -1:
            case Canvas.KEY_NUM2:
                if (this.cursorY > 0)
                {
                    this.cursorY -= 1;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (this.cursorY < this.mapHeight - 1)
                {
                    this.cursorY += 1;
                }

                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (this.cursorX > 0)
                {
                    this.cursorX -= 1;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (this.cursorX < this.mapWidth - 1)
                {
                    this.cursorX += 1;
                }

                break;
            case Canvas.KEY_POUND:
                selectNextUnit();
                break;
            case Canvas.KEY_STAR:
                this.showMiniMap = (!this.showMiniMap);
                break;
            // Key 0 or the back code ends the turn: phase 7 handles the confirmation when gameKind
            // is 0, and phase 1005 otherwise.
            case Canvas.KEY_NUM0:
            case 120:
                if (this.gameKind == 0)
                {
                    setPhase(7);
                }
                else
                {
                    setPhase(1005);
                }
                break;
            case Canvas.KEY_NUM1:
                // From an odd column, up-left is (x - 1, y - 1); from an even column it is (x - 1,
                // y). On the top row an odd column does not move at all.
                if ((this.cursorX & 0x1) == 1)
                {
                    if ((this.cursorY > 0) && (this.cursorX > 0))
                    {
                        this.cursorX -= 1;
                        this.cursorY -= 1;
                    }
                }
                else
                {
                    if (this.cursorX > 0)
                    {
                        this.cursorX -= 1;
                    }
                }
                break;
            case Canvas.KEY_NUM3:
                if ((this.cursorX & 0x1) == 1)
                {
                    if ((this.cursorY > 0) && (this.cursorX < this.mapWidth - 1))
                    {
                        this.cursorX += 1;
                        this.cursorY -= 1;
                    }
                }
                else
                {
                    if (this.cursorX < this.mapWidth - 1)
                    {
                        this.cursorX += 1;
                    }
                }
                break;
            case Canvas.KEY_NUM7:
                if ((this.cursorX & 0x1) == 0)
                {
                    if ((this.cursorY < this.mapHeight - 1) && (this.cursorX > 0))
                    {
                        this.cursorX -= 1;
                        this.cursorY += 1;
                    }
                }
                else
                {
                    if (this.cursorX > 0)
                    {
                        this.cursorX -= 1;
                    }
                }
                break;
            case Canvas.KEY_NUM9:
                if ((this.cursorX & 0x1) == 0)
                {
                    if ((this.cursorY < this.mapHeight - 1) && (this.cursorX < this.mapWidth - 1))
                    {
                        this.cursorX += 1;
                        this.cursorY += 1;
                    }
                }
                else
                {
                    if (this.cursorX < this.mapWidth - 1)
                    {
                        this.cursorX += 1;
                    }
                }
                break;
            // Confirm keys are handled by updatePhase after this method returns.
            case -5:
            case 32:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case Canvas.KEY_NUM5:
        }
    }

    /**
     * Handles the pending key for the current phase and may change phase. Many phases wait for any
     * key other than the direction codes and the -5 confirm code, so scrolling does not dismiss a
     * screen.
     */
    private void updatePhase()
    {
        switch (this.phase)
        {
            case 1:
                // Leaving the briefing goes through phase 2000, which shows the loading text for
                // one tick before phase 2 loads the level.
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    this.nextPhase = 2;
                    setPhase(2000);
                }
                break;
            case 4:
                if (this.pendingKey != 0)
                {
                    setPhase(5);
                }
                break;
            case 5:
                handleMovement();

                // Confirm with a ready path moves the selected unit along pathCoords and waits in
                // phase 6 until it stops. Otherwise, confirm on the selected unit deselects it,
                // and confirm on another unit of the current team selects that unit. Units of the
                // other team are ignored here.
                switch (this.pendingKey)
                {
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (this.moveReady)
                        {
                            playSound(5);
                            this.selectedUnit.moveAlong(this.pathCoords, this.pathLength);
                            this.moveReady = false;
                            setPhase(6);
                        }
                        else if (this.hoverUnit != null)
                        {
                            if (this.hoverUnit == this.selectedUnit)
                            {
                                playSound(5);
                                this.selectedUnit = null;
                            }
                            else if (this.hoverUnit.team == this.currentTeam)
                            {
                                playSound(5);
                                this.selectedUnit = this.hoverUnit;
                            }
                        }
                }
                break;
            case 7:
                switch (this.pendingKey)
                {
                    // The back code confirms the end of the turn and hands over to team 1 in phase
                    // 8; the select code returns to play.
                    case 120:
                        this.currentTeam ^= 1;
                        setPhase(8);
                        break;
                    case 125:
                        setPhase(5);
                        break;
                }
                break;
            case 9:
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    setPhase(4);
                }
                break;
            case 10:
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    setPhase(11);
                }
                break;
            case 11:
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    // After the final stats, a loss or a set campaignFinished closes the game.
                    // Otherwise phase 0 loads the next stage, whose index phase 10 has already
                    // advanced.
                    if ((this.winState != 0) || (this.campaignFinished))
                    {
                        endLevel();
                    }
                    else
                    {
                        this.startMode = 2;
                        setPhase(0);
                    }
                }
                break;
            case 1002:
                if (this.pendingKey != 0)
                {
                    setPhase(1003);
                }
                break;
            case 1003:
                handleMovement();

                switch (this.pendingKey)
                {
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (this.moveReady)
                        {
                            playSound(5);
                            this.selectedUnit.moveAlong(this.pathCoords, this.pathLength);
                            this.moveReady = false;
                            setPhase(1004);
                        }
                        else if (this.hoverUnit != null)
                        {
                            if (this.hoverUnit == this.selectedUnit)
                            {
                                playSound(5);
                                this.selectedUnit = null;
                            }
                            else if (this.hoverUnit.team == this.currentTeam)
                            {
                                playSound(5);
                                this.selectedUnit = this.hoverUnit;
                            }
                        }
                }
                break;
            case 1005:
                if (this.pendingKey == 120)
                {
                    // Each side keeps its own cursor spot: team 0's goes into savedCursor and team
                    // 1's into altCursor, and the other side's spot is restored.
                    if (this.currentTeam == 0)
                    {
                        this.savedCursorX = this.cursorX;
                        this.savedCursorY = this.cursorY;
                        this.cursorX = this.altCursorX;
                        this.cursorY = this.altCursorY;
                    }
                    else
                    {
                        this.altCursorX = this.cursorX;
                        this.altCursorY = this.cursorY;
                        this.cursorX = this.savedCursorX;
                        this.cursorY = this.savedCursorY;
                    }

                    this.moveReady = false;
                    this.selectedUnit = null;
                    centerView(this.cursorX, this.cursorY);
                    // After team 0 the turn passes to team 1 in phase 1002; after team 1 the round
                    // ends with stats in phase 1006.
                    if (this.currentTeam == 0)
                    {
                        this.currentTeam ^= 1;
                        setPhase(1002);
                    }
                    else
                    {
                        this.currentTeam ^= 1;
                        setPhase(1006);
                    }
                }
                else if (this.pendingKey == 125)
                {
                    setPhase(1003);
                }
                break;
            case 1006:
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    setPhase(1002);
                }
                break;
            case 1007:
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    setPhase(1008);
                }
                break;
            case 1008:
                if ((this.pendingKey != 0) && (this.pendingKey != -3) && (this.pendingKey != -4) && (this.pendingKey != -1) && (this.pendingKey != -2) && (this.pendingKey != -5))
                {
                    endLevel();
                }
                break;
            case 0:
            case 2:
            case 3:
            case 6:
            case 8:
            case 1000:
            case 1001:
            case 1004:
            case 2000:
        }
        // Cleared every tick so a key is never reused by the following tick.
        this.pendingKey = 0;
    }

    /**
     * exitPhase sees the old phase and enterPhase the new one. Phase -1 matches no case in either,
     * so setting it runs only the exit code of the current phase.
     */
    public void setPhase(int newPhase)
    {
        exitPhase();
        this.phase = newPhase;
        enterPhase();
    }

    private void enterPhase()
    {
        switch (this.phase)
        {
            case 0:
                break;
            // Banner phases show the view with the cursor sprite hidden; exitPhase shows it again.
            case 4:
            case 1002:
                moveCursor(true);
                getSprite(this.cursorSprite).setVisible(false);
                break;
            case 5:
            case 1003:
                moveCursor(true);
                break;
            // Start of team 1's automated turn. Team 0's cursor is parked and the unit iteration
            // is reset for runPhase. Image 5 is drawn in the corner while this phase lasts.
            case 8:
                this.savedCursorX = this.cursorX;
                this.savedCursorY = this.cursorY;
                this.moveReady = false;
                this.selectedUnit = null;
                this.unitListIndex = -1;
                this.listUnit = null;
                loadImage(5);
                break;
            case 9:
                // End of team 1's turn: tally the turn, pass play back to team 0, save the full
                // state to store 1 and load the stats images. busy blocks keys during the save.
                this.busy = true;
                endTurn();
                this.currentTeam ^= 1;
                resultCode = saveState(1, false);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                this.busy = false;
                if (resultCode != 0)
                {
                    changeScreen(16);
                }
                break;
            case 10:
                this.busy = true;
                // End of a stage. A win advances levelIndex and saves only the index (a quick
                // save), while winning the last stage deletes the save. A loss on the first stage
                // deletes the save, and a later loss keeps a save with the same index.
                if (this.winState == 0)
                {
                    if (!this.campaignFinished)
                    {
                        this.levelIndex += 1;
                        resultCode = saveState(1, true);
                    }
                    else
                    {
                        deleteRecordStore(1);
                    }
                }
                else
                {
                    if (this.levelIndex == 0)
                    {
                        deleteRecordStore(1);
                    }
                    else
                    {
                        resultCode = saveState(1, true);
                    }
                }
                loadImage(3);
                loadImage(7);
                loadImage(8);
                noop(250);
                // Sound 1 plays on a win and sound 2 on a loss.
                playSound(this.winState == 0 ? 1 : 2);
                this.busy = false;
                if (resultCode != 0)
                {
                    changeScreen(16);
                }
                break;
            case 11:
            case 1008:
                // The final stats repeat the turn tally so the last turn's kills are counted.
                endTurn();
                loadImage(3);
                loadImage(7);
                loadImage(8);
                break;
            case 1001:
                break;
            case 1006:
                // End of a two-team round: tally the turn, save the full state to store 2 and load
                // the stats images.
                this.busy = true;
                endTurn();
                resultCode = saveState(2, false);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                this.busy = false;
                if (resultCode != 0)
                {
                    changeScreen(16);
                }
                break;
            case 1004:
                // Two ticks of delay after the move before the win check.
                this.delayTicks = 2;
                break;
            case 1007:
                // A finished scenario clears its save.
                deleteRecordStore(2);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                noop(250);
                playSound(1);
        }
    }

    private void exitPhase()
    {
        switch (this.phase)
        {
            // Leaving the briefing frees its text, its ring image and the border image.
            case 1:
                clearBriefing();
                break;
            case 4:
            case 1002:
                getSprite(this.cursorSprite).setVisible(true);
                break;
            case 8:
                // Restores team 0's cursor and view after the automated turn and forces a cursor
                // refresh.
                releaseImage(5);
                this.cursorX = this.savedCursorX;
                this.cursorY = this.savedCursorY;
                this.moveReady = false;
                this.selectedUnit = null;
                centerView(this.cursorX, this.cursorY);
                moveCursor(false);
                break;
            case 9:
            case 1006:
                releaseImage(3);
                releaseImage(7);
                releaseImage(8);
                break;
            case 10:
            case 1007:
            case 1008:
                releaseImage(3);
                releaseImage(7);
                releaseImage(8);
                break;
            case 11:
                // Leaving the final stats unloads the stage and level objects so phase 0 can load
                // the next level.
                this.campaignFinished = false;
                unloadStage();
                unloadLevel();
        }
    }

    private void runPhase()
    {
        switch (this.phase)
        {
            // Phase 0 prepares the briefing. A continued game first reads the saved level index
            // from store 1 so the right briefing is shown.
            case 0:
                this.busy = true;
                if (this.startMode == 1)
                {
                    loadLevelIndex(1);
                }
                loadBriefing();
                setPhase(1);
                this.busy = false;
                break;
            // One character is typed per tick until the text is finished.
            case 1:
                if (this.briefingImage != null)
                {
                    advanceScroll();
                }
                break;
            case 2:
                this.busy = true;
                // A new game loads the stage by index; a continued game restores from store 1.
                // prepareLevel needs the map size that either path sets.
                if (this.startMode == 2)
                {
                    loadStageByIndex(this.levelIndex);
                }
                else
                {
                    loadState(1);
                }
                prepareLevel();
                moveCursor(true);
                setPhase(4);
                this.busy = false;
                break;
            case 4:
                updateUnits();
                updateEffects();
                break;
            case 1002:
                updateUnits();
                updateEffects();
                break;
            case 5:
                moveCursor(false);
                updateUnits();
                updateEffects();
                break;
            case 1003:
                moveCursor(false);
                updateUnits();
                updateEffects();
                break;
            // Waits for the moved unit to stop and for effects to finish, then checks the result.
            // An undecided result returns to play; anything else ends the stage.
            case 6:
            {
                updateUnits();
                updateEffects();
                boolean canEnd;
                if (this.selectedUnit == null)
                {
                    canEnd = true;
                }
                else
                {
                    canEnd = !this.selectedUnit.moving;
                }
                if ((canEnd) && (this.activeEffects == 0))
                {
                    updateWinState();
                    if (this.winState == -1)
                    {
                        setPhase(5);
                    }
                    else
                    {
                        // A win on the last stage index sets campaignFinished, which phases 10 and
                        // 11 use.
                        if ((this.winState == 0) && (this.levelIndex >= this.stageCount - 1))
                        {
                            this.campaignFinished = true;
                        }
                        setPhase(10);
                    }
                }
                break;
            }
            // Runs team 1's units one at a time. Each living unit gets startTurn; the loop then
            // waits until that unit is idle or dead and no effects are active, lets delayTicks run
            // out, and moves on to the next unit. After the last unit, the win check chooses phase
            // 9 or 10. Nothing advances while the map cache is being rebuilt.
            case 8:
                if ((this.team2Count > 0) && (!this.viewDirty))
                {
                    this.listUnit = null;
                    if (this.unitListIndex == -1)
                    {
                        this.unitListIndex += 1;
                        this.listUnit = ((Actor) this.team2Units.elementAt(this.unitListIndex));
                        if (this.listUnit.alive)
                        {
                            this.listUnit.startTurn();
                            this.delayTicks = 2;
                        }
                    }
                    else
                    {
                        this.listUnit = ((Actor) this.team2Units.elementAt(this.unitListIndex));
                        if (((this.activeEffects == 0) && (!this.listUnit.moving) && (!this.listUnit.attacking)) || (!this.listUnit.alive))
                        {
                            if (this.delayTicks <= 0)
                            {
                                if (this.unitListIndex < this.team2Count - 1)
                                {
                                    this.unitListIndex += 1;
                                    this.listUnit = ((Actor) this.team2Units.elementAt(this.unitListIndex));
                                    if (this.listUnit.alive)
                                    {
                                        this.listUnit.startTurn();
                                        this.delayTicks = 2;
                                    }
                                }
                                else
                                {
                                    if (this.activeEffects == 0)
                                    {
                                        updateWinState();
                                        if (this.winState == -1)
                                        {
                                            setPhase(9);
                                        }
                                        else
                                        {
                                            if ((this.winState == 0) && (this.levelIndex >= this.stageCount - 1))
                                            {
                                                this.campaignFinished = true;
                                            }
                                            setPhase(10);
                                        }
                                    }
                                }
                            }
                            // Counts down on every idle tick, so the next unit starts about two
                            // ticks after the previous one finished.
                            this.delayTicks -= 1;
                        }
                    }
                    moveCursor(false);
                    updateUnits();
                    updateEffects();
                }
                break;
            case 1000:
                this.busy = true;
                if (this.startMode == 2)
                {
                    loadScenarioByIndex(this.levelIndex);
                }
                else
                {
                    loadState(2);
                }
                prepareLevel();
                setPhase(1002);
                this.busy = false;
                break;
            // Like phase 6, but it also waits for delayTicks, and any decided result goes to phase
            // 1007.
            case 1004:
            {
                updateUnits();
                updateEffects();
                boolean canEnd;
                if (this.selectedUnit == null)
                {
                    canEnd = true;
                }
                else
                {
                    canEnd = !this.selectedUnit.moving;
                }
                if (canEnd)
                {
                    if ((this.activeEffects == 0) && (this.delayTicks <= 0))
                    {
                        updateWinState();
                        if (this.winState == -1)
                        {
                            setPhase(1003);
                        }
                        else
                        {
                            setPhase(1007);
                        }
                    }
                    this.delayTicks -= 1;
                }
                break;
            }
            // One-tick relay so the loading screen is drawn before the target phase does its work.
            case 2000:
                setPhase(this.nextPhase);
        }
    }

    /**
     * Creates the per-level objects after a stage is loaded: the cursor sprite, the effect pool
     * and the path arrays sized from the map.
     */
    private void prepareLevel()
    {
        this.cursorSprite = createStockSprite(0);
        createEffects();
        allocPathArrays();
    }

    private void unloadLevel()
    {
        removeSprite(this.cursorSprite);
        releaseEffects();
        freePathArrays();
    }

    /**
     * Returns to menu screen 4 from any phase. The phase is set to -1 first so the old phase's
     * exit code runs; then the stage and level objects are freed and the play screen is dropped,
     * so the next game builds a new one.
     */
    private void endLevel()
    {
        this.busy = false;
        setPhase(-1);
        unloadStage();
        unloadLevel();
        if (this.gameScreen != null)
        {
            this.gameScreen.running = false;
            this.gameScreen.active = false;
            this.gameScreen = null;
        }
        changeScreen(4);
    }

    /**
     * Decides whether findPath may step onto (x, y). An occupied tile is allowed only as the
     * search target holding a unit not of the current team, or, for units with moveMode 0, as any
     * non-target tile. An empty tile is blocked when its terrain entry has bit 0x80 set.
     */
    boolean canEnter(Actor unit, int x, int y)
    {
        Actor occupant = anyUnitAt(x, y);
        if (occupant != null)
        {
            if ((occupant.team == this.currentTeam) || (x != this.targetX) || (y != this.targetY))
            {
                if ((unit.moveMode != 0) || ((x == this.targetX) && (y == this.targetY)))
                {
                    return false;
                }
            }
            return true;
        }

        return (this.terrainCosts[unit.terrainClass][this.mapTiles[y][x]] & 0x80) == 0;
    }

    /**
     * Move cost of entering (x, y) for the unit's terrain class, from 0 to 127.
     */
    public int tileCost(Actor unit, int x, int y)
    {
        return this.terrainCosts[unit.terrainClass][this.mapTiles[y][x]] & 0x7F;
    }

    /**
     * Places the cursor sprite on the cursor tile using the current view.
     */
    public void updateCursorSprite()
    {
        this.cursorPos[0] = this.cursorX;
        this.cursorPos[1] = this.cursorY;
        toScreen(this.cursorPos);
        getSprite(this.cursorSprite).setPosition(this.cursorPos[0], this.cursorPos[1]);
    }

    /**
     * Scrolls only when the cursor tile falls outside the 128-pixel view. Off the left edge, the
     * cursor column becomes the second from the right and offsetX makes the last column end at the
     * right edge. Off the right edge, it becomes the second column, with the first column mostly
     * cut off. Rows follow a similar pattern, and the view is clamped at the map edges.
     */
    public void updateView()
    {
        this.cursorPos[0] = this.cursorX;
        this.cursorPos[1] = this.cursorY;
        toScreen(this.cursorPos);
        if (this.cursorPos[0] < 0)
        {
            this.viewX = (this.cursorX - (this.viewTilesX - 2));
            this.offsetX = (128 - (this.tileWidth + (this.viewTilesX - 1) * this.stepX));
            if (this.viewX < 0)
            {
                this.viewX = 0;
                this.offsetX = 0;
            }
        }
        else if (this.cursorPos[0] + this.tileWidth >= 128)
        {
            this.viewX = (this.cursorX - 1);
            // For tileWidth 32 this is -24, so only the last 8 pixels of the first column show.
            this.offsetX = (-(this.tileWidth - this.tileWidth / 4));
            if (this.viewX > this.mapWidth - this.viewTilesX)
            {
                this.viewX = (this.mapWidth - this.viewTilesX);
                this.offsetX = (128 - ((this.viewTilesX - 1) * this.stepX + this.tileWidth));
            }
        }
        if (this.cursorPos[1] < 0)
        {
            this.viewY = (this.cursorY - (this.viewTilesY - 2));
            this.offsetY = (128 - (this.viewTilesY - 1) * this.tileHeight);
            if (this.viewY < 0)
            {
                this.viewY = 0;
                this.offsetY = this.stepY;
            }
        }
        else if (this.cursorPos[1] + this.tileHeight >= 128)
        {
            this.viewY = (this.cursorY - 1);
            this.offsetY = (-this.stepY);
            if (this.viewY > this.mapHeight - this.viewTilesY)
            {
                this.viewY = (this.mapHeight - this.viewTilesY);
                this.offsetY = (128 - this.viewTilesY * this.tileHeight);
            }
        }
    }

    private void moveCursor(boolean force)
    {
        // Skips the work when the cursor has not moved, unless a phase change forces it.
        if ((this.cursorX == this.lastCursorX) && (this.cursorY == this.lastCursorY) && (!force))
        {
            return;
        }
        this.lastCursorX = this.cursorX;
        this.lastCursorY = this.cursorY;
        updateView();
        updateCursorSprite();
        this.hoverUnit = anyUnitAt(this.cursorX, this.cursorY);
        if (this.selectedUnit != null)
        {
            this.moveReady = false;
            if (this.selectedUnit.movePoints > 0)
            {
                int[] min = new int[2];
                int[] max = new int[2];
                // A cheap range rectangle from the unit limits path searches to tiles that could
                // be reachable.
                this.selectedUnit.getRange(min, max, this.selectedUnit.movePoints);
                if (inRect(this.cursorX, this.cursorY, min[0], min[1], max[0], max[1]))
                {
                    findPath(this.selectedUnit, this.cursorX, this.cursorY);
                    // A move is offered only for a found, non-empty path whose cost fits within
                    // the remaining move points.
                    if ((this.pathStatus == 1) && (this.pathLength > 0) && (this.selectedUnit.movePoints >= this.pathCost) && (this.selectedUnit.movePoints > 0))
                    {
                        this.moveReady = true;
                    }
                }
            }
        }
    }

    /**
     * Recentres only when the tile lies outside the current tile window, clamping so the window
     * stays on the map, and then moves the cursor there. offsetX and offsetY are left unchanged.
     */
    public void centerView(int cursorX, int cursorY)
    {
        if ((cursorX < this.viewX) || (cursorX >= this.viewX + this.viewTilesX) || (cursorY < this.viewY) || (cursorY >= this.viewY + this.viewTilesY))
        {
            this.viewX = (cursorX - this.viewTilesX / 2);
            if (this.viewX < 0)
            {
                this.viewX = 0;
            }
            else if (this.viewX + this.viewTilesX >= this.mapWidth)
            {
                this.viewX = (this.mapWidth - this.viewTilesX);
            }
            this.viewY = (cursorY - this.viewTilesY / 2);
            if (this.viewY < 0)
            {
                this.viewY = 0;
            }
            else if (this.viewY + this.viewTilesY >= this.mapHeight)
            {
                this.viewY = (this.mapHeight - this.viewTilesY);
            }
        }

        this.cursorX = cursorX;
        this.cursorY = cursorY;
    }

    /**
     * Cycles to the next living unit of the current team after the selected or hovered one,
     * wrapping at the end and trying at most the team's size. It then clears the selection and
     * centres the view on that unit.
     */
    private void selectNextUnit()
    {
        if (this.currentTeam == 0)
        {
            if (this.team1Count > 0)
            {
                if (this.selectedUnit != null)
                {
                    this.team1Cursor = this.team1Units.indexOf(this.selectedUnit);
                }
                else if ((this.hoverUnit != null) && (this.hoverUnit.team == 0))
                {
                    this.team1Cursor = this.team1Units.indexOf(this.hoverUnit);
                }
                for (int limit = this.team1Count; --limit >= 0; )
                {
                    this.team1Cursor += 1;
                    if (this.team1Cursor >= this.team1Count)
                    {
                        this.team1Cursor = 0;
                    }
                    Actor unit = (Actor) this.team1Units.elementAt(this.team1Cursor);
                    if (unit.alive)
                    {
                        this.selectedUnit = null;
                        this.moveReady = false;
                        centerView(unit.tileX, unit.tileY);
                        break;
                    }
                }
            }

        }
        else if (this.team2Count > 0)
        {
            if (this.selectedUnit != null)
            {
                this.team2Cursor = this.team2Units.indexOf(this.selectedUnit);
            }
            else if ((this.hoverUnit != null) && (this.hoverUnit.team == 0))
            {
                this.team2Cursor = this.team2Units.indexOf(this.hoverUnit);
            }
            for (int limit = this.team2Count; --limit >= 0; )
            {
                this.team2Cursor += 1;
                if (this.team2Cursor >= this.team2Count)
                {
                    this.team2Cursor = 0;
                }
                Actor unit = (Actor) this.team2Units.elementAt(this.team2Cursor);
                if (unit.alive)
                {
                    this.selectedUnit = null;
                    this.moveReady = false;
                    centerView(unit.tileX, unit.tileY);
                    break;
                }
            }
        }
    }

    /**
     * Counts this turn's scoring and wounded units per team from their flags, then resets each
     * unit for the next turn. Total kills are capped at the team size, and turnNumber advances by
     * one.
     */
    private void endTurn()
    {
        this.team1Kills = 0;
        this.team1Wounded = 0;
        this.team2Kills = 0;
        this.team2Wounded = 0;
        int index = this.team1Count;
        while (--index >= 0)
        {
            Actor unit = (Actor) this.team1Units.elementAt(index);
            if (unit.scoredKill)
            {
                this.team1Kills += 1;
            }
            if (unit.tookDamage)
            {
                this.team1Wounded += 1;
            }
            unit.resetTurn();
        }
        this.team1TotalKills += this.team1Kills;
        if (this.team1TotalKills > this.team1Count)
        {
            this.team1TotalKills = this.team1Count;
        }

        index = this.team2Count;
        while (--index >= 0)
        {
            Actor unit = (Actor) this.team2Units.elementAt(index);
            if (unit.scoredKill)
            {
                this.team2Kills += 1;
            }
            if (unit.tookDamage)
            {
                this.team2Wounded += 1;
            }
            unit.resetTurn();
        }
        this.team2TotalKills += this.team2Kills;
        if (this.team2TotalKills > this.team2Count)
        {
            this.team2TotalKills = this.team2Count;
        }
        this.turnNumber += 1;
    }

    /**
     * Computes winState from unit counts. With gameKind 1, the side with units left wins.
     * Otherwise winCondition sets the goal: 0 destroy all of team 1, 1 destroy winThreshold of
     * them, 2 destroy team 1's important units, 3 get all of team 0 into the area without losses,
     * 4 have winCount living units in the area, 5 bring team 0's important units into the area
     * alive, and 6 to 8 hold out until turnLimit under different loss rules.
     */
    private void updateWinState()
    {
        this.winState = -1;
        int team1Left = this.team1Count - this.team1Lost;

        int team2Left = this.team2Count - this.team2Lost;

        if (this.gameKind == 1)
        {
            if ((team1Left == 0) && (team2Left == 0))
            {
                this.winState = 2;
            }
            else if (team1Left == 0)
            {
                this.winState = 1;
            }
            else if (team2Left == 0)
            {
                this.winState = 0;
            }

        }
        else
        {
            evaluate:
            switch (this.winCondition)
            {
                case 0:
                    if (team2Left == 0)
                    {
                        this.winState = 0;
                    }
                    break;
                case 1:
                    if (this.team2Lost >= this.winThreshold)
                    {
                        this.winState = 0;
                    }
                    break;
                case 2:
                {
                    this.winState = 0;
                    // Any living important team 1 unit keeps the result undecided; an empty list
                    // counts as a win.
                    int remaining = this.team2Important.size();
                    while (--remaining >= 0)
                    {
                        if (((Actor) this.team2Important.elementAt(remaining)).alive)
                        {
                            this.winState = -1;
                            break evaluate;
                        }
                    }
                    break;
                }
                case 3:
                    if (this.team1Lost > 0)
                    {
                        this.winState = 1;
                    }
                    else
                    {
                        this.winState = 0;
                        int index = this.team1Count;
                        while (--index >= 0)
                        {
                            Actor unit = (Actor) this.team1Units.elementAt(index);
                            if (!inRect(unit.tileX, unit.tileY, this.areaX1, this.areaY1, this.areaX2, this.areaY2))
                            {
                                this.winState = -1;
                                break;
                            }
                        }
                    }
                    break;
                case 4:
                    if (team1Left < this.winCount)
                    {
                        this.winState = 1;
                    }
                    else
                    {
                        int inside = 0;
                        int index = this.team1Count;
                        while (--index >= 0)
                        {
                            Actor unit = (Actor) this.team1Units.elementAt(index);
                            if ((unit.alive) && (inRect(unit.tileX, unit.tileY, this.areaX1, this.areaY1, this.areaX2, this.areaY2)))
                            {
                                inside++;
                            }
                        }
                        if (inside >= this.winCount)
                        {
                            this.winState = 0;
                        }

                    }

                    break;
                case 5:
                {
                    int remaining = this.team1Important.size();
                    int inside = 0;
                    while (--remaining >= 0)
                    {
                        Actor unit = (Actor) this.team1Important.elementAt(remaining);
                        if (!unit.alive)
                        {
                            this.winState = 1;
                            break;
                        }

                        if (inRect(unit.tileX, unit.tileY, this.areaX1, this.areaY1, this.areaX2, this.areaY2))
                        {
                            inside++;
                        }

                    }

                    // With no important units the count matches at zero, so the stage counts as
                    // won.
                    if (inside == this.team1Important.size())
                    {
                        this.winState = 0;
                    }
                    break;
                }
                case 6:
                    // Goals 6 to 8 are won only while team 1 is active and turnNumber has reached
                    // turnLimit.
                    if (this.team1Lost > 0)
                    {
                        this.winState = 1;
                    }
                    else if ((this.turnNumber >= this.turnLimit) && (this.currentTeam == 1))
                    {
                        this.winState = 0;
                    }
                    break;
                case 7:
                    if (this.team1Count - this.team1Lost < this.unitLimit)
                    {
                        this.winState = 1;
                    }
                    else if ((this.turnNumber >= this.turnLimit) && (this.currentTeam == 1))
                    {
                        this.winState = 0;
                    }
                    break;
                case 8:
                {
                    int remaining = this.team1Important.size();
                    while (--remaining >= 0)
                    {
                        if (!((Actor) this.team1Important.elementAt(remaining)).alive)
                        {
                            this.winState = 1;
                            break;
                        }

                    }

                    if ((this.winState == -1) && (this.turnNumber >= this.turnLimit) && (this.currentTeam == 1))
                    {
                        this.winState = 0;
                    }
                    break;
                }
            }

            // Any undecided goal becomes a loss once team 0 has no units left.
            if ((this.winState == -1) && (team1Left == 0))
            {
                this.winState = 1;
            }
        }
    }

    /**
     * Draws the current screen. The play screen renders into bufferImage first and is then copied
     * in one call.
     */
    public void paint(Graphics graphics)
    {
        switch (this.state)
        {
            case 0:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            default:
                break;
            case 1:
                Image image = getImage(0);
                if (image != null)
                {
                    graphics.drawImage(image, 21, 64, Graphics.VCENTER | Graphics.LEFT);
                }
                break;
            case 2:
                if (getImage(1) != null)
                {
                    graphics.drawImage(this.images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                break;
            case 12:
                drawScreen(this.bufferGraphics);
                graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 14:
            case 15:
                drawLoading(graphics, 0, 16777215);

                break;
            case 16:
            case 22:
        }
    }

    /**
     * When paused, the frame is replaced by a centred label. Otherwise the phase decides what to
     * draw: map phases draw the cached map first and add overlays only when the cache is current.
     */
    private void drawScreen(Graphics graphics)
    {
        if (this.paused)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setFont(this.bigFont);
            drawLabel(graphics, getText(59), 64, (128 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215, 0);
            return;
        }
        graphics.setColor(15578962);
        graphics.fillRect(0, 0, 128, 128);
        switch (this.state)
        {
            case 5:
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            default:
                break;
            case 12:
                int height;
                switch (this.phase)
                {
                    case 0:
                    case 2:
                    case 1000:
                    case 2000:
                        drawLoading(graphics, 16777215, 0);
                        break;
                    case 1:
                        if (this.briefingImage != null)
                        {
                            drawBriefing(graphics);
                        }
                        break;
                    case 4:
                        drawMapCached(graphics);
                        if (!this.viewDirty)
                        {
                            drawAllSprites(graphics);
                            graphics.setFont(this.bigFont);
                            drawLabel(graphics, getText(this.currentTeam == 0 ? 60 : 39), 64, (128 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215, 0);
                            drawMiniMap(graphics);
                        }
                        break;
                    case 5:
                    case 1003:
                        drawSelection(graphics);
                        break;
                    case 6:
                    case 1004:
                        drawMapCached(graphics);
                        drawAllSprites(graphics);
                        if (this.selectedUnit != null)
                        {
                            drawUnit(graphics, this.selectedUnit);
                        }
                        if ((this.hoverUnit != null) && (this.hoverUnit != this.selectedUnit))
                        {
                            drawUnit(graphics, this.hoverUnit);
                        }
                        drawMiniMap(graphics);
                        break;
                    case 7:
                    case 1005:
                        drawSelection(graphics);
                        graphics.setFont(this.bigFont);
                        height = graphics.getFont().getHeight();
                        // A centred label plus two labels in the bottom corners, placed height + 3
                        // above the bottom edge to leave room for their border.
                        drawLabel(graphics, getText(44), 64, (128 - height) / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215, 0);
                        drawLabel(graphics, getText(75), 0, 128 - (height + 3), Graphics.TOP | Graphics.LEFT, 16777215, 16777215, 0);
                        drawLabel(graphics, getText(55), 128, 128 - (height + 3), Graphics.TOP | Graphics.RIGHT, 16777215, 16777215, 0);
                        drawMiniMap(graphics);
                        break;
                    case 8:
                        drawMapCached(graphics);
                        if (!this.viewDirty)
                        {
                            drawAllSprites(graphics);
                            if ((this.listUnit != null) && (this.listUnit.alive) && ((this.listUnit.moving) || (this.activeEffects > 0)))
                            {
                                drawUnit(graphics, this.listUnit);
                                if ((this.listUnit.target != null) && (this.listUnit.target.alive))
                                {
                                    drawUnit(graphics, this.listUnit.target);
                                }
                            }
                            Image image = getImage(5);
                            if (image != null)
                            {
                                // Image 5 sits at the top right during team 1's turn.
                                graphics.drawImage(image, 110, 0, 0);
                            }
                        }
                        break;
                    case 9:
                    case 11:
                    case 1006:
                    case 1008:
                        drawStats(graphics);
                        break;
                    case 10:
                        graphics.setFont(this.bigFont);
                        drawStageResult(graphics);
                        break;
                    case 1002:
                        drawMapCached(graphics);
                        if (!this.viewDirty)
                        {
                            drawAllSprites(graphics);
                            graphics.setFont(this.bigFont);
                            drawLabel(graphics, getText(this.currentTeam == 0 ? 61 : 62), 64, (128 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215, 0);
                            drawMiniMap(graphics);
                        }
                        break;
                    case 1007:
                        graphics.setFont(this.bigFont);
                        drawWinner(graphics);
                }

        }
    }

    /**
     * Resets the clip to the full screen, fills it with backColor and centres text 63 in
     * textColor.
     */
    private void drawLoading(Graphics graphics, int textColor, int backColor)
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(this.bigFont);
        String text = getText(63);
        graphics.setColor(textColor);
        graphics.drawString(text, 64, (128 - this.bigFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void createViewBuffer()
    {
        this.viewImage = Image.createImage(128, 128);
        this.viewGraphics = this.viewImage.getGraphics();
    }

    /**
     * Paints one row of visible tiles with the shared map sprite, using the tile type as the
     * frame. Odd columns are raised by stepY, as in toScreen.
     */
    private void drawMapRow(Graphics graphics, int rowIndex)
    {
        int col = this.viewX;
        int row = this.viewY + rowIndex;
        int drawX = this.offsetX;
        int drawY = this.offsetY + rowIndex * this.tileHeight;

        // Stops at the map edge when the tile window extends past it.
        int remaining = Math.min(this.viewTilesX, this.mapWidth - col);
        while (remaining > 0)
        {
            byte tile = this.mapTiles[row][col];
            int py = ((col & 0x1) > 0) ? drawY - this.stepY : drawY;
            this.mapSprite.setFrame(tile);
            this.mapSprite.setPosition(drawX, py);
            this.mapSprite.paint(graphics);
            --remaining;
            ++col;
            drawX += this.stepX;
        }
    }

    /**
     * Rows are drawn from the last visible row upward.
     */
    private void drawMap(Graphics graphics)
    {
        int remaining = Math.min(this.viewTilesY, this.mapHeight - this.viewY);
        while (--remaining >= 0)
        {
            drawMapRow(graphics, remaining);
        }
    }

    /**
     * The map is redrawn into viewImage only when viewDirty is set. If the view moved since the
     * last call, this frame shows the loading text and marks the cache dirty, and the next frame
     * rebuilds and shows it, so each scroll costs one loading frame.
     */
    private void drawMapCached(Graphics graphics)
    {
        if (this.mapSprite == null)
        {
            return;
        }
        if (this.viewDirty)
        {
            this.viewGraphics.setColor(15578962);
            this.viewGraphics.fillRect(0, 0, 128, 128);
            drawMap(this.viewGraphics);
            this.viewDirty = false;
        }
        if ((this.viewX == this.lastViewX) && (this.viewY == this.lastViewY) && (this.offsetX == this.lastOffsetX) && (this.offsetY == this.lastOffsetY))
        {
            graphics.drawImage(this.viewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            this.viewDirty = true;
            drawLoading(graphics, 16777215, 0);
        }
        this.lastViewX = this.viewX;
        this.lastViewY = this.viewY;
        this.lastOffsetX = this.offsetX;
        this.lastOffsetY = this.offsetY;
    }

    /**
     * Draws a small box at the top left, sized at one pixel per tile, with a 2 by 2 dot at the
     * cursor. For a 20 by 15 map the filled area is 22 by 17 pixels.
     */
    private void drawMiniMap(Graphics graphics)
    {
        if (this.showMiniMap)
        {
            graphics.setColor(0);
            graphics.fillRect(1, 1, this.mapWidth + 2, this.mapHeight + 2);

            graphics.setColor(16711680);
            graphics.fillRect(1 + this.cursorX, 1 + this.cursorY, 2, 2);

            graphics.setColor(16777215);
            graphics.drawRect(0, 0, this.mapWidth + 2, this.mapHeight + 2);
        }
    }

    /**
     * Draws a health bar under the unit, moved over the tile when it would fall off the bottom.
     * For units of the current team that are on screen it also shows the remaining move points in
     * the corner, except during team 1's turn with gameKind 0.
     */
    private void drawUnit(Graphics graphics, Actor unit)
    {
        // 16.16 fixed point keeps the precision: health 3 of 4 on a 32-pixel tile gives 196608 / 4
        // = 49152, and 49152 times 32 shifted right by 16 gives 24 pixels.
        int barWidth = (unit.health << 16) / unit.maxHealth * this.tileWidth >> 16;
        int barY = unit.screenY + this.tileHeight;
        if (barY >= 128)
        {
            barY = unit.screenY;
        }
        graphics.setColor(16776960);
        graphics.fillRect(unit.screenX, barY, barWidth, 3);
        graphics.setColor(0);
        graphics.fillRect(unit.screenX + barWidth, barY, this.tileWidth - barWidth, 3);
        if ((unit.team != this.currentTeam) || ((this.gameKind == 0) && (this.currentTeam == 1)) || (unit.screenX >= 128) || (unit.screenX + this.tileWidth < 0) || (unit.screenY >= 128) || (unit.screenY + this.tileHeight < 0))
        {
            return;
        }

        String text = String.valueOf(unit.movePoints);
        int stringWidth = this.smallFont.stringWidth(text);
        int labelX = unit.screenX + this.tileWidth - stringWidth;
        int labelY = unit.screenY;
        if (labelX < 0)
        {
            labelX = 0;
        }
        else if (labelX + stringWidth >= 128)
        {
            labelX = 128 - stringWidth;
        }
        // Keeps the label on screen, using 7 as the small font's height.
        if (labelY < 0)
        {
            labelY += this.tileHeight - 7;
        }
        else if (labelY + 7 >= 128)
        {
            labelY = 121;
        }
        graphics.setColor(0);
        graphics.setFont(this.smallFont);
        graphics.drawString(text, labelX, labelY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a two-pixel-thick X over the tile at (x, y), skipping tiles that are off screen.
     */
    private void drawMarker(Graphics graphics, int x, int y, int color)
    {
        int[] pos = {x, y};
        toScreen(pos);
        int px = pos[0];
        int py = pos[1];
        if ((pos[0] >= 128) || (pos[1] >= 128) || (pos[0] + this.tileWidth < 0) || (pos[1] + this.tileHeight < 0))
        {
            return;
        }

        graphics.setColor(color);
        int half = this.tileWidth / 2;
        int halfH = this.tileHeight / 2;
        int x1 = px + (this.tileWidth - half) / 2;
        int x2 = x1 + half - 1;
        int y1 = py + (this.tileHeight - halfH) / 2;
        int y2 = y1 + half - 1;
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2, y2 - 1);
        graphics.drawLine(x2, y1, x1, y2);
        graphics.drawLine(x2 - 1, y1, x1, y2 - 1);
    }

    /**
     * Draws four L-shaped corner brackets, 8 pixels long and 2 pixels thick, around the tile at
     * (x, y), starting 4 pixels outside its top left corner.
     */
    private void drawSelectBox(Graphics graphics, int x, int y)
    {
        int[] pos = {x, y};
        toScreen(pos);
        int left = pos[0] - 4;
        int top = pos[1] - 4;
        int right = left + this.tileWidth + 8;
        int bottom = top + this.tileHeight + 10;
        graphics.setColor(255);
        graphics.drawLine(left, top, left + 8, top);
        graphics.drawLine(left, top + 1, left + 8, top + 1);
        graphics.drawLine(left, top, left, top + 8);
        graphics.drawLine(left + 1, top, left + 1, top + 8);

        graphics.drawLine(right, top, right - 8, top);
        graphics.drawLine(right, top + 1, right - 8, top + 1);
        graphics.drawLine(right, top, right, top + 8);
        graphics.drawLine(right - 1, top, right - 1, top + 8);

        graphics.drawLine(left, bottom, left + 8, bottom);
        graphics.drawLine(left, bottom - 1, left + 8, bottom - 1);
        graphics.drawLine(left, bottom, left, bottom - 8);
        graphics.drawLine(left + 1, bottom, left + 1, bottom - 8);

        graphics.drawLine(right, bottom, right - 8, bottom);
        graphics.drawLine(right, bottom - 1, right - 8, bottom - 1);
        graphics.drawLine(right, bottom, right, bottom - 8);
        graphics.drawLine(right - 1, bottom, right - 1, bottom - 8);
    }

    /**
     * Draws text in a bordered, filled box, adjusting x and y so the anchor applies to the whole
     * box, which is 3 pixels larger than the text in each direction. For text 40 pixels wide
     * centred at x 64, the box starts at 64 - 21 = 43.
     */
    private void drawLabel(Graphics graphics, String text, int x, int y, int anchor, int textColor, int borderColor, int fillColor)
    {
        Font font = graphics.getFont();
        int height = font.getHeight();
        int stringWidth = font.stringWidth(text);
        if ((anchor & Graphics.RIGHT) > 0)
        {
            x -= stringWidth + 3;
        }
        else if ((anchor & Graphics.HCENTER) > 0)
        {
            x -= (stringWidth + 3) / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0)
        {
            y -= height + 3;
        }
        else if ((anchor & Graphics.VCENTER) > 0)
        {
            y -= (height + 3) / 2;
        }
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, stringWidth + 2, height + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, stringWidth + 1, height + 1);
        graphics.setColor(textColor);
        graphics.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Play view during a move. With a move ready it prints the path cost over the move points at
     * the cursor; with a selection but no valid move it marks the cursor tile with an X. The
     * selected unit gets corner brackets, and both it and the hovered unit get health bars.
     */
    private void drawSelection(Graphics graphics)
    {
        drawMapCached(graphics);
        if (!this.viewDirty)
        {
            drawAllSprites(graphics);
            if (this.moveReady)
            {
                graphics.setColor(0);
                graphics.setFont(this.smallFont);
                String text = new StringBuffer().append(this.pathCost).append("/").append(this.selectedUnit.movePoints).toString();
                int stringWidth = this.smallFont.stringWidth(text);
                int labelX = this.cursorPos[0] + (this.tileWidth - stringWidth) / 2;
                int labelY = this.cursorPos[1] + (this.tileHeight - 5) / 2;
                if (labelX < 0)
                {
                    labelX = 0;
                }
                else if (labelX + stringWidth >= 128)
                {
                    labelX = 128 - stringWidth;
                }
                if (labelY < 0)
                {
                    labelY = 0;
                }
                else if (labelY + 7 >= 128)
                {
                    labelY = 121;
                }
                graphics.drawString(text, labelX, labelY, Graphics.TOP | Graphics.LEFT);
            }
            else if ((this.selectedUnit != null) && (this.selectedUnit != this.hoverUnit))
            {
                drawMarker(graphics, this.cursorX, this.cursorY, 16711680);
            }

            if (this.selectedUnit != null)
            {
                drawSelectBox(graphics, this.selectedUnit.tileX, this.selectedUnit.tileY);
                drawUnit(graphics, this.selectedUnit);
            }
            if ((this.hoverUnit != null) && (this.hoverUnit != this.selectedUnit))
            {
                drawUnit(graphics, this.hoverUnit);
            }

            drawMiniMap(graphics);
        }
    }

    /**
     * Tiles image 3 across the screen in 64-pixel steps, giving four copies.
     */
    private void drawBackground(Graphics graphics)
    {
        Image image = getImage(3);
        if (image != null)
        {
            for (int y = 0; y < 128; y += 64)
            {
                for (int x = 0; x < 128; x += 64)
                {
                    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Shows this turn's figures and the running totals for both sides, in two columns under their
     * labels. It swaps bigFont into smallFont for the duration so all measuring uses the large
     * font, and restores both at the end. Nothing is drawn until images 7 and 8 are loaded.
     */
    private void drawStats(Graphics graphics)
    {
        Image image = getImage(7);
        Image image1 = getImage(8);

        if ((image == null) || (image1 == null))
        {
            return;
        }
        drawBackground(graphics);

        Font savedSmall = this.smallFont;
        Font savedBig = this.bigFont;
        this.smallFont = this.bigFont;
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);

        int charWidth = this.smallFont.charWidth(' ');
        String label1 = getText(this.gameKind == 0 ? 60 : 57);
        String label2 = getText(this.gameKind == 0 ? 39 : 58);

        int width1 = this.smallFont.stringWidth(label1);
        int width2 = this.smallFont.stringWidth(label2);
        int leftX = 20 + charWidth * 2;
        int rightX = leftX + width1 + charWidth * 3;
        // Centres the whole block: a 20-pixel icon area followed by the two label columns.
        int startX = (128 - (rightX + width2)) / 2;

        int row = 1;

        graphics.drawString(getText(70), 64, row, Graphics.TOP | Graphics.HCENTER);
        row += 13;
        // endTurn has already advanced turnNumber, so the turn that just finished is one less.
        graphics.drawString(new StringBuffer().append(getText(65)).append(" ").append(this.turnNumber - 1).toString(), 64, row, Graphics.TOP | Graphics.HCENTER);

        row += 13;
        graphics.drawString(label1, startX + leftX, row, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(label2, startX + rightX, row, Graphics.TOP | Graphics.LEFT);
        row += 13;

        // Icons sit 4 pixels below the text baseline row.
        graphics.drawImage(image, startX, row + 4, Graphics.TOP | Graphics.LEFT);

        String team1KillsText = String.valueOf(this.team1Kills);
        // Each number is centred under its column label.
        graphics.drawString(team1KillsText, startX + leftX + (width1 - this.smallFont.stringWidth(team1KillsText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        String team2KillsText = String.valueOf(this.team2Kills);
        graphics.drawString(team2KillsText, startX + rightX + (width2 - this.smallFont.stringWidth(team2KillsText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        row += 13;
        graphics.drawImage(image1, startX, row + 4, 0);

        String team1WoundedText = String.valueOf(this.team1Wounded);
        graphics.drawString(team1WoundedText, startX + leftX + (width1 - this.smallFont.stringWidth(team1WoundedText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        String team2WoundedText = String.valueOf(this.team2Wounded);
        graphics.drawString(team2WoundedText, startX + rightX + (width2 - this.smallFont.stringWidth(team2WoundedText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        row += 13;
        graphics.drawString(getText(71), 64, row, Graphics.TOP | Graphics.HCENTER);
        row += 13;
        graphics.drawString(label1, startX + leftX, row, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(label2, startX + rightX, row, Graphics.TOP | Graphics.LEFT);
        row += 13;

        graphics.drawImage(image, startX, row + 4, 0);

        String team1TotalKillsText = String.valueOf(this.team1TotalKills);
        graphics.drawString(team1TotalKillsText, startX + leftX + (width1 - this.smallFont.stringWidth(team1TotalKillsText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        String team2TotalKillsText = String.valueOf(this.team2TotalKills);
        graphics.drawString(team2TotalKillsText, startX + rightX + (width2 - this.smallFont.stringWidth(team2TotalKillsText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        row += 13;
        graphics.drawImage(image1, startX, row + 4, 0);

        String team1LostText = String.valueOf(this.team1Lost);
        graphics.drawString(team1LostText, startX + leftX + (width1 - this.smallFont.stringWidth(team1LostText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        String team2LostText = String.valueOf(this.team2Lost);
        graphics.drawString(team2LostText, startX + rightX + (width2 - this.smallFont.stringWidth(team2LostText)) / 2, row, Graphics.TOP | Graphics.LEFT);

        this.smallFont = savedSmall;
        this.bigFont = savedBig;
    }

    /**
     * Two centred lines. The top line is text 37 for a win with campaignFinished set and text 52
     * otherwise; the second line is text 33 after a win or text 48 after a loss.
     */
    private void drawStageResult(Graphics graphics)
    {
        drawBackground(graphics);
        int height = graphics.getFont().getHeight();
        graphics.setColor(16777215);
        int top = (128 - height * 2) / 2;
        if (this.winState == 0)
        {
            if (this.campaignFinished)
            {
                graphics.drawString(getText(37), 64, top, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                graphics.drawString(getText(52), 64, top, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawString(getText(33), 64, top + height, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            graphics.drawString(getText(52), 64, top, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(getText(48), 64, top + height, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows text 74, then text 61 if team 0 won, text 62 if team 1 won, or text 43 when both sides
     * were wiped out.
     */
    private void drawWinner(Graphics graphics)
    {
        drawBackground(graphics);
        int height = graphics.getFont().getHeight();
        graphics.setColor(16777215);
        int top = (128 - height * 2) / 2;
        graphics.drawString(getText(74), 64, top, Graphics.TOP | Graphics.HCENTER);
        int textId = 43;
        if (this.winState == 0)
        {
            textId = 61;
        }
        else if (this.winState == 1)
        {
            textId = 62;
        }
        graphics.drawString(getText(textId), 64, top + height, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds one unit from the stream. Its sprite image is unitDataOffset plus the unit type, and
     * the frame size comes from unitData at type * 2 and type * 2 + 1, so type 2 uses bytes 4 and
     * 5.
     */
    private Actor readUnit(InputStream stream)
    {
        Actor unit = new Actor(this);

        unit.read(stream);
        unit.spriteSlot = createSprite(this.unitDataOffset + unit.unitType, this.unitData[(unit.unitType * 2)], this.unitData[(unit.unitType * 2 + 1)]);

        getSprite(unit.spriteSlot).setFrame(unit.frame);
        unit.updatePosition();
        return unit;
    }

    /**
     * Advances each living unit of both teams by one tick.
     */
    private void updateUnits()
    {
        int index = this.team1Count;
        while (--index >= 0)
        {
            Actor unit = (Actor) this.team1Units.elementAt(index);
            if (unit.alive)
            {
                unit.update();
            }
        }
        index = this.team2Count;
        while (--index >= 0)
        {
            Actor unit = (Actor) this.team2Units.elementAt(index);
            if (unit.alive)
            {
                unit.update();
            }
        }
    }

    /**
     * Hides a defeated unit and counts the loss for its team. The unit stays in the team lists, so
     * loops check alive. Selection and hover are cleared so nothing points at it.
     */
    public void removeUnit(Actor unit)
    {
        getSprite(unit.spriteSlot).setVisible(false);
        if (this.selectedUnit == unit)
        {
            this.selectedUnit = null;
        }
        if (this.hoverUnit == unit)
        {
            this.hoverUnit = null;
        }
        if (unit.team == 0)
        {
            this.team1Lost += 1;
        }
        else
        {
            this.team2Lost += 1;
        }
    }

    /**
     * Finds a living unit by id, searching team 0 first.
     */
    public Actor findUnitById(int id)
    {
        int index = this.team1Count;
        Actor unit;
        while (--index >= 0)
        {
            unit = (Actor) this.team1Units.elementAt(index);
            if ((unit.id == id) && (unit.alive))
            {
                return unit;
            }
        }

        index = this.team2Count;
        while (--index >= 0)
        {
            unit = (Actor) this.team2Units.elementAt(index);
            if ((unit.id == id) && (unit.alive))
            {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns the living unit at (x, y) if it belongs to team, or of any team when team is -1.
     */
    public Actor unitAt(int x, int y, int team)
    {
        Actor unit = this.unitMap[y][x];

        if ((unit != null) && (unit.alive) && ((unit.team == team) || (team == -1)))
        {
            return unit;
        }

        return null;
    }

    Actor anyUnitAt(int x, int y)
    {
        return unitAt(x, y, -1);
    }

    /**
     * Runs a path search to each living candidate and keeps the reachable one with the lowest path
     * cost. Each search overwrites the shared path fields, so afterwards they describe the last
     * candidate tried, not the one returned. Returns null when no candidate is reachable.
     */
    public Actor nearestUnit(Actor unit, Vector candidates)
    {
        int remaining = candidates.size();

        Actor best = null;
        int bestCost = 100000;

        while (--remaining >= 0)
        {
            Actor candidate = (Actor) candidates.elementAt(remaining);
            if (candidate.alive)
            {
                findPath(unit, candidate.tileX, candidate.tileY);
                if ((this.pathStatus == 1) && ((this.pathCost < bestCost) || (best == null)))
                {
                    best = candidate;
                    bestCost = this.pathCost;
                }
            }
        }

        return best;
    }

    /**
     * Searches the other team's list: team 1 units look among team1Units, which hold team 0.
     */
    public Actor nearestEnemy(Actor unit)
    {
        return nearestUnit(unit, unit.team == 1 ? this.team1Units : this.team2Units);
    }

    public Actor nearestInArea(Actor unit, int[] min, int[] max)
    {
        Vector vector = new Vector();
        collectUnitsFor(unit, vector, min[0], min[1], max[0], max[1]);
        return nearestUnit(unit, vector);
    }

    /**
     * Picks the living candidate with the lowest health, even one with no route. On equal health,
     * a reachable candidate with a cheaper path wins.
     */
    public Actor pickWeakest(Actor unit, Vector candidates)
    {
        int remaining = candidates.size();

        Actor best = null;
        int bestCost = 100000;
        int bestRank = 100000;

        while (--remaining >= 0)
        {
            Actor candidate = (Actor) candidates.elementAt(remaining);
            if (candidate.alive)
            {
                findPath(unit, candidate.tileX, candidate.tileY);
                if (candidate.health < bestRank)
                {
                    best = candidate;
                    bestCost = this.pathCost;
                    bestRank = candidate.health;
                }
                else if ((candidate.health == bestRank) && (this.pathStatus == 1) && (this.pathCost < bestCost))
                {
                    best = candidate;
                    bestCost = this.pathCost;
                    bestRank = candidate.health;
                }
            }
        }
        return best;
    }

    /**
     * Mirror of pickWeakest that picks the highest health instead.
     */
    public Actor pickStrongest(Actor unit, Vector candidates)
    {
        int remaining = candidates.size();

        Actor best = null;
        int bestCost = 100000;
        int bestRank = 0;

        while (--remaining >= 0)
        {
            Actor candidate = (Actor) candidates.elementAt(remaining);
            if (candidate.alive)
            {
                findPath(unit, candidate.tileX, candidate.tileY);
                if (candidate.health > bestRank)
                {
                    best = candidate;
                    bestCost = this.pathCost;
                    bestRank = candidate.health;
                }
                else if ((candidate.health == bestRank) && (this.pathStatus == 1) && (this.pathCost < bestCost))
                {
                    best = candidate;
                    bestCost = this.pathCost;
                    bestRank = candidate.health;
                }
            }
        }

        return best;
    }

    public Actor weakestInArea(Actor unit, int[] min, int[] max)
    {
        Vector vector = new Vector();
        collectUnitsFor(unit, vector, min[0], min[1], max[0], max[1]);
        return pickWeakest(unit, vector);
    }

    public Actor weakestEnemy(Actor unit)
    {
        return pickWeakest(unit, unit.team == 1 ? this.team1Units : this.team2Units);
    }

    public Actor strongestEnemy(Actor unit)
    {
        return pickStrongest(unit, unit.team == 1 ? this.team1Units : this.team2Units);
    }

    public Actor strongestInArea(Actor unit, int[] min, int[] max)
    {
        Vector vector = new Vector();
        collectUnitsFor(unit, vector, min[0], min[1], max[0], max[1]);
        return pickStrongest(unit, vector);
    }

    /**
     * Adds the living units of units that lie inside the rectangle to found, and reports whether
     * found is non-empty; found may already hold entries.
     */
    public boolean collectUnits(Vector units, Vector found, int x1, int y1, int x2, int y2)
    {
        int remaining = units.size();
        while (--remaining >= 0)
        {
            Actor unit = (Actor) units.elementAt(remaining);
            if ((unit.alive) && (inRect(unit.tileX, unit.tileY, x1, y1, x2, y2)))
            {
                found.addElement(unit);
            }

        }

        return found.size() > 0;
    }

    /**
     * Collects from the unit's opposing team.
     */
    public boolean collectUnitsFor(Actor unit, Vector found, int x1, int y1, int x2, int y2)
    {
        return collectUnits(unit.team == 1 ? this.team1Units : this.team2Units, found, x1, y1, x2, y2);
    }

    /**
     * Finds the cheapest reachable tile in a rectangle by running a path search to every tile in
     * it, writes that tile to out and returns its cost. Any corner off the map, or no reachable
     * tile, returns -1. Corners may be given in any order. A 3 by 3 rectangle costs nine searches.
     */
    public int cheapestInRect(Actor unit, int x1, int y1, int x2, int y2, int[] out)
    {
        if ((x1 < 0) || (x1 >= this.mapWidth) || (x2 < 0) || (x2 >= this.mapWidth) || (y1 < 0) || (y1 >= this.mapHeight) || (y2 < 0) || (y2 >= this.mapHeight))
        {
            return -1;
        }
        if (x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        out[0] = -1;
        out[1] = -1;
        int best = -1;

        for (int y = y1; y <= y2; ++y)
        {
            for (int x = x1; x <= x2; ++x)
            {
                findPath(unit, x, y);
                if ((this.pathStatus == 1) && ((this.pathCost < best) || (best == -1)))
                {
                    out[0] = x;
                    out[1] = y;
                    best = this.pathCost;
                }
            }
        }
        if ((out[0] == -1) || (out[1] == -1))
        {
            return -1;
        }
        return best;
    }

    /**
     * Counts how many leading steps of the last found path fit within budget. With step costs 1, 2
     * and 3 and a budget of 3, it returns 2.
     */
    public int countReachable(Actor unit, int budget)
    {
        int count = 0;
        int cost = 0;
        for (int k = 0; k < this.pathLength * 2; k += 2)
        {
            cost += tileCost(unit, this.pathCoords[k], this.pathCoords[(k + 1)]);
            if (cost > budget)
            {
                break;
            }
            ++count;
        }
        return count;
    }

    /**
     * Fills 16 effect records, each with a hidden stock sprite of kind 1, and marks each free with
     * -1 in field 5.
     */
    private void createEffects()
    {
        this.effects = new int[128];
        this.activeEffects = 0;
        int slot = 0;
        for (int n = 16; n > 0; --n)
        {
            this.effects[slot] = createStockSprite(1);
            this.effects[(slot + 5)] = -1;
            getSprite(this.effects[slot]).setVisible(false);
            slot += 8;
        }
    }

    private void releaseEffects()
    {
        if (this.effects != null)
        {
            int slot = this.effects.length - 8;
            while (slot >= 0)
            {
                removeSprite(this.effects[slot]);
                slot -= 8;
            }
            this.effects = null;
            return;
        }
    }

    /**
     * Starts up to count effects at tile (x, y), limited by the number of free records. A record
     * holds the sprite slot, tile x, tile y, pixel jitter x and y (random within spreadX and
     * spreadY), the animation stage (-1 when free), a countdown and its reload value. Sound 4
     * plays for more than 4 effects and sound 3 otherwise.
     */
    public void startExplosion(int x, int y, int spreadX, int spreadY, int count)
    {
        // activeEffects must equal the number of records in use, so this many free records exist
        // and the loop below finds them.
        int remaining = Math.min(16 - this.activeEffects, count);
        this.activeEffects += remaining;
        noop(50 + ((remaining << 16) / 8 * 200 >> 16));
        playSound(remaining > 4 ? 4 : 3);
        int slot = 0;
        while (remaining > 0)
        {
            if (this.effects[(slot + 5)] == -1)
            {
                this.effects[(slot + 5)] = 0;
                this.effects[(slot + 1)] = x;
                this.effects[(slot + 2)] = y;
                this.effects[(slot + 3)] = randomRange(0, spreadX);
                this.effects[(slot + 4)] = randomRange(0, spreadY);
                // Countdown and reload are both 0, so the animation advances one stage per tick.
                this.effects[(slot + 6)] = randomRange(0, 0);
                this.effects[(slot + 7)] = randomRange(0, 0);
                getSprite(this.effects[slot]).setVisible(false);
                --remaining;
            }
            slot += 8;
        }
    }

    /**
     * The spread is the tile size minus 16 pixels in each direction.
     */
    public void showExplosion(Actor unit, int count)
    {
        startExplosion(unit.tileX, unit.tileY, this.tileWidth - 16, this.tileHeight - 16, count);
    }

    /**
     * Steps each active effect. Stages 0 to 2 show frames 0 to 2 at the tile's screen position
     * plus jitter, stage 3 hides the sprite, and the step after that frees the record. With the
     * zero countdowns from startExplosion, an effect lasts five ticks.
     */
    private void updateEffects()
    {
        int slot = 0;
        for (int index = 16; index > 0; --index)
        {
            if (this.effects[(slot + 5)] != -1)
            {
                if (this.effects[(slot + 6)] <= 0)
                {
                    Sprite effect = getSprite(this.effects[slot]);
                    if (this.effects[(slot + 5)] == 3)
                    {
                        this.effects[(slot + 6)] = 0;
                        this.effects[slot + 5]++;
                        effect.setVisible(false);
                    }
                    else if (this.effects[(slot + 5)] > 3)
                    {
                        this.effects[(slot + 5)] = -1;
                        this.activeEffects -= 1;
                    }
                    else
                    {
                        int[] pos = new int[]{this.effects[(slot + 1)], this.effects[(slot + 2)]};
                        toScreen(pos);
                        effect.setPosition(pos[0] + this.effects[(slot + 3)], pos[1] + this.effects[(slot + 4)]);
                        effect.setFrame(this.effects[(slot + 5)]);
                        effect.setVisible(true);
                        this.effects[(slot + 6)] = this.effects[(slot + 7)];
                        this.effects[slot + 5]++;
                    }
                }
                else
                {
                    this.effects[(slot + 6)] -= this.effects[(slot + 7)];
                }
            }
            slot += 8;
        }
    }

    /**
     * Prepares the briefing for the level's text id n: text 2n + 1 is the title and text 2n the
     * body, with the body wrapped to 108 pixels, the width drawBriefing clips to. The ring image
     * of eight 15-pixel lines is created once and cleared, and image 4 is loaded for the border.
     */
    private void loadBriefing()
    {
        int index;
        if (this.gameMode == 1)
        {
            index = this.stageTextIds[this.levelIndex];
        }
        else
        {
            index = this.scenarioTextIds[this.levelIndex];
        }

        int id = index + index;

        String wrapped = wrapText(getText(id), this.bigFont, 108);

        this.briefingText = new StringBuffer().append(getText(id + 1)).append("\n\n").append(wrapped).toString();
        if (this.briefingImage == null)
        {
            this.briefingImage = Image.createImage(128, 128);
            this.briefingGraphics = this.briefingImage.getGraphics();
        }
        this.briefingGraphics.setColor(13414708);
        this.briefingGraphics.fillRect(0, 0, 128, 128);
        this.briefingGraphics.setFont(this.bigFont);
        this.textPos = 0;
        this.textX = 10;
        this.lineHeight = 15;
        this.scrollOffset = 0;
        loadImage(4);
        this.lineCount = 8;
        this.visibleLines = this.lineCount;
        this.lineRow = 0;
    }

    /**
     * Draws image 4 down both sides every 20 pixels, shifted up by scrollOffset so the border
     * appears to scroll with the text.
     */
    private void drawBriefingBorder(Graphics graphics)
    {
        int lines = (this.scrollOffset + 128) / 20;
        if (lines % 20 > 0)
        {
            lines++;
        }
        Image image = getImage(4);
        for (int k = 0; k < lines; ++k)
        {
            int y = -this.scrollOffset + k * 20;
            graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(image, 119, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Types one character into the ring image per call. A newline moves to the next ring row,
     * wrapping after lineCount rows, clears that row and advances the border scroll. Returns false
     * once all the text has been shown.
     */
    private boolean advanceScroll()
    {
        if (this.textPos >= this.briefingText.length())
        {
            return false;
        }
        char ch = this.briefingText.charAt(this.textPos);
        int charWidth = this.bigFont.charWidth(ch);
        if (ch == '\n')
        {
            this.lineRow += 1;
            if (this.lineRow >= this.lineCount)
            {
                this.lineRow = 0;
            }
            this.briefingGraphics.setColor(13414708);
            this.briefingGraphics.fillRect(0, this.lineRow * 15, 128, this.lineHeight);
            this.textX = 10;
            this.scrollOffset += this.lineHeight;
            this.scrollOffset %= 20;
        }
        if (ch != '\n')
        {
            this.briefingGraphics.setColor(0);
            this.briefingGraphics.drawChar(ch, this.textX, this.lineRow * 15, Graphics.TOP | Graphics.LEFT);
            this.textX += charWidth;
        }
        this.textPos += 1;
        return true;
    }

    /**
     * Shows the ring image as a column of text with the newest row at the bottom. Strip k from the
     * bottom, 15 pixels tall and clipped to x 10 to 118, shows ring row lineRow - (k - 1) modulo
     * lineCount. With lineRow 3 the image is drawn at y 68, so row 3 (image y 45) lands on the
     * bottom strip at y 113.
     */
    private void drawBriefing(Graphics graphics)
    {
        graphics.setColor(13414708);
        graphics.fillRect(0, 0, 128, 128);

        for (int k = 1; k <= this.visibleLines; ++k)
        {
            graphics.setClip(10, 128 - 15 * k, 108, 15);

            graphics.drawImage(this.briefingImage, 0, 128 - 15 * (k + (this.lineCount + (this.lineRow - (k - 1))) % this.lineCount), Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, 128, 128);

        drawBriefingBorder(graphics);
    }

    /**
     * Drops the briefing text and images once the briefing is left.
     */
    private void clearBriefing()
    {
        this.briefingText = null;
        this.briefingImage = null;
        this.briefingGraphics = null;
        releaseImage(4);
    }

    /**
     * Reads the game data header: the tag STY0; the stage and scenario counts, each followed by
     * 4-byte little-endian offsets; the tile size and spacing; the tileset image id; the terrain
     * cost table and tile image table, with one row of tileTypeCount bytes per entry; then
     * unitDataCount width and height pairs. Returns false when the resource or the tag is missing.
     */
    private boolean loadGameData()
    {
        InputStream stream = getClass().getResourceAsStream("data/gamedata.dat");
        if (stream == null)
        {
            return false;
        }
        try
        {
            byte[] header = new byte[4];
            stream.read(header);
            if (new String(header, 0, 4).compareTo("STY0") != 0)
            {
                stream.close();
                return false;
            }
            this.stageCount = stream.read();
            if (this.stageCount > 0)
            {
                this.stageOffsets = new int[this.stageCount];
                for (int k = 0; k < this.stageCount; ++k)
                {
                    stream.read(header);
                    this.stageOffsets[k] = ((header[3] + 256) % 256 << 24 | (header[2] + 256) % 256 << 16 | (header[1] + 256) % 256 << 8 | (header[0] + 256) % 256);
                }

                this.stageTextIds = new int[this.stageCount];
            }

            this.scenarioCount = stream.read();
            if (this.scenarioCount > 0)
            {
                this.scenarioOffsets = new int[this.scenarioCount];
                for (int k = 0; k < this.scenarioCount; ++k)
                {
                    stream.read(header);
                    this.scenarioOffsets[k] = ((header[3] + 256) % 256 << 24 | (header[2] + 256) % 256 << 16 | (header[1] + 256) % 256 << 8 | (header[0] + 256) % 256);

                }
                this.scenarioTextIds = new int[this.scenarioCount];
            }

            this.tileTypeCount = stream.read();
            this.tileWidth = stream.read();
            this.tileHeight = stream.read();
            this.stepX = stream.read();
            this.stepY = stream.read();

            // Columns needed to cover 128 pixels plus margin. With stepX 24, 128 / 24 + 1 = 6; 6 *
            // 24 - 128 = 16 is not under 6, so the count stays 6, and the final +1 makes it 7.
            this.viewTilesX = (128 / this.stepX + 1);
            if (this.viewTilesX * this.stepX - 128 < this.stepX / 4)
            {
                this.viewTilesX++;
            }
            this.viewTilesY = (128 / this.tileHeight + 1);
            if (this.viewTilesY * this.tileHeight - 128 < this.stepY)
            {
                this.viewTilesY++;
            }
            this.viewTilesX += 1;
            this.viewTilesY += 1;

            this.tileSetId = stream.read();
            this.terrainClassCount = stream.read();
            this.terrainCosts = new byte[this.terrainClassCount][this.tileTypeCount];
            for (int k = 0; k < this.terrainClassCount; ++k)
            {
                stream.read(this.terrainCosts[k]);
            }

            this.mapImageCount = stream.read();
            this.mapImages = new byte[this.mapImageCount][this.tileTypeCount];
            for (int k = 0; k < this.mapImageCount; ++k)
            {
                stream.read(this.mapImages[k]);
            }

            this.unitDataCount = stream.read();
            this.unitDataOffset = stream.read();
            this.unitData = new byte[this.unitDataCount * 2];
            stream.read(this.unitData);

            stream.close();
        }
        catch (Exception ex)
        {
            return true;
        }
        return true;
    }

    /**
     * Opens a fresh stream and returns the byte at offset + 1, or -1 on failure. A stage record's
     * text id is the byte after its first byte.
     */
    private int readByteAt(int offset)
    {
        int value;
        try
        {
            InputStream stream = getClass().getResourceAsStream("data/gamedata.dat");
            stream.skip(offset + 1L);
            value = stream.read();
            stream.close();
        }
        catch (Exception ex)
        {
            value = -1;
        }
        return value;
    }

    /**
     * Fills the stage and scenario text ids so menus can show titles without loading each stage.
     */
    private void loadStageTextIds()
    {
        int remaining = this.stageCount;
        while (--remaining >= 0)
        {
            this.stageTextIds[remaining] = readByteAt(this.stageOffsets[remaining]);
        }

        remaining = this.scenarioCount;
        while (--remaining >= 0)
        {
            this.scenarioTextIds[remaining] = readByteAt(this.scenarioOffsets[remaining]);
        }
    }

    /**
     * Loads one stage record at offset. It reads 13 header bytes (kind, a byte left to readByteAt,
     * start tile, win condition and its parameters, turn and unit limits), then the map size,
     * mapHeight rows of tile bytes and the units of each team. The cursor starts on the start
     * tile, and the team list position is set to the unit standing there. Any error returns false.
     */
    private boolean loadStageData(int offset)
    {
        try
        {
            InputStream stream = getClass().getResourceAsStream("data/gamedata.dat");

            stream.skip(offset);

            this.gameKind = stream.read();
            stream.read();
            this.startX = stream.read();
            this.startY = stream.read();
            this.winCondition = stream.read();
            this.winThreshold = stream.read();
            this.areaX1 = stream.read();
            this.areaY1 = stream.read();
            this.areaX2 = stream.read();
            this.areaY2 = stream.read();
            this.winCount = stream.read();
            this.turnLimit = stream.read();
            this.unitLimit = stream.read();

            this.mapWidth = stream.read();
            this.mapHeight = stream.read();

            // Initial offsets, set before centerView and updateView place the view.
            this.offsetX = -8;
            this.offsetY = 0;

            centerView(this.startX, this.startY);
            updateView();

            this.mapTiles = new byte[this.mapHeight][this.mapWidth];
            for (int row = 0; row < this.mapHeight; ++row)
            {
                stream.read(this.mapTiles[row]);
            }

            // The unit map must exist before units are read, and the start-tile lookup below reads
            // it.
            this.unitMap = new Actor[this.mapHeight][this.mapWidth];
            this.team1Count = stream.read();
            this.team2Count = stream.read();

            this.team1Units = new Vector(this.team1Count);
            this.team1Important = new Vector();
            for (int index = 0; index < this.team1Count; ++index)
            {
                Actor unit = readUnit(stream);
                this.team1Units.addElement(unit);
                if (unit.importance > 0)
                {
                    this.team1Important.addElement(unit);
                }
            }

            this.team1TotalKills = 0;
            this.team1Lost = 0;
            this.team1Kills = 0;
            this.team1Wounded = 0;

            this.team2Units = new Vector(this.team2Count);
            this.team2Important = new Vector();
            for (int index = 0; index < this.team2Count; ++index)
            {
                Actor unit = readUnit(stream);
                this.team2Units.addElement(unit);
                if (unit.importance > 0)
                {
                    this.team2Important.addElement(unit);
                }
            }

            this.team2TotalKills = 0;
            this.team2Lost = 0;
            this.team2Kills = 0;
            this.team2Wounded = 0;

            this.team1Cursor = 0;
            this.team2Cursor = 0;

            Actor start = anyUnitAt(this.startX, this.startY);
            if (start != null)
            {
                if (start.team == 0)
                {
                    this.team1Cursor = this.team1Units.indexOf(start);
                }
                else
                {
                    this.team2Cursor = this.team2Units.indexOf(start);
                }
            }

            // The tileset image becomes the shared map sprite, with one frame per tile type.
            loadImage(this.tileSetId);
            Image image = getImage(this.tileSetId);

            this.mapSprite = new Sprite(image, this.tileWidth, this.tileHeight);

            stream.close();
            this.mapLoaded = true;
        }
        catch (Exception ex)
        {
            return false;
        }
        this.savedCursorX = this.cursorX;
        this.savedCursorY = this.cursorY;
        // With gameKind 1, team 1's cursor spot starts on its first unit; otherwise both sides
        // share the start tile.
        if ((this.gameKind == 1) && (this.team2Count > 0))
        {
            Actor first = (Actor) this.team2Units.elementAt(0);
            this.altCursorX = first.tileX;
            this.altCursorY = first.tileY;
        }
        else
        {
            this.altCursorX = this.cursorX;
            this.altCursorY = this.cursorY;
        }

        this.currentTeam = 0;
        this.turnNumber = 1;
        this.lastCursorX = -1;
        this.selectedUnit = null;
        this.hoverUnit = null;
        this.moveReady = false;
        this.showMiniMap = true;
        return true;
    }

    private boolean loadStageByIndex(int index)
    {
        if ((index >= 0) && (index <= this.stageCount))
        {
            return loadStageData(this.stageOffsets[index]);
        }
        return false;
    }

    private boolean loadScenarioByIndex(int index)
    {
        if ((index >= 0) && (index <= this.scenarioCount))
        {
            return loadStageData(this.scenarioOffsets[index]);
        }
        return false;
    }

    /**
     * Frees the stage objects: the map, images 0 to 15, the unit sprites and the unit lists. The
     * removal loops count team1Count and team2Count down to -1, which is the value they hold until
     * the next load.
     */
    private void unloadStage()
    {
        if (this.mapLoaded)
        {
            this.mapTiles = null;
            releaseAllImages();
            this.mapSprite = null;
            while (--this.team1Count >= 0)
            {
                removeSprite(((Actor) this.team1Units.elementAt(this.team1Count)).spriteSlot);
            }
            while (--this.team2Count >= 0)
            {
                removeSprite(((Actor) this.team2Units.elementAt(this.team2Count)).spriteSlot);
            }
            this.unitMap = null;
            this.team1Units.removeAllElements();

            this.team1Units = null;
            this.team1Important.removeAllElements();

            this.team1Important = null;
            this.team2Units.removeAllElements();

            this.team2Units = null;
            this.team2Important.removeAllElements();

            this.team2Important = null;
            this.mapLoaded = false;
            return;
        }
    }

    /**
     * Writes 7 bytes per unit: tile x, tile y, frame, health, and the kill, damage and alive flags
     * as 0 or 1. Each value is truncated to a byte. Returns the offset after the last unit.
     */
    private int saveUnits(byte[] buffer, int offset, int team)
    {
        Vector units = team == 0 ? this.team1Units : this.team2Units;

        for (int k = 0; k < units.size(); ++k)
        {
            Actor unit = (Actor) units.elementAt(k);
            buffer[(offset + 0)] = (byte) unit.tileX;
            buffer[(offset + 1)] = (byte) unit.tileY;
            buffer[(offset + 2)] = (byte) unit.frame;
            buffer[(offset + 3)] = (byte) unit.health;
            buffer[(offset + 4)] = (unit.scoredKill ? (byte) 1 : (byte) 0);
            buffer[(offset + 5)] = (unit.tookDamage ? (byte) 1 : (byte) 0);
            buffer[(offset + 6)] = (unit.alive ? (byte) 1 : (byte) 0);
            offset += 7;
        }
        return offset;
    }

    /**
     * A quick save holds 2 bytes: the level index and the flag 1. A full save adds the cursors,
     * the turn number in 4 little-endian bytes, the win state and the eight counters in bytes 2 to
     * 22, then the units. With 3 and 4 units, a full save is 23 + 7 * 7 = 72 bytes. Returns
     * writeRecord's status.
     */
    private int saveState(int recordIndex, boolean quick)
    {
        int size;
        if (quick)
        {
            size = 2;
        }
        else
        {
            size = 23 + 7 * (this.team1Count + this.team2Count);
        }

        byte[] data = new byte[size];
        data[0] = (byte) this.levelIndex;
        data[1] = (quick ? (byte) 1 : (byte) 0);
        if (!quick)
        {
            data[2] = (byte) this.cursorX;
            data[3] = (byte) this.cursorY;
            data[4] = (byte) this.savedCursorX;
            data[5] = (byte) this.savedCursorY;
            data[6] = (byte) this.altCursorX;
            data[7] = (byte) this.altCursorY;
            data[8] = (byte) this.team1Cursor;
            data[9] = (byte) this.team2Cursor;
            data[10] = (byte) (this.turnNumber & 0xFF);
            data[11] = (byte) (this.turnNumber >>> 8 & 0xFF);
            data[12] = (byte) (this.turnNumber >>> 16 & 0xFF);
            data[13] = (byte) (this.turnNumber >>> 24 & 0xFF);
            data[14] = (byte) this.winState;
            data[15] = (byte) this.team1TotalKills;
            data[16] = (byte) this.team1Lost;
            data[17] = (byte) this.team1Kills;
            data[18] = (byte) this.team1Wounded;
            data[19] = (byte) this.team2TotalKills;
            data[20] = (byte) this.team2Lost;
            data[21] = (byte) this.team2Kills;
            data[22] = (byte) this.team2Wounded;

            int index = 23;
            index = saveUnits(data, index, 0);
            index = saveUnits(data, index, 1);
        }
        return writeRecord(data, recordIndex);
    }

    /**
     * Reads back what saveUnits wrote, in the same unit order, which holds because loadState
     * reloads the stage first. Each unit leaves its old map cell only if it still owns that cell,
     * and living units are placed on their saved cell.
     */
    private int loadUnits(byte[] data, int offset, int team)
    {
        Vector units = team == 0 ? this.team1Units : this.team2Units;

        for (int k = 0; k < units.size(); ++k)
        {
            Actor unit = (Actor) units.elementAt(k);
            if (this.unitMap[unit.tileY][unit.tileX] == unit)
            {
                this.unitMap[unit.tileY][unit.tileX] = null;
            }
            unit.tileX = data[(offset + 0)];
            unit.tileY = data[(offset + 1)];
            unit.frame = data[(offset + 2)];
            unit.health = data[(offset + 3)];
            unit.scoredKill = (data[(offset + 4)] == 1);
            unit.tookDamage = (data[(offset + 5)] == 1);
            unit.alive = (data[(offset + 6)] == 1);

            if (!unit.alive)
            {
                getSprite(unit.spriteSlot).setVisible(false);
            }
            else
            {
                this.unitMap[unit.tileY][unit.tileX] = unit;
                getSprite(unit.spriteSlot).setFrame(unit.frame);
            }
            unit.updatePosition();
            offset += 7;
        }

        return offset;
    }

    /**
     * Reloads the level named by byte 0 from the data resource, then, unless this is a quick save,
     * overlays the saved cursors, counters and units. Store 1 selects stages and any other store
     * selects scenarios.
     */
    private boolean loadState(int recordIndex)
    {
        byte[] data = readRecord(recordIndex);

        this.levelIndex = data[0];

        boolean ok;
        if (recordIndex == 1)
        {
            ok = loadStageByIndex(this.levelIndex);
        }
        else
        {
            ok = loadScenarioByIndex(this.levelIndex);
        }

        if (!ok)
        {
            return false;
        }

        if (data[1] != 1)
        {
            this.cursorX = data[2];
            this.cursorY = data[3];
            this.savedCursorX = data[4];
            this.savedCursorY = data[5];
            this.altCursorX = data[6];
            this.altCursorY = data[7];
            this.team1Cursor = data[8];
            this.team2Cursor = data[9];

            // Bytes are masked to 0 to 255 so the turn number is rebuilt as unsigned.
            this.turnNumber = ((data[13] + 256) % 256 << 24 | (data[12] + 256) % 256 << 16 | (data[11] + 256) % 256 << 8 | (data[10] + 256) % 256);

            this.winState = data[14];

            this.team1TotalKills = data[15];

            this.team1Lost = data[16];

            this.team1Kills = data[17];

            this.team1Wounded = data[18];

            this.team2TotalKills = data[19];

            this.team2Lost = data[20];

            this.team2Kills = data[21];

            this.team2Wounded = data[22];

            centerView(this.savedCursorX, this.savedCursorY);
            updateView();

            int index = 23;
            index = loadUnits(data, index, 0);
            index = loadUnits(data, index, 1);
        }

        return true;
    }

    /**
     * Reads only the level index from a save, which is 0 when no save exists.
     */
    private void loadLevelIndex(int recordIndex)
    {
        this.levelIndex = readRecord(recordIndex)[0];
    }

    /**
     * Tests whether two tiles are neighbours on the staggered grid, or are the same tile. Among
     * tiles within one step on both axes, two diagonal cells are excluded: (x1 ± 1, y1 - 1) from
     * an even column and (x1 ± 1, y1 + 1) from an odd column, matching neighborOffsets.
     */
    public boolean isAdjacent(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if ((Math.abs(dx) > 1) || (Math.abs(dy) > 1))
        {
            return false;
        }
        if ((x1 & 1) == 0)
        {
            if (((dx != 1) || (dy != 1)) && ((dx != -1) || (dy != 1)))
            {
                return true;
            }

        }
        else if (((dx != 1) || (dy != -1)) && ((dx != -1) || (dy != -1)))
        {
            return true;
        }

        return false;
    }

    /**
     * Loads /images/<index>.png only once; a failure leaves the slot null, which callers check
     * through getImage.
     */
    public void loadImage(int index)
    {
        if (this.images[index] != null)
        {
            return;
        }
        try
        {
            this.images[index] = Image.createImage(new StringBuffer().append("/images/").append(index).append(".png").toString());
        }
        catch (Exception ex)
        {
        }
    }

    public void releaseImage(int index)
    {
        this.images[index] = null;
    }

    /**
     * Clears slots 0 to 15 only, so the option icons in slots 16 and 17 survive level unloads.
     */
    public void releaseAllImages()
    {
        for (int index = 15; index >= 0; --index)
        {
            this.images[index] = null;
        }
    }

    public Image getImage(int index)
    {
        return this.images[index];
    }

    /**
     * Places a new sprite in the first free slot, loading its image if needed, and returns the
     * slot, or -1 when all 64 are in use. Slot order is also paint order.
     */
    public int createSprite(int imageIndex, int width, int height)
    {
        if (this.spriteCount >= 64)
        {
            return -1;
        }
        loadImage(imageIndex);
        int slot = 0;
        while ((slot < 64) && (this.sprites[slot] != null))
        {
            ++slot;
        }
        this.sprites[slot] = new Sprite(this.images[imageIndex], width, height);
        ++this.spriteCount;
        return slot;
    }

    /**
     * Only kinds 0 and 1 are valid; any other value returns -1.
     */
    public int createStockSprite(int kind)
    {
        if ((kind < 0) || (kind >= 2))
        {
            return -1;
        }
        int baseIndex = kind * 3;
        return createSprite(this.stockSprites[baseIndex], this.stockSprites[(baseIndex + 1)], this.stockSprites[(baseIndex + 2)]);
    }

    /**
     * Each slot must be removed exactly once, as spriteCount drops on every call.
     */
    public void removeSprite(int slot)
    {
        this.sprites[slot] = null;
        --this.spriteCount;
    }

    public Sprite getSprite(int slot)
    {
        return this.sprites[slot];
    }

    /**
     * Paints every sprite in slot order, so higher slots appear on top.
     */
    public void drawAllSprites(Graphics graphics)
    {
        for (int k = 0; k < 64; ++k)
        {
            if (this.sprites[k] != null)
            {
                this.sprites[k].paint(graphics);
            }
        }
    }

    /**
     * Converts the tile coordinates in pos, in place, to the pixel position of the tile's top left
     * corner. y is computed first because the odd-column lift needs the original x. With viewX 2,
     * viewY 1, offsetX -8, offsetY 0, stepX 24, tileHeight 32 and stepY 16, tile (5, 3) maps to
     * (64, 48).
     */
    public void toScreen(int[] pos)
    {
        pos[1] = ((pos[1] - this.viewY) * this.tileHeight + this.offsetY);
        if ((pos[0] & 0x1) > 0)
        {
            pos[1] -= this.stepY;
        }
        pos[0] = ((pos[0] - this.viewX) * this.stepX + this.offsetX);
    }

    /**
     * Clamps pos, in place, to valid map cells.
     */
    public void clampToMap(int[] pos)
    {
        if (pos[0] < 0)
        {
            pos[0] = 0;
        }
        else if (pos[0] >= this.mapWidth)
        {
            pos[0] = (this.mapWidth - 1);
        }
        if (pos[1] < 0)
        {
            pos[1] = 0;
        }
        else if (pos[1] >= this.mapHeight)
        {
            pos[1] = (this.mapHeight - 1);
        }
    }

    /**
     * Returns an integer from low to high inclusive, with the bounds accepted in either order.
     * randomRange(0, 5) has a span of 6 and gives 0 to 5.
     */
    public int randomRange(int low, int high)
    {
        if (high < low)
        {
            int tmp = low;
            low = high;
            high = tmp;
        }

        int span = Math.abs(high - low + 1);
        if (span == 0)
        {
            return 0;
        }
        return low + Math.abs(this.random.nextInt()) % span;
    }

    /**
     * Floor square root built bit by bit from 2^15 down, keeping each bit whose square stays
     * within value. For 10, only bits 2 and 1 are kept, giving 3.
     */
    public static int integerSqrt(int value)
    {
        int result = 0;
        int bit = 32768;
        do
        {
            result ^= bit;
            if (result * result > value)
            {
                result ^= bit;
            }
            bit >>= 1;
        }
        while (bit != 0);

        return result;
    }

    /**
     * Inclusive on all sides; x1 and y1 must be the smaller corner.
     */
    public boolean inRect(int x, int y, int x1, int y1, int x2, int y2)
    {
        if ((x < x1) || (x > x2) || (y < y1) || (y > y2))
        {
            return false;
        }

        return true;
    }

    /**
     * Per-tile arrays are indexed [x][y] with one spare row and column. Node arrays hold up to
     * mapWidth * mapHeight nodes numbered from 1, plus one spare. pathCoords holds two ints per
     * tile.
     */
    private void allocPathArrays()
    {
        this.openHeap = new int[this.mapWidth * this.mapHeight + 2];
        this.pathVisited = new int[this.mapWidth + 1][this.mapHeight + 1];

        this.pathX = new int[this.mapWidth * this.mapHeight + 2];
        this.pathY = new int[this.mapWidth * this.mapHeight + 2];

        this.parentX = new int[this.mapWidth + 1][this.mapHeight + 1];
        this.parentY = new int[this.mapWidth + 1][this.mapHeight + 1];
        this.fScore = new int[this.mapWidth * this.mapHeight + 2];

        this.gScore = new int[this.mapWidth + 1][this.mapHeight + 1];
        this.hScore = new int[this.mapWidth * this.mapHeight + 2];

        this.pathCoords = new int[this.mapWidth * this.mapHeight * 2];
    }

    /**
     * Drops the search arrays; findPath must not run again until allocPathArrays has run.
     */
    private void freePathArrays()
    {
        this.openHeap = null;
        this.pathVisited = null;
        this.pathX = null;
        this.pathY = null;
        this.parentX = null;
        this.parentY = null;
        this.fScore = null;
        this.gScore = null;
        this.hScore = null;
        this.pathCoords = null;
    }

    /**
     * A* search from the unit's tile to the target on the staggered grid. Each step costs 10 or 14
     * by direction plus 100 times the terrain cost, and the estimate is 10 times the Manhattan
     * distance, so terrain cost dominates. The search ends as soon as the target is first opened.
     * Results go to pathStatus, pathLength, pathCoords and pathCost.
     */
    public void findPath(Actor unit, int targetX, int targetY)
    {
        int startX = unit.tileX;
        int startY = unit.tileY;

        this.targetX = targetX;
        this.targetY = targetY;

        this.pathStatus = 0;
        int count = 0;
        this.pathLength = 0;
        this.pathCost = 0;
        // Standing on the target counts as found, with an empty path and zero cost.
        if ((startX == targetX) && (startY == targetY))
        {
            this.pathStatus = 1;
            return;
        }

        // Stamps keep growing, so once they pass one million the marks are cleared and numbering
        // restarts.
        if (this.pathStamp > 1000000)
        {
            for (int resetRow = 0; resetRow < this.mapWidth; ++resetRow)
            {
                for (int resetCol = 0; resetCol < this.mapHeight; ++resetCol)
                {
                    this.pathVisited[resetRow][resetCol] = 0;
                }
            }
            this.pathStamp = 10;
        }

        this.pathStamp += 2;
        int openStamp = this.pathStamp - 1;

        // The start is node 1 and the only heap entry, so its unset fScore does not matter.
        this.gScore[startX][startY] = 0;
        int openCount = 1;
        this.openHeap[1] = 1;
        this.pathX[1] = startX;
        this.pathY[1] = startY;
        for (;;)
        {
            if (openCount == 0)
            {
                this.pathStatus = 2;
                break;
            }
            // Pops the node with the lowest fScore, closes it, moves the last heap entry to the
            // root and sifts it down toward the smaller child.
            int curX = this.pathX[this.openHeap[1]];
            int curY = this.pathY[this.openHeap[1]];
            this.pathVisited[curX][curY] = this.pathStamp;
            openCount--;
            this.openHeap[1] = this.openHeap[(openCount + 1)];
            int hole = 1;
            while (true)
            {
                int cur = hole;
                if (2 * cur + 1 <= openCount)
                {
                    if (this.fScore[this.openHeap[cur]] >= this.fScore[this.openHeap[(2 * cur)]])
                    {
                        hole = 2 * cur;
                    }
                    if (this.fScore[this.openHeap[hole]] >= this.fScore[this.openHeap[(2 * cur + 1)]])
                    {
                        hole = 2 * cur + 1;
                    }

                }
                else if ((2 * cur <= openCount) && (this.fScore[this.openHeap[cur]] >= this.fScore[this.openHeap[(2 * cur)]]))
                {
                    hole = 2 * cur;

                }
                if (cur == hole)
                {
                    break;
                }

                int swap = this.openHeap[cur];
                this.openHeap[cur] = this.openHeap[hole];
                this.openHeap[hole] = swap;
            }
            for (int k = 0; k < 12; k += 2)
            {
                // The offsets depend on whether the current column is odd.
                int nx = curX + this.neighborOffsets[(curX & 0x1)][k];
                int ny = curY + this.neighborOffsets[(curX & 0x1)][(k + 1)];
                if ((nx == -1) || (ny == -1) || (nx == this.mapWidth) || (ny == this.mapHeight) || (this.pathVisited[nx][ny] == this.pathStamp) || (!canEnter(unit, nx, ny)))
                {
                    continue;
                }

                // New tile: it gets the next node number, its scores and its parent, and is sifted
                // up from the end of the heap.
                if (this.pathVisited[nx][ny] != openStamp)
                {
                    count++;
                    int slot = openCount + 1;
                    this.openHeap[slot] = count;
                    this.pathX[count] = nx;
                    this.pathY[count] = ny;
                    int stepCost;
                    if ((Math.abs(nx - curX) == 1) && (Math.abs(ny - curY) == 1))
                    {

                        stepCost = 10;
                    }
                    else
                    {
                        stepCost = 14;
                    }

                    int moveCost = stepCost + tileCost(unit, nx, ny) * 100;
                    this.gScore[nx][ny] = (this.gScore[curX][curY] + moveCost);

                    this.hScore[this.openHeap[slot]] = (10 * (Math.abs(nx - this.targetX) + Math.abs(ny - this.targetY)));

                    this.fScore[this.openHeap[slot]] = (this.gScore[nx][ny] + this.hScore[this.openHeap[slot]]);

                    this.parentX[nx][ny] = curX;
                    this.parentY[nx][ny] = curY;
                    for (int pos = slot; (pos != 1) && (this.fScore[this.openHeap[pos]] <= this.fScore[this.openHeap[(pos / 2)]]); pos /= 2)
                    {
                        int swap = this.openHeap[(pos / 2)];
                        this.openHeap[(pos / 2)] = this.openHeap[pos];
                        this.openHeap[pos] = swap;
                    }
                    openCount++;
                    this.pathVisited[nx][ny] = openStamp;
                    continue;
                }

                // Tile already open: if the new route is cheaper, the tile is re-parented, its
                // heap entry is found by linear scan and sifted up.
                int stepCost2;
                if ((Math.abs(nx - curX) == 1) && (Math.abs(ny - curY) == 1))
                {
                    stepCost2 = 10;
                }
                else
                {
                    stepCost2 = 14;
                }

                int moveCost2 = stepCost2 + tileCost(unit, nx, ny) * 100;
                int newG = this.gScore[curX][curY] + moveCost2;
                if (newG >= this.gScore[nx][ny])
                {
                    continue;
                }

                this.parentX[nx][ny] = curX;
                this.parentY[nx][ny] = curY;
                this.gScore[nx][ny] = newG;
                for (int k2 = 1; k2 <= openCount; ++k2)
                {
                    if ((this.pathX[this.openHeap[k2]] != nx) || (this.pathY[this.openHeap[k2]] != ny))
                    {
                        continue;
                    }

                    this.fScore[this.openHeap[k2]] = (this.gScore[nx][ny] + this.hScore[this.openHeap[k2]]);
                    for (int pos = k2; (pos != 1) && (this.fScore[this.openHeap[pos]] < this.fScore[this.openHeap[(pos / 2)]]); pos /= 2)
                    {
                        int swap = this.openHeap[(pos / 2)];
                        this.openHeap[(pos / 2)] = this.openHeap[pos];
                        this.openHeap[pos] = swap;
                    }
                    break;
                }
            }
            // Stops once the target has been opened; its parent chain is the route.
            if (this.pathVisited[this.targetX][this.targetY] == openStamp)
            {
                this.pathStatus = 1;
                break;
            }
        }

        if (this.pathStatus == 1)
        {
            // Counts the steps by walking parents back to the start, then fills pathCoords
            // backwards from the target so that index 0 is the first step.
            int px = this.targetX;
            int py = this.targetY;
            do
            {
                int nextX = this.parentX[px][py];
                py = this.parentY[px][py];
                px = nextX;
                this.pathLength += 1;
            }
            while ((px != startX) || (py != startY));
            int cx = this.targetX;
            int cy = this.targetY;
            int idx = this.pathLength * 2;
            do
            {
                idx -= 2;
                this.pathCoords[idx] = cx;
                this.pathCoords[(idx + 1)] = cy;
                this.pathCost += tileCost(unit, cx, cy);
                int nextX2 = this.parentX[cx][cy];
                cy = this.parentY[cx][cy];
                cx = nextX2;
            }
            while ((cx != startX) || (cy != startY));
            // When a unit of the other team stands on the target, that tile's cost is taken out of
            // pathCost.
            if (unitAt(this.targetX, this.targetY, unit.team ^ 0x1) != null)
            {
                this.pathCost -= tileCost(unit, this.targetX, this.targetY);

            }
        }

        // Clears the target so that, outside a search, canEnter matches no tile as the target.
        this.targetX = -1;
        this.targetY = -1;
    }
}
