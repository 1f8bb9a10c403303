import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race that Racer runs in: its set-up from the packs, the rules of each frame by state and the
 * screen. States: 68 racing, 69 the race is over, 71 after a crash (then the queued state).
 */
final class GameLoop {
    // The player (kind 0), the opponent (kind 1, one car on the road stands for the whole field)
    // and the player's shadow (kind 7).
    static Racer player;
    static Racer opponent;
    static Racer shadow;
    static Sprite[] sprites; // 0 player's car, 1 HUD, 2 opponent's car, 3 boost effect
    static Graphics graphics;

    // Track, one value a segment of 1024 units (4 cm a unit).
    static int segmentTotal;
    static int[] trackCurve; // the road's turn over the segment, 2048 a circle; > 0 bends left
    static int[] trackSlope; // slope; a drop of more than 22 launches a jump
    static int[] trackFlags; // bit 0/1 wall left/right, bits 2-3/4-5 lanes closed from left/right
    static short[] trackTiles; // top 4 bits the kind, low 11 bits an index, 0x800 mirrors a shape
    static int[] bandCentres;
    static byte[] bandTypes;
    static int[] bandWidths; // by type; 0 ends a scan
    static int[][] bandEffects; // by type: null a solid barrier, else {sprite, animation} of a boost
    static short[][] sideShapes; // (left, right) spans of an obstacle

    // Road, sideways in the same units: 3 lanes of 80.
    static int roadHalfWidth = 120;
    static int edgeMargin = 40; // how far past the edge the player may go
    static int laneTotal = 3;
    static int laneWidth = 80;
    static int firstLaneX = -80; // centre of the leftmost lane

    // Opponent rows: Racer.fieldRows[row] = {distance budget, its reset value, place}.
    static int fieldSize = 5;
    static int firstRowSpeed = 250; // km/h
    static int lastRowSpeed = 170; // km/h
    static int speedSpread = 20; // km/h
    static int curveSlowdown = 30; // slow-down in curves
    static int catchUp = 20; // km/h the field gains while the player leads, loses while it is last
    static int opponentsAhead; // opponents ahead of the player, 0..fieldSize
    static int frameTick; // recycling acts only when 0

    // Rules.
    static final int LAPS = 3;
    static int[] startProgress = {1};
    static int[][] startZone = {{1, 0, 3, 0}}; // on the road in segments 1..3: the clock starts
    static int[] lapTimeBonus = {0, 30000, 30000, 0}; // ms added as lap k + 1 begins
    static int baseLeanTurn = 4; // heading change a frame while leaning
    static int baseSkidLean = 3; // lean past which the car skids
    static boolean raceOver;
    static boolean raceStopped; // no collisions, the cars coast to a stop
    static boolean stopsOffRoad; // leaving the road sets raceStopped
    static int currentState;
    static int frameCounter;
    static int frameTime; // ms of this frame
    static int[] inputKeys = new int[11]; // > 0 held: 3 lean left, 4 lean right; 2, 5, 9, 10 brake

    // Projection, one cell a segment from the player's (0) on, seen from the camera 640 behind and
    // 200 above the player: at fraction f, depth cellDepth + (cellDepthStep * f >> 12), sideways
    // cellSide + (cellSideStep * f >> 12), height cellHeight + (cellHeightStep * f >> 12).
    static final int CELLS = 12;
    static int[] cellSideStep = new int[CELLS];
    static int[] cellDepthStep = new int[CELLS];
    static int[] cellHeightStep = new int[CELLS];
    static int[] cellSide = new int[CELLS];
    static int[] cellDepth = new int[CELLS];
    static int[] cellHeight = new int[CELLS];
    static int focalLength = 256; // pixels
    static int horizonY = 60;

