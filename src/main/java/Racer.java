/**
 * Racers with kind 0 drive the tile, camera and tilt logic, and only they write the static state
 * below. Kind 1 uses its row of fieldRows. Kind 7 draws only a shadow.
 */
final class Racer {
    /**
     * Chooses the behaviour paths: 0 reads inputKeys and turns GameLoop heading. 1 respawns
     * through fieldRows and gets a rival arrow. 7 only paints a shadow in draw. draw paints
     * nothing for any other value.
     */
    int kind;
    boolean started;
    int row; // index into fieldRows for opponents
    /**
     * Only entries 0..8 are copied by copyFrom, so a source hitbox needs at least 9 entries. Entry
     * 3 feeds the health cap for kind 0.
     */
    short[] hitbox; // [4] width, [5] length along the track
    int order;
    /**
     * Scales the pull in integrate that blends speed up toward targetSpeed. The pull shrinks as
     * speed approaches five times the last thresholds entry.
     */
    int drag;
    /**
     * Speed removed per 4096 units of dt when braking toward a lower or zero targetSpeed. It also
     * sizes the tilt brake in integrate.
     */
    int accel;
    /**
     * The grounded throttle target for kind 0, and the base for the three shock bands in takeHit.
     */
    int maxSpeed;
    /**
     * Gear boundaries in speed units. The last entry also divides the drag pull in integrate, so
     * it must not be 0.
     */
    int[] thresholds;
    /**
     * 1 lets kind 0 target maxSpeed on the ground, and 0 targets 0. place, type-0 hits and the
     * coast-down path set it back to 1.
     */
    int throttle;
    /**
     * Held with 12 fractional bits, the same << 12 scale the respawn formula produces.
     */
    int speed;
    /**
     * integrate moves speed toward this value. A negative value turns a player contact into a
     * mutual type-3 hit with no push.
     */
    private int targetSpeed;
    /**
     * The speed change made by the last integrate on the rising path. advance subtracts it to
     * recover the previous speed.
     */
    private int speedDelta;
    /**
     * Along-track distance moved by the last integrate. Collisions reuse it as forward motion, and
     * jumps use it for climb and sink.
     */
    private int forwardStep;
    /**
     * Set from startProgress[0] by place. advance needs it positive before it can set inRace.
     */
    int progress;
    int sector;
    /**
     * For non-player kinds this is the sideways velocity integrate adds to offset, halved while
     * airborne. For kind 0, hits and contacts push it together with lastDrift.
     */
    int steer;
    /**
     * Set to -1 or 1 by side hits on non-player racers and back to 0 when the stun ends. While
     * non-zero at full scale, draw uses car image 1.
     */
    int turnDir;
    int trackIndex; // segment index
    /**
     * Together with prevFraction, prevLap and prevOffset, this is the position integrate records
     * before moving. Collision and hazard tests sweep from it to the current position.
     */
    int lastIndex;
    int offset; // lateral position
    int fraction; // position within segment 0..1023
    int prevFraction;
    /**
     * 0 means on the ground. A type-0 hit lifts a grounded car to 1, which starts the airborne
     * branch of integrate.
     */
    int height;
    int lap;
    int prevLap;
    private int prevOffset;
    /**
     * Highest height reached during the current jump, raised every airborne step.
     */
    private int peakHeight;
    private int screenX;
    private int screenY;
    private int screenScale;
    /**
     * trackSlope of the segment reached after the last move. It is compared with the value before
     * the move to detect a takeoff.
     */
    private int slope;
    private int climbRate;
    /**
     * climbRate at takeoff. The single bounce after the first landing restarts from a quarter of
     * it.
     */
    private int launchRate;
    /**
     * Adds up dt while airborne and sets the first landing's speed penalty. It is cleared on every
     * touchdown.
     */
    private int airTime;
    /**
     * 0 or 1. A landing with 1 settles the car on the ground.
     */
    private int bounces;
    private int offRoad; // 0 inside, 1 partly past the road edge, 2 fully past it
    private int edgeSide; // 1 left, 2 right
    /**
     * Every takeHit sets it. While set, integrate leaves speed alone and non-player racers keep
     * their pushed steer.
     */
    boolean stunned;
    /**
     * Stun or crash countdown in dt units. Side and light hits set 1600; type 0 and crashes set
     * 6000.
     */
    int timer;
    /**
     * Set only by a type-4 hit and cleared by any other hit. tickDown runs the recovery while it
     * is set.
     */
    boolean crashed;
    static int tiltSway;
    /**
     * Ranges -2..2, measured from how far shownHeading trails heading. It selects the car
     * animation and, when non-zero, replaces the curve drift for kind 0.
     */
    static byte bankLevel;
    private static int counter;
    /**
     * Counts down from 1600 once an effect band is crossed. The effect animation plays while it is
     * positive.
     */
    static int boostTimer;
    private static int effectSprite;
    private static int effectAnim;
    private static int effectOffset;
    /**
     * One gear index shared by every racer, kept in 1..thresholds.length - 1 by advance.
     */
    static int gear;
    /**
     * A negative value means no countdown is running.
     */
    static int activeSlot;
    private static int accumTime;
    private static int idleTime;
    /**
     * Indexed by an opponent's row: [0] is a distance budget reset from [1], and [2]
     * picks the arrow frame (33 + [2]).
     */
    static int[][] fieldRows;

    static Sprite shadowSprite = null;
    static Sprite arrowSprite = null; // rival indicator
    static Sprite carSprite = null; // player car
    static Sprite smokeSprite = null;
    /**
     * The last gap an opponent's update measured to the player's previous position, shared by all
     * racers. It is 999 until the first measurement.
     */
    static int relDistance = 999;
    /**
     * Sideways drift from the last slow integrate. Side hits and contact steering add it to steer,
     * so the limits apply to the combined motion.
     */
    private static int lastDrift;
    /**
     * Set when a sideways contact places a car flush beside the player. It is cleared at a later
     * contact once that car's timer has run out.
     */
    private static boolean stuck = false;
    /**
     * Speed captured at the last type-0 hit. A type-3 hit raises speed back up to it.
     */
    private static int impactSpeed = 0;
    /**
     * Centres of up to four lanes, rebuilt by respawn. GameLoop.laneTotal must not exceed 4 or
     * these arrays overrun.
     */
    private static int[] laneOffsets = new int[4];
    private static boolean[] laneBlocked = new boolean[4];
    private static int laneCount;
    private static int laneIndex;
    private static int playerLane;
    private static int animFrame;
    private static int animTick;

    Racer(int kind) {
        this.kind = kind;
    }

    /**
     * Resets the position through place, then copies the tuning. thresholds takes src's length,
     * while hitbox always gets exactly 9 entries.
     */
    final void copyFrom(Racer src) {
        place(0, 0, 0, 0);
        accel = src.accel;
        drag = src.drag;
        maxSpeed = src.maxSpeed;
        this.thresholds = new int[src.thresholds.length];
        for (int idx = 0; idx < src.thresholds.length; idx++) {
            this.thresholds[idx] = src.thresholds[idx];
        }
        this.hitbox = new short[9];
        for (int idx = 0; idx < 9; idx++) {
            this.hitbox[idx] = src.hitbox[idx];
        }
        sector = src.sector;
        order = src.order;
    }

