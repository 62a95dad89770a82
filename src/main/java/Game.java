import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its loop: the front-end screens (3 main menu, 4 level start, 5 end of
 * a campaign), the dialogs, the keys, the loading screen and the computer sides' turn.
 */
public class Game extends Canvas implements Runnable {
    /**
     * Actions of the keypad keys 1 to 9: directions (2 up, 3 down, 4 left, 5 right, 6 up-left,
     * 7 up-right, 8 down-left, 9 down-right) and 10 fire on key 5.
     */
    private static final byte[] KEYPAD_ACTIONS = {6, 2, 7, 4, 10, 5, 8, 3, 9};
    /** Steps of the direction commands 2 to 9. */
    private static final byte[] STEP_X = {0, 0, -1, 1, -1, 1, -1, 1};
    private static final byte[] STEP_Y = {-1, 1, 0, 0, -1, -1, 1, 1};
    /** Main menu: free game, its sides and difficulty, the two campaigns, load, options, exit. */
    private static final short[] MAIN_MENU = {310, 311, 312, 313, 314, 231, 233, 251};
    /** In-game menu (list style 4); 316 ends the turn and is answered here. */
    private static final short[] GAME_MENU = {316, 230, 231, 232, 233, 234, 235, 236};
    /** Dialog styles of the game's own screens. */
    private static final byte STYLE_MAIN_MENU = 30;
    private static final byte STYLE_BRIEFING = 31;
    /** The /dat/p map of the free game. */
    private static final byte FREE_GAME_MAP = 0;

    static Object instance;
    static GameMIDlet midlet;
    static SoundPlayer sound;
    static boolean stageWon;
    static boolean openMenu;
    static boolean inPaint;
    static boolean painting;
    static int turnTimer;
    static byte sideTurns;
    static int turnStep;
    static boolean busy;
    static boolean lockInput;
    static boolean popupVisible;
    static int sceneState;
    static boolean loading;
    static boolean inAction;
    static int progress;
    static byte progressTotal;
    static int frameCounter;
    static int loadingTextId;
    static int menuMode;
    static boolean optionsDirty;
    static int tick;
    static int touchState;
    static boolean compactUi;
    static int scrollDx;
    static int scrollDy;
    static int cmdZoomIn = 12;
    static int cmdZoomOut = 13;
    static int selectAction = 10;
    static int cancelAction = 1;
    static int keyHintMode = 1;
    static int blinkCounter;
    /** 0 on the front-end screens, 1 in a game. */
    static int screenMode;
    static boolean fullRepaint;
    static int dialogType;

    /** One widget per class, reset and refilled for every dialog. */
    static final DebugInfoWidget text = new DebugInfoWidget();
    static final OptionListWidget list = new OptionListWidget();
    /** The open dialog, null when none. */
    static BaseWidget dialog;
    /** Set when a dialog opens, until its first paint. */
    private static boolean newDialog;
    /** Set while the last frame showed a dialog. */
    private static boolean dialogShown;
    /** Every frame is drawn here; backdrop keeps the board under the first of a row of dialogs. */
    private static Image buffer;
    private static Image backdrop;
    private static int pressedKey;
    /** The computer side playing now, and its place in Board.activeSides. */
    private static byte turnSide;
    private static int sideIndex;

    Game() {
        setFullScreenMode(true);
        Board.screenWidth = getWidth();
        Board.screenHeight = getHeight();
        buffer = Image.createImage(Board.screenWidth, Board.screenHeight);
        backdrop = Image.createImage(Board.screenWidth, Board.screenHeight);
        // the player's side in a new game
        Board.playerKey = Board.sideNames[0];
        // Terrain is still null here, so this only sets the tile size and layout before the first
        // frame.
        zoom(16);
    }

    public void run() {
        // destroyApp clears midlet
        while (midlet != null) {
            // Only the last key pressed since the previous frame is handled.
            int key = pressedKey;
            pressedKey = 0;
            frame(key);
            try {
                // Frames are at least 40 ms apart, so at most 25 a second.
                Thread.sleep(40L);
            } catch (InterruptedException e) {}
        }
    }

