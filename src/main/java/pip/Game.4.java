package pip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import pip.net.PacketWriter;

public final class Game extends GameCanvas implements Runnable  {
	private long lastFrameTime;
	
	public static boolean running = false;
	private static short requestStep;
	
	public static long animTick;
	public static BattleQueue battleQueue;
	
	public Npc[] heroSlots = null;
	
	public Pet[] controllers = new Pet[3];
	private static int activePetIndex;
	public static Player player;
	public static short tileWidth;
	public static short tileHeight;
	public static short cameraX;

	public static Hashtable nameCache = new Hashtable();
	public static Hashtable imageCache = new Hashtable();
	private static byte[][] frameData;
	private static byte fadeLevel;
	public static byte colorIndex;
	private static int[] barColors = { 65331, 16776960, 16750848, 16711680 };
	public static short[] settings = new short[10];
	private static byte maxEntries = 20;
	private static short[][] tileData;
	public static short activeTaskId = -1;
	private static Actor[] monsters = null;
	public static Actor[] entities = null;
	private static Hashtable heroById = new Hashtable();
	private static int selectedIndex2 = -1;
	private static int lastIndex = 0;
	private static int[][] costs = null;
	
	private static short[] drawOrder = null;
	private static int bufferSize = 0;
	private static Graphics bufferGraphics;
	private static int cachedMinX;
	private static int cachedMinY;
	public static Sprite[] avatars = new Sprite[5];
	public static Hashtable entryById = new Hashtable();
	public static Vector entities2 = new Vector();
	private static Sprite[] effectSprites;
	private static Animation[] animations;
	/**
	 * Index of the last used animations slot, not a count; -1 means empty, which is why loops run
	 * to <= cacheCount.
	 */
	private static byte cacheCount;
	public static boolean cacheDirty;
	public static Hashtable keyValueMap;

	private static void removeById(int id) {
		Actor actor = (Actor) entryById.remove(new Integer(id));
		entities2.removeElement(actor);
	}