    /**
     * Tests this racer against GameLoop.player using spans swept over the last frame. On contact
     * it trades steer and speed, separates the cars, charges the row budget and applies a hit to
     * each car. It returns true only when they touched.
     */
    final boolean collideWithPlayer() {
        if (stunned) {
            return false;
        }
        Racer other = GameLoop.player;
        if (GameLoop.raceOver || GameLoop.raceStopped) {
            return false;
        }
        // Cars whose heights differ by more than 100 never collide.
        if (Math.abs(height - other.height) > 100) {
            return false;
        }

        int halfA = hitbox[4] >> 1;
        short lengthA = hitbox[5];
        int halfB = other.hitbox[4] >> 1;
        short lengthB = other.hitbox[5];

        int gapNow;
        int gapBefore;
        // When this car is on an earlier lap than the player's previous lap, both gaps use the
        // player's lap numbers, so only segments and fractions count.
        if (lap < other.prevLap) {
            gapNow = distanceBetween(other.lap, trackIndex, fraction, other.lap, other.trackIndex, other.fraction);
            gapBefore = distanceBetween(other.prevLap, lastIndex, prevFraction, other.prevLap, other.lastIndex, other.prevFraction);
        } else {
            gapNow = distanceTo(other);
            gapBefore = distanceBetween(prevLap, lastIndex, prevFraction, other.prevLap, other.lastIndex, other.prevFraction);
        }

        int spanStart;
        int spanEnd;
        // [spanStart, spanEnd] is this car's along-track span relative to the other over the
        // frame, widened by its own length lengthA. It overlaps when it meets [0, lengthB].
        if (gapBefore > gapNow) {
            // Example: gapBefore 300, gapNow 100 and lengthA 200 give the span [100, 500]. That
            // span meets [0, lengthB] whenever lengthB is at least 100.
            spanStart = gapNow;
            spanEnd = gapBefore + lengthA;
        } else {
            spanStart = gapBefore;
            spanEnd = gapNow + lengthA;
        }

        if (lengthB < spanStart || spanEnd < 0) {
            return false;
        }

        int xA = offset - halfA;
        int xA2 = offset + halfA;
        int xB;
        int xB2;
        // The player's sideways span covers both its previous and current offsets, so a fast
        // sideways move still registers.
        if (other.offset < other.prevOffset) {
            xB = other.offset - halfB;
            xB2 = other.prevOffset + halfB;
        } else {
            xB = other.prevOffset - halfB;
            xB2 = other.offset + halfB;
        }
        if (xB2 < xA || xA2 < xB) {
            return false;
        }

        if (targetSpeed < 0) {
            other.takeHit(3);
            takeHit(3);
            return true;
        }

        // dx is sideways motion. forwardStep holds the along-track step of the last integrate, so
        // relY is the relative forward motion.
        int dx = offset - prevOffset;
        int dy = forwardStep;
        int odx = other.offset - other.prevOffset;
        int ody = other.forwardStep;
        int relX = dx - odx;
        int relY = dy - ody;
        // normX and normY are the squared shares of relX and relY out of 4096. Example: relX 3 and
        // relY 4 give relMag 25, normX 9 * 4096 / 25 = 1474, and normY 2621.
        int relMag = relX * relX + relY * relY;
        // Identical motion is treated as a pure forward step, which also keeps the divisions below
        // from dividing by zero.
        if (relMag == 0) {
            relMag = 1;
            relY = 1;
        }
        int normX = (relX * relX << 12) / relMag;
        int normY = (relY * relY << 12) / relMag;
        // The sideways push grows with the steer gap weighted by normX, is quartered by << 10 >>
        // 12, and never falls below 500. Example: normX 1474 and a steer gap of 4000 give 1439,
        // which quarters to 359, so 500 is used.
        int repel = normX * Math.abs(steer - (other.steer + lastDrift)) >> 12;
        if ((repel << 10 >> 12) >= 500) {
            repel = repel << 10 >> 12;
        } else {
            repel = 500;
        }
        if (relX < 0) {
            repel = -repel;
        }
        // The speed push is weighted by normY. It has a floor of 11377 when there is forward
        // motion and takes its sign from relY. Only the negative side is capped, at -79644.
        int repelSpeed = (normY * Math.abs(speed - other.speed) >> 12) << 12 >> 12;
        if (relY != 0 && repelSpeed < 11377) {
            repelSpeed = 11377;
        }
        if (relY < 0) {
            repelSpeed = -repelSpeed;
        }
        if (repelSpeed < -79644) {
            repelSpeed = -79644;
        }

        // This car takes the whole sideways push and the player half of it. Speed passes from this
        // car to the player.
        steer -= repel;
        other.steer += repel >> 1;
        speed -= repelSpeed;
        other.speed += repelSpeed;

        if (stuck && timer <= 0) {
            stuck = false;
        }

        // normY above 1024 means relY squared exceeds a quarter of relMag, so the contact counts
        // as along the track. If the cars overlap sideways, this car is moved to a gap of exactly
        // lengthB when it came from in front, or to a gap of 0 when it came from behind.
        if (normY > 1024) {
            if (offset > other.offset - halfB - halfA && offset < other.offset + halfB + halfA) {
                if (gapBefore > 0 && gapNow < lengthB) {
                    moveAlong(lengthB - gapNow);
                } else if (gapBefore < 0 && gapNow > 0) {
                    moveAlong(-gapNow);
                }
            }
        } else if (gapNow >= 0 && gapNow <= lengthB) {
            if (relX < 0) {
                offset = other.offset + halfB + halfA;
            } else {
                offset = other.offset - halfB - halfA;
            }
            stuck = true;
        }

        consumeDistance(3);

        // The car with the smaller offset takes type 2 and the other takes type 1. Otherwise the
        // car that was behind, judged by previous segment and fraction, takes the heavy type 0 and
        // the one ahead only type 3.
        if (stuck) {
            if (offset < other.offset) {
                takeHit(2);
                other.takeHit(1);
            } else {
                takeHit(1);
                other.takeHit(2);
            }
        } else if (prevFraction < other.prevFraction + (other.lastIndex - lastIndex << 10)) {
            takeHit(0);
            other.takeHit(3);
        } else {
            takeHit(3);
            other.takeHit(0);
        }

        return true;
    }

