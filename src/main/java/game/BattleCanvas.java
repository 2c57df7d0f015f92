package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import pip.net.PacketWriter;

/**
 * This is the main canvas. paint draws either the battle scene or the field map with its minimap,
 * then the overlays, then the on-screen buttons. Most of the state is static and shared.
 * <p>
 * Game canvas whose run loop drives both field and battle updates on its own thread, for as long
 * as iTimesMIDlet.instance.running is set. Most state is static and shared with the other screens.
 * <p>
 * Game canvas that scrolls a tile map through a wrapping off-screen buffer, paints map objects and
 * loads map packages. All map state is static and shared.
 * <p>
 * The main canvas for the battle/gameplay screen.
 * <p>
 * A canvas whose static fields hold the shared game and screen state. The touch handlers turn taps
 * into keyPressed and keyReleased calls, so all input ends up in the key handlers.
 */
// =====================================================================
// 继承 GameCanvas 并实现 Runnable；
// 接口 Runnable 只包含一个方法：public void run()；
// 基类 GameCanvas 的作用其实就是取代了 Canvas，主要实现双缓冲；
// =====================================================================
public final class BattleCanvas extends GameCanvas implements Runnable {

    // 上一帧的持续时间
  private long lastKeyTime;
    // --- State & Threads ---
  public static boolean running = false;
  public static BattleCanvas instance;
    // BattleCanvas 的实例
  public static Display display;
    // 当前游戏实例
  public static GameScreen dialog;
  private static boolean redraw;
    /**
     * Duration in ms of the last completed frame, excluding the pacing sleep.
     */
  public static long frameTime;
  private static short syncTimer;
  public static long animTick;
  public static BattleQueue battleQueue;
    // 前景对话框画面
  public static Player player;
    // 游戏玩家
  public static Vector actionQueue = new Vector();
    // 动作消息队列
  public static int selectedIndex = -1;
    // 当前选中项
  public static String inputText = "";
    // 用户输入
  public static boolean inputDone = false;
  private static byte baseTileset;
    // 用户输入完成
  // 玩家角色
  private static short mapWidth;
    // 地图宽度
  private static short mapHeight;
    // --- Configuration ---
  // 地图高度
  public static short tileWidth;
    // 地图高度
  public static short tileHeight;
    // 地图格的宽度和高度
  public static short cameraX;
    // 相机 X 坐标值
  public static short cameraY;
    // 相机 Y 坐标值
  public static short screenWidth;
    // 地图画面宽度
  public static short screenHeight;
  private static short maxCameraX;
  private static short maxCameraY;
  public static Hashtable questIds = new Hashtable();
  public static Hashtable questNames = new Hashtable();
  private static int gatherNodeId;
  private static boolean gatherMiniGame;
  public static boolean gatherAccepted;
    //地图块数据  
  private static byte[][] mapTiles;
  private static byte[][] groundFrames;
    // 地图画面高度
  /**
     * Holds 1 to 4, the negation of the last movement key code sent by a tap or drag. It is 0
     * until the first one.
     */
  private static byte touchDir;
  public static short playerDisplayMode = 0;
  public static short minimapMode = 0;
  private static boolean skipPetImages = false;
    //标志是否已经显示过提示   
  private static boolean skipNpcImages = false;
  public static boolean npcImageSetting = false;
  private static boolean runningDisabled = false;
    // 描述主角移动方向
  public static boolean touchButtonsShown = false;
    // 左上角按钮切换的开关，为 true 时底部按钮可用
  public static boolean bottomMenuOpen = false;
  public static short fontSize = 0;
  public static short languageIndex = 0;
  private long lastSyncTime;
  public static byte colorIndex;
    /**
     * colorIndex selects the entry here for the bar under the minimap, so colorIndex must stay
     * within 0 to 3.
     */
  /**
   * Packed 0xRRGGBB colours, for example 16711680 is 0xFF0000.
   */
  private static int[] barColors = {65331, 16776960, 16750848, 16711680};
  /**
   * applyConfig reads indices 1 to 9.
   */
  public static short[] settings = new short[10];
  public static int battleSpeed = 10;
  private static byte renderMode = 1;
    //标志是否已经显示过NPC提示   
  // 是否正在显示底部新菜单
  private static byte maxEntries = 20;
  private static Image minimapImage;
    /**
     * minimapX and minimapY are the top-left corner of the minimap and the origin of every marker
     * on it.
     */
  private static int minimapX = 30;
  private static int minimapY = 30;
    /**
     * blinkColors and the three colorPair arrays are all read with blinkIndex, so the colorPair
     * arrays must be at least as long as blinkColors.
     */
  private static int[] blinkColors = {0, 16777215};
  private static int[] blueOrangeColors = {255, 16752640};
    //地图上最多显示的数量  
  private static int[] blueYellowColors = {255, 16776960};
  private static int[] doorMarkerColors = {16711680, 65280};
  private static int minimapFrameColor = 16776960;
    // Alpha bits OR-ed into every minimap pixel.
  private static int minimapAlpha = Integer.MIN_VALUE;
  private static int blinkIndex = 0;
    /**
     * The blink color changes every blinkPeriod paints; a value of 0 would divide by zero in the
     * modulo.
     */
  private static int blinkPeriod = 4;
  private static int blinkCounter = 0;
  private static short[][] mapRegions;
  private static int rngSeed;
  private static int windowCols;
  private static int windowRows;
    /**
	 * Used as the margin in tiles kept on each side of the view window.
	 */
  private static int viewMargin = 1000;
  private static int mapOffsetX;
    //地图偏移量 
  private static int mapOffsetY;
    //地图偏移量 
  private static byte[] layerSheetIndex;
  public static short currentMapId = -1;
  private static String mapName = "";
  public static short packageId = -1;
  private static byte currentMapIndex = -1;
  public static byte defaultMapIndex = -1;
  public static byte defaultSpawnX = -1;
  public static byte defaultSpawnY = -1;
  private static byte mapFormat = 0;
  private static byte areaKind = 0;
    //0 时按分层地图块判断碰撞
  private static short[][] npcSpawns = null;
    //所有NPC的信息  
  private static Actor[] npcs = null;
  public static Actor[] entities = null;
    /**
     * Keys are Integer entity ids and values are Integer respawn delays in ms.
     */
  public static Hashtable respawnTimers = new Hashtable();
  private static Hashtable npcById = new Hashtable();
  private static String[] areaNames = {" [\u81ea\u7531\u5730\u533a]", " [\u5b89\u5168\u5730\u533a]",
      " [\u4e89\u593a\u5730\u533a]"};
  private static short[][] doors = null;
  /** The row of doors whose tile the player stands on, -1 for none. */
  private static int doorUnderPlayer = -1;
  private static String[] doorLabels = null;
  private static int talkedNpcId = -1;
  private static int tickCounter = 0;
    /**
     * True on one frame in six.
     */
  public static boolean slowTick = false;
  public static boolean chatInputPending = false;
  public static String chatMessage = null;
  private static String[] menuLabels = {"\u53d1\u8d77\u804a\u5929", "\u5468\u56f4\u73a9\u5bb6", "",
      "\u7269\u54c1\u80cc\u5305", "", "", "", "\u5730\u56fe\u5f00\u5173", "", "\u6539\u53d8\u79f0\u53f7",
      "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55"};
    // 菜单项文字
  private static String[] shortcutLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "",
      "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", ""};
  private static int[][] resourceNodes = null;
  private static int[] levelColors = {16711680, 16740864, 16776960, 65280, 8421504};
  private static short[] drawOrder = null;
  private static int drawOrderLength = 0;
    // Maps a 4-bit neighbour mask to a tile variant index (-1: none).
  private static byte[] variantByMask = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
    /**
     * Gap sequence for shellSort. Each value is roughly 2.25 times the one before.
     */
  private static int[] shellGaps = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585,
      460316, 1035711, 2330349};
  private static boolean bufferEnabled = true;
  private static boolean firstDraw = true;
  private static Image cachedImage;
  private static Graphics bufferGraphics;
  private static int cachedMinX;
  private static int cachedMinY;
  private static int bufferCols;
  private static int bufferRows;
  private static int bufferWidth;
  private static int bufferHeight;
  private static int cachedMaxX;
  private static int cachedMaxY;
  public static short pointerState;
    // 触屏状态：0 为按下，1 为抬起
  public static short pointerX;
    // 触屏状态：0 为按下，1 为抬起
  public static short pointerY;
  private static Hashtable iconCache = new Hashtable();
  private static Hashtable mapCache = new Hashtable();
  private static Hashtable decodedEntries = new Hashtable();
  private static Sprite[] layerSprites = null;
  public static Sprite[] defaultSprites = new Sprite[5];
  public static byte[] charSheetByAvatar = new byte[64];
  private static boolean charsInPackage = false;
    // --- Slots ---
  public static Object[] charSheetData = new Object[5];
  public static Sprite[] charSprites = new Sprite[5];
  public static Sprite[] daSprites = new Sprite[5];
  public static Sprite[] daWeaponSprites = new Sprite[5];
  public static Image avatarImage;
  public static Sprite charsSprite;
  public static Sprite bodySprite;
  public static Sprite exclamationSprite;
  public static Hashtable snapshotById = new Hashtable();
  public static Vector playerSnapshots = new Vector();
  public static Hashtable playerInfo = new Hashtable();
    // 触屏的 X、Y 坐标
  public static Hashtable names = new Hashtable();
  public static boolean ready = false;
  public static Sprite dieSprite = null;
  public static Sprite effectSprite = null;
  private static Sprite[] resourceSprites;
  public static Sprite doorSprite = null;
  public static Sprite petSprite = null;
  public static Image sealImage = null;
  public static Image ptImage = null;
  public static int ptWidth = 0;
  public static Image[] iconImages = null;
    /**
     * Per icon: 0 is off, and 1 and 2 are the two blink phases.
     */
  private static byte[] iconState = new byte[3];
  public static short[] iconWidths = new short[3];
  private static long[] iconTimeLeft = new long[3];
  private static long[] iconBlinkMark = new long[3];
  /**
   * typeGroups, typeValues and enabledTiles are parallel arrays of eight and must keep the same length.
   */
  public static byte[] typeGroups = {1, 1, 1, 2, 2, 2, 2, 2};
  public static byte[] typeValues = {3, 7, 8, 5, 15, 13, 4, 9};
  public static boolean[] enabledTiles = {true, true, true, true, true, true, false, true};
  public static Vector urgentMessages = new Vector();
  public static Vector chatMessages = new Vector();
  private static String[] messageLines = null;
  private static boolean messageShown = false;
  private static int messageColor;
  private static int messageScrollY;
  private static int messageScrollTick;
  public static int chatChannel;
  public static Vector messageList = new Vector(5);
  public static final String[] channelNames = {"[\u4e16\u754c]", "[\u5730\u533a]", "[\u516c\u4f1a]", "[\u56e2\u961f]",
      "[\u5c0f\u961f]", "[\u5708]", "[\u7cfb\u7edf]", "[\u79c1\u804a]"};
  private static long keysDown;
  private static long frameKeys;
  public static boolean inGame;
  private static RandomSource rng;
  private static Animation[] animations;
    /**
	 * Index of the last used animations slot, not a count; -1 means empty, which is why loops run
	 * to <= lastCacheIndex.
	 */
  private static byte lastCacheIndex;
  public static boolean cacheDirty;
  public static Hashtable taskRecordSlots;
  public static boolean inTeam;
  public static boolean isTeamLeader;
  public static byte teamRole;
  public static int teamLeaderId;
  public static int lastTarget;
  public static Vector teamMembers;
  private Image btnRightKey;
  private Image btnLeftKey;
  private Image btnChat;
  private Image btnBag;
  private Image btnOk;
  private Image btnPlayers;
  private Image btnSmallMap;
  private Image btnUp;
  private Image btnDown;
  private Image btnLeft;
  private Image btnRight;
  private Image btnName;
  private Image btnRecall;
  private Image btnMsg;
  private Image btnShow;
  private Image btnSeven;
  private Image btnNine;
  private static int lastKey;
  private int coordTextX = 0;
  private static Actor incomingEntry;
    // --- Unit & Communication ---
  public Npc[] enemies = null;
  public Player[] allies = null;
  public Pet[] allyPets = new Pet[3];
  public Pet[] enemyPets = new Pet[3];
  private static Sprite battleIconSprite;
  private static short centerX;
  private static short centerY;
  private static short playerMenuMaxRadius;
  private static short petMenuMaxRadius;
  private static short playerMenuStep;
  private static short petMenuStep;
  public static short statusBarWidth;
  private static short statusBarHeight;
  private static byte[] blinkFrames;
  private static byte[] iconFrames;
  public static int ringIndex;
  private static String[] commandLabels;
  private static byte[] commandIds;
  private static byte[][] commandGroups;
  public static byte playerLockMask;
  public static byte petLockMask;
    /**
     * Below 0 is field mode, 0 a locally resolved battle, and above 0 a battle whose rounds are
     * sent.
     */
  // --- Flags & Indices ---
  public static int battleIndex;
  public static int challengerId;
  public static boolean pvpBattle;
  private static int[] stateUnitSlots;
  private static int[] stateHp;
  private static int[] stateMp;
  private static int[] stateStatusBits;
  private static boolean[] stateCanCommand;
  private static int[] stateItemUse;
  private static String[] stateNames;
  private static int[] statePetHp;
  private static int[] statePetMp;
  private static int[] statePetStatusBits;
  private static boolean[] statePetCanCommand;
  private static String[] statePetNames;
  private static boolean battleSceneCached;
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
  private static byte stepIndex;
  private static int encounterIndex;
  private static int commandTurn;
  private static Cell actingUnit;
  private static int battleResult;
  private static int encounterEntityId;
  private static String[] skillLabels;
  private static short[] skillIds;
  private static String battleMessage;
  private static Object[] usableItems;
  public static String actionCaption;
  private static boolean singleEnemy;
  private static int indexE;
  private static int indexF;
    /**
     * Each entry is an int[] step played by states 6 and 7.
     */
  private Vector roundSteps = new Vector();
  private static Hashtable pendingHpChanges;
	private static int labelWidth;
	private static int listTop;

  static {
    inGame = false;
    // Seeded from the current time, so the sequence differs between runs.
    rng = new RandomSource(System.currentTimeMillis());
    animations = new Animation[8];
    lastCacheIndex = -1;
    cacheDirty = false;
    taskRecordSlots = new Hashtable();
    inTeam = false;
    isTeamLeader = false;
    teamRole = 2;
    teamLeaderId = -1;
    lastTarget = -1;
    teamMembers = new Vector();
    lastKey = -999;
    incomingEntry = new Actor((byte) 1);
    centerX = -1;
    playerMenuMaxRadius = 26;
    petMenuMaxRadius = 36;
    playerMenuStep = 8;
    petMenuStep = 12;
    statusBarHeight = 28;
    blinkFrames = new byte[]{5, 6};
    iconFrames = new byte[]{8, 9};
    commandLabels = null;
    commandIds = null;
    commandGroups = null;
    playerLockMask = -1;
    petLockMask = -1;
    battleIndex = -1;
    challengerId = 0;
    pvpBattle = false;
    battleSceneCached = false;
    menuRadius = 0;
    playerCommand = 0;
    petCommand = 0;
    selectedCommand = 0;
    skillCursor = 0;
    subSkillCursor = 0;
    itemCursor = 0;
    targetCursor = 0;
    round = 0;
    targetMode = 0;
    allowSelf = false;
    targetGroup = 0;
    stepIndex = 0;
    commandTurn = 0;
    indexE = 0;
    pendingHpChanges = new Hashtable();
  }

  public static void applyConfig() {
    playerDisplayMode = settings[1];
    // Out-of-range minimap modes fall back to 0, so minimapMode stays within 0..2.
    if ((0 > settings[2]) || (2 < settings[2])) {
      minimapMode = 0;
    } else {
      minimapMode = settings[2];
    }
    skipPetImages = 1 == settings[3];
    // The chained assignment sets both skipNpcImages and npcImageSetting from settings[4].
    skipNpcImages = npcImageSetting = 1 == settings[4];
    runningDisabled = 1 == settings[5];
    fontSize = settings[6];
    languageIndex = settings[7];
    // Zero is treated as unset and maps to render mode 1.
    if (0 == settings[8]) {
      renderMode = 1;
    } else {
      renderMode = (byte) settings[8];
    }

    if (0 == settings[9]) {
      maxEntries = 20;
      return;
    }
    // Any settings[9] value other than 0 to 4 leaves maxEntries unchanged from its previous value.
    switch (settings[9]) {
      case 1:
        maxEntries = 5;
        return;
      case 2:
        maxEntries = 10;
        return;
      case 3:
        maxEntries = 15;
        return;
      case 4:
        maxEntries = 20;
        return;
    }
  }

  /**
   * While useColor is set or charsInPackage is not set, a positive charSheetByAvatar entry is a
   * 1-based frame number; zero or negative falls back to the parity of index. index must be 0..63
   * in that branch because charSheetByAvatar holds 64 bytes.
   */
  public static int getFrameIndex(int index, boolean useColor) {
    if ((useColor) || (!charsInPackage)) {
      if (charSheetByAvatar[index] > 0) {
        return charSheetByAvatar[index] - 1;
      }
      return index & 0x1;
    } else {
      return index & 0x1;
    }
  }

  /**
   * Decodes lazily from charSheetData[type], which holds {image bytes, frame info bytes}. If decoding
   * throws, charSprites[type] stays null and the next call tries again. type must be 0..4.
   */
  public static Sprite getSprite(int type) {
    if ((charSprites[type] == null) && (charSheetData[type] != null)) {
      Sprite sprite = null;
      Object[] parts = (Object[]) charSheetData[type];
      byte[] imageData = (byte[]) parts[0];
      byte[] frameInfo = (byte[]) parts[1];
      int length = imageData.length;
      try {
        sprite = Sprite.load(Image.createImage(imageData, 0, length),
          new DataInputStream(new ByteArrayInputStream(frameInfo)), true);
      } catch (Exception e) {}
      charSprites[type] = sprite;
    }
    return charSprites[type];
  }

  public static Actor findEntry(int id) {
    Actor actor = null;
    for (int j = 0; j < teamMembers.size(); j++) {
      if ((actor = (Actor) teamMembers.elementAt(j)).id == id) {
        return actor;
      }
    }
    return null;
  }

  /**
   * An existing entry is updated in place, so other holders of that object see the change, and the
   * id is never added twice. Position, task and path fields are not copied.
   */
  public static void putEntry(Actor entry) {
    Actor actor = null;
    if ((actor = findEntry(entry.id)) != null) {
      actor.state = entry.state;
      actor.active = entry.active;
      actor.profile = entry.profile;
      actor.label = entry.label;
      actor.avatar = entry.avatar;
      actor.flags = entry.flags;
      return;
    }
    teamMembers.addElement(entry);
  }

  /**
   * Target and path are copied only when srcEntry belongs to the active task; otherwise the entry
   * with srcEntry's id is removed.
   */
  public static void copyEntry(Actor destEntry, Actor srcEntry) {
    if (srcEntry.mapId == currentMapId) {
      destEntry.state = 0;
      destEntry.active = false;
      destEntry.targetX = srcEntry.targetX;
      destEntry.targetY = srcEntry.targetY;
      destEntry.pathX = srcEntry.pathX;
      destEntry.pathY = srcEntry.pathY;
      destEntry.mapId = srcEntry.mapId;
      destEntry.path = null;
    } else {
      removeById(srcEntry.id);
    }
  }

  /**
   * Entry 0 always stays at the head; only slots 1 and 2 are compared.
   */
  public static void sortEntries() {
    if (teamMembers.size() < 3) {
      return;
    }
    Actor headEntry = (Actor) teamMembers.elementAt(0);
    Actor secondEntry = (Actor) teamMembers.elementAt(1);
    Actor thirdEntry = (Actor) teamMembers.elementAt(2);
    // Keep active entries ahead of inactive ones
    if ((!secondEntry.active) && (thirdEntry.active)) {
      teamMembers.removeAllElements();
      teamMembers.addElement(headEntry);
      teamMembers.addElement(thirdEntry);
      teamMembers.addElement(secondEntry);
    }
  }

  /**
   * pathX and pathY of -1 together with a null route make the path start over toward the new
   * target. The local player's avatar is not moved here.
   */
  public static void setEntryTarget(Actor entry, short destMapId, int destX, int destY) {
    entry.mapId = destMapId;
    entry.targetX = destX;
    entry.targetY = destY;
    entry.pathX = -1;
    entry.pathY = -1;
    entry.path = null;
    if ((entry.avatar != null) && (entry.id != player.id)) {
      entry.avatar.x = (short) destX;
      entry.avatar.y = (short) destY;
    }
  }

  /**
   * The player's own entry is left out, and a snapshot from snapshotById is preferred over the
   * vector's copy of the same id.
   */
  public static void rebuildEntries() {
    Vector kept = new Vector();
    for (int j = 0; j < teamMembers.size(); j++) {
      Actor queuedEntry = (Actor) teamMembers.elementAt(j);
      Actor snapshotEntry = getEntryById(queuedEntry.id);
      if (queuedEntry.id != player.id) {
        if (snapshotEntry != null) {
          kept.addElement(snapshotEntry);
        } else {
          kept.addElement(queuedEntry);
        }
      }
    }
    // The snapshots are collected before these two tables are cleared, because getEntryById reads
    // snapshotById; clearing first would make every lookup miss and keep only the stale vector
    // copies.
    snapshotById.clear();
    playerSnapshots.removeAllElements();

    for (int j = 0; j < kept.size(); j++) {
      addSnapshot((Actor) kept.elementAt(j), true);
    }
  }

  /**
   * Inactive entries keep their old task and target.
   */
  public static void updateActiveEntries(short destMapId, int destX, int destY) {
    for (int j = 0; j < teamMembers.size(); j++) {
      Actor entry = (Actor) teamMembers.elementAt(j);
      if (entry.active) {
        setEntryTarget(entry, destMapId, destX, destY);
      }
    }
  }

  // Each active follower walks after the entry in front of it
  private static void updateFollowers() {
    Actor frontEntry = (Actor) teamMembers.elementAt(0);
    // When locked, the head entry always aims at the player's position and skips the task check
    // below.
    if (isTeamLeader) {
      frontEntry.targetX = player.posX;
      frontEntry.targetY = player.posY;
    } else {
      if (frontEntry.mapId != currentMapId) {
        return;
      }
    }
    for (int i = 1; i < teamMembers.size(); i++) {
      Actor followerEntry = (Actor) teamMembers.elementAt(i);
      if (followerEntry.active) {
        followerEntry.path = null;
        // A taskId of -1 means the leader has no task to share, so the follower is left as it is.
        if ((followerEntry.mapId == frontEntry.mapId) && (frontEntry.mapId != -1)) {
          int[] trailPoint = null;
          byte frontDir = 0;

          if (frontEntry.id == player.id) {
            trailPoint = player.trailPosition();
            frontDir = player.direction;
          } else {
            trailPoint = frontEntry.trailPosition();
            frontDir = frontEntry.direction;
          }

          if (followerEntry.id == player.id) {
            int gapX = 0;
            int gapY = 0;
            // Too far behind: jump straight to the leader's trail point
            if ((gapX = player.posX - trailPoint[0]) * gapX + (gapY = player.posY - trailPoint[1]) * gapY > screenWidth / 2 * (
              screenWidth / 2)) {
              player.posX = (short) trailPoint[0];
              player.posY = (short) trailPoint[1];
              player.direction = frontDir;
              if (player.animation != Player.walkFrames[frontDir]) {
                player.animation = Player.walkFrames[frontDir];
              }
              player.target = null;
              // Dropping cachedImage stops the old cached image from being reused after the
              // position jumps.
              cachedImage = null;
              clampView();
            } else if (player.moveToward(trailPoint[0], trailPoint[1])) {
              if (player.animation != Player.walkFrames[player.direction]) {
                player.animation = Player.walkFrames[player.direction];
              }
            } else if (player.animation != Player.standFrames[player.direction]) {
              player.animation = Player.standFrames[player.direction];
            }

          } else if (followerEntry.moveToward(trailPoint[0], trailPoint[1])) {
            if (followerEntry.animation != Player.walkFrames) {
              followerEntry.setAnimation(Player.walkFrames);
            }
          } else if (followerEntry.animation != Player.standFrames) {
            followerEntry.setAnimation(Player.standFrames);
          }
          frontEntry = followerEntry;
        } else if (frontEntry.mapId != -1) {
          setEntryTarget(followerEntry, frontEntry.mapId, frontEntry.targetX, frontEntry.targetY);
        }
      }
    }
  }

  public static Actor getEntryById(int id) {
    return (Actor) snapshotById.get(new Integer(id));
  }

  public BattleCanvas() {
    // Passing false keeps key events delivered to the usual key callbacks.
    super(false);
    setFullScreenMode(true);
    instance = this;
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
    maxCameraX = -1;
    maxCameraY = -1;
    // One failed load skips every image after it, leaving those fields null.
    try {
      btnRightKey = Image.createImage("/point/rightkey.png");

      btnLeftKey = Image.createImage("/point/leftkey.png");

      btnChat = Image.createImage("/point/chat.png");

      btnBag = Image.createImage("/point/bag.png");

      btnOk = Image.createImage("/point/ok.png");

      btnPlayers = Image.createImage("/point/players.png");

      btnSmallMap = Image.createImage("/point/smap.png");

      btnUp = Image.createImage("/point/up.png");

      btnDown = Image.createImage("/point/down.png");

      btnLeft = Image.createImage("/point/left.png");

      btnRight = Image.createImage("/point/right.png");

      btnName = Image.createImage("/point/name.png");

      btnRecall = Image.createImage("/point/recall.png");

      btnMsg = Image.createImage("/point/msg.png");

      btnShow = Image.createImage("/point/show.png");

      btnSeven = Image.createImage("/point/seven.png");

      btnNine = Image.createImage("/point/nine.png");

    } catch (IOException e) {}

    byte[] savedAccount;
    // The menu label is chosen only when the account record exists. A blank or whitespace-only
    // name selects the second label.
    if ((savedAccount = readTypedRecord("itimes_data", (byte) 1)) != null)
    {
      if ((GameScreen.accountName = fromUtfBytes(savedAccount)) != null
        && GameScreen.accountName.trim().length() > 0) {
        GameScreen.menuLabels[0] = "快速进入";
      }
      else {
        GameScreen.menuLabels[0] = "快速注册";
      }
    }
    dialog = new GameScreen((byte) 0);
  }

  public static void loadResources() {
    // Any other exception ends loading silently, so later sprites, the task map and the cache may
    // stay unset.
    try {
      defaultSprites[0] = loadSprite("defaultNpc.p");
      defaultSprites[1] = loadSprite("defaultArmy.p");
      defaultSprites[3] = loadSprite("defaultMonster.p");
      defaultSprites[4] = loadSprite("defaultItemNpc.p");
      charSprites[0] = loadSprite("_male");
      charSprites[1] = loadSprite("_female");
      doorSprite = loadSprite("door.p");
      petSprite = loadSprite("pet.p");
      charsSprite = loadSprite("chars");
      bodySprite = loadSprite("body");
      // Failure here skips only the remaining icons, sealImage and ptImage; the rest of loading
      // still runs.
      try {
        (iconImages = new Image[3])[0] = Image.createImage("/mail.png");
        iconImages[1] = Image.createImage("/message.png");
        iconImages[2] = Image.createImage("/bag.png");
        iconWidths[0] = (short) iconImages[0].getWidth();
        iconWidths[1] = (short) iconImages[1].getWidth();
        iconWidths[2] = (short) iconImages[2].getWidth();

        sealImage = Image.createImage("/seal.png");
        ptImage = Image.createImage("/pt.png");
        ptWidth = ptImage.getWidth();
      } catch (Exception e) {}
      loadEffectSprites();
      effectSprite = loadSprite("effect.p");
      dieSprite = loadSprite("die.p");
      daSprites[0] = loadSprite("da_male");
      daSprites[1] = loadSprite("da_female");
      daWeaponSprites[0] = loadSprite("da_male_weapon");
      daWeaponSprites[1] = loadSprite("da_female_weapon");
      byte[] data = readTypedRecord("taskui_data", (byte) 0);
      // Without a stored index the store is made afresh; a stored one is parsed below.
      if (data == null) {
        // The store is deleted before it is saved again so that it holds only the newly serialized
        // map.
        try {
          RecordStore.deleteRecordStore("taskui_data");
        } catch (Exception e) {}
        taskRecordSlots.clear();
        data = serializeTaskRecordSlots();
        saveTypedRecord("taskui_data", data, (byte) 0);
      }
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      // Layout: a short count, then count pairs of short key and short value. A truncated stream
      // stops the loop and keeps the pairs read so far.
      try {
        int count = input.readShort();
        for (int n = 0; n < count; n++) {
          Integer key = new Integer(input.readShort());
          Integer value = new Integer(input.readShort());
          taskRecordSlots.put(key, value);
        }
      } catch (Exception e) {}
      finally {
        try {
          input.close();
        } catch (Exception e) {}
      }

      createPlayer(100, 100);
      deserializeCache(readRecord("cache"));
    } catch (Exception e) {}

  }

  /**
   * Returns 0 for an empty map or when no value is positive. The short cast is lossless because
   * every value was read as a short.
   */
  private static short maxValue() {
    short max = 0;
    Enumeration values = taskRecordSlots.elements();
    Integer value = null;
    while (values.hasMoreElements()) {
      value = (Integer) values.nextElement();
      if (value.intValue() > max) {
        max = (short) value.intValue();
      }
    }
    return max;
  }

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
                            GameScreen.drawTextBox(screen, -1, -1, wrapText("\u8bf7\u7a0d\u5019...", 160, GameScreen.font),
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
                                // After the first battle frame sets battleSceneCached, this block is
                                // skipped and each frame only copies cachedImage. Tiles, objects
                                // and the image band are therefore drawn once per battle start,
                                // not every frame.
                                if (!BattleCanvas.battleSceneCached) {
                                    // Pre-render the static battle scene into the cached image once
                                    paintTiles(BattleCanvas.bufferGraphics);
                                    Graphics imageGraphics = BattleCanvas.cachedImage.getGraphics();
                                    buildRenderList();
                                    paintObjects(imageGraphics);
                                    GameScreen.fillTranslucent(imageGraphics, -1862270977, 0, 0,
                                            BattleCanvas.bufferWidth, BattleCanvas.bufferHeight);
                                    BattleCanvas.battleSceneCached = true;
                                }
                                g.drawImage(BattleCanvas.cachedImage, 0, 0, 0);
                            } else {
                                paintView(g);
                            }
                            // The acting unit is drawn last so that it appears on top
                            Cell topUnit = null;
                            if (allies != null) {
                                for (int i = 0; i < allies.length; i++) {
                                    if (allies[i] != null) {
                                        if (allies[i] == BattleCanvas.actingUnit) {
                                            topUnit = BattleCanvas.actingUnit;
                                        } else {
                                            allies[i].paint(g, (short) 0, (short) 0);
                                        }
                                    }
                                }
                            }
                            if (enemies != null) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].visible) {
                                        if (enemies[i] == BattleCanvas.actingUnit) {
                                            topUnit = BattleCanvas.actingUnit;
                                        } else {
                                            enemies[i].paint(g);
                                        }
                                    }
                                }
                            }
                            if (allyPets != null) {
                                for (int i = 0; i < allyPets.length; i++) {
                                    if (allyPets[i] != null) {
                                        if (allyPets[i] == BattleCanvas.actingUnit) {
                                            topUnit = BattleCanvas.actingUnit;
                                        } else {
                                            allyPets[i].paint(g);
                                        }
                                    }
                                }
                            }
                            if (enemyPets != null) {
                                for (int i = 0; i < enemyPets.length; i++) {
                                    if (enemyPets[i] != null) {
                                        if (enemyPets[i] == BattleCanvas.actingUnit) {
                                            topUnit = BattleCanvas.actingUnit;
                                        } else {
                                            enemyPets[i].paint(g);
                                        }
                                    }
                                }
                            }
                            // A unit matching actingUnit is drawn only here, once, after every
                            // other unit, even if it sits in more than one array.
                            if (topUnit != null) {
                                if (topUnit instanceof Player) {
                                    ((Player) topUnit).paint(g, (short) 0, (short) 0);
                                } else if (topUnit instanceof Npc) {
                                    ((Npc) topUnit).paint(g);
                                } else if (topUnit instanceof Pet) {
                                    ((Pet) topUnit).paint(g);
                                }
                            }
                            // HUDs are drawn in a second pass, so no unit body covers another
                            // unit's HUD. Unlike bodies, hero slot HUDs are drawn even when the
                            // slot is not visible.
                            if (allies != null) {
                                for (int i = 0; i < allies.length; i++) {
                                    if (allies[i] != null) {
                                        allies[i].paintHud(g);
                                    }
                                }
                            }
                            if (enemies != null) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].paintHud(g);
                                    }
                                }
                            }
                            if (allyPets != null) {
                                for (int i = 0; i < allyPets.length; i++) {
                                    if (allyPets[i] != null) {
                                        allyPets[i].paintHud(g);
                                    }
                                }
                            }
                            if (enemyPets != null) {
                                for (int i = 0; i < enemyPets.length; i++) {
                                    if (enemyPets[i] != null) {
                                        enemyPets[i].paintHud(g);
                                    }
                                }
                            }
                            if (BattleCanvas.actionCaption != null && !BattleCanvas.actionCaption.equals("")) {
                                // The box is 2 px wider than the text on each side and centered;
                                // the anchor is HCENTER | TOP, so the string is centered on the same
                                // axis.
                                int boxWidth = GameScreen.font.stringWidth(BattleCanvas.actionCaption) + 4;
                                int boxHeight = GameScreen.lineHeight;
                                GameScreen.drawBox(g, (BattleCanvas.screenWidth - boxWidth) / 2, 1, boxWidth, boxHeight, false);
                                g.setColor(0);
                                g.drawString(BattleCanvas.actionCaption, BattleCanvas.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
                            }
                            boolean drawCursor = true;
                            boolean cursorAfterBar = false;
                            boolean showOptions = false;
                            boolean showList = false;
                            cursorCheck:
                            {
                                switch (BattleCanvas.battleState) {
                                    case 0:
                                        drawCommandRing(g, BattleCanvas.menuRadius);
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
                                        Cell[] targets = enemies;
                                        if (BattleCanvas.targetGroup == 4) {
                                            targets = enemyPets;
                                        }
                                        // When findNextUnit returns -1 for the current tab, the
                                        // cursor falls back to the first hero slot found from
                                        // index 0, and the tab becomes 1.
                                        if ((BattleCanvas.targetCursor = findNextUnit(targets, BattleCanvas.targetCursor, false, (byte) 0)) == -1) {
                                            targets = enemies;
                                            BattleCanvas.targetCursor = findNextUnit(enemies, 0, false, (byte) 0);
                                            BattleCanvas.targetGroup = 1;
                                        }
                                        short targetX = targets[BattleCanvas.targetCursor].posX;
                                        int targetTop = targets[BattleCanvas.targetCursor].posY - targets[BattleCanvas.targetCursor].getHeight(0);
                                        short offsetX = targets[BattleCanvas.targetCursor].getFrameWidth(0);
                                        short targetHeight = targets[BattleCanvas.targetCursor].getHeight(0);
                                        // The marker bobs 0 or 5 px, switching every 5 animation
                                        // ticks: animTick 0 to 4 gives 0, and 5 to 9 gives 5.
                                        GameScreen.drawButton(g, (byte) 4, targetX + offsetX + (int) (BattleCanvas.animTick / 5L % 2L) * 5,
                                                targetTop + (targetHeight - GameScreen.getButtonSet().getWidth(4)) / 2);
                                        break cursorCheck;
                                    }
                                    case 11: {
                                        Cell[] targets = allies;
                                        if (BattleCanvas.targetGroup == 3) {
                                            targets = allyPets;
                                        }
                                        // Same fallback as the hero side, to the allies array and
                                        // tab 0; allowSelf is passed to both searches.
                                        if ((BattleCanvas.targetCursor = findNextUnit(targets, BattleCanvas.targetCursor, BattleCanvas.allowSelf, (byte) 0)) == -1) {
                                            targets = allies;
                                            BattleCanvas.targetCursor = findNextUnit(allies, 0, BattleCanvas.allowSelf, (byte) 0);
                                            BattleCanvas.targetGroup = 0;
                                        }
                                        short targetX = targets[BattleCanvas.targetCursor].posX;
                                        int targetTop = targets[BattleCanvas.targetCursor].posY - targets[BattleCanvas.targetCursor].getHeight(0);
                                        short targetHeight = targets[BattleCanvas.targetCursor].getHeight(0);
                                        // This marker sits left of the target, so the 0 or 5 px
                                        // bob moves it further left instead of right.
                                        GameScreen.drawButton(g, (byte) 6,
                                                targetX - GameScreen.getButtonSet().getHeight(6) - (int) (BattleCanvas.animTick / 5L % 2L) * 5,
                                                targetTop + (targetHeight - GameScreen.getButtonSet().getWidth(4)) / 2);
                                        break cursorCheck;
                                    }
                                    case 12:
                                        GameScreen.drawTextBox(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 0);
                                        break cursorCheck;
                                    case 13:
                                        GameScreen.drawTextBox(g, -1, -1,
                                                wrapText(BattleCanvas.battleMessage, BattleCanvas.screenWidth, GameScreen.font),
                                                null, null, 4);
                                        break cursorCheck;
                                    case 14:
                                    case 16:
                                        // States 14 and 16 must pass this pet check and then the
                                        // player check below; failing either hides the cursor.
                                        if (!BattleCanvas.player.pet.isReady() || BattleCanvas.battleIndex > 0 && !BattleCanvas.petCanCommand) {
                                            drawCursor = false;
                                        }
                                        break;
                                    default:
                                        break cursorCheck;
                                }
                                // Only states 1, 14, 15 and 16 reach this check; every other state
                                // leaves the block early. Because && binds tighter than ||, the
                                // cursor is hidden when the player is not ready, or when
                                // battleIndex is above 0 and auto-move is off.
                                if (!BattleCanvas.player.isReady() || BattleCanvas.battleIndex > 0 && !BattleCanvas.playerCanCommand) {
                                    drawCursor = false;
                                }
                                if (drawCursor) {
                                    drawCommandRing(g, BattleCanvas.menuRadius);
                                }
                            }
                            drawStatusBar(g, Graphics.BOTTOM, 3);
                            // States 5, 8 and 9 draw the cursor after the status bar, so it sits
                            // on top of the bar.
                            if (cursorAfterBar) {
                                drawCommandRing(g, BattleCanvas.menuRadius);
                            }
                            if (showOptions) {
                                drawList(g, BattleCanvas.usableItems, -1, -1,
                                        BattleCanvas.itemCursor, true);
                            }
                            if (showList) {
                                drawListBox(g, BattleCanvas.skillLabels, -1, -1,
                                        BattleCanvas.battleState == 5 ? BattleCanvas.skillCursor : BattleCanvas.subSkillCursor, 0);
                            }
                        } else {
                            // In the field (not in battle) -- map rendering
                            paintView(screen);
                            paintObjects(screen);
                            // In playerDisplayMode 3 the player's body is not drawn.
                            if (BattleCanvas.playerDisplayMode != 3) {
                                BattleCanvas.player.paintBody(screen);
                            }
                        }
                        // The minimap is shown only in the field, with no dialog, and when
                        // minimapMode is not 1.
                        if (BattleCanvas.minimapMode != 1 && BattleCanvas.battleIndex < 0 && BattleCanvas.dialog == null) {
                            short shownMinimapMode = BattleCanvas.minimapMode;
                            // Minimap
                            Graphics mapG = screen;
                            mapG.setColor(minimapFrameColor);
                            int mapPlayerX = BattleCanvas.player.getMinimapX() + minimapX;
                            int mapPlayerY = BattleCanvas.player.getMinimapY() + minimapY;
                            int miniX = BattleCanvas.player.getMinimapX();
                            int miniY = BattleCanvas.player.getMinimapY();
                            // With tiles wider than tall, minimap x is doubled: pixelX 10 gives
                            // 30+10+10 = 50 instead of 40. Entities, NPCs and doors
                            // apply the same rule so they stay aligned with the player marker.
                            if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                mapPlayerX = mapPlayerX + BattleCanvas.player.getMinimapX();
                                miniX += BattleCanvas.player.getMinimapX();
                            }
                            // This is a 64x64 window centered on the player and clamped to the
                            // minimap image. With a 100 px wide image and miniX 90, 90+32
                            // exceeds 100, so viewX is 36 and the window shows columns 36 to 99. A
                            // An image under 64 px ends with a view of 0.
                            int viewX = miniX - 32;
                            int viewY = miniY - 32;
                            if (miniX + 32 > minimapImage.getWidth()) {
                                viewX = minimapImage.getWidth() - 64;
                            }
                            if (miniY + 32 > minimapImage.getHeight()) {
                                viewY = minimapImage.getHeight() - 64;
                            }
                            if (viewX < 0) viewX = 0;
                            if (viewY < 0) viewY = 0;
                            int rectW = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
                            int rectH = minimapImage.getHeight() > 64 ? 64 : minimapImage.getHeight();
                            mapG.drawRect(minimapX - 1, minimapY - 1, rectW + 1, rectH + 1);
                            mapG.setClip(minimapX, minimapY, rectW, rectH);
                            // Drawing the minimap image at minimapX - viewX puts column viewX at the
                            // minimap's left edge; every marker subtracts viewX for the same
                            // reason.
                            mapG.drawImage(minimapImage, minimapX - viewX, minimapY - viewY, Graphics.TOP | Graphics.LEFT);
                            // blinkCounter advances once per paint, and every blinkPeriod frames
                            // blinkIndex steps through blinkColors. The same index also reads
                            // blueOrangeColors, blueYellowColors and doorMarkerColors.
                            blinkCounter++;
                            if (blinkCounter % blinkPeriod == 0) {
                                blinkIndex++;
                                if (blinkIndex >= blinkColors.length) {
                                    blinkIndex = 0;
                                }
                            }
                            mapG.setColor(blinkColors[blinkIndex]);
                            // With mapFormat 0, markers are shifted by mapOffsetX and mapOffsetY; with
                            // 1, they use fixed small offsets; any other value draws no marker.
                            if (mapFormat == 0) {
                                mapG.fillRect(mapPlayerX - mapOffsetX - viewX,
                                        mapPlayerY - mapOffsetY - viewY, 3, 3);
                            } else if (mapFormat == 1) {
                                mapG.fillRect(mapPlayerX - viewX - 1,
                                        mapPlayerY - viewY - 2, 3, 3);
                            }
                            // A minimapMode above 1 adds entities and the colorMode 0 and 2 NPCs;
                            // colorMode 1 and 3 NPCs always show and blink.
                            if (shownMinimapMode > 1) {
                                for (int i = 0; i < entities.length; i++) {
                                    Actor ent = entities[i];
                                    // Inactive entities and entities with 0 hp get no marker.
                                    if (!ent.active || ent.onField == 0) continue;
                                    int entPx = ent.tileX + minimapX;
                                    int entPy = ent.tileY + minimapY;
                                    mapG.setColor(0xff0000);
                                    if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                        entPx += ent.tileX;
                                    }
                                    int entX = entPx - viewX;
                                    int entY = entPy - viewY;
                                    if (mapFormat == 0) {
                                        mapG.fillRect(entX - mapOffsetX, entY - mapOffsetY, 3, 3);
                                    } else if (mapFormat == 1) {
                                        mapG.fillRect(entX - 2, entY - 2, 3, 3);
                                    }
                                }
                            }
                            Actor mon = null;
                            for (int i = 0; i < npcs.length; i++) {
                                mon = npcs[i];
                                if (!mon.active) continue;
                                int monPx = mon.tileX + minimapX;
                                int monPy = mon.tileY + minimapY;
                                // A colorMode outside 0 to 3 keeps whatever color the previous
                                // marker set.
                                switch (mon.colorMode) {
                                    case 0:
                                        if (shownMinimapMode > 1) {
                                            mapG.setColor(255);
                                        } else {
                                            continue;
                                        }
                                        break;
                                    case 1:
                                        mapG.setColor(blueOrangeColors[blinkIndex]);
                                        break;
                                    case 2:
                                        if (shownMinimapMode > 1) {
                                            mapG.setColor(0x808080);
                                        } else {
                                            continue;
                                        }
                                        break;
                                    case 3:
                                        mapG.setColor(blueYellowColors[blinkIndex]);
                                        break;
                                }
                                if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                    monPx = mon.tileX + minimapX + mon.tileX;
                                }
                                int monX = monPx - viewX;
                                int monY = monPy - viewY;
                                if (mapFormat == 0) {
                                    mapG.fillRect(monX - mapOffsetX, monY - mapOffsetY, 3, 3);
                                } else if (mapFormat == 1) {
                                    mapG.fillRect(monX - 2, monY - 2, 3, 3);
                                }
                            }
                            // Each doors row holds x at index 0 and y at index 1, and is
                            // drawn with the blinking doorMarkerColors.
                            for (int i = 0; i < doors.length; i++) {
                                int colPx = doors[i][0] + minimapX;
                                int colPy = doors[i][1] + minimapY;
                                if (BattleCanvas.tileWidth > BattleCanvas.tileHeight) {
                                    colPx = doors[i][0] + minimapX + doors[i][0];
                                }
                                int colX = colPx - viewX;
                                int colY = colPy - viewY;
                                mapG.setColor(doorMarkerColors[blinkIndex]);
                                if (mapFormat == 0) {
                                    mapG.fillRect(colX - mapOffsetX, colY - mapOffsetY, 3, 3);
                                } else if (mapFormat == 1) {
                                    mapG.fillRect(colX - 1, colY - 1, 3, 3);
                                }
                            }
                            // Tile coordinates are the pixel position divided by the tile size:
                            // tileX 100 with tileWidth 16 shows 6.
                            String coordText = mapName + "(" +
                                    (short) (BattleCanvas.player.posX / BattleCanvas.tileWidth) + " , " +
                                    (short) (BattleCanvas.player.posY / BattleCanvas.tileHeight) + ")";
                            int textW = GameScreen.font.stringWidth(coordText);
                            // Scroll the coordinate text from right to left, wrapping around
                            if (coordTextX + textW < minimapX - 10) {
                                coordTextX = BattleCanvas.screenWidth + 10;
                            } else {
                                coordTextX -= 2;
                            }
                            mapG.setClip(minimapX, minimapY,
                                    minimapImage.getWidth(), minimapImage.getHeight());
                            drawText(mapG, coordText, coordTextX,
                                    1, Graphics.TOP | Graphics.LEFT, 13421772);
                            // A 3 px bar sits 1 px below the minimap frame, colored by
                            // barColors[colorIndex].
                            int stripWidth = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
                            int baseY = minimapY + (minimapImage.getHeight() > 64 ? 64 : minimapImage.getHeight()) + 1;
                            mapG.setClip(minimapX - 1, baseY, stripWidth + 1, 3);
                            mapG.setColor(barColors[colorIndex]);
                            mapG.fillRect(minimapX - 1, baseY, stripWidth + 1, 3);
                            mapG.setColor(0);
                            mapG.drawRect(minimapX - 1, baseY, stripWidth, 2);
                            // The clip is widened back to the full screen so later drawing in this
                            // frame is not cut to the minimap.
                            mapG.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    // An open dialog replaces the auto-battle list and the queued message.
                    if (BattleCanvas.dialog != null) {
                        BattleCanvas.dialog.paint(screen);
                    } else {
                        int tabWidth;
                        if (BattleCanvas.inTeam && BattleCanvas.battleIndex < 0) {
                            // The tab is four CJK characters wide plus 10 px padding: a
                            // cjkCharWidth of 12 gives 58.
                            tabWidth = (GameScreen.cjkCharWidth << 2) + 10;
                            int tabHeight = GameScreen.lineHeight + 10;
                            int tabX = screenWidth - tabWidth;
                            int tabY = screenHeight - tabHeight;
                            int y = 30;
                            Actor actor;
                            for (int i = 0; i < teamMembers.size(); i++) {
                                actor = (Actor) teamMembers.elementAt(i);
                                // Every actor in teamMembers is listed except those sharing the
                                // player's id, one line per actor starting at y 30.
                                if (actor.id != player.id) {
                                    int textColor;
                                    if (actor.teamRole == 2) {
                                        textColor = 16742263;
                                    } else if (actor.active) {
                                        textColor = 7322617;
                                    } else {
                                        textColor = 7399792;
                                    }
                                    drawText(screen, actor.name, 4, y, Graphics.TOP | Graphics.LEFT, textColor);
                                    y += GameScreen.rowHeight;
                                }
                            }
                            // The tab is hidden while isTeamLeader is set; only roles 0 and 1
                            // have a label.
                            if (!isTeamLeader) {
                                if (teamRole == 1) {
                                    GameScreen.drawTab(screen, tabX, tabY - 22,
                                            tabWidth, tabHeight, "\u72ec\u7acb\u884c\u52a8", true);
                                } else if (teamRole == 0) {
                                    GameScreen.drawTab(screen, tabX, tabY - 22,
                                            tabWidth, tabHeight, "\u8ddf\u968f\u961f\u957f", true);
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
                    if (BattleCanvas.messageShown) {
                        drawScroll(screen);
                    }
                    drawIcons(screen);
                }
            }
            // On-screen buttons
            screen.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            screen.drawImage(btnShow, 0, 0, Graphics.TOP | Graphics.LEFT);
            // x0, one eighth of the screen width, is the column step for the button rows; y0 lies
            // 12 px above the bottom edge.
            int x0 = screenWidth / 8;
            int y0 = screenHeight - 12;
            if (touchButtonsShown) {
                if (dialog == null) {
                    if (battleIndex < 0) {
                        // In the field, ten buttons sit 24 px apart around the screen center, from
                        // -108 to +108.
                        x0 = screenWidth / 2;
                        screen.drawImage(btnLeftKey, x0 - 108, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnPlayers, x0 - 84, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnBag, x0 - 60, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnSmallMap, x0 - 36, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnName, x0 - 12, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnOk, x0 + 12, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnChat, x0 + 36, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnRecall, x0 + 60, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnMsg, x0 + 84, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnRightKey, x0 + 108, y0, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // In battle, the row rises by 30 px and the team button moves to the
                        // top-right corner.
                        y0 -= 30;
                        screen.drawImage(btnChat, screenWidth - 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                        // the '*' button below it (chat log), where pointerReleased looks for it
                        screen.drawImage(btnMsg, screenWidth - 20, 50, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnLeftKey, x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnUp, x0 << 1, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnDown, 3 * x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnOk, x0 << 2, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnLeft, screenWidth - 3 * x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnRight, screenWidth - (x0 << 1), y0, Graphics.HCENTER | Graphics.VCENTER);
                        screen.drawImage(btnRightKey, screenWidth - x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (dialog.screenType == 1 && dialog.menuState == 11 || dialog.menuState == 110
                        || dialog.screenType == 3 || dialog.screenType == 8
                        || dialog.screenType == 7 || dialog.screenType == 6
                        || dialog.screenType == 4 || dialog.screenType == 11) {
                    // In the condition above, && binds tighter than ||. screenType 1 is required
                    // only together with menuState 11; menuState 110 and screen types 3, 4, 6, 7,
                    // 8 and 11 match on their own.
                    screen.drawImage(btnLeftKey, x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnUp, x0 << 1, y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnDown, 3 * x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnOk, x0 << 2, y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnLeft, screenWidth - 3 * x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnRight, screenWidth - (x0 << 1), y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnRightKey, screenWidth - x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                } else if (dialog.screenType == 1 && dialog.menuState == 2
                        || dialog.menuState == 12 || dialog.menuState == 4 || dialog.menuState == 8 || dialog.menuState == 18
                        || dialog.menuState == 111 || dialog.menuState == 7 || dialog.menuState == 9 || dialog.menuState == 10
                        || dialog.menuState == 20 || dialog.menuState == 19 || dialog.menuState == 15 || dialog.menuState == 22
                        || dialog.menuState == 17 || dialog.menuState == 24 || dialog.menuState == 25 || dialog.menuState == 0) {
                    // In the condition above, only menuState 2 is tied to screenType 1; every
                    // other listed menuState matches on any screen type. This branch shows only
                    // the chat and map buttons.
                    touchButtonsShown = true;
                    screen.drawImage(btnLeftKey, x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                    screen.drawImage(btnRightKey, screenWidth - x0, y0, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            if (bottomMenuOpen) {
                // These buttons sit where pointerReleased looks for them, on every screen.
                x0 = screenWidth / 8;
                y0 = screenHeight - 12;
                screen.drawImage(btnSeven, x0 << 1, y0 - 24, Graphics.HCENTER | Graphics.VCENTER);
                screen.drawImage(btnNine, screenWidth - (x0 << 1), y0 - 24, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        } catch (Throwable ex) {
            return;
        }
    }

    public final void run() {
        while (iTimesMIDlet.instance.running) {
            try {
                frameKeys = keysDown;
                // Keeps only the odd-numbered bits of keysDown (mask 0xAAAA...AAAA) and clears
                // every even bit, so whatever the even bits record lasts exactly one frame.
                // frameKeys is copied before the mask, so it still holds the full value from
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
                        talkedNpcId = -1;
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
                            if (npcs != null) {
                                for (int i = 0; i < npcs.length; i++) {
                                    Actor monster = npcs[i];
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
                                            allies[i].slot = i;
                                            allies[i].update(frameTime, this);
                                            allies[i].highlighted = false;
                                        }
                                    }
                                }
                                if (enemies != null) {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i] != null) {
                                            enemies[i].slot = i;
                                            Cell enemy = enemies[i];
                                            enemy.frameIndex++;
                                            if (enemy.frameIndex == enemy.frames.length) {
                                                enemy.frameIndex = 0;
                                            }
                                            enemy.setFrame(enemy.frameIndex);
                                            // Past the middle of the offset sequence the sprite also slides 3 px per frame.
                                            if (enemy.fallOffsets != null && enemy.fallStep != -1) {
                                                enemy.fallOffsetX = enemy.fallOffsets[enemy.fallStep];
                                                if (enemy.fallStep < enemy.fallOffsets.length - 1) {
                                                    enemy.fallStep++;
                                                    if (enemy.fallStep > enemy.fallOffsets.length / 2) {
                                                        if (enemy.fallDir == 2) {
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
                                            allyPets[i].slot = i;
                                            allyPets[i].tick();
                                            allyPets[i].highlighted = false;
                                        }
                                    }
                                }
                                if (enemyPets != null) {
                                    for (int i = 0; i < enemyPets.length; i++) {
                                        if (enemyPets[i] != null) {
                                            enemyPets[i].slot = i;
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
                                        if (isNodeLocked(selectedCommand) && commandGroups != null) {
                                            search:
                                            for (int group = 0; group < commandGroups.length; group++) {
                                                for (int slot = 0; slot < commandGroups[group].length; slot++) {
                                                    if (!isNodeLocked(commandGroups[group][slot])) {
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
                                                        && !isNodeLocked(commandIds[i])) {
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
                                                            if (!isNodeLocked(commandGroups[group][slot])) {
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
                                                            if (!isNodeLocked(commandGroups[group][slot])) {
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
                                                        if (!isNodeLocked(commandGroups[group][slot])) {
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
                                                        if (!isNodeLocked(commandGroups[group][slot])) {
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
                                                        if (commandTurn == 0) {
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
                                                                if (commandTurn == 0) {
                                                                    switch (i) {
                                                                        case 0:
                                                                            command = "\u6280\u80fd";
                                                                            break;
                                                                        case 1:
                                                                            command = "\u9053\u5177";
                                                                            break;
                                                                        case 2:
                                                                            command = commandLabels[7];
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
                                                                // A tapped command is chosen as its key chooses it:
                                                                // remembered, and not while it is sealed.
                                                                if (isNodeLocked(buttonIds[i])) {
                                                                    command = null;
                                                                } else {
                                                                    selectedCommand = (byte) buttonIds[i];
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
                                                if (commandTurn == 0) {
                                                    playerCommand = selectedCommand;
                                                } else {
                                                    petCommand = selectedCommand;
                                                }
                                                // The command with id 0 sets action -1 and continues
                                                // without opening a list.
                                                if (command.equals("\u653b\u51fb")) {
                                                    if (commandTurn == 0) {
                                                        playerAction = -1;
                                                    } else {
                                                        petAction = -1;
                                                    }
                                                    enterActionCheck();
                                                    break;
                                                }
                                                // The command with id 1 opens the skill list (state
                                                // 5). The player side fills it with buildSkillLabels
                                                // and the pet side with buildPetSkillLabels. An empty
                                                // list shows a message through state 13 instead.
                                                if (command.equals("\u6280\u80fd")) {
                                                    battleState = 5;
                                                    if (commandTurn == 0) {
                                                        buildSkillLabels();
                                                    } else {
                                                        buildPetSkillLabels();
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
                                                    enterActionCheck();
                                                    break;
                                                }
                                                if (command.equals("\u9003\u8dd1")) {
                                                    playerAction = -3;
                                                    enterActionCheck();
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
                                    // Resources.checkAction. If outcome[0] is 1, the action is
                                    // replaced by -4 and committed. If outcome[2] is positive, a
                                    // message is shown instead. Otherwise outcome[3] chooses the
                                    // targeting state. Any value not listed leaves battleState at
                                    // 2, so the check repeats next frame.
                                    case 2: {
                                        int action = playerAction;
                                        Cell actor;
                                        if (commandTurn == 0) {
                                            actor = player;
                                        } else {
                                            actor = player.pet;
                                            action = petAction;
                                        }
                                        int[] outcome = Resources.checkAction(actor, action);
                                        if (outcome[0] == 1) {
                                            battleState = 3;
                                            targetMode = 0;
                                            actor.setAction(-4);
                                            if (commandTurn == 0) {
                                                playerAction = -4;
                                            } else {
                                                petAction = -4;
                                            }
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
                                                touchButtonsShown = false;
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
                                                player.pet.applyAction(player, player.slot, targetMode);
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
                                    // the skill's level is written into the slot chosen by
                                    // skillCursor. If the pet is alive, selection then moves to
                                    // the pet side and restores the pet's last command and skill
                                    // cursor. Otherwise the round is submitted in state 4.
                                    case 3:
                                        if (commandTurn == 0) {
                                            player.setAction(playerAction);
                                            if (playerAction > 0) {
                                                Resources skill = Resources.get(playerAction);
                                                player.skillSlots[skillCursor][2] = (short) skill.skillLevel;
                                            }
                                            if (player.pet != null && player.pet.isAlive()) {
                                                battleState = 14;
                                                commandTurn = 1;
                                                selectedCommand = petCommand;
                                                skillCursor = petSkillCursor;
                                                menuRadius = 0;
                                                break;
                                            }
                                            battleState = 4;
                                            break;
                                        }
                                        player.pet.setAction(petAction);
                                        battleState = 4;
                                        break;
                                    // State 4 submits the round. In the local battle (battleIndex
                                    // 0) resolveRound decides whether battleResult is 1 or 0, and
                                    // playback starts in state 6. Any other battle sends packet 66
                                    // for PvP or 51 otherwise, then waits in state 12.
                                    case 4: {
                                        if (battleIndex == 0) {
                                            if (arrangeTurns(allies, enemies, allyPets, enemyPets, round)) {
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
                                        int petActionId = player.pet == null ? 0 : player.pet.actionId;
                                        // Encodes the target as one signed byte: 0 for no target,
                                        // +(index+1) for side 1 and -(index+1) for side 2. A
                                        // targetUnit of kind 3 on side 1, or kind 4 on side 2, adds
                                        // 10 more. For example, index 2 on side 1 with kind 3
                                        // gives 13, and index 2 on side 2 with another kind gives
                                        // -3. The index must stay at or below 116 to fit in a
                                        // byte.
                                        if (player.targetSide == 1) {
                                            if (player.targetUnit.kind == 3) {
                                                playerTarget = (byte) (player.targetIndex + 11);
                                            } else {
                                                playerTarget = (byte) (player.targetIndex + 1);
                                            }
                                        } else if (player.targetSide == 2) {
                                            if (player.targetUnit.kind == 4) {
                                                playerTarget = (byte) -(player.targetIndex + 11);
                                            } else {
                                                playerTarget = (byte) -(player.targetIndex + 1);
                                            }
                                        }
                                        if (player.pet != null && player.pet.isAlive()) {
                                            // The pet's target uses the same encoding as the
                                            // player's. petTarget stays 0 when there is no living
                                            // pet.
                                            if (player.pet.targetSide == 1) {
                                                if (player.pet.targetUnit.kind == 3) {
                                                    petTarget = (byte) (player.pet.targetIndex + 11);
                                                } else {
                                                    petTarget = (byte) (player.pet.targetIndex + 1);
                                                }
                                            } else if (player.pet.targetSide == 2) {
                                                if (player.pet.targetUnit.kind == 4) {
                                                    petTarget = (byte) -(player.pet.targetIndex + 11);
                                                } else {
                                                    petTarget = (byte) -(player.pet.targetIndex + 1);
                                                }
                                            }
                                        }
                                        if (player.actionId == -2) {
                                            // Item use: item id in the high half, action code in the low half.
                                            playerActionId = ((Item) usableItems[itemCursor]).id << 16
                                                    | player.actionId & 0xffff;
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
                                            if (battleState == 5 && wasPressed(11, true) && commandTurn == 0) {
                                                battleState = 8;
                                                buildSkillLevelLabels();
                                            }
                                        } else {
                                            if (commandTurn == 0) {
                                                playerSkillCursor = skillCursor;
                                                playerAction = skillIds[skillCursor];
                                            } else {
                                                petSkillCursor = skillCursor;
                                                petAction = skillIds[skillCursor];
                                            }
                                            enterActionCheck();
                                        }
                                        // Number keys 12 to 20 pick skills 0 to 8 directly, so at
                                        // most nine skills can be reached by number. skillCursor
                                        // is a byte, so the list must stay under 128 entries.
                                        for (int i = 0; i < skillIds.length && i < 9; i++) {
                                            if (wasPressed(12 + i, true)) {
                                                if (i <= skillIds.length) {
                                                    skillCursor = (byte) i;
                                                    if (commandTurn == 0) {
                                                        playerSkillCursor = skillCursor;
                                                        playerAction = skillIds[skillCursor];
                                                    } else {
                                                        petSkillCursor = skillCursor;
                                                        petAction = skillIds[skillCursor];
                                                    }
                                                    enterActionCheck();
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // State 6 plays back roundSteps, one step at a time with
                                    // state 7. Once every step has played, the round resets: the
                                    // local battle increments round, the player side becomes
                                    // active again, and a nonzero battleResult ends the battle.
                                    case 6: {
                                        if (stepIndex == roundSteps.size()) {
                                            stepIndex = 0;
                                            if (battleIndex == 0) {
                                                round++;
                                            }
                                            menuRadius = 0;
                                            battleState = 1;
                                            selectedCommand = playerCommand;
                                            skillCursor = playerSkillCursor;
                                            allowSelf = false;
                                            commandTurn = 0;
                                            if (battleResult != 0) {
                                                round = 0;
                                                byte outcome;
                                                // The local battle works out and applies its own
                                                // outcome. A remote battle uses battleResult
                                                // directly as the outcome.
                                                if (battleIndex == 0) {
                                                    outcome = getOutcome();
                                                    sendBattleState(outcome);
                                                } else {
                                                    outcome = (byte) battleResult;
                                                }
                                                if (outcome == 1) {
                                                    // A win outside PvP deactivates the defeated
                                                    // entity. Unless the entity is permanent, it
                                                    // goes into respawnTimers keyed by id, with a
                                                    // delay in ms, for example 30 respawn seconds
                                                    // gives 30000. The remote path finds the entity
                                                    // by encounterEntityId and stops at the first
                                                    // non-permanent match.
                                                    if (!pvpBattle) {
                                                        if (battleIndex == 0) {
                                                            entities[encounterIndex].active = false;
                                                            if (!entities[encounterIndex].permanent) {
                                                                respawnTimers.put(new Integer(entities[encounterIndex].id),
                                                                        new Integer(entities[encounterIndex].respawnDelay * 1000));
                                                            }
                                                        } else {
                                                            for (int i = 0; i < entities.length; i++) {
                                                                if (entities[i].id == encounterEntityId) {
                                                                    entities[i].active = false;
                                                                    if (!entities[i].permanent) {
                                                                        respawnTimers.put(new Integer(entities[i].id),
                                                                                new Integer(entities[i].respawnDelay * 1000));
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
                                                screen.screenType = 51;
                                                setScreen(screen);
                                            }
                                            break;
                                        }
                                        // Step layout: [0] and [1] are the actor's group and
                                        // index, and [2] and [3] are the target's. Groups 0 and 2
                                        // both mean allies, 1 means enemies, 3 ally pets and 4
                                        // enemy pets. [4] is the action code and [5] the effect
                                        // kind. [6] and [7] equal to 0 add the opening and closing
                                        // effects.
                                        int[] step = (int[]) roundSteps.elementAt(stepIndex);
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
                                            actingUnit.addEffect(Cell.createEffect((byte) 2, new Object[]{target}));
                                        }
                                        switch (step[4]) {
                                            case -8:
                                                actingUnit.status = (byte) step[10];
                                                break;
                                            case -7:
                                                // The value passed is 16711680 (0xFF0000) when
                                                // step[11] is 1 and 16776960 (0xFFFF00) otherwise.
                                                // The same choice is made for kind 12 below.
                                                actingUnit.addEffect(Cell.createEffect((byte) 7,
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
                                                actingUnit.addEffect(Cell.createEffect((byte) 0,
                                                        new Object[]{target, new Integer(step[9]),
                                                        new Integer(step[11]), new Integer(step[14]),
                                                        new Integer(step[15]), new Integer(step[10])}));
                                                break;
                                            case 1:
                                                actingUnit.addEffect(Cell.createEffect((byte) 1,
                                                        new Object[]{target, new Integer(step[9]),
                                                        new Integer(step[11]), new Integer(step[14]),
                                                        new Integer(step[15]), new Integer(step[10])}));
                                                break;
                                            case 11:
                                                break;
                                            case 12:
                                                actingUnit.addEffect(Cell.createEffect((byte) 7,
                                                        new Object[]{String.valueOf(Math.abs(step[12])),
                                                        new Integer(step[11] == 1 ? 16711680 : 16776960),
                                                        new Integer(step[12]), new Integer(step[10])}));
                                                break;
                                            case 13:
                                                actingUnit.addEffect(Cell.createEffect((byte) 6,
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
                                                    target.addEffect(Cell.createEffect((byte) 7,
                                                            new Object[]{"", new Integer(0),
                                                            new Integer(0), new Integer(0)}));
                                                }
                                                if (step[10] <= 6) {
                                                    actingUnit.addEffect(Cell.createEffect((byte) 6,
                                                            new Object[]{new Byte((byte) step[5]), target,
                                                            new Integer(step[10])}));
                                                }
                                                if (step[10] == 15) {
                                                    actingUnit.addEffect(Cell.createEffect((byte) 100,
                                                            new Object[]{new Integer(2)}));
                                                    actingUnit.addEffect(Cell.createEffect((byte) 9, new Object[]{target}));
                                                }
                                                break;
                                            case 3:
                                                target.addEffect(Cell.createEffect((byte) 6,
                                                        new Object[]{new Byte((byte) step[5]),
                                                        new Integer(step[14]), new Integer(65280),
                                                        new Integer(step[15]), new Integer(255)}));
                                                break;
                                            case 4:
                                                actingUnit.addEffect(Cell.createEffect((byte) 6,
                                                        new Object[]{new Byte((byte) 104), target}));
                                                break;
                                            case 5:
                                                actingUnit.addEffect(Cell.createEffect((byte) 6,
                                                        new Object[]{new Byte((byte) 105), target,
                                                        new Integer(step[10]), new Integer(step[9])}));
                                                break;
                                            default:
                                                actingUnit.addEffect(Cell.createEffect((byte) 6,
                                                        new Object[]{new Byte((byte) step[5]),
                                                        new Integer(step[12]),
                                                        new Integer(step[13])}));
                                                break;
                                        }
                                        if (step[7] == 0) {
                                            actingUnit.addEffect(Cell.createEffect((byte) 100, new Object[]{new Integer(5)}));
                                            actingUnit.addEffect(Cell.createEffect((byte) 3, null));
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
                                            stepIndex++;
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
                                            if (commandTurn == 0) {
                                                buildSkillLabels();
                                            } else {
                                                buildPetSkillLabels();
                                            }
                                        } else if (wasPressed(9, true) || wasPressed(4, true)) {
                                            if (commandTurn == 0) {
                                                playerAction = skillIds[subSkillCursor];
                                            } else {
                                                petAction = skillIds[subSkillCursor];
                                            }
                                            enterActionCheck();
                                        }
                                        for (int i = 0; i < skillIds.length; i++) {
                                            if (wasPressed(12 + i, true)) {
                                                if (i <= skillIds.length) {
                                                    subSkillCursor = (byte) i;
                                                    if (commandTurn == 0) {
                                                        playerAction = skillIds[subSkillCursor];
                                                    } else {
                                                        petAction = skillIds[subSkillCursor];
                                                    }
                                                    enterActionCheck();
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
                                            enterActionCheck();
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
                                                // touchButtonsShown. A hit needs posX < x < posX+width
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
                                                                touchButtonsShown = true;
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
                                            byte petCursor = findNextUnit(enemyPets, targetCursor, false, (byte) 0);
                                            if (petCursor == -1) {
                                                targetCursor = findNextUnit(enemies, targetCursor, false, (byte) 0);
                                                targetGroup = 1;
                                            } else {
                                                targetCursor = petCursor;
                                            }
                                        } else if (wasPressed(2, true) || wasPressed(15, true)) {
                                            targetGroup = 1;
                                        } else if (wasPressed(10, true)) {
                                            targetCursor = 0;
                                            battleState = previousState;
                                        } else if (wasPressed(9, true) || wasPressed(4, true) || wasPressed(16, true)
                                                || singleEnemy) {
                                            if (commandTurn == 0) {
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
                                                player.pet.applyAction(targets[targetCursor], targetCursor, targetMode);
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
                                                                touchButtonsShown = true;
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
                                            targetCursor = findNextUnit(targets, targetCursor, allowSelf, (byte) 2);
                                        } else if (wasPressed(1, true) || wasPressed(19, true)) {
                                            targetCursor = findNextUnit(targets, targetCursor, allowSelf, (byte) 1);
                                        } else if (wasPressed(2, true) || wasPressed(15, true)) {
                                            targetGroup = 3;
                                            byte petCursor = findNextUnit(allyPets, targetCursor, allowSelf, (byte) 0);
                                            if (petCursor == -1) {
                                                targetCursor = findNextUnit(allies, targetCursor, allowSelf, (byte) 0);
                                                targetGroup = 0;
                                            } else {
                                                targetCursor = petCursor;
                                            }
                                        } else if (wasPressed(3, true) || wasPressed(17, true)) {
                                            targetGroup = 0;
                                        } else if (wasPressed(10, true)) {
                                            targetCursor = 0;
                                            battleState = previousState;
                                        } else if (wasPressed(9, true) || wasPressed(4, true) || wasPressed(16, true)) {
                                            if (commandTurn == 0) {
                                                player.applyAction(targets[targetCursor], targetCursor, targetMode);
                                            } else {
                                                player.pet.applyAction(targets[targetCursor], targetCursor, targetMode);
                                            }
                                            // For the player's action -2, the item is also
                                            // applied to the chosen target right here, after
                                            // applyAction.
                                            if (commandTurn == 0 && playerAction == -2) {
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
                                        if (player.pet.canAct() && (battleIndex <= 0 || petCanCommand)) {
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
                                // The queue runs automatically only when inTeam is on, the player
                                // is not the leader and the role is nonzero. Triggers and hints
                                // below run exactly when this condition is false.
                                if (inTeam && !isTeamLeader && teamRole != 0) {
                                    battleQueue.setAuto(true);
                                } else {
                                    battleQueue.setAuto(false);
                                }
                                player.update(frameTime, this);
                                clampView();
                                if (npcs != null) {
                                    for (int i = 0; i < npcs.length; i++) {
                                        npcs[i].update(frameTime, this);
                                    }
                                }
                                if (entities != null) {
                                    for (int i = 0; i < entities.length; i++) {
                                        entities[i].update(frameTime, this);
                                    }
                                }
                                Enumeration enumeration = snapshotById.elements();
                                while (enumeration.hasMoreElements()) {
                                    Actor effect = (Actor) enumeration.nextElement();
                                    // Only effects with state 0 are advanced, and the others are
                                    // left frozen.
                                    if (effect.state == 0) {
                                        effect.update(frameTime, this);
                                    }
                                }
                                if (inTeam) {
                                    updateFollowers();
                                }
                                for (int i = 0; i < teamMembers.size(); i++) {
                                    ((Actor) teamMembers.elementAt(i)).update(frameTime, this);
                                }
                                updateMessages();
                                updateTimers();
                                if (!inTeam || isTeamLeader || teamRole == 0) {
                                    updateDoors();
                                    // a prompt comes as the player walks into reach, not while he stands
                                    if (player.getState() == 1) {
                                        checkTalkPrompt();
                                        checkResourcePrompt();
                                    }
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
                    Object[] values = {new Short(currentMapId), new Short(player.posX), new Short(player.posY), queueData,
                            new Boolean(false)};
                    sendValues((byte) 55, values, false, 0L);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                }
                if (redraw || messageShown) {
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


	/**
	 * Only the head of actionQueue is handled per call. It returns 0 when the queue is empty or
	 * battleIndex is above -1, and 3 when the head waits on battleQueue. Otherwise it returns the
	 * head's state after handling. With underDialog set, a head whose runsUnderDialog flag is false is
	 * left alone.
	 */
	private static byte runActionQueueHead(boolean underDialog) {
		if(actionQueue.size()==0) {
			return 0;
		}
		
		if(battleIndex > -1) {
			return 0;
		}
		
		Message m = (Message)actionQueue.elementAt(0);
		
		if( underDialog && m.runsUnderDialog==false ) {
			return 0;
		}
		else {
			int[] headArea = null;
			// A fresh message (state 0) with an area is dropped unrun if that area does not
			// overlap the player's bounds.
			if( m.state()==0 && (headArea=m.getArea())!=null ) {
				int[] playerBox=player.getBounds();
				if(rectsOverlap(headArea[0],headArea[1],headArea[2],headArea[3],playerBox[0],playerBox[1],playerBox[2],playerBox[3])==false) {
					removeTask(m);
					return 0;
				}
			}
			switch( m.kind() ) {
			case 0: {
				GameScreen gs=new GameScreen((byte)2);
				gs.sourceMap=currentMapId;
				gs.targetMap=(short)m.values[0];
				if( gs.sourceMap==gs.targetMap ) {
					// 同一地图内直接移动
					Message walkTask=new Message(13, 3, 0);
					walkTask.values[0]=m.values[1];
					walkTask.values[1]=m.values[2];
					walkTask.values[2]=10;
					enqueueTask(walkTask);
				}
				else {
					if( m.values[1]<0 && m.values[2]<0 ) {
						gs.targetX=-1;
						gs.targetY=-1;
					}
					else {
						gs.targetX=(short)m.values[1];
						gs.targetY=(short)m.values[2];
						gs.targetInTiles=m.values[3]==1;
					}
					// The snapshot is taken before mapLoaded is cleared and type 55 is sent. The
					// 50 ms pause comes before stopUpdates, and an interrupt only shortens it.
					byte[] bs=battleQueue.snapshot();
					GameScreen.mapLoaded=false;
					sendValues((byte)55,new Object[]{ new Short(currentMapId), new Short(player.posX), new Short(player.posY), bs, new Boolean(false) }, false,0L);
					try {
						Thread.sleep(50L);
					}
					catch(InterruptedException e) {
					}
					stopUpdates();
					GameScreen.mapReady=false;
					setScreen(gs);
					display.setCurrent(instance);
				}
				removeTask(m);
				break;
			}
			case 1: {
				if( !wasPressed(4,true) && !wasPressed(9,true) ) {
					break;
				}
				// nextStart is the next start index in args[1]. Once it reaches the array length the
				// message ends and keys are cleared.
				int nextStart=m.values[0]+m.values[2];
				m.values[2]=countGroupRun((Object[])m.args[1],nextStart,3);
				if( nextStart>=((Object[])m.args[1]).length ) {
					removeTask(m);
					clearKeys();
					break;
				}
				m.values[0]=nextStart;
				break;
			}
			case 2:
				if( !wasPressed(9,true) && !wasPressed(4,true) && m.values[0]>=0 ) {
					if( frameTime>75 ) {
						m.values[0]-=frameTime;
					}
					else {
						m.values[0]-=75;
					}
					break;
				}
				removeTask(m);
				clearKeys();
				break;
			case 3:
				// 按键选择第 1~10 项，未满足数量的按键不响应
				if(wasPressed(12,true)) {
					if( m.values[0]>=1 ) {
						selectedIndex=1;
						removeTask(m);
					}
				}
				else if(wasPressed(13,true)) {
					if( m.values[0]>=2 ) {
						selectedIndex=2;
						removeTask(m);
					}
				}
				else if(wasPressed(14,true)) {
					if( m.values[0]>=3 ) {
						selectedIndex=3;
						removeTask(m);
					}
				}
				else if(wasPressed(15,true)) {
					if( m.values[0]>=4 ) {
						selectedIndex=4;
						removeTask(m);
					}
				}
				else if(wasPressed(16,true)) {
					if( m.values[0]>=5 ) {
						selectedIndex=5;
						removeTask(m);
					}
				}
				else if(wasPressed(17,true)) {
					if( m.values[0]>=6 ) {
						selectedIndex=6;
						removeTask(m);
					}
				}
				else if(wasPressed(18,true)) {
					if( m.values[0]>=7 ) {
						selectedIndex=7;
						removeTask(m);
					}
				}
				else if(wasPressed(19,true)) {
					if( m.values[0]>=8 ) {
						selectedIndex=8;
						removeTask(m);
					}
				}
				else if(wasPressed(20,true)) {
					if( m.values[0]>=9 ) {
						selectedIndex=9;
						removeTask(m);
					}
				}
				else if(wasPressed(11,true)) {
					if( m.values[0]>=10 ) {
						selectedIndex=0;
						removeTask(m);
					}
				}
				else if(wasPressed(9,true)) {
					// 翻页，到末页后回到首页
					if( m.values[3]==1 ) {
						m.values[2]=m.values[3]=0;
						break;
					}
					if( m.args.length>GameScreen.choicePageSize ) {
						if( (m.values[2]+GameScreen.choicePageSize)<m.args.length ) {
							m.values[2]+=GameScreen.choicePageSize;
							break;
						}
						m.values[3]=1;
					}
				}
				break;
			case 4:
				if( !wasPressed(4,true) && !wasPressed(9,true) && m.values[0]>=0 ) {
					if( frameTime>75 ) {
						m.values[0]-=frameTime;
					}
					else {
						m.values[0]-=75;
					}
					break;
				}
				removeTask(m);
				clearKeys();
				break;
			case 5: {
				encounterIndex=m.values[0];
				GameScreen gs=new GameScreen((byte)2);
				// Screen type 50 is used for a disabled entity unless auto battle is on, locked
				// and at a nonzero level.
				if( !entities[m.values[0]].enabled && (!inTeam || teamRole==0 || !isTeamLeader) ) {
					gs.screenType=50;
				}
				else {
					gs.screenType=52;
				}
				gs.entityIndex=m.values[0];
				setScreen(gs);
				removeTask(m);
				break;
			}
			case 6: {
				if( !wasPressed(4,true) && !wasPressed(9,true) ) {
					if(wasPressed(10,true)) {
						removeTask(m);
						clearKeys();
					}
					break;
				}
				removeTask(m);
				clearKeys();
				Actor actor;
				if( (actor=findNpcById(talkedNpcId=m.values[1])).enabled ) {
					if( actor.type==1 ) {
						sendCommand(7,m.values[1],"");
						break;
					}
					int talkId=m.values[1];
					// Slot 0 holds the value returned by sending type 23, slot 1 the entity id and
					// slot 2 is 60000.
					int[] req=GameScreen.pendingRequest=new int[3];
					req[0]=sendValues((byte)23,new Object[]{ new Integer(talkId) }, false,0L);
					GameScreen.pendingRequest[1]=talkId;
					GameScreen.pendingRequest[2]=60000;
				}
				break;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 16:
			case 17:
			case 18:
			case 19:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			case 35:
			case 36:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44: {
				// The message id doubles as the battleQueue key. On failure the head is marked 3
				// and stays queued, so later calls retry it.
				int queueKey=m.id();
				if(battleQueue.tryTake(queueKey,false)) {
					m.setState((byte)1);
					// values[1] marks first-time setup, so the GameScreen fields are copied only
					// once per message.
					if(m.values[1]==0) {
						GameScreen.uiTaskId=queueKey;
						GameScreen.uiTaskOpen =true;
						GameScreen.uiTaskParam=m.values[0];
						GameScreen.uiTaskText  =m.texts[0];
						m.values[1]=1;
					}
					if( !GameScreen.animatingUp && !GameScreen.blinking ) {
						GameScreen.panelNeedsRedraw=false;
					}
					// While uiTaskOpen is still set the message stays at the head and the queue is
					// paused.
					if(GameScreen.uiTaskOpen) {
						battleQueue.setActive(false);
						break;
					}
					removeTask(m);
					break;
				}
				// 需要等待 BattleQueue
				m.setState((byte)3);
				return 3;
			}
			case 12:
				if( !wasPressed(4,true) && !wasPressed(9,true) ) {
					if(wasPressed(10,true)) {
						removeTask(m);
						clearKeys();
					}
					break;
				}
				removeTask(m);
				clearKeys();
				if(m.values[3]!=0) {
					Message msg=new Message(14, 2, 0);
					msg.values[0]=0;
					msg.values[1]=0;
					msg.texts=new String[]{ "正在采集......", "" };
					int[] nodeArea=m.getArea();
					msg.setArea(nodeArea[0],nodeArea[1],nodeArea[2],nodeArea[3]);
					enqueueTask(msg);
					
					// The kind-14 progress message reads these fields. It also waits until
					// gatherAccepted is set again.
					gatherNodeId=m.values[0];
					gatherMiniGame=m.values[1]==1;
					
					msg.result=sendValues((byte)95,new Object[]{ new Integer(m.values[0]) }, false,0L);
					
					gatherAccepted=false;
				}
				break;
			case 13:
				if(m.values[2]==5) {
					maxCameraX=-1;
					maxCameraY=-1;
					cachedImage=null;
					// Tile to pixel, e.g. tile 3 with tileWidth 16 gives 48. The short cast wraps
					// if the product exceeds 32767.
					player.posX=(short)(m.values[0]*tileWidth);
					player.posY=(short)(m.values[1]*tileHeight);
					clampView();
				}
				m.values[2]--;
				if(m.values[2]<0) {
					removeTask(m);
				}
				break;
			case 14:
				if(gatherAccepted) {
					if(gatherMiniGame) {
						removeTask(m);
						m.setState((byte)1);
						clearKeys();
						sendTaskCommand((short)30006);
						Message msg=new Message(15, 1, 0);
						msg.values[0]=0;
						enqueueTask(msg);
						break;
					}
					// Each frame adds at least 75 ms even when frameTime is smaller. The other
					// timers use the same floor.
					if( frameTime>75 ) {
						m.values[0]+=frameTime;
					}
					else {
						m.values[0]+=75;
					}
					// Progress toward 5000 accumulated ms, e.g. 2600 gives 52, capped at 100.
					int progressPct=(m.values[0]*100)/5000;
					if(progressPct>100) {
						progressPct=100;
					}
					m.texts[1]=""+progressPct+"%";
					if( m.values[0]>5000 ) {
						sendValues((byte)97,new Object[]{ new Integer(gatherNodeId), new Integer(500) }, false,0L);
						// resourceNodes must already be assigned here. Every row whose first column
						// equals gatherNodeId gets column 6 zeroed.
						for(int i1=0;i1<resourceNodes.length;i1++) {
							if(resourceNodes[i1][0]==gatherNodeId) {
								resourceNodes[i1][6]=0;
							}
						}
						removeTask(m);
						clearKeys();
					}
					break;
				}
				if(m.values[1]==1) {
					if(hasAnyKeyPressed()) {
						removeTask(m);
						clearKeys();
					}
					break;
				}
				// Until gatherAccepted is set, and unless values[1] is 1, this returns 0 instead of the
				// message state.
				return 0;
			case 15:
				if(battleQueue.tryTake(30006,false)) {
					m.setState((byte)1);
					if(m.values[0]==0) {
						GameScreen.miniGameRunning=true;
						m.values[0]=1;
					}
					GameScreen.panelNeedsRedraw=false;
					battleQueue.setActive(false);
					
					if(GameScreen.miniGameRunning==false) {
						sendValues((byte)97,new Object[]{ new Integer(gatherNodeId), new Integer(GameScreen.miniGameScore) }, false,0L);
						gatherMiniGame=false;
						
						removeTask(m);
					}
					
					break;
				}
				m.setState((byte)3);
				return 3;
			case 20:
				if( m.args!=null ) {
					if( hasAnyKeyPressed() ) {
						removeTask(m);
						clearKeys();
					}
					GameScreen.clearTitleReply();
					break;
				}
				// These cases run in two phases. While args is null the code waits on the two
				// flags. Once args is set, any key ends the message.
				if( GameScreen.titleReplied==true ) {
					if( GameScreen.titleRefused==true ) {
						m.args=new Object[]{ GameScreen.replyText };
						player.refreshPet();
						player.refreshFollowers();
						player.editBuffer=null;
						break;
					}
					player.editBuffer=null;
					removeTask(m);
					GameScreen.clearTitleReply();
					showMessage("修改已成功",(byte)3);
				}
				break;
			case 21:
				if( m.args!=null ) {
					if( hasAnyKeyPressed() ) {
						removeTask(m);
						clearKeys();
					}
					GameScreen.clearOutfitReply();
					break;
				}
				if( GameScreen.outfitReplied==true ) {
					if( GameScreen.outfitHasText==true ) {
						m.args=new Object[]{ GameScreen.replyText };
						player.refreshEquipment();
						player.refreshFollowers();
						player.editBuffer=null;
						break;
					}
					player.editBuffer=null;
					removeTask(m);
					GameScreen.clearOutfitReply();
					showMessage("换装已成功",(byte)3);
				}
				break;
			case 22:
				// The countdown runs before the keys are checked. Key 18 accepts via type 64, and
				// key 20 or expiry declines via type 63.
				if(frameTime<75) {
					m.values[5]-=75;
				}
				else {
					m.values[5]-=frameTime;
				}
				if(wasPressed(18,true)) {
					sendValues((byte)64,new Object[]{ new Integer(m.values[4]),new Short(player.speed) }, false,0L);
					challengerId=m.values[4];
					removeTask(m);
					clearKeys();
					break;
				}
				if( !wasPressed(20,true) && m.values[5]>=0 ) {
					break;
				}
				removeTask(m);
				clearKeys();
				sendValues((byte)63,new Object[]{ new Byte((byte)0),"我正忙",new Integer(m.values[4]) }, false,0L);
				break;
			case 23:
				if(frameTime<75) {
					m.values[0]-=75;
				}
				else {
					m.values[0]-=frameTime;
				}
				// Expiry sends type 41 with flag 1 and a fixed text. Key 12 sends flag 0 plus a
				// sync request, and key 13 sends flag 1.
				if(m.values[0]<0) {
					sendValues((byte)41,new Object[]{ new Integer(teamLeaderId), new Byte((byte)1), "无响应" }, false,0L);
					removeTask(m);
					clearKeys();
					break;
				}
				if( wasPressed(12,true) ) {
					sendValues((byte)41,new Object[]{ new Integer(teamLeaderId), new Byte((byte)0), "" }, false,0L);
					sendSyncRequest();
					removeTask(m);
					clearKeys();
					break;
				}
				if( wasPressed(13,true) ) {
					sendValues((byte)41,new Object[]{ new Integer(teamLeaderId), new Byte((byte)1), "" }, false,0L);
					removeTask(m);
					clearKeys();
				}
				break;
			case 25:
				// The first call opens the input form and sets values[0] to 1. Later calls only
				// wait for inputDone.
				if(m.values[0]==0) {
					m.values[0]=1;
					inputDone=false;
					GameScreen gs=new GameScreen((byte)12);
					GameScreen.formTitle=m.texts[0];
					gs.form=new Form(GameScreen.formTitle);
					gs.form.append(new TextField("请输入:",null,200,TextField.ANY));
					gs.form.addCommand(new Command("完成",Command.ITEM, 0));
					gs.form.addCommand(new Command("返回",Command.BACK, 0));
					gs.form.setCommandListener(gs);
					inputText="";
					display.setCurrent(gs.form);
					break;
				}
				if(inputDone) {
					removeTask(m);
				}
				break;
			case 31:
				if(wasPressed(9,true)) {
					storeQuestName(m.values[0],null,true);
					sendTaskCommand((short)m.values[0]);
					removeTask(m);
					clearKeys();
					break;
				}
				if( wasPressed(10,true) ) {
					removeTask(m);
					clearKeys();
				}
				break;
			case 32:
				if(hasAnyKeyPressed()) {
					removeTask(m);
					// the key would reach the field's shortcuts next frame while still held
					clearKeys();
				}
				break;
			case 37: {
				if( frameTime>75 ) {
					m.values[0]-=frameTime;
				}
				else {
					m.values[0]-=75;
				}
				// Timeout only queues the command when isTeamLeader is set, inTeam is off,
				// or teamRole is not 1.
				if( m.values[0]<0 && (isTeamLeader || !inTeam || teamRole!=1) ) {
					removeTask(m);
					queueTravel((short)m.values[1],(short)m.values[2],(short)m.values[3],true);
					break;
				}
				if( m.values[4]>=2 ) {
					String leaveText="您已经离开队伍";
					if(isTeamLeader) {
						leaveText+="，您的队伍已解散";
					}
					else {
						player.leftTeam=true;
					}
					sendValues((byte)44,new Object[]{ new Integer(teamLeaderId), new Integer(0), new Byte((byte)2) }, false,0L);
					resetState();
					teamRole=2;
					showMessage(leaveText,(byte)0);
					break;
				}
				// Each time the timer passes -4000, type 44 is resent and the timer restarts at
				// -1. After two resends values[4] triggers the leave branch.
				if( m.values[0]<(0-4000) ) {
					sendValues((byte)44,new Object[]{ new Integer(teamLeaderId), new Integer(0), new Byte((byte)0) }, false,0L);
					m.values[0]=-1;
					m.values[4]++;
				}
				break;
			}
			default:
				break;
			}
			return m.state();
		}
	}   


	private static void paintMessage(Graphics g, Message msg) { 

		int type = msg.type(); 

		g.setFont(GameScreen.font);  

		// State 3 replaces any message type with the waiting text.
		if (msg.state() == 3) { 

			GameScreen.drawTextBox(g, -1, -1, new String[]{"请稍候..."}, null,null, 0);   

			return; 
		} 

		if (type == 1) { 

			Sprite sprite     = (Sprite) msg.args[0];

			Object[] array = (Object[]) msg.args[1];

			int lineCount = 0; 
			// A type 1 page shows lines from params[0] onward, at most params[2] of them. For
			// example, 12 lines with params[0] 10 and params[2] 5 show 2.
			if ((lineCount = array.length - msg.params[0]) > msg.params[2])
				lineCount = msg.params[2]; 

			Object[] pageLines = new Object[lineCount];
			System.arraycopy(array, msg.params[0], pageLines, 0, lineCount);

			GameScreen.drawTextBox(g, -1, -1,pageLines, null,sprite, 4);  

		} 

		else if(type == 2 || type == 3){

			Object[] temp = msg.args; 

			if(type == 3 ){

				// When there are more items than choicePageSize, a window starting at params[2] is
				// shown, at most choicePageSize long.
				if(temp.length > GameScreen.choicePageSize){

					int windowSize = Math.min(temp.length - msg.params[2], GameScreen.choicePageSize); 
					Object array[] = new Object[windowSize]; 
					System.arraycopy(temp, msg.params[2], array, 0, array.length); 

					temp = array; 

				} 

				GameScreen.drawTextBox(g, -1, -1, temp,null, null,1); 

			} else
				GameScreen.drawTextBox(g, -1, -1, temp,null, null, 4);   

		}

		else if(type == 4){ 


			g.setFont(GameScreen.font); 

			int itemCount  = 1; 

			// The first pass sizes the output: one header line, plus one for each non-array item
			// and for each code from 1 to 21.
			for (int i = 0; i < msg.args.length; i++) {

				if (msg.args[i] instanceof int[]) {   
					int[] r = (int[]) msg.args[i];   

					if(r[0] >= 1 &&  r[0] <= 21){ 

						itemCount ++; } 

				}

				else{  
					itemCount ++; 
				} 

			} 

			Object[] items = new Object[itemCount];     

			Hashtable  lineColors = new Hashtable();

			int count = 0;   

			items[count++] = "获得:"; 

			for (int i = 0; i < msg.args.length; i++) {

				if (msg.args[i] instanceof int[]) {
					int[] array = (int[]) msg.args[i];

					if (array[0] == 4) {  

						items[count] = "恭喜你升级了！";

						// The level-up line blinks red, lit during odd 5-tick periods.
						if ((animTick/5) % 2 != 0)   
							lineColors.put(new Integer(count), new Integer(16711680)); 

						count ++; 

					}  else if (array[0] == 19) {

						items[count] = "恭喜你的宠物升级了！";
						if ((animTick/5) % 2 != 0)   
							lineColors.put(new Integer(count), new Integer(16711680));

						count ++; 

					} else {   

						String line; 

						// Codes 17 and 20 show only the name without an amount. rewardNames is
						// indexed by code minus 1.
						if(array[0] == 17 || array[0] == 20) 
							line= Player.rewardNames[array[0] - 1]; 
						else 
							line = new StringBuffer().append(Player.rewardNames[array[0] - 1]).append(":").append(array[1]).toString();
						if((array[0] >= 9 &&  array[0] <= 16) || array[0] == 21)	 
							lineColors.put(new Integer(count), new Integer(255)); 
						if(array[0] == 17 || array[0] == 20)	 
							lineColors.put(new Integer(count), new Integer(16711680)); 

						items[count ++] = line;

					}

				} else if (msg.args[i] instanceof Pet) {
					Pet pet = (Pet) msg.args[i];   
					items[count] = new StringBuffer().append(pet.name).append(" ").append(pet.level).append("级").toString();   
					lineColors.put(new Integer(count), new Integer(16711680)); 

					count ++; 
				} else {
					items[count ++] = msg.args[i];
				}
			}

			GameScreen.drawTextBox(g, -1, 10,items, lineColors,null, 4);   

		}

		else if(type == 37){ 

			Vector v;  

			// The text is wrapped 20 pixels narrower than the screen.
			Object[] str = new Object[(v = wrapMarkup(msg.texts[0], (screenWidth - 20), GameScreen.font)).size()]; 

			v.copyInto(str);     

			GameScreen.drawTextBox(g, -1, -1, str, null,null, 0);  

		}  

		else if(type == 6){ 
			GameScreen.drawTextBox(g, -1, -1, msg.texts, null,null, 3);   
		}  

		else if(type == 31){ 
			GameScreen.drawTextBox(g, -1, -1, new String[]{"是否接受任务？"} , null,null, 3);  

		}  

		else if (type == 12) {        

			Hashtable lineColors = new Hashtable();  

			for (int i = 0; i < msg.texts.length; i++) {   

				// params[3] indexes the five-entry levelColors array, so it must be 0 to 4. A
				// value of 0 also selects menu style 2 instead of 3.
				lineColors.put(new Integer(i), new Integer(levelColors[msg.params[3]]));       
			} 

			GameScreen.drawTextBox(g, -1, -1,  msg.texts,  lineColors,null, (msg.params[3] == 0) ? 2 : 3);   

		}

		else if (type == 14) { 

			int menuStyle = 0;   

			if(msg.params[1] == 1){ 
				menuStyle = 4; 
			}   

			GameScreen.drawTextBox(g, -1, -1, msg.texts, null,null, menuStyle);   

		} else if (type == 13) {
			String str = "传送中"; 

			// Between 0 and 4 dots are shown, changing every 5 ticks.
			for (int i = 0; i < (animTick/5 % 5); i++) { 

				str += "."; 
			} 
			GameScreen.drawTextBox(g, -1, -1, new String[]{str} , null,null, 0); 

		}

		else if (type == 20 || type == 21) { 
			if(msg.args != null){ 

				GameScreen.drawTextBox(g, -1, -1, new String[]{msg.args[0].toString()} , null,null, 4);   
			} 

		} else if (type == 22) {
			GameScreen.drawTextBox(g, -1, -1, msg.texts,null, null, 3); 

		} else if (type == 23) {
			GameScreen.drawTextBox(g, -1, -1, msg.texts, null,null, 3);  

		} else if (type == 32) {

			String str = "按任意键继续"; 

			// Between 0 and 3 dots are shown, changing every 6 ticks.
			for (int i = 0; i < (animTick/6 % 4); i++) {
				str += "."; 

			} 

			GameScreen.drawTextBox(g, -1, -1, new String[]{str}, null, null, 4);

		} 

	} 

	public static void showMessage(String s, byte durationSecs) { 

		// A durationSecs of 0 falls back to 3, so params[0] becomes 3000.
		if(durationSecs == 0) 
			durationSecs = 3;   

		Message msg = new Message(2, 3, 0);   
		msg.params[0] =  durationSecs * 1000; 
		msg.params[1] = 0;  

		Vector v;    

		// The text is wrapped to a width of 160 pixels, whatever the screen size.
		Object[] str = new Object[(v = wrapMarkup(s,   160, GameScreen.font)).size()]; 

		v.copyInto(str);     

		msg.args = str;   
		enqueueTask(msg);   
	} 

	// 计算矩形沿 dir 方向最多可移动的距离（不超过 step）
	public final int findFreeDistance(int x, int y, int width, int height, int dir, int step, int fromX, int fromY) {
		int result = step;

		if (x >= 0 && y >= 0 && x + width <= mapWidth * tileWidth && y + height <= mapHeight * tileHeight) {
			int rx = 0;
			int ry = 0;
			int rw = 0;
			int rh = 0;
			short startCol = (short) ((short) x / tileWidth);
			short startRow = (short) ((short) y / tileHeight);
			// The end column is rounded up when the right edge falls inside a tile, and the loop
			// bound is inclusive. For example, x 10, width 20 and tileWidth 16 give 30/16 = 1,
			// plus 1 for the remainder, so columns 0 to 2 are scanned.
			int endCol = (short) ((short) (x + width) / tileWidth) + ((x + width) % tileWidth == 0 ? 0 : 1);
			int endRow = (short) ((short) (y + height) / tileHeight) + ((y + height) % tileHeight == 0 ? 0 : 1);

			if (endCol >= mapWidth) {
				endCol = mapWidth - 1;
			}

			if (endRow >= mapHeight) {
				endRow = mapHeight - 1;
			}

			// 检查覆盖到的地图块
			for (int row = startRow; row <= endRow; row++) {
				for (int col = startCol; col <= endCol; col++) {
					// Each overlapping tile may only shrink the allowed distance, never grow it,
					// so the value from before this tile is kept for the min below.
					int before = result;
					rx = col * tileWidth;
					ry = row * tileHeight;
					rw = tileWidth;
					rh = tileHeight;

					if (rectsOverlap(rx, ry, rw, rh, x, y, width, height)) {
						if (mapFormat == 0) {
							int mapCol = col - mapOffsetX;
							int mapRow = row - mapOffsetY;
							byte cell = mapTiles[mapRow][mapCol];
							// Each map cell byte packs three fields: the top two bits give layerA
							// minus one, the next two bits give layerB minus one, and the low four
							// bits give the tile plus one. For example, 0x5A gives layerA 2,
							// layerB 2 and tile 9, and a low nibble of 0 gives tile -1, meaning no
							// tile.
							int layerA = ((cell & 0xff) >> 6) + 1;
							int layerB = ((cell & 0xff) >> 4 & 3) + 1;
							int tile = (cell & 0xf) - 1;

							if (tile >= 0) {
								// Layers are remapped through layerSheetIndex only when a tile is
								// present. The layer values reach 4, so layerSheetIndex needs at least
								// five entries.
								layerA = layerSheetIndex[layerA];
								layerB = layerSheetIndex[layerB];
							}

							boolean blocked = false;

							if (tile < 0) {
								if (!isWalkable(baseTileset, (byte) 0)) {
									blocked = true;
								}
							} else if (layerB != layerA) {
								if (!isWalkable((byte) layerB, (byte) tile)) {
									blocked = true;
								}
							} else if (!isWalkable((byte) layerA, (byte) tile)) {
								blocked = true;
							}

							if (blocked) {
								result = edgeDistance(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight, fromX, fromY, width, height, dir);
							}
						} else if (!isWalkable((byte) (layerSprites.length - 1), mapTiles[row][col])) {
							result = edgeDistance(rx, ry, rw, rh, fromX, fromY, width, height, dir);
						}

						result = Math.min(before, result);
					}
				}
			}

			// 检查显示列表中的对象
			Sprite npcSprite = getSpriteByName("npc.p");

			// drawOrder holds groups of four shorts: type, slot, a sort value, and a reserved
			// field. drawOrderLength counts shorts, so the step is 4. Types other than 1, 2 and 4 never
			// block movement.
			for (int i = 0; i < drawOrderLength; i += 4) {
				int before = result;
				boolean hit = false;
				short slot = drawOrder[i + 1];

				switch (drawOrder[i]) {
					case 1: {
						short frame = npcSpawns[slot][2];

						// If the frame has a collision rectangle, it is placed relative to the
						// frame's top-left corner, with the frame's bottom resting on the row
						// below the spawn. Otherwise the lower half of the frame is used.
						if (npcSprite.hitBoxes[frame] != null) {
							rx = npcSpawns[slot][0] * tileWidth + npcSprite.hitBoxes[frame][0];
							ry = (npcSpawns[slot][1] + 1) * tileHeight - npcSprite.frameHeight(frame) + npcSprite.hitBoxes[frame][1];
							rw = npcSprite.hitBoxes[frame][2];
							rh = npcSprite.hitBoxes[frame][3];
						} else {
							rx = npcSpawns[slot][0] * tileWidth;
							ry = (npcSpawns[slot][1] + 1) * tileHeight - npcSprite.frameHeight(frame) / 2;
							rw = npcSprite.frameWidth(frame);
							rh = npcSprite.frameHeight(frame) / 2;
						}

						if (rectsOverlap(rx, ry, rw, rh, x, y, width, height)) {
							hit = true;
						}
						break;
					}

					case 2: {
						int[] bounds = npcs[slot].bounds();
						rx = bounds[0];
						ry = bounds[1];
						rw = bounds[2];
						rh = bounds[3];

						if (rectsOverlap(rx, ry, rw, rh, x, y, width, height)) {
							hit = true;
						}
						break;
					}

					case 4: {
						int[] resNode = resourceNodes[slot];
						// Effect sprites alternate between frames 0 and 1 every 5 ticks, so the
						// hit box follows the frame being drawn.
						rx = resNode[1] * tileWidth + resourceSprites[mapSlotType(resNode[4])].hitBoxes[(int) (animTick / 5L % 2L)][0];
						ry = (resNode[2] + 1) * tileHeight - resourceSprites[mapSlotType(resNode[4])].frameHeight((int) (animTick / 5L % 2L))
								+ resourceSprites[mapSlotType(resNode[4])].hitBoxes[(int) (animTick / 5L % 2L)][1];
						rw = resourceSprites[mapSlotType(resNode[4])].hitBoxes[(int) (animTick / 5L % 2L)][2];
						rh = resourceSprites[mapSlotType(resNode[4])].hitBoxes[(int) (animTick / 5L % 2L)][3];

						if (rectsOverlap(rx, ry, rw, rh, x, y, width, height)) {
							hit = true;
						}
						break;
					}

					default:
						break;
				}

				if (hit) {
					result = edgeDistance(rx, ry, rw, rh, fromX, fromY, width, height, dir);
				}

				result = Math.min(result, before);
			}

			return result;
		} else {
			// The rectangle lies partly outside the map. The result is the distance back to the
			// edge in the direction of travel (0 up, 1 down, 2 left, 3 right), and it is never
			// negative.
			int distance = 0;

			switch (dir) {
				case 0:
					if (y < 0) {
						distance = fromY;
					}
					break;

				case 1:
					if (y + height > mapHeight * tileHeight) {
						distance = mapHeight * tileHeight - fromY - height;
					}
					break;

				case 2:
					if (x < 0) {
						distance = fromX;
					}
					break;

				case 3:
					if (x + width > mapWidth * tileWidth) {
						distance = mapWidth * tileWidth - fromX - width;
					}
					break;

				default:
					break;
			}

			if (distance < 0) {
				distance = 0;
			}

			return distance;
		}
	}

	/**
	 * Returns the gap between the moving rectangle and an obstacle along dir, with overlap clamped
	 * to 0. For example, dir 3 with obstacle x 64, ox 40 and rw 16 gives 64 - 56 = 8.
	 */
	private static int edgeDistance(int x, int y, int w, int h, int ox, int oy, int rw, int rh, int dir) {
		int result = 0;
		switch (dir) {
			case 0: // 上方
				result = oy - (y + h);
				break;
			case 1: // 下方
				result = y - (oy + rh);
				break;
			case 2: // 左方
				result = ox - (x + w);
				break;
			case 3: // 右方
				result = x - (ox + rw);
				break;
		}
		if (result < 0) result = 0;
		return result;
	}

	private void buildRenderList() {
		short col1 = 0, row1 = 0;
		int col2 = 0, row2 = 0;
		int index = 0;
		int count = 0;

		// 计算可视区域的瓦片范围
		col1 = (short) (cameraX / tileWidth);
		col1 = 0 > col1 ? 0 : col1;
		row1 = (short) (cameraY / tileHeight);
		row1 = 0 > row1 ? 0 : row1;
		// The end bounds are exclusive. The extra 1 takes in a partly visible tile, and the result
		// is clamped to the map size.
		col2 = (short) ((short) (cameraX + screenWidth) / tileWidth) + 1;
		col2 = mapWidth < col2 ? mapWidth : col2;
		row2 = (short) ((short) (cameraY + screenHeight) / tileHeight) + 1;
		row2 = mapHeight < row2 ? mapHeight : row2;

		// 先放入主角
		if (battleIndex < 0) {
			drawOrder[index++] = 0;
			drawOrder[index++] = 0;
			// The player's sort value is posY itself, while map objects use the pixel Y of the
			// bottom of their row.
			drawOrder[index++] = player.posY;
			drawOrder[index++] = 0;
			if (player.pet != null) {
				count++;
				drawOrder[index++] = 8;
				// For a pet entry, the slot -1 marks the player as owner, and the third field
				// carries the pet's y like every other entry.
				drawOrder[index++] = -1; // -1 表示主角
				drawOrder[index++] = player.pet.y;
				drawOrder[index++] = 0;
			}
		} else {
			count = -1;
		}

		// 只要是在显示区域的人就显示下
		Sprite npcSprite = getSpriteByName("npc.p");

		for (int j = 0; j < npcSpawns.length; j++) {

			if (rectsOverlap(npcSpawns[j][0] * tileWidth, (npcSpawns[j][1] + 1) * tileHeight - npcSprite.frameHeight(npcSpawns[j][2]),
					npcSprite.frameWidth(npcSpawns[j][2]), npcSprite.frameHeight(npcSpawns[j][2]),
					cameraX, cameraY, screenWidth, screenHeight)) {
				count++;
				drawOrder[index++] = 1;         // 类型：NPC
				drawOrder[index++] = (short) j;       // 索引
				drawOrder[index++] = (short) ((npcSpawns[j][1] + 1) * tileHeight);   // Y 坐标（用于深度排序）
				drawOrder[index++] = 0;                  // 保留字段
			}

		}

		if (battleIndex < 0) { 

			for (int i = 0; i < resourceNodes.length; i++) {                                       //找出需要绘制的NPC

				int col = resourceNodes[i][1];                                          //NPC所在列
				int row = resourceNodes[i][2];                                           //NPC所在行
				if (col >= col1 && col < col2 && row >= row1 && row < row2 && resourceNodes[i][6] !=0) { //若NPC在当前屏幕范围内
					count++;                                                                    //列表+1
					drawOrder[index++] = 4;              //类型：NPC
					drawOrder[index++] = (short) i;                                            //添加列表地址
					drawOrder[index++] = (short) ((resourceNodes[i][2] + 1) * tileHeight);                     //排序地址（主要按Y坐标排序）
					drawOrder[index++] = 0;                                                        
				}
			}

			for (int p = 0; p < npcs.length; p++) {

				Actor actor = npcs[p];
				// selected is cleared on every pass and set to 1 only while the monster is on
				// screen.
				actor.onScreen = 0; 

				int col = actor.tileX;
				int row = actor.tileY;

				if (col >= col1 && col < col2 && row >= row1 && row < row2 && actor.visible) {
					count++;

					drawOrder[index++] = 2;
					drawOrder[index++] = (short) p;
					drawOrder[index++] = (short) ((actor.tileY + 1) * tileHeight);
					drawOrder[index++] = 0;
					actor.onScreen = 1; 

					if(actor.sprite.equals(defaultSprites[0]) || actor.sprite.equals(defaultSprites[4])){

						if ( !skipNpcImages) {

							sendValues((byte) 11, new Object[]{
									"MotoE680", new Short((short) -1), new Short((short) 4), new Short(actor.spriteId)
							}, true, Ai.packKey((byte) 11, (short) 4, actor.spriteId));    

						}
					} 

				}

			}

			for (int p = 0; p < entities.length; p++) {              

				Actor actor = entities[p];
				int col = actor.tileX;
				int row = actor.tileY;
				if (col >= col1 && col < col2 && row >= row1 && row < row2 && actor.visible) {
					count++;
					drawOrder[index++] =  3 ;
					drawOrder[index++] = (short) p;
					drawOrder[index++] = (short) ((actor.tileY + 1) * tileHeight);
					drawOrder[index++] = 0;

					if (actor.sprite.equals(defaultSprites[3]) && !skipPetImages) {
						sendValues((byte) 11, new Object[]{
								"MotoE680", new Short((short) -1), new Short((short) 3), new Short(actor.spriteId)
						}, true, Ai.packKey((byte) 11, (short) 5, actor.spriteId));
					}

				}
			}

			for (int i = 0; i < doors.length; i++) {
				short tx = doors[i][0]; 
				short ty = doors[i][1];
				if (tx >= col1 && tx < col2 && ty >= row1 && ty < row2) {
					count++;

					drawOrder[index++] = 5; 	 
					drawOrder[index++] = (short) i;
					drawOrder[index++] = (short) ((ty + 1) * tileHeight);
					drawOrder[index++] = 0;  
				}
			}

			// Only type 1 actors closer than a Manhattan distance of 50 in x/y pixels can
			// become nearestId. It stays -1 when none qualify.
			int nearestDist =  50; 
			int shownPlayers = 0;  
			Actor.nearestId = -1; 

			for (int l = 0; l < playerSnapshots.size(); l++) {

				Actor actor = (Actor) playerSnapshots.elementAt(l);

				// 记录离主角最近的对象
				if(actor.type == 1){  

					int distX =  player.posX - actor.x > 0 ? player.posX - actor.x : actor.x - player.posX; 

					int dist = distX + (player.posY - actor.y > 0 ? player.posY - actor.y : actor.y - player.posY); 

					if(nearestDist > dist){
						Actor.nearestId = actor.id; 
						nearestDist = dist; 
					} 
				}

				if (actor.state == 0) {
					int actorX = actor.tileX;                                //NPC横坐标
					int actorY = actor.tileY;                                //NPC纵坐标
					if (actor.mapId == currentMapId && actorX >= col1 && actorX < col2 && actorY >= row1 && actorY < row2) { //判断该NPC是否在显示区域内

						count++;                                                                        //列表+1
						shownPlayers++;  
						// No more than maxEntries entries are added. count is raised before the
						// break, which is harmless because count is only compared with -1.
						if(shownPlayers > maxEntries)   
							break;  

						drawOrder[index++] =6;
						drawOrder[index++] = (short) l;                                                                 //添加列表地址
						drawOrder[index++] = (short) (actor.y);                                                            //排序地址
						drawOrder[index++] = 0;                                                                            

						if (actor.pet != null) {
							count++;
							drawOrder[index++] = 8;      // 宠物
							drawOrder[index++] = (short) l;                 // 对应 playerSnapshots 索引
							drawOrder[index++] = (short) actor.pet.y;
							drawOrder[index++] = 0;                         // 保留
						}   
					}
				}
			}

			for (int i = 0; i < teamMembers.size(); i++) {

				Actor actor = (Actor) teamMembers.elementAt(i);    

				if(actor == null || actor.id == player.id)    
					continue;  

				// A tile of -1 is worked out once from the pixel position, with X taken at the
				// horizontal centre, and is kept on the actor as a byte.
				if(actor.tileX == -1)    
					actor.tileX = (byte) ((actor.x + actor.width()/2) / tileWidth);       
				if(actor.tileY == -1)    
					actor.tileY = (byte) (actor.y/tileHeight);       

				int tileX = actor.tileX;                                //横坐标
				int tileY = actor.tileY;                                //纵坐标 

				if (actor.mapId == currentMapId && tileX >= col1 && tileX < col2 && tileY >= row1 && tileY < row2) {                                    

					count++;                         
					drawOrder[index++] =7;      
					drawOrder[index++] = (short) i;
					drawOrder[index++] = (short) (actor.y);                 //排序地址     
					drawOrder[index++] = 0;

					if (actor.pet != null) {
						count++;
						drawOrder[index++] = 9;      // 宠物
						drawOrder[index++] = (short) i;                 // 对应 teamMembers 索引
						drawOrder[index++] = (short) actor.pet.y;
						drawOrder[index++] = 0;                         // 保留  
					} 

				}

			} 
		} 

		// count only stays -1 when battleIndex is non-negative and no NPC entry was added. In that
		// case the list is emptied instead of sorted.
		if (count == -1) {
			drawOrderLength = 0;     //如果无需要绘制的，则直接退出
			return;
		}

		// drawOrderLength is the number of shorts written, always a multiple of 4. drawOrder must be
		// large enough for every entry added above, because nothing checks the index.
		drawOrderLength = index;
		shellSort(drawOrder, drawOrderLength);
	}


    /**
     * Returns a pixel x for a target: kind 0 is the player, 1 an NPC spawn and 2 a monster. Any
     * other kind gives 0.
     */
    private static int entryPixelX(short ref[]) {
        switch (ref[0]) {
            case 0:
                return player.posX;
            case 1:
                return (short) (npcSpawns[ref[1]][0] * tileWidth);
            case 2:
                return (short) (npcs[ref[1]].tileX * tileWidth);
        }
        return 0;
    }

    private void paintView(Graphics g) {
        // The buffer is used only when bufferEnabled is set and it exists. Otherwise visible tiles
        // are drawn directly each frame.
        if (bufferEnabled && cachedImage != null) {
            int colFrom = cameraX / tileWidth;
            int colTo = (colFrom + bufferCols) - 1;
            int rowFrom = cameraY / tileHeight;
            int rowTo = (rowFrom + bufferRows) - 1;
            // The first buffered frame clears the whole buffer and paints every visible tile.
            // Scroll checks then only find a difference once the camera moves.
            if (firstDraw) {
                firstDraw = false;
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                paintTileRange(colFrom, rowFrom, colTo, rowTo);
                cachedMinX = colFrom;
                // cachedMaxX and cachedMaxY hold the last cached column and row, inclusive.
                cachedMaxX = colTo;
                cachedMinY = rowFrom;
                cachedMaxY = rowTo;
            }
            int spanX1;
            int spanX2;
            int spanY1;
            int spanY2;
            // repaint only the tile columns that scrolled into the buffer
            if (cachedMinX != colFrom) {
                // Scrolling left repaints colFrom up to the old first column. The end is clamped to
                // colTo so a jump wider than the buffer repaints each slot only once.
                if (colFrom < cachedMinX) {
                    spanX1 = colFrom;
                    spanX2 = cachedMinX - 1;
                    if (spanX2 > colTo) {
                        spanX2 = colTo;
                    }
                } else {
                    // Scrolling right repaints from the old last column onward. The start is
                    // raised to colFrom when the jump skips past the whole cached range.
                    spanX1 = cachedMaxX + 1;
                    spanX2 = colTo;
                    if (spanX1 < colFrom) {
                        spanX1 = colFrom;
                    }
                }
                // Columns are repainted over the old row range. The row pass then uses the updated
                // column range, so the corner tiles in both new strips get drawn.
                paintTileRange(spanX1, cachedMinY, spanX2, cachedMaxY);
                cachedMinX = colFrom;
                cachedMaxX = colTo;
            }
            // repaint only the tile rows that scrolled into the buffer
            if (cachedMinY != rowFrom) {
                if (rowFrom < cachedMinY) {
                    spanY1 = rowFrom;
                    spanY2 = cachedMinY - 1;
                    if (spanY2 > rowTo) {
                        spanY2 = rowTo;
                    }
                } else {
                    spanY1 = cachedMaxY + 1;
                    spanY2 = rowTo;
                    if (spanY1 < rowFrom) {
                        spanY1 = rowFrom;
                    }
                }
                paintTileRange(cachedMinX, spanY1, cachedMaxX, spanY2);
                cachedMinY = rowFrom;
                cachedMaxY = rowTo;
            }
            // the buffer wraps around, so it is drawn in up to four pieces
            spanX1 = cameraX % bufferWidth;
            spanX2 = (cameraX + screenWidth) % bufferWidth;
            spanY1 = cameraY % bufferHeight;
            spanY2 = (cameraY + screenHeight) % bufferHeight;
            // Here the screen span does not cross the right edge. With bufferWidth 256, cameraX
            // 200 and screenWidth 176, spanX1 is 200 and spanX2 is 120, so 56 columns come from the
            // buffer's right end and 120 from its left start.
            if (spanX2 > spanX1) {
                if (spanY2 > spanY1) {
                    g.drawImage(cachedImage, -spanX1, -spanY1, 0);
                } else {
                    g.setClip(0, 0, screenWidth, bufferHeight - spanY1);
                    g.drawImage(cachedImage, -spanX1, -spanY1, 0);
                    g.setClip(0, bufferHeight - spanY1, screenWidth, spanY2);
                    g.drawImage(cachedImage, -spanX1, bufferHeight - spanY1, 0);
                }
            } else if (spanY2 > spanY1) {
                g.setClip(0, 0, bufferWidth - spanX1, screenHeight);
                g.drawImage(cachedImage, -spanX1, -spanY1, 0);
                g.setClip(bufferWidth - spanX1, 0, spanX2, screenHeight);
                g.drawImage(cachedImage, bufferWidth - spanX1, -spanY1, 0);
            } else {
                g.setClip(0, 0, bufferWidth - spanX1, bufferHeight - spanY1);
                g.drawImage(cachedImage, -spanX1, -spanY1, 0);
                g.setClip(bufferWidth - spanX1, 0, spanX2, bufferHeight - spanY1);
                g.drawImage(cachedImage, bufferWidth - spanX1, -spanY1, 0);
                g.setClip(0, bufferHeight - spanY1, bufferWidth - spanX1, spanY2);
                g.drawImage(cachedImage, -spanX1, bufferHeight - spanY1, 0);
                g.setClip(bufferWidth - spanX1, bufferHeight - spanY1, spanX2, spanY2);
                g.drawImage(cachedImage, bufferWidth - spanX1, bufferHeight - spanY1, 0);
            }
            // The full-screen clip is restored because objects are painted afterwards with the
            // same Graphics.
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            paintTiles(g);
        }
    }

    private void paintTiles(Graphics g) {
        short tileStartX = (short) (cameraX / tileWidth);
        short tileStartY = (short) (cameraY / tileHeight);
        if (tileStartX < 0) {
            tileStartX = 0;
        }
        if (tileStartY < 0) {
            tileStartY = 0;
        }
        short tileEndX = (short) (((short) (cameraX + screenWidth)) / tileWidth);
        short tileEndY = (short) (((short) (cameraY + screenHeight)) / tileHeight);
        // The end indices are exclusive and capped at the map size.
        tileEndX = (short) Math.min(mapWidth, tileEndX + 1);
        tileEndY = (short) Math.min(mapHeight, tileEndY + 1);
        short originX = cameraX;
        short originY = cameraY;
        Sprite stageSprite = null;
        // mapFormat 0 draws layered tiles through paintTile. mapFormat 1 draws one frame of
        // "stage.p" per tile byte.
        if (mapFormat == 0) {
            updateViewport();
        } else if (mapFormat == 1) {
            stageSprite = getSpriteByName("stage.p");
        }
        for (int mapY = tileStartY; mapY < tileEndY; mapY++) {
            for (int mapX = tileStartX; mapX < tileEndX; mapX++) {
                if (mapX >= 0 && mapY >= 0 && mapX < mapWidth && mapY < mapHeight) {
                    int x = mapX * tileWidth - originX;
                    int y = mapY * tileHeight - originY;
                    if (mapFormat == 0) {
                        paintTile(g, x, y, mapX, mapY);
                    } else if (mapFormat == 1) {
                        // Masking with 0xFF lets the tile byte select frames 0 to 255.
                        stageSprite.drawFrame(g, mapTiles[mapY][mapX] & 0xFF, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    private void paintTileRange(int tileX1, int tileY1, int tileX2, int tileY2) {
        Sprite stageSprite = null;
        if (mapFormat == 0) {
            updateViewport();
        } else if (mapFormat == 1) {
            stageSprite = getSpriteByName("stage.p");
        }
        for (int mapX = tileX1; mapX <= tileX2; mapX++) {
            if (mapX >= 0 && mapX < mapWidth) {
                // Tiles outside the map are skipped, and their buffer slots keep the previous
                // contents.
                int bufX = (mapX % bufferCols) * tileWidth;
                for (int mapY = tileY1; mapY <= tileY2; mapY++) {
                    if (mapY >= 0 && mapY < mapHeight) {
                        int bufY = (mapY % bufferRows) * tileHeight;
                        if (mapFormat == 0) {
                            paintTile(bufferGraphics, bufX, bufY, mapX, mapY);
                        } else if (mapFormat == 1) {
                            stageSprite.drawFrame(bufferGraphics, mapTiles[mapY][mapX] & 0xFF, bufX, bufY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    private static void paintTile(Graphics g, int x, int y, int mapX, int mapY) {
        // packed tile byte: bits 6-7 and 4-5 select two tile sets, bits 0-3 the frame (0 = none)
        byte b = mapTiles[mapY - mapOffsetY][mapX - mapOffsetX];
        // For example, b = 0x93 gives lowerLayer 3, upperLayer 2 and outFrame 2. Both types fall in
        // 1..4, so layerSheetIndex needs at least five entries.
        int lowerLayer = ((b & 0xFF) >> 6) + 1;
        int upperLayer = ((b & 0xFF) >> 4) & 3;
        upperLayer++;
        int outFrame = (b & 15) - 1;
        Sprite baseSprite = layerSprites[baseTileset];
        byte groundFrame = 0;
        if (groundFrames != null) {
            groundFrame = groundFrames[mapY - mapOffsetY][mapX - mapOffsetX];
        }
        if (outFrame < 0) {
            // With no frame, only the base layer from groundFrames is drawn. Without groundFrames,
            // frame 0 of the default set is drawn.
            baseSprite.drawFrame(g, groundFrame, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        byte lowerSheet = layerSheetIndex[lowerLayer];
        byte upperSheet = layerSheetIndex[upperLayer];
        Sprite lowerSprite = layerSprites[lowerSheet];
        Sprite upperSprite = layerSprites[upperSheet];
        try {
            // When both sets resolve to the same sprite, the base layer goes under the overlay.
            // Frame 0 is drawn alone without it.
            if (lowerSheet == upperSheet) {
                if (outFrame != 0) {
                    baseSprite.drawFrame(g, groundFrame, x, y, Graphics.TOP | Graphics.LEFT);
                }
                lowerSprite.drawFrame(g, outFrame, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (outFrame != 0) {
                // For different sets, frame 0 of the first set is the underlay for the second
                // set's frame.
                lowerSprite.drawFrame(g, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            upperSprite.drawFrame(g, outFrame, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }
    }

    private void paintObjects(Graphics g) {
        if (drawOrder == null) {
            return;
        }
        Sprite figureSheet = getSpriteByName("npc.p");
        // each draw entry takes four shorts: kind, index, ...
        for (int orderPos = 0; orderPos < drawOrderLength; orderPos += 4) {
            switch (drawOrder[orderPos]) {
                case 0:
                    player.paintAt(g, cameraX, cameraY);
                    break;
                case 1:
                    int i = drawOrder[orderPos + 1];
                    int x = npcSpawns[i][0] * tileWidth - cameraX;
                    int y = npcSpawns[i][1] * tileHeight - cameraY;
                    figureSheet.drawFrame(g, npcSpawns[i][2], x, y + tileHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 2:
                    i = drawOrder[orderPos + 1];
                    Actor act = npcs[i];
                    act.paint(g);
                    break;
                case 3:
                    i = drawOrder[orderPos + 1];
                    act = entities[i];
                    act.paint(g);
                    break;
                case 4:
                    i = drawOrder[orderPos + 1];
                    x = resourceNodes[i][1] * tileWidth - cameraX;
                    y = (resourceNodes[i][2] + 1) * tileHeight - cameraY;
                    // Two animation frames alternate every 5 ticks.
                    int altFrame = (int) ((animTick / 5L) % 2L);
                    x += (tileWidth - resourceSprites[mapSlotType(resourceNodes[i][4])].frameWidth(altFrame)) / 2;
                    y += (tileHeight - resourceSprites[mapSlotType(resourceNodes[i][4])].frameHeight(altFrame)) / 2;
                    resourceSprites[mapSlotType(resourceNodes[i][4])].drawFrame(g, altFrame, x, y, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 5:
                    i = drawOrder[orderPos + 1];
                    x = doors[i][0] * tileWidth - cameraX - (doorSprite.frameWidth(0) - tileWidth) / 2;
                    y = doors[i][1] * tileHeight - cameraY - (doorSprite.frameHeight(0) - tileHeight) / 2;
                    altFrame = (int) ((animTick / 5L) % 2L);
                    doorSprite.drawFrame(g, altFrame, x, y, Graphics.TOP | Graphics.LEFT);
                    if (doors[i][7] == 1) {
                        int labelColor = 7399792;
                        // The label colour depends on whether the trigger's command shares its
                        // high bits with packageId, which matches how currentMapId is packed.
                        if (doors[i][2] >> 4 != packageId) {
                            labelColor = 7322617;
                        }
                        int labelW = GameScreen.font.stringWidth(doorLabels[i]);
                        // The label sits rowHeight + 10 above the sprite, never above 10.
                        int labelTop = y - (GameScreen.rowHeight + 10);
                        if (labelTop < 10) {
                            labelTop = 10;
                        }
                        int labelLeft = x + doorSprite.frameWidth(0) / 2 - labelW / 2;
                        if (labelLeft < 0) {
                            labelLeft = 0;
                        }
                        // The label is centred on the sprite and kept on screen. Its box adds 4
                        // pixels on each side.
                        if (labelLeft + labelW + 8 > screenWidth) {
                            labelLeft = screenWidth - labelW - 8;
                        }
                        g.setFont(GameScreen.font);
                        GameScreen.drawBox(g, labelLeft - 4, labelTop, labelW + 8, GameScreen.rowHeight + 2, false);
                        drawText(g, doorLabels[i], labelLeft, labelTop + (GameScreen.rowHeight + 2) / 2 - GameScreen.lineHeight / 2, Graphics.TOP | Graphics.LEFT, labelColor);
                    }
                    break;
                case 6:
                    i = drawOrder[orderPos + 1];
                    if (i < playerSnapshots.size()) {
                        act = (Actor) playerSnapshots.elementAt(i);
                        act.paint(g);
                    }
                    break;
                case 7:
                    i = drawOrder[orderPos + 1];
                    if (i < teamMembers.size()) {
                        act = (Actor) teamMembers.elementAt(i);
                        if (act != null) {
                            act.paint(g);
                        }
                    }
                    break;
                case 8:
                    i = drawOrder[orderPos + 1];
                    if (i == -1) {
                        player.pet.paint(g);
                    } else if (i < playerSnapshots.size()) {
                        act = (Actor) playerSnapshots.elementAt(i);
                        act.pet.paint(g, true);
                    }
                    break;
                case 9:
                    i = drawOrder[orderPos + 1];
                    if (i < teamMembers.size()) {
                        act = (Actor) teamMembers.elementAt(i);
                        if (act.pet != null) {
                            act.pet.paint(g, true);
                        }
                    }
            }
        }
    }

    private static void updateDoors() {
        // Each doors row holds tile x, tile y, target map, target x, target y, pixel x, pixel y
        // and the label flag.
        for (int i = 0; i < doors.length; i++) {
            short destMap = doors[i][2];
            short destX = doors[i][3];
            short destY = doors[i][4];
            int x = player.getX() + player.getSize() / 2;
            int y = player.getY();
            int distance = (x - doors[i][5]) * (x - doors[i][5]) + (y - doors[i][6]) * (y - doors[i][6]);
            // show the label when the player is within 50 pixels
            if (distance < 2500) {
                doors[i][7] = 1;
            } else {
                doors[i][7] = 0;
            }
            int[] playerBounds = player.getBounds();
            // The command is queued once as the player steps onto the trigger tile, and again
            // only after the player has left it.
            if (rectsOverlap(playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], doors[i][5], doors[i][6], tileWidth, tileHeight)) {
                if (doorUnderPlayer != i) {
                    queueTravel(destMap, destX, destY, true);
                }
                doorUnderPlayer = i;
            } else if (doorUnderPlayer == i) {
                doorUnderPlayer = -1;
            }
        }
    }

    private static void clampView() {
        cameraX = (short) (player.posX - screenWidth / 2);
        cameraY = (short) (player.posY - screenHeight / 2);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The scroll limits are recomputed here only while one of them is negative. A map smaller
        // than the screen yields a negative limit, which is recomputed each call and then pulls
        // the camera to that negative offset.
        if (maxCameraX < 0 || maxCameraY < 0) {
            maxCameraX = (short) ((tileWidth * mapWidth - screenWidth) & 65535);
            maxCameraY = (short) ((tileHeight * mapHeight - screenHeight) & 65535);
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    /**
     * Reads a package made of a 12-byte header ("RPG", a zero status byte and the total size at
     * offset 4, counting the header) and a body of settings and named files. Images become Sprites
     * in mapCache.
     */
    private static void loadPackage(InputStream packageStream) {
        try {
            // Map state is dropped before reading, so a failed load leaves it cleared.
            clearCaches();
            mapCache.clear();
            decodedEntries.clear();
            layerSprites = null;
            DataInputStream packageInput = null;
            byte[] packageHeader = new byte[12];
            String[] entryNames = null;
            byte[] packageSignature = {'R', 'P', 'G'};
            try {
                packageInput = new DataInputStream(packageStream);
                packageInput.readFully(packageHeader);
                for (int i = 0; i < packageSignature.length; i++) {
                    if (packageHeader[i] != packageSignature[i]) {
                        throw new IOException("Invalid Package File");
                    }
                }
                if (packageHeader[3] != 0) {
                    throw new IOException("Error Return Code");
                }
                // The size includes the 12 header bytes, so only the remainder is read as the
                // body.
                int bodySize = (int) (readLongAt(packageHeader, 4, 4) - packageHeader.length);
                byte[] packageBody = new byte[bodySize];
                packageInput.readFully(packageBody);
                packageInput.close();
                packageInput = new DataInputStream(new ByteArrayInputStream(packageBody));
                packageInput.readShort();
                packageId = packageInput.readShort();
                packageInput.readUTF();
                packageInput.readByte();
                currentMapIndex = packageInput.readByte();
                defaultMapIndex = currentMapIndex;
                // The map id packs packageId above the low four bits of currentMapIndex. packageId 3
                // and currentMapIndex 5 give 0x35.
                currentMapId = (short) ((packageId << 4) | (currentMapIndex & 15));
                defaultSpawnX = packageInput.readByte();
                defaultSpawnY = packageInput.readByte();
                packageInput.readShort();
                short fileCount = packageInput.readShort();
                entryNames = new String[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    entryNames[i] = packageInput.readUTF();
                }
                mapCache.clear();
                decodedEntries.clear();
                for (int i = 0; i < fileCount; i++) {
                    // Each file length is a signed short, so every entry must be under 32768
                    // bytes.
                    short fileLength = packageInput.readShort();
                    byte[] fileBytes = new byte[fileLength];
                    packageInput.readFully(fileBytes);
                    mapCache.put(entryNames[i], fileBytes);
                }
                packageInput.close();
                layerSprites = new Sprite[fileCount];
                int framesUsed = 0;
                for (short fileIndex = 0; fileIndex < fileCount; fileIndex++) {
                    String entryName = entryNames[fileIndex];
                    if (entryName.endsWith(".p")) {
                        // an image ".p" is paired with its frame table ".s"
                        String baseName = entryName.substring(0, entryName.indexOf(".p"));
                        String frameTableName = new StringBuffer().append(baseName).append(".s").toString();
                        byte[] imageBytes = (byte[]) mapCache.get(entryName);
                        byte[] frameTableBytes = (byte[]) mapCache.get(frameTableName);
                        DataInputStream frameTableInput = new DataInputStream(new ByteArrayInputStream(frameTableBytes));
                        try {
                            // If decoding fails, the raw bytes stay in mapCache under the ".p"
                            // name.
                            Sprite loadedSprite = Sprite.fromImage(Image.createImage(imageBytes, 0, imageBytes.length), frameTableInput, true);
                            mapCache.remove(entryName);
                            mapCache.remove(frameTableName);
                            mapCache.put(entryName, loadedSprite);
                            // A name like "l3.p" is stored at layerSprites[3]. Indices are expected to
                            // run from 0 without gaps, because the count decides where "stage.p"
                            // goes and how much is kept.
                            if (entryName.startsWith("l")) {
                                baseName = entryName.substring(0, entryName.indexOf(".p"));
                                // A non-numeric suffix throws, and the catch below skips the
                                // frames slot. The sprite is already cached at that point.
                                int layerSlot = Integer.parseInt(baseName.substring(1));
                                layerSprites[layerSlot] = loadedSprite;
                                framesUsed++;
                            }
                        } catch (Throwable e) {
                        } finally {
                            try {
                                frameTableInput.close();
                            } catch (Exception e2) {
                            }
                        }
                    } else if (entryName.endsWith(".etf")) {
                        byte[] scriptBytes = (byte[]) mapCache.get(entryName);
                        battleQueue.add(EventScript.load(new ByteArrayInputStream(scriptBytes)));
                    }
                }
                layerSprites[framesUsed++] = getSpriteByName("stage.p");
                if (framesUsed > 0) {
                    Sprite[] newFrames = new Sprite[framesUsed];
                    System.arraycopy(layerSprites, 0, newFrames, 0, newFrames.length);
                    layerSprites = newFrames;
                } else {
                    layerSprites = null;
                }
                // "_common.p" fills both character slots. Otherwise male and female come
                // separately from the package or from loadSprite.
                charSprites = new Sprite[5];
                if (getSpriteByName("_common.p") != null) {
                    charSprites[0] = getSpriteByName("_common.p");
                    charSprites[1] = charSprites[0];
                    charsInPackage = true;
                } else {
                    charsInPackage = false;
                    if (getSpriteByName("_male.p") != null) {
                        charSprites[0] = getSpriteByName("_male.p");
                        charsInPackage = true;
                    } else {
                        charSprites[0] = loadSprite("_male");
                    }
                    if (getSpriteByName("_female.p") != null) {
                        charSprites[1] = getSpriteByName("_female.p");
                        charsInPackage = true;
                    } else {
                        charSprites[1] = loadSprite("_female");
                    }
                }
                // Existing actors still point at sprites from the previous package, so they are
                // rebound after the new cache is filled.
                for (short snapshotIndex = 0; snapshotIndex < playerSnapshots.size(); snapshotIndex++) {
                    Actor snapshotActor = (Actor) playerSnapshots.elementAt(snapshotIndex);
                    snapshotActor.sprite = getSprite(getFrameIndex(snapshotActor.avatarCode, false));
                }
                for (short memberIndex = 0; memberIndex < teamMembers.size(); memberIndex++) {
                    Actor memberActor = (Actor) teamMembers.elementAt(memberIndex);
                    memberActor.sprite = getSprite(getFrameIndex(memberActor.avatarCode, false));
                }
                if (player != null) {
                    player.refresh();
                }
            } catch (IOException e) {
                throw e;
            } finally {
                if (packageInput != null) {
                    try {
                        packageInput.close();
                    } catch (IOException e2) {
                    }
                }
            }
        } catch (Throwable undeclared) {
            // The method declares no exceptions, so every failure, including an IOException,
            // leaves as an unchecked throwable.
            throw rethrow(undeclared);
        }
    }

    /**
     * Resets the per-map data. With drawOrderLength 0 and drawOrder null, paintObjects draws nothing
     * until new data arrives.
     */
    private static void clearCaches() {
        decodedEntries.clear();
        mapTiles = null;
        groundFrames = null;
        minimapImage = null;
        mapRegions = null;
        npcSpawns = null;
        npcs = null;
        entities = null;
        npcById.clear();
        doors = null;
        resourceNodes = null;
        drawOrder = null;
        drawOrderLength = 0;
    }

	/**
	 * Loads stage mapIndex from mapCache under "map_<index>.m". The first byte selects the format:
	 * 0 builds the grid from tile regions, 1 holds a run-length packed grid. Any failure is
	 * rethrown unchecked.
	 */
	public	static void loadStage(int mapIndex, short spawnX, short spawnY, boolean spawnInTiles) {
		try {
			BattleCanvas.clearCaches();
			String mapKey = new StringBuffer().append("map_").append(mapIndex).append(".m").toString();
			byte[] mapData = (byte[])mapCache.get(mapKey);
			DataInputStream dis;
			if((mapFormat = (dis = new DataInputStream(new ByteArrayInputStream(mapData))).readByte()) == 0) {
				mapWidth = (short)(dis.readByte() & 255);
				mapHeight = (short)(dis.readByte() & 255);
				mapName = dis.readUTF();
				dis.readShort();
				int seed = dis.readInt();
				baseTileset = dis.readByte();
				short tileCount = dis.readShort();
				Sprite tileset = BattleCanvas.getSpriteByName(new StringBuffer().append("l").append(baseTileset).append(".p").toString());
				tileWidth = (short)(tileset.width & 255);
				tileHeight = (short)(tileset.height & 255);
				// Window size in tiles is the screen plus a margin of viewMargin tiles on each side,
				// capped at the map size. For a screen of 240 and tiles of 16 that is 15 + 2000,
				// so it is capped at mapWidth.
				windowCols = BattleCanvas.screenWidth / (tileWidth) + (BattleCanvas.viewMargin << 1);
				windowRows = BattleCanvas.screenHeight / (tileHeight) + (BattleCanvas.viewMargin << 1);
				if(windowCols > (mapWidth)) {
					windowCols = mapWidth;
				}

				if(windowRows > (mapHeight)) {
					windowRows = mapHeight;
				}

				short[][] tiles = new short[tileCount][6];
				for(int i = 0; i < tileCount; ++i) {
					// Entries from index 1000 on read no bytes and stay all zero.
					if(i < 1000) {
						tiles[i][0] = (short)(dis.readByte() & 255);
						tiles[i][1] = (short)(dis.readByte() & 255);
						tiles[i][2] = (short)(dis.readByte() & 255);
						tiles[i][3] = (short)(dis.readByte() & 255);
						tiles[i][4] = (short)(dis.readByte() & 255);
						tiles[i][5] = (short)(dis.readByte() & 255);
					}
				}

				BattleCanvas.mapRegions = tiles;
				BattleCanvas.rngSeed = seed;
			}
			else if(mapFormat == 1) {
				Sprite stage = BattleCanvas.getSpriteByName("stage.p");
				BattleCanvas.tileWidth = (short)stage.width;
				BattleCanvas.tileHeight = (short)stage.height;
				BattleCanvas.mapWidth = (short)(dis.readByte() & 255);
				BattleCanvas.mapHeight = (short)(dis.readByte() & 255);
				BattleCanvas.mapName = dis.readUTF();
				BattleCanvas.mapTiles = new byte[BattleCanvas.mapHeight][BattleCanvas.mapWidth];
				byte[] packed = new byte[dis.readShort()];
				dis.readFully(packed);
				boolean[] usedBytes = new boolean[256];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// run-length decoding: a byte of 208 or more repeats the next byte (value - 205) times
				for(int i = 0; i < packed.length; ++i) {
					int value;
					if((value = packed[i] & 255) < 208) {
						out.write(value);
						usedBytes[value & 255] = true;
					}
					else {
						// A run byte of 208 or more stands for (value - 205) copies of the byte
						// after it, so 208 gives 3 copies and 255 gives 50.
						int repeat = value - 205;
						// The repeated value is the next byte, so the loop index skips past it.
						i++;
						byte repeated = packed[i];
						usedBytes[repeated & 255] = true;
						for(int j = 0; j < repeat; ++j) {
							out.write(repeated);
						}
					}
				}

				byte[] unpacked = out.toByteArray();
				for(int row = 0; row < BattleCanvas.mapHeight; ++row) {
					for(int col = 0; col < BattleCanvas.mapWidth; ++col) {
						// The unpacked grid is read row by row and needs at least
						// mapWidth*mapHeight bytes.
						BattleCanvas.mapTiles[row][col] = unpacked[row * (BattleCanvas.mapWidth) + col];
					}
				}
			}

			short spawnCount;
			BattleCanvas.npcSpawns = new short[spawnCount = dis.readShort()][3];
			for(int i = 0; i < spawnCount; ++i) {
				BattleCanvas.npcSpawns[i][0] = (short)(dis.readByte() & 255);
				BattleCanvas.npcSpawns[i][1] = (short)(dis.readByte() & 255);
				BattleCanvas.npcSpawns[i][2] = (short)(dis.readByte() & 255);
			}

			short entityCount;
			BattleCanvas.entities = new Actor[entityCount = dis.readShort()];
			for(int i = 0; i < entityCount; ++i) {
				Actor actor = new Actor((byte)0);
				if(actor.kind == 0) {
					actor.id = dis.readInt();
					actor.spriteId = dis.readShort();
					actor.flags = dis.readByte();
					actor.solid = (actor.flags & 1) != 0;
					// Visible when bit 0 (solid) or bit 7 is set.
					actor.visible = actor.solid ? true : (actor.flags & 128) != 0;
					Integer respawnLeft;
					// A positive entry for this id hides the actor. A zero or negative entry is
					// removed from the table instead.
					if(BattleCanvas.respawnTimers != null && (respawnLeft = (Integer)BattleCanvas.respawnTimers.get(new Integer(actor.id))) != null) {
						if(respawnLeft.intValue() > 0) {
							actor.visible = false;
						}
						else {
							BattleCanvas.respawnTimers.remove(new Integer(actor.id));
						}
					}

					actor.respawnDelay = dis.readShort();
					// A zero delay is read as 240.
					if(actor.respawnDelay == 0) {
						actor.respawnDelay = 240;
					}

					actor.tileX = dis.readByte();
					actor.tileY = dis.readByte();
					actor.x = actor.tileX * tileWidth;
					// y is the top edge of the actor's tile row, as for the path points.
					actor.y = actor.tileY * tileHeight;
					actor.type = dis.readByte();
					byte offsets = dis.readByte();
					// The high five bits, sign kept, give x and the low three bits give y, both in
					// half tiles. For offsets 26 and tileWidth 16, x is 3 and y is 2, which become
					// 24 and 16 pixels.
					actor.offsetX = (byte)(offsets >> 3);
					actor.offsetY = (byte)(offsets & 7);
					actor.offsetX = (short)(actor.offsetX * tileWidth / 2);
					actor.offsetY = (short)(actor.offsetY * tileWidth / 2);
					actor.pattern = new byte[4];
					dis.read(actor.pattern);
					byte pathLength;
					if((pathLength = dis.readByte()) != 0) {
						actor.path = new Vector();
					}

					for(int j = 0; j < pathLength; ++j) {
						short point;
						// The high byte of each point is a signed column and the low byte is a
						// signed row; 0x0305 becomes 3*tileWidth, 5*tileHeight.
						actor.addPathPoint((short)((byte)((point = dis.readShort()) >> 8) * tileWidth), (short)((byte)point * tileHeight));
					}

					// A single point is not kept as a path.
					if(pathLength == 1) {
						actor.path = null;
					}

					if(actor.path != null) {
						// pathMode is 0 when the first and last points are equal and 1 otherwise.
						if(((Integer)actor.path.elementAt(0)).intValue() == ((Integer)actor.path.elementAt(actor.path.size() - 1)).intValue()) {
							actor.pathMode = 0;
						}
						else {
							actor.pathMode = 1;
						}

						actor.pathIndex = 1;
						actor.pathStep = 1;
					}

					// Only three triggers fit, so a larger count throws out of the array.
					actor.encounterTable = new short[3][2];
					byte triggerCount = dis.readByte();
					for(int j = 0; j < triggerCount; ++j) {
						actor.encounterTable[j][0] = dis.readByte();
						actor.encounterTable[j][1] = dis.readShort();
					}
				}
				else {
					actor.load((PacketWriter)(Object)dis);
				}

				actor.sprite = BattleCanvas.findSprite((short)3, actor.spriteId);
				if(actor.kind == 1) {
					actor.setAction(Player.defaultAction);
				}

				actor.index = i;
				BattleCanvas.entities[i] = actor;
			}

			if(BattleCanvas.respawnTimers == null) {
				BattleCanvas.respawnTimers = new Hashtable();
			}

			short monsterCount;
			BattleCanvas.npcs = new Actor[monsterCount = dis.readShort()];
			BattleCanvas.npcById = new Hashtable();
			for(int i = 0; i < monsterCount; ++i) {
				Actor monster = new Actor((byte)2);
				monster.id = dis.readInt();
				monster.spriteId = dis.readShort();
				monster.name = dis.readUTF();
				monster.tileX = dis.readByte();
				monster.tileY = dis.readByte();
				monster.respawnDelay = dis.readShort();
				monster.type = dis.readByte();
				monster.flags = dis.readByte();
				monster.solid = (monster.flags & 1) != 0;
				monster.visible = (monster.flags & 128) != 0;
				monster.frame = 0;
				if(monster.type == 6) {
					monster.sprite = BattleCanvas.findSprite((short)4, monster.spriteId);
				}
				else {
					// Bits 13-15 of the id pick the sprite group; for id 0xA005 that is 5.
					monster.sprite = BattleCanvas.findSprite((new short[]{(short)(monster.id & 8191), (short)((monster.id & 65535) >> 13),
							(short)(monster.id >> 16)})[1], monster.spriteId);
				}

				int separator;
				// Only the first '&' splits the name, so "A&B&C" gives name "A" and suffix "B&C".
				if((separator = monster.name.indexOf("&")) >= 0) {
					monster.suffix = monster.name.substring(separator + 1);
					monster.name = monster.name.substring(0, separator);
				}

				BattleCanvas.npcs[i] = monster;
				// Duplicate ids keep the last monster read.
				BattleCanvas.npcById.put(new Integer(monster.id), BattleCanvas.npcs[i]);
			}

			short costCount;
			BattleCanvas.resourceNodes = new int[costCount = dis.readShort()][8];
			for(int i = 0; i < costCount; ++i) {
				BattleCanvas.resourceNodes[i][0] = dis.readInt();
				BattleCanvas.resourceNodes[i][1] = dis.readByte() & 255;
				BattleCanvas.resourceNodes[i][2] = dis.readByte() & 255;
				BattleCanvas.resourceNodes[i][3] = dis.readByte() & 255;
				BattleCanvas.resourceNodes[i][4] = dis.readByte() & 255;
				BattleCanvas.resourceNodes[i][5] = (BattleCanvas.resourceNodes[i][4] & 16) == 0 ? 0 : 1;
				BattleCanvas.resourceNodes[i][6] = (BattleCanvas.resourceNodes[i][4] & 128) == 0 ? 0 : 1;
				// Only the low nibble of byte 4 is kept in column 4.
				BattleCanvas.resourceNodes[i][4] = BattleCanvas.resourceNodes[i][4] & 15;
				BattleCanvas.resourceNodes[i][7] = dis.readByte() & 255;
				BattleCanvas.resourceNodes[i][6] = 0;
				// Each record is 11 bytes: an int, four bytes, one byte and two skipped bytes.
				dis.skip(2L);
			}

			int labelCount;
			if((labelCount = dis.readByte() & 255) > 0) {
				BattleCanvas.doors = new short[labelCount][8];
				BattleCanvas.doorLabels = new String[labelCount];
				for(int i = 0; i < labelCount; ++i) {
					BattleCanvas.doors[i][0] = (short)(dis.readByte() & 255);
					BattleCanvas.doors[i][1] = (short)(dis.readByte() & 255);
					BattleCanvas.doors[i][2] = dis.readShort();
					BattleCanvas.doors[i][3] = (short)(dis.readByte() & 255);
					BattleCanvas.doors[i][4] = (short)(dis.readByte() & 255);
					BattleCanvas.doors[i][5] = (short)(BattleCanvas.doors[i][0] * (BattleCanvas.tileWidth));
					BattleCanvas.doors[i][6] = (short)(BattleCanvas.doors[i][1] * (BattleCanvas.tileHeight));
					BattleCanvas.doors[i][7] = 0;
					BattleCanvas.doorLabels[i] = dis.readUTF();
				}
			}
			else {
				// An empty array keeps the length sum at the end of the load valid.
				BattleCanvas.doors = new short[0][0];
			}

			if(mapFormat == 0) {
				try {
					// If the table can't be read, an identity table 0..10 is used.
					BattleCanvas.layerSheetIndex = new byte[dis.readByte()];
					dis.read(BattleCanvas.layerSheetIndex);
				}
				catch(Exception e) {
					BattleCanvas.layerSheetIndex = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
				}

				// Only the region format builds the grid here. The packed format already filled
				// mapTiles.
				BattleCanvas.rebuildView(0, 0);
			}

			BattleCanvas.areaKind = dis.readByte();
			BattleCanvas.buildTileImage();
			BattleCanvas.cachedImage = null;
			BattleCanvas.drawOrder = null;
			BattleCanvas.drawOrderLength = 0;
			BattleCanvas.actionQueue.removeAllElements();
			// Map width in pixels minus the screen width: 50 tiles of 16 on a 240 screen gives
			// 560.
			BattleCanvas.maxCameraX = (short)(BattleCanvas.tileWidth * BattleCanvas.mapWidth - BattleCanvas.screenWidth & 65535);
			BattleCanvas.maxCameraY = (short)(BattleCanvas.tileHeight * BattleCanvas.mapHeight - BattleCanvas.screenHeight & 65535);
			// When true, the spawn is given in tiles and scaled, so 4 with a tile width of 16
			// becomes 64. Otherwise it is already in pixels.
			if(spawnInTiles) {
				BattleCanvas.player.posX = (short)(spawnX * (BattleCanvas.tileWidth));
				BattleCanvas.player.posY = (short)(spawnY * (BattleCanvas.tileHeight));
			}
			else {
				BattleCanvas.player.posX = spawnX;
				BattleCanvas.player.posY = spawnY;
			}

			BattleCanvas.clampView();
			BattleCanvas.clearKeys();
			BattleCanvas.syncTimer = 10001;
			// areaKind must be 0, 1 or 2 to index areaNames.
			BattleCanvas.showMessage(new StringBuffer().append(BattleCanvas.mapName).append(BattleCanvas.areaNames[BattleCanvas.areaKind]).toString(), ((byte)5));
			BattleCanvas.player.moveDelay = 5000;
			if(BattleCanvas.player.pet != null) {
				int[] cell = BattleCanvas.player.cellOf();
				BattleCanvas.player.pet.x = ((short)cell[0]);
				BattleCanvas.player.pet.y = ((short)cell[1]);
			}

			GameScreen.netEnabled = true;
			// Four slots per loaded item, plus 54 fixed ones; an empty stage gives 216.
			BattleCanvas.drawOrder = new short[4 * (2 + BattleCanvas.npcSpawns.length + BattleCanvas.npcs.length + BattleCanvas.entities.length + BattleCanvas.resourceNodes.length + BattleCanvas.doors.length + 46 + 6)];
		}
		catch(Throwable undeclared) {
			throw BattleCanvas.rethrow(undeclared);
		}
	}

	private static void createBuffer() {
		// Rebuilding is skipped unless the canvas is marked dirty.
		if(!BattleCanvas.bufferEnabled) {
			return;
		}

		System.gc();
		// The columns are the screen width in tiles rounded up, plus one, so a view offset by part
		// of a tile is still covered. A width of 240 over 16 gives 16 columns, and 250 gives 17.
		BattleCanvas.bufferCols = BattleCanvas.screenWidth / (BattleCanvas.tileWidth) + 1;
		BattleCanvas.bufferRows = BattleCanvas.screenHeight / (BattleCanvas.tileHeight) + 1;
		if(BattleCanvas.screenWidth % BattleCanvas.tileWidth != 0) {
			++BattleCanvas.bufferCols;
		}

		if(BattleCanvas.screenHeight % BattleCanvas.tileHeight != 0) {
			++BattleCanvas.bufferRows;
		}

		BattleCanvas.bufferWidth = BattleCanvas.bufferCols * (BattleCanvas.tileWidth);
		BattleCanvas.bufferHeight = BattleCanvas.bufferRows * (BattleCanvas.tileHeight);
		BattleCanvas.cachedImage = Image.createImage(BattleCanvas.bufferWidth, BattleCanvas.bufferHeight);
		BattleCanvas.bufferGraphics = BattleCanvas.cachedImage.getGraphics();
		BattleCanvas.firstDraw = true;
	}

	private static void updateViewport() {
		int newOffsetX = BattleCanvas.mapOffsetX;
		int newOffsetY = BattleCanvas.mapOffsetY;
		int col = BattleCanvas.cameraX / (BattleCanvas.tileWidth);
		int row = BattleCanvas.cameraY / (BattleCanvas.tileHeight);
		// The window moves only when the camera's tile comes within one tile of its edge. It then
		// starts viewMargin tiles before the camera, so camera column 1500 gives offset 500.
		if(col - BattleCanvas.mapOffsetX >= (BattleCanvas.viewMargin << 1) - 1 || col - BattleCanvas.mapOffsetX < 1) {
			newOffsetX = col - BattleCanvas.viewMargin;
		}

		if(row - BattleCanvas.mapOffsetY >= (BattleCanvas.viewMargin << 1) - 1 || row - BattleCanvas.mapOffsetY < 1) {
			newOffsetY = row - BattleCanvas.viewMargin;
		}

		// Offsets are never negative.
		if(newOffsetX < 0) {
			newOffsetX = 0;
		}

		if(newOffsetY < 0) {
			newOffsetY = 0;
		}

		if(newOffsetX != BattleCanvas.mapOffsetX || newOffsetY != BattleCanvas.mapOffsetY) {
			col -= BattleCanvas.viewMargin;
			row -= BattleCanvas.viewMargin;
			if(col < 0) {
				col = 0;
			}

			if(row < 0) {
				row = 0;
			}

			BattleCanvas.rebuildView(col, row);
			BattleCanvas.buildTileImage();
		}
	}

	private static void rebuildView(int startCol, int startRow) {
		// Every rebuild starts from the stored stage seed.
		RandomSource random = new RandomSource(BattleCanvas.rngSeed);
		BattleCanvas.mapOffsetX = startCol;
		BattleCanvas.mapOffsetY = startRow;
		BattleCanvas.mapTiles = new byte[BattleCanvas.windowRows][BattleCanvas.windowCols];
		int hasDecor = 0;
		Sprite tileset = BattleCanvas.layerSprites[BattleCanvas.baseTileset];
		// Decoration is used only when the tileset has kind 3 and at least one slot is non-null.
		if(tileset.kind == 3) {
			for(int i = 0; i < tileset.variantLists.length; ++i) {
				if(tileset.variantLists[i] != null) {
					hasDecor = 1;
					break;
				}
			}
		}

		if(hasDecor != 0) {
			BattleCanvas.groundFrames = new byte[BattleCanvas.windowRows][BattleCanvas.windowCols];
			Sprite decor = BattleCanvas.layerSprites[BattleCanvas.baseTileset];
			for(int row = 0; row < BattleCanvas.windowRows; ++row) {
				for(int col = 0; col < BattleCanvas.windowCols; ++col) {
					if(decor.variantLists[0] != null && random.next(9) < 2) {
						// A slot with one variant takes no random draw.
						int variant = decor.variantLists[0].length == 1 ? 0 : random.next(decor.variantLists[0].length - 1);
						BattleCanvas.groundFrames[row][col] = decor.variantLists[0][variant];
					}
				}
			}
		}
		else {
			BattleCanvas.groundFrames = null;
		}

		int[] bounds = new int[4];
		int[] cell = new int[4];
		int[] clipped = new int[4];
		for(int i = 0; i < BattleCanvas.mapRegions.length; ++i) {
			short shape = BattleCanvas.mapRegions[i][0];
			short code = BattleCanvas.mapRegions[i][1];
			// layer is the code's index in layerSheetIndex: 0 when absent, -1 from the sixth entry on
			int index = 0;
			short layer;
			while(true) {
				if(index >= BattleCanvas.layerSheetIndex.length) {
					layer = 0;
					break;
				}

				if(BattleCanvas.layerSheetIndex[index] != code) {
					index++;
					continue;
				}

				if(index >= 5) {
					index = -1;
				}

				layer = (short)index;
				break;
			}

			short left = BattleCanvas.mapRegions[i][2];
			short top = BattleCanvas.mapRegions[i][3];
			short width = BattleCanvas.mapRegions[i][4];
			short height = BattleCanvas.mapRegions[i][5];
			// Only regions that overlap the current window are stamped.
			if(layer != -1 && BattleCanvas.rectsOverlap(left, top, width, height, BattleCanvas.mapOffsetX, BattleCanvas.mapOffsetY, BattleCanvas.windowCols, BattleCanvas.windowRows)) {
				if(shape == 0) {
					// Rectangle edges sit half a tile in, so the loops run inclusively to
					// top+height and left+width and the border cells are only partly covered.
					bounds[0] = left * (BattleCanvas.tileWidth) + (BattleCanvas.tileWidth) / 2;
					bounds[1] = top * (BattleCanvas.tileHeight) + (BattleCanvas.tileHeight) / 2;
					bounds[2] = bounds[0] + width * (BattleCanvas.tileWidth);
					bounds[3] = bounds[1] + height * (BattleCanvas.tileHeight);
					for(int row = top; row <= top + height; ++row) {
						for(int col = left; col <= left + width; ++col) {
							cell[0] = col * (BattleCanvas.tileWidth);
							cell[1] = row * (BattleCanvas.tileHeight);
							cell[2] = cell[0] + (BattleCanvas.tileWidth);
							cell[3] = cell[1] + (BattleCanvas.tileHeight);
							clipped[0] = cell[0];
							clipped[1] = cell[1];
							clipped[2] = cell[2];
							clipped[3] = cell[3];
							if(clipped[0] < bounds[0]) {
								clipped[0] = bounds[0];
							}

							if(clipped[1] < bounds[1]) {
								clipped[1] = bounds[1];
							}

							if(clipped[2] > bounds[2]) {
								clipped[2] = bounds[2];
							}

							if(clipped[3] > bounds[3]) {
								clipped[3] = bounds[3];
							}

							// each clipped side removes the corner bits on that side
							byte corners = 15;
							int dLeft = clipped[0] - cell[0];
							int dTop = clipped[1] - cell[1];
							int dRight = clipped[2] - cell[2];
							int dBottom = clipped[3] - cell[3];
							// Left keeps 5, top keeps 3, right keeps 10 and bottom keeps 12, so a
							// cell clipped on both the left and the top keeps only bit 0.
							if(dLeft != 0) {
								corners = 5;
							}

							if(dTop != 0) {
								corners &= 3;
							}

							if(dRight != 0) {
								corners &= 10;
							}

							if(dBottom != 0) {
								corners &= 12;
							}

							// The layer goes in the high byte and the corner mask in the low byte.
							BattleCanvas.blendTile(col, row, col, row, ((short)(layer << 8 | corners)));
						}
					}
				}
				else if(shape == 1) {
					// Upper half of the diamond: row step has 2*(step+1) cells centred on the
					// region, so with height 3 and width 3 the rows hold 2 and then 4 cells. Both
					// ends get partial corner masks.
					for(int step = 0; step < (height + 1) / 2; ++step) {
						int col = left + (width + 1) / 2 - (step + 1);
						for(int j = 0; j < step + 1 << 1; ++j) {
							int corners;
							if(j == 0) {
								corners = 1;
							}
							else if(j == (step + 1 << 1) - 1) {
								corners = 2;
							}
							else if(j == 1) {
								corners = 7;
							}
							else if(j == (step + 1 << 1) - 2) {
								corners = 11;
							}
							else {
								corners = 15;
							}

							BattleCanvas.blendTile(col, top + step, col, top + step, ((short)(layer << 8 | corners)));
							col++;
						}
					}

					// Lower half, built from the bottom row upward and mirroring the upper half.
					for(int step = height; step >= (height + 1) / 2; --step) {
						int col = left + step - (height + 1) / 2;
						for(int j = 0; j < height - step + 1 << 1; ++j) {
							int corners;
							if(j == 0) {
								corners = 4;
							}
							else if(j == (height - step + 1 << 1) - 1) {
								corners = 8;
							}
							else if(j == 1) {
								corners = 13;
							}
							else if(j == (height - step + 1 << 1) - 2) {
								corners = 14;
							}
							else {
								corners = 15;
							}

							BattleCanvas.blendTile(col, top + step, col, top + step, ((short)(layer << 8 | corners)));
							col++;
						}
					}
				}
			}
		}

		// Each cell byte holds the lower layer in bits 6-7, the upper layer in bits 4-5 and the
		// corner mask in bits 0-3; this pass replaces the mask with a tile variant.
		for(int row = 0; row < BattleCanvas.mapTiles.length; ++row) {
			for(int col = 0; col < BattleCanvas.mapTiles[row].length; ++col) {
				try {
					if((BattleCanvas.mapTiles[row][col] & 15) != 0) {
						int lower = (BattleCanvas.mapTiles[row][col] & 255) >> 6;
						int upper = (BattleCanvas.mapTiles[row][col] & 255) >> 4 & 3;
						// Layer indexes past the end of frames fall back to layer 0.
						if(lower >= BattleCanvas.layerSprites.length) {
							lower = 0;
						}

						if(upper >= BattleCanvas.layerSprites.length) {
							upper = 0;
						}

						// Layer numbers are looked up one place further on in layerSheetIndex.
						Sprite lowerSprite = BattleCanvas.layerSprites[BattleCanvas.layerSheetIndex[lower + 1]];
						Sprite upperSprite = BattleCanvas.layerSprites[BattleCanvas.layerSheetIndex[upper + 1]];
						int corners = BattleCanvas.mapTiles[row][col] & 15;
						int variant = 0;
						if(corners > 0) {
							variant = BattleCanvas.pickTileVariant(corners, col + BattleCanvas.mapOffsetX, row + BattleCanvas.mapOffsetY, random, lowerSprite);
						}

						// When the two layers differ, the upper layer's sprite picks the variant
						// and overrides the lower one's pick.
						if(upper != lower) {
							variant = BattleCanvas.pickTileVariant(corners, col + BattleCanvas.mapOffsetX, row + BattleCanvas.mapOffsetY, random, upperSprite);
						}

						// The stored variant is one more than the picked one and is capped at 15,
						// so a pick of 3 is stored as 4 and a pick of 15 stays 15.
						if(++variant > 15) {
							variant = 15;
						}

						BattleCanvas.mapTiles[row][col] = ((byte)(lower << 6 | upper << 4 | variant & 15));
					}
				}
				catch(Throwable ignored) {
				}
			}
		}
	}

    /**
     * An existing key is replaced only while its value is null or blank. A new key is added only
     * when addIfMissing is true. A null questName is stored as "", and on the new-key path a blank
     * questName is too.
     */
    public static void storeQuestName(int questId, String questName, boolean addIfMissing) {
        Integer key = new Integer(questId);
        String storedName;
        if (questNames.containsKey(key)) {
            if ((storedName = (String) questNames.get(key)) == null
                    || storedName.trim().length() == 0) {
                if (questName == null) {
                    questNames.put(key, "");
                } else {
                    questNames.put(key, questName);
                }
            }
        } else if (addIfMissing) {
            if (questName == null || questName.trim().length() == 0) {
                questNames.put(key, "");
            } else {
                questNames.put(key, questName);
            }
        }
    }

    public static void queueRelocation(int delay, int mapId, int tileX, int tileY, String text) {
        player.setMode((byte) 0, true);
        player.target = null;
        Message message;
        (message = new Message(37, 5, 1)).ints[0] = 4000;
        message.ints[1] = mapId;
        message.ints[2] = tileX;
        message.ints[3] = tileY;
        message.ints[4] = 0;
        message.strings[0] = text;
        enqueueTask(message);
    }

    /**
     * Takes a name with or without ".p". "battleIcon" reads the image "/battleIcon.p" and the data
     * "/battleIcon.s", and the sprite is cached under the ".p" name. Any failure returns null and
     * caches nothing, so the next call retries.
     */
    public static Sprite loadSprite(String spriteName) {
        String imageName;
        String dataName;

        if (spriteName.endsWith(".p")) {
            imageName = spriteName.substring(0, spriteName.indexOf(".p"));
            dataName = imageName + ".s";
            imageName = imageName + ".p";
        } else {
            dataName = spriteName + ".s";
            imageName = spriteName + ".p";
        }

        Sprite sprite = null;
        if ((sprite = (Sprite) iconCache.get(imageName)) != null) {
            return sprite;
        }

        try {
            sprite = Sprite.load(Image.createImage(
                    "/" + imageName),
                    new DataInputStream(iTimesMIDlet.instance
                    .getClass().getResourceAsStream("/" + dataName)),
                    true);
            iconCache.put(imageName, sprite);
        } catch (Exception e) {
        }
        return sprite;
    }

    private static Sprite getSpriteByName(String string) {
        return (Sprite) mapCache.get(string);
    }

    /**
     * Updates every NPC with this spriteId, not only the first. Type 6 is cached under group 4 and
     * every other type under group 0.
     */
    private static void setNpcSprite(short id, Sprite sprite, byte[] pngBytes, byte[] frameTableData) {
        for (int i = 0; i < npcs.length; i++) {
            if ((npcs[i]).spriteId == id) {
                (npcs[i]).sprite = sprite;
                if ((npcs[i]).type == 6) {
                    addCacheEntry(4, id, sprite, pngBytes, frameTableData);
                } else {
                    addCacheEntry(0, id, sprite, pngBytes, frameTableData);
                }
            }
        }
    }

    /**
     * Updates every entity whose spriteId matches and caches each under group 3.
     */
    private static void setMonsterSprite(short id, Sprite sprite, byte[] pngBytes, byte[] frameTableData) {
        for (int i = 0; i < entities.length; i++) {
            if ((entities[i]).spriteId == id) {
                (entities[i]).sprite = sprite;
                addCacheEntry(3, id, sprite, pngBytes, frameTableData);
            }
        }
    }

    /**
     * Without a cache entry, falls back to the avatar for group and ignores index. An out-of-range
     * group gives null.
     */
    public static Sprite findSprite(short group, short index) {
        Animation cachedAnimation;
        if ((cachedAnimation = findCacheEntry(group, index)) != null) {
            return cachedAnimation.getSprite(true);
        } else if (group < 0 || group >= defaultSprites.length) {
            return null;
        } else {
            return defaultSprites[group];
        }
    }

    /**
     * Draws one wrapMarkup segment. rowIndex -1 uses the segment's own row, and a null color uses
     * fallbackColor.
     */
    public static void drawTextLine(Graphics gr, Object[] segmentFields, Font f, int xOffset, int yOffset, int rowIndex, int fallbackColor) {
        gr.setFont(f);
        int segmentRow = (Integer) segmentFields[0];
        int color = 0;
        if (segmentFields[1] == null) {
            color = fallbackColor;
        } else {
            color = ((Integer) segmentFields[1]).intValue();
        }
        String text = (String) segmentFields[2];
        int segmentX = ((Integer) segmentFields[3]).intValue();
        gr.setColor(color);
        gr.drawString(text, xOffset + segmentX, yOffset + (rowIndex == -1 ? segmentRow : rowIndex) * GameScreen.lineHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Splits text with inline color tags into segments {row, color or null, text, x offset} for
     * drawTextLine. "<c" plus hex digits up to '>' sets a color, and "</" closes it. Either tag
     * first flushes pending text as its own segment on the same row. A '<' must not be the last
     * character, and every "<c" needs a '>', or charAt throws.
     */
    public static Vector wrapMarkup(String text, int wrapWidth, Font f) {
        Vector vec = new Vector();
        int len = text.length();

        Integer segmentColor = null;
        int lineX = 0;
        String line = "";
        int rowNumber = 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '<') {
                // Leaves i on the first hex digit. The outer loop's increment later steps past
                // '>'.
                if (text.charAt(i + 1) == 'c') {
                    i += 2;
                    String colorHex = "";
                    for (; text.charAt(i) != '>'; ++i) {
                        colorHex = colorHex + text.charAt(i);
                    }
                    if (!line.equals("")) {
                        Object item[] = new Object[4];
                        item[0] = new Integer(rowNumber);
                        item[1] = segmentColor;
                        item[2] = line;
                        item[3] = new Integer(lineX);
                        lineX += f.stringWidth(line);
                        vec.addElement(item);
                    }
                    // The code is read as base 16, so "<cff0000>" gives 0xFF0000. A non-hex code
                    // throws NumberFormatException.
                    segmentColor = new Integer(Integer.parseInt(colorHex, 16));
                    line = "";
                    continue;
                }
                if (text.charAt(i + 1) == '/') {
                    // Lands on the fourth character of the closing tag, which the loop increment
                    // then skips.
                    i += 3;
                    if (!line.equals("")) {
                        Object item[] = new Object[4];
                        item[0] = new Integer(rowNumber);
                        item[1] = segmentColor;
                        item[2] = line;
                        item[3] = new Integer(lineX);
                        lineX += f.stringWidth(line);
                        line = "";
                        vec.addElement(item);
                    }
                    segmentColor = null;
                    continue;
                }
            }
            ch = text.charAt(i);
            if (ch != '\n') {
                line = line + ch;
            }
            // A row closes when its width plus one cjkCharWidth reaches wrapWidth, at a newline, or at
            // the last character. The x offset then resets and the row number grows.
            if (lineX + f.stringWidth(line) + GameScreen.cjkCharWidth >= wrapWidth || ch == '\n' || i == text.length() - 1) {
                Object item[] = new Object[4];
                item[0] = new Integer(rowNumber);
                item[1] = segmentColor;
                item[2] = line;
                item[3] = new Integer(lineX);
                lineX = 0;
                line = "";
                vec.addElement(item);
                rowNumber++;
            }
        }
        return vec;
    }

    /**
     * Breaks text into lines no wider than maxWidth, but a line's first character is always kept
     * even when wider. "\r\n" counts as one break, and a trailing newline adds no empty line.
     * Empty text gives an empty array.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector vector = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    vector.addElement(text.substring(lineStart, i - 1));
                } else {
                    vector.addElement(text.substring(lineStart, i));
                }
                lineStart = i + 1;
                lineWidth = 0;
            } else {
                int width = font.charWidth(ch);
                if (lineWidth != 0 && lineWidth + width > maxWidth) {
                    // When the overflowing character is punctuation, the break moves back one
                    // character. The previous character then wraps with the mark, so no line
                    // starts with it. The loop then measures the mark again on the new line.
                    if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
                        width = font.charWidth(text.charAt(--i));
                    }
                    vector.addElement(text.substring(lineStart, i));
                    lineWidth = width;
                    lineStart = i;
                } else {
                    lineWidth += width;
                }
            }
        }

        if (lineWidth > 0) {
            vector.addElement(text.substring(lineStart));
        }

        String result[] = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Overlap is strict. Rectangles that only share an edge, or have zero width or height, do not
     * overlap. For example, (0,0,10,10) and (10,0,5,5) give false.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((ay > by ? ay : by) < (ay + ah < by + bh ? ay + ah : by + bh) && (ax > bx ? ax : bx) < (ax + aw < bx + bw ? ax + aw : bx + bw)) {
            return true;
        }
        return false;
    }

    /**
     * Sorts records of four shorts in place, ascending by the third value and then by
     * entryPixelX on ties. n is a length in shorts, so 400 means 100 records. Only the first
     * three shorts of each record are moved.
     */
    private void shellSort(short[] data, int n) {
        n >>= 2;
        // The gap search starts at shellGaps[7] (701). It stops at the first gap above a ninth of
        // the record count, or at index 17. Gaps not below the count make empty passes. For 100
        // records, 701 already exceeds 11, so the passes use gaps 701 down to 1.
        int k = 7;
        for (int gapLimit = 17; k < gapLimit; k++) {
            if (shellGaps[k] <= n / 9) {
                continue;
            }
            break;
        }

        for (; k >= 0; k--) {
            int gapSize = shellGaps[k];
            for (int i = gapSize; i < n; i++) {
                int h = i << 2;
                short copy[] = {data[h], data[h + 1], data[h + 2]};
                int h0;
                int d;
                for (d = (h0 = i - gapSize) << 2; h0 >= 0; d = h0 << 2) {
                    short priorRecord[] = {data[d], data[d + 1], data[d + 2]};
                    // Order by the third value, ties broken by the computed key
                    if ((priorRecord[2] == copy[2] ? entryPixelX(priorRecord) - entryPixelX(copy) : priorRecord[2] - copy[2]) <= 0) {
                        break;
                    }
                    // The record at h0 shifts up one gap, then h0 steps back one gap.
                    d = (h0 + gapSize) << 2;
                    int loc = h0 << 2;
                    data[d] = data[loc];
                    data[d + 1] = data[loc + 1];
                    data[d + 2] = data[loc + 2];
                    h0 -= gapSize;
                    d = h0 << 2;
                }

                // h0 is now one gap below the insertion slot and may be negative.
                d = (h0 + gapSize) << 2;
                data[d] = copy[0];
                data[d + 1] = copy[1];
                data[d + 2] = copy[2];
            }
        }
    }

    /**
     * A negative cellType is always walkable. Otherwise, the high bit of the frame's collision
     * byte blocks the cell.
     */
    private static boolean isWalkable(byte frameIndex, byte cellType) {
        if (cellType < 0) {
            return true;
        }
        if ((layerSprites[frameIndex].collision[cellType] & -128) != 0) {
            return false;
        }
        return true;
    }

    public static void drawText(Graphics g, String text, int posx, int posy, int anchor, int color) {
        BattleCanvas.drawOutlinedText(g, text, posx, posy, anchor, color, 0);
    }

    /**
     * renderMode 1, the default, draws four outline copies around posx+1, so the text sits one
     * pixel right of posx. Mode 2 draws a shadow and mode 3 plain text.
     */
    public static void drawOutlinedText(Graphics g, String text, int posx, int posy, int anchor, int color, int outlineColor) {
        if (renderMode == 2) {
            GameScreen.drawShadowedString(g, text, posx, posy, anchor, color);
        } else if (renderMode == 3) {
            g.setColor(color);
            g.drawString(text, posx, posy, anchor);
        } else {
            g.setColor(outlineColor);
            g.drawString(text, posx, posy, anchor);
            g.drawString(text, posx + 2, posy, anchor);
            g.drawString(text, posx + 1, posy - 1, anchor);
            g.drawString(text, posx + 1, posy + 1, anchor);
            g.setColor(color);
            g.drawString(text, posx + 1, posy, anchor);
        }
    }

    /**
     * Writes a two-byte length and then modified UTF-8, so "ab" gives 4 bytes. A string over 65535
     * encoded bytes makes writeUTF throw, and null is returned.
     */
    public static byte[] toUtfBytes(String s) {
        try {
            ByteArrayOutputStream bostream = new ByteArrayOutputStream();
            (new DataOutputStream(bostream)).writeUTF(s);
            return bostream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Expects the length-prefixed form made by toUtfBytes. A short or malformed array returns
     * null.
     */
    public static String fromUtfBytes(byte[] bytes) {
        try {
            return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean chanceRoll(int percentage) {
        if (rng.nextInt(100) < percentage) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value in [min, max] inclusive, since the remainder's magnitude stays below the
     * span. For min 3 and max 5, the span is 3 and the remainder -2..2 becomes 0..2, giving 3..5.
     * max must be at least min.
     */
    public static int randomRange(int min, int max) {
        int range;
        if ((range = rng.nextInt() % (max - min + 1)) < 0) {
            range = -range;
        }
        return min + range;
    }

    /**
     * Returns {row, col} of selectedCommand, or {0, 0} when it is absent.
     */
    private static int[] findSelectedCell() {
        for (int row = 0; row < commandGroups.length; row++) {
            for (int col = 0; col < commandGroups[row].length; col++) {
                if (commandGroups[row][col] == selectedCommand) {
                    return (new int[]{row, col});
                }
            }
        }
        return new int[]{0, 0};
    }

    /**
     * Null slots count as down, so an empty or all-null enemies yields 1 even while allies
     * stand.
     */
    public final byte getOutcome() {

        boolean allHeroesDown = true;
        boolean allPlayersDown = true;

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null && !enemies[i].isDefeated()) {
                allHeroesDown = false;
                break;
            }
        }
        for (int i = 0; i < allies.length; ++i) {
            if (allies[i] != null && !allies[i].isDown()) {
                allPlayersDown = false;
                break;
            }
        }
        // 1: every hero slot is down, 2: every player is down, 3: both sides still stand
        if (allHeroesDown) {
            return 1;
        }
        if (allPlayersDown) {
            return 2;
        }
        return 3;
    }

    /**
     * Reads to end of stream in 64-byte chunks and leaves dis open.
     */
    public static byte[] readAllBytes(DataInputStream dis) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[64];
            int b;
            while ((b = dis.read(buf)) != -1) {
                bos.write(buf, 0, b);
            }
            byte[] responseData = bos.toByteArray();
            bos.close();
            return responseData;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Records the state being left before entering state 2.
     */
    private static void enterActionCheck() {
        previousState = battleState;
        battleState = 2;
    }

    // 绘制状态栏
    public static void drawStatusBar(Graphics gr, int pos, int flags) {
        // pos takes Graphics.TOP for the top edge or Graphics.BOTTOM for the bottom; any
        // other value keeps y at 0. Flag 0x01 draws the player's figures and 0x02 the pet's.
        int x = 0;
        int y = 0;

        // Set the current font
        gr.setFont(GameScreen.font);

        // Determine the y-coordinate based on the position
        if (pos == Graphics.TOP) {
            y = 0;
        } else if (pos == Graphics.BOTTOM) {
            y = screenHeight - statusBarHeight;
        }

        // Load the battle icon sprite on first use
        if (battleIconSprite == null) {
            // If loading fails, the sprite stays null and the next call tries again. The drawing
            // below needs it loaded.
            battleIconSprite = loadSprite("battleIcon");
        }

        GameScreen.drawFramedPanel(gr, x, y, statusBarWidth, statusBarHeight, true, 0x990001);

        if ((flags & 0x01) != 0) {
            // Draw the player's icon and stats
            battleIconSprite.drawFrame(gr, iconFrames[player.gender], 5, y + statusBarHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            battleIconSprite.drawFrame(gr, 11, 23, y + statusBarHeight / 2, Graphics.LEFT | Graphics.VCENTER);

            int py = (statusBarHeight / 4 + 2);
            int hpValue = 0;
            int mpValue = 0;
            // In battle (battleIndex >= 0) the two rows show hp and maxHp, otherwise mp and maxMp.
            // They are paired with stats[MAX_HP] and stats[MAX_MP].
            if (battleIndex >= 0) {
                hpValue = player.hp;
                mpValue = player.mp;
            } else {
                hpValue = player.hp;
                mpValue = player.mp;
            }
            GameScreen.drawDigits(hpValue + "/" + player.stats[Cell.MAX_HP], gr, 31, y + py, Graphics.LEFT | Graphics.VCENTER);
            py += (statusBarHeight / 2 - 4);
            GameScreen.drawDigits(mpValue + "/" + player.stats[Cell.MAX_MP], gr, 31, y + py, Graphics.LEFT | Graphics.VCENTER);
            y += py;
        }

        int px = 0;
        if ((flags & 0x02) != 0 && player.pet != null) {
            // Outside battle the pet is always shown; in battle, only while it can act.
            if (((battleIndex < 0) || ((battleIndex >= 0) && player.pet.canAct()))) {
                // When the player is drawn too, the pet takes the right half; alone, it starts at
                // x 5. y goes back to the bar's top edge.
                px = ((flags & 0x01) != 0) ? (statusBarWidth / 2 + 1) : 5;
                y = (pos == Graphics.TOP) ? 0 : ((pos == Graphics.BOTTOM) ? (screenHeight - statusBarHeight) : y);
                battleIconSprite.drawFrame(gr, 7, px, y + statusBarHeight / 2, Graphics.LEFT | Graphics.VCENTER);

                px += 18;
                battleIconSprite.drawFrame(gr, 11, px, y + statusBarHeight / 2, Graphics.LEFT | Graphics.VCENTER);

                px += 8;

                int py = y + (statusBarHeight / 4 + 2);
                int hpValue = 0;
                int mpValue = 0;
                if (battleIndex >= 0) {
                    hpValue = player.pet.hp;
                    mpValue = player.pet.mp;
                } else {
                    hpValue = player.pet.hp;
                    mpValue = player.pet.mp;
                }
                String hpText = hpValue + "/" + player.pet.stats[Cell.MAX_HP];
                String mpText = mpValue + "/" + player.pet.stats[Cell.MAX_MP];
                GameScreen.drawDigits(hpText, gr, px, py, Graphics.LEFT | Graphics.VCENTER);

                py += (statusBarHeight / 2 - 4);
                GameScreen.drawDigits(mpText, gr, px, py, Graphics.LEFT | Graphics.VCENTER);

                // Loyalty appears only when the player's figures do not. It sits 5 pixels past the
                // wider number string, with anchor 0x14 (LEFT | TOP).
                if ((flags & 0x01) == 0) {
                    int ax = GameScreen.numbers.charWidth(0) * hpText.length();
                    int bx = GameScreen.numbers.charWidth(0) * mpText.length();
                    ax = (px + ((ax > bx) ? ax : bx) + 5);
                    py = (pos == Graphics.TOP) ? 0 : ((pos == Graphics.BOTTOM) ? (screenHeight - statusBarHeight) : py);
                    py = (py + (statusBarHeight - 2 - GameScreen.lineHeight));
                    gr.setFont(GameScreen.font);
                    drawOutlinedText(gr, "忠诚度：" + player.pet.loyalty, ax, py, Graphics.LEFT | Graphics.TOP, 0x000000, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * A unit qualifies when it is non-null and, unless anyUnit is set, neither down nor locked.
     * mode 0 keeps currentIndex if it qualifies and otherwise scans up from 0. mode 1 scans up
     * from currentIndex + 1, and mode 2 scans down from currentIndex - 1. There is no wrap. With
     * nothing found, the result is currentIndex if it qualifies, else -1. Other mode values scan
     * upward and can run past the end.
     */
    private static byte findNextUnit(Cell[] units, int currentIndex, boolean anyUnit, byte mode) {
        byte index = -1;
        if (anyUnit) {
            if (units[currentIndex] != null) {
                index = (byte) currentIndex;
            }
        } else if (units[currentIndex] != null && !units[currentIndex].isDown() && !units[currentIndex].isLocked()) {
            index = (byte) currentIndex;
        }
        if (mode == 0) {
            if (index == currentIndex) {
                return index;
            }
            currentIndex = 0;
        }
        int scanStep = 1;
        if (mode == 1) {
            currentIndex++;
        } else if (mode == 2) {
            currentIndex--;
            scanStep = -1;
        }
        for (; mode == 1 || mode == 0 ? currentIndex < units.length : currentIndex >= 0; currentIndex += scanStep) {
            if (units[currentIndex] == null) {
                continue;
            }
            if (anyUnit) {
                return (byte) currentIndex;
            }
            if (!units[currentIndex].isDown() && !units[currentIndex].isLocked()) {
                return (byte) currentIndex;
            }
        }
        return index;
    }

    /**
     * Recomputes the centre on every call at half the width and two thirds of the height, so
     * 240x320 gives (120, 213). Side 0 draws four corner nodes ringRadius away on both axes, plus the
     * centre. Other sides draw three nodes in a row.
     */
    private void drawCommandRing(Graphics gr, int ringRadius) {
        int[] nodePosX;
        int[] nodePosY;
        int[] frameNodes;
        centerX = (short) (screenWidth / 2);
        centerY = (short) ((screenHeight << 1) / 3);
        statusBarWidth = screenWidth;
        if (commandTurn == 0) {
            nodePosX = new int[5];
            nodePosY = new int[5];
            frameNodes = new int[5];
            nodePosX[0] = centerX - ringRadius;
            nodePosY[0] = centerY - ringRadius;
            frameNodes[0] = 1;
            nodePosX[1] = centerX + ringRadius;
            nodePosY[1] = centerY - ringRadius;
            frameNodes[1] = 3;
            nodePosX[2] = centerX - ringRadius;
            nodePosY[2] = centerY + ringRadius;
            frameNodes[2] = 2;
            nodePosX[3] = centerX + ringRadius;
            nodePosY[3] = centerY + ringRadius;
            frameNodes[3] = 4;
            nodePosX[4] = centerX;
            nodePosY[4] = centerY;
            frameNodes[4] = 0;
        } else {
            nodePosX = new int[3];
            nodePosY = new int[3];
            frameNodes = new int[3];
            nodePosX[0] = centerX - ringRadius;
            nodePosY[0] = centerY;
            frameNodes[0] = 1;
            nodePosX[1] = centerX + ringRadius;
            nodePosY[1] = centerY;
            frameNodes[1] = 10;
            nodePosX[2] = centerX;
            nodePosY[2] = centerY;
            frameNodes[2] = 0;
        }
        for (int i = 0; i < frameNodes.length; ++i) {
            battleIconSprite.drawFrame(gr, frameNodes[i], nodePosX[i], nodePosY[i],
                    Graphics.HCENTER | Graphics.VCENTER);
            if (selectedCommand == frameNodes[i]) {
                // The highlight switches blink frames every 5 ticks: ticks 0–4 use blinkFrames[0]
                // and ticks 5–9 use blinkFrames[1].
                int blinkIdx = (int) (animTick / 5L) % 2;
                battleIconSprite.drawFrame(gr, blinkFrames[blinkIdx], nodePosX[i], nodePosY[i],
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            if (isNodeLocked(frameNodes[i])) {
                gr.drawImage(sealImage, nodePosX[i], nodePosY[i],
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Each node maps to one mask bit. On side 0, playerLockMask bits 1, 2, 8, 4 and 16 lock nodes 0 to
     * 4, so nodes 2 and 3 use 8 and 4 in that order. On other sides, petLockMask bits 1, 2 and 32
     * lock nodes 0, 1 and 10. Any other node is never locked.
     */
    private static boolean isNodeLocked(int nodeId) {
        boolean isLocked;
        isLocked = false;
        if (commandTurn == 0) {
            switch (nodeId) {
                case 0:
                    if ((playerLockMask & 1) != 0) {
                        isLocked = true;
                    }
                    break;
                case 1:
                    if ((playerLockMask & 2) != 0) {
                        isLocked = true;
                    }
                    break;
                case 2:
                    if ((playerLockMask & 8) != 0) {
                        isLocked = true;
                    }
                    break;
                case 3:
                    if ((playerLockMask & 4) != 0) {
                        isLocked = true;
                    }
                    break;
                case 4:
                    if ((playerLockMask & 16) != 0) {
                        isLocked = true;
                    }
                    break;
            }
        } else {
            switch (nodeId) {
                case 0:
                    if ((petLockMask & 1) != 0) {
                        isLocked = true;
                    }
                    break;
                case 1:
                    if ((petLockMask & 2) != 0) {
                        isLocked = true;
                    }
                    break;
                case 10:
                    if ((petLockMask & 32) != 0) {
                        isLocked = true;
                    }
                    break;
            }
        }
        return isLocked;
    }

    // 绘制消息行
    public static void drawListBox(Graphics g, Object[] listItems, int xOfs, int yOfs, int cursorRow, int fallbackColor) {
        drawList(g, listItems, xOfs, yOfs, cursorRow, false);
    }
	
	// Helper method to draw scrollable list UI
	private static void drawList(Graphics g, Object[] items, 
									 int x, int y, int cursor, boolean showCount) 
	{
		int maxWidth = 0;
		int visibleCount = -1;
		boolean centerVertically = false;
		boolean centerHorizontally = false;
		// Calculate width based on longest string
		for (int i = 0; i < items.length; i++) 
		{
			if (items[i] instanceof String) 
			{
				int w = GameScreen.font.stringWidth((String)items[i]);
				if (maxWidth < w) maxWidth = w;
			} 
			else if (items[i] instanceof Item) 
			{
				Item item = (Item)items[i];
				int w = GameScreen.font.stringWidth(item.label(showCount, -1));
				if (maxWidth < w) maxWidth = w;
			}
		}
		// The 30 px covers the 15 px text inset plus the right-hand padding.
		maxWidth += 30;
		int lineH = GameScreen.rowHeight; 
		// The 6 px is 3 px of padding above and below the rows.
		int height = items.length * lineH + 6;
		
		// Center checks
		if (y == -1) 
		{
			centerVertically = true;
			y = (screenHeight - height) / 2;
		}
		if (y < 0) y = 0;
		
		if (x == -1) 
		{
			centerHorizontally = true;
			x = (screenWidth - maxWidth) / 2;
		}
		if (x < 0) x = 0;
		
		if (x + maxWidth > screenWidth) maxWidth = screenWidth - x;
		
		// Vertical bounds check (Scrolling prep)
		if (y + height > screenHeight - 20) 
		{
			// Height is rounded down to whole rows. For example, screenHeight 320, y 100 and lineH
			// 18 give (200 / 18) * 18 = 198, which is 11 visible rows plus 6 px of padding.
			height = (screenHeight - y - 20) / lineH * lineH;
			if (height > screenHeight - 20) height = (screenHeight - 20) / lineH * lineH;
			
			visibleCount = height / lineH;
			height += 6;
			if (y + height > screenHeight) y = screenHeight - height;
			if (centerVertically) y = (screenHeight - height) / 2;
		}
		
		if (visibleCount == -1) visibleCount = items.length;
		
		// Scrolling logic
		listTop = 0; // Scroll offset
		// listTop is reset on every call, so a cursor past the first window always lands on the
		// last visible row.
		if (cursor == 0) listTop = 0;
		else if (cursor >= listTop + visibleCount) listTop = cursor - visibleCount + 1;
		else if (cursor < listTop) listTop = cursor;
		
		int arrowTop = -1;
		int arrowBot = -1;
		
		if (listTop > 0) 
		{ // Arrow Up
			// The arrow bobs 5 px, toggling every 5 animTick counts.
			arrowTop = y + 4 + (int)(animTick / 5) % 2 * 5;
			// The arrow column adds width only once, even when both arrows show. Centered boxes
			// are recentered after it is added.
			maxWidth += charsSprite.frameWidth(6) + 4;
			if (centerHorizontally) x = (screenWidth - maxWidth) / 2;
		}
		if (listTop + visibleCount < items.length) 
		{ // Arrow Down
			arrowBot = y + height - 4 - (int)(animTick / 5) % 2 * 5;
			if (arrowTop == -1) maxWidth += charsSprite.frameWidth(6) + 4;
			if (centerHorizontally) x = (screenWidth - maxWidth) / 2;
		}
		
		// --- DRAWING ---
		// Shadow/Background
		g.setColor(GameScreen.colors[4]);
		g.fillRect(x + 2, y + 2, maxWidth - 4, height - 4);
		
		g.setFont(GameScreen.font);
		
		// Draw Items
		for (int i = listTop; i < listTop + visibleCount; i++) 
		{
			// Highlight Selected
			if (i == cursor) 
			{
				g.setColor(GameScreen.colors[5]);
				// First and last visible rows extend into the padding
				int bgY = y + lineH * (i - listTop) + 3;
				int bgH = lineH;
				if (i == listTop) 
				{
					bgY -= 3;
					bgH += 3;
				} else if (i == listTop + visibleCount - 1) bgH += 3;
				
				g.fillRect(x + 3, bgY, maxWidth - 6, bgH);
			}
			
			// Draw Text or Item
			if (items[i] instanceof String) 
			{
				// The text is shifted down by half the difference between rowHeight and
				// lineHeight.
				drawOutlinedText(g, items[i].toString(), x + 15, y + lineH * (i - listTop) + 3 + (GameScreen.rowHeight-GameScreen.lineHeight)/2, 
								 Graphics.TOP | Graphics.LEFT, 0x0, 0xFFFFFF);
			} 
			else if (items[i] instanceof Item) 
			{
				Item item = (Item)items[i];
				item.draw(g, x + 15, y + lineH * (i - listTop) + 3 + (GameScreen.rowHeight-GameScreen.lineHeight)/2, showCount, false, maxWidth-6, false);
			}
		}
		
		// Draw Scroll Arrows
		if (arrowTop != -1) charsSprite.drawFrame(g, 6, x + maxWidth - 4, arrowTop, Graphics.TOP | Graphics.RIGHT);
		if (arrowBot != -1) charsSprite.drawFrame(g, 7, x + maxWidth - 4, arrowBot, Graphics.BOTTOM | Graphics.RIGHT);
		
		// Border
		GameScreen.drawFramedPanel(g, x, y, maxWidth, height, false, 0);
	}
	
	public final void spawnEncounterEnemies(int index) 
	{
		try 
		{
			enemies = new Npc[3];
			Actor entity = entities[index];
			
			// Roll each slot against its chance in the entity's table
			int[] slotTemplates = new int[3];
			// Each encounterTable row is {template index, chance}. A roll no greater than the chance
			// fills the slot, and otherwise the slot is -1 and stays empty.
			for (int i = 0; i < entity.encounterTable.length; i++) 
			{
				int roll = randomRange(0, 100);
				if (roll <= entity.encounterTable[i][1]) slotTemplates[i] = entity.encounterTable[i][0];
				else slotTemplates[i] = -1;
			}
			
			// The cached "m.d" blob holds a byte count followed by that many Npc records; the
			// values in slotTemplates index into this array.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])mapCache.get("m.d")));
			Npc[] templates = new Npc[dis.readByte()];
			
			for (int i = 0; i < templates.length; i++) 
			{
				templates[i] = new Npc();
				templates[i].readFrom(dis);
			}
			
			int count = 0;
			for (int i = 0; i < enemies.length; i++) 
			{
				if (slotTemplates[i] >= 0) 
				{
					count++;
					enemies[i] = new Npc(templates[slotTemplates[i]]);
					enemies[i].templateIndex = (byte)slotTemplates[i]; 
					// Filled slots take modes 1 to 3 by their position.
					enemies[i].placeInSlot((byte)(i+1));
				}
			}
			
			if (count == 1) 
			{
				// A single filled slot is switched to mode 2
				for (int i = 0; i < enemies.length; i++)
				{
					if (enemies[i] != null) enemies[i].placeInSlot((byte)2);
				}
			}
			
			for (int i = 0; i < allies.length; i++) 
			{
				// Only allies with an active pet get an entry in allyPets; null player slots keep
				// their previous entry.
				if (allies[i] != null && allies[i] instanceof Player)
				{
					if (allies[i].pet != null && allies[i].pet.isActive()) allyPets[i] = allies[i].pet;
					else {
						allyPets[i] = null;
					}
				}
			}
		} catch (Throwable t) { throw rethrow(t); }
	}
	
	public final void startBattle(int newBattleIndex) 
	{
		player.setState((byte)2);
		player.placeInSlot((byte)2);
		if (player.pet != null) 
		{
			player.pet.setState((byte)2);
			player.pet.placeInSlot((byte)2);
		}
		battleState = 1;
		previousState = 0;
		menuRadius = 0;
		stepIndex = 0;
		battleIndex = newBattleIndex;
		// No command is sealed until a server state packet says otherwise.
		playerLockMask = petLockMask = 0;
		battleSceneCached = false;
		round = 0;
		playerCanCommand = true;
		petCanCommand = true;
		battleIconSprite = loadSprite("battleIcon");
		// Init Entities
		if (entities != null) 
		{
			// entities may be null, and each entity is restarted with the current frameTime.
			for (int i = 0; i < entities.length; i++) entities[i].start(frameTime, this);
		}
	}
	
	/**
	 * Reads the pending chat form input.
	 */
	public static void readChatInput() 
	{
		// The flag is cleared even when the current screen is not the expected form, so that input
		// is dropped.
		if (chatInputPending) 
		{
			Displayable cur;
			if ((cur = display.getCurrent()) instanceof Form) 
			{
				Form form = (Form)cur;
				if (GameScreen.formTitle != null) 
				{
					if (GameScreen.formTitle.equals("\u53d1\u8d77\u804a\u5929") || GameScreen.formTitle.equals("\u56de\u590d\u5bc6\u804a")) 
					{
						// The form's first item must be a TextField and its second a ChoiceGroup.
						String text = ((TextField)form.get(0)).getString().trim();
						int dest = ((ChoiceGroup)form.get(1)).getSelectedIndex();
						chatMessage = text;
						chatChannel = dest;
					}
				}
			}
			chatInputPending = false;
		}
	}
	
	private static void buildPetSkillLabels() 
	{
		if (player.pet == null) 
		{
			skillIds = new short[0];
			skillLabels = new String[0];
			return;
		}
		skillIds = new short[player.pet.skills.length];
		skillLabels = new String[player.pet.skills.length];
		// This keeps skillCursor in range when the list has shrunk.
		if (skillCursor >= skillIds.length) skillCursor = 0;
		for (int i = 0; i < player.pet.skills.length; i++) 
		{
			skillIds[i] = player.pet.skills[i];
			skillLabels[i] = (i+1) + "." + Resources.describe(player.pet, skillIds[i], (byte)1, false);
			// Width is measured with a "9." prefix plus 5 px. labelWidth only ever grows here and
			// is never reset.
			int w = GameScreen.font.stringWidth("9." + skillLabels[i]) + 5;
			if (w > labelWidth) labelWidth = w;
		}
	}
	
	private static void buildSkillLabels() 
	{
		skillIds = new short[player.skillSlots.length];
		skillLabels = new String[player.skillSlots.length];
		if (skillCursor >= skillIds.length) skillCursor = 0;
		
		for (int i = 0; i < player.skillSlots.length; i++) 
		{
			// The id is column 4 minus (column 1 minus column 2). For example, 50 - (5 - 3) gives
			// 48.
			skillIds[i] = (short) (player.skillSlots[i][4] - (player.skillSlots[i][1] - player.skillSlots[i][2]));
			skillLabels[i] = (i+1) + "." + Resources.describe(player, skillIds[i], (byte)1, true);
			int w = GameScreen.font.stringWidth("9." + skillLabels[i]) + 5;
			if (w > labelWidth) labelWidth = w;
		}
	}
	
	private static void buildSkillLevelLabels() 
	{
		short levelCount = player.skillSlots[skillCursor][1];
		int levelSkillId = player.skillSlots[skillCursor][4];
		// subSkillCursor is column 2 converted to a zero-based position.
		subSkillCursor = (byte)(player.skillSlots[skillCursor][2] - 1);
		skillIds = new short[levelCount];
		skillLabels = new String[levelCount];
		// The loop fills backward, so the ids are consecutive and end at column 4. For example,
		// levelCount = 3 and levelSkillId = 12 give 10, 11 and 12, labelled 1 to 3.
		for (int i = levelCount; i > 0; i--) 
		{
			skillIds[i - 1] = (short)levelSkillId--;
			skillLabels[i - 1] = i + "." + Resources.describe(player, skillIds[i - 1], (byte)1, true);
			int w = GameScreen.font.stringWidth("9." + skillLabels[i - 1]) + 5;
			if (w > labelWidth) labelWidth = w;
		}
	}
	
	/**
	 * Queues a message for the entity at the given index.
	 */
	public static void queueEncounter(int index) 
	{
		if (entities[index] != null) 
		{
			Message m = new Message(5, 1, 0);
			m.values[0] = index;
			enqueueTask(m);
		}
	}
	
	/**
	 * Resets battle state and unit data.
	 */
	public final void resetBattle() 
	{
		battleIndex = -1;
		cachedImage = null;
		
		// Stats and pets are cleared before the arrays are replaced, while the old references are
		// still reachable.
		for (int i = 0; i < allies.length; i++) 
		{
			if (allies[i] != null) 
			{
				allies[i].clearStats();
				if (allies[i].pet != null) allies[i].pet.clear();
			}
		}
		
		for (int i = 0; i < allyPets.length; i++) 
		{
			if (allyPets[i] != null) allyPets[i].clear();
		}
		
		// Cleanup Actors/Buffers
		allies = new Player[]{player, null, null};
		allyPets = new Pet[3];
		enemyPets = new Pet[3];
		
		// pvpBattle must be read here, before it is cleared below.
		if (pvpBattle) 
		{
			player.needsSave = true;
		}
		
		enemies = null;
		skillIds = null;
		skillLabels = null;
		pvpBattle = false;
		challengerId = 0;
		battleIconSprite = null;
	}
	
	/**
	 * Helper: Gets Cell from specific team arrays.
	 */
	private static Cell pickUnit(int side, int index, Cell[] allyUnits, Cell[] enemyUnits, Cell[] allyPetUnits, Cell[] enemyPetUnits) 
	{
		Cell result = null;
		switch (side) 
		{
			case 0:
				result = allyUnits[index];
				break;
			case 1:
				result = enemyUnits[index];
				break;
			case 2:
				result = allyPetUnits[index];
				break;
			case 3:
				result = enemyPetUnits[index];
				break;
		}
		return result;
	}
	
	private static boolean isPlayerSide(int side)
	{
		if (side == 0 || side == 2) return true;
		return false;
	}
	
	/**
	 * Runs one round of unit actions for the four sides.
	 * Returns true when an action was taken or side 0 or side 1 has no active units left.
	 */
	private boolean arrangeTurns(Cell[] allyUnits, Cell[] enemyUnits, Cell[] allyPetUnits, Cell[] enemyPetUnits, int mode)
	{
		try 
		{
			Resources.roundAllies = allyUnits;
			Resources.roundAllyPets = allyPetUnits;
			Resources.roundEnemies = enemyUnits;
			Resources.roundEnemyPets = enemyPetUnits;
			roundSteps.removeAllElements();
			pendingHpChanges.clear();
			
			// Build Order List
			int[][] order = new int[allyUnits.length + enemyUnits.length + allyPetUnits.length + enemyPetUnits.length][2]; // [team, index]
			
			// Populate
			int sideOffset = 0;
			// A unit's order field is its index within its own side, not its position in the
			// combined list.
			for (int i = 0; i < allyUnits.length; i++) 
			{
				order[i][0] = 0;
				order[i][1] = i;
				if (allyUnits[i] != null) allyUnits[i].order = i;
			}
			sideOffset += allyUnits.length;
			for (int i = sideOffset; i < sideOffset + enemyUnits.length; i++) 
			{
				order[i][0] = 1;
				order[i][1] = i - sideOffset;
				if (enemyUnits[i - sideOffset] != null) enemyUnits[i - sideOffset].order = i - sideOffset;
			}
			sideOffset += enemyUnits.length;
			for (int i = sideOffset; i < sideOffset + allyPetUnits.length; i++) 
			{
				order[i][0] = 2;
				order[i][1] = i - sideOffset;
				if (allyPetUnits[i - sideOffset] != null) allyPetUnits[i - sideOffset].order = i - sideOffset;
			}
			sideOffset += allyPetUnits.length;
			for (int i = sideOffset; i < sideOffset + enemyPetUnits.length; i++) 
			{
				order[i][0] = 3;
				order[i][1] = i - sideOffset;
				if (enemyPetUnits[i - sideOffset] != null) enemyPetUnits[i - sideOffset].order = i - sideOffset;
			}
			
			// 1. Units with x == 0 that are not done act first
			boolean actionTaken = false;
			for (int i = 0; i < order.length; i++) 
			{
				boolean isMyTeam = isPlayerSide(order[i][0]);
				Cell turnUnit;
				if ((turnUnit = pickUnit(order[i][0], order[i][1], allyUnits, enemyUnits, allyPetUnits, enemyPetUnits)) != null) 
				{
					if (turnUnit.actionId == 0 && !turnUnit.isDone()) 
					{
						// Sides 0 and 2 pass the arrays as given, while sides 1 and 3 pass them
						// mirrored (enemyUnits, allyUnits, enemyPetUnits, allyPetUnits), so the acting
						// unit's own side always comes first.
						if (isMyTeam) actionTaken = Resources.ensureAction(turnUnit, allyUnits, enemyUnits, allyPetUnits, enemyPetUnits);
						else actionTaken = Resources.ensureAction(turnUnit, enemyUnits, allyUnits, enemyPetUnits, allyPetUnits);
					}
					// The scan stops at the first unit whose action succeeds, so at most one
					// action is taken per call.
					if (actionTaken) break;
				}
			}
			if (actionTaken) return true;
			
			// 2. Sort by Priority (Score)
			for (int i = 0; i < order.length - 1; i++) 
			{
				for (int j = i; j < order.length; j++) 
				{
					Cell a = pickUnit(order[i][0], order[i][1], allyUnits, enemyUnits, allyPetUnits, enemyPetUnits);
					Cell b = pickUnit(order[j][0], order[j][1], allyUnits, enemyUnits, allyPetUnits, enemyPetUnits);
					if (a != null && b != null) 
					{
						int sa = a.priority();
						int sb = b.priority();
						if (sa < sb) 
						{
							// Swap if b is better, or flying logic
							if ((a.isFlying() && b.isFlying()) || (!a.isFlying() && !b.isFlying())) 
							{
								int[] temp = order[i];
								order[i] = order[j];
								order[j] = temp;
							} 
							else if (!a.isFlying()) 
							{
								int[] temp = order[i];
								order[i] = order[j];
								order[j] = temp;
							}
						} 
						else if (sa == sb) 
						{
							if (chanceRoll(50)) 
							{
								int[] temp = order[i];
								order[i] = order[j];
								order[j] = temp;
							}
						}
					} 
					else if (a == null) 
					{
						int[] temp = order[i];
						order[i] = order[j];
						order[j] = temp;
					}
				}
			}
			
			// 3. Remaining units act in sorted order
			actionTaken = false;
			for (int i = 0; i < order.length; i++) 
			{
				boolean isMyTeam = isPlayerSide(order[i][0]);
				Cell turnUnit;
				if ((turnUnit = pickUnit(order[i][0], order[i][1], allyUnits, enemyUnits, allyPetUnits, enemyPetUnits)) != null) 
				{
					if (turnUnit.actionId == 0 || turnUnit.isDone()) 
					{
						if (actionTaken) break;
					} 
					else 
					{
						// If startTurn leaves the unit done, the remaining attempts are skipped.
						// Its result stays in actionTaken and stops the scan at the next occupied
						// slot.
						if (isMyTeam) actionTaken = Resources.startTurn(turnUnit, order[i][1], allyUnits, enemyUnits, allyPetUnits, enemyPetUnits, roundSteps);
						else actionTaken = Resources.startTurn(turnUnit, order[i][1], enemyUnits, allyUnits, enemyPetUnits, allyPetUnits, roundSteps);
						
						if (turnUnit.isDone()) 
						{
							continue;
						} 
						else 
						{
							// Ground units try a direct action before the queued one, while flying
							// units go straight to carryOutAction.
							if (!turnUnit.isFlying()) 
							{
								if (isMyTeam) actionTaken = Resources.ensureAction(turnUnit, allyUnits, enemyUnits, allyPetUnits, enemyPetUnits);
								else actionTaken = Resources.ensureAction(turnUnit, enemyUnits, allyUnits, enemyPetUnits, allyPetUnits);
								if (actionTaken) break;
							}
							if (isMyTeam) actionTaken = Resources.carryOutAction(turnUnit, allyUnits, enemyUnits, allyPetUnits, enemyPetUnits, roundSteps, mode);
							else actionTaken = Resources.carryOutAction(turnUnit, enemyUnits, allyUnits, enemyPetUnits, allyPetUnits, roundSteps, mode);
							
							if (actionTaken) break;
						}
					}
					if (actionTaken) break;
				}
			}
			if (actionTaken) return true;
			
			// 4. Win/Lose Check
			boolean alliesDone = true;
			boolean enemiesDone = true;
			for (int i = 0; i < allyUnits.length; i++) 
			{
				if (allyUnits[i] != null && !allyUnits[i].isDone()) 
				{
					alliesDone = false;
					break;
				}
			}
			if (alliesDone) return true;
			
			for (int i = 0; i < enemyUnits.length; i++) 
			{
				if (enemyUnits[i] != null && !enemyUnits[i].isDone()) 
				{
					enemiesDone = false;
					break;
				}
			}
			if (enemiesDone) return true;
			return false;
		} 
		finally 
		{
			// Flush registered units, then every unit on each side
			Enumeration e = pendingHpChanges.keys();
			while (e.hasMoreElements()) 
			{
				Cell unit = (Cell)e.nextElement();
				Integer damage = (Integer)pendingHpChanges.get(unit);
				unit.flush(roundSteps, damage.intValue());
			}
			
			for (int i = 0; i < allyUnits.length; i++) 
			{
				Cell unit;
				if ((unit = allyUnits[i]) != null) unit.flush(roundSteps);
			}
			
			for (int i = 0; i < enemyUnits.length; i++) 
			{
				Cell unit;
				if ((unit = enemyUnits[i]) != null) unit.flush(roundSteps);
			}
			
			for (int i = 0; i < allyPetUnits.length; i++) 
			{
				Cell unit;
				if ((unit = allyPetUnits[i]) != null) unit.flush(roundSteps);
			}
			
			for (int i = 0; i < enemyPetUnits.length; i++) 
			{
				Cell unit;
				if ((unit = enemyPetUnits[i]) != null) unit.flush(roundSteps);
			}
			
			// Clear Temp References
			Resources.roundAllies = null;
			Resources.roundAllyPets = null;
			Resources.roundEnemies = null;
			Resources.roundEnemyPets = null;
		}
	}
	
	public static void registerHpChange(Cell entity, int amount, boolean force) 
	{
		if (!force) 
		{
			// Without force, a unit is recorded only if it is not done and has actions, skills, or
			// more than two queued entries. Storing the same unit again replaces its amount,
			// because Hashtable keys are unique.
			if ((entity.actionCount() != 0 || entity.skillCount() != 0 || entity.queue.size() > 2) && !entity.isDone()) 
			{
				pendingHpChanges.put(entity, new Integer(amount));
			}
		} 
		else 
		{
			pendingHpChanges.put(entity, new Integer(amount));
		}
	}
	
	/**
	 * Lifecycle: App pause
	 */
	protected final void hideNotify() 
	{
		// a key let go over another screen never reaches the canvas
		clearKeys();
	}
	
	/**
	 * Lifecycle: App resume
	 */
	protected final void showNotify() 
	{
		// On resume during a battle, only the first queued type-32 message is removed.
		if (battleIndex > -1) 
		{
			for (int i = 0; i < actionQueue.size(); i++) 
			{
				Message t;
				if ((t = (Message)actionQueue.elementAt(i)).type() == 32) 
				{
					removeTask(t);
					return;
				}
			}
		}
	}
	
	public static Image getAvatarImage()
	{
		if (avatarImage == null)
		{
			short avatarId = 0;
			if (player != null) avatarId = player.avatarId;
			try 
			{
				if (avatarImage == null)
				{
					int k;
					// Frame indices 0 and 1 use bundled images, and any other index uses the bytes
					// at element 4 of slots[k]. A failed load leaves avatarImage null, so the next
					// call tries again.
					if ((k = getFrameIndex(avatarId, false)) == 0) 
					{
						avatarImage = Image.createImage("/dh_male.png");
					} 
					else if (k == 1) 
					{
						avatarImage = Image.createImage("/dh_female.png");
					} 
					else 
					{
						byte[] avatarBytes = (byte[]) ((Object[]) charSheetData[k])[4];
						avatarImage = Image.createImage(avatarBytes, 0, avatarBytes.length);
					}
				}
			} catch (IOException ex) {}
		}
		return avatarImage;
	}
	
	/**
	 * Maps an event code to a message id and sends it.
	 */
	public static void sendEventByCode(byte code, int param) 
	{
		int msgId = -1;
		String msg = "";
		switch (code) 
		{
			case 100:
				msgId = 8;
				msg = "\u8bad\u7ec3\u751f\u6d3b\u6280\u80fd";
				break;
			case 105:
				msgId = 9;
				break;
			case 85:
				msgId = 30; break;
			case 117:
				msgId = 26;
				break;
			case 111:
				msgId = 27;
				break;
			case 122:
				msgId = 28;
				break;
			case 125:
				msgId = 29;
				break;
			case 57:
				msgId = 44; break;
			case 68:
				msgId = 43;
				break;
			case -114:
				msgId = 39; break;
		}
		// Codes not listed leave msgId at -1 and send nothing. Only code 100 carries text, and
		// every other code sends an empty string.
		if (msgId > 0) sendCommand(msgId, param, msg);
	}
	
	public static void sendCommand(int msgId, int param, String text) 
	{
		Message msg = new Message(msgId, 2, 0);
		msg.values[0] = param;
		msg.values[1] = 0;
		msg.texts = new String[]{text};
		int id = msg.id();
		// A separate task command goes out only when the battleQueue does not cancel a flagged task with
		// this id. The message is enqueued in either case.
		if (!battleQueue.hasScript(id, false)) 
		{
			sendTaskCommand((short)id);
		}
		enqueueTask(msg);
	}

   /**
    * Writes a short entry count, then each key and value as a short, so values are cut to their
    * low 16 bits. Two entries give 2 + 2 * 4 = 10 bytes. Any failure returns null instead of a
    * partial array.
    */
   public static byte[] serializeTaskRecordSlots() {
      short size = (short) (taskRecordSlots.size());
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      try {
         outputStream.writeShort(size);

         // Hashtable enumeration order is unspecified, so readers must not rely on the order of
         // the pairs.
         Enumeration keys = taskRecordSlots.keys();
         while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer value = (Integer) taskRecordSlots.get(key);

            outputStream.writeShort((short) key.intValue());
            outputStream.writeShort((short) value.intValue());
         }

         return byteStream.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         try {
            outputStream.close();
         } catch (Exception e) {
         }

      }

   }

   public static void createPlayer(int x, int y) {
      player = new Player(BattleCanvas.charSprites[0], (short) x, (short) y);
      // The player always takes the first of three slots.
      instance.allies = new Player[]{player, null, null};

   }

   public static void loadEffectSprites() {

      Player.bufSprite = loadSprite("buf");

      // If one effect sprite fails to load, the rest stay null, but the exclamationSprite below is
      // still loaded.
      try {
         BattleCanvas.resourceSprites = new Sprite[4];

         for (int i = 0x0; i < BattleCanvas.resourceSprites.length; ++i) {
            resourceSprites[i] = loadSprite(new StringBuffer().append("res").append(i).append(".p").toString());
         }

      } catch (Exception e) {
      }

      BattleCanvas.exclamationSprite = loadSprite("!");
   }

   public static void reset() {
      GameScreen.netEnabled = false;
      instance.resetBattle();

      actionQueue.removeAllElements();
      // The cache is saved before lastCacheIndex is reset, so it is written while still current.
      saveRecord("cache", serializeCache());
      lastCacheIndex = -1;

      animations = new Animation[8];
      player = null;

      mapCache.clear();
      decodedEntries.clear();

      mapTiles = null;
      doors = null;
      layerSprites = null;
      npcSpawns = null;
      packageId = -1;
      currentMapId = -1;
      drawOrder = null;
      drawOrderLength = 0;
      npcs = null;
      mapRegions = null;
      npcById.clear();
      resourceNodes = null;

      BattleCanvas.questIds.clear();
      BattleCanvas.questNames.clear();
      resetState();

      snapshotById.clear();
      playerSnapshots.removeAllElements();
      playerInfo.clear();

      ready = false;
      names.clear();
      minimapImage = null;
      avatarImage = null;

      charSheetByAvatar = new byte[0x40];
      charsInPackage = false;

      BattleCanvas.charSheetData = new Object[0x5];
      BattleCanvas.daSprites = new Sprite[0x5];
      BattleCanvas.daWeaponSprites = new Sprite[0x5];

      tickCounter = 0x0;
      slowTick = false;
      chatInputPending = false;
      BattleCanvas.urgentMessages.removeAllElements();
      BattleCanvas.chatMessages.removeAllElements();
      messageLines = null;
      messageShown = false;
      GameScreen.itemIds = null;

      if (battleQueue != null) {
         battleQueue.reset();
      }

      for (int i = 0x0; i < BattleCanvas.iconState.length; ++i) {
         disableIcon((byte) i);
      }

      // Collects the dropped references, then pauses for one second.
      System.gc();

      try {
         Thread.sleep(0x3E8);
      } catch (InterruptedException e) {
      }

   }

   public static void resetState() {
      chatInputPending = false;
      inTeam = false;
      isTeamLeader = false;
      teamRole = 0x2;
      teamLeaderId = -1;
      lastTarget = -1;

      Actor queuedActor;
      Actor knownActor;

      // Copies each queued actor onto the entry with the same id before the queue is emptied.
      // Actors with no match are dropped.
      for (int i = 0x0; i < BattleCanvas.teamMembers.size(); ++i) {
         queuedActor = (Actor) BattleCanvas.teamMembers.elementAt(i);
         if ((knownActor = getEntryById(queuedActor.id)) != null) {
            copyEntry(knownActor, queuedActor);
         }
      }

      teamMembers.removeAllElements();
      if (player != null) {
         player.dirty = true;
      }
   }

   public static void clearKeys() {
      keysDown = frameKeys = 0L;
   }

   /**
    * The frame's key snapshot has been read by every handler of the frame; it is dropped here so
    * that each press is seen by exactly one frame.
    */
   private static void finishKeys() {
      frameKeys = 0L;
   }

   /**
    * The battle message box (state 13) is acknowledged by FIRE or a soft key, or by a tap, which
    * is then used up.
    */
   private static boolean messageDismissed() {
      if (wasPressed(4, true) || wasPressed(9, true) || wasPressed(10, true)) {
         return true;
      }
      if (pointerState == 1 && (pointerX != 0 || pointerY != 0)) {
         pointerX = pointerY = 0;
         return true;
      }
      return false;
   }

   private static int keyToAction(int keyCode) {
      // During a battle the digit keys give no action, so they reach only keyToIndex.
      if (battleIndex >= 0 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return -0x1;
      } else {
         int gameAction = instance.getGameAction(keyCode);
         // Maps the Canvas game actions UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D onto
         // indices 0 to 8.
         return gameAction == UP ? 0x0 : (gameAction == DOWN ? 0x1 : (gameAction == LEFT ? 0x2 : (gameAction == RIGHT ? 0x3 : (gameAction == FIRE ? 0x4 : (gameAction == GAME_A ? 0x5 : (gameAction == GAME_B ? 0x6 : (gameAction == GAME_C ? 0x7 : (gameAction == GAME_D ? 0x8 : -0x1))))))));
      }
   }

   /**
    * Gives indices 9 to 22 so they never overlap the action indices. Key codes -7 and -6 map to 9
    * and 10, digits to 11 to 20, '#' to 21 and '*' to 22. Index 22 uses bits 44 and 45, which
    * still fit in a long.
    */
   private static int keyToIndex(int keyCode) {
      switch (keyCode) {
         case -7:
            return 0x9;
         case -6:
            return 0xA;
         case KEY_POUND:
            return 0x15;
         case KEY_STAR:
            return 0x16;
         default:

            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
               return 0xB + (keyCode - KEY_NUM0);
            }

            return -0x1;
      }
   }

   protected final void keyPressed(int keyCode) {
      try {
         int keySlot = keyToAction(keyCode);
         if (runningDisabled) {
            running = false;
         } else if (dialog == null && (player.state == 0x1 || player.state == 0x0)) {
            if (running) {
               if (lastKey != keyCode) {
                  running = false;
                  if (player.state == 0x1) {
                     player.changeState((byte) 0x0, false);
                  }

                  // Clears the remembered key, so the next press cannot count as a second tap.
                  lastKey = -999;
               }
            } else {
               // a direction pressed twice within a second starts running
               if (keySlot >= 0x0 && keySlot <= 0x3 && lastKey == keyCode && System.currentTimeMillis() - lastKeyTime < 0x3E8) {
                  running = true;
               }

               lastKey = keyCode;
            }

            lastKeyTime = System.currentTimeMillis();
         }

         // two bits per key: the high one while held, the low one until consumed
         if (keySlot >= 0x0) {
            // Index 3 sets bits 6 and 7 (mask 0xC0).
            keysDown |= 3L << (keySlot << 1);
         }

         if ((keySlot = keyToIndex(keyCode)) >= 0x0) {
            keysDown |= 3L << (keySlot << 1);
         }
      } catch (Exception e) {
      }

   }

   protected final void keyReleased(int keyCode) {
      try {
         int keySlot;
         if ((keySlot = keyToAction(keyCode)) >= 0x0) {
            // Only the held bit is cleared. The pressed bit stays until a consumer clears it.
            keysDown &= ~(2L << (keySlot << 1));
         }

         if ((keySlot = keyToIndex(keyCode)) >= 0x0) {
            keysDown &= ~(2L << (keySlot << 1));
         }
      } catch (Exception e) {
      }

   }

   /**
    * Tests frameKeys but clears only keysDown, so the same press is still reported until frameKeys
    * changes.
    */
   public static final boolean wasPressed(int key, boolean consume) {
      long bit = 3L << (key << 1);
      boolean pressed = (frameKeys & bit) != 0L;
      if (consume && pressed) {
         keysDown &= ~bit;
      }

      return pressed;
   }

   public static final boolean consumeKey(int key, boolean consume) {
      // The value 999 clears every key and reports no press.
      if (key == 999) {
         clearKeys();
         return false;
      } else {
         long bit = 3L << (key << 1);
         boolean pressed;
         // Clears the key in both words, so the press is reported once.
         if (pressed = (frameKeys & bit) != 0L) {
            keysDown &= ~bit;
            frameKeys &= ~bit;
         }

         return pressed;
      }
   }

   public static final boolean hasAnyKeyPressed() {
      return frameKeys != 0L;
   }

    public static void setScreen(GameScreen gameScreen) {
        if (instance != null && !instance.isShown()) {
            display.setCurrent(instance);
        }
        dialog = gameScreen;
        // Runs after the swap so the previous screen is no longer referenced when collection is
        // requested.
        System.gc();
    }
    
    /**
     * The network step at the end of each frame: the position sync goes out while the player is
     * on the field.
     */
    private static void flushNetwork() {
        if (battleIndex < 0 && dialog == null && player != null) {
            sendSyncIfDue();
        }
    }

    /**
     * The game has no sound; the frame loop's sound step has nothing to do.
     */
    private static void updateSound() {
    }

    /**
     * Stops the field's network updates while the map changes; loadStage turns them on again.
     */
    private static void stopUpdates() {
        GameScreen.netEnabled = false;
    }

    /**
     * Returns t as an unchecked throwable for {@code throw rethrow(t)}: runtime exceptions and
     * errors as they are, any other throwable wrapped.
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }

    private static void sendSyncIfDue() {
        if (!GameScreen.isConnected) {
            return;
        }
        boolean needsUpdate = false;

        // Each frame adds at least 75 ms. A sync is sent once the total passes 10000, when either
        // coordinate drifts more than 50 from the last synced one, or when syncedMapId differs from
        // currentMapId.
        syncTimer += (short) (frameTime < 75L ? 75 : frameTime);

        if (syncTimer > 10000) {
            needsUpdate = true;
        } else if (Math.abs(player.posX - player.syncedX) > 50 || Math.abs(player.posY - player.syncedY) > 50) {
            needsUpdate = true;
        } else if (player.syncedMapId != currentMapId) {
            needsUpdate = true;
        }

        if (needsUpdate) {
            sendSyncRequest();
        }
    }
    
    private static void updateTimers() {
        if (respawnTimers == null) return;
    
        // Only positive counters are lowered, by the frame time with a floor of 75 ms. A 40 ms
        // frame still subtracts 75, so counters can end below zero. Putting to an existing key
        // during key enumeration adds no new keys.
        for (Enumeration keys = respawnTimers.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            int timeLeft = (Integer) respawnTimers.get(key);
            if (timeLeft > 0) {
                int deltaTime = (int) (frameTime < 75L ? 75 : frameTime);
                respawnTimers.put(key, new Integer(timeLeft - deltaTime));
            }
        }
    
        for (int i = 0; entities != null && i < entities.length; i++) {
            Actor actor = entities[i];
            if (actor == null) continue;
    
            Integer timeLeft = (Integer) respawnTimers.get(new Integer(actor.id));
            if (timeLeft == null) continue;
    
            int expiry = timeLeft;
            if (expiry <= 0) {
                actor.visible = true;
                actor.state = 1;
                actor.action = 1;
    
                if (actor.path != null) {
                    // An expiry of exactly -2 keeps the actor's current x and y and only
                    // recomputes its tile from them. Any other value at or below zero first moves
                    // the actor to the first path entry.
                    if (expiry != -2) {
                        Object targetPosition = actor.path.elementAt(0);
                        // Path entries pack x in the high 16 bits and y in the low 16 bits. For
                        // example, 0x00640032 gives x = 100 and y = 50. The shift keeps the sign,
                        // so a negative packed value yields a negative x.
                        actor.x = (Integer) targetPosition >> 16;             // 高 16 位
                        actor.y = (Integer) targetPosition & '\uFFFF';          // 低 16 位
                    }
    
                    // Tiles are derived only once tile sizes are known, which avoids dividing by
                    // zero. The byte cast keeps the low 8 bits, so tile indices above 127 come out
                    // negative.
                    if (tileWidth != 0) {
                        actor.tileX = (byte) (actor.x / tileWidth);
                        actor.tileY = (byte) (actor.y / tileHeight);
                    }
                }
    
                // A timer is removed only when its actor is in entities. Timers for other ids stay
                // at their non-positive value and are not counted down again.
                respawnTimers.remove(new Integer(actor.id));
            }
        }
    }
    
    public static int sendRequest(Item item, byte requestType, int quantity) {
        int requestId = -1;
        try {
            PacketWriter writer = new PacketWriter((byte) 33);
            writer.write(requestType);
            
            // Types 0 to 2 send an id or code with the caller's quantity. Type 3 sends the item's
            // own count and ignores quantity. Any other type writes only the request type.
            switch (item.type) {
                case 0:
                    writer.write((byte) 0);
                    writer.write(item.id);
                    writer.write(quantity);
                    break;
                case 1:
                    writer.write((byte) 1);
                    writer.write(item.code);
                    writer.write(quantity);
                    break;
                case 2:
                    writer.write((byte) 2);
                    writer.write(item.id);
                    writer.write(quantity);
                    break;
                case 3:
                    writer.write((byte) 3);
                    writer.write(item.id);
                    writer.write(item.count);
                    break;
            }
            
            writer.finish();
            GameScreen.sendMessage(writer);
            requestId = writer.requestId;
        } catch (IOException ignored) {}
        
        return requestId;
    }


    /**
     * Values are written in array order. Elements of any unlisted type, including null, are
     * skipped. A timed packet goes to Ai.schedule with its delay and returns -1 instead of a
     * request id.
     */
    public static int sendValues(byte packetType, Object[] values, boolean isTimed, long delay) {
        PacketWriter writer = new PacketWriter(packetType);
        
        try {
            for (int i = 0; i < values.length; i++) {
                Object obj = values[i];
                
                if (obj instanceof Long) {
                    writer.write(((Long) obj).longValue());
                } else if (obj instanceof long[]) {
                    writer.write((long[]) obj);
                } else if (obj instanceof Integer) {
                    writer.write(((Integer) obj).intValue());
                } else if (obj instanceof int[]) {
                    writer.write((int[]) obj);
                } else if (obj instanceof Short) {
                    writer.write(((Short) obj).shortValue());
                } else if (obj instanceof short[]) {
                    writer.write((short[]) obj);
                } else if (obj instanceof Byte) {
                    writer.write(((Byte) obj).byteValue());
                } else if (obj instanceof byte[]) {
                    writer.write((byte[]) obj);
                } else if (obj instanceof Boolean) {
                    writer.write(((Boolean) obj).booleanValue());
                } else if (obj instanceof boolean[]) {
                    writer.write((boolean[]) obj);
                } else if (obj instanceof Character) {
                    writer.write(((Character) obj).charValue());
                } else if (obj instanceof char[]) {
                    writer.write((char[]) obj);
                } else if (obj instanceof String) {
                    writer.write((String) obj);
                } else if (obj instanceof String[]) {
                    writer.write((String[]) obj);
                }
            }
            
            writer.finish();
    
            if (isTimed) {
                writer.scheduleKey = delay;
                Ai.schedule(writer); 
                return -1;
            }
            
            GameScreen.sendMessage(writer);
            return writer.requestId;
        } catch (IOException exception) {
            return -1;
        }
    }

    
    public static void sendTypeTable() {
        byte[] typeData = new byte[16];
        
        for (int i = 0; i < typeGroups.length; i++) {
            // Pair i goes to slots 2i and 2i+1, so eight group/value pairs fill the 16-byte buffer
            // exactly. Both arrays must be the same length and hold at most eight entries.
            typeData[i << 1] = typeGroups[i];
            typeData[(i << 1) + 1] = typeValues[i];
        }
    
        try {
            PacketWriter writer = new PacketWriter((byte) 73);
            writer.write(typeData);
            writer.finish();
            GameScreen.sendMessage(writer);
        } catch (IOException ignored) {}
    }

    
    private static void updateMessages() {
        if (!GameScreen.isConnected) return;
    
        // Only one message scrolls at a time, and urgent messages are claimed before chat
        // messages. When both lists are exhausted after a message was shown, redraw is set once.
        if (messageLines == null) {
            NetMessage currentMessage = claimMessage(urgentMessages);
            if (currentMessage == null) {
                currentMessage = claimMessage(chatMessages);
            }
    
            if (currentMessage == null) {
                if (messageShown) redraw = true;
                messageShown = false;
                return;
            }
    
            messageLines = wrapText(currentMessage.texts[0] + "：" + currentMessage.texts[1], screenWidth - 20, GameScreen.font);
    
            messageColor = Sprite.colors[currentMessage.flags[3]];
            // Scrolling starts at -36 plus half a line, so text enters from below the band. The
            // message is dropped once the offset passes its full height: three 12 px lines clear
            // after 36.
            messageScrollY = -36 + GameScreen.font.getHeight() / 2;
            messageScrollTick = 0;
            messageShown = true;
        }
    
        // This counter goes from 0 to 1 and is reset on every call, so messageScrollY advances
        // one pixel per update.
        messageScrollTick++;
        if (messageScrollTick > 0) {
            messageScrollTick = 0;
            messageScrollY++;
        }
    
        if (messageScrollY > messageLines.length * GameScreen.font.getHeight()) {
            messageLines = null;
        }
    }

    public static void addLimited(Vector list, NetMessage msg) {
        // The size is checked before adding, so the list holds at most 21 entries and the oldest
        // is dropped first.
        if (list.size() > 20) {
            list.removeElementAt(0);
        }
        list.addElement(msg);
    }

    public static void setName(Integer key, String value) {
        names.put(key, value);
    }


    public static void setPlayerInfo(Integer id, short level, String name) {
        playerInfo.put(id, new String[] { name, "离线", String.valueOf(level) });
    }
    
    public static void updatePresence(int id, short playerLevel, boolean isOnline, boolean updateLevel) {
        String[] infoRow = (String[]) playerInfo.get(new Integer(id));
        if (infoRow == null) return;
    
        if (isOnline) {
            infoRow[1] = "在线";
        } else {
            infoRow[1] = "离线";
        }
    
        if (updateLevel) {
            infoRow[2] = String.valueOf(playerLevel);
        }
    }
    
    /**
     * Hashtable enumeration order is not insertion order and can change as the table changes.
     * Returns null when the index is negative or not below size().
     */
    public static Object getEntry(Hashtable table, int targetIndex, boolean isKey) {
        Object result = null;
        
        if (targetIndex < table.size()) {
            Enumeration enumeration = null;
            int index = 0;
            
            if (isKey) {
                enumeration = table.keys();
            } else {
                enumeration = table.elements();
            }
            
            while (enumeration.hasMoreElements()) {
                Object current = enumeration.nextElement();
                if (index == targetIndex) {
                    result = current;
                    break;
                }
                index++;
            }
        }
        
        return result;
    }



    /**
     * The index must be below 3 and iconImages must already be loaded. The stored width
     * drives the layout in drawIcons.
     */
    public static void enableIcon(byte index) {
        iconState[index] = 1;
        iconTimeLeft[index] = 300000L;
        iconBlinkMark[index] = 300000L;
        iconWidths[index] = (short) iconImages[index].getWidth();
    }
    
    public static void disableIcon(byte iconIndex) {
        iconState[iconIndex] = 0;
        iconTimeLeft[iconIndex] = 0L;
        iconBlinkMark[iconIndex] = 0L;
        iconWidths[iconIndex] = 0;
    }
    
    /**
     * Icons pack leftward from the right edge, each taking its width plus 2 px. State 1 is drawn;
     * any other nonzero state only reserves space.
     */
    private static void drawIcons(Graphics graphics) {
        int xOffset = 0;
        for (int i = 0; i < iconState.length; i++) {
            if (iconState[i] != 0) {
                xOffset += iconWidths[i] + 2;
                if (iconState[i] == 1) {
                    graphics.drawImage(iconImages[i], screenWidth - xOffset, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Claims the first message whose flags[4] is 0 and marks it, so each message is shown at most
     * once. Claimed messages stay in the list until addLimited drops them.
     */
    private static NetMessage claimMessage(Vector list) {
        NetMessage msg = null;
        for (int i = 0; i < list.size(); i++) {
            msg = (NetMessage) list.elementAt(i);
            if (msg.flags[4] == 0) {
                msg.flags[4] = 1;
                break;
            }
            msg = null;
        }
        return msg;
    }

    private void drawScroll(Graphics gfx) {
        int offsetY;
                
        if (touchButtonsShown) {
            // When the toolbar is shown and lastTarget is negative, the band sits 24 px higher.
            if (lastTarget < 0) {
                offsetY = getHeight() - 36 - 24;
            } else {
                offsetY = getHeight() - 36;
            }
        } else {
            offsetY = getHeight() - 36;
        }
        
        GameScreen.fillTranslucent(gfx, -1610612736, 0, offsetY, screenWidth, 36);

    
        if (messageLines != null) {
            int clipX = gfx.getClipX();
            int clipY = gfx.getClipY();
            int clipWidth = gfx.getClipWidth();
            int clipHeight = gfx.getClipHeight();
            
            // Clips to the band's inner 32 px so scrolling lines never draw outside it. The
            // caller's clip is restored afterwards.
            gfx.setClip(0, offsetY + 2, screenWidth, 32);
            gfx.setFont(GameScreen.font);
            
            int startY = offsetY - GameScreen.font.getHeight();
            int endY = getHeight();
            gfx.setFont(GameScreen.font);
            int messageCount = messageLines.length;
    
            for (int l = 0; l < messageCount; l++) {
                int messageY = offsetY - messageScrollY + GameScreen.font.getHeight() * l;
    
                // Draws only lines from one line above the band down to the canvas bottom.
                if (messageY <= endY && messageY >= startY) {
                    gfx.setColor(messageColor);
                    gfx.drawString(messageLines[l], 9, messageY, Graphics.TOP | Graphics.LEFT);
                }
            }
    
            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    private static void updateAuto() {
        if (inTeam && GameScreen.isConnected && wasPressed(10, true) && !player.busy && !isTeamLeader) {
            if (teamRole == 1) {
                // Key 10 sends packet 44 for the target. The final byte is 0 when teamRole is 1
                // and 1 when teamRole is 0.
                sendValues((byte) 44, new Object[]{new Integer(teamLeaderId), new Integer(0), new Byte((byte) 0)}, false, 0L);
            } else if (teamRole == 0) {
                sendValues((byte) 44, new Object[]{new Integer(teamLeaderId), new Integer(0), new Byte((byte) 1)}, false, 0L);
            }
        }
        
        // A team member who is not the leader, with a nonzero teamRole, uses the top bar
        // messageLines; every other case uses menuLabels. Key 11 + i runs entry i, and empty labels
        // are ignored.
        if (inTeam && !isTeamLeader && teamRole != 0) {
            for (int i = 0; i < shortcutLabels.length; i++) {
                if (wasPressed(11 + i, true)) {
                    String command = shortcutLabels[i];
                    if (!command.equals("")) {
                        new GameScreen((byte) 3).handleCommand(command);
                    }
                }
            }
        } else {
            for (int i = 0; i < menuLabels.length; i++) {
                if (wasPressed(11 + i, true)) {
                    String command = menuLabels[i];
                    if (!command.equals("")) {
                        new GameScreen((byte) 3).handleCommand(command);
                    }
                }
            }
            
            if (wasPressed(4, true) && Actor.nearestId > 0) {
                sendValues((byte) 81, new Object[]{"touch " + String.valueOf(Actor.nearestId)}, false, 0L);
            }
            
            if (wasPressed(9, true)) {
                setScreen(new GameScreen((byte) 3));
            }
            
            // The player is updated only outside the auto-mode branch.
            if (player != null) {
                player.update();
            }
        }
    }

	// Tile byte layout: bits 6-7 base terrain, bits 4-5 overlay terrain, bits 0-3 edge mask.
	private static void blendTile(int x1, int y1, int x2, int y2, short layerCorners) {
		if (x1 >= mapOffsetX && x1 < mapOffsetX + windowCols
				&& y1 >= mapOffsetY && y1 < mapOffsetY + windowRows
				&& x2 >= mapOffsetX && x2 < mapOffsetX + windowCols
				&& y2 >= mapOffsetY && y2 < mapOffsetY + windowRows) {
			byte sourceCell = mapTiles[y2 - mapOffsetY][x2 - mapOffsetX];
			int lowerLayer = (sourceCell & 255) >> 6;
			int upperLayer = (sourceCell & 255) >> 4 & 3;
			int oldCorners = sourceCell & 15;
			int layerCode = layerCorners >> 8;
			int newCorners = layerCorners & 255;
			int newLower = lowerLayer;
			if (oldCorners == 0) {
				newLower = layerCode - 1;
			} else if (lowerLayer == upperLayer) {
				if ((layerCode - 1) == lowerLayer) {
					newCorners |= oldCorners;
				}
			} else if ((layerCode - 1) == upperLayer) {
				newCorners |= oldCorners;
			} else {
				newLower = upperLayer;
			}
			mapTiles[y1 - mapOffsetY][x1 - mapOffsetX] = (byte) ((newLower << 6) | ((layerCode - 1) << 4) | (newCorners & 15));
		}
	}

	private static byte pickTileVariant(int cornerMask, int x, int y, RandomSource rand, Sprite sprite) {
		int paddedCorners = cornerMask;
		if (cornerMask != 0) {
			int extra = 0;
			if (x == 0) {
				if ((cornerMask & 4) != 0) {
					extra = 0 | 8;
				}
				if ((cornerMask & 1) != 0) {
					extra |= 2;
				}
			}
			if (x == mapWidth - 1) {
				if ((cornerMask & 8) != 0) {
					extra |= 4;
				}
				if ((cornerMask & 2) != 0) {
					extra |= 1;
				}
			}
			if (y == 0) {
				if ((cornerMask & 2) != 0) {
					extra |= 8;
				}
				if ((cornerMask & 1) != 0) {
					extra |= 4;
				}
			}
			if (y == mapHeight - 1) {
				if ((cornerMask & 8) != 0) {
					extra |= 2;
				}
				if ((cornerMask & 4) != 0) {
					extra |= 1;
				}
			}
			paddedCorners = cornerMask | extra;
		}
		byte variant = variantByMask[paddedCorners];
		if (variant >= 0) {
			try {
				if (variant < sprite.variants.length && sprite.variants[variant] != null) {
					if (rand.nextInt(9) < 2) {
						int pick;
						if (sprite.variants[variant].length == 1) {
							pick = 0;
						} else {
							pick = rand.nextInt((sprite.variants[variant].length - 1));
						}
						variant = sprite.variants[variant][pick];
					}
				}
			} catch (Exception e1) {
			}
		}
		return variant;
	}

	private static void buildTileImage() {
		int w;
		int h;
		if (mapFormat == 0) {
			w = Math.min(mapWidth, windowCols);
			h = Math.min(mapHeight, windowRows);
		} else {
			w = mapWidth;
			h = mapHeight;
			if (tileWidth > tileHeight) {
				w = mapWidth << 1;
			}
		}
		int[] rgb = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				if (mapFormat == 0) {
					try {
						byte tile = mapTiles[j][i];
						int lowerSheet = ((tile & 255) >> 6) + 1;
						int upperSheet = ((tile & 255) >> 4 & 3) + 1;
						int variantFrame = (tile & 15) - 1;
						if (variantFrame >= 0) {
							lowerSheet = layerSheetIndex[lowerSheet];
							upperSheet = layerSheetIndex[upperSheet];
						}
						if (variantFrame < 0) {
							rgb[(j * w + i)] = layerSprites[baseTileset].getColor(0) | minimapAlpha;
						} else if (lowerSheet == upperSheet) {
							rgb[(j * w + i)] = layerSprites[lowerSheet].getColor(variantFrame) | minimapAlpha;
						} else {
							rgb[(j * w + i)] = layerSprites[upperSheet].getColor(variantFrame) | minimapAlpha;
						}
					} catch (RuntimeException e1) {
						e1.printStackTrace();
					}
				} else if (mapFormat == 1) {
					Sprite atlas = getSpriteByName("stage.p");
					if (tileWidth > tileHeight) {
						rgb[(j * w + i)] = atlas.getColor(mapTiles[j][(i / 2)] & 255) | minimapAlpha;
						i++;
						rgb[(j * w + i)] = atlas.getColor(mapTiles[j][(i / 2)] & 255) | minimapAlpha;
					} else {
						rgb[(j * w + i)] = atlas.getColor(mapTiles[j][i] & 255) | minimapAlpha;
					}
				}
			}
		}
		minimapImage = Image.createRGBImage(rgb, w, h, true);
		int minimapWidth = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
		minimapX = screenWidth - minimapWidth - 1;
		minimapY = 1;
	}

	public static void enqueueTask(Message message) {
		if (actionQueue.size() > 0) {
			byte priority = message.getPriority();
			// from the back, so that a removal skips no message
			for (int i = actionQueue.size() - 1; i >= 0; i--) {
				Message current = (Message) actionQueue.elementAt(i);
				if (current.getType() == 5 && message.getType() == 5) {
					return;
				}
				if (current.getPriority() < priority) {
					removeTask(current);
				}
			}
		}
		actionQueue.addElement(message);
	}

	// The prompt checks call this every frame that the player walks in reach: a prompt is queued
	// only while nothing of its priority or higher waits, so one copy stands, not a new one each
	// frame.
	public static void enqueueMessage(Message message) {
		if (!hasHigherPriorityTask(message)) {
			enqueueTask(message);
		}
	}

	public static boolean hasHigherPriorityTask(Message message) {
		if (actionQueue.size() > 0) {
			byte priority = message.getPriority();
			for (int i = 0; i < actionQueue.size(); i++) {
				Message current = (Message) actionQueue.elementAt(i);
				if (current.getPriority() >= priority) {
					return true;
				}
			}
		}
		return false;
	}

	public static void removeTask(Message message) {
		actionQueue.removeElement(message);
		Message.release(message);
	}

	// Returns the first queued task of type 4; the argument is not used.
	public static Message findTaskByType(int unused) {
		for (int i = 0; i < actionQueue.size(); i++) {
			Message current = (Message) actionQueue.elementAt(i);
			if (current.getType() == 4) {
				return current;
			}
		}
		return null;
	}

	public static void queueTravel(short targetMapId, short x, short y, boolean inTiles) {
		Message message = new Message(0, 4, 0);
		message.values[0] = targetMapId;
		message.values[1] = x;
		message.values[2] = y;
		message.values[3] = inTiles ? 1 : 0;
		enqueueTask(message);
	}

	public static void handleMessage(PacketWriter packetWriter) {
		switch (packetWriter.command) {
			case 11: {
				ByteArrayInputStream is = null;
				short assetId = packetWriter.readShort();
				short assetKind = packetWriter.readShort();
				try {
					switch (assetKind) {
						case 1: {
							byte[] packageBytes = packetWriter.readBytes();
							byte[] queueBytes = packetWriter.readBytes();
							battleQueue = new BattleQueue();
							battleQueue.load(queueBytes);
							short[] taskIds = packetWriter.readShorts();
							short[] questIdList = packetWriter.readShorts();
							String[] questNameList = packetWriter.readStrings();
							GameScreen.lastLogin = packetWriter.readString();
							for (int i = 0; i < taskIds.length; i++) {
								Integer id = new Integer(taskIds[i]);
								questIds.put(id, id);
							}
							for (int i = 0; i < questIdList.length; i++) {
								questNames.put(new Integer(questIdList[i]), questNameList[i]);
							}
							loadPackage(is = new ByteArrayInputStream(packageBytes));
							currentMapIndex = (byte) (dialog.mapId & 15);
							currentMapId = dialog.mapId;
							loadStage(currentMapIndex, dialog.startX, dialog.startY, dialog.startInTiles);
							if (inTeam) {
								Actor entryActor;
								if ((entryActor = findEntry(player.id)) != null && entryActor.mapId != currentMapId) {
									setEntryTarget(entryActor, currentMapId, player.posX, player.posY);
								}
							}
							setScreen(null);
							battleQueue.refresh();
							GameScreen.active = true;
							GameScreen.busy = false;
							break;
						}
						case 2: {
							byte[] scriptBytes = packetWriter.readBytes();
							EventScript eventScript = EventScript.read(is = new ByteArrayInputStream(scriptBytes));
							if (!battleQueue.contains(eventScript.id, true)) {
								battleQueue.add(eventScript);
							}
							if (eventScript.id < BattleQueue.uiTaskStart) {
								showMessage("接受任务:" + eventScript.name, (byte) 3);
							} else if (eventScript.id == 30020) {
								sendCommand(36, 0, "");
							} else {
								short id;
								if ((id = eventScript.id) >= BattleQueue.uiTaskStart && id < BattleQueue.uiTaskEnd) {
									short slot = (short) (maxValue() + 1);
									saveTypedRecord("taskui_data", scriptBytes, (byte) slot);
									taskRecordSlots.put(new Integer(id), new Integer(slot));
									saveTypedRecord("taskui_data", serializeTaskRecordSlots(), (byte) 0);
								}
							}
							break;
						}
						case 3: {
							byte[] imageBytes = packetWriter.readBytes();
							Image image = Image.createImage(is = new ByteArrayInputStream(imageBytes));
							byte[] spriteData = packetWriter.readBytes();
							Sprite sprite = Sprite.create(image, new DataInputStream(new ByteArrayInputStream(spriteData)), true);
							setMonsterSprite(assetId, sprite, imageBytes, spriteData);
							break;
						}
						case 4: {
							byte[] imageBytes = packetWriter.readBytes();
							Image image = Image.createImage(is = new ByteArrayInputStream(imageBytes));
							byte[] spriteData = packetWriter.readBytes();
							Sprite sprite = Sprite.create(image, new DataInputStream(new ByteArrayInputStream(spriteData)), true);
							setNpcSprite(assetId, sprite, imageBytes, spriteData);
							break;
						}
						case 5: {
							byte[] imageBytes = packetWriter.readBytes();
							Image image = Image.createImage(is = new ByteArrayInputStream(imageBytes));
							byte[] spriteData = packetWriter.readBytes();
							Sprite sprite = Sprite.create(image, new DataInputStream(new ByteArrayInputStream(spriteData)), true);
							if (instance.enemies != null) {
								for (int j = 0; j < instance.enemies.length; j++) {
									if (instance.enemies[j] != null && instance.enemies[j].spriteId == assetId) {
										instance.enemies[j].sprite = sprite;
									}
								}
								addCacheEntry(1, assetId, sprite, imageBytes, spriteData);
							}
							break;
						}
						default:
							break;
					}
				} catch (Throwable th) {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e2) {
						}
					}
					return;
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
					return;
				}
				return;
			}
			case 12: {
				try {
					incomingEntry.read(packetWriter);
					incomingEntry.teamRole = 0;
					incomingEntry.busy = false;
				} catch (IOException e6) {
				}
				Actor entry = incomingEntry;
				if (entry.id != player.id) {
					Actor snapshot = getEntryById(entry.id);
					Actor teamMember = null;
					if (inTeam) {
						teamMember = findEntry(entry.id);
					}
					if (teamMember != null) {
						if (snapshot != null) {
							if (entry.fullUpdate) {
								try {
									snapshot.copyFrom(entry, true);
								} catch (IOException e5) {
								}
							} else {
								snapshot.mapId = entry.mapId;
								snapshot.x = entry.x;
								snapshot.y = entry.y;
								snapshot.path = null;
							}
						}
						if (entry.fullUpdate) {
							try {
								teamMember.copyFrom(entry, false);
							} catch (IOException e4) {
							}
						}
						if (snapshot == null) {
							addSnapshot(teamMember, true);
						}
						if (entry.mapId != currentMapId) {
							if (!(entry.mapId == -1 || teamRole != 1 || teamMember.teamRole != 2)) {
								teamMember.path = null;
								updateActiveEntries(entry.mapId, entry.x, entry.y);
								queueTravel(entry.mapId, (short) entry.x, (short) entry.y, false);
								readChatInput();
							}
							setEntryTarget(teamMember, entry.mapId, entry.x, entry.y);
							return;
						}
						if (teamMember.mapId != currentMapId) {
							setEntryTarget(teamMember, entry.mapId, entry.x, entry.y);
						}
						if (teamMember.teamRole == 2 || !teamMember.busy) {
							teamMember.moveTo((short) entry.x, (short) entry.y);
							return;
						}
					} else if (entry.mapId == currentMapId) {
						if (snapshot != null) {
							if (entry.fullUpdate) {
								try {
									snapshot.copyFrom(entry, false);
								} catch (IOException e3) {
								}
							}
							snapshot.moveTo((short) entry.x, (short) entry.y);
							return;
						}
						if (snapshotById.size() < 23) {
							addSnapshot(entry, false);
							return;
						}
					} else {
						removeById(entry.id);
						return;
					}
				}
				return;
			}
			case 50: {
				battleState = 6;
				stepIndex = 0;
				instance.roundSteps.removeAllElements();
				battleResult = 3;
				showMessage("战斗异常......", (byte) 0);
				break;
			}
			case 52:
			case 67: {
				if (chatInputPending) {
					readChatInput();
					setScreen(null);
				}
				if (packetWriter.readByte() == 1) {
					packetWriter.readInt();
					pendingPacket = packetWriter;
					return;
				} else if (battleIndex == packetWriter.readInt()) {
					readState(packetWriter, false);
					return;
				}
				break;
			}
			case 80: {
				short worldPropCount = packetWriter.readShort();
				for (int i = 0; i < worldPropCount; i++) {
					boolean show = packetWriter.readByte() == 1;
					int id = packetWriter.readInt();
					byte type = (byte) ((id >> 13) & 7);
					// Pixel position: x in the high 16 bits, y in the low 16 bits.
					int packedPos = packetWriter.readInt();
					int pixelX = (packedPos >> 16) & 65535;
					int pixelY = packedPos & 65535;
					switch (type) {
						case 0: {
							Actor hero = findNpcById(id);
							if (hero != null) {
								hero.visible = show;
							}
							if (pixelX > 0 && pixelY > 0 && hero != null) {
								hero.tileX = pixelX / tileWidth;
								hero.tileY = pixelY / tileHeight;
							}
							break;
						}
						case 1: {
							Actor entry = null;
							for (int j = 0; j < entities.length; j++) {
								if (entities[j].id == id) {
									entry = entities[j];
									break;
								}
							}
							if (pixelX > 0 && pixelY > 0 && entry != null) {
								entry.x = pixelX;
								entry.y = pixelY;
							}
							if (entry != null && entry.loaded) {
								entry.visible = show;
							} else if (entry != null && show) {
								respawnTimers.put(new Integer(entry.id), new Integer(-2));
							}
							break;
						}
						case 2: {
							for (int j = 0; j < resourceNodes.length; j++) {
								if (resourceNodes[j][0] == id) {
									resourceNodes[j][6] = show ? 1 : 0;
									if (pixelX > 0 && pixelY > 0) {
										resourceNodes[j][1] = pixelX / tileWidth;
										resourceNodes[j][2] = pixelY / tileHeight;
									}
								}
							}
							break;
						}
						default:
							break;
					}
				}
				return;
			}
			default:
				break;
		}
	}

	private static void readState(PacketWriter packetWriter, boolean firstState) {
		round = packetWriter.readShort();
		if (!firstState) {
			byte roundStepCount = packetWriter.readByte();
			instance.roundSteps = new Vector<>(Math.max(roundStepCount, 0));
			for (int i = 0; i < roundStepCount; i++) {
				instance.roundSteps.addElement(packetWriter.readInts());
			}
		}
		int count = 0;
		for (int k = 0; k < instance.allies.length; k++) {
			if (instance.allies[k] != null) {
				count++;
			}
		}
		for (int j = 0; j < instance.enemies.length; j++) {
			if (instance.enemies[j] != null) {
				count++;
			}
		}
		stateUnitSlots = new int[count];
		stateHp = new int[count];
		stateMp = new int[count];
		stateStatusBits = new int[count];
		stateCanCommand = new boolean[count];
		stateItemUse = new int[count];
		stateNames = new String[count];
		statePetHp = new int[count];
		statePetMp = new int[count];
		statePetStatusBits = new int[count];
		statePetCanCommand = new boolean[count];
		statePetNames = new String[count];
		for (int i = 0; i < count; i++) {
			byte unitSlot = packetWriter.readByte();
			int stateWord = packetWriter.readInt();
			int unitHp = packetWriter.readInt();
			int unitMp = packetWriter.readInt();
			boolean unitCommandable = packetWriter.readBoolean();
			int itemUseWord = packetWriter.readInt();
			stateUnitSlots[i] = unitSlot;
			stateHp[i] = unitHp;
			stateMp[i] = unitMp;
			stateStatusBits[i] = stateWord;
			stateCanCommand[i] = unitCommandable;
			stateItemUse[i] = itemUseWord;
			stateNames[i] = packetWriter.readString();
			int petHp = packetWriter.readInt();
			int petMp = packetWriter.readInt();
			int petStateWord = packetWriter.readInt();
			boolean petCommandable = packetWriter.readBoolean();
			statePetHp[i] = petHp;
			statePetMp[i] = petMp;
			statePetStatusBits[i] = petStateWord;
			statePetCanCommand[i] = petCommandable;
			statePetNames[i] = packetWriter.readString();
		}
		if (!firstState) {
			battleState = 6;
			battleResult = packetWriter.readByte();
		}
		applyStates(firstState);
		if (!firstState && battleResult == 1 && !pvpBattle) {
			encounterEntityId = packetWriter.readInt();
		}
		player.battleStep = 0;
		player.currentEffect = null;
		player.goalX = -1;
		player.battleTimer = 0;
		player.battleFrame = 0;
		if (player.pet != null) {
			player.pet.battleStep = 0;
			player.pet.currentEffect = null;
			player.pet.goalX = -1;
			player.pet.battleTimer = 0;
			player.pet.battleFrame = 0;
		}
	}

	private static void applyStates(boolean firstState) {
		if (stateUnitSlots != null) {
			for (int i = 0; i < stateUnitSlots.length; i++) {
				Cell unitCell = null;
				Cell petCell = null;
				int signedSlot;
				// Positive: player side, negative: hero slot side.
				if ((signedSlot = stateUnitSlots[i]) > 0) {
					if (signedSlot <= instance.allies.length) {
						unitCell = instance.allies[signedSlot - 1];
					}
					if (signedSlot <= instance.allyPets.length) {
						petCell = instance.allyPets[signedSlot - 1];
					}
				} else if (signedSlot < 0) {
					if (-signedSlot <= instance.enemies.length) {
						unitCell = instance.enemies[-signedSlot - 1];
					}
					if (-signedSlot <= instance.enemyPets.length) {
						petCell = instance.enemyPets[-signedSlot - 1];
					}
				}
				if (unitCell == null) {
					continue;
				}
				unitCell.hp = stateHp[i];
				unitCell.mp = stateMp[i];
				if (unitCell.stats[Cell.MAX_HP] == 0) {
					// a unit with no stats of its own (the duel's opponent): its first state is full
					unitCell.stats[Cell.MAX_HP] = unitCell.hp;
					unitCell.stats[Cell.MAX_MP] = unitCell.mp;
				}
				unitCell.state = (stateStatusBits[i] & 255);
				unitCell.name = stateNames[i];
				if (petCell != null) {
					petCell.hp = statePetHp[i];
					petCell.mp = statePetMp[i];
					petCell.state = (statePetStatusBits[i] & 255);
					petCell.name = statePetNames[i];
				}
				if (firstState) {
					unitCell.shownHp = unitCell.hp;
					unitCell.shownMp = unitCell.mp;
					if (unitCell.state != 0) {
						unitCell.lastState = (byte) unitCell.state;
					}
					if (petCell != null) {
						petCell.shownHp = petCell.hp;
						petCell.shownMp = petCell.mp;
						if (petCell.state != 0) {
							petCell.lastState = (byte) petCell.state;
						}
					}
					if (unitCell.state == Cell.STATE_DOWN) {
						unitCell.stopAnimation();
						unitCell.animating = false;
					}
					if (petCell != null && petCell.state == Cell.STATE_DOWN) {
						petCell.stopAnimation();
						petCell.animating = false;
					}
				}
				if (unitCell == player) {
					if (stateItemUse[i] != 0) {
						int usedItemId = stateItemUse[i] >> 16;
						short usedCount = (short) (stateItemUse[i] & 65535);
						Item item = new Item((byte) 0);
						item.id = usedItemId;
						item.count = (short) (-usedCount);
						player.addItem(item);
					}
					playerLockMask = (byte) (stateStatusBits[i] >> 16);
					petLockMask = (byte) (statePetStatusBits[i] >> 16);
					playerCanCommand = stateCanCommand[i];
					petCanCommand = statePetCanCommand[i];
				}
			}
			stateUnitSlots = null;
		}
	}

	private static void removeById(int id) {
		Actor actor = (Actor) snapshotById.remove(new Integer(id));
		playerSnapshots.removeElement(actor);
	}

	/**
	 * The snapshot goes into both snapshotById and playerSnapshots; removeById drops it from both. Level
	 * and stars are copied only when copyLevel is set.
	 */
	public static void addSnapshot(Actor actor, boolean copyLevel) {
		Actor snapshot = new Actor((byte) 1);
		try {
			snapshot.copyFrom(actor, true);
		} catch (IOException ex) {
		}
		if (copyLevel) {
			snapshot.level = actor.level;
			snapshot.stars = actor.stars;
		}
		snapshotById.put(new Integer(actor.id), snapshot);
		playerSnapshots.addElement(snapshot);
	}

	/**
	 * taskRecordSlots maps a task id to a record type byte in "taskui_data"; the value is cast to
	 * byte, so only its low 8 bits select the record. A parse failure returns null.
	 */
	private static EventScript loadTaskData(short id) {
		EventScript task = null;
		Integer slotValue;
		if ((slotValue = (Integer) taskRecordSlots.get(new Integer(id))) != null) {
			byte[] bytes = readTypedRecord("taskui_data",
					(byte) slotValue.intValue());
			try {
				task = EventScript.read(new DataInputStream(
						new ByteArrayInputStream(bytes)));
			} catch (Exception ex) {
				task = null;
			}
		}
		return task;
	}

	/**
	 * Stored task data is queued locally and no packet is sent, returning -1; otherwise returns
	 * the sent packet's id, and an IOException also gives -1.
	 */
	public static int sendTaskCommand(short id) {
		EventScript task;
		if ((task = loadTaskData(id)) != null) {
			battleQueue.enqueue(task);
			return -1;
		}
		PacketWriter writer = new PacketWriter((byte) 11);
		try {
			writer.writeString("MotoE680");
			writer.writeShort((short) -1);
			writer.writeShort((short) 2);
			writer.writeShort(id);
			writer.flush();
			GameScreen.sendMessage(writer);
			return writer.id;
		} catch (IOException ex) {
			return -1;
		}
	}

	private static int sendTimeSync() {
		long now = System.currentTimeMillis();
		byte[] bytes;
		(bytes = new byte[8])[0] = (byte) (now >> 56);
		bytes[1] = (byte) (now >> 48);
		bytes[2] = (byte) (now >> 40);
		bytes[3] = (byte) (now >> 32);
		bytes[4] = (byte) (now >> 24);
		bytes[5] = (byte) (now >> 16);
		bytes[6] = (byte) (now >> 8);
		bytes[7] = (byte) now;
		PacketWriter writer = new PacketWriter((byte) -79);
		try {
			writer.writeBytes(bytes);
			writer.flush();
			GameScreen.sendMessage(writer);
			return writer.id;
		} catch (IOException ex) {
			return -1;
		}
	}

	/**
	 * Stores the current task and layout on the player before the request, and resets syncTimer
	 * to 0.
	 */
	public static int sendSyncRequest() {
		syncTimer = 0;
		player.syncedX = player.posX;
		player.syncedY = player.posY;
		player.syncedMapId = currentMapId;
		PacketWriter writer = new PacketWriter((byte) 12);
		try {
			writer.writeShort(currentMapId);
			writer.writeInt(player.getSyncX());
			writer.writeInt(player.getSyncY());
			writer.writeBoolean(true);
			writer.flush();
			GameScreen.sendMessage(writer);
			return writer.id;
		} catch (IOException ex) {
			return -1;
		}
	}

	private int sendBattleState(byte outcome) {
		PacketWriter writer = new PacketWriter((byte) 34);
		try {
			writer.writeByte(outcome);
			if (player.isDead()) {
				writer.writeInt(-1);
			} else {
				writer.writeInt(player.kind);
			}
			writer.writeInt(player.packedHpMp);
			if (player.pet != null) {
				if (player.pet.isDead()) {
					writer.writeInt(-1);
				} else {
					writer.writeInt(player.pet.kind);
				}
				writer.writeInt(player.pet.packedHpMp);
			} else {
				// No pet still writes two ints, keeping the packet the same length.
				writer.writeInt(0);
				writer.writeInt(0);
			}
			writer.writeInt(entities[encounterIndex].id);
			// Counted before writing so the count byte always matches the number of hero records
			// that follow.
			byte count = 0;
			for (int index = 0; index < this.enemies.length; index++) {
				if (this.enemies[index] != null) {
					count++;
				}
			}
			writer.writeByte(count);
			for (int index = 0; index < this.enemies.length; index++) {
				if (this.enemies[index] != null) {
					writer.writeInt(this.enemies[index].templateId);
					if (this.enemies[index].isDead()) {
						// Status codes: 1 dead, 3 awake and not sleeping, 2 for any other state.
						writer.writeByte((byte) 1);
					} else if (!this.enemies[index].isSleeping()
							&& this.enemies[index].isAwake()) {
						writer.writeByte((byte) 3);
					} else {
						writer.writeByte((byte) 2);
					}
				}
			}
			// Example for the packed long below: segments 1, 2, 3, 4 give 0x0001000200030004; the
			// & 0xffff stops a negative short from filling the higher segments with ones.
			// four 16-bit segments packed into one long, first segment highest
			writer.writeLong((((0L | player.battleCounters[0] & 0xffff) << 16 | player.battleCounters[1] & 0xffff) << 16 | player.battleCounters[2] & 0xffff) << 16 | player.battleCounters[3] & 0xffff);
			writer.flush();
			GameScreen.sendMessage(writer);
			return writer.id;
		} catch (IOException ex) {
			return -1;
		}
	}

	private static long readLongAt(byte[] bytes, int offset, int length) {
		long value = 0L;
		for (int index = 0; index < 4; index++) {
			value = (value << 8) + (bytes[index + 4] & 0xff);
		}
		return value;
	}

	private static Animation addCacheEntry(int group, int sheetId, Sprite sprite,
			byte[] data, byte[] extra) {
		// Marks the order stale so sortCacheEntries reorders by refCount before the next trim.
		cacheDirty = true;
		Animation found;
		if ((found = findCacheEntry(group, sheetId)) != null) {
			found.refCount++;
			return found;
		}
		// cache full: drop the two last (least used) entries
		if (lastCacheIndex == 7) {
			animations[lastCacheIndex] = null;
			lastCacheIndex--;
			animations[lastCacheIndex] = null;
			lastCacheIndex--;
		}
		lastCacheIndex++;
		Animation created;
		(created = new Animation()).sheetId = sheetId;
		created.groupId = group;
		created.sprite = sprite;
		created.refCount = 1;
		created.data = data;
		created.frameTable = extra;
		animations[lastCacheIndex] = created;
		return created;
	}

	private static Animation findCacheEntry(int group, int sheetId) {
		for (int index = 0; index <= lastCacheIndex; index++) {
			if (animations[index].sheetId == sheetId && animations[index].groupId == group) {
				return animations[index];
			}
		}
		return null;
	}

	private static void sortCacheEntries() {
		if (!cacheDirty) {
			return;
		}
		try {
			// Sorts slots 0..lastCacheIndex by refCount, highest first; a null slot raises
			// NullPointerException, which ends the pass early.
			for (int i1 = 0; i1 <= lastCacheIndex; i1++) {
				for (int i2 = i1 + 1; i2 <= lastCacheIndex; i2++) {
					if (animations[i2].refCount > animations[i1].refCount) {
						Animation swap = animations[i2];
						animations[i2] = animations[i1];
						animations[i1] = swap;
					}
				}
			}
		} catch (NullPointerException ex) {
		}
		cacheDirty = false;
	}

	private static void clearCacheEntries() {
		for (int index = 0; index < 8; index++) {
			animations[index] = null;
		}
		lastCacheIndex = -1;
		cacheDirty = false;
	}

	/**
	 * Layout: byte last index, then per entry int slot, int id, int length plus data bytes, int
	 * length plus extra bytes.
	 */
	private static byte[] serializeCache() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		try {
			output.writeByte(lastCacheIndex);
			for (int index = 0; index <= lastCacheIndex; index++) {
				Animation entry = animations[index];
				try {
					output.writeInt(entry.sheetId);
					output.writeInt(entry.groupId);
					output.writeInt(entry.data.length);
					output.write(entry.data);
					output.writeInt(entry.frameTable.length);
					output.write(entry.frameTable);
				} catch (Exception ex) {
				}
			}
			return buffer.toByteArray();
		} catch (IOException ex) {
		} finally {
			try {
				output.close();
			} catch (IOException ex) {
			}
		}
		return null;
	}

	/**
	 * Reads the layout written by serializeCache; null input leaves the current cache untouched,
	 * anything else clears it first.
	 */
	public static void deserializeCache(byte[] data) {
		if (data == null) {
			return;
		}
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(buffer);
		clearCacheEntries();
		try {
			lastCacheIndex = input.readByte();
			for (int index = 0; index <= lastCacheIndex; index++) {
				animations[index] = new Animation();
				Animation entry = animations[index];
				try {
					entry.sheetId = input.readInt();
					entry.groupId = input.readInt();
					entry.data = new byte[input.readInt()];
					input.read(entry.data);
					entry.frameTable = new byte[input.readInt()];
					input.read(entry.frameTable);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException ex) {
		} finally {
			try {
				input.close();
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Keeps one record per store: the first non-empty record is overwritten, or a new one is added
	 * if none exists. Any failure returns false; the store is always closed.
	 */
	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration;
			store = RecordStore.openRecordStore(name, true);
			enumeration = store.enumerateRecords(null, null, false);
			int foundId = -1;
			while (true) {
				if (enumeration.hasNextElement()) {
					int nextRecordId = enumeration.nextRecordId();
					if (store.getRecord(nextRecordId).length <= 0) {
						continue;
					}
					foundId = nextRecordId;
				}
				enumeration.destroy();
				if (foundId == -1) {
					store.addRecord(data, 0, data.length);
					break;
				} else {
					store.setRecord(foundId, data, 0, data.length);
					break;
				}
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Returns the first non-empty record, or null when there is none or the store does not exist.
	 */
	public static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] found = null;
		try {
			RecordEnumeration enumeration;
			store = RecordStore.openRecordStore(name, false);
			enumeration = store.enumerateRecords(null, null, false);
			while (true) {
				if (enumeration.hasNextElement()) {
					byte[] record;
					if ((record = enumeration.nextRecord()).length <= 0) {
						continue;
					}
					found = record;
				}
				enumeration.destroy();
				return found;
			}
		} catch (Exception ex) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	// the first byte of each record holds its type
	public static boolean saveTypedRecord(String name, byte[] data, byte type) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration;
			store = RecordStore.openRecordStore(name, true);
			enumeration = store.enumerateRecords(null, null, false);
			int foundId = -1;
			while (true) {
				if (enumeration.hasNextElement()) {
					int nextRecordId = enumeration.nextRecordId();
					byte[] record;
					// Only the first record with a matching type byte is replaced.
					if ((record = store.getRecord(nextRecordId)).length <= 0
							|| record[0] != type) {
						continue;
					}
					foundId = nextRecordId;
				}
				enumeration.destroy();
				// For example data {10, 20} with type 3 is stored as {3, 10, 20}.
				byte[] typed = new byte[data.length + 1];
				System.arraycopy(data, 0, typed, 1, data.length);
				typed[0] = type;
				if (foundId == -1) {
					store.addRecord(typed, 0, typed.length);
					break;
				} else {
					store.setRecord(foundId, typed, 0, typed.length);
					break;
				}
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Returns the payload of the first record with this type, or null when none matches or the
	 * store is missing.
	 */
	public static byte[] readTypedRecord(String name, byte type) {
		RecordStore store = null;
		byte[] found = null;
		try {
			RecordEnumeration enumeration;
			store = RecordStore.openRecordStore(name, false);
			enumeration = store.enumerateRecords(null, null, false);
			while (true) {
				if (enumeration.hasNextElement()) {
					byte[] record;
					if ((record = enumeration.nextRecord()).length <= 0
							|| record[0] != type) {
						continue;
					}
					found = record;
				}
				enumeration.destroy();
				if (found != null) {
					// strip the type byte
					byte[] payload = new byte[found.length - 1];
					System.arraycopy(found, 1, payload, 0, found.length - 1);
					found = payload;
				}
				return found;
			}
		} catch (Exception ex) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	public static Actor findNpcById(int id) {
		return (Actor) npcById.get(new Integer(id));
	}

	public static int[] getAdjustedBounds(Actor actor) {
		// The array from getBounds is changed in place; each side grows by 5, so {100, 50, 20, 30}
		// becomes {95, 45, 30, 40}.
		int[] bounds = actor.getBounds();
		bounds[0] -= 5;
		bounds[1] -= 5;
		bounds[2] += 10;
		bounds[3] += 10;
		return bounds;
	}

	public static boolean isSelectedIndex(int index) {
		if (talkedNpcId == index) {
			return true;
		}
		return false;
	}

	private static void checkTalkPrompt() {
		if (drawOrder == null) {
			return;
		}
		for (int index = 0; index < drawOrderLength; index += 4) {
			// drawOrder holds groups of four shorts; kind 2 carries a monster index at offset 1.
			switch (drawOrder[index]) {
			case 2: {
				short monsterIndex = drawOrder[index + 1];
				Actor talkNpc;
				Actor actor;
				int flag;
				// A prompt appears only when the padded hero box misses the player's current
				// bounds yet touches the equip bounds.
				if ((actor = findNpcById(
						(talkNpc = npcs[monsterIndex]).id)) != null
						&& actor.visible && actor.status != 0) {
					int[] bounds = getAdjustedBounds(actor);
					int[] current = player.getCoreBounds();
					int bx = bounds[0];
					int by = bounds[1];
					int bw = bounds[2];
					int bh = bounds[3];
					int[] equip;
					flag = !rectsOverlap(bx, by, bw, bh, current[0],
							current[1], current[2], current[3])
							&& rectsOverlap(bx, by, bw, bh,
									(equip = player.getReachBounds())[0],
									equip[1], equip[2], equip[3]) ? 1 : 0;
				} else {
					flag = 0;
				}
				if (flag != 0) {
					String defaultText = new StringBuffer().append("和")
							.append(talkNpc.name).append("对话?").toString();
					if (GameScreen.itemIds == null) {
						player.setState((byte) 0, false);
						Message message;
						(message = new Message(6, 2, 0)).values[0] = talkNpc.type;
						message.values[1] = talkNpc.id;
						int[] heroBounds = getAdjustedBounds(talkNpc);
						message.setBounds(heroBounds[0], heroBounds[1],
								heroBounds[2], heroBounds[3]);
						String text = defaultText;
						if (talkNpc.customText != null) {
							text = talkNpc.customText;
						}
						message.texts = wrapText(text, 122, GameScreen.font);
						switch (talkNpc.type) {
						case 2:
						case 3:
							message.labels = new String[1];
							// Needs a name at least two characters long, or substring throws.
							message.labels[0] = new StringBuffer().append(
									talkNpc.name.substring(0, 2)).append("技能学习")
									.toString();
							break;
						default:
							break;
						}
						enqueueMessage(message);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	private static void checkResourcePrompt() {
		if (drawOrder == null) {
			return;
		}
		for (int index = 0; index < drawOrderLength; index += 4) {
			switch (drawOrder[index]) {
			case 4: {
				short slot = drawOrder[index + 1];
				int[] bounds = getSlotBounds(slot);
				int[] current = player.getCoreBounds();
				int bx = bounds[0];
				int by = bounds[1];
				int bw = bounds[2];
				int bh = bounds[3];
				int[] equip;
				if ((!rectsOverlap(bx, by, bw, bh, current[0], current[1],
						current[2], current[3])
						&& rectsOverlap(bx, by, bw, bh,
								(equip = player.getReachBounds())[0],
								equip[1], equip[2], equip[3]) ? 1 : 0) != 0) {
					player.setState((byte) 0, false);
					Message message;
					(message = new Message(12, 4, 0)).values[0] = resourceNodes[slot][0];
					message.values[1] = resourceNodes[slot][5];
					message.values[2] = resourceNodes[slot][7];
					int level;
					rankSearch: {
						short skillValue;
						if ((skillValue = player.gatherSkills[resourceNodes[slot][4]]) != -1) {
							// Level is one more than the first rank whose threshold reaches the
							// player's value; 0 when the rank is -1 or none reaches it.
							for (int rank = 0; rank < Player.levelThresholds.length; rank++) {
								if (Player.levelThresholds[rank] >= skillValue) {
									level = rank + 1;
									break rankSearch;
								}
							}
						}
						level = 0;
					}
					int need;
					// Clamped to 0..4; for example level 3 against a requirement of 2 gives 2, and
					// 0 selects the "skill too low" text.
					if ((need = level - resourceNodes[slot][3] + 1) < 0) {
						need = 0;
					}
					if (need > 4) {
						need = 4;
					}
					message.values[3] = need;
					int[] slotBounds = getSlotBounds(slot);
					message.setBounds(slotBounds[0], slotBounds[1],
							slotBounds[2], slotBounds[3]);
					message.texts = wrapText(new StringBuffer().append(
							(message.values[3] == 0) ? "资源 " : "采集资源 ").append(
							PlayerData.skillNames[message.values[2] - 15])
							.append((message.values[3] == 0) ? "" : "？").append(
									(message.values[1] == 0) ? "" : "(需要玩游戏)").append(
									(message.values[3] == 0) ? "\n技能等级不够" : "")
							.toString(), 122, GameScreen.font);
					enqueueMessage(message);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Maps a resource node kind to a resourceSprites index; unknown kinds share index 0.
	 */
	private static int mapSlotType(int kind) {
		switch (kind) {
		case 5:
			return 0;
		case 3:
			return 1;
		case 4:
			return 2;
		case 7:
			return 3;
		default:
			return 0;
		}
	}

	private static int[] getSlotBounds(int slot) {
		int[] cost = resourceNodes[slot];
		int[] bounds = new int[4];
		int inset = 5;
		if (cost[4] == 7) {
			inset = 15;
		}
		// The frame alternates every 5 ticks: animTick 12 uses frame 0, animTick 17 uses frame 1.
		bounds[0] = cost[1]
				* tileWidth
				+ resourceSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][0];
		// Uses row + 1, the bottom edge of the tile, then lifts by the frame offset.
		bounds[1] = (1 + cost[2])
				* tileHeight
				- resourceSprites[mapSlotType(cost[4])]
						.getFrameOffset((int) (animTick / 5L % 2L))
				+ resourceSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][1];
		bounds[2] = resourceSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][2];
		bounds[3] = resourceSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][3];
		// Each side grows by inset: with inset 5 a 20-wide box becomes 30 wide, starting 5 to the
		// left.
		bounds[0] -= inset;
		bounds[1] -= inset;
		bounds[2] += inset << 1;
		bounds[3] += inset << 1;
		return bounds;
	}

	/**
	 * Each row is an Object[] with an Integer key at [0]; consecutive equal keys form one group.
	 */
	public static int countGroupRun(Object[] items, int start, int maxRun) {
		int runCount = 0;
		int lastKey = -1;
		int result = -1;
		for (int index = start; index < items.length; index++) {
			int key = ((Integer) ((Object[]) items[index])[0])
					.intValue();
			if (lastKey == -1) {
				runCount = 1;
				lastKey = key;
			} else if (lastKey != key) {
				runCount++;
				lastKey = key;
			}
			// Stops where group maxRun + 1 begins: keys 1,1,2,3,3 with start 0 and maxRun 2 give
			// 3.
			if (runCount == maxRun + 1) {
				result = index - start;
				break;
			}
		}
		// If that limit is never reached, or the extra group starts on the final row, every row
		// from start is counted.
		if (result == -1 || result + start + 1 == items.length) {
			result = items.length - start;
		}
		return result;
	}

    public static void requestLocate() {
        // 地图数据或玩家未加载完毕
        if (player == null || currentMapId < 0) return;

        String msg = "正在计算位置，请稍候......";

        // 玩家坐标超出地图范围
        if (
          player.getTileX() > mapWidth ||
            player.getTileY() > mapHeight ||
            player.posX < 0 ||
            player.posY < 0
        ) {
          // The low nibble of defaultMapIndex is packed under packageId. Example: packageId 3 and
          // defaultMapIndex 5 give 0x35 = 53. defaultMapIndex -1 contributes 15. The result is cut
          // to a short.
          queueRelocation(4000, (short) (packageId << 4 | defaultMapIndex & 0xf), defaultSpawnX, defaultSpawnY, msg);
          return;
        }
        else if (canMoveFrom(player.posX, player.posY)) {
            if (player.attachment != null) {
                queueRelocation(4000, currentMapId, player.getTileX(), player.getTileY(), msg);
                return;
            } else {
              showMessage("您没有卡死", (byte) 1);
              return;
            }
        }

        boolean isFound = false;
        int startTileX = player.getTileX(), startTileY = player.getTileY();
        int probeTileX = 0, probeTileY = 0;

        // 由近及远最多搜索 4 圈
        for (int i = 1; i < 5; i++) {
            outer: {
                for (probeTileX = startTileX - i; probeTileX <= startTileX + i; probeTileX++) {
                    for (probeTileY = startTileY - i; probeTileY <= startTileY + i; probeTileY++) {

                        // 只检查这一圈的四个角
                        if (Math.abs(probeTileX - startTileX) >= i && Math.abs(probeTileY - startTileY) >= i) {
                            if (canMoveFrom(probeTileX * BattleCanvas.tileWidth, probeTileY * BattleCanvas.tileHeight)) {
                                isFound = true;
                                // The labelled break exits before the loop increments, so probeTileX and
                                // probeTileY still hold the matching tile when isFound is true.
                                break outer;
                            }
                        }
                    }
                }
            }
            if (isFound) break;
        }

        // 找到时上报该格的坐标
        if (isFound) {
          queueRelocation(4000, currentMapId, probeTileX, probeTileY, msg);
          return;
        }
        queueRelocation(4000, (short) (packageId << 4 | defaultMapIndex & 0xf), defaultSpawnX, defaultSpawnY, msg);
    }

    private static boolean canMoveFrom(int posX, int posY) {
        boolean canMove = false;
        int x, y;
        // 依次检查 0 到 3 四个方向，任一方向的结果大于 1 即返回 true
        for (int i = 0; i <= 3; i++) {
            x = y = 0;
            switch (i) {
                case 0:
                    break;
                case 6:
                case 2:
                    x = -5;
                    break;
                case 1:
                    x = 0;
                    y = -5;
                    break;
                default:
                    break;
            }
            // Both the probe point and the reference point are raised by one tile height.
            // Direction 1 probes 5 px higher and direction 2 probes 5 px to the left. Directions 0
            // and 3 use no offset.
            if (instance.findFreeDistance(x + posX, y + posY - tileHeight, player.getSize(), tileHeight, i, 5, posX, posY - tileHeight) <= 1) continue;
            canMove = true;
            break;
        }
        return canMove;
    }

    protected final void pointerPressed(int x, int y) {
        // 捕获异常直接在结尾处打印出来
        try
        {
            // 左上角的开关按钮
            if (x > 0 && x < 24 && y > 0 && y < 24) {
                if (touchButtonsShown)
                    touchButtonsShown = false;
                else touchButtonsShown = true;
                repaint();
                return;
            }

            int barLeft, barY, playerScreenX, playerScreenY;

            // 如果屏幕上没有显示前景对话框
            if (dialog == null) {

                // 底部按钮栏上的按下不做处理，留给抬起时处理
                barLeft = screenWidth / 2 - 120;
                barY = screenHeight - 12;
                if (touchButtonsShown && y > barY - 12 && y < barY + 12) {
                    for (int i = 0; i < 10; i++) {
                        if (x > barLeft + i * 24 && x < barLeft + (i + 1) * 24) {
                            return;
                        }
                    }
                }

                if (battleIndex >= 0) {
                    // 记录按下的坐标
                    pointerState = 0;
                    pointerX = (short) x;
                    pointerY = (short) y;
                    return;
                }

                playerScreenX = player.posX - cameraX;
                playerScreenY = player.posY - cameraY;

                // 按点击位置相对人物的方向移动
                // 直接对比点击坐标和人物在屏幕上的坐标即可
                if (playerScreenX < x) { // 点击在人物右侧
                    // A tap counts as "right" when the vertical offset is smaller than the
                    // horizontal one. Example: player at (100,100) and a tap at (130,110) gives dx
                    // 30 and dy 10, so key -4 is sent. Taps exactly on a diagonal, or in the
                    // player's own column, send no key.
                    if (y < playerScreenY + x - playerScreenX && y > playerScreenY - x + playerScreenX) { // 右方
                        touchDir = 4;
                        keyPressed(-4);
                        return;
                    }
                    if (y > playerScreenY + x - playerScreenX) { // 下方
                        keyPressed(-2);
                        touchDir = 2;
                        return;
                    }
                    if (y < playerScreenY - x + playerScreenX) { // 上方
                        keyPressed(-1);
                        touchDir = 1;
                        return;
                    }
                }
                else if (playerScreenX > x) { // 点击在人物左侧
                    if (y < playerScreenY + playerScreenX - x && y > playerScreenY - playerScreenX + x) { // 左方
                        keyPressed(-3);
                        touchDir = 3;
                        return;
                    }
                    if (y > playerScreenY + playerScreenX - x) { // 下方
                        keyPressed(-2);
                        touchDir = 2;
                        return;
                    }
                    if (y < playerScreenY - playerScreenX + x) { // 上方
                        keyPressed(-1);
                        touchDir = 1;
                    }
                }
            } else {
                // 前景对话框非空，记录按下的位置
                dialog.touchState = 0;
                dialog.touchX = (short) x;
                dialog.touchY = (short) y;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    protected final void pointerReleased(int x, int y) {
        // 左上角的开关按钮在按下时已处理
        if (x > 0 && x < 24 && y > 0 && y < 24) return;

        int baseX, rowY, i;
        Throwable failure;
        try
        {
            // 显示了底部新菜单
            if (bottomMenuOpen) {
                if (y > screenHeight - 48 && y < screenHeight - 24) {

                    baseX = 2 * (screenWidth / 8);

                    // 菜单按钮的尺寸是 24 x 24
                    if (x > baseX - 12 && x < baseX + 12) {
                        keyPressed(KEY_NUM7);
                        keyReleased(KEY_NUM7);
                    }
                    if (x > screenWidth - baseX - 12 && x < screenWidth - baseX + 12) {
                        keyPressed(KEY_NUM9);
                        keyReleased(KEY_NUM9);
                    }
                    // 关闭底部新菜单
                    bottomMenuOpen = false;
                }
                // While the new menu is open every release is consumed. The menu closes only when
                // the release lands in its row, even if it hits neither button.
                return;
            }

            // 如果显示了前景对话框
            if (dialog != null) {
                if ((dialog.screenType == 1 && dialog.menuState == 11) || dialog.menuState == 110
                        || dialog.menuState == 0
                        || dialog.screenType == 3
                        || dialog.screenType == 8
                        || dialog.screenType == 7
                        || dialog.screenType == 6 || dialog.screenType == 4 || dialog.screenType == 11) {

                    // screenWidth / 8 是菜单按钮的间距
                    baseX = screenWidth / 8;
                    rowY = screenHeight - 12;
                    if (dialog.screenType == 3
                        || (dialog.screenType == 1 && (dialog.menuState == 11))
                        || dialog.screenType == 7
                    ) {
                        // 记录抬起的位置
                        dialog.touchState = 1;
                        dialog.touchX = (short) x;
                        dialog.touchY = (short) y;
                        pointerX = (short) x;
                        pointerY = (short) y;
                        pointerState = 1;
                    }

                    // 底部菜单按钮区域
                    if (y > rowY - 12 && y < rowY + 12) {
                        // 一共 7 个按钮
                        for (i = 1; i < 8; i++) {
                            // 检测在第 i 个菜单按钮上
                            if (x > baseX * i - 12 && x < baseX * i + 12) {
                                // The bottom buttons act only while the top-left toggle is on.
                                // Otherwise the release is dropped.
                                if (!touchButtonsShown) return;
                                // 模拟对应的按键
                                switch (i) {
                                    case 6:
                                        keyPressed(-4);
                                        keyReleased(-4);
                                        return;
                                    case 5:
                                        keyPressed(-3);
                                        keyReleased(-3);
                                        return;
                                    case 4:
                                        keyPressed(-5);
                                        keyReleased(-5);
                                        return;
                                    case 3:
                                        keyPressed(-2);
                                        keyReleased(-2);
                                        return;
                                    case 2:
                                        keyPressed(-1);
                                        keyReleased(-1);
                                        return;
                                    case 1:
                                        keyPressed(-6);
                                        keyReleased(-6);
                                        return;
                                    case 7:
                                        keyPressed(-7);
                                        keyReleased(-7);
                                        return;
                                }
                            }
                        }
                    }
                    return;
                }

                else if (dialog.menuState == 23) {
                    // In this state any release anywhere acts as key -7.
                    keyPressed(-7);
                    keyReleased(-7);
                    return;
                }

                if ((dialog.screenType == 1 && dialog.menuState == 2)
                        || dialog.menuState == 12
                        || dialog.menuState == 4
                        || dialog.menuState == 8
                        || dialog.menuState == 18 || dialog.menuState == 111
                        || dialog.menuState == 7 || dialog.menuState == 9 || dialog.menuState == 10
                        || dialog.menuState == 20
                        || dialog.menuState == 19 || dialog.menuState == 15 || dialog.menuState == 22 || dialog.menuState == 21
                        || dialog.menuState == 21 || dialog.menuState == 17
                        || dialog.menuState == 24 || dialog.menuState == 25) {
                    baseX = screenWidth / 8;
                    rowY = screenHeight - 12;

                    // Only the first and seventh button positions respond here, and they respond
                    // whether or not the toggle is on.
                    if (y > rowY - 12 && y < rowY + 12) {
                        // 左侧按钮
                        if (x > baseX - 12 && x < baseX + 12) {
                            keyPressed(-6);
                            keyReleased(-6);
                        }
                        // 右侧按钮
                        if (x > baseX * 7 - 12 && x < baseX * 7 + 12) {
                            keyPressed(-7);
                            keyReleased(-7);
                            return;
                        }
                    }
                    return;
                }

                dialog.touchState = 1;
                dialog.touchX = (short) x;
                dialog.touchY = (short) y;
                pointerX = (short) x;
                pointerY = (short) y;
                pointerState = 1;
                return;
            }

            if (battleIndex >= 0) {
                if (touchButtonsShown) {
                    // 右侧的两个按钮
                    if (x > screenWidth - 32 && x < screenWidth - 8 && y > 8 && y < 32) {
                        keyPressed(KEY_NUM0);
                        keyReleased(KEY_NUM0);
                        // The touch state is reset to zeros so a tap on these two buttons is not
                        // also recorded as a release.
                        pointerState = 0;
                        pointerX = 0;
                        pointerY = 0;
                        return;
                    }
                    if (x > screenWidth - 32 && x < screenWidth - 8 && y > 38 && y < 62) {
                        keyPressed(KEY_STAR);
                        keyReleased(KEY_STAR);
                        pointerState = 0;
                        pointerX = 0;
                        pointerY = 0;
                        return;
                    }
                    // 底部的 7 个按钮
                    baseX = screenWidth / 8;
                    // In battle the button row sits 30 px higher than the dialog row.
                    rowY = screenHeight - 42;
                    if (y > rowY - 12 && y < rowY + 12) {
                        for (i = 1; i < 8; i++) {
                            if (x > baseX * i - 12 && x < baseX * i + 12) {
                                switch (i) {
                                    case 1:
                                        keyPressed(-6);
                                        keyReleased(-6);
                                        // Here break only leaves the switch, unlike the returns
                                        // elsewhere. The release below is still recorded as
                                        // pointerState 1 at this point after the key is sent.
                                        break;
                                    case 2:
                                        keyPressed(-1);
                                        keyReleased(-1);
                                        break;
                                    case 3:
                                        keyPressed(-2);
                                        keyReleased(-2);
                                        break;
                                    case 4:
                                        keyPressed(-5);
                                        keyReleased(-5);
                                        break;
                                    case 5:
                                        keyPressed(-3);
                                        keyReleased(-3);
                                        break;
                                    case 6:
                                        keyPressed(-4);
                                        keyReleased(-4);
                                        break;
                                    case 7:
                                        keyPressed(-7);
                                        keyReleased(-7);
                                        break;
                                }
                            }
                        }
                    }
                }
                pointerState = 1;
                pointerX = (short) x;
                pointerY = (short) y;
                return;
            }

            // This releases the movement key that the last tap or drag pressed. touchDir is not
            // cleared here, so later releases outside battle and dialogs send the same release
            // again.
            switch (touchDir) {
                // 终止移动
                case 1:
                    keyReleased(-1);
                    break;
                case 2:
                    keyReleased(-2);
                    break;
                case 3:
                    keyReleased(-3);
                    break;
                case 4:
                    keyReleased(-4);
                    break;
            }

            // 右下角的按钮
            if (inTeam && !isTeamLeader && x > screenWidth - 48 && x < screenWidth && y > screenHeight - 48 && y < screenHeight - 24) {
              keyPressed(-6);
              keyReleased(-6);
              return;
            }

            baseX = screenWidth / 2 - 120;
            rowY = screenHeight - 12;
            // 底部按钮栏，共 10 个按钮
            if (y > rowY - 12 && y < rowY + 12) {
                for (i = 0; i < 10; i++) {
                    if (!(x > baseX + i * 24 && x < baseX + (i + 1) * 24))
                        continue;
                    // While the toggle is off, a release on a bar button returns without sending a
                    // key or recording the release.
                    if (!touchButtonsShown) return;
                    switch (i) {
                        case 0:
                            keyPressed(-6);
                            keyReleased(-6);
                            return;
                        case 1:
                            // Codes 48 to 57, 35 and 42 are the MIDP Canvas codes for the keypad
                            // digits, # and *.
                            keyPressed(KEY_NUM1);
                            keyReleased(KEY_NUM1);
                            return;
                        case 2:
                            keyPressed(KEY_NUM3);
                            keyReleased(KEY_NUM3);
                            return;
                        case 3:
                            keyPressed(KEY_NUM7);
                            keyReleased(KEY_NUM7);
                            return;
                        case 4:
                            keyPressed(KEY_NUM9);
                            keyReleased(KEY_NUM9);
                            return;
                        case 5:
                            keyPressed(-5);
                            keyReleased(-5);
                            return;
                        case 6:
                            keyPressed(KEY_NUM0);
                            keyReleased(KEY_NUM0);
                            return;
                        case 7:
                            keyPressed(KEY_POUND);
                            keyReleased(KEY_POUND);
                            return;
                        case 8:
                            keyPressed(KEY_STAR);
                            keyReleased(KEY_STAR);
                            return;
                        case 9:
                            keyPressed(-7);
                            keyReleased(-7);
                            return;
                    }
                }
                return;
            }
            // A release away from every button is stored as the end of a touch.
            pointerState = 1;
            pointerX = (short) x;
            pointerY = (short) y;
            return;
        } catch (Throwable e) {
            failure = e;
        }

        // Every path inside the try returns, so this line runs only after an exception has been
        // caught.
        failure.printStackTrace();
    }

    protected final void pointerDragged(int x, int y) {
        int playerScreenX, playerScreenY;
        try {
            // 如果显示了前景对话框
            if (dialog != null) return;

            // Neither a dialog nor a non-negative battleIndex allows drag steering.
            if (battleIndex >= 0) return;

            // 按拖动位置相对人物的方向切换移动按键
            playerScreenX = player.posX - cameraX;
            playerScreenY = player.posY - cameraY;

            if (playerScreenX < x) {
                if (y < playerScreenY + x - playerScreenX && y > playerScreenY - x + playerScreenX) {
                    // The key is changed only when the region changes, so repeated drag events
                    // within one region send nothing.
                    if (touchDir == 4) return;
                    // The old direction is released before the new one is pressed, using the
                    // negation of touchDir. Example: moving from right (4) to down releases -4,
                    // then presses -2. If no tap has set touchDir yet, key code 0 is released.
                    BattleCanvas.this.keyReleased(0 - touchDir);
                    touchDir = 4;
                    BattleCanvas.this.keyPressed(-4);
                    return;
                }
                if (y > playerScreenY + x - playerScreenX) {
                    if (touchDir == 2) return;
                    BattleCanvas.this.keyReleased(0 - touchDir);
                    BattleCanvas.this.keyPressed(-2);
                    touchDir = 2;
                    return;
                }
                if (y < playerScreenY - x + playerScreenX) {
                    if (touchDir == 1) return;
                    BattleCanvas.this.keyReleased(0 - touchDir);
                    BattleCanvas.this.keyPressed(-1);
                    touchDir = 1;
                    return;
                }
            } else if (playerScreenX > x) {
                if (y < playerScreenY + playerScreenX - x && y > playerScreenY - playerScreenX + x) {
                    if (touchDir == 3) return;
                    BattleCanvas.this.keyReleased(0 - touchDir);
                    BattleCanvas.this.keyPressed(-3);
                    touchDir = 3;
                    return;
                }
                if (y > playerScreenY + playerScreenX - x) {
                    if (touchDir == 2) return;
                    BattleCanvas.this.keyReleased(0 - touchDir);
                    BattleCanvas.this.keyPressed(-2);
                    touchDir = 2;
                    return;
                }
                if (y < playerScreenY - playerScreenX + x) {
                    if (touchDir == 1) return;
                    BattleCanvas.this.keyReleased(0 - touchDir);
                    BattleCanvas.this.keyPressed(-1);
                    touchDir = 1;
                    return;
                }
            }
            return;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