	/**
	 * The snapshot goes into both entryById and entities2; removeById drops it from both. Level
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
		entryById.put(new Integer(actor.id), snapshot);
		entities2.addElement(snapshot);
	}

	/**
	 * keyValueMap maps a task id to a record type byte in "taskui_data"; the value is cast to
	 * byte, so only its low 8 bits select the record. A parse failure returns null.
	 */
	private static TaskData loadTaskData(short id) {
		TaskData task = null;
		Integer slot = new Integer(id);
		Integer slotValue;
		if ((slotValue = (Integer) keyValueMap.get(slot)) != null) {
			byte[] bytes = readTypedRecord("taskui_data",
					(byte) slotValue.intValue());
			try {
				task = TaskData.read(new DataInputStream(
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
		TaskData task;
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
		(bytes = new byte[8])[0] = (byte) (int) (now >> 56);
		bytes[1] = (byte) (int) (now >> 48);
		bytes[2] = (byte) (int) (now >> 40);
		bytes[3] = (byte) (int) (now >> 32);
		bytes[4] = (byte) (int) (now >> 24);
		bytes[5] = (byte) (int) (now >> 16);
		bytes[6] = (byte) (int) (now >> 8);
		bytes[7] = (byte) (int) now;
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
	 * Stores the current task and layout on the player before the request, and resets requestStep
	 * to 0.
	 */
	public static int sendSyncRequest() {
		requestStep = 0;
		player.savedTask = player.currentTask;
		player.savedLayout = player.layout;
		player.taskId = activeTaskId;
		PacketWriter writer = new PacketWriter((byte) 12);
		try {
			writer.writeShort(activeTaskId);
			writer.writeInt(player.getFormation());
			writer.writeInt(player.getLayout());
			writer.writeBoolean(true);
			writer.flush();
			GameScreen.sendMessage(writer);
			return writer.id;
		} catch (IOException ex) {
			return -1;
		}
	}

	private int sendBattleState(byte state) {
		PacketWriter writer = new PacketWriter((byte) 34);
		try {
			writer.writeByte(state);
			if (player.isDead()) {
				writer.writeInt(-1);
			} else {
				writer.writeInt(player.kind);
			}
			writer.writeInt(player.stateValue);
			if (player.pet != null) {
				if (player.pet.isDead()) {
					writer.writeInt(-1);
				} else {
					writer.writeInt(player.pet.kind);
				}
				writer.writeInt(player.pet.stateValue);
			} else {
				// No pet still writes two ints, keeping the packet the same length.
				writer.writeInt(0);
				writer.writeInt(0);
			}
			writer.writeInt(entities[activePetIndex].id);
			// Counted before writing so the count byte always matches the number of hero records
			// that follow.
			byte count = 0;
			for (int index = 0; index < this.heroSlots.length; index++) {
				if (this.heroSlots[index] != null) {
					count++;
				}
			}
			writer.writeByte(count);
			for (int index = 0; index < this.heroSlots.length; index++) {
				if (this.heroSlots[index] != null) {
					writer.writeInt(this.heroSlots[index].tag);
					if (this.heroSlots[index].isDead()) {
						// Status codes: 1 dead, 3 awake and not sleeping, 2 for any other state.
						writer.writeByte((byte) 1);
					} else if (!this.heroSlots[index].isSleeping()
							&& this.heroSlots[index].isAwake()) {
						writer.writeByte((byte) 3);
					} else {
						writer.writeByte((byte) 2);
					}
				}
			}
			// Example for the packed long below: segments 1, 2, 3, 4 give 0x0001000200030004; the
			// & 0xffff stops a negative short from filling the higher segments with ones.
			long value = 0L;
			long part2;
			long part3;
			long part4;
			long part5;
			long part6;
			long part7;
			// four 16-bit segments packed into one long, first segment highest
			writer.writeLong((part7 = (part6 = (part5 = (part4 = (part3 = (part2 = 0L | ((Cell) player).segments[0] & 0xffff) << 16) | ((Cell) player).segments[1] & 0xffff) << 16) | ((Cell) player).segments[2] & 0xffff) << 16) | ((Cell) player).segments[3] & 0xffff);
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
			long shifted = ((long) value << 8) + (bytes[index + 4] & 0xff);
			value = (long) shifted;
		}
		return value;
	}

	private static Animation addCacheEntry(int id, int slot, Sprite sprite,
			byte[] data, byte[] extra) {
		// Marks the order stale so sortCacheEntries reorders by refCount before the next trim.
		cacheDirty = true;
		Animation found;
		if ((found = findCacheEntry(id, slot)) != null) {
			found.refCount++;
			return found;
		}
		// cache full: drop the two last (least used) entries
		if (cacheCount == 7) {
			animations[cacheCount] = null;
			cacheCount--;
			animations[cacheCount] = null;
			cacheCount--;
		}
		cacheCount++;
		Animation created;
		(created = new Animation()).slot = slot;
		created.id = id;
		created.sprite = sprite;
		created.refCount = 1;
		created.data = data;
		created.extra = extra;
		animations[cacheCount] = created;
		return created;
	}

	private static Animation findCacheEntry(int id, int slot) {
		for (int index = 0; index < cacheCount; index++) {
			if (animations[index].slot == slot && animations[index].id == id) {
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
			// Sorts slots 0..cacheCount by refCount, highest first; a null slot raises
			// NullPointerException, which ends the pass early.
			for (int i1 = 0; i1 <= cacheCount; i1++) {
				for (int i2 = i1 + 1; i2 <= cacheCount; i2++) {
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
		cacheCount = -1;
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
			output.writeByte(cacheCount);
			for (int index = 0; index <= cacheCount; index++) {
				Animation entry = animations[index];
				DataOutputStream stream2 = output;
				Animation entry2 = entry;
				try {
					stream2.writeInt(entry2.slot);
					stream2.writeInt(entry2.id);
					stream2.writeInt(entry2.data.length);
					stream2.write(entry2.data);
					stream2.writeInt(entry2.extra.length);
					stream2.write(entry2.extra);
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
			cacheCount = input.readByte();
			for (int index = 0; index <= cacheCount; index++) {
				animations[index] = new Animation();
				Animation entry = animations[index];
				DataInputStream stream2 = input;
				Animation entry2 = entry;
				try {
					entry2.slot = stream2.readInt();
					entry2.id = stream2.readInt();
					entry2.data = new byte[stream2.readInt()];
					stream2.read(entry2.data);
					entry2.extra = new byte[stream2.readInt()];
					stream2.read(entry2.extra);
				} catch (IOException ex) {
					IOException ex2 = ex;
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
					byte[] record;
					if ((record = store.getRecord(nextRecordId)).length <= 0) {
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
			int foundId = 0;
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
				byte[] result;
				return (byte[]) (result = found);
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

	public static Actor findHeroById(int id) {
		Actor hero;
		if ((hero = (Actor) heroById.get(new Integer(id))) != null) {
			return hero;
		}
		return null;
	}

	public static int[] getAdjustedBounds(Actor actor) {
		// The array from getBounds is changed in place; each side grows by 5, so {100, 50, 20, 30}
		// becomes {95, 45, 30, 40}.
		int[] bounds = actor.getBounds();
		int[] result = bounds;
		bounds[0] -= 5;
		result[1] -= 5;
		result[2] += 10;
		result[3] += 10;
		return result;
	}

	public static boolean isSelectedIndex(int index) {
		if (selectedIndex2 == index) {
			return true;
		}
		return false;
	}

	private static void checkSkillPrompt() {
		if (drawOrder == null) {
			return;
		}
		for (int index = 0; index < bufferSize; index += 4) {
			short kind;
			// drawOrder holds groups of four shorts; kind 2 carries a monster index at offset 1.
			switch (kind = drawOrder[index]) {
			case 2: {
				short monsterIndex = drawOrder[index + 1];
				Actor target;
				int id;
				Actor actor;
				int flag;
				// A prompt appears only when the padded hero box misses the player's current
				// bounds yet touches the equip bounds.
				if ((actor = findHeroById(
						id = (target = monsters[monsterIndex]).id)) != null
						&& actor.visible && actor.status != 0) {
					int[] bounds = getAdjustedBounds(actor);
					int[] current = player.getCurrentBounds();
					int bx = bounds[0];
					int by = bounds[1];
					int bw = bounds[2];
					int bh = bounds[3];
					int[] equip;
					flag = !rectsOverlap(bx, by, bw, bh, current[0],
							current[1], current[2], current[3])
							&& rectsOverlap(bx, by, bw, bh,
									(equip = player.getEquipBounds())[0],
									equip[1], equip[2], equip[3]) ? 1 : 0;
				} else {
					flag = 0;
				}
				if (flag != 0) {
					String defaultText = new StringBuffer().append("和")
							.append(target.name).append("对话?").toString();
					Actor hero = target;
					if (GameScreen.itemIds == null) {
						Player p = player;
						int zero = 0;
						Player player2 = p;
						p.setState((byte) zero, false);
						Message message;
						(message = new Message(6, 2, 0)).args[0] = hero.kind;
						message.args[1] = hero.id;
						int[] heroBounds = getAdjustedBounds(hero);
						message.setBounds(heroBounds[0], heroBounds[1],
								heroBounds[2], heroBounds[3]);
						String text = defaultText;
						if (hero.customText != null) {
							text = hero.customText;
						}
						message.lines = wrapText(text, 122, GameScreen.font);
						switch (hero.kind) {
						case 2:
						case 3:
							message.labels = new String[1];
							// Needs a name at least two characters long, or substring throws.
							message.labels[0] = new StringBuffer().append(
									hero.name.substring(0, 2)).append("技能学习")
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
		for (int index = 0; index < bufferSize; index += 4) {
			short kind;
			switch (kind = drawOrder[index]) {
			case 4: {
				short slot = drawOrder[index + 1];
				short slot2 = slot;
				short slot3 = slot;
				int[] bounds = getSlotBounds(slot);
				int[] current = player.getCurrentBounds();
				int bx = bounds[0];
				int by = bounds[1];
				int bw = bounds[2];
				int bh = bounds[3];
				int[] equip;
				if ((!rectsOverlap(bx, by, bw, bh, current[0], current[1],
						current[2], current[3])
						&& rectsOverlap(bx, by, bw, bh,
								(equip = player.getEquipBounds())[0],
								equip[1], equip[2], equip[3]) ? 1 : 0) != 0) {
					short target = slot2;
					Player p = player;
					int zero = 0;
					Player player2 = p;
					p.setState((byte) zero, false);
					Message message;
					(message = new Message(12, 4, 0)).args[0] = costs[target][0];
					message.args[1] = costs[target][5];
					message.args[2] = costs[target][7];
					int level;
					label234: {
						short threshold;
						if ((threshold = player.defaultRanks[costs[target][4]]) != -1) {
							// Level is one more than the first rank whose threshold reaches the
							// player's value; 0 when the rank is -1 or none reaches it.
							for (int rank = 0; rank < Player.levelThresholds.length; rank++) {
								if (Player.levelThresholds[rank] >= threshold) {
									level = rank + 1;
									break label234;
								}
							}
						}
						level = 0;
					}
					int need;
					// Clamped to 0..4; for example level 3 against a requirement of 2 gives 2, and
					// 0 selects the "skill too low" text.
					if ((need = level - costs[target][3] + 1) < 0) {
						need = 0;
					}
					if (need > 4) {
						need = 4;
					}
					message.args[3] = need;
					int[] slotBounds = getSlotBounds(target);
					message.setBounds(slotBounds[0], slotBounds[1],
							slotBounds[2], slotBounds[3]);
					String text;
					message.lines = wrapText(text = new StringBuffer().append(
							(message.args[3] == 0) ? "资源 " : "采集资源 ").append(
							PlayerData.skillNames[message.args[2] - 15])
							.append((message.args[3] == 0) ? "" : "？").append(
									(message.args[1] == 0) ? "" : "(需要玩游戏)").append(
									(message.args[3] == 0) ? "\n技能等级不够" : "")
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
	 * Maps a cost kind to an effectSprites index; unknown kinds share index 0.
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
		int[] cost = costs[slot];
		int[] bounds = new int[4];
		int inset = 5;
		if (cost[4] == 7) {
			inset = 15;
		}
		// The frame alternates every 5 ticks: animTick 12 uses frame 0, animTick 17 uses frame 1.
		bounds[0] = cost[1]
				* tileWidth
				+ effectSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][0];
		// Uses row + 1, the bottom edge of the tile, then lifts by the frame offset.
		bounds[1] = (1 + cost[2])
				* tileHeight
				- effectSprites[mapSlotType(cost[4])]
						.getFrameOffset((int) (animTick / 5L % 2L))
				+ effectSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][1];
		bounds[2] = effectSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][2];
		bounds[3] = effectSprites[mapSlotType(cost[4])].frameBounds[(int) (animTick / 5L % 2L)][3];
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
			Object[] row;
			int key = ((Integer) (row = (Object[]) (Object[]) items[index])[0])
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

}
