package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main canvas for the battle/gameplay screen.
 */
public final class BattleCanvas extends GameCanvas implements Runnable 
{
	// --- Configuration ---
	public static short tileWidth;
	private static byte fadeLevel;
	public static boolean battleOver = false;
	public static int battleSpeed = 10;
	private static byte maxEntries = 20;
	private static int[] blinkColors = {0x0, 0xFFFFFF};
	private static int[] colorPairB = {0xFF, 0xFFA000};
	public static Actor[] entities = null;
	private static int[][] costs = null;
	private static Image cachedImage;
	private static int bufferRows, bufferWidth, bufferHeight;
	private static Hashtable mapCache = new Hashtable();

	// --- State & Threads ---
	public static boolean running = false;
	public static Display display;
	private static boolean initialized;
	private static boolean battleStarted;
	public static long frameTime, animTick;
	public static BattleQueue queue;
	public static Player player;
	public static Vector eventQueue = new Vector();
	public static short screenWidth, screenHeight;
	
	// --- Slots ---
	public static Object[] slots = new Object[5];
	public static Image avatarImage;
	public static Sprite avatarSprite;
	public static Image[] frameImages = null;
	private static long[] gearExpiry = new long[3];
	public static boolean chatInputPending = false;
	public static String chatMessage = null;
	public static int chatChoiceIndex;
	
	// --- Unit & Communication ---
	public Npc[] heroSlots = null;
	public Player[] players = null;
	public Pet[] effects = new Pet[3];
	public Pet[] controllers = new Pet[3];
	private Vector pendingVector = new Vector();
	private static Hashtable hiddenTable;
	private static Sprite battleIconSprite;
	
	// --- Flags & Indices ---
	public static int battleIndex;
	public static int pendingSkillId;
	public static boolean hardMode;
	public static short cursorIndex;
	public static short scrollOffset;
	public static boolean allowAutoMove;
	public static boolean turnReady;
	private static byte battlePhase;
	private static byte turnStep;
	private static byte selectedItem;
	private static byte detailOffset;
	private static byte menuMode;
	private static int labelWidth;
	private static int listTop;
	private static String[] itemLabels;
	private static short[] itemIds;
	
