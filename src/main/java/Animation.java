/**
 * The opponent's behaviour, read from a behaviour file by GameCanvas.loadAnimation and
 * readAnimation. The player has none (Sprite.attach(player, null)).
 * <p>
 * A key is one move: keys[k] = [ndata, naxis, step, naxis pose indices, ndata links of 29
 * bytes]. The poses are played one after the other and step (key[2]) is the one on screen. A
 * link is [event, target key, chance in percent, force count, 5 forces of 5 bytes]; the events
 * and forces are described in Sprite.
 */
public class Animation {

    /** Points the player needs on a decision to beat this opponent (file byte times 1000). */
    public int pointsToWin;

    /** Guard skill: percentage points added to the chance of every guard link. */
    public byte guardSkill;

    /** Not used at run time. */
    public byte variant;

    /** Name shown on the right of the HUD. */
    public String name;

    public byte[][] keys;

    public int keyIndex;

    /** Sway speed in pixels per second for a force value of 10 in a velocity force. */
    public int speed;

    /** Set by Sprite.update on the step in which the current key played to its end. */
    public boolean finished;

    /**
     * Key for each situation: 0 knocked down, 1 hurt, 2 player down or lost, 3 idle, 4 lost on
     * points, 5 to 7 end of round 1 to 3.
     */
    public byte[] params = new byte[8];

    /** Presses the player needs to get up from knock-down k + 1. */
    public byte[] playerGetUpPresses = new byte[6];

    /** For this boxer's knock-down k + 1: [0] presses needed, [1] chance in percent per count. */
    public byte[][] getUpPressesAndChance = new byte[6][2];
}