    /**
     * Only kind 0 inspects tiles, on the segments passed this frame from after lastIndex through
     * trackIndex; other kinds only reach the wall checks. Nothing is checked below speed 20000,
     * after the race ends, or while crashed.
     */
    final void scanAhead() {
        if (speed < 20000) {
            return;
        }
        if (GameLoop.raceOver || GameLoop.raceStopped) {
            return;
        }
        if (crashed) {
            return;
        }
        // Sideways span swept from prevOffset to offset, widened by half the hitbox width.
        int sumHalf = hitbox[4] >> 1;
        int minA;
        int maxA;
        if (offset > prevOffset) {
            minA = prevOffset - sumHalf;
            maxA = offset + sumHalf;
        } else {
            minA = offset - sumHalf;
            maxA = prevOffset + sumHalf;
        }

        int scanIdx = lastIndex;

        // When trackIndex has not changed since the last integrate, no tile is read. The index
        // wraps through segmentTotal.
        while (scanIdx != trackIndex) {
            scanIdx = (scanIdx + 1) % GameLoop.segmentTotal;
            short tileVal = GameLoop.trackTiles[scanIdx];
            // 61440 keeps the top four bits of the tile value as its kind. Below, 2047 keeps the
            // low eleven bits as a table index and 2048 tests bit 11.
            int tileKind = tileVal & 61440;
            if (kind != 0) {
                continue;
            }
            if (tileKind == 12288) {
                int shapeIdx = 2047 & tileVal;
                short[] shape = GameLoop.sideShapes[shapeIdx];
                // A null shape ends the whole scan, including the wall checks after the loop.
                if (shape == null) {
                    return;
                }
                boolean flip = (2048 & tileVal) != 0;
                int shapeLen = shape.length;
                // Points are (pX, pY) pairs; a flipped tile swaps and negates each pair. A point
                // hits when pY lies past minA and pX lies short of maxA. The smaller margin picks
                // the hit: pY under 100 gives type 1, an overshoot under 100 gives type 2, and a
                // deeper point moves the car 100 ahead with type 0.
                for (int pIdx = 0; pIdx < shapeLen; pIdx += 2) {
                    int pX = shape[pIdx];
                    int pY = shape[pIdx + 1];
                    if (flip) {
                        int tmp = pX;
                        pX = -pY;
                        pY = -tmp;
                    }
                    pY -= minA;
                    int overshoot = maxA - pX;
                    if (pY > 0 && overshoot > 0) {
                        if (pY < 100) {
                            prevOffset = offset;
                            takeHit(1);
                        } else if (overshoot < 100) {
                            prevOffset = offset;
                            takeHit(2);
                        } else {
                            moveAlong(100);
                            takeHit(0);
                        }
                    }
                }
                continue;
            }
            if (tileKind == 4096) {
                // A band tile indexes a centre and, through bandTypes, a width. A zero width ends
                // the scan.
                int bandIdx = 2047 & tileVal;
                int bandX = GameLoop.bandCentres[bandIdx];
                int bandId = GameLoop.bandTypes[bandIdx] & 255;
                int bandW = GameLoop.bandWidths[bandId];
                if (bandW == 0) {
                    return;
                }
                int bMin = bandX - (bandW >> 1);
                int bMax = bandX + (bandW >> 1);
                int bEnd = bMax - minA;
                int aEnd = maxA - bMin;
                if (bEnd <= 0 || aEnd <= 0) {
                    continue;
                }
                // A band with no effect entry acts as a barrier, using the same margin rules as
                // shapes. A band with an effect starts a 1600 boost animation, placed sideways in
                // screen units by focalLength / 640.
                if (GameLoop.bandEffects[bandId] == null) {
                    if (bEnd < 100) {
                        prevOffset = offset;
                        takeHit(1);
                    } else if (aEnd < 100) {
                        prevOffset = offset;
                        takeHit(2);
                    } else {
                        moveAlong(-fraction + (trackIndex - scanIdx << 10));
                        takeHit(0);
                    }
                    continue;
                }
                effectSprite = GameLoop.bandEffects[bandId][0];
                effectAnim = GameLoop.bandEffects[bandId][1];
                boostTimer = 1600;
                effectOffset = (bandX - offset) * GameLoop.focalLength / 640;
                GameLoop.startEffect(1600, 0, 1, 2);
                continue;
            }
            // A tile of this kind crashes the car only while it is on the ground.
            if (tileKind == 32768 && height == 0) {
                takeHit(4);
            }
        }

        // The wall checks use offRoad and edgeSide as the last integrate left them.
        if (crashed || offRoad == 0) {
            return;
        }
        // The low bits of trackFlags give the walls: bit 0 on the left, bit 1 on the right.
        int walls = GameLoop.trackFlags[trackIndex] & 3;
        boolean wallLeft = (walls == 3) || (walls == 1);
        boolean wallRight = (walls == 3) || (walls == 2);
        // The player is pinned inside the open road edge on a walled side and given the matching
        // side hit.
        if (kind == 0) {
            if (edgeSide == 1 && wallLeft) {
                offset = laneLeftX() + (hitbox[4] >> 1);
                takeHit(1);
            }
            if (edgeSide == 2 && wallRight) {
                offset = laneRightX() - (hitbox[4] >> 1);
                takeHit(2);
            }
        } else if (stunned && (offRoad == 1 && edgeSide == 1 && wallLeft || offRoad == 1 && edgeSide == 2 && wallRight || offRoad == 2)) {
            // row < 0 marks a racer without a fieldRows row, which falls back to 100.
            int slot = kind == 0 || row < 0 ? 100 : fieldRows[row][0];
            consumeDistance(slot);
            takeHit(0);
        }
        // Any racer that gets this far off the road ends the race when stopsOffRoad is set.
        if (GameLoop.stopsOffRoad) {
            GameLoop.raceStopped = true;
        }
    }

    /**
     * Interpolates the cell's depth, side and height by fraction and stores a perspective screen
     * position and scale. At depth 0 or less it returns false and leaves the previous screen
     * values in place.
     */
    final boolean project(int entry) {
        int depth = GameLoop.cellDepthStep[entry] * fraction >> 12;
        int heightCell = GameLoop.cellDepth[entry];
        int roadDepth = depth + heightCell;
        if (roadDepth <= 0) {
            return false;
        }

        int worldX = GameLoop.cellSideStep[entry] * fraction >> 12;
        int posX = worldX + offset + GameLoop.cellSide[entry];
        int posY = GameLoop.cellHeightStep[entry] * fraction >> 12;
        int groundHeight = GameLoop.cellHeight[entry];
        // X is centred on 64. Example: posX 100, focalLength 320 and roadDepth 640 give 64 + 50 =
        // 114.
        int projectedX = 64 + posX * GameLoop.focalLength / roadDepth;
        int projectedY;
        if (height == 0) {
            // A non-zero height in the air is added, raising the car on screen.
            projectedY = GameLoop.horizonY - (posY + groundHeight) * GameLoop.focalLength / roadDepth;
        } else {
            projectedY = GameLoop.horizonY - (posY + groundHeight + height) * GameLoop.focalLength / roadDepth;
        }

        // The scale is 4096 at depth 640 and halves as depth doubles, so depth 1280 gives 2621440
        // / 1280 = 2048. It is held at 4096 when the shared relDistance is not positive and this
        // car is not a lap behind the player.
        int scale;
        if (relDistance <= 0 && lap >= GameLoop.player.prevLap) {
            scale = 4096;
        } else {
            scale = 2621440 / roadDepth;
        }
        screenX = projectedX;
        screenY = projectedY;
        screenScale = scale;
        return true;
    }

    /**
     * Paints at the position and scale stored by the last successful project.
     */
    final void draw() {
        switch (this.kind) {
            case 0: {
                if (boostTimer > 0) {
                    Sprite boostSpr = GameLoop.sprites[effectSprite];
                    int boostMax = 1600;
                    // Example: with boostTimer at 400, elapsed is 1200, and a sprite with 8 frames
                    // shows frame 1200 * 8 / 1600 = 6.
                    int boostElapsed = boostMax - boostTimer;
                    int boostFrameCount = boostSpr.frameCount(effectAnim);
                    int boostFrame = boostElapsed * boostFrameCount / boostMax;
                    if (boostFrame > boostFrameCount - 1) {
                        boostFrame = boostFrameCount - 1;
                    }
                    boostSpr.paint(GameLoop.graphics, effectAnim, boostFrame, screenX + effectOffset, screenY, 0, 0, 0);
                }
                if (crashed) {
                    drawCrashed(screenX, screenY);
                    break;
                }
                // bankLevel is -2..2, so anim is 0..4. animFrame is shared and reset when out of
                // range for the new anim.
                int anim = 2 + bankLevel;
                if (animFrame >= carSprite.frameCount(anim)) {
                    animFrame = 0;
                }
                // animTick counts every kind-0 draw, and the frame steps whenever the count is a
                // multiple of the current frame's duration.
                if (animTick++ % carSprite.frameDuration(anim, animFrame) == 0) {
                    animFrame = (animFrame + 1) % carSprite.frameCount(anim);
                }
                carSprite.paint(GameLoop.graphics, anim, animFrame, screenX, screenY - 10, 0, 0, 0);
                break;
            }
            case 1: {
                int scl = screenScale;
                if (crashed) {
                    drawCrashed(screenX, screenY);
                    break;
                }
                // Image 1 is used only at full scale, 4096 or more, with a turn direction set.
                int carIdx = scl < 4096 || turnDir == 0 ? 0 : 1;
                GameLoop.drawSlot(carIdx, scl, screenX, screenY);
                // The arrow appears only over opponents that have a row and are level with or
                // ahead of the player. It is raised by 32 * scale / 4096, which is 32 at scale
                // 4096.
                if (!GameLoop.raceOver && row >= 0 && distanceTo(GameLoop.player) >= 0 && kind == 1) {
                    int bob = scl * -32 >> 12;
                    arrowSprite.paintFrame(GameLoop.graphics, 33 + fieldRows[row][2], screenX, screenY + bob, 0, 0, 0);
                }
                break;
            }
            case 7: {
                // The shadow shifts against the offset by twice its size at the current scale.
                // Example: offset 50 at scale 2048 gives -(100 * 2048 >> 12) = -50.
                int shadowOffset = -((offset << 1) * screenScale >> 12);
                GameLoop.drawSlot(0, 4096, screenX + shadowOffset, screenY);
                break;
            }
        }
    }

