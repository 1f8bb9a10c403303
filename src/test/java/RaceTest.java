/*
 * Drives GameLoop frame by frame on the test thread, checking speed and gears, leaning and curves,
 * the road's edges, the opponent's places, bumps, roadside tiles, crashes, jumps and laps. Every
 * test starts from a fresh setUp plus one tick. put moves the player to a chosen segment, offset
 * and speed and re-places the opponent, then drive runs 100 ms ticks.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Before;
import org.junit.Test;

/** The race as GameLoop runs it, frame by frame at 100 ms, the way the game thread does. */
public class RaceTest {
    private static Racer player;

    @Before
    public void setUp() {
        Host.start();
        // GameLoop's state is all static, so each test resets it; Host.start without a MIDlet
        // starts the host only the first time.
        start();
    }

    private static void start() {
        GameLoop.setUp();
        // race() calls Racer.resetOpponent while opponent.started is false, so this first tick
        // puts the opponent on the road.
        GameLoop.tick(100); // places the opponent
        player = GameLoop.player;
    }

    private static void drive(int frames) {
        for (int i = 0; i < frames; i++) {
            GameLoop.tick(100);
        }
    }

    /**
     * The player on lap 1 near the end of a segment, so the next frame enters the one after, and
     * the opponent 4608 ahead of it.
     */
    private static void put(int segment, int offset, int speed) {
        // Fraction 1000 of 1024 leaves 24 units to the segment's end.
        player.place(1, segment, 1000, 0);
        player.offset = offset;
        player.speed = speed;
        // tick updates frameTick only after race(), so the next race() runs with 0 and recycling
        // may act.
        GameLoop.frameTick = 0;
        Racer.resetOpponent();
    }

    @Test
    public void speedsUpShiftsGearsAndBrakes() {
        // 40 frames are 4 s of game time.
        drive(40);
        // 150000 shows as 150000 * 36 / 10 >> 12 = 131 km/h on the HUD.
        assertTrue(player.speed > 150000);
        assertTrue("shifted up", Racer.gear >= 3);
        int before = player.speed;
        GameLoop.inputKeys[2] = 1;
        drive(5);
        // At player.accel 300000 a 4096 ms, 500 ms of braking takes off about 36600, more than the
        // 30000 asserted.
        assertTrue(player.speed < before - 30000);
    }

    @Test
    public void leansAndTurnsWithTheKeysAndCurvesCarryTheCar() {
        put(0, 0, 200000);
        GameLoop.inputKeys[3] = 1;
        drive(5);
        assertTrue(GameLoop.lean < -2);
        assertTrue(GameLoop.heading < 0);
        GameLoop.inputKeys[3] = 0;
        // With the key up, the heading already turned left keeps carrying the offset left.
        drive(5);
        assertTrue("turned left", player.offset < -10);

        start();
        // Without a lean, the road bends under the car, which keeps its line and ends to the
        // right.
        put(5, 0, 200000); // segments 5..9 bend left
        drive(5);
        assertTrue("carried right", player.offset > 10);
    }

    @Test
    public void offTheRoadSlowsAndWallsPushBack() {
        // 150 lies past roadHalfWidth 120 but inside edgeMargin 40.
        put(0, 150, 300000);
        drive(15);
        assertTrue(player.speed < 200000);

        put(27, 60, 300000); // segments 28, 29: one lane closed from the left
        // -70 is in the leftmost lane, -120..-40, which these segments close.
        player.offset = -70;
        drive(10);
        assertTrue("the closed lane is off the road", player.speed < 250000);

        put(24, -150, 200000); // wall on the left
        drive(1);
        assertEquals(-120 + 22, player.offset);
        assertTrue("a side hit costs health", GameLoop.health < 100);
    }

    @Test
    public void opponentIsPassedAndComesBackAheadAsTheNextPlace() {
        Racer opponent = GameLoop.opponent;
        assertTrue(opponent.started);
        // 4608 is 4.5 segments of 1024; the margin allows for the opponent's own travel during the
        // first tick.
        assertTrue(opponent.distanceTo(player) >= 4608 && opponent.distanceTo(player) < 4700);
        // Row 4, the last of fieldSize 5, holds place 5.
        assertEquals(5, Racer.fieldRows[opponent.row][2]);
        player.place(1, 7, 0, 0); // 2.5 segments past it
        drive(4);
        assertEquals(3, opponent.row);
        assertEquals(4, Racer.fieldRows[3][2]);
        assertTrue(opponent.distanceTo(player) > 9000);
        // Row 3, plus 1 because it is ahead of the player, gives 4.
        assertEquals("opponents ahead", 4, GameLoop.opponentsAhead);
        assertEquals("back in the leftmost lane", GameLoop.firstLaneX, opponent.offset);
        player.place(1, 19, 0, 0); // it comes back on segment 28, whose left lane is closed
        drive(4);
        assertEquals(28, opponent.trackIndex);
        // With the leftmost lane closed, it starts one laneWidth over: -80 + 80 = 0.
        assertEquals("in the centre lane", 0, opponent.offset);
        player.place(1, 39, 0, 0); // and next on segment 8, with all lanes open
        drive(4);
        assertEquals(8, opponent.trackIndex);
        assertEquals(GameLoop.firstLaneX, opponent.offset);
    }

