package pip;
import java.util.Hashtable;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * A canvas whose static fields hold the shared game and screen state. The touch handlers turn taps
 * into keyPressed and keyReleased calls, so all input ends up in the key handlers.
 */
public final class Game extends GameCanvas implements Runnable {
    public static boolean running = false;
    public static Game instance; // 当前游戏实例

    public static GameScreen dialog; // 前景对话框画面
    public static Player player; // 玩家角色
    private static short mapWidth; // 地图宽度
    private static short mapHeight; // 地图高度
    public static short tileWidth, tileHeight; // 地图格的宽度和高度
    public static short cameraX; // 相机 X 坐标值
    public static short cameraY; // 相机 Y 坐标值
    public static short screenWidth; // 地图画面宽度
    public static short screenHeight; // 地图画面高度
    /**
     * Holds 1 to 4, the negation of the last movement key code sent by a tap or drag. It is 0
     * until the first one.
     */
    private static byte fadeLevel; // 描述主角移动方向
    public static boolean attackPending = false; // 左上角按钮切换的开关，为 true 时底部按钮可用
    public static boolean bottomMenuOpen = false; // 是否正在显示底部新菜单

    private static byte maxEntries = 20;

    private static short[][] tileData;

    public static short activeTaskId = -1, focusIndex = -1;
    public static byte msgFlag = -1, mapVersion = -1, msgArg2 = -1;
    // 菜单项文字
    private static String[] menuEntries = {"发起聊天", "", "", "", "", "", "", "地图开关", "",
            "改变称号", "回复密聊", ""};
    private static byte[] keyMap = new byte[]{-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
    public static short dragging; // 触屏状态：0 为按下，1 为抬起
    public static short mpValue, expValue; // 触屏的 X、Y 坐标

    public static Hashtable cache = new Hashtable();
    public static boolean[] enabledTiles = new boolean[]{true, true, true, true, true, true, false, true};
    public static boolean autoBattle;
    public static boolean bottomButtonDisabled;

    public static int battleIndex;
    private static int indexE;

    public static void requestLocate() {
        // 地图数据或玩家未加载完毕
        if (player == null || activeTaskId <= 0) return;

        String msg = "正在计算位置，请稍候......";

        // 玩家坐标超出地图范围
        if (
          player.getTileX() > mapWidth ||
            player.getTileY() > mapHeight ||
            player.x < 0 ||
            player.y < 0
        ) {
          // The low nibble of msgFlag is packed under focusIndex. Example: focusIndex 3 and
          // msgFlag 5 give 0x35 = 53. msgFlag -1 contributes 15. The result is cut to a short.
          showMessage(4000, (short) (focusIndex << 4 | msgFlag & 0xf), mapVersion, msgArg2, msg);
          return;
        }
        else if (isBlocked(player.x, player.y)) {
            if (player.attachment != null) {
                showMessage(4000, activeTaskId, player.getTileX(), player.getTileY(), msg);
                return;
            } else {
              showMessage("您没有卡死", (byte) 1);
              return;
            }
        }

        boolean isFound = false;
        int n = player.getTileX(), n2 = player.getTileY();
        int n5 = 0, n6 = 0;

        // 由近及远最多搜索 4 圈
        for (int i = 1; i < 5; i++) {
            outer: {
                for (n5 = n - i; n5 <= n + i; n5++) {
                    for (n6 = n2 - i; n6 <= n2 + i; n6++) {

                        // 只检查这一圈的四个角
                        if (Math.abs(n5 - n) >= i && Math.abs(n6 - n2) >= i) {
                            if (isBlocked(n5 * Game.tileWidth, n6 * Game.tileHeight)) {
                                isFound = true;
                                // The labelled break exits before the loop increments, so n5 and
                                // n6 still hold the matching tile when isFound is true.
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
          showMessage(4000, activeTaskId, n5, n6, msg);
          return;
        }
        showMessage(4000, (short) (focusIndex << 4 | msgFlag & 0xf), mapVersion, msgArg2, msg);
    }

    private static boolean isBlocked(int posX, int posY) {
        boolean isBlocked = false;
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
            isBlocked = true;
            break;
        }
        return isBlocked;
    }

    protected final void pointerPressed(int x, int y) {
        // 捕获异常直接在结尾处打印出来
        try
        {
            // 左上角的开关按钮
            if (x > 0 && x < 24 && y > 0 && y < 24) {
                if (attackPending)
                    attackPending = false;
                else attackPending = true;
                repaint();
                return;
            }

            int begX, barY, n5, n6;

            // 如果屏幕上没有显示前景对话框
            if (dialog == null) {

                // 底部按钮栏上的按下不做处理，留给抬起时处理
                begX = screenWidth / 2 - 120;
                barY = screenHeight - 12;
                if (attackPending && y > barY - 12 && y < barY + 12) {
                    for (int i = 1; i < 10; i++) {
                        if (x > begX + i * 24 && x < begX + (i + 1) * 24) {
                            return;
                        }
                    }
                }

                if (battleIndex >= 0) {
                    // 记录按下的坐标
                    dragging = 0;
                    mpValue = (short) x;
                    expValue = (short) y;
                    return;
                }

                n5 = player.x - cameraX;
                n6 = player.y - cameraY;

                // 按点击位置相对人物的方向移动
                // 直接对比点击坐标和人物在屏幕上的坐标即可
                if (n5 < x) { // 点击在人物右侧
                    // A tap counts as "right" when the vertical offset is smaller than the
                    // horizontal one. Example: player at (100,100) and a tap at (130,110) gives dx
                    // 30 and dy 10, so key -4 is sent. Taps exactly on a diagonal, or in the
                    // player's own column, send no key.
                    if (y < n6 + x - n5 && y > n6 - x + n5) { // 右方
                        fadeLevel = 4;
                        keyPressed(-4);
                        return;
                    }
                    if (y > n6 + x - n5) { // 下方
                        keyPressed(-2);
                        fadeLevel = 2;
                        return;
                    }
                    if (y < n6 - x + n5) { // 上方
                        keyPressed(-1);
                        fadeLevel = 1;
                        return;
                    }
                }
                else if (n5 > x) { // 点击在人物左侧
                    if (y < n6 + n5 - x && y > n6 - n5 + x) { // 左方
                        keyPressed(-3);
                        fadeLevel = 3;
                        return;
                    }
                    if (y > n6 + n5 - x) { // 下方
                        keyPressed(-2);
                        fadeLevel = 2;
                        return;
                    }
                    if (y < n6 - n5 + x) { // 上方
                        keyPressed(-1);
                        fadeLevel = 1;
                    }
                }
            } else {
                // 前景对话框非空，记录按下的位置
                dialog.mode = 0;
                dialog.anchorX = (short) x;
                dialog.anchorY2 = (short) y;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    protected final void pointerReleased(int x, int y) {
        // 左上角的开关按钮在按下时已处理
        if (x > 0 && x < 24 && y > 0 && y < 24) return;

        int n5, n6, i, n12;
        Throwable failure;
        try
        {
            // 显示了底部新菜单
            if (bottomMenuOpen) {
                if (y > screenHeight - 48 && y < screenHeight - 24) {

                    n5 = 2 * (screenWidth / 8);

                    // 菜单按钮的尺寸是 24 x 24
                    if (x > n5 - 12 && x < n5 + 12) {
                        keyPressed(55);
                        keyReleased(55);
                    }
                    if (x > screenWidth - n5 - 12 && x < screenWidth - n5 + 12) {
                        keyPressed(57);
                        keyReleased(57);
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
                    n5 = screenWidth / 8;
                    n6 = screenHeight - 12;
                    if (dialog.screenType == 3
                        || (dialog.screenType == 1 && (dialog.menuState == 11))
                        || dialog.screenType == 7
                    ) {
                        // 记录抬起的位置
                        dialog.mode = 1;
                        dialog.anchorX = (short) x;
                        dialog.anchorY2 = (short) y;
                        mpValue = (short) x;
                        expValue = (short) y;
                        dragging = 1;
                    }

                    // 底部菜单按钮区域
                    if (y > n6 - 12 && y < n6 + 12) {
                        // 一共 7 个按钮
                        for (i = 1; i < 8; i++) {
                            // 检测在第 i 个菜单按钮上
                            if (x > n5 * i - 12 && x < n5 * i + 12) {
                                // The bottom buttons act only while the top-left toggle is on.
                                // Otherwise the release is dropped.
                                if (!attackPending) return;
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
                    n5 = screenWidth / 8;
                    n6 = screenHeight - 12;

                    // Only the first and seventh button positions respond here, and they respond
                    // whether or not the toggle is on.
                    if (y > n6 - 12 && y < n6 + 12) {
                        // 左侧按钮
                        if (x > n5 - 12 && x < n5 + 12) {
                            keyPressed(-6);
                            keyReleased(-6);
                        }
                        // 右侧按钮
                        if (x > n5 * 7 - 12 && x < n5 * 7 + 12) {
                            keyPressed(-7);
                            keyReleased(-7);
                            return;
                        }
                    }
                    return;
                }

                dialog.mode = 1;
                dialog.anchorX = (short) x;
                dialog.anchorY2 = (short) y;
                mpValue = (short) x;
                expValue = (short) y;
                dragging = 1;
                return;
            }

            if (battleIndex >= 0) {
                if (attackPending) {
                    // 右侧的两个按钮
                    if (x > screenWidth - 32 && x < screenWidth - 8 && y > 8 && y < 32) {
                        keyPressed(48);
                        keyReleased(48);
                        // The touch state is reset to zeros so a tap on these two buttons is not
                        // also recorded as a release.
                        dragging = 0;
                        mpValue = 0;
                        expValue = 0;
                        return;
                    }
                    if (x > screenWidth - 32 && x < screenWidth - 8 && y > 38 && y < 62) {
                        keyPressed(42);
                        keyReleased(42);
                        dragging = 0;
                        mpValue = 0;
                        expValue = 0;
                        return;
                    }
                    // 底部的 7 个按钮
                    n5 = screenWidth / 8;
                    // In battle the button row sits 30 px higher than the dialog row.
                    n6 = screenHeight - 42;
                    if (y > n6 - 12 && y < n6 + 12) {
                        for (i = 1; i < 8; i++) {
                            if (x > n5 * i - 12 && x < n5 * i + 12) {
                                switch (i) {
                                    case 1:
                                        keyPressed(-6);
                                        keyReleased(-6);
                                        // Here break only leaves the switch, unlike the returns
                                        // elsewhere. The release below is still recorded as
                                        // dragging 1 at this point after the key is sent.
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
                dragging = 1;
                mpValue = (short) x;
                expValue = (short) y;
                return;
            }

            // This releases the movement key that the last tap or drag pressed. fadeLevel is not
            // cleared here, so later releases outside battle and dialogs send the same release
            // again.
            switch (fadeLevel) {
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
            if (autoBattle && !bottomButtonDisabled && x > screenWidth - 48 && x < screenWidth && y > screenHeight - 48 && y < screenHeight - 24) {
              keyPressed(-6);
              keyReleased(-6);
              return;
            }

            n5 = screenWidth / 2 - 120;
            n6 = screenHeight - 12;
            // 底部按钮栏，共 10 个按钮
            if (y > n6 - 12 && y < n6 + 12) {
                for (i = 0, n12 = n5; i < 10; i++) {
                    if (!(x > n12 + i * 24 && x < n12 + (i + 1) * 24))
                        continue;
                    // While the toggle is off, a release on a bar button returns without sending a
                    // key or recording the release.
                    if (!attackPending) return;
                    switch (i) {
                        case 0:
                            keyPressed(-6);
                            keyReleased(-6);
                            return;
                        case 1:
                            // Codes 48 to 57, 35 and 42 are the MIDP Canvas codes for the keypad
                            // digits, # and *.
                            keyPressed(49);
                            keyReleased(49);
                            return;
                        case 2:
                            keyPressed(51);
                            keyReleased(51);
                            return;
                        case 3:
                            keyPressed(55);
                            keyReleased(55);
                            return;
                        case 4:
                            keyPressed(57);
                            keyReleased(57);
                            return;
                        case 5:
                            keyPressed(-5);
                            keyReleased(-5);
                            return;
                        case 6:
                            keyPressed(48);
                            keyReleased(48);
                            return;
                        case 7:
                            keyPressed(35);
                            keyReleased(35);
                            return;
                        case 8:
                            keyPressed(42);
                            keyReleased(42);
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
            dragging = 1;
            mpValue = (short) x;
            expValue = (short) y;
            return;
        } catch (Throwable e) {
            failure = e;
        }

        // Every path inside the try returns, so this line runs only after an exception has been
        // caught.
        failure.printStackTrace();
    }

    protected final void pointerDragged(int x, int y) {
        int n2, n3;
        try {
            // 如果显示了前景对话框
            if (dialog != null) return;

            // Neither a dialog nor a non-negative battleIndex allows drag steering.
            if (battleIndex >= 0) return;

            // 按拖动位置相对人物的方向切换移动按键
            n2 = player.x - cameraX;
            n3 = player.y - cameraY;

            if (n2 < x) {
                if (y < n3 + x - n2 && y > n3 - x + n2) {
                    // The key is changed only when the region changes, so repeated drag events
                    // within one region send nothing.
                    if (fadeLevel == 4) return;
                    // The old direction is released before the new one is pressed, using the
                    // negation of fadeLevel. Example: moving from right (4) to down releases -4,
                    // then presses -2. If no tap has set fadeLevel yet, key code 0 is released.
                    Game.this.keyReleased(0 - fadeLevel);
                    fadeLevel = 4;
                    Game.this.keyPressed(-4);
                    return;
                }
                if (y > n3 + x - n2) {
                    if (fadeLevel == 2) return;
                    Game.this.keyReleased(0 - fadeLevel);
                    Game.this.keyPressed(-2);
                    fadeLevel = 2;
                    return;
                }
                if (y < n3 - x + n2) {
                    if (fadeLevel == 1) return;
                    Game.this.keyReleased(0 - fadeLevel);
                    Game.this.keyPressed(-1);
                    fadeLevel = 1;
                    return;
                }
            } else if (n2 > x) {
                if (y < n3 + n2 - x && y > n3 - n2 + x) {
                    if (fadeLevel == 3) return;
                    Game.this.keyReleased(0 - fadeLevel);
                    Game.this.keyPressed(-3);
                    fadeLevel = 3;
                    return;
                }
                if (y > n3 + n2 - x) {
                    if (fadeLevel == 2) return;
                    Game.this.keyReleased(0 - fadeLevel);
                    Game.this.keyPressed(-2);
                    fadeLevel = 2;
                    return;
                }
                if (y < n3 - n2 + x) {
                    if (fadeLevel == 1) return;
                    Game.this.keyReleased(0 - fadeLevel);
                    Game.this.keyPressed(-1);
                    fadeLevel = 1;
                    return;
                }
            }
            return;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