    /**
     * While a slot is active, any ticks that leave accumTime positive end it through
     * resetCountdown. A total of zero or less keeps it running.
     */
    static void tickCountdown(int ticks) {
        if (activeSlot < 0) {
            return;
        }
        accumTime += ticks;
        if (accumTime > 0) {
            resetCountdown();
        }
    }

    static void resetCountdown() {
        activeSlot = -1;
        accumTime = 0;
    }

    /**
     * While timer is above 5250, the first 750 after a 6000 crash, state 3 shows for offset ≥ 0.
     * After that the sides swap. Kind 0 paints carSprite; the others draw HUD item 1.
     */
    private void drawCrashed(int bx, int by) {
        int drawState = 0;
        if (timer > 5250) {
            drawState = offset >= 0 ? 3 : 0;
        } else {
            drawState = offset < 0 ? 3 : 0;
        }
        if (kind == 0) {
            carSprite.paint(GameLoop.graphics, drawState, 0, bx, by - 10, 0, 0, 0);
        } else {
            GameLoop.drawHud(1, bx, by);
        }
    }

    /**
     * Only a kind-1 racer whose timer has run out is charged. Its row must be a valid fieldRows
     * index, and the budget never drops below 0.
     */
    private void consumeDistance(int amount) {
        if (kind != 1 || timer > 0) {
            return;
        }
        fieldRows[row][0] -= amount;
        if (fieldRows[row][0] < 0) {
            fieldRows[row][0] = 0;
        }
    }

    private void resetDistance() {
        fieldRows[row][0] = fieldRows[row][1];
    }

    /**
     * Respawns the opponent on the player's lap 4608 ahead, centred and stopped, with its budget
     * refilled from the last row's [1].
     */
    static void resetOpponent() {
        Racer opp = GameLoop.opponent;
        // Runs only on frames where frameTick is 0. The opponent takes the last fieldRows row, 4608
        // ahead of the player.
        if (GameLoop.frameTick != 0) {
            return;
        }
        opp.place(GameLoop.player.lap, GameLoop.player.trackIndex, GameLoop.player.fraction, 4608);
        opp.row = GameLoop.fieldSize - 1;
        opp.started = true;
        opp.offset = 0;
        opp.speed = 0;
        opp.resetDistance();
    }

    /**
     * ahead moves to the previous fieldRows row and respawns 9216 ahead of the player's last
     * position. Otherwise it moves to the next row and respawns 1000 behind. Nothing happens past
     * either end of the table.
     */
    private void respawn(boolean ahead) {
        // Respawn happens only on frames where frameTick is 0. update asks again on later frames
        // while the gap stays out of range.
        if (GameLoop.frameTick != 0) {
            return;
        }
        int curRow = row;
        int nextRow = curRow + (ahead ? -1 : 1);
        if (nextRow < 0 || nextRow >= GameLoop.fieldSize) {
            return;
        }
        place(GameLoop.player.prevLap, GameLoop.player.lastIndex, GameLoop.player.prevFraction, ahead ? 9216 : -1000);
        // The new row's arrow frame is the old row's frame moved by one, in step with the row.
        fieldRows[nextRow][2] = fieldRows[curRow][2] + (ahead ? -1 : 1);
        row = nextRow;
        laneCount = GameLoop.laneTotal;
        laneOffsets[0] = GameLoop.firstLaneX;
        for (int i = 1; i < laneCount; i++) {
            laneOffsets[i] = laneOffsets[i - 1] + GameLoop.laneWidth;
        }
        // Both lane indices are refreshed, each keeping its previous value when the car does not
        // fit inside a single lane.
        laneIndex = findLane(laneIndex);
        playerLane = GameLoop.player.findLane(playerLane);
        // Bits 2-3 of trackFlags count blocked lanes from the left, and bits 4-5 count them from
        // the right, on this segment only.
        laneBlocked = new boolean[4];
        int closed = GameLoop.trackFlags[trackIndex] >> 2 & 3;
        for (int i = 0; i < closed; i++) {
            laneBlocked[i] = true;
        }
        closed = GameLoop.trackFlags[trackIndex] >> 4 & 3;
        for (int i = GameLoop.laneTotal - 1; i >= GameLoop.laneTotal - closed; i--) {
            laneBlocked[i] = true;
        }
        // The search keeps the lowest-index unblocked lane, because a later index is never closer
        // to 0. At least one lane must be open.
        int pick = -1;
        for (int i = 0; i < laneCount; i++) {
            if (laneBlocked[i]) {
                continue;
            }
            if (pick == -1) {
                pick = i;
                continue;
            }
            int distance = Math.abs(0 - i);
            int bestDistance = Math.abs(0 - pick);
            if (distance < bestDistance) {
                pick = i;
            } else if (distance == bestDistance) {
                pick = i;
            }
        }
        offset = laneOffsets[pick];
        started = true;
        // Example: trackCurve 256 gives 256 * 360 >> 11 = 45, so the variation drops by
        // curveSlowdown * 45 / 91.
        int variation = SoundBank.randomInRange(0, GameLoop.speedSpread) - GameLoop.curveSlowdown * Math.abs(GameLoop.trackCurve[trackIndex] * 360 >> 11) / 91;
        // The sum is scaled by 10/36 and then shifted into the << 12 speed scale. Example: a sum
        // of 180 gives 50 << 12 = 204800. Higher rows start slower.
        speed = (GameLoop.firstRowSpeed - row * (GameLoop.firstRowSpeed - GameLoop.lastRowSpeed) / GameLoop.fieldSize + variation + GameLoop.catchUp * (GameLoop.fieldSize - 2 * GameLoop.opponentsAhead) / GameLoop.fieldSize) * 10 / 36 << 12;
        // Starting at targetSpeed keeps integrate from braking or blending on the first step.
        targetSpeed = speed;
        resetDistance();
    }

    /**
     * Returns the first lane whose span fully contains the car's width, or fallback if none does.
     * Example: lane centre 0 with width 100 spans -50..50; a 60-wide car at offset 10 covers
     * -20..40 and fits.
     */
    private int findLane(int fallback) {
        int left = offset - hitbox[4] / 2;
        int right = offset + hitbox[4] / 2;
        for (int i = 0; i < laneCount; i++) {
            int laneLeft = laneOffsets[i] - GameLoop.laneWidth / 2;
            int laneRight = laneOffsets[i] + GameLoop.laneWidth / 2;
            if (left >= laneLeft && right <= laneRight) {
                return i;
            }
        }
        return fallback;
    }