    /** One frame: the counters, the key pressed since the last frame, the computer turn, the paint. */
    void frame(int key) {
        Graphics g = buffer.getGraphics();
        // keyHintMode moves on every 49 frames, about two seconds, and is not reset here.
        if (++blinkCounter > 48) {
            blinkCounter = 0;
            keyHintMode++;
        }
        // tick runs 1..48, and touchState is cleared once in each such cycle.
        if (++tick > 48) {
            tick = 1;
            touchState = 0;
        }
        // While a dialog is open, keys reach only it and neither the board nor the computer turn
        // moves.
        if (dialog != null) {
            if (key != 0) {
                dialog.handleKey(key);
            }
        } else if (screenMode != 0) {
            if (sceneState == 1) {
                playTurnStep();
            } else if (stageWon) {
                // the stage is over, and so is a menu that its last move asked for
                openMenu = false;
                Board.advanceStage();
            } else if (openMenu) {
                openMenu = false;
                openList((byte) 4, null, GAME_MENU, DataUtil.loadBytes((short) 317), (byte) 2);
            } else if (key != 0 && !lockInput && !busy) {
                Board.handleBoardKey(key);
            }
        }
        if (midlet == null) {
            // exit was chosen: the display is gone, and painting would wait for it for ever
            return;
        }
        g.setClip(0, 0, Board.screenWidth, Board.screenHeight);
        if (dialog != null) {
            if (newDialog && screenMode != 0) {
                // a dialog that follows another is drawn over the board, not over the first one
                if (dialogShown) {
                    g.drawImage(backdrop, 0, 0, 0);
                } else {
                    // The first dialog of a row: buffer still holds the last board frame, which is
                    // kept for the dialogs after it.
                    backdrop.getGraphics().drawImage(buffer, 0, 0, 0);
                }
            }
            newDialog = false;
            dialogShown = screenMode != 0;
            dialog.paint(g);
        } else if (screenMode != 0) {
            dialogShown = false;
            Board.paintGame(g);
        }
        // serviceRepaints waits for paint, so buffer is not drawn into again while paint copies
        // it.
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    /** Keys are handled by the loop, one per frame. */
    protected void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    /**
     * Widget actions: 0 left soft key, 1 right soft key, 2-9 directions (7 and 9 also page up and
     * down), 10 fire; -1 for other keys.
     */
    int toAction(int keyCode) {
        // KEY_NUM1..KEY_NUM9 are consecutive codes, so key 5 gives index 4, action 10 fire.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return KEYPAD_ACTIONS[keyCode - KEY_NUM1];
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 1;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 2;
            case DOWN:
                return 3;
            case LEFT:
                return 4;
            case RIGHT:
                return 5;
            case FIRE:
                return 10;
        }
        return -1;
    }

    /**
     * Board commands: the widget actions (left soft key 0 next own city, right soft key 1 next unit),
     * but key 0 opens the menu, * switches cursor and unit mode and # zooms in or out.
     */
    int pollCommand(int key) {
        // The step is cleared for every command, so only a direction leaves a step behind.
        scrollDx = 0;
        scrollDy = 0;
        if (key == KEY_NUM0) {
            openMenu = true;
            // No command now; the menu opens in the next frame through openMenu.
            return -1;
        }
        if (key == KEY_STAR) {
            return 11;
        }
        if (key == KEY_POUND) {
            // # switches between the two tile sizes.
            return Board.tileSize == 16 ? cmdZoomIn : cmdZoomOut;
        }
        return toAction(key);
    }

    /** A direction command sets the step and returns true. */
    static boolean applyCommand(int command) {
        if (command < 2 || command > 9) {
            return false;
        }
        // Example: command 6 gives index 4, a step of (-1, -1), up and left.
        scrollDx = STEP_X[command - 2];
        scrollDy = STEP_Y[command - 2];
        return true;
    }

    static void zoomIn() {
        zoom(24);
    }

