package pip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import pip.net.PacketWriter;

public final class Game extends GameCanvas implements Runnable {
	private long lastFrameTime;
	public static boolean running = false;
	public static Game instance;
	public static Display display;
	public static GameScreen dialog;
	public static BattleQueue battleQueue;
	public static Player player;
	public static Vector actionQueue = new Vector<>();
	public static int selectedIndex = -1;
	public static String currentText = "";
	private static byte defaultDir;
	private static short mapWidth;
	private static short mapHeight;
	public static short tileWidth;
	public static short tileHeight;
	public static short screenWidth;
	public static Hashtable nameCache = new Hashtable<>();
	public static Hashtable imageCache = new Hashtable<>();
	private static byte[][] frameData;
	private static byte fadeLevel;
	private static byte defaultSpeed = 20;
	private static Image background;
	private static int barWidth = 30;
	private static int barHeight = 30;
	// Alpha bits OR-ed into every minimap pixel.
	private static int lastTick = Integer.MIN_VALUE;
	private static int scrollCol;
	private static int frameCount;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static byte[] dirLookup;
	public static short activeTaskId = -1;
	private static byte noIndex = -1;
	private static byte miniMapMode = 0;
	public static Actor[] entities = null;
	public static Hashtable expGained = new Hashtable<>();
	private static int selectedIndex2 = -1;
	public static boolean chatInputPending = false;
	private static int[][] costs = null;
	// Maps a 4-bit neighbour mask to a tile variant index (-1: none).
	private static byte[] keyMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
	private static Sprite[] frames = null;
	public static Hashtable entryById = new Hashtable<>();
	public static Hashtable keyValueMap;
	public static boolean autoBattle;
	public static byte autoBattleLevel;
	private static Actor defaultEntry;
	public Npc[] heroSlots = null;
	public Player[] players = null;
	public static byte offsetX2;
	public static byte offsetY2;
	public static int battleIndex;
	public static boolean hardMode;
	private static int[] selectedHero;
	private static int[] actionType;
	private static int[] targetId;
	private static int[] effectId;
	private static boolean[] heroFlags;
	private static int[] statAtk;
	private static String[] nicknameList;
	private static int[] imageResId;
	private static int[] targetInfo1;
	private static int[] actionEffectId;
	private static boolean[] buffFlags;
	private static String[] buffDesc;
	private static byte battleState;
	public static short scrollOffset;
	private static PacketWriter fontHolder;
	public static boolean allowAutoMove;
	public static boolean flagF;
	private static byte battlePhase;
	private static int phase;
	private static int extraValue;

	// Tile byte layout: bits 6-7 base terrain, bits 4-5 overlay terrain, bits 0-3 edge mask.
	private static void blendTile(int x1, int y1, int x2, int y2, short dirFlags) {
		if (x1 >= mapOffsetX && x1 < mapOffsetX + scrollCol
				&& y1 >= mapOffsetY && y1 < mapOffsetY + frameCount
				&& x2 >= mapOffsetX && x2 < mapOffsetX + scrollCol
				&& y2 >= mapOffsetY && y2 < mapOffsetY + frameCount) {
			byte neighborByte = frameData[y2 - mapOffsetY][x2 - mapOffsetX];
			int baseIdx = (neighborByte & 255) >> 6;
			int neighborIdx = (neighborByte & 255) >> 4 & 3;
			int variantFlags = neighborByte & 15;
			int newDirCode = dirFlags >> 8;
			int combinedFlags = dirFlags & 255;
			int newDirIdx = baseIdx;
			if (variantFlags == 0) {
				newDirIdx = newDirCode - 1;
			} else if (baseIdx == neighborIdx) {
				if ((newDirCode - 1) == baseIdx) {
					combinedFlags |= variantFlags;
				}
			} else if ((newDirCode - 1) == neighborIdx) {
				combinedFlags |= variantFlags;
			} else {
				newDirIdx = neighborIdx;
			}
			frameData[y1 - mapOffsetY][x1 - mapOffsetX] = (byte) ((newDirIdx << 6) | ((newDirCode - 1) << 4) | (combinedFlags & 15));
		}
	}

