/**
 * Holds per-round values as plain public fields: phase and flags, lead and dealer, trick counts,
 * score, trump, bid, a 16-entry cards array and a 13-entry rankCounts array. reset returns every
 * field to zero or false; its single loop of 16 clears cards and, while c is below 13, rankCounts.
 */
public final class GameState {

    public int phase = 0;
    public boolean finished = false;
    public int pending = 0;
    public int lead = 0;
    public int dealer = 0;
    public int tricks;
    public int trick;
    public int score;
    public int trump;
    public int bid;
    public int[] cards;
    public int[] rankCounts;

    public GameState() {
        this.dealer = 0;
        this.tricks = 0;
        this.trick = 0;
        this.score = 0;
        this.trump = 0;
        this.bid = 0;
        this.cards = new int[16];
        this.rankCounts = new int[13];
    }

    public final void reset() {
        this.phase = 0;
        this.finished = false;
        this.pending = 0;
        this.lead = 0;
        this.dealer = 0;
        this.tricks = 0;
        this.trick = 0;
        this.score = 0;
        this.trump = 0;
        this.bid = 0;
        for (int c = 0; c < 16; c++) {
            if (c < 13) {
                this.rankCounts[c] = 0;
            }
            this.cards[c] = 0;
        }
    }
}