    static void zoomOut() {
        zoom(16);
    }

    /** New tile size: a new board image and layout around the same centre cell. */
    private static void zoom(int size) {
        // Taken before the tile size changes, since viewCols and viewRows follow the layout.
        int centerX = Board.viewX + (Board.viewCols >> 1);
        int centerY = Board.viewY + (Board.viewRows >> 1);
        Board.tileSize = (short) size;
        // Three tiles square: 48 or 72 pixels.
        Board.boardImage = Image.createImage(3 * size, 3 * size);
        Board.updateLayout();
        Board.redraw = true;
        if (Board.terrain != null) {
            Board.centerOn(centerX, centerY);
        }
    }

    /** The loading screen, drawn at once for every pulse of SaveManager.dispatchAction. */
    void drawLoadingScreen() {
        if (loading) {
            Graphics g = buffer.getGraphics();
            // Half the screen wide and centred: on a 240-pixel screen the box starts at 60 and is
            // 120 wide.
            int width = Board.screenWidth >> 1;
            int top = (Board.screenHeight >> 1) - 14;
            Settings.drawBackground(g);
            DataUtil.drawBox(g, width >> 1, top, width, 28, true, ConstantsTable.COLOR_PALE_OLIVE);
            byte[] label = DataUtil.loadBytes((short) loadingTextId);
            DataUtil.drawText(g, label, Board.screenWidth - label.length * 6 >> 1, top + 4);
            g.setClip(0, 0, Board.screenWidth, Board.screenHeight);
            g.setColor(0);
            // progressTotal must not be 0, and frameCounter beyond it keeps the bar full. On a
            // 240-pixel screen the bar runs to 112 pixels, 42 at 3 of 8.
            g.fillRect((width >> 1) + 4, top + 17, (width - 8) * Math.min(frameCounter, progressTotal) / progressTotal, 6);
            repaint();
            serviceRepaints();
        }
    }

    /** Called by SaveManager.dispatchAction(MODE_START_GAME) once the board is ready, and after a game is loaded. */
    void startGame(boolean newGame) {
        // a level's start leaves the view where it was
        Entity unit = Board.unitAt(Board.focusId);
        if (unit != null) {
            Board.centerOn(unit.x, unit.y);
        }
        screenMode = 1;
        Board.redraw = true;
        sound.play(2, -1);
    }

    /** Switches the screen: 3 and 5 show the main menu, 4 starts campaign level Board.levelIndex. */
    static void changeState(byte state) {
        Settings.screenState = state;
        screenMode = 0;
        if (state == 4) {
            // the map preview is drawn behind the briefing
            Board.loadLevel(Settings.levelMap());
            // The two campaigns start at levels 1 and 11, so their briefings are texts 10 and 20.
            openDialog(STYLE_BRIEFING, null, (short) (9 + Board.levelIndex), null, new short[]{90}, (short) 153);
        } else {
            sound.play(1, -1);
            openTable(STYLE_MAIN_MENU, false, null, MAIN_MENU, new Object[][]{null, {new Integer(Settings.freeGameSides)},
                    {new Integer(Settings.difficulty + 1)}, null, null, null, null, null}, null, null, (short) 315, (byte) 1);
        }
    }

    static void openDialog(byte style, int[] icons, short textId, Object[] args, short[] options, short titleId) {
        text.reset();
        text.style = style;
        text.titleIcons = icons;
        text.setText(textId, args);
        text.optionTexts = options;
        text.setTitle(titleId);
        show(text);
    }

    static void showPopup(byte style, int[] icons, short textId, Object[] args, short[] options, short titleId) {
        openDialog(style, icons, textId, args, options, titleId);
    }

    /** Single choice list; the answer is the chosen item's text id. */
    static void openList(byte style, int[] icons, short[] itemIds, byte[] titleText, byte optionCount) {
        list.reset();
        list.selectMode = OptionListWidget.MODE_NONE;
        list.style = style;
        list.titleIcons = icons;
        list.itemIds = itemIds;
        list.titleText = titleText;
        list.optionCount = optionCount;
        show(list);
    }

