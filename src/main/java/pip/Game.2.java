package pip;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import pip.net.PacketWriter;

public final class Game extends GameCanvas implements Runnable {

    public static boolean isRunning = false;
    public static Game instance;
    public static Display display;
    public static GameScreen currentScreen;

    
    private static boolean isPaused = false;
    
    public static long frameTime;
    private static short idleTimer = 0;
    public static BattleQueue battleQueue;
    public static Player player;
    public static short tileWidth;
    public static short tileHeight;
    public static short screenWidth;
    public static Hashtable dataTable = new Hashtable();
    public static boolean toolbarShown = false;
    private static byte MAX_LOG_ENTRIES = 20;
    private static int offsetY = -2147483648;
    public static short frameScalerConstant = -1;
    public static Actor[] entities = null;
    public static Hashtable entityTimers = new Hashtable();
    private static String[] topBarIconLabelsStrings = new String[]{"发起聊天", "", "", "", "", "", "", "地图开关", "", "改变称号", "回复密聊", ""};
    private static Graphics bufferGraphics;
    public static Hashtable playerInfo = new Hashtable();
    public static Hashtable names = new Hashtable();
    public static Image[] topBarIconImages = null;
    private static byte[] topBarIconsByte = new byte[3];
    public static short[] topBarIconsShort = new short[3];
    private static long[] topBarIconsTimer = new long[3];
    private static long[] topBarIconAdds = new long[3];
    public static byte[] typeGroups = new byte[]{1, 1, 1, 2, 2, 2, 2, 2};
    public static byte[] typeValues = new byte[]{3, 7, 8, 5, 15, 13, 4, 9};
    public static Vector urgentMessages = new Vector();
    public static Vector chatMessages = new Vector();
    private static String[] messageLines = null;
    private static boolean messageShown = false;
    private static int offsetXforTopBar;
    private static int offsetYforTopBar;
    private static int offsetForNoticeMessage;
    public static boolean autoMode;
    public static boolean autoBlocked;
    public static byte targetMode;
    public static int targetId;
    public static int currentIndex;

    public static void setScreen(GameScreen gameScreen) {
        if (instance != null && !instance.isShown()) {
            display.setCurrent((Displayable) instance);
        }
        currentScreen = gameScreen;
        // Runs after the swap so the previous screen is no longer referenced when collection is
        // requested.
        System.gc();
    }
    
    private static void checkIdleTimeout() {
        if (!GameScreen.isConnected) {
            return;
        }
        boolean needsUpdate = false;

        // Each frame adds at least 75 ms. A sync is sent once the total passes 10000, when either
        // coordinate drifts more than 50 from the last synced one, or when sceneId differs from
        // frameScalerConstant.
        idleTimer += (short) (frameTime < 75L ? 75 : frameTime);

        if (idleTimer > 10000) {
            needsUpdate = true;
        } else if (Math.abs(player.posX - player.syncedX) > 50 || Math.abs(player.posY - player.syncedY) > 50) {
            needsUpdate = true;
        } else if (player.sceneId != frameScalerConstant) {
            needsUpdate = true;
        }

        if (needsUpdate) {
            sendSyncRequest();
        }
    }
    
