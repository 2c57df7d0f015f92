package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import pip.net.PacketWriter;

public final class BattleCanvas extends GameCanvas implements Runnable {
  private long lastFrameTime;
  public static boolean running = false;
  public static BattleCanvas instance;
  public static Display display;
  public static GameScreen dialog;
  private static boolean paused;
  public static long frameTime;
  private static short battleStep;
  public static long animTick;
  public static BattleQueue battleQueue;
  public static Player player;
  public static Vector actionQueue = new Vector();
  public static int selectedIndex = -1;
  public static String inputText = "";
  public static boolean inputDone = false;
  private static byte defaultDir;
  private static short mapWidth;
  private static short mapHeight;
  public static short tileWidth;
  public static short tileHeight;
  public static short cameraX;
  public static short cameraY;
  public static short screenWidth;
  public static short screenHeight;
  private static short lastKey2;
  private static short lastTouchY;
  public static Hashtable nameCache = new Hashtable();
  public static Hashtable imageCache = new Hashtable();
  private static int pendingNpcId;
  private static boolean dirty3;
  public static boolean dirty;
  private static byte[][] frameData;
  private static byte[][] levelData;
  private static byte fadeLevel;
  public static short screenState = 0;
  public static short chatMode = 0;
  private static boolean petTipShown = false;
  private static boolean npcTipShown = false;
  public static boolean battleOver = false;
  private static boolean autoPlay = false;
  public static boolean attackPending = false;
  public static boolean bottomMenuOpen = false;
  public static short fontSize = 0;
  public static short languageIndex = 0;
  private long lastAutoSave;
  public static byte colorIndex;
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
  private static byte maxEntries = 20;
  private static Image background;
  private static int barWidth = 30;
  private static int barHeight = 30;
  private static int[] blinkColors = {0, 16777215};
  private static int[] colorPairB = {255, 16752640};
  private static int[] colorPairC = {255, 16776960};
  private static int[] colorPairD = {16711680, 65280};
  private static int defaultColor = 16776960;
  private static int lastTick = Integer.MIN_VALUE;
  private static int blinkIndex = 0;
  private static int blinkPeriod = 4;
  private static int blinkCounter = 0;
  private static short[][] tileData;
  private static int rand;
  private static int scrollCol;
  private static int frameCount;
  private static int timeout = 1000;
  private static int mapOffsetX;
  private static int mapOffsetY;
  private static byte[] dirLookup;
  public static short activeTaskId = -1;
  private static String coordPrefix = "";
  public static short focusIndex = -1;
  private static byte noIndex = -1;
  public static byte msgFlag = -1;
  public static byte mapVersion = -1;
  public static byte msgArg2 = -1;
  private static byte flagA = 0;
  private static byte flagB = 0;
  private static short[][] npcSpawns = null;
  private static Actor[] monsters = null;
  public static Actor[] entities = null;
  public static Hashtable expGained = new Hashtable();
  private static Hashtable heroById = new Hashtable();
  private static String[] areaNames = {" [\u81ea\u7531\u5730\u533a]", " [\u5b89\u5168\u5730\u533a]",
      " [\u4e89\u593a\u5730\u533a]"};
  private static short[][] collisionMap = null;
  private static String[] labelTable = null;
  private static int selectedIndex2 = -1;
  private static int counter = 0;
  public static boolean dirty2 = false;
  public static boolean chatInputPending = false;
  public static String chatMessage = null;
  private static String[] menuLabels = {"\u53d1\u8d77\u804a\u5929", "\u5468\u56f4\u73a9\u5bb6", "",
      "\u7269\u54c1\u80cc\u5305", "", "", "", "\u5730\u56fe\u5f00\u5173", "", "\u6539\u53d8\u79f0\u53f7",
      "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55"};
  private static String[] menuLabels2 = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "",
      "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", ""};
  private static int[][] costs = null;
  private static int[] levelColors = {16711680, 16740864, 16776960, 65280, 8421504};
  private static short[] drawOrder = null;
  private static int bufferSize = 0;
  private static byte[] keyMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
  /**
   * Strictly increasing thresholds, each about 2.25 times the previous (3548 to 7983).
   */
  private static int[] expTable = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585,
      460316, 1035711, 2330349};
  private static boolean canvasDirty = true;
  private static boolean firstDraw = true;
  private static Image cachedImage;
  private static Graphics bufferGraphics;
  private static int cachedMinX;
  private static int cachedMinY;
  private static int bufferCols;
  private static int bufferRows;
  private static int bufferWidth;
  private static int bufferHeight;
  private static int btnW;
  private static int btnH;
  public static short dragging;
  public static short hp;
  public static short mpValue;
  private static Hashtable iconCache = new Hashtable();
  private static Hashtable mapCache = new Hashtable();
  private static Hashtable decodedEntries = new Hashtable();
  private static Sprite[] frames = null;
  public static Sprite[] avatars = new Sprite[5];
  public static byte[] buffer = new byte[64];
  private static boolean loaded = false;
  public static Object[] slots = new Object[5];
  public static Sprite[] charSprites = new Sprite[5];
  public static Sprite[] backupImages = new Sprite[5];
  public static Sprite[] daWeaponSprites = new Sprite[5];
  public static Image avatarImage;
  public static Sprite charsSprite;
  public static Sprite bodySprite;
  public static Sprite delimiter;
  public static Hashtable entryById = new Hashtable();
  public static Vector entities2 = new Vector();
  public static Hashtable listeners = new Hashtable();
  public static Hashtable cache = new Hashtable();
  public static boolean ready = false;
  public static Sprite doorSprite = null;
  public static Sprite petSprite = null;
  private static Sprite[] effectSprites;
  public static Sprite dieSprite = null;
  public static Sprite pet = null;
  public static Image overlayImage = null;
  public static Image ptImage = null;
  public static int ptWidth = 0;
  public static Image[] frameImages = null;
  private static byte[] iconActive = new byte[3];
  public static short[] iconWidths = new short[3];
  private static long[] iconExpiry = new long[3];
  private static long[] endTimes = new long[3];
  /**
   * levelsA, levelsB and enabledTiles are parallel arrays of eight and must keep the same length.
   */
  public static byte[] levelsA = {1, 1, 1, 2, 2, 2, 2, 2};
  public static byte[] levelsB = {3, 7, 8, 5, 15, 13, 4, 9};
  public static boolean[] enabledTiles = {true, true, true, true, true, true, false, true};
  public static Vector activeList = new Vector();
  public static Vector pendingList = new Vector();
  private static String[] labels = null;
  private static boolean flag = false;
  private static int viewRow;
  private static int viewCol;
  private static int viewPage;
  public static int chatChoiceIndex;
  public static Vector messageList = new Vector(5);
  public static final String[] channelNames = {"[\u4e16\u754c]", "[\u5730\u533a]", "[\u516c\u4f1a]", "[\u56e2\u961f]",
      "[\u5c0f\u961f]", "[\u5708]", "[\u7cfb\u7edf]", "[\u79c1\u804a]"};
  private static long keysDown;
  private static long endClock;
  public static boolean inGame;
  private static RandomSource clock;
  private static Animation[] animations;
  private static byte cacheCount;
  public static boolean cacheDirty;
  public static Hashtable keyValueMap;
  public static boolean autoBattle;
  public static boolean autoBattleLocked;
  public static byte autoBattleLevel;
  public static int autoTarget;
  public static int lastTarget;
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
  private static int lastValue;
  private int stepCount = 0;
  private static Actor defaultEntry;
  public Hero[] heroSlots = null;
  public Player[] players = null;
  public Pet[] effects = new Pet[3];
  public Pet[] controllers = new Pet[3];
  private static Sprite battleIconSprite;
  private static short centerX;
  private static short centerY;
  private static short pixelB;
  private static short pixelC;
  private static short pixelD;
  private static short pixelE;
  public static short canvasWidth;
  private static short pixelF;
  private static byte[] blinkFrames;
  private static byte[] iconFrames;
  public static int ringIndex;
  private static String[] commandLabels;
  private static byte[] commandIds;
  private static byte[][] commandGroups;
  public static byte offsetX2;
  public static byte offsetY2;
  public static int battleIndex;
  public static int pendingSkillId;
  public static boolean hardMode;
  private static int[] intA;
  private static int[] intB;
  private static int[] intC;
  private static int[] intD;
  private static boolean[] boolArray;
  private static int[] intE;
  private static String[] stringArray;
  private static int[] intF;
  private static int[] intG;
  private static int[] intH;
  private static boolean[] boolArrayB;
  private static String[] stringArrayB;
  private static boolean battleStarted;
  private static byte battleState;
  private static byte byteB;
  public static short cursorIndex;
  private static byte byteC;
  private static byte byteD;
  private static byte byteE;
  private static byte byteF;
  private static byte byteG;
  private static byte byteH;
  private static int countA;
  private static int countB;
  private static byte byteI;
  private static byte byteJ;
  private static byte byteK;
  public static short scrollOffset;
  private static PacketWriter fontHolder;
  private static boolean flagD;
  public static boolean allowAutoMove;
  public static boolean flagF;
  private static byte byteN;
  private static boolean doubleAction;
  private static byte activeTab;
  private static byte byteL;
  private static int activePetIndex;
  private static int battleSide;
  private static Cell actingPet;
  private static int cursorCol;
  private static int actingPetId;
  private static String[] itemLabels;
  private static short[] levelCaps;
  private static String statusText;
  private static Object[] dataObjects;
  public static String hudText;
  private static boolean flagH;
  private static int indexE;
  private static int indexF;
  private Vector pendingVector = new Vector();
  private static Hashtable hiddenTable;

  static {
    String[] priorityLabels = {"\u5173\u95ed", "\u666e\u901a", "\u4f18\u5148"};
    inGame = false;
    // Seeded from the current time, so the sequence differs between runs.
    clock = new RandomSource(System.currentTimeMillis());
    animations = new Animation[8];
    cacheCount = -1;
    cacheDirty = false;
    keyValueMap = new Hashtable();
    autoBattle = false;
    autoBattleLocked = false;
    autoBattleLevel = 2;
    autoTarget = -1;
    lastTarget = -1;
    entryVector = new Vector();
    lastValue = -999;
    defaultEntry = new Actor((byte) 1);
    centerX = -1;
    pixelB = 26;
    pixelC = 36;
    pixelD = 8;
    pixelE = 12;
    pixelF = 28;
    blinkFrames = new byte[]{5, 6};
    iconFrames = new byte[]{8, 9};
    commandLabels = null;
    commandIds = null;
    commandGroups = null;
    offsetX2 = -1;
    offsetY2 = -1;
    battleIndex = -1;
    pendingSkillId = 0;
    hardMode = false;
    battleStarted = false;
    cursorIndex = 0;
    byteC = 0;
    byteD = 0;
    byteE = 0;
    byteF = 0;
    byteG = 0;
    byteH = 0;
    byteK = 0;
    scrollOffset = 0;
    byteN = 0;
    doubleAction = false;
    activeTab = 0;
    byteL = 0;
    battleSide = 0;
    indexE = 0;
    hiddenTable = new Hashtable();
  }

  public static void applyConfig() {
    screenState = (short) settings[1];
    // Out-of-range chat modes fall back to 0, so chatMode stays within 0..2.
    if ((0 > settings[2]) || (2 < settings[2])) {
      chatMode = (short) 0;
    } else {
      chatMode = (short) settings[2];
    }
    petTipShown = 1 == settings[3];
    // The chained assignment sets both npcTipShown and battleOver from settings[4].
    npcTipShown = battleOver = 1 == settings[4];
    autoPlay = 1 == settings[5];
    fontSize = (short) settings[6];
    languageIndex = (short) settings[7];
    // Zero is treated as unset and maps to render mode 1.
    if (0 == settings[8]) {
      renderMode = (byte) 1;
    } else {
      renderMode = (byte) settings[8];
    }

    if (0 == settings[9]) {
      maxEntries = (byte) 20;
      return;
    }
    // Any settings[9] value other than 0 to 4 leaves maxEntries unchanged from its previous value.
    switch (settings[9]) {
      case 1:
        maxEntries = (byte) 5;
        return;
      case 2:
        maxEntries = (byte) 10;
        return;
      case 3:
        maxEntries = (byte) 15;
        return;
      case 4:
        maxEntries = (byte) 20;
        return;
    }
  }

  /**
   * While useColor is set or nothing is loaded, a positive buffer entry is a 1-based frame number;
   * zero or negative falls back to the parity of index. index must be 0..63 in that branch because
   * buffer holds 64 bytes.
   */
  public static int getFrameIndex(int index, boolean useColor) {
    if ((useColor) || (!loaded)) {
      if (buffer[index] > 0) {
        return buffer[index] - 1;
      }
      return index & 0x1;
    } else {
      return index & 0x1;
    }
  }

  /**
   * Decodes lazily from slots[type], which holds {image bytes, frame info bytes}. If decoding
   * throws, charSprites[type] stays null and the next call tries again. type must be 0..4.
   */
  public static Sprite getSprite(int type) {
    if ((charSprites[type] == null) && (slots[type] != null)) {
      Sprite sprite = null;
      Object[] parts = (Object[]) slots[type];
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
    for (int j = 0; j < entryVector.size(); j++) {
      if ((actor = (Actor) entryVector.elementAt(j)).id == id) {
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
    entryVector.addElement(entry);
  }

  /**
   * Target and path are copied only when entry2 belongs to the active task; otherwise the entry
   * with entry2's id is removed.
   */
  public static void copyEntry(Actor entry1, Actor entry2) {
    if (entry2.taskId == activeTaskId) {
      entry1.state = 0;
      entry1.active = false;
      entry1.targetX = entry2.targetX;
      entry1.targetY = entry2.targetY;
      entry1.pathX = entry2.pathX;
      entry1.pathY = entry2.pathY;
      entry1.taskId = entry2.taskId;
      entry1.route = null;
    } else {
      removeById(entry2.id);
    }
  }

  /**
   * Entry 0 always stays at the head; only slots 1 and 2 are compared.
   */
  public static void sortEntries() {
    if (entryVector.size() < 3) {
      return;
    }
    Actor actorA = (Actor) entryVector.elementAt(0);
    Actor actorB = (Actor) entryVector.elementAt(1);
    Actor actorC = (Actor) entryVector.elementAt(2);
    // Keep active entries ahead of inactive ones
    if ((!actorB.active) && (actorC.active)) {
      entryVector.removeAllElements();
      entryVector.addElement(actorA);
      entryVector.addElement(actorC);
      entryVector.addElement(actorB);
    }
  }

  /**
   * pathX and pathY of -1 together with a null route make the path start over toward the new
   * target. The local player's avatar is not moved here.
   */
  public static void setEntryTarget(Actor entry, short taskId, int idx2, int targetCol) {
    entry.taskId = taskId;
    entry.targetX = idx2;
    entry.targetY = targetCol;
    entry.pathX = -1;
    entry.pathY = -1;
    entry.route = null;
    if ((entry.avatar != null) && (entry.id != player.id)) {
      entry.avatar.x = (short) idx2;
      entry.avatar.y = (short) targetCol;
    }
  }

  /**
   * The player's own entry is left out, and a snapshot from entryById is preferred over the
   * vector's copy of the same id.
   */
  private static void rebuildEntries() {
    Vector kept = new Vector();
    for (int j = 0; j < entryVector.size(); j++) {
      Actor actor1 = (Actor) entryVector.elementAt(j);
      int id = actor1.id;
      Actor actor2 = getEntryById(id);
      if (actor1.id != player.id) {
        if (actor2 != null) {
          kept.addElement(actor2);
        } else {
          kept.addElement(actor1);
        }
      }
    }
    // The snapshots are collected before these two tables are cleared, because getEntryById reads
    // entryById; clearing first would make every lookup miss and keep only the stale vector
    // copies.
    entryById.clear();
    entities2.removeAllElements();

    for (int j = 0; j < kept.size(); j++) {
      Actor actor2 = (Actor) kept.elementAt(j);
      addSnapshot(actor2, true);
    }
  }

  /**
   * Inactive entries keep their old task and target.
   */
  public static void updateActiveEntries(short taskId, int idx2, int targetCol) {
    for (int j = 0; j < entryVector.size(); j++) {
      Actor entry = (Actor) entryVector.elementAt(j);
      if (entry.active) {
        setEntryTarget(entry, taskId, idx2, targetCol);
      }
    }
  }

  // Each active follower walks after the entry in front of it
  private static void updateFollowers() {
    Actor actor1 = (Actor) entryVector.elementAt(0);
    // When locked, the head entry always aims at the player's position and skips the task check
    // below.
    if (autoBattleLocked) {
      actor1.targetX = player.x;
      actor1.targetY = player.y;
    } else {
      if (actor1.taskId != activeTaskId) {
        return;
      }
    }
    for (int i = 1; i < entryVector.size(); i++) {
      Actor actor2 = (Actor) entryVector.elementAt(i);
      if (actor2.active) {
        actor2.route = null;
        // A taskId of -1 means the leader has no task to share, so the follower is left as it is.
        if ((actor2.taskId == actor1.taskId) && (actor1.taskId != -1)) {
          int[] action = (int[]) null;
          byte headSize = 0;

          if (actor1.id == player.id) {
            action = player.trailPosition();
            headSize = player.direction;
          } else {
            action = actor1.trailPosition();
            headSize = actor1.direction;
          }

          if (actor2.id == player.id) {
            int idx2 = 0;
            int targetCol = 0;
            // Too far behind: jump straight to the leader's trail point
            if ((idx2 = player.x - action[0]) * idx2 + (targetCol = player.y - action[1]) * targetCol > screenWidth / 2 * (
              screenWidth / 2)) {
              player.x = (short) action[0];
              player.y = (short) action[1];
              player.direction = headSize;
              if (player.animation != Player.walkFrames[headSize]) {
                player.animation = Player.walkFrames[headSize];
              }
              player.target = null;
              // Dropping cachedImage stops the old cached image from being reused after the
              // position jumps.
              cachedImage = (Image) null;
              clampView();
            } else if (player.moveToward(action[0], action[1])) {
              if (player.animation != Player.walkFrames[player.direction]) {
                player.animation = Player.walkFrames[player.direction];
              }
            } else if (player.animation != Player.standFrames[player.direction]) {
              player.animation = Player.standFrames[player.direction];
            }

          } else if (actor2.moveToward((int) action[0], (int) action[1])) {
            if (actor2.animation != Player.walkFrames) {
              actor2.setAnimation(Player.walkFrames);
            }
          } else if (actor2.animation != Player.standFrames) {
            actor2.setAnimation(Player.standFrames);
          }
          actor1 = actor2;
        } else if (actor1.taskId != -1) {
          setEntryTarget(actor2, actor1.taskId, actor1.targetX, actor1.targetY);
        }
      }
    }
  }

  public static Actor getEntryById(int id) {
    return (Actor) entryById.get(new Integer(id));
  }

  public BattleCanvas() {
    // Passing false keeps key events delivered to the usual key callbacks.
    super(false);
    ((Canvas) this).setFullScreenMode(true);
    instance = this;
    screenWidth = (short) ((Displayable) this).getWidth();
    screenHeight = (short) ((Displayable) this).getHeight();
    lastKey2 = (short) -1;
    lastTouchY = (short) -1;
    // One failed load skips every image after it, leaving those fields null.
    try {
      btnMap = Image.createImage("/point/rightkey.png");

      btnChat = Image.createImage("/point/leftkey.png");

      btnTeam = Image.createImage("/point/chat.png");

      bagImage = Image.createImage("/point/bag.png");

      btnSkills = Image.createImage("/point/ok.png");

      btnMenu = Image.createImage("/point/players.png");

      btnBag = Image.createImage("/point/smap.png");

      btnQuest = Image.createImage("/point/up.png");

      btnFriends = Image.createImage("/point/down.png");

      btnGuild = Image.createImage("/point/left.png");

      btnShop = Image.createImage("/point/right.png");

      btnMail = Image.createImage("/point/name.png");

      btnSettings = Image.createImage("/point/recall.png");

      btnHelp = Image.createImage("/point/msg.png");

      background2 = Image.createImage("/point/show.png");

      btnLeftExtra = Image.createImage("/point/seven.png");

      btnRightExtra = Image.createImage("/point/nine.png");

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
      avatars[0] = loadSprite("defaultNpc.p");
      avatars[1] = loadSprite("defaultArmy.p");
      avatars[3] = loadSprite("defaultMonster.p");
      avatars[4] = loadSprite("defaultItemNpc.p");
      charSprites[0] = loadSprite("_male");
      charSprites[1] = loadSprite("_female");
      dieSprite = loadSprite("door.p");
      pet = loadSprite("pet.p");
      charsSprite = loadSprite("chars");
      bodySprite = loadSprite("body");
      // Failure here skips only the remaining icons, overlayImage and ptImage; the rest of loading
      // still runs.
      try {
        (frameImages = new Image[3])[0] = Image.createImage("/mail.png");
        frameImages[1] = Image.createImage("/message.png");
        frameImages[2] = Image.createImage("/bag.png");
        iconWidths[0] = (short) frameImages[0].getWidth();
        iconWidths[1] = (short) frameImages[1].getWidth();
        iconWidths[2] = (short) frameImages[2].getWidth();

        overlayImage = Image.createImage("/seal.png");
        ptImage = Image.createImage("/pt.png");
        ptWidth = ptImage.getWidth();
      } catch (Exception e) {}
      loadResources2();
      petSprite = loadSprite("effect.p");
      doorSprite = loadSprite("die.p");
      backupImages[0] = loadSprite("da_male");
      backupImages[1] = loadSprite("da_female");
      daWeaponSprites[0] = loadSprite("da_male_weapon");
      daWeaponSprites[1] = loadSprite("da_female_weapon");
      byte[] data = readTypedRecord("taskui_data", (byte) 0);
      // The store is deleted before it is saved again so that it holds only the newly serialized
      // map.
      try {
        RecordStore.deleteRecordStore("taskui_data");
      } catch (Exception e) {}
      keyValueMap.clear();
      data = serializeMap();
      saveTypedRecord("taskui_data", data, (byte) 0);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      // Layout: a short count, then count pairs of short key and short value. A truncated stream
      // stops the loop and keeps the pairs read so far.
      try {
        int count = input.readShort();
        for (int n = 0; n < count; n++) {
          Integer key = new Integer(input.readShort());
          Integer value = new Integer(input.readShort());
          keyValueMap.put(key, value);
        }
      } catch (Exception e) {}
      finally {
        try {
          input.close();
        } catch (Exception e) {}
      }

      createPlayer(100, 100);
      data = readRecord("cache");
      deserializeCache(data);
    } catch (Exception e) {}

  }

  /**
   * Returns 0 for an empty map or when no value is positive. The short cast is lossless because
   * every value was read as a short.
   */
  private static short maxValue() {
    short max = 0;
    Enumeration values = keyValueMap.elements();
    Integer value = null;
    while (values.hasMoreElements()) {
      value = (Integer) values.nextElement();
      if (value.intValue() > max) {
        max = (short) value.intValue();
      }
    }
    return max;
  }
}