    /**
     * Per-frame opponent logic: it keeps the racer near the player through respawns, sets its
     * target speed for its row, eases it toward the centre and moves it. Crashed or unstarted
     * racers only drift or stay still.
     */
    final void update(int dt) {
        if (!started) {
            return;
        }
        if (crashed) {
            integrate(dt, false);
            return;
        }
        if (GameLoop.raceOver || GameLoop.raceStopped) {
            speed = targetSpeed = GameLoop.player.speed;
            steer = 0;
            integrate(dt, false);
            turnDir = -1;
            return;
        }
        // A positive gap means this car is ahead. More than 9716 ahead sends it to the next row
        // 1000 behind the player; more than 1500 behind sends it to the previous row 9216 ahead.
        relDistance = distanceBetween(lap, trackIndex, fraction, GameLoop.player.prevLap, GameLoop.player.lastIndex, GameLoop.player.prevFraction);
        if (relDistance > 9716) {
            respawn(false);
        } else if (relDistance < -1500) {
            respawn(true);
        }
        // A car on an earlier lap whose in-lap gap lies in (9216, 9716] is moved 9216 further
        // along, with screenScale set just below full.
        if (lap < GameLoop.player.prevLap && distanceBetween(GameLoop.player.prevLap, trackIndex, fraction, GameLoop.player.prevLap, GameLoop.player.lastIndex, GameLoop.player.prevFraction) <= 9716 && distanceBetween(GameLoop.player.prevLap, trackIndex, fraction, GameLoop.player.prevLap, GameLoop.player.lastIndex, GameLoop.player.prevFraction) > 9216) {
            screenScale = 4095;
            moveAlong(9216);
        }

        int variation = SoundBank.randomInRange(0, GameLoop.speedSpread) - GameLoop.curveSlowdown * Math.abs(GameLoop.trackCurve[trackIndex] * 360 >> 11) / 91;
        // Example with fieldSize 10, firstRowSpeed 200, lastRowSpeed 100 and row 4: the base is
        // 200 - 4 * 100 / 10 = 160. The catch-up term is positive while fewer than half the field
        // is ahead.
        targetSpeed = (GameLoop.firstRowSpeed - row * (GameLoop.firstRowSpeed - GameLoop.lastRowSpeed) / GameLoop.fieldSize + variation + GameLoop.catchUp * (GameLoop.fieldSize - 2 * GameLoop.opponentsAhead) / GameLoop.fieldSize) * 10 / 36 << 12;
        if (offRoad != 0 && height == 0) {
            if (offRoad == 1) {
                targetSpeed = 245759;
            } else {
                targetSpeed = 102398;
            }
            // Off the road on the ground, both the target and the current speed are capped by the
            // fixed rough-ground rates and by the player's speed.
            speed = Math.min(GameLoop.player.speed, targetSpeed);
        }
        if (!stunned) {
            steer = 0;
            if (Math.abs(fraction - GameLoop.player.fraction) > 300) {
                // When more than 300 from the player's fraction, offset eases toward 0. Example:
                // offset 400 with dt 4096 moves by -300, to 100.
                offset += dt * (-offset * 12 >> 4) >> 12;
            }
        }

        integrate(dt, false);
    }

    /**
     * moveAlong runs before the previous-position fields are set, so the first collision sweep has
     * zero length. Non-player racers leave with row -1 until respawn gives them one.
     */
    final void place(int nextLap, int nextIndex, int nextFrac, int offsetAmt) {
        offset = 0;
        prevOffset = offset;
        lap = nextLap;
        trackIndex = nextIndex;
        fraction = nextFrac;
        moveAlong(offsetAmt);
        prevLap = lap;
        prevFraction = fraction;
        lastIndex = trackIndex;
        height = 0;
        climbRate = 0;
        slope = 0;
        speed = 0;
        progress = GameLoop.startProgress[0];
        speedDelta = 0;
        forwardStep = 0;
        throttle = 1;
        targetSpeed = maxSpeed;
        stunned = false;
        timer = 0;
        crashed = false;
        steer = 0;
        turnDir = 0;
        row = -1;
        // Kind 0 always gets row 2 and restarts the shared counter.
        if (kind == 0) {
            counter = 0;
            row = 2;
        }
        offRoad = 0;
    }

    /**
     * integrate, scanAhead and collideWithPlayer all read hitbox, so this racer must not be moved
     * or tested again until it has a new one.
     */
    final void clearHitbox() {
        hitbox = null;
    }