    /** Multi mode list; the answer is the chosen row, or one "true;"/"false;" per row when checkable. */
    static void openTable(byte style, boolean checkable, int[] icons, short[] itemIds, Object[][] itemArgs, int[][] itemIcons,
            Object[] unused, short titleId, byte optionCount) {
        list.reset();
        list.selectMode = OptionListWidget.MODE_MULTI;
        list.style = style;
        list.checkable = checkable;
        if (checkable) {
            // A fresh array, every row unchecked.
            list.checkedStates = new boolean[itemIds.length];
        }
        list.titleIcons = icons;
        list.itemIds = itemIds;
        list.itemArgs = itemArgs;
        list.itemIcons = itemIcons;
        list.setTitle(titleId);
        list.optionCount = optionCount;
        show(list);
    }

    private static void show(BaseWidget widget) {
        // Laid out before it becomes the dialog, so no frame sees it unlaid.
        widget.layout();
        dialog = widget;
        newDialog = true;
    }

    /**
     * The open dialog has its answer: the city screen, the game's own screens and the turn's end
     * are handled here, everything else by Board.handleEvent.
     */
    static void closeDialog() {
        BaseWidget widget = dialog;
        byte style = widget.style;
        Object result = widget.result;
        // Cleared first, so a handler below may open the next dialog; dialog is still null
        // afterwards only if none opened.
        dialog = null;
        if (cityEvent(widget)) {
            // handled by the city screen
        } else if (style == STYLE_MAIN_MENU) {
            // The answer is the chosen row in decimal, which indexes MAIN_MENU.
            int item = MAIN_MENU[Integer.parseInt((String) result)];
            if (item == 310) {
                Board.levelIndex = 0;
                Board.sideCount = Settings.freeGameSides;
                Board.loadLevel(FREE_GAME_MAP);
                menuMode = 2;
                SaveManager.dispatchAction(SaveManager.MODE_START_GAME);
            } else if (item == 311 || item == 312) {
                if (item == 311) {
                    // The side count cycles 2..7, and 7 goes back to 2.
                    Settings.freeGameSides = (byte) (Settings.freeGameSides < 7 ? Settings.freeGameSides + 1 : 2);
                } else {
                    Settings.difficulty = (byte) ((Settings.difficulty + 1) % 3);
                }
                changeState((byte) 3);
                // Set after changeState, whose openTable resets the list, so the cursor stays on
                // the changed row.
                list.selectedIndex = item - 310;
            } else if (item == 313 || item == 314) {
                Board.levelIndex = (byte) (item == 313 ? 1 : 11);
                changeState((byte) 4);
            } else if (item == 231) {
                Board.showLoadList();
            } else if (item == 233) {
                Settings.openSettings();
            } else {
                midlet.destroyApp(false);
            }
        } else if (style == STYLE_BRIEFING) {
            menuMode = 1;
            // The level's data is loaded before the game starts.
            SaveManager.dispatchAction(SaveManager.MODE_LOAD_DATA);
            SaveManager.dispatchAction(SaveManager.MODE_START_GAME);
        } else if (style == 4 && result != null && ((Short) result).shortValue() == 316) {
            Board.endTurn();
        } else {
            if (style == 17) {
                // the game is lost: a menu that its last fight asked for is not for the next game
                openMenu = false;
            }
            Board.handleEvent(widget);
            if (style == 23 && result != null) {
                // A saved game was chosen from the load list.
                SaveManager.game.startGame(false);
            } else if (style == 17 && dialog == null && ((Short) result).shortValue() == 255) {
                // no saved game to load: the game-over list stays
                show(widget);
            }
        }
        if (dialog == null) {
            if (screenMode == 0) {
                // a front-end dialog closed with nothing after it
                changeState((byte) 3);
            }
            Board.redraw = true;
        }
    }

