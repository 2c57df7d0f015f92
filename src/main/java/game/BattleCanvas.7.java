package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import pip.net.PacketWriter;

public final class BattleCanvas extends GameCanvas implements Runnable {
	private static String coordPrefix = "";

	private static Hashtable heroById = new Hashtable();

	private static int bufferWidth;
	private static int bufferHeight;

	public static boolean running = false;
	private long lastFrameTime;
	private static short battleStep;
	public static Player player;
	public static Vector actionQueue = new Vector();
	private static byte defaultDir;
	private static short mapWidth;
	private static short mapHeight;
	public	static short tileWidth;
	public	static short tileHeight;
	public static short cameraX;
	public static short cameraY;
	public static short screenWidth;
	public static short screenHeight;
	private static short lastKey2;
	private static short lastTouchY;
	private static byte[][] frameData;
	private static byte[][] levelData;

	private static byte maxEntries = 20;

	private static short[][] tileData;

	private static int rngSeed;
	private static int scrollCol;
	private static int frameCount;
	/**
	 * Used as the margin in tiles kept on each side of the view window.
	 */
	private static int timeout = 1000;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static byte[] dirLookup;
	private static byte flagA = 0;

	private static byte flagB = 0;
	private static short[][] npcSpawns = null;
	private static Actor[] monsters = null;

	public static Actor[] entities = null;
	public static Hashtable expGained = new Hashtable();
	private static String[] areaNames = {" [\u81ea\u7531\u5730\u533a]", " [\u5b89\u5168\u5730\u533a]",
			" [\u4e89\u593a\u5730\u533a]"};
	private static short[][] collisionMap = null;
	private static String[] labelTable = null;
	private static int selectedIndex2 = -1;

	private static int[][] costs = null;

	private static short[] drawOrder = null;
	private static int bufferSize = 0;

	private static boolean canvasDirty = true;
	private static boolean firstDraw = true;

	private static Image cachedImage;
	private static Graphics bufferGraphics;
	private static int bufferCols;
	private static int bufferRows;
	private static Hashtable mapCache = new Hashtable();
	private static Sprite[] frames = null;
	public static Sprite[] spriteSlots = new Sprite[5];