    /**
     * Per-frame player logic. It reads the steering and brake keys into lean, heading and
     * throttle, integrates, updates lap, HUD and gear state, and eases shownHeading toward heading
     * to derive bankLevel.
     */
    final void advance(int dt) {
        if (boostTimer > 0) {
            boostTimer -= dt;
        }
        // Coasting loses 68266 per 4096 dt. Stopping while not crashed zeroes bankLevel and
        // returns before any steering work.
        if (GameLoop.raceOver || GameLoop.raceStopped || GameLoop.currentState == 69) {
            steer = 0;
            speed -= dt * 68266 >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            integrate(dt, false);
            idleTime += dt;
            if (!crashed) {
                throttle = 1;
                if (speed == 0) {
                    bankLevel = 0;
                    return;
                }
            }
            GameLoop.hudChanges |= 16;
        }
        // The race starts only once the car has positive progress and lies between startZone
        // segments [0][0] and [0][2] with edgeSide equal to [0][3].
        if (!GameLoop.inRace && progress > 0 && this.trackIndex >= GameLoop.startZone[0][0] && this.trackIndex <= GameLoop.startZone[0][2] && edgeSide == GameLoop.startZone[0][3]) {
            GameLoop.inRace = true;
        }

        boolean onGround = height == 0;
        if (!crashed) {
            int prevLean = GameLoop.lean;
            GameLoop.leanTurn = GameLoop.baseLeanTurn;
            GameLoop.skidLean = GameLoop.baseSkidLean;

            // lean stays in -5..5. leanHeld counts updates held at either limit and restarts
            // at 0 otherwise.
            if (GameLoop.inputKeys[3] > 0) {
                if (--GameLoop.lean <= -5) {
                    GameLoop.lean = -5;
                    GameLoop.leanHeld++;
                } else {
                    GameLoop.leanHeld = 0;
                }
            } else if (GameLoop.inputKeys[4] > 0) {
                if (++GameLoop.lean >= 5) {
                    GameLoop.lean = 5;
                    GameLoop.leanHeld++;
                } else {
                    GameLoop.leanHeld = 0;
                }
            }

            if (onGround && GameLoop.inputKeys[3] > 0) {
                if (Math.abs(GameLoop.lean) > GameLoop.skidLean) {
                    GameLoop.heading -= 6;
                }
                // When heading is above 12, an extra 12 is taken off, so steering back from the
                // other side is faster.
                if (GameLoop.heading > 12) {
                    GameLoop.heading -= 12;
                }
                GameLoop.heading -= GameLoop.leanTurn;
                if (GameLoop.trackCurve[trackIndex] > 0) {
                    // Example: trackCurve 50 gives factor 40, so full lean -5 subtracts 40 * 5 / 5
                    // + 8 = 48.
                    int factor = (GameLoop.trackCurve[trackIndex] << 2) / 5;
                    int curveTurn = factor * Math.abs(GameLoop.lean) / 5 + factor / 5;
                    GameLoop.heading -= curveTurn;
                }
                // heading is kept in -384..384 everywhere it is written, here and in moveAlong.
                if (GameLoop.heading < -384) {
                    GameLoop.heading = -384;
                }
            } else if (onGround && GameLoop.inputKeys[4] > 0) {
                if (Math.abs(GameLoop.lean) > GameLoop.skidLean) {
                    GameLoop.heading += 6;
                }
                if (GameLoop.heading < -12) {
                    GameLoop.heading += 12;
                }
                GameLoop.heading += GameLoop.leanTurn;
                if (GameLoop.trackCurve[trackIndex] < 0) {
                    // trackCurve is negative here, so factor is negative and the subtraction
                    // raises heading, mirroring the branch above.
                    int factor = (GameLoop.trackCurve[trackIndex] << 2) / 5;
                    int curveTurn = factor * Math.abs(GameLoop.lean) / 5 + factor / 5;
                    GameLoop.heading -= curveTurn;
                }
                if (GameLoop.heading > 384) {
                    GameLoop.heading = 384;
                }
            }

            // Beyond skidLean the tilt pushes heading 6 per update, or 12 on a bent segment.
            // Every third frame lean steps back toward 0.
            if (GameLoop.lean < -GameLoop.skidLean) {
                GameLoop.heading -= 6;
                if (GameLoop.trackCurve[this.trackIndex] != 0) {
                    GameLoop.heading -= 6;
                }
                if (GameLoop.heading < -384) {
                    GameLoop.heading = -384;
                }
                if (GameLoop.frameCounter % 3 == 0) {
                    GameLoop.lean++;
                }
            } else if (GameLoop.lean > GameLoop.skidLean) {
                GameLoop.heading += 6;
                if (GameLoop.trackCurve[this.trackIndex] != 0) {
                    GameLoop.heading += 6;
                }
                if (GameLoop.heading > 384) {
                    GameLoop.heading = 384;
                }
                if (GameLoop.frameCounter % 3 == 0) {
                    GameLoop.lean--;
                }
            } else if (GameLoop.lean < 0) {
                if (GameLoop.frameCounter % 3 == 0) {
                    GameLoop.lean++;
                }
            } else if (GameLoop.lean > 0 && GameLoop.frameCounter % 3 == 0) {
                GameLoop.lean--;
            }

            // When the tilt returns inside skidLean, skidRecovery is set to ±22. integrate then
            // fades it by one per call.
            if (Math.abs(GameLoop.lean) <= GameLoop.skidLean && Math.abs(prevLean) > GameLoop.skidLean) {
                GameLoop.skidRecovery = prevLean > 0 ? 22 : -22;
            }

            // Holding any of these keys clears throttle, which makes targetSpeed 0 below.
            if (GameLoop.inputKeys[2] > 0 || GameLoop.inputKeys[5] > 0 || GameLoop.inputKeys[9] > 0 || GameLoop.inputKeys[10] > 0) {
                throttle = 0;
            } else {
                throttle = 1;
            }
        }

        // In the air the target is the current speed, so only the constant gain in integrate
        // applies.
        if (!onGround) {
            targetSpeed = speed;
        } else {
            targetSpeed = (throttle > 0) ? maxSpeed : 0;
        }

        if (offRoad != 0 && throttle != 0 && onGround) {
            if (offRoad == 1) {
                targetSpeed = 245759;
            } else {
                targetSpeed = 102398;
            }
        }

        if (!GameLoop.raceOver && !GameLoop.raceStopped) {
            // slow is set only for a grounded, uncrashed player, which enables curve drift in
            // integrate.
            integrate(dt, onGround && !crashed);
        }

        // Any lap change marks the HUD. Reaching lap 2 or later adds that lap's bonus from
        // lapTimeBonus[lap - 1].
        if (prevLap != lap) {
            GameLoop.hudChanges |= 1;
            if (lap > 1) {
                GameLoop.timeLeft += GameLoop.lapTimeBonus[lap - 1];
            }
        }

        int prevSpeed = speed - speedDelta;

        // speed << 1 >> 12 groups speed into steps of 2048, so the speed HUD bit is set only when
        // the step changes.
        if (speed << 1 >> 12 != prevSpeed << 1 >> 12) {
            GameLoop.hudChanges |= 16;
        }

        // offset is clamped at the road half-width plus margin. Against a sharp curve bending that
        // way, heading is reset to ±1.
        if (this.offset >= GameLoop.roadHalfWidth + GameLoop.edgeMargin) {
            this.offset = GameLoop.roadHalfWidth + GameLoop.edgeMargin;
            if (GameLoop.trackCurve[GameLoop.player.trackIndex] > 4) {
                GameLoop.heading = -1;
            }
        } else if (this.offset <= -(GameLoop.roadHalfWidth + GameLoop.edgeMargin)) {
            this.offset = -(GameLoop.roadHalfWidth + GameLoop.edgeMargin);
            if (GameLoop.trackCurve[GameLoop.player.trackIndex] < -4) {
                GameLoop.heading = 1;
            }
        }

        // Hysteresis: move up past thresholds[gear] and down below thresholds[gear - 1]. gear
        // stays in 1..length-1 and is shared by all racers.
        while (gear < thresholds.length - 1 && speed > thresholds[gear]) {
            gear++;
            GameLoop.hudChanges |= 32;
        }
        while (gear > 1 && speed < thresholds[gear - 1]) {
            gear--;
            GameLoop.hudChanges |= 32;
        }

        int targetPos = GameLoop.heading;
        int diff = targetPos - GameLoop.shownHeading;

        if (diff != 0) {
            int moveAmount;
            if (Math.abs(GameLoop.lean) > GameLoop.skidLean) {
                // A tilt that is shrinking, with lastLean above |lean|, uses the smaller divisor
                // and so eases faster.
                int divisor = (GameLoop.lastLean > Math.abs(GameLoop.lean)) ? 5 : 6;
                // Eases shownHeading toward heading by diff / divisor, with at least 1 step and no
                // overshoot. Example: diff 10 with divisor 4 moves 2, and diff 3 moves 1.
                moveAmount = diff / divisor;
            } else if (GameLoop.skidRecovery != 0) {
                int divisor = (GameLoop.lastLean > Math.abs(GameLoop.lean)) ? 3 : 5;
                moveAmount = diff / divisor;
            } else {
                int divisor = (GameLoop.lastLean > Math.abs(GameLoop.lean)) ? 2 : 4;
                moveAmount = diff / divisor;
            }

            GameLoop.lastLean = Math.abs(GameLoop.lean);

            if (moveAmount == 0) {
                moveAmount = (diff > 0) ? 1 : -1;
            }

            GameLoop.shownHeading += moveAmount;

            if (diff > 0) {
                if (GameLoop.shownHeading > targetPos) {
                    GameLoop.shownHeading = targetPos;
                }
            } else if (diff < 0) {
                if (GameLoop.shownHeading < targetPos) {
                    GameLoop.shownHeading = targetPos;
                }
            }
        }

        GameLoop.viewTurn = GameLoop.shownHeading;
        int finalDiff = GameLoop.heading - GameLoop.shownHeading;
        // Example: finalDiff -40 gives -2, -10 gives -1, 5 gives 0, and 30 gives 2.
        bankLevel = 0;
        if (finalDiff <= -30) {
            bankLevel = -2;
        } else if (finalDiff <= -6) {
            bankLevel = -1;
        } else if (finalDiff >= 30) {
            bankLevel = 2;
        } else if (finalDiff >= 6) {
            bankLevel = 1;
        }
    }

    final int distanceTo(Racer other) {
        return distanceBetween(lap, trackIndex, fraction, other.lap, other.trackIndex, other.fraction);
    }

    /**
     * Gap in fraction units, with 1024 per segment and segmentTotal segments per lap. Example on
     * one lap: index 5 fraction 100 against index 3 fraction 900 gives 2048 + 100 - 900 = 1248.
     */
    private static int distanceBetween(int lapA, int indexA, int fracA,
            int lapB, int indexB, int fracB) {
        return (((lapA - lapB) * GameLoop.segmentTotal + (indexA - indexB)) << 10) + fracA - fracB;
    }

    private void moveAlong(int amount) {
        if (kind == 0) {
            // A negative amount charges the whole distance to the current segment's trackCurve.
            if (fraction + amount < 1024) {
                GameLoop.heading += GameLoop.trackCurve[trackIndex] * amount / 1024;
                GameLoop.shownHeading += GameLoop.trackCurve[trackIndex] * amount / 1024;
            } else {
                // The part left in this segment, each full segment, then the leftover each add
                // trackCurve in proportion. Example: fraction 900 with amount 300 gives 124 here
                // and 176 in the next segment.
                int head = 1024 - fraction;
                GameLoop.heading += GameLoop.trackCurve[trackIndex] * head / 1024;
                GameLoop.shownHeading += GameLoop.trackCurve[trackIndex] * head / 1024;
                int rest = amount - head;
                int idx = trackIndex;
                while (rest > 1024) {
                    idx++;
                    if (idx == GameLoop.segmentTotal) {
                        idx = 0;
                    }
                    GameLoop.heading += GameLoop.trackCurve[idx];
                    GameLoop.shownHeading += GameLoop.trackCurve[idx];
                    rest -= 1024;
                }
                if (rest > 0) {
                    idx++;
                    if (idx == GameLoop.segmentTotal) {
                        idx = 0;
                    }
                    GameLoop.heading += GameLoop.trackCurve[idx] * rest / 1024;
                    GameLoop.shownHeading += GameLoop.trackCurve[idx] * rest / 1024;
                }
            }
            if (GameLoop.heading > 384) {
                GameLoop.heading = 384;
            } else if (GameLoop.heading < -384) {
                GameLoop.heading = -384;
            }
            if (GameLoop.shownHeading > 384) {
                GameLoop.shownHeading = 384;
            } else if (GameLoop.shownHeading < -384) {
                GameLoop.shownHeading = -384;
            }
        }
        // fraction always ends in 0..1023, with trackIndex wrapping through segmentTotal. lap
        // changes on a wrap only while the race is not over.
        fraction += amount;
        // Each segment the player completes adds that segment's curve and slope to the running
        // totals before the index advances.
        while (fraction >= 1024) {
            if (kind == 0) {
                GameLoop.curveTotal += GameLoop.trackCurve[trackIndex];
                GameLoop.slopeTotal += GameLoop.trackSlope[trackIndex];
            }
            fraction -= 1024;
            trackIndex++;
            if (trackIndex == GameLoop.segmentTotal) {
                if (!GameLoop.raceOver) {
                    lap++;
                }
                trackIndex = 0;
            }
        }
        while (fraction < 0) {
            fraction += 1024;
            trackIndex--;
            if (trackIndex < 0) {
                trackIndex = GameLoop.segmentTotal - 1;
                if (!GameLoop.raceOver) {
                    lap--;
                }
            }
        }
        if (kind == 0) {
            GameLoop.currentLap = lap;
        }
    }