    /**
     * One step of the computer sides' turn, which Board.endTurn starts (sceneState 1): per side one
     * economy step, then one Map.playSide call a frame, while nothing moves, until it is done.
     */
    private static void playTurnStep() {
        // an autosave in endTurn clears it
        Board.paused = true;
        if (turnStep == 0) {
            // Slot 0 of Board.activeSides is not played here; the computer sides start at 1.
            sideIndex = 1;
            Board.fightCount = 0;
        }
        // Even steps do one side's economy, odd steps repeat its moves until playSide returns
        // false: step 0 and 1 are side 1, step 2 the next side.
        if ((turnStep & 1) == 0) {
            if (sideIndex >= Board.activeSides.size()) {
                Map.refreshStats();
                busy = false;
                lockInput = false;
                Board.paused = false;
                Board.resumeAfterPopup(true);
                return;
            }
            turnSide = ((Byte) Board.activeSides.elementAt(sideIndex)).byteValue();
            Board.clearSideStats(turnSide);
            Board.updateSide(turnSide);
            Board.processSideTurn(turnSide);
            Board.checkResearch(turnSide);
            Map.sideStats[turnSide][16] = (short) Map.cityFrame(turnSide);
            turnStep++;
        } else if (!Board.animating && Board.moveStep == 0
                && (!Board.activeSides.contains(new Byte(turnSide)) || !Map.playSide(turnSide))) {
            // the next side follows turnSide, or takes its place when it was destroyed
            int at = Board.activeSides.indexOf(new Byte(turnSide));
            if (at >= 0) {
                sideIndex = at + 1;
            }
            turnStep++;
        }
    }

    // City screen
    // Styles 40 the city, 41 the buildings for an empty cell, 42 pulling a building down, 43 the
    // unit types. Rows of the city: 0 name and yields, 1..9 the 3x3 grid in keypad order (1 top
    // left, 5 the centre, 9 bottom right), 10 the unit in production.

    /** The city row chosen last, and the building or unit type ids of the open list 41 or 43. */
    private static int cityCell;
    private static byte[] cityItems;

    /** Board.openCityAt has put one of the player's cities in Board.selectedCityId: opens it. */
    void focusChanged() {
        // The city screen opens on the name row.
        cityCell = 0;
        showCity();
    }

    private static void showCity() {
        City city = Board.cityById(Board.selectedCityId);
        short[] ids = new short[11];
        Object[][] args = new Object[11][];
        ids[0] = 318;
        args[0] = new Object[]{city.name, new Integer(city.size), new Integer(city.yields[0]), new Integer(city.yields[1]),
                new Integer(city.yields[2]), new Integer(city.yields[3]), new Integer(city.yields[4]), new Integer(city.yields[5])};
        for (int cell = 1; cell < 10; cell++) {
            // Row n maps to grid[(n - 1) % 3][(n - 1) / 3]: row 1 is [0][0], row 6 is [2][1].
            byte building = city.grid[(cell - 1) % 3][(cell - 1) / 3];
            // the site: a building going up (siteWork > 0) or being pulled down (siteWork < 0)
            boolean site = (cell - 1) % 3 == city.siteX && (cell - 1) / 3 == city.siteY;
            ids[cell] = (short) (!site ? 319 : city.siteWork > 0 ? 320 : 321);
            // An empty cell (-1) shows text 240, building b text 100 + b.
            args[cell] = new Object[]{new Integer(cell), new Short((short) (building < 0 ? 240 : 100 + building)),
                    new Integer(Math.abs(city.siteWork))};
        }
        ids[10] = (short) (city.productionType < 0 ? 323 : 322);
        args[10] = new Object[]{new Short((short) (66 + city.productionType)), new Integer(city.unitWork)};
        openTable((byte) 40, false, null, ids, args, null, null, (short) 137, (byte) 2);
        // Set after openTable, whose reset clears it, so the cursor returns to the row chosen
        // last.
        list.selectedIndex = cityCell;
    }