	/**
	 * Loads stage mapIndex from mapCache under "map_<index>.m". The first byte selects the format:
	 * 0 builds the grid from tile regions, 1 holds a run-length packed grid. Any failure is
	 * rethrown unchecked.
	 */
	public	static void loadStage(int mapIndex, short spawnX, short spawnY, boolean useStoredPos) {
		try {
			BattleCanvas.clearCaches();
			String mapKey = new StringBuffer().append("map_").append(mapIndex).append(".m").toString();
			byte[] mapData = (byte[])mapCache.get(mapKey);
			DataInputStream dis;
			if((flagA = (dis = new DataInputStream(new ByteArrayInputStream(mapData))).readByte()) == 0) {
				mapWidth = (short)dis.readByte();
				mapHeight = (short)dis.readByte();
				coordPrefix = dis.readUTF();
				dis.readShort();
				int seed = dis.readInt();
				defaultDir = dis.readByte();
				short tileCount = dis.readShort();
				Sprite tileset = BattleCanvas.getSpriteByName(new StringBuffer().append("l").append(defaultDir).append(".p").toString());
				tileWidth = (short)(tileset.width & 255);
				tileHeight = (short)(tileset.height & 255);
				// Window size in tiles is the screen plus a margin of timeout tiles on each side,
				// capped at the map size. For a screen of 240 and tiles of 16 that is 15 + 2000,
				// so it is capped at mapWidth.
				scrollCol = BattleCanvas.screenWidth / (tileWidth) + (BattleCanvas.timeout << 1);
				frameCount = BattleCanvas.screenHeight / (tileHeight) + (BattleCanvas.timeout << 1);
				if(scrollCol > (mapWidth)) {
					scrollCol = mapWidth;
				}

				if(frameCount > (mapHeight)) {
					frameCount = mapHeight;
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

				BattleCanvas.tileData = tiles;
				BattleCanvas.rngSeed = seed;
			}
			else if(flagA == 1) {
				Sprite stage = BattleCanvas.getSpriteByName("stage.p");
				BattleCanvas.tileWidth = (short)stage.width;
				BattleCanvas.tileHeight = (short)stage.height;
				BattleCanvas.mapWidth = (short)dis.readByte();
				BattleCanvas.mapHeight = (short)dis.readByte();
				BattleCanvas.coordPrefix = dis.readUTF();
				BattleCanvas.frameData = new byte[BattleCanvas.mapHeight][BattleCanvas.mapWidth];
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
						BattleCanvas.frameData[row][col] = unpacked[row * (BattleCanvas.mapWidth) + col];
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
					Integer gained;
					// A positive entry for this id hides the actor. A zero or negative entry is
					// removed from the table instead.
					if(BattleCanvas.expGained != null && (gained = (Integer)BattleCanvas.expGained.get(new Integer(actor.id))) != null) {
						if(gained.intValue() > 0) {
							actor.visible = false;
						}
						else {
							BattleCanvas.expGained.remove(new Integer(actor.id));
						}
					}

					actor.delay = dis.readShort();
					// A zero delay is read as 240.
					if(actor.delay == 0) {
						actor.delay = 240;
					}

					actor.col = dis.readByte();
					actor.row = dis.readByte();
					actor.pixelW = actor.col * tileWidth;
					// pixelH is the bottom edge of the actor's tile row.
					actor.pixelH = (actor.row + 1) * tileHeight;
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

						actor.stepCount = 1;
						actor.loopCount = 1;
					}

					// Only three triggers fit, so a larger count throws out of the array.
					actor.triggers = new short[3][2];
					byte triggerCount = dis.readByte();
					for(int j = 0; j < triggerCount; ++j) {
						actor.triggers[j][0] = (short)dis.readByte();
						actor.triggers[j][1] = dis.readShort();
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

			if(BattleCanvas.expGained == null) {
				BattleCanvas.expGained = new Hashtable();
			}

			short monsterCount;
			BattleCanvas.monsters = new Actor[monsterCount = dis.readShort()];
			BattleCanvas.heroById = new Hashtable();
			for(int i = 0; i < monsterCount; ++i) {
				Actor monster = new Actor((byte)2);
				monster.id = dis.readInt();
				monster.offsetY = dis.readShort();
				monster.name = dis.readUTF();
				monster.pixelW = dis.readByte();
				monster.pixelH = dis.readByte();
				monster.delay = dis.readShort();
				monster.type = dis.readByte();
				monster.flags = dis.readByte();
				monster.solid = (monster.flags & 1) != 0;
				monster.visible = (monster.flags & 128) != 0;
				monster.frame = 0;
				if(monster.type == 6) {
					monster.sprite = BattleCanvas.findSprite((short)4, monster.offsetY);
				}
				else {
					// Bits 13-15 of the id pick the sprite group; for id 0xA005 that is 5.
					monster.sprite = BattleCanvas.findSprite((new short[]{(short)(monster.id & 8191), (short)((monster.id & 65535) >> 13),
							(short)(monster.id >> 16)})[1], monster.offsetY);
				}

				int separator;
				// Only the first '&' splits the name, so "A&B&C" gives name "A" and suffix "B&C".
				if((separator = monster.name.indexOf("&")) >= 0) {
					monster.suffix = monster.name.substring(separator + 1);
					monster.name = monster.name.substring(0, separator);
				}

				BattleCanvas.monsters[i] = monster;
				Integer key = new Integer(monster.id);
				// Duplicate ids keep the last monster read.
				BattleCanvas.heroById.put(key, BattleCanvas.monsters[i]);
			}

			short costCount;
			BattleCanvas.costs = new int[costCount = dis.readShort()][8];
			for(int i = 0; i < costCount; ++i) {
				BattleCanvas.costs[i][0] = dis.readInt();
				BattleCanvas.costs[i][1] = dis.readByte() & 255;
				BattleCanvas.costs[i][2] = dis.readByte() & 255;
				BattleCanvas.costs[i][3] = dis.readByte() & 255;
				BattleCanvas.costs[i][4] = dis.readByte() & 255;
				BattleCanvas.costs[i][5] = (BattleCanvas.costs[i][4] & 16) == 0 ? 0 : 1;
				BattleCanvas.costs[i][6] = (BattleCanvas.costs[i][4] & 128) == 0 ? 0 : 1;
				// Only the low nibble of byte 4 is kept in column 4.
				BattleCanvas.costs[i][4] = BattleCanvas.costs[i][4] & 15;
				BattleCanvas.costs[i][7] = dis.readByte() & 255;
				BattleCanvas.costs[i][6] = 0;
				// Each record is 11 bytes: an int, four bytes, one byte and two skipped bytes.
				dis.skip(2L);
			}

			int labelCount;
			if((labelCount = dis.readByte() & 255) > 0) {
				BattleCanvas.collisionMap = new short[labelCount][8];
				BattleCanvas.labelTable = new String[labelCount];
				for(int i = 0; i < labelCount; ++i) {
					BattleCanvas.collisionMap[i][0] = (short)(dis.readByte() & 255);
					BattleCanvas.collisionMap[i][1] = (short)(dis.readByte() & 255);
					BattleCanvas.collisionMap[i][2] = dis.readShort();
					BattleCanvas.collisionMap[i][3] = (short)(dis.readByte() & 255);
					BattleCanvas.collisionMap[i][4] = (short)(dis.readByte() & 255);
					BattleCanvas.collisionMap[i][5] = (short)(BattleCanvas.collisionMap[i][0] * (BattleCanvas.tileWidth));
					BattleCanvas.collisionMap[i][6] = (short)(BattleCanvas.collisionMap[i][1] * (BattleCanvas.tileHeight));
					BattleCanvas.collisionMap[i][7] = 0;
					BattleCanvas.labelTable[i] = dis.readUTF();
				}
			}
			else {
				// An empty array keeps the length sum at the end of the load valid.
				BattleCanvas.collisionMap = new short[0][0];
			}

			if(flagA == 0) {
				try {
					// If the table can't be read, an identity table 0..10 is used.
					BattleCanvas.dirLookup = new byte[dis.readByte()];
					dis.read(BattleCanvas.dirLookup);
				}
				catch(Exception e) {
					BattleCanvas.dirLookup = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
				}

				// Only the region format builds the grid here. The packed format already filled
				// frameData.
				BattleCanvas.rebuildView(0, 0);
			}

			BattleCanvas.flagB = dis.readByte();
			BattleCanvas.buildTileImage();
			BattleCanvas.cachedImage = null;
			BattleCanvas.drawOrder = null;
			BattleCanvas.bufferSize = 0;
			BattleCanvas.actionQueue.removeAllElements();
			// Map width in pixels minus the screen width: 50 tiles of 16 on a 240 screen gives
			// 560.
			BattleCanvas.lastKey2 = (short)(BattleCanvas.tileWidth * BattleCanvas.mapWidth - BattleCanvas.screenWidth & 65535);
			BattleCanvas.lastTouchY = (short)(BattleCanvas.tileHeight * BattleCanvas.mapHeight - BattleCanvas.screenHeight & 65535);
			// When true, the spawn is given in tiles and scaled, so 4 with a tile width of 16
			// becomes 64. Otherwise it is already in pixels.
			if(useStoredPos) {
				BattleCanvas.player.posX = (short)(spawnX * (BattleCanvas.tileWidth));
				BattleCanvas.player.posY = (short)(spawnY * (BattleCanvas.tileHeight));
			}
			else {
				BattleCanvas.player.posX = spawnX;
				BattleCanvas.player.posY = spawnY;
			}

			BattleCanvas.clampView();
			BattleCanvas.clearKeys();
			BattleCanvas.battleStep = 10001;
			// flagB must be 0, 1 or 2 to index areaNames.
			BattleCanvas.showMessage(new StringBuffer().append(BattleCanvas.coordPrefix).append(BattleCanvas.areaNames[BattleCanvas.flagB]).toString(), ((byte)5));
			BattleCanvas.player.moveDelay = 5000;
			if(BattleCanvas.player.mount != null) {
				int[] cell = BattleCanvas.player.cellOf();
				BattleCanvas.player.mount.x = ((short)cell[0]);
				BattleCanvas.player.mount.y = ((short)cell[1]);
			}

			GameScreen.netEnabled = true;
			// Four slots per loaded item, plus 54 fixed ones; an empty stage gives 216.
			BattleCanvas.drawOrder = new short[BattleCanvas.bufferSize = 4 * (2 + BattleCanvas.npcSpawns.length + BattleCanvas.monsters.length + BattleCanvas.entities.length + BattleCanvas.costs.length + BattleCanvas.collisionMap.length + 46 + 6)];
		}
		catch(Throwable undeclared) {
			throw BattleCanvas.rethrow(undeclared);
		}
	}

	private static void createBuffer() {
		// Rebuilding is skipped unless the canvas is marked dirty.
		if(!BattleCanvas.canvasDirty) {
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
		// starts timeout tiles before the camera, so camera column 1500 gives offset 500.
		if(col - BattleCanvas.mapOffsetX >= (BattleCanvas.timeout << 1) - 1 || col - BattleCanvas.mapOffsetX < 1) {
			newOffsetX = col - BattleCanvas.timeout;
		}

		if(row - BattleCanvas.mapOffsetY >= (BattleCanvas.timeout << 1) - 1 || row - BattleCanvas.mapOffsetY < 1) {
			newOffsetY = row - BattleCanvas.timeout;
		}

		// Offsets are never negative.
		if(newOffsetX < 0) {
			newOffsetX = 0;
		}

		if(newOffsetY < 0) {
			newOffsetY = 0;
		}

		if(newOffsetX != BattleCanvas.mapOffsetX || newOffsetY != BattleCanvas.mapOffsetY) {
			col -= BattleCanvas.timeout;
			row -= BattleCanvas.timeout;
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
		BattleCanvas.frameData = new byte[BattleCanvas.frameCount][BattleCanvas.scrollCol];
		int hasDecor = 0;
		Sprite tileset = BattleCanvas.frames[BattleCanvas.defaultDir];
		// Decoration is used only when the tileset has kind 3 and at least one slot is non-null.
		if(tileset.kind == 3) {
			for(int i = 0; i < tileset.slots.length; ++i) {
				if(tileset.slots[i] != null) {
					hasDecor = 1;
					break;
				}
			}
		}

		if(hasDecor != 0) {
			BattleCanvas.levelData = new byte[BattleCanvas.frameCount][BattleCanvas.scrollCol];
			Sprite decor = BattleCanvas.frames[BattleCanvas.defaultDir];
			for(int row = 0; row < BattleCanvas.frameCount; ++row) {
				for(int col = 0; col < BattleCanvas.scrollCol; ++col) {
					if(decor.slots[0] != null && random.next(9) < 2) {
						// A slot with one variant takes no random draw.
						int variant = decor.slots[0].length == 1 ? 0 : random.next(decor.slots[0].length - 1);
						BattleCanvas.levelData[row][col] = decor.slots[0][variant];
					}
				}
			}
		}
		else {
			BattleCanvas.levelData = null;
		}

		int[] bounds = new int[4];
		int[] cell = new int[4];
		int[] clipped = new int[4];
		for(int i = 0; i < BattleCanvas.tileData.length; ++i) {
			short shape = BattleCanvas.tileData[i][0];
			short code = BattleCanvas.tileData[i][1];
			// layer is the code's index in dirLookup: 0 when absent, -1 from the sixth entry on
			int index = 0;
			short layer;
			while(true) {
				if(index >= BattleCanvas.dirLookup.length) {
					layer = 0;
					break;
				}

				if(BattleCanvas.dirLookup[index] != code) {
					index++;
					continue;
				}

				if(index >= 5) {
					index = -1;
				}

				layer = (short)index;
				break;
			}

			short left = BattleCanvas.tileData[i][2];
			short top = BattleCanvas.tileData[i][3];
			short width = BattleCanvas.tileData[i][4];
			short height = BattleCanvas.tileData[i][5];
			// Only regions that overlap the current window are stamped.
			if(layer != -1 && BattleCanvas.rectsOverlap(left, top, width, height, BattleCanvas.mapOffsetX, BattleCanvas.mapOffsetY, BattleCanvas.scrollCol, BattleCanvas.frameCount)) {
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
							BattleCanvas.setTileFlags(col, row, col, row, ((short)(layer << 8 | corners)));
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

							BattleCanvas.setTileFlags(col, top + step, col, top + step, ((short)(layer << 8 | corners)));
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

							BattleCanvas.setTileFlags(col, top + step, col, top + step, ((short)(layer << 8 | corners)));
							col++;
						}
					}
				}
			}
		}

		// Each cell byte holds the lower layer in bits 6-7, the upper layer in bits 4-5 and the
		// corner mask in bits 0-3; this pass replaces the mask with a tile variant.
		for(int row = 0; row < BattleCanvas.frameData.length; ++row) {
			for(int col = 0; col < BattleCanvas.frameData[row].length; ++col) {
				try {
					if((BattleCanvas.frameData[row][col] & 15) != 0) {
						int lower = (BattleCanvas.frameData[row][col] & 255) >> 6;
						int upper = (BattleCanvas.frameData[row][col] & 255) >> 4 & 3;
						// Layer indexes past the end of frames fall back to layer 0.
						if(lower >= BattleCanvas.frames.length) {
							lower = 0;
						}

						if(upper >= BattleCanvas.frames.length) {
							upper = 0;
						}

						// Layer numbers are looked up one place further on in dirLookup.
						Sprite lowerSprite = BattleCanvas.frames[BattleCanvas.dirLookup[lower + 1]];
						Sprite upperSprite = BattleCanvas.frames[BattleCanvas.dirLookup[upper + 1]];
						int corners = BattleCanvas.frameData[row][col] & 15;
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

						BattleCanvas.frameData[row][col] = ((byte)(lower << 6 | upper << 4 | variant & 15));
					}
				}
				catch(Throwable ignored) {
				}
			}
		}

		BattleCanvas.tileData = null;
	}
}
