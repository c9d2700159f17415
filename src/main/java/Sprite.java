import java.io.DataInputStream;
import java.io.IOException;

/**
 * A boxer. The pose table comes from a pose file (GameCanvas.readSprite): frames[p] = [set,
 * damage, modifiers, then 10 point flags per frame of the set]. Modifiers bit 0 draws the pose
 * mirrored and the bits above it are a horizontal offset in pixels. Point flags: 1 vulnerable
 * (on points 5 to 7 a guard, on 8 a broken guard, on 9 an energy tick), 2 hitting, 4 open to a
 * knock-out, 8 open to a counter.
 * <p>
 * The player is moved by the fight code through setState. The opponent runs its Animation: each
 * key plays its poses in turn, and a finished key, a hit, a blocked punch or an incoming punch
 * takes one of the key's links. Link events: 0 the key has finished, 1 hit on the head (points
 * 0 and 1), 2 hit elsewhere, 3 hit by the power punch, 4 to 8 and 16 the stance of the player's
 * landing punch (see GameCanvas.getPowerLevel), 9 staggered. Forces of the link taken: type 0
 * sets the horizontal velocity to value * speed / 10 pixels per second; 7 is an unused slot.
 * <p>
 * Positions and velocities are in 1/1024 pixel and 1/1024 pixel per second.
 */
public class Sprite {

    public String name;

    public short[][] frames;

    public short[] ranges;

    public short baseFrame;

    public byte type;

    /** Body animation state, laid out as for GameCanvas.updateSprite. */
    public short[] primaryAnim = new short[6];

    public short[] secondaryAnim = new short[6];

    /** Behaviour of an opponent; null for the player. */
    public Animation anim;

    /** Health, 0 to maxHealth. */
    public short health;

    public short maxHealth;

    public int x;

    public int posY;

    public int offsetX;

    public int velX;

    public int velY;

    public boolean mirrored;

    /** Moved or changed pose since it was last drawn. */
    public boolean dirty;

    public boolean visible;

    /** Knocked down. */
    public boolean knockedDown;

    /** [0..3] the previous and [4..7] the current screen rectangle: left, top, right, bottom. */
    public short[] bounds = new short[8];

    /** Milliseconds left of a recoil; punches of a busy boxer do not count. */
    public int busy;

    /** Knock-downs left in this round; 0 means a technical knock-out. */
    public int knockDownsLeft;

    /** Knock-downs in this fight. */
    public int knockDowns;

    public int frameIndex;

    public int stepCount;

    public int elapsed;

    public int delay;

    /**
     * Steps the animation, the opponent's behaviour, the recoil and the movement. A rising sprite
     * (negative velY) stops on the stand line, posY 0.
     */
    public static void update(Sprite s, int dt) {
        if (s == null || s.frames == null) {
            return;
        }
        Animation a = s.anim;
        if (a != null) {
            a.finished = false;
        }
        if (s.busy > 0) {
            s.busy -= dt;
            if (s.busy < 0) {
                s.busy = 0;
            }
        }
        short[] state = s.primaryAnim;
        GameCanvas.updateSprite(state, dt);
        if (a != null && a.keys != null && (state[5] & 2) != 0) {
            byte[] key = a.keys[a.keyIndex];
            int step = key[2] + 1;
            if (step < key[1]) {
                key[2] = (byte) step;
                setState(s, GameCanvas.getRecordValue(key, step));
                state[5] &= ~1;
            } else {
                // In the fight the key's end links pick the next move; elsewhere the key repeats.
                if (GameCanvas.gameMode != 8) {
                    startKey(s, a.keyIndex);
                } else if (!react(s, 0)) {
                    startKey(s, a.params[3]);
                }
                a.finished = true;
            }
        }
        int oldX = s.x;
        int oldY = s.posY;
        s.x += s.velX * dt / 1000;
        int y = s.posY + s.velY * dt / 1000;
        if (s.velY < 0 && y < 0 && s.posY >= 0) {
            y = 0;
            s.velY = 0;
        }
        s.posY = y;
        if (s.x != oldX || s.posY != oldY) {
            s.dirty = true;
        }
    }

    /** Shows pose number pose from its first frame; the loop bit is left to the caller. */
    public static void setState(Sprite s, int pose) {
        short[] p = s.frames[pose];
        GameCanvas.setSpriteFrame(s.primaryAnim, p[0]);
        s.mirrored = (p[2] & 1) != 0;
        s.offsetX = p[2] >> 1;
        s.dirty = true;
    }

    /** Starts the opponent's key for situation slot (Animation.params). */
    public static void setAnimation(Sprite s, int slot) {
        if (s.anim == null || s.anim.keys == null) {
            return;
        }
        startKey(s, s.anim.params[slot]);
    }

