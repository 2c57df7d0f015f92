package game;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * This is the main canvas. paint draws either the battle scene or the field map with its minimap,
 * then the overlays, then the on-screen buttons. Most of the state is static and shared.
 */
public final class BattleCanvas extends GameCanvas implements Runnable {
    private long lastFrameTime;
    public static boolean running = false;
    public static BattleCanvas instance;
    public static GameScreen dialog;
    private static boolean paused;
    public static long frameTime;
    public static long animTick;
    public static BattleQueue battleQueue;
    public static Player player;
    public static Vector actionQueue = new Vector();
    public static short tileWidth;
    public static short tileHeight;
    public static short cameraY;
    public static short screenWidth;
    public static short screenHeight;
    public static Hashtable imageCache = new Hashtable();
    private static byte[][] levelData;
    public static short screenState = 0;
    public static short chatMode = 0;
    public static boolean attackPending = false;
    public static boolean bottomMenuOpen = false;
    public static short fontSize = 0;
    private long lastAutoSave;
    public static byte colorIndex;
    /**
     * colorIndex selects the entry here for the bar under the minimap, so colorIndex must stay
     * within 0 to 3.
     */
    private static int[] barColors = {65331, 16776960, 16750848, 16711680};
    public static int battleSpeed = 10;
    private static byte maxEntries = 20;
    private static Image background;
    /**
     * barWidth and barHeight are the top-left corner of the minimap and the origin of every marker
     * on it.
     */
    private static int barWidth = 30;
    private static int barHeight = 30;
    /**
     * blinkColors and the three colorPair arrays are all read with blinkIndex, so the colorPair
     * arrays must be at least as long as blinkColors.
     */
    private static int[] blinkColors = {0, 0xffffff};
    private static int[] colorPairB = {255, 0xff8000};
    private static int[] colorPairC = {255, 0xffff00};
    private static int[] colorPairD = {0xff0000, 65280};
    private static int defaultColor = 0xffff00;
    private static int blinkIndex = 0;
    /**
     * The blink color changes every blinkPeriod paints; a value of 0 would divide by zero in the
     * modulo.
     */
    private static int blinkPeriod = 4;
    private static int blinkCounter = 0;
    private static short[][] tileData;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static String coordPrefix = "";
    private static byte flagA = 0;
    private static Actor[] monsters = null;
    public static Actor[] entities = null;
    private static short[][] collisionMap = null;
    public static boolean dirty2 = false;
    private static String[] shortcutLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "",
            "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", ""};
    private static Image cachedImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    public static Hashtable cache = new Hashtable();
    private static boolean flag = false;
    public static boolean autoBattle;
    public static boolean autoBattleLocked;
    public static byte autoBattleLevel;
    public static Vector entryVector;
    private Image btnMap;
    private Image btnChat;
    private Image btnTeam;
    private Image bagImage;
    private Image btnSkills;
    private Image btnMenu;
    private Image btnBag;
    private Image btnQuest;
    private Image btnFriends;
    private Image btnGuild;
    private Image btnShop;
    private Image btnMail;
    private Image btnSettings;
    private Image btnHelp;
    private Image background2;
    private Image btnLeftExtra;
    private Image btnRightExtra;
    private int chatScrollX = 0;
    public Npc[] heroSlots = null;
    public Player[] players = null;
    public Pet[] effects = new Pet[3];
    public Pet[] controllers = new Pet[3];
    public static int battleIndex;
    private static boolean battleStarted;
    private static byte battleState;
    public static short cursorIndex;
    private static byte menuIndex;
    private static byte subMenuIndex;
    private static byte optionIndex;
    private static byte targetIndex;
    public static boolean allowAutoMove;
    public static boolean petAllowAutoMove;
    private static boolean doubleAction;
    private static byte activeTab;
    private static Cell actingPet;
    private static String[] itemLabels;
    private static String battleMessage;
    private static Object[] dialogOptions;
    public static String hudText;

    public final void paint(Graphics screen) {
        // Any Throwable raised while painting ends the frame here without rethrowing. A failure in
        // the content section therefore also skips the on-screen buttons below; only the inner
        // finally still runs before this catch.
        try {
            // Paint black background before drawing content
            screen.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            screen.setColor(0);
            screen.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            content:
            {
                try {
                    if (BattleCanvas.dialog == null || BattleCanvas.dialog.needsRedraw) {
                        // Until a player exists, only the waiting box is shown; break content
                        // skips the rest of this block, but the finally and the buttons still run.
                        if (BattleCanvas.player == null) {
                            GameScreen.drawMenu(screen, -1, -1, wrapText("\u8bf7\u7a0d\u5019...", 160, GameScreen.font),
                                    null, null, 0);
                            break content;
                        }
                        // A battleIndex of 0 or above shows the battle scene; a negative value
                        // shows the field.
                        if (BattleCanvas.battleIndex >= 0) {
                            // In battle -- battle rendering
                            Graphics g = screen;
                            g.setFont(GameScreen.font);
                            if (BattleCanvas.cachedImage != null) {
                                // After the first battle frame sets battleStarted, this block is
                                // skipped and each frame only copies cachedImage. Tiles, objects
                                // and the image band are therefore drawn once per battle start,
                                // not every frame.
                                if (!BattleCanvas.battleStarted) {
                                    // Pre-render the static battle scene into the cached image once
                                    paintTiles(BattleCanvas.bufferGraphics);
                                    Graphics imageGraphics = BattleCanvas.cachedImage.getGraphics();
                                    buildRenderList();
                                    paintObjects(imageGraphics);
                                    GameScreen.drawImageBand(imageGraphics, -1862270977, 0, 0,
                                            BattleCanvas.bufferWidth, BattleCanvas.bufferHeight);
                                    BattleCanvas.battleStarted = true;
                                }
                                g.drawImage(BattleCanvas.cachedImage, 0, 0, 0);
                            } else {
                                paintView(g);
                            }
                            // The acting unit is drawn last so that it appears on top
                            Cell b = null;
                            if (players != null) {
                                for (int i = 0; i < players.length; i++) {
                                    if (players[i] != null) {
                                        if (players[i] == BattleCanvas.actingPet) {
                                            b = BattleCanvas.actingPet;
                                        } else {
                                            players[i].paint(g, (short) 0, (short) 0);
                                        }
                                    }
                                }
                            }
                            if (heroSlots != null) {
                                for (int i = 0; i < heroSlots.length; i++) {
                                    if (heroSlots[i] != null && heroSlots[i].visible) {
                                        if (heroSlots[i] == BattleCanvas.actingPet) {
                                            b = BattleCanvas.actingPet;
                                        } else {
                                            heroSlots[i].paint(g);
                                        }
                                    }
                                }
                            }
                            if (effects != null) {
                                for (int i = 0; i < effects.length; i++) {
                                    if (effects[i] != null) {
                                        if (effects[i] == BattleCanvas.actingPet) {
                                            b = BattleCanvas.actingPet;
                                        } else {
                                            effects[i].paint(g);
                                        }
                                    }
                                }
                            }
                            if (controllers != null) {
                                for (int i = 0; i < controllers.length; i++) {
                                    if (controllers[i] != null) {
                                        if (controllers[i] == BattleCanvas.actingPet) {
                                            b = BattleCanvas.actingPet;
                                        } else {
                                            controllers[i].paint(g);
                                        }
                                    }
                                }
                            }
                            // A unit matching actingPet is drawn only here, once, after every
                            // other unit, even if it sits in more than one array.
                            if (b != null) {
                                if (b instanceof Player) {
                                    ((Player) b).paint(g, (short) 0, (short) 0);
                                } else if (b instanceof Npc) {
                                    ((Npc) b).paint(g);
                                } else if (b instanceof Pet) {
                                    ((Pet) b).paint(g);
                                }
                            }
                            // HUDs are drawn in a second pass, so no unit body covers another
                            // unit's HUD. Unlike bodies, hero slot HUDs are drawn even when the
                            // slot is not visible.
                            if (players != null) {
                                for (int i = 0; i < players.length; i++) {
                                    if (players[i] != null) {
                                        players[i].paintHud(g);
                                    }
                                }
                            }
                            if (heroSlots != null) {
                                for (int i = 0; i < heroSlots.length; i++) {
                                    if (heroSlots[i] != null) {
                                        heroSlots[i].paintHud(g);
                                    }
                                }
                            }
                            if (effects != null) {
                                for (int i = 0; i < effects.length; i++) {
                                    if (effects[i] != null) {
                                        effects[i].paintHud(g);
                                    }
                                }
                            }
                            if (controllers != null) {
                                for (int i = 0; i < controllers.length; i++) {
                                    if (controllers[i] != null) {
                                        controllers[i].paintHud(g);
                                    }
                                }
                            }
                            if (BattleCanvas.hudText != null && !BattleCanvas.hudText.equals("")) {
                                // The box is 2 px wider than the text on each side and centered;
                                // anchor 17 is HCENTER|TOP, so the string is centered on the same
                                // axis.
                                int boxWidth = GameScreen.font.stringWidth(BattleCanvas.hudText) + 4;
                                int boxHeight = GameScreen.lineHeight;
                                GameScreen.drawBox(g, (BattleCanvas.screenWidth - boxWidth) / 2, 1, boxWidth, boxHeight, false);
                                g.setColor(0);
                                g.drawString(BattleCanvas.hudText, BattleCanvas.screenWidth / 2, 2, 17);
                            }
                            boolean drawCursor = true;
                            boolean cursorAfterBar = false;
                            boolean showOptions = false;
                            boolean showList = false;
                            cursorCheck:
                            {
                                switch (BattleCanvas.battleState) {
                                    case 0:
                                        drawTargetCursor(g, BattleCanvas.cursorIndex);
                                        break cursorCheck;
                                    case 1:
                                    case 15:
                                        break;
                                    case 5:
                                    case 8:
                                        cursorAfterBar = true;
                                        showList = true;
                                        break cursorCheck;
                                    case 9:
                                        cursorAfterBar = true;
                                        showOptions = true;
                                        break cursorCheck;
                                    case 10: {
                                        Cell[] targets = heroSlots;
                                        if (BattleCanvas.activeTab == 4) {
                                            targets = controllers;
                                        }
                                        // When findNextUnit returns -1 for the current tab, the
                                        // cursor falls back to the first hero slot found from
                                        // index 0, and the tab becomes 1.
                                        if ((BattleCanvas.targetIndex = findNextUnit(targets, BattleCanvas.targetIndex, false, (byte) 0)) == -1) {
                                            targets = heroSlots;
                                            BattleCanvas.targetIndex = findNextUnit(heroSlots, 0, false, (byte) 0);
                                            BattleCanvas.activeTab = 1;
                                        }
                                        short targetX = targets[BattleCanvas.targetIndex].x;
                                        int targetTop = targets[BattleCanvas.targetIndex].y - targets[BattleCanvas.targetIndex].getHeight(0);
                                        short offsetX = targets[BattleCanvas.targetIndex].getOffsetX(0);
                                        short targetHeight = targets[BattleCanvas.targetIndex].getHeight(0);
                                        // The marker bobs 0 or 5 px, switching every 5 animation
                                        // ticks: animTick 0 to 4 gives 0, and 5 to 9 gives 5.
                                        GameScreen.drawButton(g, (byte) 4, targetX + offsetX + (int) (BattleCanvas.animTick / 5L % 2L) * 5,
                                                targetTop + (targetHeight - GameScreen.getButtonSet().getWidth(4)) / 2);
                                        break cursorCheck;
                                    }
                                    case 11: {
                                        Cell[] targets = players;
                                        if (BattleCanvas.activeTab == 3) {
                                            targets = effects;
                                        }
                                        // Same fallback as the hero side, to the players array and
                                        // tab 0; doubleAction is passed to both searches.
                                        if ((BattleCanvas.targetIndex = findNextUnit(targets, BattleCanvas.targetIndex, BattleCanvas.doubleAction, (byte) 0)) == -1) {
                                            targets = players;
                                            BattleCanvas.targetIndex = findNextUnit(players, 0, BattleCanvas.doubleAction, (byte) 0);
                                            BattleCanvas.activeTab = 0;
                                        }
                                        short targetX = targets[BattleCanvas.targetIndex].x;
                                        int targetTop = targets[BattleCanvas.targetIndex].y - targets[BattleCanvas.targetIndex].getHeight(0);
                                        short targetHeight = targets[BattleCanvas.targetIndex].getHeight(0);
                                        // This marker sits left of the target, so the 0 or 5 px
                                        // bob moves it further left instead of right.
                                        GameScreen.drawButton(g, (byte) 6,
                                                targetX - GameScreen.getButtonSet().getHeight(6) - (int) (BattleCanvas.animTick / 5L % 2L) * 5,
                                                targetTop + (targetHeight - GameScreen.getButtonSet().getWidth(4)) / 2);
                                        break cursorCheck;
                                    }
                                    case 12:
                                        GameScreen.drawMenu(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 0);
                                        break cursorCheck;
                                    case 13:
                                        GameScreen.drawMenu(g, -1, -1,
                                                wrapText(BattleCanvas.battleMessage, BattleCanvas.screenWidth, GameScreen.font),
                                                null, null, 4);
                                        break cursorCheck;
                                    case 14:
                                    case 16:
                                        // States 14 and 16 must pass this pet check and then the
                                        // player check below; failing either hides the cursor.
                                        if (!BattleCanvas.player.pet.isExhausted() || BattleCanvas.battleIndex > 0 && !BattleCanvas.petAllowAutoMove) {
                                            drawCursor = false;
                                        }
                                        break;
                                    default:
                                        break cursorCheck;
                                }
                                // Only states 1, 14, 15 and 16 reach this check; every other state
                                // leaves the block early. Because && binds tighter than ||, the
                                // cursor is hidden when the player is not exhausted, or when
                                // battleIndex is above 0 and auto-move is off.
                                if (!BattleCanvas.player.isExhausted() || BattleCanvas.battleIndex > 0 && !BattleCanvas.allowAutoMove) {
                                    drawCursor = false;
                                }
                                if (drawCursor) {
                                    drawTargetCursor(g, BattleCanvas.cursorIndex);
                                }
                            }
                            drawStatusBar(g, 32, 3);
                            // States 5, 8 and 9 draw the cursor after the status bar, so it sits
                            // on top of the bar.
                            if (cursorAfterBar) {
                                drawTargetCursor(g, BattleCanvas.cursorIndex);
                            }
                            if (showOptions) {
                                drawList(g, BattleCanvas.dialogOptions, -1, -1,
                                        BattleCanvas.optionIndex, true);
                            }
                            if (showList) {
                                drawMessageLine(g, BattleCanvas.itemLabels, -1, -1,
                                        BattleCanvas.battleState == 5 ? (int) BattleCanvas.menuIndex : (int) BattleCanvas.subMenuIndex, 0);
                            }
                        } else {
                            // In the field (not in battle) -- map rendering
                            paintView(screen);
                            paintObjects(screen);
                            // In screenState 3 the player's body is not drawn.
                            if (BattleCanvas.screenState != 3) {
                                BattleCanvas.player.paintBody(screen);
                            }
                        }
                        // The minimap is shown only in the field, with no dialog, and when
                        // chatMode is not 1.
                        if (BattleCanvas.chatMode != 1 && BattleCanvas.battleIndex < 0 && BattleCanvas.dialog == null) {
                            short chatAlternate = BattleCanvas.chatMode;
                            // Minimap
                            Graphics mapG = screen;
                            mapG.setColor(defaultColor);
                            int mapPlayerX = BattleCanvas.player.getPixelX() + barWidth;
                            int mapPlayerY = BattleCanvas.player.getPixelY() + barHeight;
                            int miniX = BattleCanvas.player.getPixelX();
                            int miniY = BattleCanvas.player.getPixelY();
                            // With tiles wider than tall, minimap x is doubled: pixelX 10 gives
                            // 30+10+10 = 50 instead of 40. Entities, monsters and collision points
                            // apply the same rule so they stay aligned with the player marker.
                            if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                mapPlayerX = mapPlayerX + BattleCanvas.player.getPixelX();
                                miniX += BattleCanvas.player.getPixelX();
                            }
                            // This is a 64x64 window centered on the player and clamped to the
                            // background. With a 100 px wide background and miniX 90, 90+32
                            // exceeds 100, so viewX is 36 and the window shows columns 36 to 99. A
                            // background under 64 px ends with a view of 0.
                            int viewX = miniX - 32;
                            int viewY = miniY - 32;
                            if (miniX + 32 > background.getWidth()) {
                                viewX = background.getWidth() - 64;
                            }
                            if (miniY + 32 > background.getHeight()) {
                                viewY = background.getHeight() - 64;
                            }
                            if (viewX < 0) viewX = 0;
                            if (viewY < 0) viewY = 0;
                            int rectW = background.getWidth() > 64 ? 64 : background.getWidth();
                            int rectH = background.getHeight() > 64 ? 64 : background.getHeight();
                            mapG.drawRect(barWidth - 1, barHeight - 1, rectW + 1, rectH + 1);
                            mapG.setClip(barWidth, barHeight, rectW, rectH);
                            // Drawing the background at barWidth - viewX puts column viewX at the
                            // minimap's left edge; every marker subtracts viewX for the same
                            // reason.
                            mapG.drawImage(background, barWidth - viewX, barHeight - viewY, 20);
                            // blinkCounter advances once per paint, and every blinkPeriod frames
                            // blinkIndex steps through blinkColors. The same index also reads
                            // colorPairB, colorPairC and colorPairD.
                            blinkCounter++;
                            if (blinkCounter % blinkPeriod == 0) {
                                blinkIndex++;
                                if (blinkIndex >= blinkColors.length) {
                                    blinkIndex = 0;
                                }
                            }
                            mapG.setColor(blinkColors[blinkIndex]);
                            // With flagA 0, markers are shifted by mapOffsetX and mapOffsetY; with
                            // 1, they use fixed small offsets; any other value draws no marker.
                            if (flagA == 0) {
                                mapG.fillRect(mapPlayerX - mapOffsetX - viewX,
                                        mapPlayerY - mapOffsetY - viewY, 3, 3);
                            } else if (flagA == 1) {
                                mapG.fillRect(mapPlayerX - viewX - 1,
                                        mapPlayerY - viewY - 2, 3, 3);
                            }
                            // A chatMode above 1 adds entities and the colorMode 0 and 2 monsters;
                            // colorMode 1 and 3 monsters always show and blink.
                            if (chatAlternate > 1) {
                                for (int i = 0; i < entities.length; i++) {
                                    Actor ent = entities[i];
                                    // Inactive entities and entities with 0 hp get no marker.
                                    if (!ent.active || ent.hp == 0) continue;
                                    int entPx = ent.tileX + barWidth;
                                    int entPy = ent.tileY + barHeight;
                                    mapG.setColor(0xff0000);
                                    if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                        entPx += ent.tileX;
                                    }
                                    int entX = entPx - viewX;
                                    int entY = entPy - viewY;
                                    if (flagA == 0) {
                                        mapG.fillRect(entX - mapOffsetX, entY - mapOffsetY, 3, 3);
                                    } else if (flagA == 1) {
                                        mapG.fillRect(entX - 2, entY - 2, 3, 3);
                                    }
                                }
                            }
                            Actor mon = null;
                            for (int i = 0; i < monsters.length; i++) {
                                mon = monsters[i];
                                if (!mon.active) continue;
                                int monPx = mon.pixelX + barWidth;
                                int monPy = mon.pixelY + barHeight;
                                // A colorMode outside 0 to 3 keeps whatever color the previous
                                // marker set.
                                switch (mon.colorMode) {
                                    case 0:
                                        if (chatAlternate > 1) {
                                            mapG.setColor(255);
                                        } else {
                                            continue;
                                        }
                                        break;
                                    case 1:
                                        mapG.setColor(colorPairB[blinkIndex]);
                                        break;
                                    case 2:
                                        if (chatAlternate > 1) {
                                            mapG.setColor(0x808080);
                                        } else {
                                            continue;
                                        }
                                        break;
                                    case 3:
                                        mapG.setColor(colorPairC[blinkIndex]);
                                        break;
                                }
                                if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                    monPx = mon.pixelX + barWidth + mon.pixelX;
                                }
                                int monX = monPx - viewX;
                                int monY = monPy - viewY;
                                if (flagA == 0) {
                                    mapG.fillRect(monX - mapOffsetX, monY - mapOffsetY, 3, 3);
                                } else if (flagA == 1) {
                                    mapG.fillRect(monX - 2, monY - 2, 3, 3);
                                }
                            }
                            // Each collisionMap row holds x at index 0 and y at index 1, and is
                            // drawn with the blinking colorPairD.
                            for (int i = 0; i < collisionMap.length; i++) {
                                int colPx = collisionMap[i][0] + barWidth;
                                int colPy = collisionMap[i][1] + barHeight;
                                if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                    colPx = collisionMap[i][0] + barWidth + collisionMap[i][0];
                                }
                                int colX = colPx - viewX;
                                int colY = colPy - viewY;
                                mapG.setColor(colorPairD[blinkIndex]);
                                if (flagA == 0) {
                                    mapG.fillRect(colX - mapOffsetX, colY - mapOffsetY, 3, 3);
                                } else if (flagA == 1) {
                                    mapG.fillRect(colX - 1, colY - 1, 3, 3);
                                }
                            }
                            // Tile coordinates are the pixel position divided by the tile size:
                            // tileX 100 with tileWidth 16 shows 6.
                            String coordText = coordPrefix + "(" +
                                    (short) (BattleCanvas.player.tileX / BattleCanvas.tileWidth) + " , " +
                                    (short) (BattleCanvas.player.tileY / BattleCanvas.tileHeight) + ")";
                            int textW = GameScreen.font.stringWidth(coordText);
                            // Scroll the coordinate text from right to left, wrapping around
                            if (chatScrollX + textW < barWidth - 10) {
                                chatScrollX = BattleCanvas.screenWidth + 10;
                            } else {
                                chatScrollX -= 2;
                            }
                            mapG.setClip(barWidth, barHeight,
                                    background.getWidth(), background.getHeight());
                            drawText(mapG, coordText, chatScrollX,
                                    1, 20, 13421772);
                            // A 3 px bar sits 1 px below the minimap frame, colored by
                            // barColors[colorIndex].
                            int strW = background.getWidth() > 64 ? 64 : background.getWidth();
                            int baseY = barHeight + (background.getHeight() > 64 ? 64 : background.getHeight()) + 1;
                            mapG.setClip(barWidth - 1, baseY, strW + 1, 3);
                            mapG.setColor(barColors[colorIndex]);
                            mapG.fillRect(barWidth - 1, baseY, strW + 1, 3);
                            mapG.setColor(0);
                            mapG.drawRect(barWidth - 1, baseY, strW, 2);
                            // The clip is widened back to the full screen so later drawing in this
                            // frame is not cut to the minimap.
                            mapG.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    // An open dialog replaces the auto-battle list and the queued message.
                    if (BattleCanvas.dialog != null) {
                        BattleCanvas.dialog.paint(screen);
                    } else {
                        int actionQueueWidth;
                        if (BattleCanvas.autoBattle && BattleCanvas.battleIndex < 0) {
                            // The tab is four CJK characters wide plus 10 px padding: a
                            // cjkCharWidth of 12 gives 58.
                            actionQueueWidth = (GameScreen.cjkCharWidth << 2) + 10;
                            int actionQueueHeight = GameScreen.lineHeight + 10;
                            int actionQueueX = screenWidth - actionQueueWidth;
                            int actionQueueY = screenHeight - actionQueueHeight;
                            int y = 30;
                            Actor actor;
                            for (int i = 0; i < entryVector.size(); i++) {
                                actor = (Actor) entryVector.elementAt(i);
                                // Every actor in entryVector is listed except those sharing the
                                // player's ownerId, one line per actor starting at y 30.
                                if (actor.ownerId != player.ownerId) {
                                    int textColor;
                                    if (actor.kind == 2) {
                                        textColor = 16742263;
                                    } else if (actor.inParty) {
                                        textColor = 7322617;
                                    } else {
                                        textColor = 7399792;
                                    }
                                    drawText(screen, actor.name, 4, y, 20, textColor);
                                    y += GameScreen.fontHeight;
                                }
                            }
                            // The tab is hidden while autoBattleLocked is set; only levels 0 and 1
                            // have a label.
                            if (!autoBattleLocked) {
                                if (autoBattleLevel == 1) {
                                    GameScreen.drawTab(screen, actionQueueX, actionQueueY - 22,
                                            actionQueueWidth, actionQueueHeight, "\u72ec\u7acb\u884c\u52a8", true);
                                } else if (autoBattleLevel == 0) {
                                    GameScreen.drawTab(screen, actionQueueX, actionQueueY - 22,
                                            actionQueueWidth, actionQueueHeight, "\u8ddf\u968f\u961f\u957f", true);
                                }
                            }
                        }
                        // Only the head of actionQueue is shown, and only outside battle. The clip
                        // is reset in case earlier drawing narrowed it.
                        if (BattleCanvas.actionQueue.size() > 0 && BattleCanvas.battleIndex < 0) {
                            Message msg = (Message) BattleCanvas.actionQueue.elementAt(0);
                            screen.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
                            paintMessage(screen, msg);
                        }
                    }
                } finally {
                    // This finally runs when a null player leaves the content block through break,
                    // and also when the content throws. So the scroll and the icons are drawn
                    // before the outer catch drops the rest of the frame.
                    if (BattleCanvas.flag) {
                        drawScroll(screen);
                    }
                    drawIcons(screen);
                }
            }
            // On-screen buttons
            screen.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            screen.drawImage(background2, 0, 0, 20);
            // x0, one eighth of the screen width, is the column step for the button rows; y0 lies
            // 12 px above the bottom edge.
            int x0 = screenWidth / 8;
            int y0 = screenHeight - 12;
            if (attackPending) {
                if (dialog == null) {
                    if (battleIndex < 0) {
                        // In the field, ten buttons sit 24 px apart around the screen center, from
                        // -108 to +108.
                        x0 = screenWidth / 2;
                        screen.drawImage(btnChat, x0 - 108, y0, 3);
                        screen.drawImage(btnMenu, x0 - 84, y0, 3);
                        screen.drawImage(bagImage, x0 - 60, y0, 3);
                        screen.drawImage(btnBag, x0 - 36, y0, 3);
                        screen.drawImage(btnMail, x0 - 12, y0, 3);
                        screen.drawImage(btnSkills, x0 + 12, y0, 3);
                        screen.drawImage(btnTeam, x0 + 36, y0, 3);
                        screen.drawImage(btnSettings, x0 + 60, y0, 3);
                        screen.drawImage(btnHelp, x0 + 84, y0, 3);
                        screen.drawImage(btnMap, x0 + 108, y0, 3);
                    } else {
                        // In battle, the row rises by 30 px and the team button moves to the
                        // top-right corner.
                        y0 -= 30;
                        screen.drawImage(btnTeam, screenWidth - 20, 20, 3);
                        screen.drawImage(btnChat, x0, y0, 3);
                        screen.drawImage(btnQuest, x0 << 1, y0, 3);
                        screen.drawImage(btnFriends, 3 * x0, y0, 3);
                        screen.drawImage(btnSkills, x0 << 2, y0, 3);
                        screen.drawImage(btnGuild, screenWidth - 3 * x0, y0, 3);
                        screen.drawImage(btnShop, screenWidth - (x0 << 1), y0, 3);
                        screen.drawImage(btnMap, screenWidth - x0, y0, 3);
                    }
                } else if (dialog.screenType == 1 && dialog.menuState == 11 || dialog.menuState == 110
                        || dialog.screenType == 3 || dialog.screenType == 8
                        || dialog.screenType == 7 || dialog.screenType == 6
                        || dialog.screenType == 4 || dialog.screenType == 11) {
                    // In the condition above, && binds tighter than ||. screenType 1 is required
                    // only together with menuState 11; menuState 110 and screen types 3, 4, 6, 7,
                    // 8 and 11 match on their own.
                    screen.drawImage(btnChat, x0, y0, 3);
                    screen.drawImage(btnQuest, x0 << 1, y0, 3);
                    screen.drawImage(btnFriends, 3 * x0, y0, 3);
                    screen.drawImage(btnSkills, x0 << 2, y0, 3);
                    screen.drawImage(btnGuild, screenWidth - 3 * x0, y0, 3);
                    screen.drawImage(btnShop, screenWidth - (x0 << 1), y0, 3);
                    screen.drawImage(btnMap, screenWidth - x0, y0, 3);
                } else if (dialog.screenType == 1 && dialog.menuState == 2
                        || dialog.menuState == 12 || dialog.menuState == 4 || dialog.menuState == 8 || dialog.menuState == 18
                        || dialog.menuState == 111 || dialog.menuState == 7 || dialog.menuState == 9 || dialog.menuState == 10
                        || dialog.menuState == 20 || dialog.menuState == 19 || dialog.menuState == 15 || dialog.menuState == 22
                        || dialog.menuState == 17 || dialog.menuState == 24 || dialog.menuState == 25 || dialog.menuState == 0) {
                    // In the condition above, only menuState 2 is tied to screenType 1; every
                    // other listed menuState matches on any screen type. This branch shows only
                    // the chat and map buttons.
                    attackPending = true;
                    screen.drawImage(btnChat, x0, y0, 3);
                    screen.drawImage(btnMap, screenWidth - x0, y0, 3);
                }
            }
            if (bottomMenuOpen) {
                // These buttons use x0 and y0 as the branch above left them, so their position
                // differs between field, battle and dialog screens.
                screen.drawImage(btnLeftExtra, x0 << 1, y0 - 24, 3);
                screen.drawImage(btnRightExtra, screenWidth - (x0 << 1), y0 - 24, 3);
            }
            return;
        } catch (Throwable ex) {
            return;
        }
    }

}
