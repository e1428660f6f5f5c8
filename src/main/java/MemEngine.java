/*
 * Runs a card-matching game as a MIDlet: startApp builds the sound player and the canvas view,
 * starts the view's thread and a LoaderThread, and onLoaded sets ready, which the key handlers
 * check first. initLevel deals shuffled pairs into slots and waits in mode 200; a key pressed and
 * released there starts another load, and in mode 201 the keys move the cursor while turnCard
 * flips cards, scores pairs and deals the next level. tick keeps the play clock and turns
 * mismatches back, and draw paints either the load bar or the board from the same fields.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//--------------------------------------------------------------------------------------------------------------||
public class MemEngine extends MIDlet
{
    /**
     * turnCard plays its effects on this only while options[2] is 2, and destroyApp stops it.
     */
    public static SoundPlayer sound;
    // options[2] is the sound setting: 2 is on.
    public static int[] options = { 0, 0, 2 };
    /**
     * draw shows ( timeBase + timeDelta ) / 1000 whole seconds; tick sets timeDelta to the
     * milliseconds since resumeTime, and only in play.
     */
    public static long timeBase, timeDelta;
    public static boolean paused, ready;
    /**
     * screen is set before each LoaderThread starts: 6 at launch and 13 when a key ends a wait.
     */
    public static int screen, state;

    private static boolean loading;
    /**
     * loadSteps starts at 1 because draw divides by it while loading.
     */
    private static int loadProgress, loadSteps = 1;
    private static final Random generator = new Random();

    // Mode 200 waits for a key before a level, 201 is play and 202 is paused.
    public int mode, savedMode;
    // slots[i][0] is a card's picture, slots[i][1] its state: 0 face down, 1 face up, 2 matched.
    public short[][] slots;
    public int cellCount, backgroundCount;

    private static final int COLUMNS = 5;
    private GameView view;
    private final Hashtable images = new Hashtable();
    private long resumeTime;
    private boolean waiting;
    /**
     * first is the slot of a lone face-up card or -1; turnBack counts the ticks left before a
     * mismatched pair turns face down.
     */
    int level, dealt, matched, cursor, first, turnBack;

    //--------------------------------------------------------------------------------------------------------------||
    public void startApp()
    {
        // MIDP may call startApp again after pauseApp; this keeps one view, one thread and one
        // load.
        if( view != null ) return;
        sound = new SoundPlayer();
        view = new GameView( this );
        Display.getDisplay( this ).setCurrent( view );
        GameView.thread = new Thread( view );
        GameView.thread.start();
        screen = 6;
        new LoaderThread( this ).start();
    }
    //--------------------------------------------------------------------------------------------------------------||
    public void pauseApp()
    {
        // GameView.hideNotify pauses the game.
    }
    //--------------------------------------------------------------------------------------------------------------||
    public void destroyApp( boolean unconditional )
    {
        GameView.running = false;
        sound.stopAll();
        notifyDestroyed();
    }
    //--------------------------------------------------------------------------------------------------------------||
    static void setLoading( boolean on ) { loading = on; }
    //--------------------------------------------------------------------------------------------------------------||
    static void setLoadProgress( int progress ) { loadProgress = progress; }
    //--------------------------------------------------------------------------------------------------------------||
    static void setLoadSteps( int steps ) { loadSteps = steps; }
    //--------------------------------------------------------------------------------------------------------------||
    static void advanceLoad() { loadProgress++; }
    //--------------------------------------------------------------------------------------------------------------||
    void onLoaded( int loaded )
    {
        // Both loads end on the game screen.
        state = 13;
        ready = true;
    }
    //--------------------------------------------------------------------------------------------------------------||
    static int random( int lo, int hi )
    {
        // Both bounds are inclusive: random( 0, 3 ) calls nextInt( 4 ) and gives 0 to 3.
        return lo + generator.nextInt( hi - lo + 1 );
    }
    //--------------------------------------------------------------------------------------------------------------||
    int loadImages( String prefix )
    {
        // A gap ends the list: with /prefix2.png missing only two pictures load even if
        // /prefix3.png exists, and finding nothing stores an empty array.
        Vector loaded = new Vector();
        try
        {
            // Stops at the first picture that is missing.
            while( true ) loaded.addElement( Image.createImage( new StringBuffer().append( "/" ).append( prefix ).append( loaded.size() ).append( ".png" ).toString() ) );
        }
        catch( Exception e ) {}
        Image[] pictures = new Image[ loaded.size() ];
        loaded.copyInto( pictures );
        images.put( prefix, pictures );
        return pictures.length;
    }
    //--------------------------------------------------------------------------------------------------------------||
    void initGame()
    {
        level = 1;
    }
    //--------------------------------------------------------------------------------------------------------------||
    void initLevel()
    {
        // 19 slots hold 9 pairs at most.
        int pairs = Math.min( level + 2, Math.min( cellCount, 9 ) );
        // Level 1 gives 3 pairs and 6 cards when cellCount is at least 3; from level 7 the cap
        // holds it at 9 pairs, 18 cards.
        dealt = pairs * 2;
        for( int i = 0; i < dealt; i++ )
        {
            // Slots 0 and 1 get picture 0, slots 2 and 3 picture 1, and every card starts face
            // down.
            slots[i][0] = (short)( i / 2 );
            slots[i][1] = 0;
        }
        // Fisher-Yates shuffle; only pictures swap, as every state is still 0.
        for( int i = dealt; --i > 0; )
        {
            int j = random( 0, i );
            short picture = slots[i][0];
            slots[i][0] = slots[j][0];
            slots[j][0] = picture;
        }
        matched = cursor = turnBack = 0;
        first = -1;
        setMode( 200 );
    }
    //--------------------------------------------------------------------------------------------------------------||
    void setMode( int m ) { mode = m; }
    //--------------------------------------------------------------------------------------------------------------||
    void pause()
    {
        // A second hide keeps the mode that the first one saved.
        if( mode != 202 ) savedMode = mode;
        setMode( 202 );
        // hideNotify has added timeDelta into timeBase.
        timeDelta = 0;
    }
    //--------------------------------------------------------------------------------------------------------------||
    void resume()
    {
        // timeBase keeps the time already played, and the new span restarts from now.
        resumeTime = System.currentTimeMillis();
        timeDelta = 0;
    }
    //--------------------------------------------------------------------------------------------------------------||
    void tick()
    {
        if( mode != 201 || paused ) return;
        timeDelta = System.currentTimeMillis() - resumeTime;
        // Set to 6 by a mismatch, turnBack turns the pair down on the sixth play tick after it;
        // matched cards in state 2 stay up.
        if( turnBack > 0 && --turnBack == 0 )
        {
            for( int i = 0; i < dealt; i++ ) if( slots[i][1] == 1 ) slots[i][1] = 0;
        }
    }
    //--------------------------------------------------------------------------------------------------------------||
    void keyDown( int k )
    {
        // Only a key pressed while waiting starts or resumes play when released, not the one
        // that clears a level.
        waiting = mode == 200 || mode == 202;
        // Other keys go to keyRepeat, so one press moves the cursor once.
        if( ready && mode == 201 && view.getGameAction( k ) == Canvas.FIRE ) turnCard();
        else keyRepeat( k );
    }
    //--------------------------------------------------------------------------------------------------------------||
    void keyRepeat( int k )
    {
        if( !ready || mode != 201 ) return;
        int c = cursor;
        switch( view.getGameAction( k ) )
        {
            case Canvas.LEFT:  c--; break;
            case Canvas.RIGHT: c++; break;
            case Canvas.UP:    c -= COLUMNS; break;
            case Canvas.DOWN:  c += COLUMNS; break;
        }
        // Moves outside 0 to dealt - 1 are dropped: with 6 cards, UP from slot 3 gives -2 and the
        // cursor stays; LEFT from slot 5 reaches slot 4, the end of the row above.
        if( c >= 0 && c < dealt ) cursor = c;
    }
    //--------------------------------------------------------------------------------------------------------------||
    void keyUp( int k )
    {
        if( ready && waiting && ( mode == 200 || mode == 202 ) )
        {
            screen = 13;
            new LoaderThread( this ).start();
        }
    }
    //--------------------------------------------------------------------------------------------------------------||
    private void turnCard()
    {
        // Ignored while a mismatched pair still shows or when the card is already up.
        if( turnBack > 0 || slots[cursor][1] != 0 ) return;
        slots[cursor][1] = 1;
        // Sound ids: 4 a single turn, 5 a match, 6 a mismatch, 7 a cleared level.
        int effect = 4;
        if( first < 0 ) first = cursor;
        else if( slots[first][0] != slots[cursor][0] )
        {
            // Two different pictures stay up for a few frames, then tick turns them back.
            first = -1;
            turnBack = 6;
            effect = 6;
        }
        else
        {
            slots[first][1] = slots[cursor][1] = 2;
            first = -1;
            effect = 5;
            matched += 2;
            // initLevel sets mode 200, so play stops until a key is released.
            if( matched == dealt )
            {
                level++;
                initLevel();
                effect = 7;
            }
        }
        if( options[2] == 2 ) sound.play( effect );
    }
    //--------------------------------------------------------------------------------------------------------------||
    void draw( Graphics g )
    {
        int w = view.getWidth(), h = view.getHeight();
        g.setColor( 0x004020 );
        g.fillRect( 0, 0, w, h );
        g.setColor( 0xFFFFFF );
        if( loading )
        {
            g.drawRect( 20, h / 2 - 5, w - 40, 10 );
            // w = 240 and progress 1 of 4 give 200 * 1 / 4 = 50 pixels; multiplying first keeps
            // the fraction.
            g.fillRect( 20, h / 2 - 5, ( w - 40 ) * loadProgress / loadSteps, 10 );
            return;
        }
        // Backgrounds cycle by level: with three of them, level 5 uses index 4 % 3 = 1.
        if( backgroundCount > 0 ) g.drawImage( ((Image[])images.get( "bg_" ))[ ( level - 1 ) % backgroundCount ], 0, 0, Graphics.TOP | Graphics.LEFT );
        g.drawString( new StringBuffer().append( "Level " ).append( level ).append( "   " ).append( ( timeBase + timeDelta ) / 1000 ).append( " s" ).toString(), 2, 2, Graphics.TOP | Graphics.LEFT );
        if( mode != 201 ) g.drawString( mode == 202 ? "Paused: press a key" : "Press a key", w / 2, h - 2, Graphics.BOTTOM | Graphics.HCENTER );

        Image[] cells = (Image[])images.get( "cell_" );
        int left = ( w - COLUMNS * 34 ) / 2;
        for( int i = 0; i < dealt; i++ )
        {
            // Five 34-pixel cells are centred, so w = 240 gives left = 35; slot 7 then sits at x =
            // 35 + 2 * 34 + 1 = 104, y = 24 + 34 + 1 = 59.
            int x = left + i % COLUMNS * 34 + 1, y = 24 + i / COLUMNS * 34 + 1;
            g.setColor( 0x2040A0 );
            // Turned and matched cards show cells[ picture ], so cells needs a picture for each
            // pair dealt.
            if( slots[i][1] == 0 ) g.fillRect( x, y, 32, 32 );
            else g.drawImage( cells[ slots[i][0] ], x, y, Graphics.TOP | Graphics.LEFT );
            g.setColor( 0xFFFF00 );
            if( i == cursor ) g.drawRect( x - 1, y - 1, 33, 33 );
        }
    }
    //--------------------------------------------------------------------------------------------------------------||
}
//--------------------------------------------------------------------------------------------------------------||
