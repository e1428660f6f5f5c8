/*
 * Drives the MIDlet in a headless MicroEmulator: start launches it once, and every test shares
 * that engine, its view and its static fields, so each play test deals its own level first.
 * Helpers send key presses and releases, move the cursor to a slot and find a card's twin, and
 * they poll engine fields and the sound players' states with short sleeps under time limits,
 * failing with the last values seen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game as MicroEmulator starts it, played through its canvas' key and visibility events.
// The tests run in name order: the first one sees the game as it starts.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MemEngineTest
{
    static MemEngine engine;
    static GameView view;

    @BeforeClass
    public static void start() throws Exception
    {
        // The system class loader makes the MIDlet use the test's own classes, so the cast below
        // works and the static fields read here are the game's.
        Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "MemEngine" } );
        engine = (MemEngine)MIDletBridge.getCurrentMIDlet();
        waitForLoad( 200 );
        // The host sets the current screen on its event thread.
        view = (GameView)Display.getDisplay( engine ).getCurrent();
    }

    /**
     * Polls up to 100 times 50 ms, five seconds, then asserts, so a timeout fails with the values
     * seen.
     */
    static void waitForLoad( int mode ) throws InterruptedException
    {
        // LoaderThread clears ready before it sets the mode, so both together mean the load ended.
        for( int i = 0; i < 100 && !( MemEngine.ready && engine.mode == mode ); i++ ) Thread.sleep( 50 );
        assertTrue( MemEngine.ready );
        assertEquals( mode, engine.mode );
    }

    static void press( int gameAction )
    {
        // Each press is sent as press and release, since keyUp is what starts a waiting level.
        view.keyPressed( view.getKeyCode( gameAction ) );
        view.keyReleased( view.getKeyCode( gameAction ) );
    }

    // Gives the music track that the level started, or 0 for none.
    static int startLevel() throws InterruptedException
    {
        engine.initLevel();
        press( Canvas.FIRE );
        waitForLoad( 201 );
        return musicPlaying();
    }

    static void turn( int slot, int effect ) throws InterruptedException
    {
        // LEFT and RIGHT step one slot across rows, so going from slot 0 to slot 7 takes seven
        // RIGHT presses, within the limit of 20.
        for( int i = 0; i < 20 && engine.cursor != slot; i++ ) press( engine.cursor < slot ? Canvas.RIGHT : Canvas.LEFT );
        press( Canvas.FIRE );
        // Each effect starts before the next card turns, as a player's would.
        assertTrue( started( effect ) );
    }

    static int other( int slot, int picture )
    {
        for( int i = 0; i < engine.dealt; i++ ) if( i != slot && engine.slots[i][0] == picture ) return i;
        return -1;
    }

    static boolean playing( int id )
    {
        // players is indexed by sound id and is null until that sound's player exists.
        Object p = MemEngine.sound.players[id];
        return p != null && ((Player)p).getState() == Player.STARTED;
    }

    static boolean started( int id ) throws InterruptedException
    {
        for( int i = 0; i < 60 && !playing( id ); i++ ) Thread.sleep( 50 );
        return playing( id );
    }

    static int musicPlaying() throws InterruptedException
    {
        for( int i = 0; i < 60; i++ )
        {
            // Ids 1 to 3 are taken as the music tracks.
            for( int id = 1; id <= 3; id++ ) if( playing( id ) ) return id;
            Thread.sleep( 50 );
        }
        return 0;
    }

    @Test
    public void aStartLoadsThePicturesAndDealsTheFirstLevel()
    {
        assertEquals( 9, engine.cellCount );
        assertEquals( 1, engine.backgroundCount );
        assertEquals( 13, MemEngine.state );
        assertEquals( 1, engine.level );
        // Level 1 deals three pairs, six cards.
        assertEquals( 6, engine.dealt );
        for( int i = 0; i < engine.dealt; i++ )
        {
            assertEquals( 0, engine.slots[i][1] );
            assertTrue( other( i, engine.slots[i][0] ) >= 0 );
        }
    }

    @Test
    public void loadImagesWithNoPictureGivesNone()
    {
        assertEquals( 0, engine.loadImages( "none_" ) );
    }

    @Test
    public void keyReleasedStartsTheLevelAndItsMusic() throws InterruptedException
    {
        engine.initLevel();
        view.keyPressed( view.getKeyCode( Canvas.FIRE ) );
        // The press alone leaves the level waiting; only the release starts it.
        assertEquals( 200, engine.mode );
        assertEquals( 0, engine.slots[0][1] );
        view.keyReleased( view.getKeyCode( Canvas.FIRE ) );
        waitForLoad( 201 );
        assertEquals( 0, MemEngine.timeBase );
        assertTrue( musicPlaying() > 0 );
    }

    @Test
    public void matchingPairStaysUpAndADifferentPairTurnsBack() throws InterruptedException
    {
        assertTrue( startLevel() > 0 );
        int a = 0, b = other( 0, engine.slots[0][0] );
        turn( a, 4 );
        assertEquals( 1, engine.slots[a][1] );
        // A turned card's effect leaves no music track playing.
        assertEquals( 0, musicPlaying() );
        turn( b, 5 );
        assertEquals( 2, engine.slots[a][1] );
        assertEquals( 2, engine.slots[b][1] );

        // c is the first face-down card and d the first face-down card whose picture differs from
        // c's; one pair of at least three is matched, so both exist.
        int c = 0, d = 0;
        while( engine.slots[c][1] != 0 ) c++;
        while( engine.slots[d][1] != 0 || engine.slots[d][0] == engine.slots[c][0] ) d++;
        turn( c, 4 );
        turn( d, 6 );
        int e = other( c, engine.slots[c][0] );
        // e is turned while the mismatched pair still shows, so it stays down, and the mismatch
        // sound still playing meets turn's check.
        turn( e, 6 );
        assertEquals( 0, engine.slots[e][1] );
        // Leaves time for tick to count turnBack down to zero.
        Thread.sleep( 1000 );
        assertEquals( 0, engine.slots[c][1] );
        assertEquals( 0, engine.slots[d][1] );
        assertEquals( 2, engine.slots[a][1] );
    }

    @Test
    public void clearingALevelDealsTheNextWithOnePairMore() throws InterruptedException
    {
        startLevel();
        int level = engine.level, dealt = engine.dealt;
        for( int i = 0; engine.level == level && i < dealt; i++ )
        {
            if( engine.slots[i][1] != 0 ) continue;
            int j = other( i, engine.slots[i][0] );
            turn( i, 4 );
            // The last pair gives 7: with 6 dealt and 4 matched, 4 + 2 is not below 6.
            turn( j, engine.matched + 2 < dealt ? 5 : 7 );
        }
        assertEquals( level + 1, engine.level );
        // Holds while the level stays under the 9-pair cap.
        assertEquals( dealt + 2, engine.dealt );
        assertEquals( 200, engine.mode );
        for( int i = 0; i < engine.dealt; i++ ) assertEquals( 0, engine.slots[i][1] );
    }

    @Test
    public void hidingPausesAndAKeyResumesWithTheTimeHeld() throws InterruptedException
    {
        startLevel();
        Thread.sleep( 400 );
        view.hideNotify();
        assertTrue( MemEngine.paused );
        assertEquals( 202, engine.mode );
        assertEquals( 201, engine.savedMode );
        // The clock as it stood when hidden, which resuming must keep.
        long held = MemEngine.timeBase + MemEngine.timeDelta;
        assertTrue( held > 0 );
        int cursor = engine.cursor;
        view.keyPressed( view.getKeyCode( Canvas.RIGHT ) );
        // In mode 202 keyRepeat ignores the move.
        assertEquals( cursor, engine.cursor );
        view.showNotify();
        Thread.sleep( 400 );
        // Showing the canvas again does not restart the clock; only a key does.
        assertEquals( held, MemEngine.timeBase + MemEngine.timeDelta );

        press( Canvas.FIRE );
        waitForLoad( 201 );
        assertFalse( MemEngine.paused );
        Thread.sleep( 400 );
        // The held time now sits in timeBase, and the new span counts up from zero.
        assertEquals( held, MemEngine.timeBase );
        assertTrue( MemEngine.timeDelta > 0 );
    }

    @Test
    public void endOfMediaInGameStartsAMusicTrack() throws InterruptedException
    {
        int playing = startLevel();
        // Sends the listener the end of the track the level started.
        MemEngine.sound.playerUpdate( (Player)MemEngine.sound.players[playing], PlayerListener.END_OF_MEDIA, null );
        assertTrue( started( MemEngine.sound.nextTrack ) );
    }

    @Test
    public void withSoundOffALevelStartsInSilence() throws InterruptedException
    {
        MemEngine.sound.stopAll();
        MemEngine.options[2] = 0;
        try
        {
            assertEquals( 0, startLevel() );
        }
        finally
        {
            // Restores the shared setting even when the assertion fails.
            MemEngine.options[2] = 2;
        }
    }
}