    // Written by Racer.
    static int heading; // wanted, -384..384
    static int shownHeading; // eased toward heading
    static int viewTurn; // turns the view
    static int lean; // -5..5
    static int leanHeld; // updates held at full lean
    static int leanTurn; // from baseLeanTurn
    static int skidLean; // from baseSkidLean
    static int skidRecovery; // +-22 as a skid ends, fading by one a frame
    static int lastLean; // |lean| when shownHeading last moved
    static int hudChanges; // HUD to redraw: 1 lap, 8 health, 16 speed, 32 gear
    static int lastHit; // health the last hit cost
    static int hits; // health all hits cost
    static int health;
    static int wrecks; // times health ran out
    static int timeLeft; // ms
    static boolean inRace;
    static int currentLap;
    static int curveTotal; // trackCurve of the segments passed
    static int slopeTotal; // trackSlope of the segments passed
    static int airDistance;
    static int roughTime; // ms fully off the road or crashed
    static int recoveryTime; // ms that state 71 lasts

    private static int queuedState;
    private static int stateTime;
    private static int effectTime; // ms the view still shakes
    private static int effectX;
    private static int effectY;
    private static String hudSpeed;
    private static String hudGear;
    private static String hudLap;
    private static int hudHealth; // pixels of the health bar
    // The road's centre at each segment's start, from the one behind the player's (0) on.
    private static int[] pointX = new int[CELLS + 2];
    private static int[] pointZ = new int[CELLS + 2];
    private static int[] pointH = new int[CELLS + 2];
    private static int nearX, nearZ, nearH, farX, farZ, farH; // the two sections quad joins

    /** Loads the packs, creates and places the racers and starts the race with its music. */
    static void setUp() {
        SoundBank.openResource("/sound");
        SoundBank.initSounds(0);
        for (int slot = 0; slot < 8; slot++) {
            SoundBank.loadSound(slot);
        }
        SoundBank.setEnabled(1);
        SoundBank.openResource("/data");
        SoundBank.loadCosTable(0, 0, 0);
        loadTrack();
        sprites = new Sprite[4];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(2 + 2 * i);
        }
        Racer.carSprite = sprites[0];
        Racer.arrowSprite = sprites[1];