    /** Length in ms of the opponent's whole current key, or of the player's current pose. */
    public static int getAnimationDuration(Sprite s) {
        Animation a = s.anim;
        if (a == null || a.keys == null) {
            return GameCanvas.getTotalDuration(s.primaryAnim);
        }
        byte[] key = a.keys[a.keyIndex];
        int total = 0;
        for (int i = 0; i < key[1]; i++) {
            short[] pose = s.frames[GameCanvas.getRecordValue(key, i)];
            total += GameCanvas.sumDurations(GameCanvas.spriteSets[pose[0]]);
        }
        return total;
    }

    public static void setVelX(Sprite s, int v) {
        s.velX = v;
    }

    public static void setVelY(Sprite s, int v) {
        s.velY = v;
    }

    /**
     * Puts the sprite v below its stand line and lets it rise back at v per second, so it comes
     * up in one second (the player's entrance at round start, its sinking while knocked down).
     */
    public static void setSpeed(Sprite s, int v) {
        s.posY = v;
        s.velY = -v;
        s.dirty = true;
    }

    public static void setX(Sprite s, int x) {
        s.x = x;
        s.dirty = true;
    }

    /**
     * Keeps the last rectangle in bounds[0..3] and puts in bounds[4..7] the screen rectangle that
     * GameCanvas.drawSprite(s, g, sx, sy) covers; it is empty when nothing is shown.
     */
    public static void updateBounds(Sprite s, short sx, short sy) {
        short[] b = s.bounds;
        b[0] = b[4];
        b[1] = b[5];
        b[2] = b[6];
        b[3] = b[7];
        GameCanvas.drawingSprite = s.mirrored;
        boolean shown = GameCanvas.copySpriteShape(s.primaryAnim, b, 4);
        GameCanvas.drawingSprite = false;
        if (!shown || b[4] > b[6]) {
            GameCanvas.resetBounds(b, 4);
            return;
        }
        int dx = sx + (s.x >> 10) + s.offsetX;
        int dy = sy + (s.posY >> 10);
        int anchor = s.primaryAnim[4];
        switch (anchor & 3) {
            case 0:
                dx += (GameCanvas.clipRight + GameCanvas.clipLeft) >> 1;
                break;
            case 1:
                dx += GameCanvas.clipLeft;
                break;
            case 2:
                dx += GameCanvas.clipRight;
                break;
        }
        switch (anchor & 12) {
            case 0:
                dy += GameCanvas.clipBottom;
                break;
            case 4:
                dy += GameCanvas.clipTop;
                break;
            case 8:
                dy += (GameCanvas.clipBottom + GameCanvas.clipTop) >> 1;
                break;
        }
        GameCanvas.offsetBounds(b, 4, dx, dy);
    }

    /** The opponent gets up (and is ready after loading): full health, centred, idle. */
    public static void reset(Sprite s) {
        stop(s);
        s.x = 0;
        s.health = s.maxHealth;
        if (s.anim != null && s.anim.keys != null) {
            startKey(s, s.anim.params[3]);
        }
    }

    /** The player gets up: standing on its line, no recoil, not moving. */
    public static void stop(Sprite s) {
        s.knockedDown = false;
        s.busy = 0;
        s.velX = 0;
        s.velY = 0;
        s.posY = 0;
        s.dirty = true;
    }

    /** Round start (and end of readSprite): centred and idle; health and knock-downs left are kept. */
    public static void prepare(Sprite s) {
        stop(s);
        s.x = 0;
        Animation a = s.anim;
        if (a != null && a.keys != null && a.keys.length > 0) {
            startKey(s, a.params[3]);
        } else if (s.frames != null && s.frames.length > 0) {
            setState(s, 0);
        }
    }

    /** The player at the start of a fight. */
    public static void resetStats(Sprite s) {
        stop(s);
        s.x = 0;
        s.health = s.maxHealth;
        s.knockDowns = 0;
    }

    /**
     * Loads an opponent: behaviour file 5/behaviour, pose file 5/poses, then the images of every
     * pose (for the look GameCanvas.activeLook, which the caller sets). part[0], when above 0, is
     * the boxer's health and part[1] is added to its guard skill.
     */
    public static void load(Sprite s, int poses, int behaviour, byte[] part) throws IOException {
        if (s.anim == null) {
            s.anim = new Animation();
        }
        GameCanvas.loadAnimation(s.anim, behaviour);
        DataInputStream in = GameCanvas.getTypedResourceStream(5, poses);
        try {
            GameCanvas.readSprite(s, in);
        } finally {
            in.close();
            GameCanvas.releaseResource(5, poses);
        }
        if (part != null && part.length > 1) {
            if (part[0] > 0) {
                s.maxHealth = part[0];
            }
            s.anim.guardSkill += part[1];
        }
        for (int i = 0; i < s.frames.length; i++) {
            GameCanvas.clampSpriteBounds(s.frames[i], true);
        }
        s.health = s.maxHealth;
        s.knockDowns = 0;
    }

