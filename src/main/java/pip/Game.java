package pip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {

   /**
    * Writes a short entry count, then each key and value as a short, so values are cut to their
    * low 16 bits. Two entries give 2 + 2 * 4 = 10 bytes. Any failure returns null instead of a
    * partial array.
    */
   public static byte[] serializeHistory() {
      short size = (short) (keyValueMap.size());
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      try {
         outputStream.writeShort(size);

         // Hashtable enumeration order is unspecified, so readers must not rely on the order of
         // the pairs.
         Enumeration keys = keyValueMap.keys();
         while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer value = (Integer) keyValueMap.get(key);

            short k = (short) key.intValue();
            short v = (short) value.intValue();

            outputStream.writeShort(k);
            outputStream.writeShort(v);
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
      player = new Player(Game.charSprites[0], (short) x, (short) y);
      // The player always takes the first of three slots.
      instance.players = new Player[]{player, null, null};

   }

   public static void loadResources2() {

      Player.buffer = loadSprite("buf");

      // If one effect sprite fails to load, the rest stay null, but the delimiter below is still
      // loaded.
      try {
         Game.effectSprites = new Sprite[4];

         for (int i = 0x0 /* 0x0 */; i < Game.effectSprites.length; ++i) {
            effectSprites[i] = loadSprite(new StringBuffer().append("res").append(i).append(".p").toString());
         }

      } catch (Exception e) {
      }

      Game.delimiter = loadSprite("!");
   }

   public static void reset() {
      GameScreen.netEnabled = false;
      instance.resetBattle();

      actionQueue.removeAllElements();
      // The cache is saved before cacheCount is reset, so it is written while still current.
      saveRecord("cache", serializeCache());
      cacheCount = -1;

      animations = new Animation[8];
      player = null;

      mapCache.clear();
      decodedEntries.clear();

      frameData = null;
      collisionMap = null;
      frames = null;
      npcSpawns = null;
      focusIndex = -1;
      activeTaskId = -1;
      drawOrder = null;
      bufferSize = 0;
      monsters = null;
      tileData = null;
      heroById.clear();
      costs = null;

      Game.nameCache.clear();
      Game.imageCache.clear();
      resetState();

      entryById.clear();
      entities2.removeAllElements();
      listeners.clear();

      ready = false;
      cache.clear();
      background = null;
      avatarImage = null;

      buffer = new byte[0x40];
      loaded = false;

      Game.slots = new Object[0x5];
      Game.backupImages = new Sprite[0x5];
      Game.daWeaponSprites = new Sprite[0x5];

      counter = 0x0 /* 0x0 */;
      dirty2 = false;
      chatInputPending = false;
      Game.activeList.removeAllElements();
      Game.pendingList.removeAllElements();
      labels = null;
      flag = false;
      GameScreen.itemIds = null;

      if (battleQueue != null) {
         battleQueue.reset();
      }

      for (int i = 0x0 /* 0x0 */; i < Game.iconActive.length; ++i) {
         disableIcon((byte) i);
      }

      // Collects the dropped references, then pauses for one second.
      System.gc();

      try {
         Thread.sleep(0x3E8 /* 0x3E8 */);
      } catch (InterruptedException e) {
      }

   }

   public static void resetState() {
      chatInputPending = false;
      autoBattle = false;
      autoBattleLocked = false;
      autoBattleLevel = 0x2 /* 0x2 */;
      autoTarget = -1;
      lastTarget = -1;

      Actor e;
      Actor other;

      // Copies each queued actor onto the entry with the same id before the queue is emptied.
      // Actors with no match are dropped.
      for (int i = 0x0 /* 0x0 */; i < Game.entryVector.size(); ++i) {
         e = (Actor) Game.entryVector.elementAt(i);
         if ((other = getEntryById(e.id)) != null) {
            copyEntry(other, e);
         }
      }

      entryVector.removeAllElements();
      if (player != null) {
         player.dirty = true;
      }
   }

   public Pet[] controllers = new Pet[0x3];

   public static void clearKeys() {
      keysDown = endClock = 0L;
   }

   private static int keyToAction(int keyCode) {
      // During a battle the digit keys give no action, so they reach only keyToIndex.
      if (battleIndex >= 0 && keyCode >= 0x30 /* 0x30 */ && keyCode <= 0x39 /* 0x39 */) {
         return -0x1 /* -0x1 */;
      } else {
         int a = ((Canvas) instance).getGameAction(keyCode);
         // Maps the Canvas game actions UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D onto
         // indices 0 to 8.
         return a == 0x1 /* 0x1 */ ? 0x0 /* 0x0 */ : (a == 0x6 /* 0x6 */ ? 0x1 /* 0x1 */ : (a == 0x2 /* 0x2 */ ? 0x2 /* 0x2 */ : (a == 0x5 /* 0x5 */ ? 0x3 /* 0x3 */ : (a == 0x8 /* 0x8 */ ? 0x4 /* 0x4 */ : (a == 0x9 /* 0x9 */ ? 0x5 /* 0x5 */ : (a == 0xA /* 0xA */ ? 0x6 /* 0x6 */ : (a == 0xB /* 0xB */ ? 0x7 /* 0x7 */ : (a == 0xC /* 0xC */ ? 0x8 /* 0x8 */ : -0x1 /* -0x1 */))))))));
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
            return 0x9 /* 0x9 */;
         case -6:
            return 0xA /* 0xA */;
         case 0x23:
            return 0x15 /* 0x15 */;
         case 0x2A:
            return 0x16 /* 0x16 */;
         default:

            if (keyCode >= 0x30 /* 0x30 */ && keyCode <= 0x39 /* 0x39 */) {
               return 0xB /* 0xB */ + (keyCode - 0x30 /* 0x30 */);
            }

            return -0x1 /* -0x1 */;
      }
   }

   protected final void keyPressed(int keyCode) {
      try {
         int x = keyToAction(keyCode);
         if (autoPlay) {
            running = false;
         } else if (dialog == null && (player.state == 0x1 /* 0x1 */ || player.state == 0x0 /* 0x0 */)) {
            if (running) {
               if (lastKey != keyCode) {
                  running = false;
                  if (player.state == 0x1 /* 0x1 */) {
                     player.changeState((byte) 0x0 /* 0x0 */, false);
                  }

                  // Clears the remembered key, so the next press cannot count as a second tap.
                  lastKey = -999 /* -0x3E7 */;
               }
            } else {
               // a direction pressed twice within a second starts running
               if (x >= 0x0 /* 0x0 */ && x <= 0x3 /* 0x3 */ && lastKey == keyCode && System.currentTimeMillis() - lastFrameTime < 0x3E8 /* 0x3E8 */) {
                  running = true;
               }

               lastKey = keyCode;
            }

            lastFrameTime = System.currentTimeMillis();
         }

         // two bits per key: the high one while held, the low one until consumed
         if (x >= 0x0 /* 0x0 */) {
            // Index 3 sets bits 6 and 7 (mask 0xC0).
            keysDown |= 3L << (x << 1);
         }

         if ((x = keyToIndex(keyCode)) >= 0x0 /* 0x0 */) {
            keysDown |= 3L << (x << 1);
         }
      } catch (Exception e) {
      }

   }

   protected final void keyReleased(int keyCode) {
      try {
         int x;
         if ((x = keyToAction(keyCode)) >= 0x0 /* 0x0 */) {
            // Only the held bit is cleared. The pressed bit stays until a consumer clears it.
            keysDown &= ~(2L << (x << 1));
         }

         if ((x = keyToIndex(keyCode)) >= 0x0 /* 0x0 */) {
            keysDown &= ~(2L << (x << 1));
         }
      } catch (Exception e) {
      }

   }

   /**
    * Tests endClock but clears only keysDown, so the same press is still reported until endClock
    * changes.
    */
   public static final boolean wasPressed(int key, boolean consume) {
      long bit = 3L << (key << 1);
      boolean pressed = (endClock & bit) != 0L;
      if (consume && pressed) {
         keysDown &= ~bit;
      }

      return pressed;
   }

   public static final boolean consumeKey(int key, boolean consume) {
      // The value 999 clears every key and reports no press.
      if (key == 999 /* 0x3E7 */) {
         clearKeys();
         return false;
      } else {
         long bit = 3L << (key << 1);
         boolean pressed;
         // Clears the key in both words, so the press is reported once.
         if (pressed = (endClock & bit) != 0L) {
            keysDown &= ~bit;
            endClock &= ~bit;
         }

         return pressed;
      }
   }

   public static final boolean hasAnyKeyPressed() {
      return endClock != 0L;
   }

   private long lastFrameTime;
   public static boolean running = false;
   public static Game instance;
   public static GameScreen dialog;
   public static long timestamp;
   public static BattleQueue battleQueue;
   public static Player player;
   public static Vector actionQueue = new Vector();
   public static boolean active = false;
   public static short currentId;
   public static Hashtable nameCache = new Hashtable();
   public static Hashtable imageCache = new Hashtable();
   private static byte[][] frameData;
   private static byte fadeLevel;
   private static boolean autoPlay = false;
   private static byte maxEntries = 20;
   private static Image background;
   private static short[][] tileData;
   public static short activeTaskId = -1;
   public static short focusIndex = -1;
   private static short[][] npcSpawns = null;
   private static Actor[] monsters = null;
   private static Hashtable heroById = new Hashtable();
   private static short[][] collisionMap = null;
   private static int counter = 0;
   public static boolean dirty2 = false;
   public static boolean chatInputPending = false;
   private static int[][] costs = null;
   private static short[] drawOrder = null;
   private static int bufferSize = 0;
   private static Hashtable mapCache = new Hashtable();
   private static Hashtable decodedEntries = new Hashtable();
   private static Sprite[] frames = null;
   public static byte[] buffer = new byte[64];
   private static boolean loaded = false;
   public static Object[] slots = new Object[5];
   public static Sprite[] charSprites = new Sprite[5];
   public static Sprite[] backupImages = new Sprite[5];
   public static Sprite[] daWeaponSprites = new Sprite[5];
   public static Image avatarImage;
   public static Sprite delimiter;
   public static Hashtable entryById = new Hashtable();
   public static Vector entities2 = new Vector();
   public static Hashtable listeners = new Hashtable();
   public static Hashtable cache = new Hashtable();
   public static boolean ready = false;
   private static Sprite[] effectSprites;
   private static byte[] iconActive = new byte[3];
   public static Vector activeList = new Vector();
   public static Vector pendingList = new Vector();
   private static String[] labels = null;
   private static boolean flag = false;
   private static long keysDown;
   private static long endClock;
   private static Animation[] animations;
   private static byte cacheCount;
   public static Hashtable keyValueMap;
   public static boolean autoBattle;
   public static boolean autoBattleLocked;
   public static byte autoBattleLevel;
   public static int autoTarget;
   public static int lastTarget;
   public static Vector entryVector;
   private static int lastKey;
   public static int battleIndex;
}