    @Test
    public void bumpingTheOpponentPushesBothAndCostsHealth() throws Exception {
        Racer opponent = GameLoop.opponent;
        put(30, 20, 250000);
        player.fraction = 0;
        // Same segment, 250 units apart, the player 20 to the right and 150000 faster.
        opponent.place(1, 30, 250, 0);
        opponent.row = 4;
        opponent.speed = 100000;
        drive(2);
        assertTrue(GameLoop.hits > 0);
        assertTrue(GameLoop.health < 100);
        assertTrue("the opponent is pushed ahead", opponent.speed > 100000);
        Sound bump = Host.channel(1);
        // race() plays sound 1 on channel 1 whenever a bump or a hit happens.
        assertTrue(bump.playing && bump.loop == 1);
    }

    @Test
    public void roadsideShapesBoostBandAndBarrier() {
        put(9, 100, 250000); // a shape on the right of segment 10
        drive(1);
        assertTrue(GameLoop.health < 100);
        int health = GameLoop.health;
        put(11, -100, 250000); // mirrored on the left of segment 12
        drive(1);
        assertTrue(GameLoop.health < health);

        put(2, 0, 250000); // boost band on segment 3
        drive(1);
        assertTrue(Racer.boostTimer > 0);

        put(32, 80, 250000); // the barrier on segment 33 spans the left lanes
        drive(1);
        assertTrue(player.trackIndex == 33 && player.fraction > 0);
        put(32, -80, 250000);
        drive(1);
        assertEquals("thrown back to the segment's start", 0, player.fraction);
        assertTrue(player.speed < 250000);
    }

    @Test
    public void crashTileCrashesAndTheCarComesBackOnTheRoad() throws Exception {
        // At 60000, about 52 km/h, the car reaches the crash tile without a jump.
        put(21, -30, 60000);
        drive(1);
        assertTrue(player.crashed);
        assertTrue(Host.channel(1).playing);
        boolean recovering = false;
        // The loop is capped at 200 frames, 20 s; it ends once the car is uncrashed and state 68
        // is back.
        for (int i = 0; i < 200 && (player.crashed || GameLoop.currentState != 68); i++) {
            drive(1);
            recovering |= GameLoop.currentState == 71;
        }
        assertTrue("state 71 came", recovering);
        assertEquals(68, GameLoop.currentState);
        assertFalse(player.crashed);
        // When state 71 ends, tick re-places the player at offset 0.
        assertEquals(0, player.offset);
    }

    @Test
    public void crestLaunchesAJumpOverTheCrashTile() {
        put(20, 0, 250000);
        drive(1);
        assertTrue(player.height > 0);
        int i = 0;
        while (player.height > 0 && i++ < 100) {
            drive(1);
            assertFalse(player.crashed);
        }
        // A trackIndex past 22 means the car came down beyond the crash tile.
        assertTrue("landed", player.height == 0 && player.trackIndex > 22);
    }

    @Test
    public void lapsAddTimeAndTheRaceEnds() throws Exception {
        put(39, 0, 250000);
        int before = GameLoop.timeLeft;
        drive(1);
        assertEquals(2, player.lap);
        // Lap 2 beginning adds lapTimeBonus[1], 30000 ms.
        assertEquals(before + 30000, GameLoop.timeLeft);

        put(39, 0, 250000);
        player.lap = 3;
        drive(1);
        assertEquals("the last lap done", 69, GameLoop.currentState);

        start();
        // Only with inRace set does race() count timeLeft down: 150 - 100 - 100 = -50, clamped to
        // 0 on the second tick, which ends the race.
        GameLoop.inRace = true;
        GameLoop.timeLeft = 150;
        Sound music = Host.channel(0);
        drive(2);
        assertEquals(69, GameLoop.currentState);
        assertTrue(GameLoop.raceOver);
        assertFalse(music.playing);
        drive(200);
        assertEquals("coasted to a stop", 0, player.speed);
    }
}