    /** Drops the images of every pose (for the look GameCanvas.activeLook) and the poses. */
    public static void unload(Sprite s) {
        if (s == null) {
            return;
        }
        if (s.frames != null) {
            for (int i = 0; i < s.frames.length; i++) {
                try {
                    GameCanvas.clampSpriteBounds(s.frames[i], false);
                } catch (Throwable e) {
                    // an image that is already gone needs no release
                }
            }
        }
        s.frames = null;
        s.knockedDown = false;
        s.dirty = false;
        GameCanvas.resetSprite(s.primaryAnim);
        if (s.anim != null) {
            s.anim.keys = null;
        }
    }

    public static void release(Sprite s) {
        unload(s);
    }

    /** Gives the sprite a behaviour; null makes it the player's. */
    public static void attach(Sprite s, Animation a) {
        s.anim = a;
    }

    /** Recovery between rounds: n health points, up to maxHealth. */
    public static void recover(Sprite s, byte n) {
        int v = s.health + n;
        if (v > s.maxHealth) {
            v = s.maxHealth;
        }
        s.health = (short) v;
    }

    /**
     * A punch of pose lands on point. The damage is pose[1]; at no health left the boxer is
     * knocked down. blowKind is -1 for a knock-out blow, 1 for the power punch, else 0. The opponent
     * reacts through its links (event 1, 2 or 3, else its hurt key); the player's pose is set by
     * the caller.
     */
    public static void hit(Sprite s, short[] pose, byte point, int blowKind) {
        int v = s.health - pose[1];
        if (v < 0) {
            v = 0;
        }
        s.health = (short) v;
        s.dirty = true;
        Animation a = s.anim;
        if (v == 0) {
            s.knockedDown = true;
            s.busy = 0;
            if (s.knockDownsLeft > 0) {
                s.knockDownsLeft--;
            }
            s.knockDowns++;
            if (a != null && a.keys != null) {
                startKey(s, a.params[0]);
            }
            return;
        }
        if (a != null && a.keys != null) {
            int event = 2;
            if (blowKind > 0) {
                event = 3;
            } else if (point < 2) {
                event = 1;
            }
            if (!react(s, event)) {
                startKey(s, a.params[1]);
            }
        }
    }

    /**
     * A recoil of amount * 10 ms, added to any recoil left. With interrupt set the opponent's move is
     * interrupted by its link for event 9; without it the move plays on but cannot hit.
     */
    public static void stagger(Sprite s, int amount, boolean interrupt) {
        s.busy += amount * 10;
        if (s.busy > 1000) {
            s.busy = 1000;
        }
        if (interrupt && s.anim != null && s.anim.keys != null && !s.knockedDown) {
            react(s, 9);
        }
    }

    /** The player's punch of stance kind is landing: the opponent may take a guard link. */
    public static void guardAgainst(Sprite s, int kind) {
        if (s.anim != null && s.anim.keys != null && !s.knockedDown) {
            react(s, kind);
        }
    }

    /** Caps the knock-downs left in this round at m (a foul during the opponent's count). */
    public static void capKnockDownsLeft(Sprite s, byte m) {
        if (s.knockDownsLeft > m) {
            s.knockDownsLeft = m;
        }
    }

    /** Starts key k at its first pose and stops any sway. */
    private static void startKey(Sprite s, int k) {
        Animation a = s.anim;
        a.keyIndex = k;
        a.finished = false;
        byte[] key = a.keys[k];
        key[2] = 0;
        s.velX = 0;
        s.velY = 0;
        setState(s, GameCanvas.getRecordValue(key, 0));
        s.primaryAnim[5] &= ~1;
    }

    /**
     * Rolls the current key's links for event: their chances add up in file order and the link
     * the roll falls in is taken, with its forces. Returns false when no link is taken.
     */
    private static boolean react(Sprite s, int event) {
        Animation a = s.anim;
        byte[] key = a.keys[a.keyIndex];
        int bonus = 0;
        if (event >= 4 && event != 9) {
            bonus = a.guardSkill;
        }
        int roll = GameCanvas.randomInt(100);
        int sum = 0;
        for (int j = 0; j < key[0]; j++) {
            if (GameCanvas.getRecordByte(key, j, 0) != event) {
                continue;
            }
            sum += GameCanvas.getRecordByte(key, j, 2) + bonus;
            if (roll < sum) {
                startKey(s, GameCanvas.getRecordByte(key, j, 1));
                int forces = GameCanvas.getRecordByte(key, j, 3);
                int at = GameCanvas.getRecordOffset(key, j) + 4;
                for (int f = 0; f < forces && f < 5; f++, at += 5) {
                    if (key[at] == 0) {
                        s.velX = (key[at + 1] * a.speed << 10) / 10;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