    /**
     * Types: 0 is a heavy hit that lifts and re-centres the car, 1 and 2 are opposite side hits, 3
     * only restores speed, and 4 crashes the car. Every type stuns. For kind 0 the damage comes
     * off health.
     */
    private void takeHit(int type) {
        int shockMul = 0;
        GameLoop.lastHit = 0;

        if (type != 3) {
            if (type == 0) {
                impactSpeed = speed;
            }
            if (kind == 0) {
                // Example: maxSpeed 400000 and speed 150000 fall in the lowest band, giving 150000
                // * 204 >> 8 = 119531.
                if (speed < maxSpeed >> 1) {
                    shockMul = 1;
                    speed = speed * 204 >> 8;
                } else if (speed < maxSpeed * 80 / 100) {
                    shockMul = 2;
                    speed = speed * 192 >> 8;
                } else {
                    shockMul = 3;
                    speed = speed * 171 >> 8;
                }
            } else {
                shockMul = 3;
                speed = speed * 128 >> 8;
            }
        } else if (speed < impactSpeed) {
            speed = impactSpeed;
        }

        stunned = true;
        crashed = false;
        if (type == 1) {
            if (kind == 0) {
                // Type 1 on the player raises steer + lastDrift to at least 50 and costs 6 per
                // shock level. Type 2 lowers it to at most -50 and costs 1 per level.
                if (steer + lastDrift < 50) {
                    steer = 50 - lastDrift;
                }
                GameLoop.startEffect(1600, 1, 0, 2);
                GameLoop.lastHit = shockMul * 6;
            } else {
                turnDir = -1;
            }
            timer = 1600;
        } else if (type == 2) {
            if (kind == 0) {
                if (steer + lastDrift > -50) {
                    steer = -50 - lastDrift;
                }
                GameLoop.startEffect(1600, 1, 0, 2);
                GameLoop.lastHit = shockMul;
            } else {
                turnDir = 1;
            }
            timer = 1600;
        } else if (type == 0) {
            timer = 6000;
            // steer totals -2 * offset when applied over the whole 6000 timer, and integrate
            // halves it while the car is airborne.
            steer = (-(offset << 1) << 12) / timer;
            if (height == 0) {
                height = 1;
            }
            if (kind == 0) {
                throttle = 1;
                GameLoop.startEffect(1600, 0, 1, 4);
                GameLoop.lastHit = shockMul << 1;
            }
        } else if (type == 4) {
            crashed = true;
            timer = 6000;
            GameLoop.lastHit = shockMul << 1;
        } else {
            timer = 1600;
        }

        if (kind == 0) {
            // Health regains 1 on every thirtieth frame, but only while below half of hitbox[3].
            int halfHealth = hitbox[3] >> 1;
            GameLoop.hits += GameLoop.lastHit;
            GameLoop.health -= GameLoop.lastHit;
            GameLoop.hudChanges |= 8;
            if (GameLoop.health < 0) {
                GameLoop.health = 0;
            }
            if (GameLoop.health < halfHealth && GameLoop.frameCounter % 30 == 0) {
                GameLoop.health++;
            }
        }
        // A player hit that empties health chains into a type-0 hit and counts a wreck. The
        // chained call cannot chain again because its type is 0.
        if (kind == 0 && GameLoop.health <= 0 && type != 0) {
            takeHit(0);
            GameLoop.wrecks++;
        }
    }

    private int laneLeftX() {
        int count = GameLoop.trackFlags[trackIndex] >> 2 & 3;
        // Example: roadHalfWidth 300, laneWidth 150 and one blocked lane give a left edge of -150.
        return -GameLoop.roadHalfWidth + count * GameLoop.laneWidth;
    }

    private int laneRightX() {
        int count = GameLoop.trackFlags[trackIndex] >> 4 & 3;
        return GameLoop.roadHalfWidth - count * GameLoop.laneWidth;
    }

    /**
     * While crashed it runs recovery instead of the stun countdown. Otherwise it counts the stun
     * down and clears it when the timer reaches 0.
     */
    final void tickDown(int dt) {
        if (crashed) {
            if (timer > dt) {
                timer -= dt;
            } else {
                timer = 0;
            }

            if (kind == 0) {
                // The player's speed and steer decay by 1.5 * dt / 4096. Example: dt 1024 gives
                // blend 1536, which cuts speed 100000 by 37500 to 62500.
                int blend = dt * 3 >> 1;
                blend = Math.max(blend, 0);
                blend = Math.min(blend, 4096);
                speed += blend * (0 - speed) >> 12;
                steer += blend * (0 - steer) >> 12;
                // Recovery needs low speed, little steer, ground contact and an expired timer.
                // Health is refilled to hitbox[3] only if it was emptied.
                if (speed < 11377 && Math.abs(steer) < 50 && height == 0 && timer == 0) {
                    GameLoop.recoveryTime = 400;
                    GameLoop.switchState(71, 68);
                    if (GameLoop.health <= 0) {
                        GameLoop.health = hitbox[3];
                        GameLoop.hudChanges |= 8;
                    }
                    return;
                }
            } else {
                // A crashed opponent trails the player at player speed minus 6826. Once it is more
                // than one segment behind, the crash clears and a kind-1 car is respawned ahead.
                speed = GameLoop.player.speed - 6826;
                if (speed < 0) {
                    speed = 0;
                }
                if (distanceTo(GameLoop.player) < -1024) {
                    stunned = false;
                    crashed = false;
                    if (kind == 1) {
                        started = false;
                        respawn(true);
                    }
                }
            }
            return;
        }
        if (timer > 0) {
            timer -= dt;
            if (timer <= 0) {
                stunned = false;
                if (kind != 0) {
                    turnDir = 0;
                }
            }
        }
    }

