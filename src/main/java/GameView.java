/*
 * Full-screen canvas that runs the game loop. While the static running flag is true, run ticks the
 * engine, repaints and waits for painting to finish, then sleeps to keep each frame near 120 ms.
 * Painting, key events and visibility changes are all passed to the shared MemEngine. Hiding the
 * canvas stops all sounds, folds timeDelta into timeBase and pauses the engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//--------------------------------------------------------------------------------------------------------------||
public class GameView extends Canvas implements Runnable
{
    private MemEngine engine;
    /**
     * frameStart is 0 before the first loop, so the first frameTime is huge and that frame does
     * not sleep.
     */
    private static long frameTime, frameStart;

    public static Thread thread = null;
    /**
     * run checks this flag once per frame, so clearing it ends the loop after the current frame.
     */
    public static boolean running = true;

    //--------------------------------------------------------------------------------------------------------------||
    public GameView(MemEngine e)
    {
        this.engine = e;
        super.setFullScreenMode(true);
    }
    //--------------------------------------------------------------------------------------------------------------||
    public void paint(Graphics g)
    {
        // Holds the canvas monitor while drawing, so draw calls on this canvas do not overlap.
        synchronized(this)
        {
            engine.draw(g);
        }
    }
    //--------------------------------------------------------------------------------------------------------------||
    public void run()
    {
        while(running)
        {
            engine.tick();
            this.repaint();
            // Blocks until the paint is done, so the next tick never starts while the last frame
            // is still drawing.
            this.serviceRepaints();

            frameTime = System.currentTimeMillis() - frameStart;
            // Pads the frame to 120 ms. For example, if tick and paint took 45 ms, it sleeps 75
            // ms, and a frame over 120 ms gets no sleep. An interrupt is ignored.
            if( frameTime < 120 ) try{ Thread.sleep( 120 - frameTime); }catch(Exception e){};
            // The frame start is taken after the sleep, so the next measurement covers only tick
            // and paint.
            frameStart = System.currentTimeMillis();
        }
    }
    //--------------------------------------------------------------------------------------------------------------||
    protected void keyPressed( int k )
    {
        engine.keyDown( k );
    }
    //--------------------------------------------------------------------------------------------------------------||
    protected void keyReleased( int k )
    {
        engine.keyUp( k );
    }
    //--------------------------------------------------------------------------------------------------------------||
    protected void keyRepeated( int k )
    {
        engine.keyRepeat( k );
    }
    //--------------------------------------------------------------------------------------------------------------||
    public void hideNotify()
    {
        MemEngine.sound.stopAll();

        // The timeDelta is added to timeBase before pausing, so elapsed time is kept across the
        // hide.
        MemEngine.timeBase += MemEngine.timeDelta;
        engine.pause();
        MemEngine.paused = true;
    }
    //--------------------------------------------------------------------------------------------------------------||
    public void showNotify()
    {
        // MemEngine.paused is not cleared here.
        engine.resume();
    }
    //--------------------------------------------------------------------------------------------------------------||
}
//--------------------------------------------------------------------------------------------------------------||