	// Helper method to draw scrollable list UI
	private static void drawList(Graphics g, Object[] items, 
									 int x, int y, int cursor, boolean isGear) 
	{
		int maxWidth = 0;
		int visibleCount = -1;
		boolean centerY = false;
		boolean centerX = false;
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
				int w = GameScreen.font.stringWidth(item.label(isGear, -1));
				if (maxWidth < w) maxWidth = w;
			}
		}
		// The 30 px covers the 15 px text inset plus the right-hand padding.
		maxWidth += 30;
		int lineH = GameScreen.fontHeight; 
		// The 6 px is 3 px of padding above and below the rows.
		int height = items.length * lineH + 6;
		
		// Center checks
		if (y == -1) 
		{
			centerY = true;
			y = (screenHeight - height) / 2;
		}
		if (y < 0) y = 0;
		
		if (x == -1) 
		{
			centerX = true;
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
			if (centerY) y = (screenHeight - height) / 2;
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
			maxWidth += avatarSprite.frameWidth(6) + 4;
			if (centerX) x = (screenWidth - maxWidth) / 2;
		}
		if (listTop + visibleCount < items.length) 
		{ // Arrow Down
			arrowBot = y + height - 4 - (int)(animTick / 5) % 2 * 5;
			if (arrowTop == -1) maxWidth += avatarSprite.frameWidth(6) + 4;
			if (centerX) x = (screenWidth - maxWidth) / 2;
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
				// The text is shifted down by half the difference between fontHeight and
				// lineHeight.
				drawOutlinedText(g, items[i].toString(), x + 15, y + lineH * (i - listTop) + 3 + (GameScreen.fontHeight-GameScreen.lineHeight)/2, 
								 20, 0x0, 0xFFFFFF);
			} 
			else if (items[i] instanceof Item) 
			{
				Item item = (Item)items[i];
				item.draw(g, x + 15, y + lineH * (i - listTop) + 3 + (GameScreen.fontHeight-GameScreen.lineHeight)/2, isGear, false, maxWidth-6, false);
			}
		}
		
		// Draw Scroll Arrows
		if (arrowTop != -1) avatarSprite.drawFrame(g, 6, x + maxWidth - 4, arrowTop, 24);
		if (arrowBot != -1) avatarSprite.drawFrame(g, 7, x + maxWidth - 4, arrowBot, 40);
		
		// Border
		GameScreen.drawFramedPanel(g, x, y, maxWidth, height, false, 0);
	}
	
	public final void loadSkills(int index) 
	{
		try 
		{
			heroSlots = new Npc[3];
			Actor entity = entities[index];
			
			// Roll each slot against its chance in the entity's table
			int[] active = new int[3];
			// Each skillTable row is {template index, chance}. A roll no greater than the chance
			// fills the slot, and otherwise the slot is -1 and stays empty.
			for (int i = 0; i < entity.skillTable.length; i++) 
			{
				int roll = randomRange(0, 100);
				if (roll <= entity.skillTable[i][1]) active[i] = entity.skillTable[i][0];
				else active[i] = -1;
			}
			
			// The cached "m.d" blob holds a byte count followed by that many Npc records; the
			// values in active index into this array.
			ByteArrayInputStream bais = new ByteArrayInputStream((byte[])mapCache.get("m.d"));
			DataInputStream dis = new DataInputStream(bais);
			Npc[] templates = new Npc[dis.readByte()];
			
			for (int i = 0; i < templates.length; i++) 
			{
				templates[i] = new Npc();
				templates[i].readFrom(dis);
			}
			
			int count = 0;
			for (int i = 0; i < heroSlots.length; i++) 
			{
				if (active[i] >= 0) 
				{
					count++;
					heroSlots[i] = new Npc(templates[active[i]]);
					heroSlots[i].templateIndex = (byte)active[i]; 
					// Filled slots take modes 1 to 3 by their position.
					heroSlots[i].setMode((byte)(i+1));
				}
			}
			
			if (count == 1) 
			{
				// A single filled slot is switched to mode 2
				for (int i = 0; i < heroSlots.length; i++)
				{
					if (heroSlots[i] != null) heroSlots[i].setMode((byte)2);
				}
			}
			
			for (int i = 0; i < players.length; i++) 
			{
				// Only players with an active pet get an entry in effects; null player slots keep
				// their previous entry.
				if (players[i] != null && players[i] instanceof Player)
				{
					if (players[i].pet != null && players[i].pet.isActive()) effects[i] = players[i].pet;
					else {
						effects[i] = null;
					}
				}
			}
		} catch (Throwable t) { throw rethrow(t); }
	}
	
	public final void startBattle(int mapId) 
	{
		player.setState((byte)2);
		player.setMode((byte)2);
		if (player.pet != null) 
		{
			player.pet.setState((byte)2);
			player.pet.setMode((byte)2);
		}
		battlePhase = 1;
		turnStep = 0;
		cursorIndex = 0;
		menuMode = 0;
		battleIndex = mapId;
		battleStarted = false;
		scrollOffset = 0;
		allowAutoMove = true;
		turnReady = true;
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
						chatChoiceIndex = dest;
					}
				}
			}
			chatInputPending = false;
		}
	}
	
	private static void buildItemLabels() 
	{
		if (player.pet == null) 
		{
			itemIds = new short[0];
			itemLabels = new String[0];
			return;
		}
		itemIds = new short[player.pet.skills.length];
		itemLabels = new String[player.pet.skills.length];
		// This keeps selectedItem in range when the list has shrunk.
		if (selectedItem >= itemIds.length) selectedItem = 0;
		for (int i = 0; i < player.pet.skills.length; i++) 
		{
			short sid = player.pet.skills[i];
			itemIds[i] = sid;
			itemLabels[i] = (i+1) + "." + Resources.describe(player.pet, itemIds[i], (byte)1, false);
			// Width is measured with a "9." prefix plus 5 px. labelWidth only ever grows here and
			// is never reset.
			int w = GameScreen.font.stringWidth("9." + itemLabels[i]) + 5;
			if (w > labelWidth) labelWidth = w;
		}
	}
	
	private static void buildSkillLabels() 
	{
		itemIds = new short[player.items.length];
		itemLabels = new String[player.items.length];
		if (selectedItem >= itemIds.length) selectedItem = 0;
		
		for (int i = 0; i < player.items.length; i++) 
		{
			// The id is column 4 minus (column 1 minus column 2). For example, 50 - (5 - 3) gives
			// 48.
			int id = player.items[i][4] - (player.items[i][1] - player.items[i][2]);
			itemIds[i] = (short)id;
			itemLabels[i] = (i+1) + "." + Resources.describe(player, itemIds[i], (byte)1, true);
			int w = GameScreen.font.stringWidth("9." + itemLabels[i]) + 5;
			if (w > labelWidth) labelWidth = w;
		}
	}
	
	private static void buildDetailLabels() 
	{
		short k = player.items[selectedItem][1];
		int t = player.items[selectedItem][4];
		// detailOffset is column 2 converted to a zero-based position.
		detailOffset = (byte)(player.items[selectedItem][2] - 1);
		itemIds = new short[k];
		itemLabels = new String[k];
		// The loop fills backward, so the ids are consecutive and end at column 4. For example, k
		// = 3 and t = 12 give 10, 11 and 12, labelled 1 to 3.
		for (int i = k; i > 0; i--) 
		{
			itemIds[i - 1] = (short)t--;
			itemLabels[i - 1] = i + "." + Resources.describe(player, itemIds[i - 1], (byte)1, true);
			int w = GameScreen.font.stringWidth("9." + itemLabels[i - 1]) + 5;
			if (w > labelWidth) labelWidth = w;
		}
	}
	
	/**
	 * Queues a message for the entity at the given index.
	 */
	public static void sendUseItem(int index) 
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
		for (int i = 0; i < players.length; i++) 
		{
			if (players[i] != null) 
			{
				players[i].clearStats();
				if (players[i].pet != null) players[i].pet.clear();
			}
		}
		
		for (int i = 0; i < effects.length; i++) 
		{
			if (effects[i] != null) effects[i].clear();
		}
		
		// Cleanup Actors/Buffers
		players = new Player[]{player, null, null};
		effects = new Pet[3];
		controllers = new Pet[3];
		
		// hardMode must be read here, before it is cleared below.
		if (hardMode) 
		{
			player.needsSave = true;
		}
		
		heroSlots = null;
		itemIds = null;
		itemLabels = null;
		hardMode = false;
		pendingSkillId = 0;
		battleIconSprite = null;
	}
	
	/**
	 * Helper: Gets Cell from specific team arrays.
	 */
	private static Cell pickUnit(int side, int index, Cell[] t0, Cell[] t1, Cell[] t2, Cell[] t3) 
	{
		Cell result = null;
		switch (side) 
		{
			case 0:
				result = t0[index];
				break;
			case 1:
				result = t1[index];
				break;
			case 2:
				result = t2[index];
				break;
			case 3:
				result = t3[index];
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
	private boolean arrangeTurns(Cell[] t0, Cell[] t1, Cell[] t2, Cell[] t3, int mode)
	{
		try 
		{
			Resources.sideA = t0;
			Resources.sideC = t2;
			Resources.sideB = t1;
			Resources.sideD = t3;
			pendingVector.removeAllElements();
			hiddenTable.clear();
			
			// Build Order List
			int[][] order = new int[t0.length + t1.length + t2.length + t3.length][2]; // [team, index]
			
			// Populate
			int p = 0;
			// A unit's order field is its index within its own side, not its position in the
			// combined list.
			for (int i = 0; i < t0.length; i++) 
			{
				order[i][0] = 0;
				order[i][1] = i;
				if (t0[i] != null) t0[i].order = i;
			}
			p += t0.length;
			for (int i = p; i < p + t1.length; i++) 
			{
				order[i][0] = 1;
				order[i][1] = i - p;
				if (t1[i - p] != null) t1[i - p].order = i - p;
			}
			p += t1.length;
			for (int i = p; i < p + t2.length; i++) 
			{
				order[i][0] = 2;
				order[i][1] = i - p;
				if (t2[i - p] != null) t2[i - p].order = i - p;
			}
			p += t2.length;
			for (int i = p; i < p + t3.length; i++) 
			{
				order[i][0] = 3;
				order[i][1] = i - p;
				if (t3[i - p] != null) t3[i - p].order = i - p;
			}
			
			// 1. Units with x == 0 that are not done act first
			boolean actionTaken = false;
			for (int i = 0; i < order.length; i++) 
			{
				boolean isMyTeam = isPlayerSide(order[i][0]);
				Cell target;
				if ((target = pickUnit(order[i][0], order[i][1], t0, t1, t2, t3)) != null) 
				{
					if (target.x == 0 && !target.isDone()) 
					{
						// Sides 0 and 2 pass the arrays as given, while sides 1 and 3 pass them
						// mirrored (t1, t0, t3, t2), so the acting unit's own side always comes
						// first.
						if (isMyTeam) actionTaken = Resources.tryAct(target, t0, t1, t2, t3);
						else actionTaken = Resources.tryAct(target, t1, t0, t3, t2);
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
					Cell a = pickUnit(order[i][0], order[i][1], t0, t1, t2, t3);
					Cell b = pickUnit(order[j][0], order[j][1], t0, t1, t2, t3);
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
				Cell target;
				if ((target = pickUnit(order[i][0], order[i][1], t0, t1, t2, t3)) != null) 
				{
					if (target.x == 0 || target.isDone()) 
					{
						if (actionTaken) break;
					} 
					else 
					{
						// If tryActAt leaves the unit done, the remaining attempts are skipped.
						// Its result stays in actionTaken and stops the scan at the next occupied
						// slot.
						if (isMyTeam) actionTaken = Resources.tryActAt(target, order[i][1], t0, t1, t2, t3, pendingVector);
						else actionTaken = Resources.tryActAt(target, order[i][1], t1, t0, t3, t2, pendingVector);
						
						if (target.isDone()) 
						{
							continue;
						} 
						else 
						{
							// Ground units try a direct action before the queued one, while flying
							// units go straight to tryActQueued.
							if (!target.isFlying()) 
							{
								if (isMyTeam) actionTaken = Resources.tryAct(target, t0, t1, t2, t3);
								else actionTaken = Resources.tryAct(target, t1, t0, t3, t2);
								if (actionTaken) break;
							}
							if (isMyTeam) actionTaken = Resources.tryActQueued(target, t0, t1, t2, t3, pendingVector, mode);
							else actionTaken = Resources.tryActQueued(target, t1, t0, t3, t2, pendingVector, mode);
							
							if (actionTaken) break;
						}
					}
					if (actionTaken) break;
				}
			}
			if (actionTaken) return true;
			
			// 4. Win/Lose Check
			boolean allT0 = true;
			boolean allT1 = true;
			for (int i = 0; i < t0.length; i++) 
			{
				if (t0[i] != null && !t0[i].isDone()) 
				{
					allT0 = false;
					break;
				}
			}
			if (allT0) return true;
			
			for (int i = 0; i < t1.length; i++) 
			{
				if (t1[i] != null && !t1[i].isDone()) 
				{
					allT1 = false;
					break;
				}
			}
			if (allT1) return true;
			return false;
		} 
		finally 
		{
			// Flush registered units, then every unit on each side
			Enumeration e = hiddenTable.keys();
			while (e.hasMoreElements()) 
			{
				Cell unit = (Cell)e.nextElement();
				Integer damage = (Integer)hiddenTable.get(unit);
				unit.flush(pendingVector, damage.intValue());
			}
			
			for (int i = 0; i < t0.length; i++) 
			{
				Cell unit;
				if ((unit = t0[i]) != null) unit.flush(pendingVector);
			}
			
			for (int i = 0; i < t1.length; i++) 
			{
				Cell unit;
				if ((unit = t1[i]) != null) unit.flush(pendingVector);
			}
			
			for (int i = 0; i < t2.length; i++) 
			{
				Cell unit;
				if ((unit = t2[i]) != null) unit.flush(pendingVector);
			}
			
			for (int i = 0; i < t3.length; i++) 
			{
				Cell unit;
				if ((unit = t3[i]) != null) unit.flush(pendingVector);
			}
			
			// Clear Temp References
			Resources.sideA = null;
			Resources.sideC = null;
			Resources.sideB = null;
			Resources.sideD = null;
		}
	}
	
	public static void registerOrder(Cell entity, int amount, boolean force) 
	{
		if (!force) 
		{
			// Without force, a unit is recorded only if it is not done and has actions, skills, or
			// more than two queued entries. Storing the same unit again replaces its amount,
			// because Hashtable keys are unique.
			if ((entity.actionCount() != 0 || entity.skillCount() != 0 || entity.queue.size() > 2) && !entity.isDone()) 
			{
				hiddenTable.put(entity, new Integer(amount));
			}
		} 
		else 
		{
			hiddenTable.put(entity, new Integer(amount));
		}
	}
	
	/**
	 * Lifecycle: App pause
	 */
	protected final void hideNotify() 
	{}
	
	/**
	 * Lifecycle: App resume
	 */
	protected final void showNotify() 
	{
		// On resume during a battle, only the first queued type-32 message is removed.
		if (battleIndex > -1) 
		{
			for (int i = 0; i < eventQueue.size(); i++) 
			{
				Message t;
				if ((t = (Message)eventQueue.elementAt(i)).type() == 32) 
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
						Object[] s = (Object[])slots[k];
						byte[] s0 = (byte[])s[4];
						avatarImage = Image.createImage(s0, 0, s0.length);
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
		BattleQueue session = queue;
		// A separate task command goes out only when the queue does not cancel a flagged task with
		// this id. The message is enqueued in either case.
		if (!session.cancelTaskIfFlagged(id, false)) 
		{
			sendTaskCommand((short)id);
		}
		enqueueTask(msg);
	}
}