	private static byte pickTileVariant(int idx, int x, int y, RandomSource rand, Sprite sprite) {
		int blocked = idx;
		if (idx != 0) {
			int extra = 0;
			if (x == 0) {
				if ((idx & 4) != 0) {
					extra = 0 | 8;
				}
				if ((idx & 1) != 0) {
					extra |= 2;
				}
			}
			if (x == mapWidth - 1) {
				if ((idx & 8) != 0) {
					extra |= 4;
				}
				if ((idx & 2) != 0) {
					extra |= 1;
				}
			}
			if (y == 0) {
				if ((idx & 2) != 0) {
					extra |= 8;
				}
				if ((idx & 1) != 0) {
					extra |= 4;
				}
			}
			if (y == mapHeight - 1) {
				if ((idx & 8) != 0) {
					extra |= 2;
				}
				if ((idx & 4) != 0) {
					extra |= 1;
				}
			}
			blocked = idx | extra;
		}
		byte variant = keyMap[blocked];
		if (variant >= 0) {
			try {
				if (variant < sprite.variants.length && sprite.variants[variant] != null) {
					int rnd = rand.nextInt(9);
					if (rnd < 2) {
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
		if (miniMapMode == 0) {
			w = Math.min(mapWidth, scrollCol);
			h = Math.min(mapHeight, frameCount);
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
				if (miniMapMode == 0) {
					try {
						byte tile = frameData[j][i];
						int d1 = ((tile & 255) >> 6) + 1;
						int d2 = ((tile & 255) >> 4 & 3) + 1;
						int q1 = (tile & 15) - 1;
						if (q1 >= 0) {
							d1 = dirLookup[d1];
							d2 = dirLookup[d2];
						}
						if (q1 < 0) {
							rgb[(j * w + i)] = frames[defaultDir].getColor(0) | lastTick;
						} else if (d1 == d2) {
							rgb[(j * w + i)] = frames[d1].getColor(q1) | lastTick;
						} else {
							rgb[(j * w + i)] = frames[d2].getColor(q1) | lastTick;
						}
					} catch (RuntimeException e1) {
						e1.printStackTrace();
					}
				} else if (miniMapMode == 1) {
					Sprite atlas = getSpriteByName("stage.p");
					if (tileWidth > tileHeight) {
						rgb[(j * w + i)] = atlas.getColor(frameData[j][(i / 2)] & 255) | lastTick;
						i++;
						rgb[(j * w + i)] = atlas.getColor(frameData[j][(i / 2)] & 255) | lastTick;
					}
				}
			}
		}
		background = Image.createRGBImage(rgb, w, h, true);
		int msgWidth = background.getWidth() > 64 ? 64 : background.getWidth();
		barWidth = screenWidth - msgWidth - 1;
		barHeight = 1;
	}

	public static void enqueueTask(Message message) {
		if (actionQueue.size() > 0) {
			byte priority = message.getPriority();
			for (int i = 0; i < actionQueue.size(); i++) {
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

	public static boolean hasHigherPriorityTask(Message message) {
		boolean found = false;
		if (actionQueue.size() > 0) {
			byte priority = message.getPriority();
			for (int i = 0; i < actionQueue.size(); i++) {
				Message current = (Message) actionQueue.elementAt(i);
				if (current.getPriority() >= priority) {
					return true;
				}
			}
		}
		return found;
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

	public static void queueCommand(short heroId, short x, short y, boolean attack) {
		Message message = new Message(0, 4, 0);
		message.args[0] = heroId;
		message.args[1] = x;
		message.args[2] = y;
		message.args[3] = (short) (attack ? 1 : 0);
		enqueueTask(message);
	}

	public static void handleMessage(PacketWriter packetWriter) {
		switch (packetWriter.command) {
			case 11: {
				ByteArrayInputStream is = null;
				short offset = packetWriter.readShort();
				short frame = packetWriter.readShort();
				try {
					switch (frame) {
						case 1: {
							byte[] bufA = packetWriter.readBytes();
							byte[] bufB = packetWriter.readBytes();
							battleQueue = new BattleQueue();
							battleQueue.load(bufB);
							short[] taskIds = packetWriter.readShorts();
							short[] imageResIds = packetWriter.readShorts();
							String[] taskUiNames = packetWriter.readStrings();
							GameScreen.lastLogin = packetWriter.readString();
							for (int i = 0; i < taskIds.length; i++) {
								Integer id = new Integer(taskIds[i]);
								nameCache.put(id, id);
							}
							for (int i = 0; i < imageResIds.length; i++) {
								Integer id = new Integer(imageResIds[i]);
								imageCache.put(id, taskUiNames[i]);
							}
							loadPackage(is = new ByteArrayInputStream(bufA));
							noIndex = (byte) (dialog.mapId & 15);
							activeTaskId = dialog.mapId;
							paintTileRange((int) noIndex, dialog.startX, dialog.startY, dialog.startFacing);
							if (autoBattle) {
								Actor entryActor;
								if ((entryActor = findEntry(player.id)).mapId != activeTaskId) {
									setEntryTarget(entryActor, activeTaskId, player.tileX, player.tileY);
								}
							}
							setScreen((GameScreen) null);
							battleQueue.refresh();
							GameScreen.active = true;
							GameScreen.busy = false;
							break;
						}
						case 2: {
							byte[] byteTable = packetWriter.readBytes();
							EventScript eventScript = EventScript.read(is = new ByteArrayInputStream(byteTable));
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
									saveTypedRecord("taskui_data", byteTable, (byte) slot);
									keyValueMap.put(new Integer(id), new Integer(slot));
									saveTypedRecord("taskui_data", serializeMap(), (byte) 0);
								}
							}
							break;
						}
						case 3: {
							byte[] byteTable = packetWriter.readBytes();
							Image image = Image.createImage(is = new ByteArrayInputStream(byteTable));
							byte[] spriteData = packetWriter.readBytes();
							Sprite sprite = Sprite.create(image, new DataInputStream(new ByteArrayInputStream(spriteData)), true);
							setUnitSprite(offset, sprite, byteTable, spriteData);
							break;
						}
						case 4: {
							byte[] byteTable = packetWriter.readBytes();
							Image image = Image.createImage(is = new ByteArrayInputStream(byteTable));
							byte[] spriteData = packetWriter.readBytes();
							Sprite sprite = Sprite.create(image, new DataInputStream(new ByteArrayInputStream(spriteData)), true);
							setActorSprite(offset, sprite, byteTable, spriteData);
							break;
						}
						case 5: {
							byte[] byteTable = packetWriter.readBytes();
							Image image = Image.createImage(is = new ByteArrayInputStream(byteTable));
							byte[] spriteData = packetWriter.readBytes();
							Sprite sprite = Sprite.create(image, new DataInputStream(new ByteArrayInputStream(spriteData)), true);
							if (instance.heroSlots != null) {
								for (int j = 0; j < instance.heroSlots.length; j++) {
									if (instance.heroSlots[j] != null && instance.heroSlots[j].spriteId == offset) {
										instance.heroSlots[j].sprite = sprite;
									}
								}
								addCacheEntry(1, offset, sprite, byteTable, spriteData);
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
					defaultEntry.read(packetWriter);
					defaultEntry.mode = 0;
					defaultEntry.busy = false;
				} catch (IOException e6) {
				}
				Actor entry = defaultEntry;
				if (entry.id != player.id) {
					Actor entry1 = getEntryById(entry.id);
					Actor entry2 = null;
					if (autoBattle) {
						entry2 = findEntry(entry.id);
					}
					if (entry2 != null) {
						if (entry1 != null) {
							if (entry.fullUpdate) {
								try {
									entry1.copyFrom(entry, true);
								} catch (IOException e5) {
								}
							} else {
								entry1.mapId = entry.mapId;
								entry1.tileX = entry.tileX;
								entry1.tileY = entry.tileY;
								entry1.path = null;
							}
						}
						if (entry.fullUpdate) {
							try {
								entry2.copyFrom(entry, false);
							} catch (IOException e4) {
							}
						}
						if (entry1 == null) {
							addSnapshot(entry2, true);
						}
						if (entry.mapId != activeTaskId) {
							if (!(entry.mapId == -1 || autoBattleLevel != 1 || entry2.mode != 2)) {
								entry2.path = null;
								updateActiveEntries(entry.mapId, entry.tileX, entry.tileY);
								queueCommand(entry.mapId, (short) entry.tileX, (short) entry.tileY, false);
								readChatInput();
							}
							setEntryTarget(entry2, entry.mapId, entry.tileX, entry.tileY);
							return;
						}
						if (entry2.mapId != activeTaskId) {
							setEntryTarget(entry2, entry.mapId, entry.tileX, entry.tileY);
						}
						if (entry2.mode == 2 || !entry2.busy) {
							entry2.moveTo((short) entry.tileX, (short) entry.tileY);
							return;
						}
					} else if (entry.mapId == activeTaskId) {
						if (entry1 != null) {
							if (entry.fullUpdate) {
								try {
									entry1.copyFrom(entry, false);
								} catch (IOException e3) {
								}
							}
							entry1.moveTo((short) entry.tileX, (short) entry.tileY);
							return;
						}
						if (entryById.size() < 23) {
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
				battlePhase = 0;
				instance.pendingVector.removeAllElements();
				phase = 3;
				showMessage("战斗异常......", (byte) 0);
				break;
			}
			case 52:
			case 67: {
				if (chatInputPending) {
					readChatInput();
					setScreen((GameScreen) null);
				}
				byte flag;
				if ((flag = packetWriter.readByte()) == 1) {
					packetWriter.readInt();
					fontHolder = packetWriter;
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
					int dour = packetWriter.readInt();
					int pixelX = (dour >> 16) & 65535;
					int pixelY = dour & 65535;
					switch (type) {
						case 0: {
							Actor hero = findHeroById(id);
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
								entry.tileX = pixelX;
								entry.tileY = pixelY;
							}
							if (entry != null && entry.loaded) {
								entry.visible = show;
							} else if (entry != null && show) {
								expGained.put(new Integer(entry.id), new Integer(-2));
							}
							break;
						}
						case 2: {
							for (int j = 0; j < costs.length; j++) {
								if (costs[j][0] == id) {
									costs[j][6] = show ? 1 : 0;
									if (pixelX > 0 && pixelY > 0) {
										costs[j][1] = pixelX / tileWidth;
										costs[j][2] = pixelY / tileHeight;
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

	private static void readState(PacketWriter packetWriter, boolean z1) {
		scrollOffset = packetWriter.readShort();
		if (!z1) {
			byte receivedEntryIds = packetWriter.readByte();
			instance.pendingVector = new Vector<>(Math.max(receivedEntryIds, 0));
			for (int i = 0; i < receivedEntryIds; i++) {
				instance.pendingVector.addElement(packetWriter.readObject());
			}
		}
		int count = 0;
		for (int k = 0; k < instance.players.length; k++) {
			if (instance.players[k] != null) {
				count++;
			}
		}
		for (int j = 0; j < instance.heroSlots.length; j++) {
			if (instance.heroSlots[j] != null) {
				count++;
			}
		}
		selectedHero = new int[count];
		actionType = new int[count];
		targetId = new int[count];
		effectId = new int[count];
		heroFlags = new boolean[count];
		statAtk = new int[count];
		nicknameList = new String[count];
		imageResId = new int[count];
		targetInfo1 = new int[count];
		actionEffectId = new int[count];
		buffFlags = new boolean[count];
		buffDesc = new String[count];
		for (int i = 0; i < count; i++) {
			byte type = packetWriter.readByte();
			int id = packetWriter.readInt();
			int x = packetWriter.readInt();
			int y = packetWriter.readInt();
			boolean top = packetWriter.readBoolean();
			int buffId = packetWriter.readInt();
			selectedHero[i] = type;
			actionType[i] = x;
			targetId[i] = y;
			effectId[i] = id;
			heroFlags[i] = top;
			statAtk[i] = buffId;
			nicknameList[i] = packetWriter.readString();
			int buffType2 = packetWriter.readInt();
			int atkValue = packetWriter.readInt();
			int defValue = packetWriter.readInt();
			boolean buffDead = packetWriter.readBoolean();
			imageResId[i] = buffType2;
			targetInfo1[i] = atkValue;
			actionEffectId[i] = defValue;
			buffFlags[i] = buffDead;
			buffDesc[i] = packetWriter.readString();
		}
		if (!z1) {
			battleState = 6;
			phase = packetWriter.readByte();
		}
		applyStates(z1);
		if (!z1 && phase == 1 && !hardMode) {
			extraValue = packetWriter.readInt();
		}
		player.battleStep = 0;
		player.battleAction = null;
		player.battleTarget = -1;
		player.battleTimer = 0;
		((Cell) player).battleFrame = 0;
		if (player.companion != null) {
			player.companion.battleStep = 0;
			player.companion.battleAction = null;
			player.companion.battleTarget = -1;
			player.companion.battleTimer = 0;
			((Cell) player.companion).battleFrame = 0;
		}
	}

	private static void applyStates(boolean z1) {
		if (selectedHero != null) {
			for (int i = 0; i < selectedHero.length; i++) {
				Cell cellA = null;
				Cell cellB = null;
				int kind;
				// Positive: player side, negative: hero slot side.
				if ((kind = selectedHero[i]) > 0) {
					if (kind <= instance.players.length) {
						cellA = instance.players[kind - 1];
					}
					if (kind <= instance.effects.length) {
						cellB = instance.effects[kind - 1];
					}
				} else if (kind < 0) {
					if (-kind <= instance.heroSlots.length) {
						cellA = instance.heroSlots[-kind - 1];
					}
					if (-kind <= instance.controllers.length) {
						cellB = instance.controllers[-kind - 1];
					}
				}
				if (cellA == null) {
					continue;
				}
				cellA.hp = actionType[i];
				cellA.mp = targetId[i];
				cellA.state = (effectId[i] & 255);
				cellA.name = nicknameList[i];
				if (cellB != null) {
					cellB.hp = imageResId[i];
					cellB.mp = targetInfo1[i];
					cellB.state = (actionEffectId[i] & 255);
					cellB.name = buffDesc[i];
				}
				if (z1) {
					cellA.shownHp = cellA.hp;
					cellA.shownMp = cellA.mp;
					if (cellA.state != 0) {
						cellA.lastState = (byte) cellA.state;
					}
					if (cellB != null) {
						cellB.shownHp = cellB.hp;
						cellB.shownMp = cellB.mp;
						if (cellB.state != 0) {
							cellB.lastState = (byte) cellB.state;
						}
					}
					if (cellA.state == 12) {
						cellA.stopAnimation();
						cellA.animating = false;
					}
					if (cellB != null && cellB.state == 12) {
						cellB.stopAnimation();
						cellB.animating = false;
					}
				}
				if (cellA == player) {
					if (statAtk[i] != 0) {
						int shift = statAtk[i] >> 16;
						short slot = (short) (statAtk[i] & 65535);
						Item item = new Item((byte) 0);
						item.itemId = shift;
						item.amount = (short) (-slot);
						player.addItem(item);
					}
					offsetX2 = (byte) (effectId[i] >> 16);
					offsetY2 = (byte) (actionEffectId[i] >> 16);
					allowAutoMove = heroFlags[i];
					flagF = buffFlags[i];
				}
			}
			selectedHero = null;
		}
	}
}
