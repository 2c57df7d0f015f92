package game;

/**
 * Names of the gathering skills that resource nodes ask for; the skill id of a node starts at
 * 15, so the name of skill s is skillNames[s - 15].
 */
public class PlayerData {

    /** 15 mining, 16 logging, 17 herb gathering, 18 hunting, 19 fishing. */
    public static String[] skillNames = {"\u91c7\u77ff", "\u4f10\u6728", "\u91c7\u836f", "\u72e9\u730e", "\u9493\u9c7c"};
}
