/*
 * Holds two fixed string lists, hints and phrases, and loads a title plus 17 entries from a
 * stream, the same count as phrases holds.
 */
import java.io.DataInputStream;

//文字信息表, 文字信息静态化
public final class TextTable {

    public static String[] hints = {
        "兰花拂牌手！",
        "飘雪穿牌手！",
        "白驼雪山抓牌手！",
        "赤练毒牌手！",
        "寒冰神抓！",
        "金蛇游牌手！",
        "庖丁解牛抓牌手！",
        "五罗轻烟抓牌手！",
        "千手如来抓牌手！",
        "分筋错骨抓牌手！"
    };

    public static String[] phrases = {
        "快点啊！",
        "真急人！",
        "来张主吧！",
        "我抓我抓我抓抓抓！",
        "没办法，唉！",
        "这种牌都来！",
        "@",
        "定！@",
        "反！@",
        "@",
        "看我的，@",
        "牌好没办法！",
        "不好意思，我人品好！",
        "你也太弱了吧！",
        "靠，这烂牌！",
        "老天爷呀！",
        "惭愧的紧！"
    };
    public String title;
    public String[] entries;

    public final void load(java.io.DataInputStream in) {
        try {
            this.title = readString(in, 1);
            this.entries = new String[17];
            for (int i = 0; i < 17; i++) {
                this.entries[i] = readString(in, 1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each string is an unsigned length byte then that many UTF-8 bytes; a failed read yields
     * "error" for that string, and load goes on to the next.
     */
    private static String readString(java.io.DataInputStream in, int length) {
        try {
            byte[] data = new byte[in.readUnsignedByte()];
            in.readFully(data, 0, data.length);
            String text = new String(data, 0, data.length, "UTF-8");
            return text;
        } catch (Exception e) {
            return "error";
        }
    }
}
