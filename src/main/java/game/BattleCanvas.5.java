package game;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable {

	private long lastFrameTime;
	public static boolean running = false;

	public static BattleCanvas instance;
	public static GameScreen dialog;
	public static long animTick;

	public static Player player; 

	public static Vector actionQueue = new Vector();

	private static byte defaultDir;
	private static short mapWidth, mapHeight; 
	public static short tileWidth, tileHeight; 

	public static short cameraX;
	public static short cameraY;
	public static short screenWidth, screenHeight;
	public static Hashtable imageCache = new Hashtable();

	public static boolean dirty;

	//地图块数据  
	private static byte[][] frameData;   

	private static boolean petTipShown = false; //标志是否已经显示过提示   

	private static boolean npcTipShown = false; //标志是否已经显示过NPC提示   

	private static byte maxEntries = 20;    //地图上最多显示的数量  

	private static int[] colorPairC = new int[]{0xFF, 0xFFFF00};     

	private static short[][] tileData;     

	private static int mapOffsetX; //地图偏移量 

	private static int mapOffsetY; //地图偏移量 

	private static byte[] dirLookup;   

	public static short activeTaskId = -1; 

	private static byte collisionMode = 0;  //0 时按分层地图块判断碰撞

	private static short[][] npcSpawns = null; //所有NPC的信息  

	private static Actor[] monsters = null;   

	public static Actor[] entities = null; 

	private static short[][] collisionMap = null;  

	public static boolean dirty2 = false;  

	private static String[] menuLabels2 = new String[]{"发起聊天", "", "", "", "", "", "", "地图开关", "", "改变称号", "回复密聊", ""}; 
	private static int[][] costs = null; 

	private static int[] levelColors = new int[]{0xFF0000, 0xFF7200, 0xFFFF00, 0x00FF00, 0x808080}; 

	private static short[] drawOrder = null;  
	private static int bufferSize = 0; 

	private static Sprite[] frames = null; 

	public static Sprite[] avatars = new Sprite[5];  

	public static Vector entities2 = new Vector();  

	private static Sprite[] effectSprites; 

	public static Vector entryVector;  

	public static int battleIndex;   


	private static void paintMessage(Graphics g, Message msg) { 

		int type = msg.type(); 

		g.setFont(GameScreen.font);  

		// State 3 replaces any message type with the waiting text.
		if (msg.state() == 3) { 

			GameScreen.drawMenu(g, -1, -1, new String[]{"请稍候..."}, null,null, 0);   

			return; 
		} 

		if (type == 1) { 

			Sprite sprite     = (Sprite) msg.items[0];

			Object[] array = (Object[]) (Object[]) msg.items[1];

			int lineCount = 0; 
			// A type 1 page shows lines from params[0] onward, at most params[2] of them. For
			// example, 12 lines with params[0] 10 and params[2] 5 show 2.
			if ((lineCount = array.length - msg.params[0]) > msg.params[2])
				lineCount = msg.params[2]; 

			Object[] array2 = new Object[lineCount];
			System.arraycopy(array, msg.params[0], array2, 0, lineCount);

			GameScreen.drawMenu(g, -1, -1,array2, null,sprite, 4);  

		} 

		else if(type == 2 || type == 3){

			Object[] temp = msg.items; 

			if(type == 3 ){

				// When there are more items than currentLevel, a window starting at params[2] is
				// shown, at most currentLevel long.
				if(temp.length > GameScreen.currentLevel){

					int a = temp.length - msg.params[2]; 
					int newLeng = Math.min(a, GameScreen.currentLevel); 
					Object array[] = new Object[newLeng]; 
					System.arraycopy(temp, msg.params[2], array, 0, array.length); 

					temp = array; 

				} 

				GameScreen.drawMenu(g, -1, -1, temp,null, null,1); 

			} else
				GameScreen.drawMenu(g, -1, -1, temp,null, null, 4);   

		}

		else if(type == 4){ 

			int tipNum1 = 0; 
			int tipNum2 = 0;   

			g.setFont(GameScreen.font); 

			int pageNum  = 1; 

			// The first pass sizes the output: one header line, plus one for each non-array item
			// and for each code from 4 to 21.
			for (int i = 0; i < msg.items.length; i++) {

				if (msg.items[i] instanceof int[]) {   
					int[] r = (int[]) (int[]) msg.items[i];   

					if(r[0] >= 4 &&  r[0] <= 21){ 

						pageNum ++; } 

				}

				else{  
					pageNum ++; 
				} 

			} 

			Object[] items = new Object[pageNum];     

			Hashtable  clr = new Hashtable();

			int count = 0;   

			items[count++] = "获得:"; 

			for (int i = 0; i < msg.items.length; i++) {

				if (msg.items[i] instanceof int[]) {
					int[] array = (int[]) (int[]) msg.items[i];

					if (array[0] == 4) {  

						items[count] = "恭喜你升级了！";

						// The level-up line blinks red, lit during odd 5-tick periods.
						if ((animTick/5) % 2 != 0)   
							clr.put(new Integer(count), new Integer(16711680)); 

						count ++; 

					}  else if (array[0] == 19) {

						items[count] = "恭喜你的宠物升级了！";
						if ((animTick/5) % 2 != 0)   
							clr.put(new Integer(count), new Integer(16711680));

						count ++; 

					} else {   

						String line; 

						// Codes 17 and 20 show only the name without an amount. itemNames is
						// indexed by code minus 1.
						if(array[0] == 17 || array[0] == 20) 
							line= Player.itemNames[array[0] - 1]; 
						else 
							line = new StringBuffer().append(Player.itemNames[array[0] - 1]).append(":").append(array[1]).toString();
						if((array[0] >= 9 &&  array[0] <= 16) || array[0] == 21)	 
							clr.put(new Integer(count), new Integer(255)); 
						if(array[0] == 17 || array[0] == 20)	 
							clr.put(new Integer(count), new Integer(16711680)); 

						items[count ++] = line;

					}

				} else if (msg.items[i] instanceof Pet) {
					Pet pet = (Pet) msg.items[i];   
					items[count] = new StringBuffer().append(pet.name).append(" ").append(pet.level).append("级").toString();   
					clr.put(new Integer(count), new Integer(16711680)); 

					count ++; 
				} else {
					items[count ++] = msg.items[i];
				}
			}

			GameScreen.drawMenu(g, -1, 10,items, clr,null, 4);   

		}

		else if(type == 37){ 

			Vector v;  

			// The text is wrapped 20 pixels narrower than the screen.
			Object[] str = new Object[(v = subsection(msg.texts[0], (screenWidth - 20), GameScreen.font)).size()]; 

			v.copyInto(str);     

			GameScreen.drawMenu(g, -1, -1, str, null,null, 0);  

		}  

		else if(type == 6){ 
			GameScreen.drawMenu(g, -1, -1, msg.texts, null,null, 3);   
		}  

		else if(type == 31){ 
			GameScreen.drawMenu(g, -1, -1, new String[]{"是否接受任务？"} , null,null, 3);  

		}  

		else if (type == 12) {        

			Hashtable clr = new Hashtable();  

			for (int i = 0; i < msg.texts.length; i++) {   

				// params[3] indexes the five-entry levelColors array, so it must be 0 to 4. A
				// value of 0 also selects menu style 2 instead of 3.
				clr.put(new Integer(i), new Integer(levelColors[msg.params[3]]));       
			} 

			GameScreen.drawMenu(g, -1, -1,  msg.texts,  clr,null, (msg.params[3] == 0) ? 2 : 3);   

		}

		else if (type == 14) { 

			int a = 0;   

			if(msg.params[1] == 1){ 
				a = 4; 
			}   

			GameScreen.drawMenu(g, -1, -1, msg.texts, null,null, a);   

		} else if (type == 13) {
			String str = "传送中"; 

			// Between 0 and 4 dots are shown, changing every 5 ticks.
			for (int i = 0; i < (animTick/5 % 5); i++) { 

				str += "."; 
			} 
			GameScreen.drawMenu(g, -1, -1, new String[]{str} , null,null, 0); 

		}

		else if (type == 20 || type == 21) { 
			if(msg.items != null){ 

				GameScreen.drawMenu(g, -1, -1, new String[]{msg.items[0].toString()} , null,null, 4);   
			} 

		} else if (type == 22) {
			GameScreen.drawMenu(g, -1, -1, msg.texts,null, null, 3); 

		} else if (type == 23) {
			GameScreen.drawMenu(g, -1, -1, msg.texts, null,null, 3);  

		} else if (type == 32) {

			String str = "按任意键继续"; 

			// Between 0 and 3 dots are shown, changing every 6 ticks.
			for (int i = 0; i < (animTick/6 % 4); i++) {
				str += "."; 

			} 

			GameScreen.drawMenu(g, -1, -1, new String[]{str}, null, null, 4);

		} 

	} 

	public static void showMessage(String s, byte t) { 

		// A t of 0 falls back to 3, so params[0] becomes 3000.
		if(t == 0) 
			t = 3;   

		Message msg = new Message(2, 3, 0);   
		msg.params[0] =  t * 1000; 
		msg.params[1] = 0;  

		Vector v;    

		Object[] str = null; 

		// The text is wrapped to a width of 160 pixels, whatever the screen size.
		str = new Object[(v = subsection(s,   160, GameScreen.font)).size()]; 

		v.copyInto(str);     

		msg.items = str;   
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
						if (collisionMode == 0) {
							int mapCol = col - mapOffsetX;
							int mapRow = row - mapOffsetY;
							byte cell = frameData[mapRow][mapCol];
							// Each map cell byte packs three fields: the top two bits give layerA
							// minus one, the next two bits give layerB minus one, and the low four
							// bits give the tile plus one. For example, 0x5A gives layerA 2,
							// layerB 2 and tile 9, and a low nibble of 0 gives tile -1, meaning no
							// tile.
							int layerA = ((cell & 0xff) >> 6) + 1;
							int layerB = ((cell & 0xff) >> 4 & 3) + 1;
							int tile = (cell & 0xf) - 1;

							if (tile >= 0) {
								// Layers are remapped through dirLookup only when a tile is
								// present. The layer values reach 4, so dirLookup needs at least
								// five entries.
								layerA = dirLookup[layerA];
								layerB = dirLookup[layerB];
							}

							boolean blocked = false;

							if (tile < 0) {
								if (!isWalkable(defaultDir, (byte) 0)) {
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
								result = edgeDistance(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight, fromX, fromY, width, tileHeight, dir);
							}
						} else if (!isWalkable((byte) (frames.length - 1), frameData[row][col])) {
							result = edgeDistance(rx, ry, rw, rh, fromX, fromY, width, height, dir);
						}

						result = Math.min(before, result);
					}
				}
			}

			// 检查显示列表中的对象
			Sprite npcSprite = getSpriteByName("npc.p");

			// drawOrder holds groups of four shorts: type, slot, a sort value, and a reserved
			// field. bufferSize counts shorts, so the step is 4. Types other than 1, 2 and 4 never
			// block movement.
			for (int i = 0; i < bufferSize; i += 4) {
				int before = result;
				boolean hit = false;
				short slot = drawOrder[i + 1];

				switch (drawOrder[i]) {
					case 1: {
						short frame = npcSpawns[slot][2];

						// If the frame has a collision rectangle, it is placed relative to the
						// frame's top-left corner, with the frame's bottom resting on the row
						// below the spawn. Otherwise the lower half of the frame is used.
						if (npcSprite.frameRects[frame] != null) {
							rx = npcSpawns[slot][0] * tileWidth + npcSprite.frameRects[frame][0];
							ry = (npcSpawns[slot][1] + 1) * tileHeight - npcSprite.frameHeight(frame) + npcSprite.frameRects[frame][1];
							rw = npcSprite.frameRects[frame][2];
							rh = npcSprite.frameRects[frame][3];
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
						int[] bounds = monsters[slot].bounds();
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
						int[] npc = costs[slot];
						// Effect sprites alternate between frames 0 and 1 every 5 ticks, so the
						// hit box follows the frame being drawn.
						rx = npc[1] * tileWidth + effectSprites[effectSpriteIndex(npc[4])].frameRects[(int) (animTick / 5L % 2L)][0];
						ry = (npc[2] + 1) * tileHeight - effectSprites[effectSpriteIndex(npc[4])].frameHeight((int) (animTick / 5L % 2L))
								+ effectSprites[effectSpriteIndex(npc[4])].frameRects[(int) (animTick / 5L % 2L)][1];
						rw = effectSprites[effectSpriteIndex(npc[4])].frameRects[(int) (animTick / 5L % 2L)][2];
						rh = effectSprites[effectSpriteIndex(npc[4])].frameRects[(int) (animTick / 5L % 2L)][3];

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
						distance = fromY - (step + y);
					}
					break;

				case 1:
					if (y + height > mapHeight * tileHeight) {
						distance = fromY + (step - y);
					}
					break;

				case 2:
					if (x < 0) {
						distance = fromX - (step + x);
					}
					break;

				case 3:
					if (x + width > mapWidth * tileWidth) {
						distance = fromX + (step - x);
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
		col1 = 0 > col1 ? (short) 0 : col1;
		row1 = (short) (cameraY / tileHeight);
		row1 = 0 > row1 ? (short) 0 : row1;
		// The end bounds are exclusive. The extra 1 takes in a partly visible tile, and the result
		// is clamped to the map size.
		col2 = (short) ((short) (cameraX + screenWidth) / tileWidth) + 1;
		col2 = mapWidth < col2 ? (int) mapWidth : col2;
		row2 = (short) ((short) (cameraY + screenHeight) / tileHeight) + 1;
		row2 = mapHeight < row2 ? (int) mapHeight : row2;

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
				// carries the pet id rather than a Y value.
				drawOrder[index++] = -1; // -1 表示主角
				drawOrder[index++] = player.pet.id;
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

			for (int i = 0; i < costs.length; i++) {                                       //找出需要绘制的NPC

				int col = costs[i][1];                                          //NPC所在列
				int row = costs[i][2];                                           //NPC所在行
				if (col >= col1 && col < col2 && row >= row1 && row < row2 && costs[i][6] !=0) { //若NPC在当前屏幕范围内
					count++;                                                                    //列表+1
					drawOrder[index++] = 4;              //类型：NPC
					drawOrder[index++] = (short) i;                                            //添加列表地址
					drawOrder[index++] = (short) ((costs[i][2] + 1) * tileHeight);                     //排序地址（主要按Y坐标排序）
					drawOrder[index++] = 0;                                                        
				}
			}

			for (int p = 0; p < monsters.length; p++) {

				Actor actor = monsters[p];
				// selected is cleared on every pass and set to 1 only while the monster is on
				// screen.
				actor.selected = 0; 

				int col = actor.posX;
				int row = actor.posY;

				if (col >= col1 && col < col2 && row >= row1 && row < row2 && actor.visible) {
					count++;

					drawOrder[index++] = 2;
					drawOrder[index++] = (short) p;
					drawOrder[index++] = (short) ((actor.posY + 1) * tileHeight);
					drawOrder[index++] = 0;
					actor.selected = 1; 

					if(actor.sprite.equals(avatars[0]) || actor.sprite.equals(avatars[4])){

						if ( !npcTipShown) {

							sendValues((byte) 11, new Object[]{
									"MotoE680", new Short((short) -1), new Short((short) 4), new Short(actor.id)
							}, true, Ai.packKey((byte) 11, (short) 4, actor.id));    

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

					if (actor.sprite.equals(avatars[3]) && !petTipShown) {
						sendValues((byte) 11, new Object[]{
								"MotoE680", new Short((short) -1), new Short((short) 3), new Short(actor.selected)
						}, true, Ai.packKey((byte) 11, (short) 5, actor.selected));
					}

				}
			}

			for (int i = 0; i < collisionMap.length; i++) {
				short tx = collisionMap[i][0]; 
				short ty = collisionMap[i][1];
				if (tx >= col1 && tx < col2 && ty >= row1 && ty < row2) {
					count++;

					drawOrder[index++] = 5; 	 
					drawOrder[index++] = (short) i;
					drawOrder[index++] = (short) ((ty + 1) * tileHeight);
					drawOrder[index++] = 0;  
				}
			}

			// Only type 1 actors closer than a Manhattan distance of 50 in posX/posY units can
			// become nearestId. It stays -1 when none qualify.
			int lt =  50; 
			int temp = 0;  
			Actor.nearestId = -1; 

			for (int l = 0; l < entities2.size(); l++) {

				Actor actor = (Actor) entities2.elementAt(l);

				// 记录离主角最近的对象
				if(actor.type == 1){  

					int temp2 =  player.posX - actor.posX > 0 ? player.posX - actor.posX : actor.posX - player.posX; 

					int dir = temp2 + (player.posY - actor.posY > 0 ? player.posY - actor.posY : actor.posY - player.posY); 

					if(lt > dir){
						Actor.nearestId = actor.ownerId; 
						lt = dir; 
					} 
				}

				if (actor.state == 0) {
					int actorX = actor.tileX;                                //NPC横坐标
					int actorY = actor.tileY;                                //NPC纵坐标
					if (actor.id == activeTaskId && actorX >= col1 && actorX < col2 && actorY >= row1 && actorY < row2) { //判断该NPC是否在显示区域内

						count++;                                                                        //列表+1
						temp++;  
						// No more than maxEntries entries are added. count is raised before the
						// break, which is harmless because count is only compared with -1.
						if(temp > maxEntries)   
							break;  

						drawOrder[index++] =6;
						drawOrder[index++] = (short) l;                                                                 //添加列表地址
						drawOrder[index++] = (short) (actor.posY);                                                            //排序地址
						drawOrder[index++] = 0;                                                                            

						if (actor.pet != null) {
							count++;
							drawOrder[index++] = 8;      // 宠物
							drawOrder[index++] = (short) l;                 // 对应 entities2 索引
							drawOrder[index++] = actor.pet.id;
							drawOrder[index++] = 0;                         // 保留
						}   
					}
				}
			}

			for (int i = 0; i < entryVector.size(); i++) {

				Actor actor = (Actor) entryVector.elementAt(i);    

				if(actor.ownerId == player.id || actor == null)    
					continue;  

				// A tile of -1 is worked out once from the pixel position, with X taken at the
				// horizontal centre, and is kept on the actor as a byte.
				if(actor.tileX == -1)    
					actor.tileX = (byte) ((actor.posX + actor.width()/2) / tileWidth);       
				if(actor.tileY == -1)    
					actor.tileY = (byte) (actor.posY/tileHeight);       

				int tileX = actor.tileX;                                //横坐标
				int tileY = actor.tileY;                                //纵坐标 

				if (actor.id == activeTaskId && tileX >= col1 && tileX < col2 && tileY >= row1 && tileY < row2) {                                    

					count++;                         
					drawOrder[index++] =7;      
					drawOrder[index++] = (short) i;
					drawOrder[index++] = (short) (actor.posY);                 //排序地址     
					drawOrder[index++] = 0;

					if (actor.pet != null) {
						count++;
						drawOrder[index++] = 9;      // 宠物
						drawOrder[index++] = (short) i;                 // 对应 entryVector 索引
						drawOrder[index++] = actor.pet.id;
						drawOrder[index++] = 0;                         // 保留  
					} 

				}

			} 
		} 

		// count only stays -1 when battleIndex is non-negative and no NPC entry was added. In that
		// case the list is emptied instead of sorted.
		if (count == -1) {
			bufferSize = 0;     //如果无需要绘制的，则直接退出
			return;
		}

		// bufferSize is the number of shorts written, always a multiple of 4. drawOrder must be
		// large enough for every entry added above, because nothing checks the index.
		bufferSize = index;
		shellSort(drawOrder, bufferSize);
	}

}
