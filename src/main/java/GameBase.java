/**
 * Declares the shared game-state fields and the abstract operations a concrete game supplies, from
 * round setup and dealing through bids, card play, scoring and encoding of state. The static rule
 * fields (noDeclarationRule, step, permanentTwos, declareWithJoker, jokerByColour) are shared by
 * every instance, while the rest are per instance. The constructor zeroes hand, pairs and slots
 * and sets selected, lastKey, cursor and target to -1; cells and grid stay null here.
 */
public abstract class GameBase {

    public int lives = 0;
    public int timer = 0;

    public static int noDeclarationRule = 0;
    public int phase = 0;

    public static int step = 1;
    public int timeLimit = 60;
    public static boolean permanentTwos = true;
    public static boolean declareWithJoker = false;
    public static boolean jokerByColour = false;
    public int turn = 0;

    public int state = 0;

    public int selected;
    public int score;
    public int delay = 10;
    public int lastKey;

    public int cursor;
    public int target;
    public int counter;
    public int[] pairs;
    public int[] hand;
    public int[][] cells;
    public int[][] grid;
    public int[] slots;

    public GameBase() {
        hand = new int[4];
        // The explicit zero loops repeat Java's default array fill, so a fresh instance starts
        // with every hand, pairs and slots entry at 0.
        for (int i = 0; i < hand.length; i++) {
            hand[i] = 0;
        }
        pairs = new int[2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = 0;
        }
        slots = new int[4];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        delay = 10;
        state = 0;
        // -1 lies outside any array index, so selected, lastKey, cursor and target start with
        // nothing chosen.
        selected = -1;
        score = 0;
        lastKey = -1;
        cursor = -1;
        target = -1;
        counter = 0;
    }

    public abstract void advance(int count);

    public abstract void init();

    public abstract void setLevel(int value);

    public abstract void clearState();

    public abstract void reset();
    public abstract void startRound();

    public abstract void endRound();

    public abstract void sortHand(int player);

    public abstract void setBid(int player, int delta);

    public abstract long encodeState(int param1, int param2);

    public abstract long decodeState(int param1, int param2);

    public abstract int getTurn();

    public abstract int scoreOf(int idx);

    public abstract void dealTo(int idx);

    public abstract void playCard(int player);
    public abstract int getSuit(int idx);

    public abstract int rankOf(int idx);
    public abstract int countOf(int index);

    public abstract int getCardAt(int idx);

    public abstract int pickCard(int player);

    public abstract boolean isValid(int rank);
    public abstract void selectCard(int index);

    public abstract int nextPlayer(int player);
    public abstract void discard(int player);

    public abstract boolean canPlay(int index);
    public abstract int getCount(int player);

    public abstract int getPower(int index);

    public abstract void removeCard(int idx);

    public abstract int evaluate(int player, int kind);

    public abstract int choose(int player, boolean flag);
    public abstract int chooseWith(int player, boolean flag, int teamFlag);

    public abstract void setCell(int row, int col);
}
