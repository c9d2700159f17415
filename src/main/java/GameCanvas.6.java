import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{   
    private GameEngine engine;
    private volatile Thread gameThread = null;
    public boolean visible;
    public static boolean paused;
    public static int width;
    public static int height;
    public static int center;
    public Font font = null;
    public int fontHeight = 0;
    public static String annoucementText;
    public static int slotCount = 2;
    public static int[] y = new int[slotCount];
    public static int xOffset = 0;
    public static String[] texts;
    private String[] lines;
    public static int paddingTop;
    public boolean animating2 = true;
    public int alignX = 20;
    public int alignY;
    public static int lineGap = 3;
    public static int columnGap = 3;
    private Image image_floorTile;
    private String[] wrapAnnoucement;
    private static int[][] spriteMap_7x9;
    private static byte[][] backgroundsLevels;
    public static int roundNumber;
    public static byte currentMinigame;
    public static byte rgb;
    public static byte sub_currentBonus;
    public static byte __currentMinigame;
    public static int savedScore;
    public static byte numColor;
    public static short onGround2;
    public static byte ladderState;
    public static byte ladderHealth;
    public static int ladderScore;
    public static int trackingId;
    public static byte currentPart;
    public static GameEngine currentController;
    public static Object lock2;
    public static long seed;
    public static int frameTime;
    public static int lastTick;
    public static int tickDelta;
    public static int frameCount;
    public static int fps;
    public static byte partsPerCircuit;
    public static byte circuitCount;
    public static boolean startPush;
    public static short[] cloud2;
    public static int wipeLeft;
    public static int wipeRight;
    public static int candle;
    public static int idle;
    public static int messageHold;
    public static String statusMessage;
    public static byte nextMode;
    public static boolean showResultAnim;
    public static Sprite currentSprite;
    public static int healthMin;
    public static int poseOffset;
    public static short statusTimer;
    public static byte animationDirection;
    public static int statusMsgTime;
    public static short lightIntensity;
    public static int column;
    public static int score;
    public static int seconds;
    public static byte gameMode;
    public static boolean canMove2;
    public static int[] polygones;
    public static int polygoneCount;
    public static boolean canJump2;
    public static byte idleAnimation;
    public static boolean hitting;
    public static boolean firstWin;
    public static boolean allCircuitsDone;
    public static Sprite y2Sprite;
    public static byte startX;
    public static boolean aux;
    public static boolean bonusMultiplier;
    public static boolean canJump;
    public static boolean canShoot;
    public static boolean extraHp;
    public static short distanceX;
    public static int simulationSpeed;
    public static short messageIndex;
    public static Hashtable cache;
    public static Image[] images;
    public static short stateCounter;
    public static short[][] circuits;

    public static final void updateRespawn(int timeElapsed, int remainingDistance, int distance) {
        if (seconds == 0 && timeElapsed == 0) {
            beginRound((byte)1);
            setPhase((byte) 2);
            Sprite.setAnimation(currentSprite, 0);
            // The rise speed comes from the frame height difference, shifted left by 9 into the
            // fixed-point velocity scale.
            int sprite2RemainingTime = currentSprite.frameBounds[7] - currentSprite.frameBounds[5];
            Sprite.setVelY(currentSprite, sprite2RemainingTime << 9);
        }
        updatePhysics(timeElapsed);
        if (seconds <= 1000) return;
        boolean respawn = false;
        updateRound(timeElapsed, distance);
        if (stateCounter <= 0) respawn = true;
        if (respawn) {
            Sprite.reset(currentSprite);
            // Respawn places the sprite on the position from computeCurve before switching to mode
            // 8.
            currentSprite.x = (short) computeCurve();
            setMode((byte)8);
        }
    }

    public static final void updateWalking(int timeElapsed, int windX, int windY) {
        boolean done = false;
        Animation anim = currentSprite.anim;
        if (timeElapsed == 0) {
            simulationSpeed = 0;
            canJump2 = anim.frameIndex == (idleAnimation = anim.frameData[3]);
            messageIndex = -1;
        }
        updateRound(timeElapsed, 0);
        Sprite.update(y2Sprite, timeElapsed);
        Sprite.update(currentSprite, timeElapsed);
        if (startPush && seconds > 500) {
            if (y2Sprite.x != y2Sprite.targetX && (statusTimer & 16) == 0) {
                Sprite.knockBack(y2Sprite, (byte) (nextRandom(300) / 10));
                setFacing(true);
            }
            if (currentSprite.x != currentSprite.targetX) {
                Sprite.knockBack(currentSprite, (byte) (nextRandom(300) / 10));
                setFacing(false);
            }
            startPush = false;
            messageIndex = 31;
        }
        canJump2 &= !anim.finished;
        if (canJump2 && anim.frameIndex != idleAnimation || !canJump2 && seconds > 1000) {
            int y12 = 5 + poseOffset;
            if (anim.frameIndex != anim.frameData[y12]) {
                Sprite.setAnimation(currentSprite, y12);
            }
            setTarget(0, 0);
            // each velocity is moved toward zero without overshooting it
            int acceleration = timeElapsed * 120;
            int step = 0 < currentSprite.velX ? -acceleration : acceleration;
            int newVelocity = currentSprite.velX + step;
            // Clamp test: if step and the remaining gap (0 - newVelocity) differ in sign bit, the
            // step overshot zero, so the velocity stops at 0. Example: velX 500, timeElapsed 10
            // gives step -1200 and newVelocity -700; the gap 700 is positive while the step is
            // negative, so the result is 0.
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelX(currentSprite, newVelocity);
            step = 0 < currentSprite.velY ? -acceleration : acceleration;
            newVelocity = currentSprite.velY + step;
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelY(currentSprite, newVelocity);
            // The second sprite brakes faster, at 200 per time unit against 120 for the current
            // sprite, so it usually stops first.
            acceleration = timeElapsed * 200;
            step = 0 < y2Sprite.velX ? -acceleration : acceleration;
            newVelocity = y2Sprite.velX + step;
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelX(y2Sprite, newVelocity);
            step = 0 < y2Sprite.velY ? -acceleration : acceleration;
            newVelocity = y2Sprite.velY + step;
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelY(y2Sprite, newVelocity);
            updatePhysics(timeElapsed);
            // The walk ends only when all four velocity components are exactly zero, which the
            // overshoot clamps above guarantee in finite time, and after the pose animation has
            // had its full duration.
            if (currentSprite.velX == 0 && currentSprite.velY == 0 && y2Sprite.velY == 0 && y2Sprite.velX == 0) {
                int drawHeight = Sprite.getAnimationDuration(currentSprite);
                if (seconds >= drawHeight) done = true;
            }
        }
        if (done) {
            setAction(0);
            statusMessage = null;
            nextMode = 1;
            showResultAnim = false;
            if (healthMin == 180000) {
                showResultAnim = true;
            }
            statusMessage = getString(225);
            setMode((byte)12);
            currentSprite.velX = (currentSprite.velY = (y2Sprite.velX = (y2Sprite.velY = 0)));
            currentSprite.dirty = (y2Sprite.dirty = true);
            Sprite.setAnimation(currentSprite, 5 + poseOffset);
            resetState();
        }
    }

    public static final void updateState(int timeElapsed, int distance, int remainingDistance) {
        boolean done = false;
        boolean completedTrack = false;

        allCircuitsDone = false;
        firstWin = false;
        hitting = false;
        int nextState = -4;
        int nextcolumn = column;
        if (timeElapsed == 0) {
            int NX = 17;
            if (statusTimer == 0 && gameMode == 0) {
                // Each circuit row holds 2 header values followed by 4 values per column, so a row
                // of length 18 has (18 - 2) / 4 = 4 columns.
                int __maxColumns = (circuits[lightIntensity].length - 2) / 4;
                if (column == __maxColumns - 1) {
                    NX = 18 + lightIntensity;
                }
            }
            setAction(NX);
            // -2 clears bit 1 of the second sprite's flags.
            y2Sprite.stats[5] &= -2;
            if (animationDirection == 11) {
                Sprite.setAnimation(currentSprite, 4);
            }
        }
        updatePhysics(timeElapsed);
        Sprite.update(y2Sprite, timeElapsed);
        // Each car takes 11 consecutive ints in polygones; B walks the record starts while A
        // counts cars. A car is re-initialised once its second field passes 1024.
        for (int A = 0, B = 0; A < polygoneCount; ++A) {
            updateCar(polygones, B, timeElapsed);
            if (polygones[B + 1] > 1024L) {
                initCar(polygones, B);
            }
            B += 11;
        }
        int centerPlayer = getCachedSize(y2Sprite.stats);
        // The state switch below runs only once 1000 plus the cached size of the second sprite's
        // stats has elapsed. Until then only cars and physics advance.
        if (seconds < 1000 + centerPlayer) return;
        polygoneCount = 0;
        switch (gameMode) {
            case 0: {
                completedTrack = true;
                nextState = 60;
                if (lightIntensity < circuitCount){
                    __currentMinigame = 3;
                    savedScore = score;
                    rgb = (byte) (column + 1);
                    currentMinigame = (byte) lightIntensity;
                    if (animationDirection == 9 || animationDirection == 10) {
                        numColor++;
                    }
                }
                // Converts the column inside the current circuit into an absolute part number by
                // adding the earlier circuits' sizes. Note that this uses length / 4 here but
                // (length - 2) / 4 elsewhere.
                int localAbsCircuit = column;
                for (int lCircuit2 = 0; lCircuit2 < lightIntensity; ++lCircuit2) {
                    localAbsCircuit += circuits[lCircuit2].length / 4;
                }
                if (currentPart <= localAbsCircuit) {
                    if (localAbsCircuit == 0) {
                        firstWin = true;
                    }
                    currentPart = (byte) (localAbsCircuit + 1);
                }
                if (GameEngine.demoMode) {
                    currentMinigame = -1;
                    completedTrack = true;
                }
                if (localAbsCircuit >= GameEngine.demoLimit - 1 && GameEngine.demoLimit > -1 && GameEngine.demoMode) {
                    currentController.setState(87);
                    return;
                }
                short[] lCircuit = circuits[lightIntensity];
                if (column + 1 >= (lCircuit.length - 2) / 4) {
                    done = true;
                    // One bit per circuit in trackingId records completion. allCircuitsDone is
                    // raised only the first time the last circuit's bit gets set.
                    int localTrackMask = 1 << lightIntensity;
                    if ((trackingId & localTrackMask) == 0) {
                        if (lightIntensity == circuitCount - 1) {
                            allCircuitsDone = true;
                        }
                        trackingId |= localTrackMask;
                    }
                    currentMinigame = -1;
                }
                break;
            }
            case 1: {
                onGround2 = (short) (column + 1);
                // Wraps a negative part index into 0..partsPerCircuit-1 by adding whole multiples.
                // Example: -3 with 4 parts adds (3 / 4 + 1) * 4 = 4, giving 1.
                if (onGround2 < 0) {
                    onGround2 += ((-onGround2) / partsPerCircuit + 1) * (int) partsPerCircuit;
                }
                ladderState = 3;
                ladderHealth = (byte) y2Sprite.x;
                ladderScore = score;
                completedTrack = true;
                ++nextcolumn;
                break;
            }
            case 2: {
                nextState = 61;
                done = true;
                break;
            }
        }
        if (done) {
            insertSorted();
            completedTrack = true;
        }
        if (completedTrack) {
            saveGame(false);
        }
        // -4 is the sentinel for "no state chosen", which holds only in mode 1. In that case the
        // next column is started instead of changing state.
        if (nextState != -4) {
            if (nextState == 1) {
                requestState(20);
                return;
            }
            currentController.setState(nextState);
        } else {
            startLevel(nextcolumn);
        }
    }

    public static final void updateHurt(int timeElapsed, int distance, int remainingDistance) {
        if (timeElapsed == 0) {
            Sprite.setAnimation(currentSprite, 2);
            wipeRight = 0;
            wipeLeft = 0;
            statusMessage = getString(226);
        }

        int localDuration;
        int startRemainingTime = (localDuration = Sprite.getAnimationDuration(currentSprite)) + 4000;
        if (seconds < localDuration) {
            Sprite.update(currentSprite, timeElapsed);
        }else if (seconds > localDuration + 500) {
            // both wipes grow toward 716 without passing it
            int step = (timeElapsed << 1) / 3;
            wipeLeft += step;
            // Same sign-bit clamp as the velocity braking: once the step would carry the wipe past
            // 716 the value is pinned there. Example: timeElapsed 30 gives step 20; at wipeLeft
            // 710 the sum 730 leaves a gap of -14, so it becomes 716.
            if ((step & 0x80000000) != ((716 - wipeLeft) & 0x80000000)) {
                wipeLeft = 716;
            }
            wipeRight += step;
            if ((step & 0x80000000) != ((716 - wipeRight) & 0x80000000)) {
                wipeRight = 716;
            }
        }

        if (seconds > startRemainingTime) {
            addTime(-statusMsgTime);
            hitting = false;
            switch (gameMode) {
                case 0: {
                    // A life is consumed on each hurt. When the counter drops below zero the score
                    // is stored and the minigame is cleared before returning to state 60.
                    if (--sub_currentBonus < 0) {
                        insertSorted();
                        currentMinigame = -1;
                    }
                    __currentMinigame = 3;
                    saveGame(false);
                    currentController.setState(60);
                    break;
                }
                case 1: {
                    insertSorted();
                    currentController.setState(63);
                    onGround2 = 0;
                    saveGame(false);
                    return;
                }
                case 2: {
                    currentController.setState(61);
                    return;
                }
            }
        }

    }

    public static final void updateFlying(int timeElapsed, int windX, int windY) {
        boolean done = false;
        canMove2 = true;
        if (timeElapsed == 0) {
            messageHold = 600;
            if (statusMessage != null) {
                // A pending message starts one full screen width to the left, again in the
                // shifted-by-10 fixed point used for candle and idle.
                idle = -(width << 10);
            }
            resetSpriteFrame(cloud2);
            return;
        }

        updatePhysics(timeElapsed);
        for (int A = 0, B = 0; A < polygoneCount; ++A) {
            updateCar(polygones, B, timeElapsed);
            if (polygones[B + 1] > 1024L) {
                initCar(polygones, B);
            }
            B += 11;
        }
        if (nextMode == 10) {
            int maxVelY = height << 10;
            int step = timeElapsed * 100;
            if (maxVelY < y2Sprite.velY) step = -step;
            int newVelocity = y2Sprite.velY + step;
            // Moves velY toward maxVelY from either side and stops on it with the same sign-bit
            // overshoot check; the direction is flipped when the velocity is already above the
            // target.
            if ((step & 0x80000000) != ((maxVelY - newVelocity) & 0x80000000)) newVelocity = maxVelY;
            Sprite.setVelY(y2Sprite, newVelocity);
            Sprite.update(y2Sprite, timeElapsed);
        }
        if (seconds > 500) {
            int drawHeight = getCachedSize(cloud2);
            if (showResultAnim) {
                if (seconds > 500 && seconds - timeElapsed <= 500) {
                    GameEngine.playSound(131076);
                }
                // animation is done? -> finished
                if ((cloud2[5] & 2) == 0) {
                    updateSprite(cloud2, timeElapsed);
                } else if (seconds >= 500 + drawHeight + 2000) {
                    done = true;
                }
                if (GameEngine.demoMode && GameEngine.demoStartTime == -1L) {
                    GameEngine.demoStartTime = seed;
                }
            }else if (statusMessage == null && seconds >= 2500) done = true;

            if (statusMessage != null) {
                boolean iY = false;
                boolean iZ = false;
                boolean iAA = false;
                int fromm = 0;
                int too = 0;
                int vel = 0;
                int c = (paddingTop + 3) << 11;
                int cx2 = width << 10;
                int slideVel = timeElapsed * 200;

                // while the message is still left of the screen it moves down to its row
                if (candle < c && idle < 0) {
                    iY = true;
                    fromm = candle;
                    too = c;
                    vel = slideVel;
                }
                // at its row it slides in, waits for the hold time, then slides out to the right
                if (candle == c && idle < 0) {
                    iZ = true;
                    fromm = idle;
                    too = 0;
                    vel = timeElapsed * 350;
                } else if (candle == c && idle < cx2) {
                    if (messageHold == 0) {
                        iZ = true;
                        fromm = idle;
                        too = cx2;
                        vel = timeElapsed * 450;
                    } else {
                        iAA = true;
                        fromm = messageHold;
                        too = 0;
                        vel = -timeElapsed;
                    }
                }
                // once it is right of the screen it moves back up
                if (idle == cx2 && candle > 0) {
                    iY = true;
                    fromm = candle;
                    too = 0;
                    vel = -slideVel;
                }

                int result = fromm + vel;
                // Shared clamp for whichever quantity was chosen above: result is pinned to too
                // once vel would step past it. If none of the three branches matched, fromm, too
                // and vel are all 0 and nothing changes.
                if ((vel & 0x80000000) != ((too - result) & 0x80000000)) {
                    result = too;
                }
                if (iY) {
                    candle = result;
                }
                if (iZ) {
                    idle = result;
                }
                if (iAA) {
                    messageHold = result;
                }

                // The message sequence is complete only when it has left on the right and returned
                // to the top. The same frame can then also hand over to nextMode.
                if (idle == cx2 && candle == 0) {
                    done = true;
                }
            }
        }
        if (done) setMode(nextMode);
    }

    public static final void setEnemy(Sprite enemy) {
        distanceX = 0;
        bonusMultiplier = false;
        aux = false;
        y2Sprite = enemy;
        startX = 0;
    }

    public static final void paintEnemy(Graphics graphics, short x, short y) {
        paintSprite(y2Sprite, graphics, x, y);

    }

    public static final int handleInput(int timeElapsed, int keyStates, int pressedKeys) {
        int action = 16;
        // distanceX acts as a 0..100 energy gauge. The special move spends 33 of it, which is
        // applied here on the frame after it was triggered.
        if (distanceX > 100) {
            distanceX = 100;
        }
        if (extraHp) {
            distanceX -= 33;
            extraHp = false;
        }
        Sprite.update(y2Sprite, timeElapsed);
        if ((y2Sprite.stats[5] & 2) != 0 && startX != 8) {
            setPose(0);
            action = 3;
        }
        if ((y2Sprite.stats[5] & 4) != 0) {
            short[] frame = y2Sprite.shapes[startX];
            short frameIndex = y2Sprite.stats[1];
            int hitboxSize = indexOfEntry(frame, frameIndex);
            if ((frame[hitboxSize + 9] & 1) != 0) {
                refreshDisplay();
                addEnergy2(2);
            }
        }
        // States 0 and 13 accept new commands. State 8 is held only while one of the bits in 8194
        // stays down, and other states buffer presses in simulationSpeed for later.
        if (startX != 0 && startX != 13) {
            if (startX == 8) {
                if ((keyStates & 8194) == 0) {
                    setAction(0);
                    action = 3;
                }
            } else if (pressedKeys != 0) {
                switch (startX) {
                    case 10: 
                    case 11: 
                    case 12: 
                    case 14: {
                        break;
                    }
                    default: {
                        simulationSpeed = pressedKeys;
                    }
                }
            }
        } else {
            // A press buffered during a busy state is replayed here once, then cleared.
            int result = pickAction((long) keyStates, (long) (simulationSpeed != 0 ? simulationSpeed : pressedKeys));
            simulationSpeed = 0;
            if (result != 16) {
                action = result;
            }
        }
        return action;
    }

    public static final void setAction(int ax) {
        if (ax == 9) {
            Sprite.stagger(y2Sprite, 20, true);
            return;
        }
        setPose(ax);
    }

    public static final void setPose(int newState) {
        startX = (byte) newState;
        Sprite.setState(y2Sprite, newState);
    }

    public static final void addEnergy2(int amount) {
        // The energy gauge does not change while a special move's cost is still pending or while
        // bonusMultiplier is off. The amount is cast to byte, so it must fit in -128..127.
        if (!extraHp && bonusMultiplier) {
            distanceX += (byte) amount;
            if (distanceX < 0) {
                distanceX = 0;
            } else if (distanceX > 100) {
                distanceX = 100;
            }
            refreshDisplay();
        }
    }

    public static final void resetPlayer() {
        distanceX = 0;
        simulationSpeed = 0;
        setCanMove(true);
        setCanJump(true);
        setCanShoot(true);
        Sprite.resetStats(y2Sprite);
        setPose(0);
    }

    public static final void handleCollision(Sprite sprite2) {
        short[] v1World = y2Sprite.shapes[startX];
        Animation frame;
        byte[] frames = (frame = sprite2.anim).frames[frame.frameIndex];
        short[] v2World = sprite2.shapes[shapeIndex(frames, frames[2])];
        int offset = indexOfEntry(v1World, y2Sprite.stats[1]);
        int offset2 = indexOfEntry(v2World, sprite2.stats[1]);
        aux = false;
        short damage = 0;
        // Each shape entry holds 10 collision-point flags starting at its offset. Bit 2 marks a
        // hitting point and bit 1 a vulnerable one, and the first match in either direction ends
        // the check.
        for (byte collisionPoint = 0; collisionPoint < 10; ++collisionPoint) {
            if ((sprite2.stats[5] & 4) != 0 && sprite2.busy == 0 && (v2World[offset2 + collisionPoint] & 2) != 0 && (v1World[offset + collisionPoint] & 1) != 0) {
                Sprite.hit(y2Sprite, v2World, collisionPoint, 0);
                aux = true;
                y2Sprite.stats[5] |= 1;
                setEnergyHit(v2World[1] * 70);
                setFacing(true);
                int hurtState = 10;
                // The hurt pose depends on which points struck: points 2 or 3 give 12, point 0
                // alone gives 11, and anything else gives 10.
                if ((v2World[offset2 + 3] & 1) == 0 && (v2World[offset2 + 2] & 1) == 0) {
                    if ((v2World[offset2 + 0] & 1) != 0) {
                        hurtState = 11;
                    }
                } else {
                    hurtState = 12;
                }
                setPose(hurtState);
                addEnergy2(-5);
                simulationSpeed = 0;
                return;
            }
            if ((y2Sprite.stats[5] & 4) != 0 && y2Sprite.busy == 0 && (v1World[offset + collisionPoint] & 2) != 0 && (v2World[offset2 + collisionPoint] & 1) != 0) {
                boolean canLoseLife = true;
                boolean won = isBlocked(v1World, offset, v2World, offset2);
                boolean knockout = isKnockout(v1World, offset, v2World, offset2);
                Sprite.setStance(sprite2, getStance());
                byte[] frames2 = frame.frames[frame.frameIndex];
                short[] frame2;
                int v1 = indexOfEntry(frame2 = sprite2.shapes[shapeIndex(frames2, frames2[2])], sprite2.stats[1]);
                // Points 7, 6 and 5 of the struck sprite act as guards. They cancel the life loss
                // unless point 8 is also set, and a guard on 6 or 5 is ignored when the attacker's
                // own matching point is hitting.
                if ((frame2[v1 + 7] & 1) != 0) {
                    canLoseLife = false;
                    addEnergy2(-3);
                    Sprite.stagger(y2Sprite, 30, true);
                    setAction(9);
                } else if ((frame2[v1 + 6] & 1) != 0 && (v1World[offset + 6] & 2) == 0) {
                    canLoseLife = false;
                    addEnergy2(-3);
                    Sprite.stagger(y2Sprite, 50, true);
                } else if ((frame2[v1 + 5] & 1) != 0 && (v1World[offset + 5] & 2) == 0) {
                    canLoseLife = false;
                    addEnergy2(-3);
                    Sprite.stagger(y2Sprite, 50, true);
                }
                if (canLoseLife || (frame2[v1 + 8] & 1) != 0) {
                    boolean facing = false;
                    if (won) {
                        addEnergy2(34);
                        setPendingWait(200);
                        facing = true;
                    }
                    if (knockout) {
                        sprite2.x = 0;
                        facing = true;
                    }
                    if (facing) {
                        GameEngine.playSound(131075);
                    }
                    int direction = 0;
                    if (knockout) {
                        direction = -1;
                    } else if (startX == 5) {
                        direction = 1;
                    }
                    Sprite.hit(sprite2, v1World, collisionPoint, direction);
                    setFacing(false);
                    addTime((damage = v1World[1]) * 30);
                    setEnergyHit(damage * 70);
                }
                // damage stays 0 when the hit was fully blocked, so in that case this adds no
                // energy.
                if ((v1World[offset + 4] & 1) == 0) {
                    addEnergy2(damage >> 1);
                    refreshDisplay();
                }
                return;
            }
        }
        if (sprite2.busy == 0) {
            if ((v1World[offset + 7] & 1) != 0 && startX != 9 && ((v2World[offset2 + 0] & 2) != 0 || (v2World[offset2 + 1] & 2) != 0 || (v2World[offset2 + 2] & 2) != 0 || (v2World[offset2 + 3] & 2) != 0)) {
                setPose(9);
                y2Sprite.stats[5] |= 1;
                if ((v2World[offset2 + 4] & 1) == 0) {
                    Sprite.stagger(sprite2, 30, true);
                }
                addEnergy2(-5);
            }
            boolean facing = false;
            if ((v1World[offset + 6] & 1) != 0 && ((v2World[offset2 + 0] & 2) != 0 || (v2World[offset2 + 2] & 2) != 0)) {
                addEnergy2(2);
                if ((v2World[offset2 + 4] & 1) == 0) {
                    facing = true;
                }
            }
            if ((v1World[offset + 5] & 1) != 0 && ((v2World[offset2 + 1] & 2) != 0 || (v2World[offset2 + 3] & 2) != 0)) {
                addEnergy2(2);
                if ((v2World[offset2 + 4] & 1) == 0) {
                    facing = true;
                }
            }
            if (facing) {
                Sprite.stagger(sprite2, 50, false);
            }
        }
    }

    public static final void setCanMove(boolean enabled) {
        bonusMultiplier = enabled;
    }

    public static final void setCanJump(boolean enabled) {
        canJump = enabled;
    }

    public static final void setCanShoot(boolean enabled) {
        canShoot = enabled;
    }

    public static final int pickAction(long euristic, long _keyStates) {
        // Key groups are tested in priority order and only the first match acts. 16 means "no
        // action"; the other return codes are passed back to the caller.
        if ((_keyStates & 0x81L) != 0L) {
            if (nextRandom(100) < 50) {
                setPose(1);
            }else {
                setPose(2);
            }
            y2Sprite.stats[5] |= 1;
            return 16;
        }
        if ((_keyStates & 0x410L) != 0L) {
            if (nextRandom(100) < 50) {
                setAction(3);
            }else {
                setPose(4);
            }
            y2Sprite.stats[5] |= 1;
            return 16;
        }
        // The special move needs more than 33 energy, and extraHp defers the 33-point cost to the
        // next handleInput.
        if (bonusMultiplier && (_keyStates & 0x10000L) != 0L && distanceX > 33) {
            setAction(5);
            y2Sprite.stats[5] |= 1;
            extraHp = true;
            return 16;
        }
        if (canShoot) {
            if ((_keyStates & 0x204L) != 0L) {
                setAction(6);
                y2Sprite.stats[5] |= 1;
                return 0;
            }
            if ((_keyStates & 0x808L) != 0L) {
                setAction(7);
                y2Sprite.stats[5] |= 1;
                return 1;
            }
        }
        if (canJump && (_keyStates & 0x2002L) != 0L) {
            setAction(8);
            // -2 clears bit 1 of the flags, the same bit every other action sets.
            y2Sprite.stats[5] &= -2;
            return 2;
        }
        if ((_keyStates & 0x40L) != 0L) {
            setAction(13);
            y2Sprite.stats[5] |= 1;
            return 14;
        }
        return 16;
    }

}