    /**
     * For a city row: the confirmation to pull down the cell's building (42), else the buildings
     * for the empty cell (41) or, for row 10, the unit types (43) the player's side may use.
     */
    private static void showChoices(City city) {
        int gx = (cityCell - 1) % 3;
        int gy = (cityCell - 1) / 3;
        byte side = Board.playerSide;
        boolean unit = cityCell == 10;
        // A built cell leads to the pull-down confirmation instead of a list.
        if (!unit && city.grid[gx][gy] >= 0) {
            openDialog((byte) 42, new int[]{1, city.grid[gx][gy]}, (short) 327,
                    new Object[]{new Short((short) (100 + city.grid[gx][gy])), city.name}, new short[]{90, 91}, (short) 137);
            return;
        }
        byte[][] table = unit ? Map.unitTypes : ShapeDrawer.buildingTypes;
        // Sized for every type; only the first count entries are filled.
        cityItems = new byte[table.length];
        int count = 0;
        for (byte id = 0; id < table.length; id++) {
            byte[] row = table[id];
            // a unit type owned, with both prerequisites
            if (unit ? DataUtil.hasBit(ShapeDrawer.unitTypeOwners[id], side) && ShapeDrawer.hasPrerequisites(row, side)
                    : ShapeDrawer.canBuild(city, gx, gy, id, side)) {
                cityItems[count++] = id;
            }
        }
        // Nothing can be chosen: back to the city screen.
        if (count == 0) {
            showCity();
            return;
        }
        short[] ids = new short[count];
        Object[][] args = new Object[count][];
        int[][] icons = new int[count][];
        for (int i = 0; i < count; i++) {
            byte[] row = table[cityItems[i]];
            ids[i] = (short) (unit ? 326 : 324);
            args[i] = new Object[]{new Short((short) ((unit ? 66 : 100) + cityItems[i])), new Integer(row[unit ? 4 : 2]),
                    new Integer(unit ? row[6] : row[3] * 10), new Integer(row[6] * 10)};
            // The first entry is 2 for unit types and 1 for buildings, as in the pull-down
            // confirmation.
            icons[i] = new int[]{unit ? 2 : 1, cityItems[i]};
        }
        openTable((byte) (unit ? 43 : 41), false, null, ids, args, icons, null, (short) (unit ? 160 : 325), (byte) 2);
    }

    /** Handles the answer of a city screen dialog (styles 40..49); false for any other dialog. */
    static boolean cityEvent(BaseWidget w) {
        if (w.style < 40 || w.style > 49) {
            return false;
        }
        City city = Board.cityById(Board.selectedCityId);
        // null, the back answer, becomes -1.
        int index = w.result == null ? -1 : Integer.parseInt((String) w.result);
        // Taken from the row chosen on the city screen before, since styles 41 to 43 answer for
        // that row.
        int gx = (cityCell - 1) % 3;
        int gy = (cityCell - 1) / 3;
        if (w.style == 40) {
            if (index < 1) {
                // back, or the name row: to the board, and the messages Board holds back go on
                Board.resumeAfterPopup(Board.cursorMode == 1);
                return true;
            }
            cityCell = index;
            // the centre cell is never built on, and a city has one site at a time
            if (index == 10 || index != 5 && city.siteX == -1) {
                showChoices(city);
                return true;
            }
        } else if (w.style == 41 && index >= 0) {
            // index is the list row; cityItems turns it into the type id.
            ShapeDrawer.startBuilding(city, gx, gy, cityItems[index], Board.playerSide);
        } else if (w.style == 42 && index == 90) {
            city.siteX = (byte) gx;
            city.siteY = (byte) gy;
            // each turn Board.processSideTurn adds the size to minus half the work, until 0
            city.siteWork = (byte) -(ShapeDrawer.buildingTypes[city.grid[gx][gy]][2] >> 1);
        } else if (w.style == 43 && index >= 0) {
            // the unit appears when the size taken off each turn has used up its work
            city.productionType = cityItems[index];
            city.productionOrder = 1;
            city.unitWork = Map.unitTypes[city.productionType][4];
        }
        // Every answer except leaving reopens the city screen.
        showCity();
        return true;
    }
}
