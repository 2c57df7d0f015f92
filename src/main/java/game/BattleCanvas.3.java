package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import pip.net.PacketWriter;

/**
 * Game canvas whose run loop drives both field and battle updates on its own thread, for as long
 * as iTimesMIDlet.instance.running is set. Most state is static and shared with the other screens.
 */
public final class BattleCanvas extends GameCanvas implements Runnable {
    private long lastFrameTime;
    public static boolean started = false;
    public static BattleCanvas instance;
    public static Display display;
    public static GameScreen dialog;
    private static boolean redraw;
    /**
     * Duration in ms of the last completed frame, excluding the pacing sleep.
     */
    public static long frameTime;
    private static short battleStep;
    public static long animTick;
    public static BattleQueue battleQueue;
    public static Player player;
    public static int selectedIndex = -1;
    public static boolean inputDone = false;
    private static short viewTop;
    public static short cameraX;
    public static short cameraY;
    private static short viewHeight;
    public static boolean touchEnabled;
    private static byte[][] tileData;
    private static byte[][] frameData;
    public static short scrollX = 0;
    public static short scrollY = 0;
    public static boolean attackPending = false;
    public static boolean menuVisible = false;
    public static short menuX = 0;
    public static short menuY = 0;
    private long lastSyncTime;
    public static byte screenMode;
    public static int fontHeight = 10;
    private static byte lineSpacing = 20;
    private static Image backgroundImage;
    private static int scrollStep = 30;
    private static int[] shadowColors = {0, 16777215};
    private static int[] highlightColors = {255, 16752640};
    private static int[] selectColors = {255, 16776960};
    private static int[] statusColors = {16711680, 65280};
    private static int lastKeyCode = Integer.MIN_VALUE;
    private static short[][] layout;
    public static short activeTaskId = -1;
    public static short focusIndex = -1;
    public static byte mapVersion = -1;
    private static Actor[] monsters = null;
    public static Actor[] entities = null;
    /**
     * Keys are Integer entity ids and values are Integer respawn delays in ms.
     */
    public static Hashtable respawnTimers = new Hashtable();
    private static int hoverIndex = -1;
    private static int tickCounter = 0;
    /**
     * True on one frame in six.
     */
    public static boolean slowTick = false;
    public static boolean chatInputPending = false;
    public static String pendingText = null;
    private static String[] menuLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "",
            "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", ""};
    private static int[][] buttonRects = null;
    private static int menuScroll = 0;
    private static int[] levelExp = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
            1035711, 2330349};
    private static boolean bufferEnabled = true;
    private static Image cachedImage;
    private static Graphics bufferGraphics;
    private static int regionX;
    private static int regionY;
    private static int regionWidth;
    private static int regionHeight;
    private static int anchorX;
    private static int anchorY;
    public static short pointerState;
    public static short pointerX;
    public static short pointerY;
    public static Image iconImage;
    public static SpriteData spriteData;
    public static Hashtable effectsById = new Hashtable();
    public static Image snapshot = null;
    /**
     * Per icon: 0 is off, and 1 and 2 are the two blink phases.
     */
    private static byte[] iconState = new byte[3];
    private static long[] iconTimeLeft = new long[3];
    private static long[] iconBlinkMark = new long[3];
    private static boolean forceRedraw = false;
    private static long keysDown;
    private static long previousKeys;
    public static boolean autoBattle;
    public static boolean autoBattleLocked;
    public static byte autoBattleLevel;
    public static Vector fieldActors;
    public Npc[] enemies = null;
    public Player[] allies = null;
    public Pet[] allyPets = new Pet[3];
    public Pet[] enemyPets = new Pet[3];
    private static short centerX;
    private static short centerY;
    private static short playerMenuMaxRadius;
    private static short petMenuMaxRadius;
    private static short playerMenuStep;
    private static short petMenuStep;
    private static String[] commandLabels;
    private static byte[] commandIds;
    private static byte[][] commandGroups;
    /**
     * Below 0 is field mode, 0 a locally resolved battle, and above 0 a battle whose rounds are
     * sent.
     */
    public static int battleIndex;
    public static boolean pvpBattle;
    /**
     * Battle turn state, from 0 to 16.
     */
    private static byte battleState;
    private static byte previousState;
    /**
     * Current radius of the command ring, grown by states 15 and 16 and used for the pointer hit
     * boxes.
     */
    public static short menuRadius;
    private static byte playerCommand;
    private static byte petCommand;
    private static byte selectedCommand;
    private static byte skillCursor;
    private static byte subSkillCursor;
    private static byte itemCursor;
    /**
     * Negative values are command codes from -1 to -5, and positive values are skill ids.
     */
    private static int playerAction;
    private static int petAction;
    private static byte playerSkillCursor;
    private static byte petSkillCursor;
    private static byte targetCursor;
    public static short round;
    private static PacketWriter pendingPacket;
    private static boolean commandFound;
    public static boolean playerCanCommand;
    public static boolean petCanCommand;
    private static byte targetMode;
    private static boolean allowSelf;
    /**
     * 1 is enemies, 4 enemy pets, 0 allies and 3 ally pets.
     */
    private static byte targetGroup;
    private static byte actionIndex;
    private static int enemyIndex;
    private static int battleSide;
    private static Cell actingUnit;
    private static int battleResult;
    private static int enemyId;
    private static short[] skillIds;
    private static String battleMessage;
    private static Object[] usableItems;
    public static String actionCaption;
    private static boolean singleEnemy;
    /**
     * Each entry is an int[] step played by states 6 and 7.
     */
    private Vector actionQueue = new Vector();

    public final void run() {
        while (iTimesMIDlet.instance.running) {
            try {
                previousKeys = keysDown;
                // Keeps only the odd-numbered bits of keysDown (mask 0xAAAA...AAAA) and clears
                // every even bit, so whatever the even bits record lasts exactly one frame.
                // previousKeys is copied before the mask, so it still holds the full value from
                // the last frame.
                keysDown &= 0xaaaaaaaaaaaaaaaaL;
                long frameStart = System.currentTimeMillis();
                redraw = true;
                BattleQueue.pendingSave = false;
                // Code inside this block can leave early through break frame. The finally below
                // still runs finishKeys, updateSound and flushNetwork, and the save and repaint
                // steps after the block still run.
                frame: {
                    try {
                        if (GameScreen.activeScene != null) {
                            GameScreen.activeScene.refresh();
                        }
                        hoverIndex = -1;
                        sortCacheEntries();
                        // Drains the queue completely, removing each packet before it is handled.
                        // Ai.process sees every packet before GameScreen.handlePacket does.
                        while (GameScreen.messages.size() > 0) {
                            PacketWriter packet = (PacketWriter) GameScreen.messages.elementAt(0);
                            GameScreen.messages.removeElementAt(0);
                            Ai.process(packet);
                            GameScreen.handlePacket(packet);
                        }

                        // Status icons count down and blink every 500 ms until they expire.
                        for (int i = 0; i < iconState.length; i++) {
                            if (iconState[i] != 0) {
                                // frameTime is the duration of the previous frame. Clamping it to
                                // at least 75 ms matches the frame pacing: a 40 ms frame still
                                // removes 75 ms, while a 120 ms frame removes 120 ms.
                                iconTimeLeft[i] -= frameTime > 75L ? frameTime : 75L;
                                if (iconTimeLeft[i] <= 0L) {
                                    disableIcon((byte) i);
                                } else if (iconBlinkMark[i] - iconTimeLeft[i] >= 500L) {
                                    if (iconState[i] == 1) {
                                        iconState[i] = 2;
                                    } else {
                                        iconState[i] = 1;
                                    }
                                    iconBlinkMark[i] = iconTimeLeft[i];
                                }
                            }
                        }
                        // slowTick is true for exactly one frame in six. tickCounter counts 1 to
                        // 6, resets to 0 on the sixth, and the next frame clears the flag. At 75
                        // ms per frame that is about every 450 ms, and monster animation restarts
                        // on the same frame.
                        if (tickCounter == 0) {
                            slowTick = false;
                        }
                        if (++tickCounter > 5) {
                            tickCounter = 0;
                            slowTick = true;
                            if (monsters != null) {
                                for (int i = 0; i < monsters.length; i++) {
                                    Actor monster = monsters[i];
                                    monster.animFrame = 0;
                                    monster.animTick = 0;
                                }
                            }
                        }
                        // enableIcon is called only while the icon is off, so a matching state
                        // does not restart its countdown on every frame.
                        if (player != null && player.stateCode != 0 && player.getState() == player.stateCode) {
                            if (iconState[2] == 0) {
                                enableIcon((byte) 2);
                            }
                        } else {
                            disableIcon((byte) 2);
                        }

                        // runActionQueueHead may close the dialog, so dialog is checked again
                        // before update. Redraw then follows GameScreen.needsRedraw instead of
                        // being forced.
                        if (dialog != null) {
                            runActionQueueHead(true);
                            if (dialog != null) {
                                dialog.update();
                            }
                            redraw = GameScreen.needsRedraw;
                        } else if (!chatInputPending) {
                            // battleIndex below 0 means field mode, 0 a battle resolved locally,
                            // and above 0 a battle whose round is sent with sendValues.
                            if (battleIndex >= 0) {
                                // A battle state packet received earlier is applied once, before
                                // any unit updates this frame.
                                if (pendingPacket != null) {
                                    readState(pendingPacket, true);
                                    pendingPacket = null;
                                }
                                player.refresh();
                                // Counts undefeated enemies and enemy pets. When exactly one is
                                // left, the highlight is not cleared below, so the single target
                                // stays marked.
                                int living = 0;
                                if (enemies != null) {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i] != null && !enemies[i].isDefeated()) {
                                            living++;
                                        }
                                    }
                                }
                                if (enemyPets != null) {
                                    for (int i = 0; i < enemyPets.length; i++) {
                                        if (enemyPets[i] != null && !enemyPets[i].isDefeated()) {
                                            living++;
                                        }
                                    }
                                }
                                singleEnemy = false;
                                if (living == 1) {
                                    singleEnemy = true;
                                }
                                if (allies != null) {
                                    for (int i = 0; i < allies.length; i++) {
                                        if (allies[i] != null) {
                                            ((Cell) allies[i]).slot = i;
                                            allies[i].update(frameTime, this);
                                            allies[i].highlighted = false;
                                        }
                                    }
                                }
                                if (enemies != null) {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i] != null) {
                                            ((Cell) enemies[i]).slot = i;
                                            Cell enemy = enemies[i];
                                            enemy.frameIndex++;
                                            if (enemy.frameIndex == enemy.frames.length) {
                                                enemy.frameIndex = 0;
                                            }
                                            enemy.setFrame(enemy.frameIndex);
                                            // Past the middle of the offset sequence the sprite also slides 3 px per frame.
                                            if (enemy.frameValues != null && enemy.frameStep != -1) {
                                                enemy.frameValue = enemy.frameValues[enemy.frameStep];
                                                if (enemy.frameStep < enemy.frameValues.length - 1) {
                                                    enemy.frameStep++;
                                                    if (enemy.frameStep > enemy.frameValues.length / 2) {
                                                        if (enemy.moveDir == 2) {
                                                            enemy.posX -= 3;
                                                        } else {
                                                            enemy.posX += 3;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!singleEnemy) {
                                                enemies[i].highlighted = false;
                                            }
                                        }
                                    }
                                }
                                if (allyPets != null) {
                                    for (int i = 0; i < allyPets.length; i++) {
                                        if (allyPets[i] != null) {
                                            ((Cell) allyPets[i]).slot = i;
                                            allyPets[i].tick();
                                            allyPets[i].highlighted = false;
                                        }
                                    }
                                }
                                if (enemyPets != null) {
                                    for (int i = 0; i < enemyPets.length; i++) {
                                        if (enemyPets[i] != null) {
                                            ((Cell) enemyPets[i]).slot = i;
                                            enemyPets[i].tick();
                                            if (!singleEnemy) {
                                                enemyPets[i].highlighted = false;
                                            }
                                        }
                                    }
                                }

                                // Battle turn state machine.
                                switch (battleState) {
                                    // State 0 is command selection. If the remembered command is
                                    // disabled, the first enabled command in group order is
                                    // chosen. If none is enabled, commandFound stays false and no
                                    // key or pointer input is read this frame.
                                    case 0: {
                                        String command = null;
                                        commandFound = false;
                                        if (isDisabled(selectedCommand) && commandGroups != null) {
                                            search:
                                            for (int group = 0; group < commandGroups.length; group++) {
                                                for (int slot = 0; slot < commandGroups[group].length; slot++) {
                                                    if (!isDisabled(commandGroups[group][slot])) {
                                                        selectedCommand = commandGroups[group][slot];
                                                        commandFound = true;
                                                        break search;
                                                    }
                                                }
                                            }
                                        } else {
                                            commandFound = true;
                                        }
                                        if (commandFound) {
                                            for (int i = 0; i < commandLabels.length; i++) {
                                                // Number keys 11+i pick commandLabels[i] directly.
                                                // Index 0 is null in every layout, so key 11 never
                                                // picks a command and stays free for the chat form
                                                // below.
                                                if (commandLabels[i] != null && wasPressed(11 + i, true)
                                                        && !isDisabled(commandIds[i])) {
                                                    selectedCommand = commandIds[i];
                                                    command = commandLabels[i];
                                                }
                                            }
                                            // Key 4 confirms the current selection. This relies on
                                            // selectedCommand being one of the entries of
                                            // commandIds.
                                            if (wasPressed(4, true)) {
                                                int index = -1;
                                                for (int i = 0; i < commandIds.length; i++) {
                                                    if (commandIds[i] == selectedCommand) {
                                                        index = i;
                                                        break;
                                                    }
                                                }
                                                command = commandLabels[index];
                                            } else if (wasPressed(0, true)) {
                                                // Keys 0 and 1 step to the previous or next group,
                                                // with wraparound, and select the first enabled slot
                                                // there. Setting group back to start is what ends
                                                // the outer loop after a hit. With no enabled slot
                                                // elsewhere the walk stops once it is back at the
                                                // start group, and the selection stays unchanged.
                                                if (commandGroups.length > 1) {
                                                    int start = findSelectedCell()[0];
                                                    int group = start;
                                                    while (true) {
                                                        if (--group < 0) {
                                                            group = commandGroups.length - 1;
                                                        }
                                                        for (int slot = 0; slot < commandGroups[group].length; slot++) {
                                                            if (!isDisabled(commandGroups[group][slot])) {
                                                                selectedCommand = commandGroups[group][slot];
                                                                group = start;
                                                                break;
                                                            }
                                                        }
                                                        if (group == start) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (wasPressed(1, true)) {
                                                if (commandGroups.length > 1) {
                                                    int start = findSelectedCell()[0];
                                                    int group = start;
                                                    while (true) {
                                                        group++;
                                                        if (group >= commandGroups.length) {
                                                            group = 0;
                                                        }
                                                        for (int slot = 0; slot < commandGroups[group].length; slot++) {
                                                            if (!isDisabled(commandGroups[group][slot])) {
                                                                selectedCommand = commandGroups[group][slot];
                                                                group = start;
                                                                break;
                                                            }
                                                        }
                                                        if (group == start) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (wasPressed(2, true)) {
                                                // Keys 2 and 3 move one slot within the group. Past
                                                // either end they spill into the last slot of the
                                                // previous group or the first slot of the next one,
                                                // with wraparound. The walk stops on the first
                                                // enabled slot, or when it comes back to the start
                                                // group.
                                                int[] position = findSelectedCell();
                                                int group = position[0];
                                                int slot = position[1] - 1;
                                                int start = group;
                                                while (true) {
                                                    boolean found = false;
                                                    for (; slot >= 0; slot--) {
                                                        if (!isDisabled(commandGroups[group][slot])) {
                                                            selectedCommand = commandGroups[group][slot];
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (found) {
                                                        break;
                                                    }
                                                    if (--group < 0) {
                                                        group = commandGroups.length - 1;
                                                    }
                                                    slot = commandGroups[group].length - 1;
                                                    if (group == start) {
                                                        break;
                                                    }
                                                }
                                            } else if (wasPressed(3, true)) {
                                                int[] position = findSelectedCell();
                                                int group = position[0];
                                                int slot = position[1] + 1;
                                                int start = group;
                                                while (true) {
                                                    boolean found = false;
                                                    for (; slot < commandGroups[group].length; slot++) {
                                                        if (!isDisabled(commandGroups[group][slot])) {
                                                            selectedCommand = commandGroups[group][slot];
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (found) {
                                                        break;
                                                    }
                                                    group++;
                                                    if (group >= commandGroups.length) {
                                                        group = 0;
                                                    }
                                                    slot = 0;
                                                    if (group == start) {
                                                        break;
                                                    }
                                                }
                                            }

                                            // A pointer position of (0, 0) means no pending tap.
                                            // Only pointerState 1 is acted on, and the position is
                                            // zeroed afterwards so each tap is handled once.
                                            if (pointerX != 0 || pointerY != 0) {
                                                switch (pointerState) {
                                                    case 1: {
                                                        int[] buttonX;
                                                        int[] buttonY;
                                                        int[] buttonIds;
                                                        // Buttons sit on a ring of radius menuRadius. The
                                                        // player layout has four diagonal corners plus the
                                                        // centre, and the pet layout has left, right and
                                                        // centre. Each hit box is 30 px square with
                                                        // exclusive edges. For example, with centerX 100 and
                                                        // menuRadius 40, button 0 is hit for 60 < x < 100
                                                        // only when 45 < x < 75.
                                                        if (battleSide == 0) {
                                                            buttonX = new int[5];
                                                            buttonY = new int[5];
                                                            buttonIds = new int[5];
                                                            buttonX[0] = centerX - menuRadius;
                                                            buttonY[0] = centerY - menuRadius;
                                                            buttonIds[0] = 1;
                                                            buttonX[1] = centerX + menuRadius;
                                                            buttonY[1] = centerY - menuRadius;
                                                            buttonIds[1] = 3;
                                                            buttonX[2] = centerX - menuRadius;
                                                            buttonY[2] = centerY + menuRadius;
                                                            buttonIds[2] = 2;
                                                            buttonX[3] = centerX + menuRadius;
                                                            buttonY[3] = centerY + menuRadius;
                                                            buttonIds[3] = 4;
                                                            buttonX[4] = centerX;
                                                            buttonY[4] = centerY;
                                                            buttonIds[4] = 0;
                                                        } else {
                                                            buttonX = new int[3];
                                                            buttonY = new int[3];
                                                            buttonIds = new int[3];
                                                            buttonX[0] = centerX - menuRadius;
                                                            buttonY[0] = centerY;
                                                            buttonIds[0] = 1;
                                                            buttonX[1] = centerX + menuRadius;
                                                            buttonY[1] = centerY;
                                                            buttonIds[1] = 10;
                                                            buttonX[2] = centerX;
                                                            buttonY[2] = centerY;
                                                            buttonIds[2] = 0;
                                                        }
                                                        for (int i = 0; i < buttonIds.length; i++) {
                                                            if (pointerX > buttonX[i] - 15 && pointerX < buttonX[i] + 15
                                                                    && pointerY > buttonY[i] - 15
                                                                    && pointerY < buttonY[i] + 15) {
                                                                // The string picked here must exactly match the
                                                                // strings tested in the dispatch below, because
                                                                // commands are dispatched by label text and not by
                                                                // id.
                                                                if (battleSide == 0) {
                                                                    switch (i) {
                                                                        case 0:
                                                                            command = "\u6280\u80fd";
                                                                            break;
                                                                        case 1:
                                                                            command = "\u9053\u5177";
                                                                            break;
                                                                        case 2:
                                                                            command = "\u6355\u6349";
                                                                            break;
                                                                        case 3:
                                                                            command = "\u9003\u8dd1";
                                                                            break;
                                                                        case 4:
                                                                            command = "\u653b\u51fb";
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                } else {
                                                                    switch (i) {
                                                                        case 0:
                                                                            command = "\u6280\u80fd";
                                                                            break;
                                                                        case 1:
                                                                            command = "\u9632\u5fa1";
                                                                            break;
                                                                        case 2:
                                                                            command = "\u653b\u51fb";
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                pointerX = 0;
                                                pointerY = 0;
                                            }

                                            // The choice is kept in playerCommand or petCommand,
                                            // so the next round opens with the same command
                                            // selected (states 6 and 3 copy it back into
                                            // selectedCommand).
                                            if (command != null) {
                                                if (battleSide == 0) {
                                                    playerCommand = selectedCommand;
                                                } else {
                                                    petCommand = selectedCommand;
                                                }
                                                // The command with id 0 sets action -1 and continues
                                                // without opening a list.
                                                if (command.equals("\u653b\u51fb")) {
                                                    if (battleSide == 0) {
                                                        playerAction = -1;
                                                    } else {
                                                        petAction = -1;
                                                    }
                                                    advanceStage();
                                                    break;
                                                }
                                                // The command with id 1 opens the skill list (state
                                                // 5). The player side fills it with buildSkillLabels
                                                // and the pet side with buildDetailLabels. An empty
                                                // list shows a message through state 13 instead.
                                                if (command.equals("\u6280\u80fd")) {
                                                    battleState = 5;
                                                    if (battleSide == 0) {
                                                        buildSkillLabels();
                                                    } else {
                                                        buildDetailLabels();
                                                    }
                                                    clearKeys();
                                                    if (skillIds.length == 0) {
                                                        battleMessage = "\u65e0\u53ef\u7528\u6280\u80fd";
                                                        battleState = 13;
                                                    }
                                                    break;
                                                }
                                                // The command with id 3 collects the player's items
                                                // that are usable and of kind 0, for state 9. If
                                                // nothing qualifies, a message is shown through
                                                // state 13.
                                                if (command.equals("\u9053\u5177")) {
                                                    itemCursor = 0;
                                                    playerAction = -2;
                                                    battleState = 9;
                                                    Vector items = new Vector();
                                                    for (int i = 0; i < player.items.size(); i++) {
                                                        Item item = (Item) player.items.elementAt(i);
                                                        if (item.usable && item.kind == 0) {
                                                            items.addElement(item);
                                                        }
                                                    }
                                                    usableItems = new Object[items.size()];
                                                    items.copyInto(usableItems);
                                                    if (itemCursor >= usableItems.length) {
                                                        itemCursor = 0;
                                                    }
                                                    clearKeys();
                                                    if (usableItems.length == 0) {
                                                        battleMessage = "\u65e0\u53ef\u7528\u7269\u54c1";
                                                        battleState = 13;
                                                    }
                                                    break;
                                                }
                                                // The command with id 2 sets action -5. It is
                                                // refused with a message when player.pets already
                                                // holds maxPets entries.
                                                if (command.equals("\u6355\u6349")) {
                                                    playerAction = -5;
                                                    if (player.pets.size() == player.maxPets) {
                                                        battleMessage = "\u5ba0\u7269\u680f\u5df2\u6ee1";
                                                        battleState = 13;
                                                        break;
                                                    }
                                                    advanceStage();
                                                    break;
                                                }
                                                if (command.equals("\u9003\u8dd1")) {
                                                    playerAction = -3;
                                                    advanceStage();
                                                    break;
                                                }
                                                // The pet's command with id 10 skips targeting and
                                                // commits action -4 directly through state 3.
                                                if (command.equals("\u9632\u5fa1")) {
                                                    petAction = -4;
                                                    battleState = 3;
                                                    targetMode = 0;
                                                    break;
                                                }
                                                // This label replaces the id 2 command in the layout
                                                // built by state 1 when the player is under level 11
                                                // or the battle is PvP. It only shows a message.
                                                if (command.equals("\u7981\u7528")) {
                                                    battleMessage = "\u5f53\u524d\u6218\u6597\u7981\u6b62\u4f7f\u7528";
                                                    battleState = 13;
                                                }
                                                break;
                                            }
                                            // Key 11 opens the chat form with false and key 21
                                            // opens it with true. While chatInputPending is set,
                                            // the whole battle and field update is skipped (see
                                            // the else-if above), until it is cleared outside this
                                            // method.
                                            if (wasPressed(11, true)) {
                                                if (!chatInputPending) {
                                                    GameScreen chat = new GameScreen((byte) 3);
                                                    chat.openChatForm(false);
                                                    chatInputPending = true;
                                                }
                                                break;
                                            }
                                            if (wasPressed(21, true) && !chatInputPending) {
                                                GameScreen chat = new GameScreen((byte) 3);
                                                chat.openChatForm(true);
                                                chatInputPending = true;
                                            }
                                        }
                                        break;
                                    }
                                    // State 1 builds the player's command layout. Labels and ids
                                    // sit at odd indexes only, so number keys 12, 14, 16, 18 and
                                    // 20 reach them. The ids form three groups: {1, 3}, {0} and
                                    // {2, 4}. If the player cannot act, or may not command in a
                                    // remote battle, the action becomes -4 and is committed at
                                    // once.
                                    case 1:
                                        actionCaption = null;
                                        if (player.canAct() && (battleIndex <= 0 || playerCanCommand)) {
                                            if (player.level >= 11 && !pvpBattle) {
                                                commandLabels = new String[]{null, "\u6280\u80fd", null, "\u9053\u5177",
                                                        null, "\u653b\u51fb", null, "\u6355\u6349", null,
                                                        "\u9003\u8dd1"};
                                            } else {
                                                commandLabels = new String[]{null, "\u6280\u80fd", null, "\u9053\u5177",
                                                        null, "\u653b\u51fb", null, "\u7981\u7528", null,
                                                        "\u9003\u8dd1"};
                                            }
                                            commandIds = new byte[]{-1, 1, -1, 3, -1, 0, -1, 2, -1, 4};
                                            commandGroups = new byte[][]{{1, 3}, {0}, {2, 4}};
                                            battleState = 15;
                                            break;
                                        }
                                        battleState = 3;
                                        targetMode = 0;
                                        playerAction = -4;
                                        break;
                                    // State 2 checks the chosen action with
                                    // Resources.computeOutcome. If outcome[0] is 1, the action is
                                    // replaced by -4 and committed. If outcome[2] is positive, a
                                    // message is shown instead. Otherwise outcome[3] chooses the
                                    // targeting state. Any value not listed leaves battleState at
                                    // 2, so the check repeats next frame.
                                    case 2: {
                                        int action = playerAction;
                                        Cell actor;
                                        if (battleSide == 0) {
                                            actor = player;
                                        } else {
                                            actor = player.activePet;
                                            action = petAction;
                                        }
                                        int[] outcome = Resources.computeOutcome(actor, action);
                                        if (outcome[0] == 1) {
                                            battleState = 3;
                                            targetMode = 0;
                                            actor.setAction(-4);
                                            break;
                                        }
                                        if (outcome[2] > 0) {
                                            battleMessage = "\u9b54\u6cd5\u4e0d\u8db3\uff01";
                                            battleState = 13;
                                            break;
                                        }
                                        switch (outcome[3]) {
                                            case 0:
                                                battleState = 10;
                                                targetMode = 2;
                                                attackPending = false;
                                                break;
                                            case 1:
                                                battleState = 11;
                                                targetMode = 1;
                                                break;
                                            case 2:
                                                battleState = 11;
                                                targetMode = 1;
                                                // outcome[3] of 2 lets the acting unit target
                                                // itself. allowSelf is reset only in state 6, so it
                                                // stays on until the round ends.
                                                allowSelf = true;
                                                break;
                                            case 3:
                                                battleState = 3;
                                                targetMode = 1;
                                                player.activePet.applyAction(player, ((Cell) player).slot, targetMode);
                                                break;
                                            case 9:
                                                battleState = 3;
                                                targetMode = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // State 3 commits the chosen action. For a skill (action > 0),
                                    // the skill's cooldown is written into the slot chosen by
                                    // skillCursor. If the pet is alive, selection then moves to
                                    // the pet side and restores the pet's last command and skill
                                    // cursor. Otherwise the round is submitted in state 4.
                                    case 3:
                                        if (battleSide == 0) {
                                            player.setAction(playerAction);
                                            if (playerAction > 0) {
                                                Resources skill = Resources.get(playerAction);
                                                player.skillSlots[skillCursor][2] = (short) skill.cooldown;
                                            }
                                            if (player.activePet != null && player.activePet.isAlive()) {
                                                battleState = 14;
                                                battleSide = 1;
                                                selectedCommand = petCommand;
                                                skillCursor = petSkillCursor;
                                                menuRadius = 0;
                                                break;
                                            }
                                            battleState = 4;
                                            break;
                                        }
                                        player.activePet.setAction(petAction);
                                        battleState = 4;
                                        break;
                                    // State 4 submits the round. In the local battle (battleIndex
                                    // 0) resolveRound decides whether battleResult is 1 or 0, and
                                    // playback starts in state 6. Any other battle sends packet 66
                                    // for PvP or 51 otherwise, then waits in state 12.
                                    case 4: {
                                        if (battleIndex == 0) {
                                            if (resolveRound(allies, enemies, allyPets, enemyPets, round)) {
                                                battleResult = 1;
                                            } else {
                                                battleResult = 0;
                                            }
                                            battleState = 6;
                                            break;
                                        }
                                        byte playerTarget = 0;
                                        int playerActionId = player.actionId;
                                        byte petTarget = 0;
                                        int petActionId = player.activePet == null ? 0 : player.activePet.actionId;
                                        // Encodes the target as one signed byte: 0 for no target,
                                        // +(index+1) for side 1 and -(index+1) for side 2. A
                                        // formation of kind 3 on side 1, or kind 4 on side 2, adds
                                        // 10 more. For example, index 2 on side 1 with kind 3
                                        // gives 13, and index 2 on side 2 with another kind gives
                                        // -3. The index must stay at or below 116 to fit in a
                                        // byte.
                                        if (player.targetSide == 1) {
                                            if (player.formation.kind == 3) {
                                                playerTarget = (byte) (player.targetIndex + 11);
                                            } else {
                                                playerTarget = (byte) (player.targetIndex + 1);
                                            }
                                        } else if (player.targetSide == 2) {
                                            if (player.formation.kind == 4) {
                                                playerTarget = (byte) -(player.targetIndex + 11);
                                            } else {
                                                playerTarget = (byte) -(player.targetIndex + 1);
                                            }
                                        }
                                        if (player.activePet != null && player.activePet.isAlive()) {
                                            // The pet's target uses the same encoding as the
                                            // player's. petTarget stays 0 when there is no living
                                            // pet.
                                            if (player.activePet.targetSide == 1) {
                                                if (player.activePet.formation.kind == 3) {
                                                    petTarget = (byte) (player.activePet.targetIndex + 11);
                                                } else {
                                                    petTarget = (byte) (player.activePet.targetIndex + 1);
                                                }
                                            } else if (player.activePet.targetSide == 2) {
                                                if (player.activePet.formation.kind == 4) {
                                                    petTarget = (byte) -(player.activePet.targetIndex + 11);
                                                } else {
                                                    petTarget = (byte) -(player.activePet.targetIndex + 1);
                                                }
                                            }
                                        }
                                        if (player.actionId == -2) {
                                            // Item use: item id in the high half, action code in the low half.
                                            playerActionId = ((Item) usableItems[itemCursor]).id << 16
                                                    | (short) player.actionId & 0xffff;
                                        }
                                        // The round number goes out as round+1. Only the local
                                        // battle (battleIndex 0) increments round, in state 6.
                                        byte packetId = pvpBattle ? (byte) 66 : (byte) 51;
                                        Object[] values = {new Integer(battleIndex), new Short((short) (round + 1)),
                                                new Integer(playerActionId), new Byte(playerTarget),
                                                new Integer(petActionId), new Byte(petTarget)};
                                        sendValues(packetId, values, false, 0L);
                                        // State 12 only waits here and offers chat. This method
                                        // never changes state 12 itself.
                                        battleState = 12;
                                        break;
                                    }
                                    // State 5 is the skill list. Keys 0 and 1 move the cursor with
                                    // wraparound, and key 10 goes back to state 0. The else branch
                                    // of the inverted test below is the confirm path for key 9 or
                                    // key 4. Key 11 opens the secondary list in state 8, on the
                                    // player side only.
                                    case 5: {
                                        if (wasPressed(0, true)) {
                                            if (--skillCursor < 0) {
                                                skillCursor = (byte) (skillIds.length - 1);
                                            }
                                        } else if (wasPressed(1, true)) {
                                            if (++skillCursor == skillIds.length) {
                                                skillCursor = 0;
                                            }
                                        } else if (wasPressed(10, true)) {
                                            battleState = 0;
                                        } else if (!wasPressed(9, true) && !wasPressed(4, true)) {
                                            if (battleState == 5 && wasPressed(11, true) && battleSide == 0) {
                                                battleState = 8;
                                                buildSubSkillLabels();
                                            }
                                        } else {
                                            if (battleSide == 0) {
                                                playerSkillCursor = skillCursor;
                                                playerAction = skillIds[skillCursor];
                                            } else {
                                                petSkillCursor = skillCursor;
                                                petAction = skillIds[skillCursor];
                                            }
                                            advanceStage();
                                        }
                                        // Number keys 12 to 20 pick skills 0 to 8 directly, so at
                                        // most nine skills can be reached by number. skillCursor
                                        // is a byte, so the list must stay under 128 entries.
                                        for (int i = 0; i < skillIds.length && i < 9; i++) {
                                            if (wasPressed(12 + i, true)) {
                                                if (i <= skillIds.length) {
                                                    skillCursor = (byte) i;
                                                    if (battleSide == 0) {
                                                        playerSkillCursor = skillCursor;
                                                        playerAction = skillIds[skillCursor];
                                                    } else {
                                                        petSkillCursor = skillCursor;
                                                        petAction = skillIds[skillCursor];
                                                    }
                                                    advanceStage();
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // State 6 plays back actionQueue, one step at a time with
                                    // state 7. Once every step has played, the round resets: the
                                    // local battle increments round, the player side becomes
                                    // active again, and a nonzero battleResult ends the battle.
                                    case 6: {
                                        if (actionIndex == actionQueue.size()) {
                                            actionIndex = 0;
                                            if (battleIndex == 0) {
                                                round++;
                                            }
                                            menuRadius = 0;
                                            battleState = 1;
                                            selectedCommand = playerCommand;
                                            skillCursor = playerSkillCursor;
                                            allowSelf = false;
                                            battleSide = 0;
                                            if (battleResult != 0) {
                                                round = 0;
                                                byte outcome;
                                                // The local battle works out and applies its own
                                                // outcome. A remote battle uses battleResult
                                                // directly as the outcome.
                                                if (battleIndex == 0) {
                                                    outcome = resolveOutcome();
                                                    applyOutcome(outcome);
                                                } else {
                                                    outcome = (byte) battleResult;
                                                }
                                                if (outcome == 1) {
                                                    // A win outside PvP deactivates the defeated entity.
                                                    // Unless the entity is permanent, it goes into
                                                    // respawnTimers keyed by id, with a delay in ms, for
                                                    // example 30 respawn seconds gives 30000. The remote
                                                    // path finds the entity by enemyId and stops at the
                                                    // first non-permanent match.
                                                    if (!pvpBattle) {
                                                        if (battleIndex == 0) {
                                                            entities[enemyIndex].active = false;
                                                            if (!entities[enemyIndex].permanent) {
                                                                respawnTimers.put(new Integer(entities[enemyIndex].id),
                                                                        new Integer(entities[enemyIndex].respawnSeconds * 1000));
                                                            }
                                                        } else {
                                                            for (int i = 0; i < entities.length; i++) {
                                                                if (entities[i].id == enemyId) {
                                                                    entities[i].active = false;
                                                                    if (!entities[i].permanent) {
                                                                        respawnTimers.put(new Integer(entities[i].id),
                                                                                new Integer(entities[i].respawnSeconds * 1000));
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // waitTime counts down in the frame tail below: 3000
                                                        // ms after a win, 5000 ms after outcome 2, 3 or 4.
                                                        player.waitTime = 3000;
                                                    }
                                                } else if (outcome == 2) {
                                                    player.waitTime = 5000;
                                                } else if (outcome == 3) {
                                                    player.waitTime = 5000;
                                                } else if (outcome == 4) {
                                                    player.waitTime = 5000;
                                                }
                                                GameScreen screen = new GameScreen((byte) 2);
                                                screen.resultCode = 51;
                                                showScreen(screen);
                                            }
                                            break;
                                        }
                                        // Step layout: [0] and [1] are the actor's group and
                                        // index, and [2] and [3] are the target's. Groups 0 and 2
                                        // both mean allies, 1 means enemies, 3 ally pets and 4
                                        // enemy pets. [4] is the action code and [5] the effect
                                        // kind. [6] and [7] equal to 0 add the opening and closing
                                        // effects.
                                        int[] step = (int[]) actionQueue.elementAt(actionIndex);
                                        if (step[0] == 1) {
                                            actingUnit = enemies[step[1]];
                                        } else if (step[0] == 0) {
                                            actingUnit = allies[step[1]];
                                        } else if (step[0] == 2) {
                                            actingUnit = allies[step[1]];
                                        } else if (step[0] == 3) {
                                            actingUnit = allyPets[step[1]];
                                        } else if (step[0] == 4) {
                                            actingUnit = enemyPets[step[1]];
                                        }
                                        Cell target = null;
                                        if (step[2] == 1) {
                                            target = enemies[step[3]];
                                        } else if (step[2] == 0) {
                                            target = allies[step[3]];
                                        } else if (step[2] == 2) {
                                            target = allies[step[3]];
                                        } else if (step[2] == 3) {
                                            target = allyPets[step[3]];
                                        } else if (step[2] == 4) {
                                            target = enemyPets[step[3]];
                                        }
                                        // Caption precedence: the fixed text for action -3 first,
                                        // then the actor's own actionName, then a description for
                                        // a positive skill id, and otherwise an empty string.
                                        if (step[4] == -3) {
                                            actionCaption = "\u6b63\u5728\u9003\u8dd1";
                                        } else if (actingUnit != null && actingUnit.actionName.length() > 0) {
                                            actionCaption = actingUnit.actionName;
                                        } else if (step[4] > 0) {
                                            actionCaption = Resources.describe(player, step[4], (byte) 0, true);
                                        } else {
                                            actionCaption = "";
                                        }
                                        // Effects are added to the actor in this order: the
                                        // opening effect, any effect for the action code, the
                                        // effect for the kind in step[5], and then the closing
                                        // pair.
                                        if (step[6] == 0) {
                                            actingUnit.addEffect(Cell.createMessage((byte) 2, new Object[]{target}));
                                        }
                                        switch (step[4]) {
                                            case -8:
                                                actingUnit.status = (byte) step[10];
                                                break;
                                            case -7:
                                                // The value passed is 16711680 (0xFF0000) when
                                                // step[11] is 1 and 16776960 (0xFFFF00) otherwise.
                                                // The same choice is made for kind 12 below.
                                                actingUnit.addEffect(Cell.createMessage((byte) 7,
                                                        new Object[]{String.valueOf(Math.abs(step[12])),
                                                        new Integer(step[11] == 1 ? 16711680 : 16776960),
                                                        new Integer(step[12]), new Integer(step[10]),
                                                        new Integer(255), new Integer(step[13])}));
                                                break;
                                            default:
                                                break;
                                        }
                                        switch (step[5]) {
                                            case 0:
                                                actingUnit.addEffect(Cell.createMessage((byte) 0,
                                                        new Object[]{target, new Integer(step[9]),
                                                        new Integer(step[11]), new Integer(step[14]),
                                                        new Integer(step[15]), new Integer(step[10])}));
                                                break;
                                            case 1:
                                                actingUnit.addEffect(Cell.createMessage((byte) 1,
                                                        new Object[]{target, new Integer(step[9]),
                                                        new Integer(step[11]), new Integer(step[14]),
                                                        new Integer(step[15]), new Integer(step[10])}));
                                                break;
                                            case 11:
                                                break;
                                            case 12:
                                                actingUnit.addEffect(Cell.createMessage((byte) 7,
                                                        new Object[]{String.valueOf(Math.abs(step[12])),
                                                        new Integer(step[11] == 1 ? 16711680 : 16776960),
                                                        new Integer(step[12]), new Integer(step[10])}));
                                                break;
                                            case 13:
                                                actingUnit.addEffect(Cell.createMessage((byte) 6,
                                                        new Object[]{new Byte((byte) step[5]),
                                                        new Integer(step[9])}));
                                                break;
                                            case 2:
                                                // step[9] equal to 1 shows "miss" on the target. An
                                                // extra actor effect is added only when step[10] is
                                                // at most 6. step[10] equal to 15 adds the type 100
                                                // and type 9 pair.
                                                if (step[9] == 1) {
                                                    target.showText("miss", 255);
                                                } else {
                                                    target.addEffect(Cell.createMessage((byte) 7,
                                                            new Object[]{"", new Integer(0),
                                                            new Integer(0), new Integer(0)}));
                                                }
                                                if (step[10] <= 6) {
                                                    actingUnit.addEffect(Cell.createMessage((byte) 6,
                                                            new Object[]{new Byte((byte) step[5]), target,
                                                            new Integer(step[10])}));
                                                }
                                                if (step[10] == 15) {
                                                    actingUnit.addEffect(Cell.createMessage((byte) 100,
                                                            new Object[]{new Integer(2)}));
                                                    actingUnit.addEffect(Cell.createMessage((byte) 9, new Object[]{target}));
                                                }
                                                break;
                                            case 3:
                                                target.addEffect(Cell.createMessage((byte) 6,
                                                        new Object[]{new Byte((byte) step[5]),
                                                        new Integer(step[14]), new Integer(65280),
                                                        new Integer(step[15]), new Integer(255)}));
                                                break;
                                            case 4:
                                                actingUnit.addEffect(Cell.createMessage((byte) 6,
                                                        new Object[]{new Byte((byte) 104), target}));
                                                break;
                                            case 5:
                                                actingUnit.addEffect(Cell.createMessage((byte) 6,
                                                        new Object[]{new Byte((byte) 105), target,
                                                        new Integer(step[10]), new Integer(step[9])}));
                                                break;
                                            default:
                                                actingUnit.addEffect(Cell.createMessage((byte) 6,
                                                        new Object[]{new Byte((byte) step[5]),
                                                        new Integer(step[12]),
                                                        new Integer(step[13])}));
                                                break;
                                        }
                                        if (step[7] == 0) {
                                            actingUnit.addEffect(Cell.createMessage((byte) 100, new Object[]{new Integer(5)}));
                                            actingUnit.addEffect(Cell.createMessage((byte) 3, null));
                                        }
                                        battleState = 7;
                                        break;
                                    }
                                    // State 7 waits until every unit on both sides and every pet
                                    // is idle, then moves on to the next queued step. It assumes
                                    // all four arrays are non-null during a battle.
                                    case 7: {
                                        boolean allIdle = true;
                                        for (int i = 0; i < allies.length; i++) {
                                            if (allies[i] != null && !allies[i].isIdle()) {
                                                allIdle = false;
                                            }
                                        }
                                        for (int i = 0; i < enemies.length; i++) {
                                            if (enemies[i] != null && !enemies[i].isIdle()) {
                                                allIdle = false;
                                            }
                                        }
                                        for (int i = 0; i < allyPets.length; i++) {
                                            if (allyPets[i] != null && !allyPets[i].isIdle()) {
                                                allIdle = false;
                                            }
                                        }
                                        for (int i = 0; i < enemyPets.length; i++) {
                                            if (enemyPets[i] != null && !enemyPets[i].isIdle()) {
                                                allIdle = false;
                                            }
                                        }
                                        if (allIdle) {
                                            actionIndex++;
                                            battleState = 6;
                                        }
                                        break;
                                    }
                                    // State 8 is the secondary skill list. It works like state 5,
                                    // except that key 10 returns to state 5 and rebuilds its
                                    // labels, and number keys are not capped at nine.
                                    case 8: {
                                        if (wasPressed(0, true)) {
                                            if (--subSkillCursor < 0) {
                                                subSkillCursor = (byte) (skillIds.length - 1);
                                            }
                                        } else if (wasPressed(1, true)) {
                                            if (++subSkillCursor == skillIds.length) {
                                                subSkillCursor = 0;
                                            }
                                        } else if (wasPressed(10, true)) {
                                            battleState = 5;
                                            if (battleSide == 0) {
                                                buildSkillLabels();
                                            } else {
                                                buildDetailLabels();
                                            }
                                        } else if (wasPressed(9, true) || wasPressed(4, true)) {
                                            if (battleSide == 0) {
                                                playerAction = skillIds[subSkillCursor];
                                            } else {
                                                petAction = skillIds[subSkillCursor];
                                            }
                                            advanceStage();
                                        }
                                        for (int i = 0; i < skillIds.length; i++) {
                                            if (wasPressed(12 + i, true)) {
                                                if (i <= skillIds.length) {
                                                    subSkillCursor = (byte) i;
                                                    if (battleSide == 0) {
                                                        playerAction = skillIds[subSkillCursor];
                                                    } else {
                                                        petAction = skillIds[subSkillCursor];
                                                    }
                                                    advanceStage();
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // State 9 is the item list built in state 0. The cursor wraps
                                    // both ways, key 10 returns to state 0, and key 9 or key 4
                                    // confirms. itemCursor must stay valid until state 4 or state
                                    // 11 reads it.
                                    case 9:
                                        if (wasPressed(0, true)) {
                                            if (--itemCursor < 0) {
                                                itemCursor = (byte) (usableItems.length - 1);
                                            }
                                        } else if (wasPressed(1, true)) {
                                            if (++itemCursor == usableItems.length) {
                                                itemCursor = 0;
                                            }
                                        } else if (wasPressed(10, true)) {
                                            battleState = 0;
                                        } else if (wasPressed(9, true) || wasPressed(4, true)) {
                                            advanceStage();
                                        }
                                        break;
                                    // State 10 is enemy targeting. targetGroup 4 selects enemy
                                    // pets and any other value selects enemies. This relies on the
                                    // slot at targetCursor being non-null.
                                    case 10: {
                                        Cell[] targets = enemies;
                                        if (targetGroup == 4) {
                                            targets = enemyPets;
                                        }
                                        if (targetCursor >= targets.length) {
                                            targetCursor = 0;
                                        }
                                        targets[targetCursor].highlighted = true;
                                        if (pointerX != 0 || pointerY != 0) {
                                            switch (pointerState) {
                                                // pointerState 0 only moves the cursor to the sprite
                                                // that was hit. pointerState 1 on the already
                                                // selected sprite acts like key code -5 and sets
                                                // attackPending. A hit needs posX < x < posX+width
                                                // and posY-height < y < posY, so posY is the
                                                // sprite's bottom edge. For example, posX 50, width
                                                // 30, posY 120 and height 40 accept 50 < x < 80 and
                                                // 80 < y < 120.
                                                case 0:
                                                    for (int i = 0; i < targets.length; i++) {
                                                        if (targets[i] != null && pointerX > targets[i].posX
                                                                && pointerX < targets[i].posX + targets[i].widthOf(0)
                                                                && pointerY > targets[i].posY - targets[i].heightOf(0)
                                                                && pointerY < targets[i].posY) {
                                                            targetCursor = (byte) i;
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    for (int i = 0; i < targets.length; i++) {
                                                        if (targets[i] != null && pointerX > targets[i].posX
                                                                && pointerX < targets[i].posX + targets[i].widthOf(0)
                                                                && pointerY > targets[i].posY - targets[i].heightOf(0)
                                                                && pointerY < targets[i].posY) {
                                                            if (targetCursor == i) {
                                                                keyPressed(-5);
                                                                attackPending = true;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            pointerX = 0;
                                            pointerY = 0;
                                        }
                                        if (wasPressed(0, true) || wasPressed(13, true)) {
                                            targetCursor = findNextUnit(targets, targetCursor, false, (byte) 2);
                                        } else if (wasPressed(1, true) || wasPressed(19, true)) {
                                            targetCursor = findNextUnit(targets, targetCursor, false, (byte) 1);
                                        } else if (wasPressed(3, true) || wasPressed(17, true)) {
                                            // Switching to enemy pets needs at least one unit that
                                            // findNextUnit can reach. It returns -1 when there is
                                            // none, and the cursor then falls back to the enemies.
                                            targetGroup = 4;
                                            if (findNextUnit(enemyPets, targetCursor, false, (byte) 0) == -1) {
                                                targetCursor = findNextUnit(enemies, targetCursor, false, (byte) 0);
                                                targetGroup = 1;
                                            }
                                        } else if (wasPressed(2, true) || wasPressed(15, true)) {
                                            targetGroup = 1;
                                        } else if (wasPressed(10, true)) {
                                            targetCursor = 0;
                                            battleState = previousState;
                                        } else if (wasPressed(9, true) || wasPressed(4, true) || wasPressed(16, true)
                                                || singleEnemy) {
                                            if (battleSide == 0) {
                                                // Checks for action -5: the target must be level 11
                                                // or higher and no higher than the player's level.
                                                // An Npc also needs a nonzero captureFlag, and a Pet
                                                // a nonzero tameable. Each failure shows a message
                                                // through state 13.
                                                if (playerAction == -5) {
                                                    if (targets[targetCursor].level < 11) {
                                                        battleMessage = "\u4e0d\u80fd\u6355\u634910\u7ea7\u4ee5\u5185\u7684\u5ba0\u7269";
                                                        battleState = 13;
                                                        break;
                                                    }
                                                    if (targets[targetCursor] instanceof Npc) {
                                                        if (((Npc) targets[targetCursor]).captureFlag == 0) {
                                                            battleMessage = "\u76ee\u6807\u4e0d\u80fd\u6355\u6349";
                                                            battleState = 13;
                                                            break;
                                                        }
                                                        if (targets[targetCursor].level > player.level) {
                                                            battleMessage = "\u4e0d\u80fd\u6355\u6349\u7b49\u7ea7\u9ad8\u4e8e\u81ea\u5df1\u7684\u5ba0\u7269";
                                                            battleState = 13;
                                                            break;
                                                        }
                                                    } else if (targets[targetCursor] instanceof Pet) {
                                                        if (((Pet) targets[targetCursor]).tameable == 0) {
                                                            battleMessage = "\u76ee\u6807\u4e0d\u80fd\u6355\u6349";
                                                            battleState = 13;
                                                            break;
                                                        }
                                                        if (targets[targetCursor].level > player.level) {
                                                            battleMessage = "\u4e0d\u80fd\u6355\u6349\u7b49\u7ea7\u9ad8\u4e8e\u81ea\u5df1\u7684\u5ba0\u7269";
                                                            battleState = 13;
                                                            break;
                                                        }
                                                    }
                                                }
                                                player.applyAction(targets[targetCursor], targetCursor, targetMode);
                                            } else {
                                                player.activePet.applyAction(targets[targetCursor], targetCursor, targetMode);
                                            }
                                            battleState = 3;
                                        }
                                        break;
                                    }
                                    // State 11 is ally targeting, with the same pointer and key
                                    // rules as state 10. targetGroup 3 selects ally pets.
                                    // findNextUnit gets allowSelf, so the acting unit can be
                                    // chosen only when state 2 allowed it.
                                    case 11: {
                                        Cell[] targets = allies;
                                        if (targetGroup == 3) {
                                            targets = allyPets;
                                        }
                                        if (targetCursor >= targets.length) {
                                            targetCursor = 0;
                                        }
                                        targets[targetCursor].highlighted = true;
                                        if (pointerX != 0 || pointerY != 0) {
                                            switch (pointerState) {
                                                case 0:
                                                    for (int i = 0; i < targets.length; i++) {
                                                        if (targets[i] != null && pointerX > targets[i].posX
                                                                && pointerX < targets[i].posX + targets[i].widthOf(0)
                                                                && pointerY > targets[i].posY - targets[i].heightOf(0)
                                                                && pointerY < targets[i].posY) {
                                                            targetCursor = (byte) i;
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    for (int i = 0; i < targets.length; i++) {
                                                        if (targets[i] != null && pointerX > targets[i].posX
                                                                && pointerX < targets[i].posX + targets[i].widthOf(0)
                                                                && pointerY > targets[i].posY - targets[i].heightOf(0)
                                                                && pointerY < targets[i].posY) {
                                                            if (targetCursor == i) {
                                                                keyPressed(-5);
                                                                attackPending = true;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (wasPressed(0, true) || wasPressed(13, true)) {
                                            targetCursor = findNextUnit(targets, targetCursor, allowSelf, (byte) 2);
                                        } else if (wasPressed(1, true) || wasPressed(19, true)) {
                                            targetCursor = findNextUnit(targets, targetCursor, allowSelf, (byte) 1);
                                        } else if (wasPressed(2, true) || wasPressed(15, true)) {
                                            targetGroup = 3;
                                            if (findNextUnit(allyPets, targetCursor, allowSelf, (byte) 0) == -1) {
                                                targetCursor = findNextUnit(allies, targetCursor, allowSelf, (byte) 0);
                                                targetGroup = 0;
                                            }
                                        } else if (wasPressed(3, true) || wasPressed(17, true)) {
                                            targetGroup = 0;
                                        } else if (wasPressed(10, true)) {
                                            targetCursor = 0;
                                            battleState = previousState;
                                        } else if (wasPressed(9, true) || wasPressed(4, true) || wasPressed(16, true)) {
                                            if (battleSide == 0) {
                                                player.applyAction(targets[targetCursor], targetCursor, targetMode);
                                            } else {
                                                player.activePet.applyAction(targets[targetCursor], targetCursor, targetMode);
                                            }
                                            // For action -2, the item is also applied to the
                                            // chosen target right here, after applyAction.
                                            if (playerAction == -2) {
                                                targets[targetCursor].useItem((Item) usableItems[itemCursor]);
                                            }
                                            battleState = 3;
                                        }
                                        break;
                                    }
                                    case 12:
                                        if (wasPressed(11, true)) {
                                            if (!chatInputPending) {
                                                GameScreen chat = new GameScreen((byte) 3);
                                                chat.openChatForm(false);
                                                chatInputPending = true;
                                            }
                                            break;
                                        }
                                        if (wasPressed(21, true) && !chatInputPending) {
                                            GameScreen chat = new GameScreen((byte) 3);
                                            chat.openChatForm(true);
                                            chatInputPending = true;
                                        }
                                        break;
                                    // State 13 shows battleMessage until it is dismissed, then
                                    // returns to command selection with the keys cleared.
                                    case 13:
                                        if (messageDismissed()) {
                                            battleState = 0;
                                            clearKeys();
                                        }
                                        break;
                                    // State 14 builds the pet's layout: one group {1, 0, 10}
                                    // reached by number keys 12, 14 and 16. If the pet cannot act,
                                    // or may not command in a remote battle, the pet's action
                                    // becomes -4 and is committed.
                                    case 14:
                                        actionCaption = null;
                                        if (player.activePet.canAct() && (battleIndex <= 0 || petCanCommand)) {
                                            commandLabels = new String[]{null, "\u6280\u80fd", null, "\u9632\u5fa1",
                                                    null, "\u653b\u51fb"};
                                            commandIds = new byte[]{-1, 1, -1, 10, -1, 0};
                                            commandGroups = new byte[][]{{1, 0, 10}};
                                            battleState = 16;
                                            break;
                                        }
                                        battleState = 3;
                                        targetMode = 0;
                                        petAction = -4;
                                        break;
                                    case 15: {
                                        // The command ring opens step by step until it reaches full size.
                                        menuRadius += playerMenuStep;
                                        // Clamped so the ring never passes full size. For example,
                                        // with a maximum of 40 and a step of 8, the radius goes 8,
                                        // 16, 24, 32, 40, taking five frames before selection
                                        // starts.
                                        short limit = playerMenuMaxRadius;
                                        if (menuRadius >= limit) {
                                            menuRadius = limit;
                                            battleState = 0;
                                        }
                                        break;
                                    }
                                    case 16: {
                                        menuRadius += petMenuStep;
                                        short limit = petMenuMaxRadius;
                                        if (menuRadius >= limit) {
                                            menuRadius = limit;
                                            battleState = 0;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                // Field mode. A result of 1 or 3 from the action queue ends the
                                // frame update early, and a result of 2 skips updateAuto.
                                byte queueResult = runActionQueueHead(false);
                                if (queueResult == 1 || queueResult == 3) {
                                    break frame;
                                }
                                if (queueResult != 2) {
                                    updateAuto();
                                }
                                // The queue runs automatically only when autoBattle is on, it is
                                // not locked and the level is nonzero. Triggers and hints below
                                // run exactly when this condition is false.
                                if (autoBattle && !autoBattleLocked && autoBattleLevel != 0) {
                                    battleQueue.setAuto(true);
                                } else {
                                    battleQueue.setAuto(false);
                                }
                                player.update(frameTime, this);
                                if (monsters != null) {
                                    for (int i = 0; i < monsters.length; i++) {
                                        monsters[i].update(frameTime, this);
                                    }
                                }
                                if (entities != null) {
                                    for (int i = 0; i < entities.length; i++) {
                                        entities[i].update(frameTime, this);
                                    }
                                }
                                Enumeration enumeration = effectsById.elements();
                                while (enumeration.hasMoreElements()) {
                                    Actor effect = (Actor) enumeration.nextElement();
                                    // Only effects with state 0 are advanced, and the others are
                                    // left frozen.
                                    if (effect.state == 0) {
                                        effect.update(frameTime, this);
                                    }
                                }
                                if (autoBattle) {
                                    updateFollowers();
                                }
                                for (int i = 0; i < fieldActors.size(); i++) {
                                    Actor actor = (Actor) fieldActors.elementAt(i);
                                    actor.update(frameTime, this);
                                }
                                updateMessages();
                                if (!autoBattle || autoBattleLocked || autoBattleLevel == 0) {
                                    updateTriggers();
                                    showSkillHint();
                                    showResourceHint();
                                }
                            }
                            // This is reached only when no dialog is open, no chat input is
                            // pending and the field branch did not break out, so the sync pauses
                            // in those cases. lastSyncTime starts at 0, so the first eligible
                            // frame sends at once; after that one sync goes out per 180000 ms (3
                            // minutes).
                            long now = System.currentTimeMillis();
                            if (now - lastSyncTime > 180000L) {
                                lastSyncTime = now;
                                sendTimeSync();
                            }
                        }
                    } finally {
                        finishKeys();
                        updateSound();
                        flushNetwork();
                    }
                }

                // A save requested anywhere in this frame serializes the battle queue and sends
                // packet 55 with the task id and the player's tile. GameScreen.busy is cleared
                // before sending.
                if (BattleQueue.pendingSave) {
                    byte[] queueData = battleQueue.serialize();
                    GameScreen.busy = false;
                    Object[] values = {new Short(activeTaskId), new Short(player.tileX), new Short(player.tileY), queueData,
                            new Boolean(false)};
                    sendValues((byte) 55, values, false, 0L);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                }
                if (redraw || forceRedraw) {
                    // The render list is rebuilt only in field mode with no open dialog.
                    // serviceRepaints waits for the paint to finish before the frame goes on.
                    if ((dialog == null || dialog.closed) && battleIndex < 0) {
                        buildRenderList();
                    }
                    if (bufferEnabled && cachedImage == null && GameScreen.useBuffer) {
                        createBuffer();
                    }
                    repaint();
                    serviceRepaints();
                }
                animTick += 1L;
                // Measured before the sleep in the finally below, so it covers the update and
                // repaint only.
                frameTime = System.currentTimeMillis() - frameStart;
                // A waitTime of -1 means no wait. Each frame removes at least 75 ms and snaps to
                // -1 on reaching 0, so 3000 ms lasts about 40 frames at the normal pace.
                if (player != null && player.waitTime != -1) {
                    if (frameTime < 75L) {
                        player.waitTime -= 75;
                    } else {
                        player.waitTime = (int) (player.waitTime - frameTime);
                    }
                    if (player.waitTime <= 0) {
                        player.waitTime = -1;
                    }
                }
            } catch (Throwable ex) {
                // Any error in a frame is absorbed and only a repaint is requested. frameTime
                // keeps its previous value for pacing and the loop goes on.
                if (bufferEnabled && cachedImage == null && GameScreen.useBuffer) {
                    createBuffer();
                }
                repaint();
            } finally {
                // Frames are paced at 75 ms.
                if (frameTime < 75L) {
                    // Sleeps for what is left of 75 ms, for example 45 ms after a 30 ms frame, and
                    // yields at least 1 ms after a slow one.
                    try {
                        Thread.sleep(75L - frameTime);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }
}
