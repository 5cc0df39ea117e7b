/**
 * Static game data: the name letters, the rows of the "word" image that hold the menu labels,
 * and the texts of the story stages.
 */
public class GameData {
    /** Keys 2 to 6 and 8 take three letters each, keys 7 and 9 four. */
    public static final char[] keyChars = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * Row 0: adventure, challenge I, challenge II, records, help, credits, settings, exit. Row 1:
     * continue, new game. Help, credits and settings share the rows of their screen titles.
     */
    public static final byte[][] menuLabelRows = {
        {0, 2, 3, 4, 5, 6, 7, 8},
        {9, 11}
    };

    /** The pause menu: resume, help, credits, sound, quit. */
    public static final byte[] menuLabels = {12, 5, 6, 7, 14};

    /**
     * Stage kinds 1 to 6: the opening story, the pig's words after seas 1 to 3, the sea
     * monster's words before the last sea, and the closing story.
     */
    public static final String[] stageTexts = {
        "很久很久以前，大海的尽头有一片绝望之海，传说那里埋葬着无尽的宝藏。/p"
            + "小猪乔巴得到了一张古老的海图，决定扬帆出海，去找到这份宝藏。/p"
            + "他要穿过四大海域，收集散落在海上的宝物，躲开漂来漂去的危险。/p"
            + "出发吧，乔巴！",
        "第一片海域终于闯过来了！/p前面的海浪更大，我可不能害怕！/p继续出发吧！",
        "第二片海域也闯过来了。/p海图上的路越来越远了。/p宝藏，我来了！",
        "第三片海域也被我征服了！/p只剩最后一片海域了。/p绝望之海就在它的后面！",
        "哈哈哈！小猪，你竟然来到了这里！/p过了这片海就是绝望之海。/p从来没有人能活着回去！/p想要宝藏？那就来试试吧！",
        "乔巴穿过了所有的海域，终于来到了绝望之海。/p"
            + "在海底的沉船里，他找到了传说中的宝藏！/p"
            + "原来最珍贵的宝藏，是一路上的勇气和冒险。/p"
            + "小猪乔巴的冒险，到这里就结束了。"
    };
}