    private static void updateTimers() {
        if (entityTimers == null) return;
    
        // Only positive counters are lowered, by the frame time with a floor of 75 ms. A 40 ms
        // frame still subtracts 75, so counters can end below zero. Putting to an existing key
        // during key enumeration adds no new keys.
        for (Enumeration keys = entityTimers.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            int timeLeft = (Integer) entityTimers.get(key);
            if (timeLeft > 0) {
                int deltaTime = (int) (frameTime < 75L ? 75 : frameTime);
                entityTimers.put(key, new Integer(timeLeft - deltaTime));
            }
        }
    
        for (int i = 0; entities != null && i < entities.length; i++) {
            Actor actor = entities[i];
            if (actor == null) continue;
    
            Integer timeLeft = (Integer) entityTimers.get(new Integer(actor.id));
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
                entityTimers.remove(new Integer(actor.id));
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
    public static int sendValues(byte flag, Object[] values, boolean isTimed, long delay) {
        PacketWriter writer = new PacketWriter(flag);
        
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
                writer.delay = delay;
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
        // messages. When both lists are exhausted after a message was shown, isPaused is set once.
        if (messageLines == null) {
            NetMessage currentMessage = claimMessage(urgentMessages);
            if (currentMessage == null) {
                currentMessage = claimMessage(chatMessages);
            }
    
            if (currentMessage == null) {
                if (messageShown) isPaused = true;
                messageShown = false;
                return;
            }
    
            String fullMessage = currentMessage.texts[0] + "：" + currentMessage.texts[1];
            messageLines = wrapText(fullMessage, screenWidth - 20, GameScreen.font);
    
            offsetXforTopBar = Sprite.colors[currentMessage.flags[3]];
            // Scrolling starts at -36 plus half a line, so text enters from below the band. The
            // message is dropped once the offset passes its full height: three 12 px lines clear
            // after 36.
            offsetYforTopBar = -36 + GameScreen.font.getHeight() / 2;
            offsetForNoticeMessage = 0;
            messageShown = true;
        }
    
        // This counter goes from 0 to 1 and is reset on every call, so offsetYforTopBar advances
        // one pixel per update.
        offsetForNoticeMessage++;
        if (offsetForNoticeMessage > 0) {
            offsetForNoticeMessage = 0;
            offsetYforTopBar++;
        }
    
        if (offsetYforTopBar > messageLines.length * GameScreen.font.getHeight()) {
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
    
    public static void updatePresence(int id, short optionLevel, boolean isDead, boolean showState) {
        Integer npcId = new Integer(id);
        String[] npcInfo = (String[]) playerInfo.get(npcId);
        if (npcInfo == null) return;
    
        if (isDead) {
            npcInfo[1] = "在线";
        } else {
            npcInfo[1] = "离线";
        }
    
        if (showState) {
            npcInfo[2] = String.valueOf(optionLevel);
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
     * The index must be below 3 and topBarIconImages must already be loaded. The stored width
     * drives the layout in drawIcons.
     */
    public static void enableIcon(byte index) {
        topBarIconsByte[index] = 1;
        topBarIconsTimer[index] = 300000L;
        topBarIconAdds[index] = 300000L;
        topBarIconsShort[index] = (short) topBarIconImages[index].getWidth();
    }
    
    public static void disableIcon(byte iconIndex) {
        topBarIconsByte[iconIndex] = 0;
        topBarIconsTimer[iconIndex] = 0L;
        topBarIconAdds[iconIndex] = 0L;
        topBarIconsShort[iconIndex] = 0;
    }
    
    /**
     * Icons pack leftward from the right edge, each taking its width plus 2 px. State 1 is drawn;
     * any other nonzero state only reserves space. The anchor 20 is TOP | LEFT.
     */
    private static void drawIcons(Graphics graphics) {
        int xOffset = 0;
        for (int i = 0; i < topBarIconsByte.length; i++) {
            if (topBarIconsByte[i] != 0) {
                xOffset += topBarIconsShort[i] + 2;
                if (topBarIconsByte[i] == 1) {
                    graphics.drawImage(topBarIconImages[i], screenWidth - xOffset, 0, 20);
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
                
        if (toolbarShown) {
            // When the toolbar is shown and currentIndex is negative, the band sits 24 px higher.
            if (currentIndex < 0) {
                offsetY = getHeight() - 36 - 24;
            } else {
                offsetY = getHeight() - 36;
            }
        } else {
            offsetY = getHeight() - 36;
        }
        
        GameScreen.drawImageBand(gfx, -1610612736, 0, offsetY, screenWidth, 36);

    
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
                int messageY = offsetY - offsetYforTopBar + GameScreen.font.getHeight() * l;
    
                // Draws only lines from one line above the band down to the canvas bottom.
                if (messageY <= endY && messageY >= startY) {
                    gfx.setColor(offsetXforTopBar);
                    gfx.drawString(messageLines[l], 9, messageY, Graphics.TOP | Graphics.LEFT);
                }
            }
    
            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    private static void updateAuto() {
        if (autoMode && GameScreen.isConnected && wasPressed(10, true) && !player.busy && !autoBlocked) {
            if (targetMode == 1) {
                // Key 10 sends packet 44 for the target. The final byte is 0 when targetMode is 1
                // and 1 when targetMode is 0.
                sendValues((byte) 44, new Object[]{new Integer(targetId), new Integer(0), new Byte((byte) 0)}, false, 0L);
            } else if (targetMode == 0) {
                sendValues((byte) 44, new Object[]{new Integer(targetId), new Integer(0), new Byte((byte) 1)}, false, 0L);
            }
        }
        
        // Active, unblocked auto mode with a nonzero targetMode uses the top bar labels; every
        // other case uses menuLabels. Key 11 + i runs entry i, and empty labels are ignored.
        if (autoMode && !autoBlocked && targetMode != 0) {
            for (int i = 0; i < topBarIconLabelsStrings.length; i++) {
                if (wasPressed(11 + i, true)) {
                    String command = topBarIconLabelsStrings[i];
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
            
            if (wasPressed(4, true) && Actor.selectedId > 0) {
                sendValues((byte) 81, new Object[]{"touch " + String.valueOf(Actor.selectedId)}, false, 0L);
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

}