        player = new Racer(0);
        player.thresholds = new int[] {0, 60000, 130000, 200000, 270000, 360000}; // gear speeds
        player.hitbox = new short[] {0, 0, 0, 100, 45, 100, 0, 0, 0}; // [3] health, [4] width, [5] length
        player.accel = 300000; // braking: speed lost a 4096 ms
        player.drag = 3000; // pull toward the top speed
        player.maxSpeed = 360000; // 88 m/s
        opponent = new Racer(1);
        opponent.copyFrom(player);
        shadow = new Racer(7);
        shadow.copyFrom(player);
        player.place(1, 0, 0, 0);
        Racer.fieldRows = new int[fieldSize][];
        for (int row = 0; row < fieldSize; row++) {
            Racer.fieldRows[row] = new int[] {100, 100, row + 1};
        }
        Racer.gear = 0;
        Racer.boostTimer = 0;
        for (int i = 0; i < inputKeys.length; i++) {
            inputKeys[i] = 0;
        }
        heading = shownHeading = viewTurn = lean = leanHeld = skidRecovery = lastLean = 0;
        hits = wrecks = curveTotal = slopeTotal = airDistance = roughTime = effectTime = 0;
        frameCounter = frameTick = 0;
        health = player.hitbox[3];
        opponentsAhead = fieldSize;
        timeLeft = 45000;
        raceOver = raceStopped = inRace = false;
        hudChanges = 63;
        switchState(68, 68);
        SoundBank.playSound(0, 0);
    }

    private static void loadTrack() {
        SoundBank.seekEntry(1);
        segmentTotal = SoundBank.readUnsignedByte();
        trackCurve = new int[segmentTotal];
        trackSlope = new int[segmentTotal];
        trackFlags = new int[segmentTotal];
        trackTiles = new short[segmentTotal];
        for (int i = 0; i < segmentTotal; i++) {
            trackCurve[i] = (byte) SoundBank.readUnsignedByte();
            trackSlope[i] = (byte) SoundBank.readUnsignedByte();
            trackFlags[i] = SoundBank.readUnsignedByte();
            trackTiles[i] = (short) SoundBank.readUnsignedShort();
        }
        int count = SoundBank.readUnsignedByte();
        bandCentres = new int[count];
        bandTypes = new byte[count];
        for (int i = 0; i < count; i++) {
            bandCentres[i] = (short) SoundBank.readUnsignedShort();
            bandTypes[i] = (byte) SoundBank.readUnsignedByte();
        }
        count = SoundBank.readUnsignedByte();
        bandWidths = new int[count];
        bandEffects = new int[count][];
        for (int i = 0; i < count; i++) {
            bandWidths[i] = SoundBank.readUnsignedShort();
            int sprite = SoundBank.readUnsignedByte();
            int anim = SoundBank.readUnsignedByte();
            // 255: no effect, a solid barrier.
            if (sprite != 255) {
                bandEffects[i] = new int[] {sprite, anim};
            }
        }
        sideShapes = new short[SoundBank.readUnsignedByte()][];
        for (int i = 0; i < sideShapes.length; i++) {
            sideShapes[i] = new short[SoundBank.readUnsignedByte() * 2];
            for (int j = 0; j < sideShapes[i].length; j++) {
                sideShapes[i][j] = (short) SoundBank.readUnsignedShort();
            }
        }
    }

    /** One frame of dt ms. */
    static void tick(int dt) {
        frameTime = dt;
        if (effectTime > 0) {
            effectTime -= dt;
        }
        if (currentState == 71) {
            stateTime += dt;
            if (stateTime >= recoveryTime) {
                // Back on the road where it stopped, upright and pointing along it.
                player.place(player.lap, player.trackIndex, player.fraction, 0);
                heading = shownHeading = viewTurn = lean = 0;
                switchState(queuedState, queuedState);
            }
        } else {
            race(dt);
        }
        frameCounter++;
        frameTick = frameCounter & 3;
    }

    private static void race(int dt) {
        int hitsBefore = hits;
        boolean wasCrashed = player.crashed;
        player.advance(dt);
        player.scanAhead();
        if (!raceOver) {
            // Once the race is over a crash no longer ends in state 71.
            player.tickDown(dt);
        }
        if (!opponent.started) {
            Racer.resetOpponent();
        }
        opponent.update(dt);
        boolean bumped = opponent.collideWithPlayer();
        opponent.scanAhead();
        opponent.tickDown(dt);
        shadow.lap = player.lap;
        shadow.trackIndex = player.trackIndex;
        shadow.fraction = player.fraction;
        shadow.offset = player.offset;
        if (opponent.row >= 0) {
            opponentsAhead = opponent.row + (opponent.distanceTo(player) > 0 ? 1 : 0);
        }
        if (player.crashed && !wasCrashed) {
            SoundBank.playSound(2, 1);
        } else if (bumped || hits != hitsBefore) {
            SoundBank.playSound(1, 1);
        }
        if (raceOver) {
            return;
        }
        if (inRace) {
            timeLeft -= dt;
        }
        if (timeLeft <= 0 || currentLap > LAPS) {
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            raceOver = true;
            switchState(69, 69);
            SoundBank.stopAll();
        }
    }

    /** Goes to state next; a state that ends by itself (71) goes on to queued. */
    static void switchState(int next, int queued) {
        currentState = next;
        queuedState = queued;
        stateTime = 0;
    }

    /** Shakes the view by x * amount, y * amount pixels for duration ms. */
    static void startEffect(int duration, int x, int y, int amount) {
        effectTime = duration;
        effectX = x * amount;
        effectY = y * amount;
    }

    /** The opponent's car: slot 0 straight, 1 turning, in the size nearest scale (4096 full). */
    static void drawSlot(int slot, int scale, int x, int y) {
        int size = scale >= 3072 ? 0 : scale >= 1536 ? 1 : scale >= 768 ? 2 : 3;
        sprites[2].paintFrame(graphics, (slot << 2) + size, x, y - (7 * scale >> 12), 0, 0, 0);
    }

    /** A frame of the HUD sprite standing on (x, y): 1 is a crashed opponent. */
    static void drawHud(int frame, int x, int y) {
        Racer.arrowSprite.paintFrame(graphics, frame, x, y - 4, 0, 0, 0);
    }

    /** Draws the frame on graphics: sky and road far to near, the racers, then the HUD. */
    static void paint() {
        Graphics g = graphics;
        int shake = effectTime > 0 ? 1 - (frameCounter & 1) * 2 : 0;
        g.translate(shake * effectX, shake * effectY);
        fillCells();
        g.setColor(0x60a0e0);
        g.fillRect(-8, -8, 144, horizonY + 8);
        g.setColor(0x30a030);
        g.fillRect(-8, horizonY, 144, 200);
        for (int k = CELLS; k >= 0; k--) {
            drawSegment(g, k);
        }
        int rel = opponent.distanceTo(player) + player.fraction;
        boolean seen = opponent.started && rel >= 0 && rel >> 10 < CELLS && opponent.project(rel >> 10);
        if (seen && rel > player.fraction) {
            opponent.draw();
        }
        if (player.height != 0 && shadow.project(0)) {
            shadow.draw();
        }
        if (player.project(0)) {
            player.draw();
        }
        if (seen && rel <= player.fraction) {
            opponent.draw();
        }
        g.translate(-shake * effectX, -shake * effectY);
        paintHud(g);
    }

    private static int sin(int a) {
        return SoundBank.cosTable[512 - a & 2047];
    }

    private static int cos(int a) {
        return SoundBank.cosTable[a & 2047];
    }

    /** The road's centre at each segment's start, seen from the camera, and the cells from them. */
    private static void fillCells() {
        int s = player.trackIndex;
        int f = player.fraction;
        int dir = -viewTurn; // the road's direction against the view, > 0 to the right
        int x = -player.offset - (sin(dir) * f >> 12);
        int z = 640 - (cos(dir) * f >> 12);
        int h = -200 - (sin(trackSlope[s]) * f >> 12);
        pointX[0] = x - (sin(dir) >> 2);
        pointZ[0] = z - (cos(dir) >> 2);
        pointH[0] = h - (sin(trackSlope[(s + segmentTotal - 1) % segmentTotal]) >> 2);
        for (int k = 0; k <= CELLS; k++) {
            int seg = (s + k) % segmentTotal;
            pointX[k + 1] = x;
            pointZ[k + 1] = z;
            pointH[k + 1] = h;
            x += sin(dir) >> 2;
            z += cos(dir) >> 2;
            h += sin(trackSlope[seg]) >> 2;
            // The road turns left by trackCurve over a segment; the player is f into its own.
            dir -= k == 0 ? trackCurve[s] * (1024 - f) >> 10 : trackCurve[seg];
        }
        for (int k = 0; k < CELLS; k++) {
            cellSide[k] = pointX[k + 1];
            cellSideStep[k] = pointX[k + 2] - pointX[k + 1] << 2;
            cellDepth[k] = pointZ[k + 1];
            cellDepthStep[k] = pointZ[k + 2] - pointZ[k + 1] << 2;
            cellHeight[k] = pointH[k + 1];
            cellHeightStep[k] = pointH[k + 2] - pointH[k + 1] << 2;
        }
    }

    /** Segment k of the points: 0 is the one behind the player's. */
    private static void drawSegment(Graphics g, int k) {
        final int near = 16; // closest depth drawn
        if (pointZ[k + 1] <= near) {
            return;
        }
        int seg = (player.trackIndex + k - 1 + segmentTotal) % segmentTotal;
        farX = pointX[k + 1];
        farZ = pointZ[k + 1];
        farH = pointH[k + 1];
        nearX = pointX[k];
        nearZ = pointZ[k];
        nearH = pointH[k];
        boolean start = nearZ >= near; // the segment's start is in view
        if (!start) {
            int t = (near - nearZ << 12) / (farZ - nearZ);
            nearX += (farX - nearX) * t >> 12;
            nearH += (farH - nearH) * t >> 12;
            nearZ = near;
        }
        int yNear = horizonY - nearH * focalLength / nearZ;
        int yFar = horizonY - farH * focalLength / farZ;
        g.setColor((seg & 1) == 0 ? 0x30a030 : 0x289028);
        g.fillRect(-8, yFar, 144, yNear - yFar);
        g.setColor((seg & 1) == 0 ? 0x707070 : 0x686868);
        quad(g, -roadHalfWidth, 0, roadHalfWidth, 0);
        int flags = trackFlags[seg];
        g.setColor(0xe08020);
        if ((flags >> 2 & 3) != 0) {
            quad(g, -roadHalfWidth, 0, -roadHalfWidth + (flags >> 2 & 3) * laneWidth, 0);
        }
        if ((flags >> 4 & 3) != 0) {
            quad(g, roadHalfWidth - (flags >> 4 & 3) * laneWidth, 0, roadHalfWidth, 0);
        }
        g.setColor(0xd0d0d0);
        if ((flags & 1) != 0) {
            quad(g, -roadHalfWidth, 0, -roadHalfWidth, 40);
        }
        if ((flags & 2) != 0) {
            quad(g, roadHalfWidth, 0, roadHalfWidth, 40);
        }
        if (start) {
            drawTile(g, k, trackTiles[seg]);
        }
    }

    /** What a tile puts on the road at its segment's start: a band, an obstacle or a crash mark. */
    private static void drawTile(Graphics g, int k, int tile) {
        int index = tile & 2047;
        // A flat mark 100 long, or a box 40 high (its front face).
        farX = nearX + ((pointX[k + 1] - nearX) * 100 >> 10);
        farZ = nearZ + ((pointZ[k + 1] - nearZ) * 100 >> 10);
        farH = nearH + ((pointH[k + 1] - nearH) * 100 >> 10);
        switch (tile & 61440) {
            case 4096: {
                int half = bandWidths[bandTypes[index] & 255] >> 1;
                if (bandEffects[bandTypes[index] & 255] == null) {
                    g.setColor(0xa05010);
                    farX = nearX;
                    farZ = nearZ;
                    farH = nearH + 40;
                } else {
                    g.setColor(0x40c0c0);
                }
                quad(g, bandCentres[index] - half, 0, bandCentres[index] + half, 0);
                break;
            }
            case 12288: {
                short[] shape = sideShapes[index];
                g.setColor(0x805020);
                farX = nearX;
                farZ = nearZ;
                farH = nearH + 40;
                for (int i = 0; i < shape.length; i += 2) {
                    if ((tile & 2048) != 0) {
                        quad(g, -shape[i + 1], 0, -shape[i], 0);
                    } else {
                        quad(g, shape[i], 0, shape[i + 1], 0);
                    }
                }
                break;
            }
            case 32768:
                g.setColor(0xc02020);
                quad(g, -roadHalfWidth, 0, roadHalfWidth, 0);
                break;
        }
    }

    /** Fills between the line (a, ha)-(b, hb) across the near section and the same across the far one. */
    private static void quad(Graphics g, int a, int ha, int b, int hb) {
        int d = focalLength;
        int x1 = 64 + (nearX + a) * d / nearZ;
        int y1 = horizonY - (nearH + ha) * d / nearZ;
        int x2 = 64 + (nearX + b) * d / nearZ;
        int y2 = horizonY - (nearH + hb) * d / nearZ;
        int x3 = 64 + (farX + b) * d / farZ;
        int y3 = horizonY - (farH + hb) * d / farZ;
        int x4 = 64 + (farX + a) * d / farZ;
        int y4 = horizonY - (farH + ha) * d / farZ;
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x1, y1, x3, y3, x4, y4);
    }

    private static void paintHud(Graphics g) {
        if ((hudChanges & 16) != 0) {
            hudSpeed = (player.speed * 36 / 10 >> 12) + " km/h";
        }
        if ((hudChanges & 32) != 0) {
            hudGear = "G" + Racer.gear;
        }
        if ((hudChanges & 1) != 0) {
            hudLap = "L" + Math.min(currentLap, LAPS) + "/" + LAPS;
        }
        if ((hudChanges & 8) != 0) {
            hudHealth = 40 * health / player.hitbox[3];
        }
        hudChanges = 0;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(hudSpeed, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(hudGear, 2, 13, Graphics.TOP | Graphics.LEFT);
        g.drawString(hudLap, 126, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawString((timeLeft + 999) / 1000 + " s", 126, 13, Graphics.TOP | Graphics.RIGHT);
        g.drawRect(43, 28, 41, 4);
        g.setColor(0xd02020);
        g.fillRect(44, 29, hudHealth, 3);
        if (currentState == 69) {
            g.setColor(0xffff00);
            g.drawString("RACE OVER", 64, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