    /**
     * Advances one step: speed toward targetSpeed, sideways drift and steer, the along-track move,
     * jump height, and finally the off-road state.
     */
    private void integrate(int dt, boolean slow) {
        prevOffset = offset;
        prevFraction = fraction;
        lastIndex = trackIndex;
        prevLap = lap;
        if (!stunned) {
            int topThreshold = thresholds[thresholds.length - 1];
            // Example: drag 4096, a top threshold of 200000 and speed 500000 give 4096 * 100000 /
            // 200000 = 2048.
            int pull = drag * (topThreshold - speed / 5) / topThreshold;
            if (GameLoop.skidRecovery != 0) {
                // While skidRecovery is 11 or more in size the pull is 0. At ±1 it is pull * 10 /
                // 22.
                int fade = 11 - Math.abs(GameLoop.skidRecovery);
                if (fade < 0) {
                    fade = 0;
                }
                pull = pull * fade / 22;
            }
            if (targetSpeed == 0) {
                speedDelta = -(accel * dt >> 12);
                speed += speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
            } else {
                if (targetSpeed < speed) {
                    speed -= accel * dt >> 12;
                    if (speed < targetSpeed) {
                        speed = targetSpeed;
                    }
                } else {
                    speedDelta = speed;
                    if (targetSpeed < speed) {
                        speed -= (pull * dt >> 12) / (slow ? 3 : 1);
                        if (speed < targetSpeed) {
                            speed = targetSpeed;
                        }
                    } else {
                        int blend = dt * pull >> 12;
                        blend = Math.max(blend, 0);
                        blend = Math.min(blend, 4096);
                        speed += blend * (targetSpeed - speed) >> 12;
                    }
                    // Example: accel 8192 with lean ±5 gives 8192 * 4 / 5 = 6553, halved to 3276,
                    // taken per 4096 dt.
                    if (GameLoop.lean != 0 && speed > 68266) {
                        int tilt = Math.abs(GameLoop.lean);
                        tilt--;
                        if (tilt < 0) {
                            tilt = 0;
                        }
                        int brake = accel * tilt / 5;
                        brake >>= 1;
                        int brakeStep = brake * dt >> 12;
                        speed -= brakeStep;
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
                }
                speedDelta = speed - speedDelta;
                // Every step toward a non-zero target also adds 2000 per 4096 dt after the blend.
                speed += dt * 2000 >> 12;
            }
            if (speed == 0) {
                steer = 0;
                if (kind == 0) {
                    lastDrift = 0;
                }
            }
        }

        if (slow) {
            // Curve drift scales with speed and curvature. For kind 0, a non-zero bankLevel
            // replaces it with 50 or 80 percent of speed, at least 1 while moving, signed by
            // bankLevel.
            int curvature = (GameLoop.trackCurve[trackIndex] << 12) / 91;
            int speedOffset = (speed << 12) / 91022;
            speedOffset = speedOffset * 1100 >> 12;
            int drift = speedOffset * curvature >> 12;
            drift = drift * dt >> 12;
            if (kind == 0) {
                if (Math.abs(bankLevel) == 1) {
                    drift = speed * 50 / 100;
                    drift = drift * dt >> 12;
                    drift >>= 12;
                    if (drift == 0 && speed != 0) {
                        drift = 1;
                    }
                } else if (Math.abs(bankLevel) == 2) {
                    drift = speed * 80 / 100;
                    drift = drift * dt >> 12;
                    drift >>= 12;
                    if (drift == 0 && speed != 0) {
                        drift = 1;
                    }
                }
                if (bankLevel < 0) {
                    drift = -drift;
                }
            }
            offset += drift;
            lastDrift = drift;
        }

        if (kind != 0) {
            if (height == 0) {
                // Non-player racers steer only here; kind 0 moves sideways through sideStep below.
                offset += steer * dt >> 12;
            } else {
                offset += (steer >> 1) * dt >> 12;
            }
        }

        int heading = GameLoop.heading;
        int slopeBefore;
        if (kind == 0) {
            if (Math.abs(GameLoop.lean) > GameLoop.skidLean) {
                heading = GameLoop.heading / 3;
            } else if (GameLoop.skidRecovery != 0) {
                // Example: skidRecovery 22 gives heading * 11 / 33, a third, and the reduction
                // weakens by one step per call.
                heading = GameLoop.heading * (33 - Math.abs(GameLoop.skidRecovery)) / 33;
                if (GameLoop.skidRecovery > 0) {
                    GameLoop.skidRecovery--;
                } else if (GameLoop.skidRecovery < 0) {
                    GameLoop.skidRecovery++;
                }
            }
            // One unit of along-track step per 40 of speed * dt >> 12. Kind 0 splits it through
            // heading into a sideways and a forward part.
            forwardStep = (speed * dt >> 12) / 40;
            // Example: lean ±5 held for 18 updates gives 0 + 5 * 6 / 12 = 2.
            int bias = 5 - Math.abs(GameLoop.lean);
            if (GameLoop.leanHeld > 12) {
                if (GameLoop.leanHeld > 24) {
                    GameLoop.leanHeld = 24;
                }
                bias += 5 * (GameLoop.leanHeld - 12) / 12;
            }
            // The minus binds before the mask, so the index is (512 - heading) & 2047: always
            // 0..2047, with negative values wrapped.
            int sideStep = (SoundBank.cosTable[512 - heading & 2047] * forwardStep >> 12) * bias / 5;
            offset += sideStep;
            slopeBefore = GameLoop.trackSlope[trackIndex];
            // The forward part reads cosTable at heading, and the sideways part reads it 512 index
            // steps away.
            int step = SoundBank.cosTable[heading & 2047] * forwardStep >> 12;
            moveAlong(step);
            slope = GameLoop.trackSlope[trackIndex];
        } else {
            forwardStep = (speed * dt >> 12) / 40;
            slopeBefore = GameLoop.trackSlope[trackIndex];
            moveAlong(forwardStep);
            slope = GameLoop.trackSlope[trackIndex];
        }

        if (height == 0) {
            int drop = slopeBefore - slope;
            climbRate = SoundBank.cosTable[512 - slopeBefore & 2047] * forwardStep / dt;
            // A takeoff needs the track angle to drop by more than 22 across this step while
            // climbRate exceeds 200.
            if (drop > 22 && climbRate > 200) {
                climbRate <<= 12;
                climbRate >>= 1;
                launchRate = climbRate;
                int lift = SoundBank.cosTable[512 - slope & 2047] * fraction >> 12;
                lift >>= 1;
                height -= lift;
                peakHeight = height;
            }
        } else {
            int climb = climbRate >> 12;
            climb *= dt;
            int sink = SoundBank.cosTable[512 - slope & 2047] * forwardStep >> 2;
            climb -= sink;
            climb >>= 12;
            height += climb;
            airTime += dt;
            if (height > peakHeight) {
                peakHeight = height;
            }
            if (climb > 0) {
                climbRate -= dt * 1200 * (bounces + 1);
            } else {
                climbRate -= dt * 300 * (bounces + 1);
            }
            // The first touchdown costs the penalty and bounces once at a quarter of launchRate,
            // and the second touchdown settles. A crashed car falling faster than -4915200
            // rebounds at a quarter of its rate instead.
            if (height <= 0) {
                if (bounces == 0) {
                    // The penalty is either 0 or 20 percent. Example: airTime 8192 gives 2000 /
                    // 1500 = 1, so 20%.
                    int penalty = airTime * 1000 >> 12;
                    penalty /= 1500;
                    penalty *= 20;
                    if (penalty > 20) {
                        penalty = 20;
                    }
                    speed = speed * (100 - penalty) / 100;
                }
                if (crashed && speed > 0 && climbRate < -4915200) {
                    climbRate = -climbRate / 4;
                    height = 1;
                    bounces = 0;
                } else if (bounces < 1) {
                    bounces++;
                    climbRate = launchRate >> (bounces << 1);
                    height = 1;
                } else {
                    climbRate = 0;
                    height = 0;
                    bounces = 0;
                }
                airTime = 0;
            } else {
                GameLoop.airDistance += forwardStep;
            }
        }

        // offRoad is 1 when the hitbox straddles the open road edge and 2 when it lies fully
        // outside. The right-side check runs last, so it wins if both apply.
        offRoad = 0;
        int half = hitbox[4] >> 1;
        int leftX = laneLeftX();
        if (offset - half < leftX) {
            edgeSide = 1;
            if (offset + half < leftX) {
                offRoad = 2;
            } else {
                offRoad = 1;
            }
        }
        int rightX = laneRightX();
        if (offset + half > rightX) {
            edgeSide = 2;
            if (offset - half > rightX) {
                offRoad = 2;
            } else {
                offRoad = 1;
            }
        }

        if (offRoad == 0) {
            edgeSide = 0;
        }
        if (offRoad == 2 || crashed) {
            GameLoop.roughTime += GameLoop.frameTime;
        }
    }
}
