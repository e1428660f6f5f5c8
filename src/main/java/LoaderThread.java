//--------------------------------------------------------------------------------------------------------------||
class LoaderThread extends Thread
{
    private final MemEngine engine;

    //--------------------------------------------------------------------------------------------------------------||
    LoaderThread( MemEngine _engine ) { this.engine = _engine; }
    //--------------------------------------------------------------------------------------------------------------||
    public void run()
    {
        // Holds this thread object's own monitor for the whole load.
        synchronized(this)
        {
            // Marks loading as active, resets progress and clears ready before any work, so other
            // code sees the load as unfinished.
            MemEngine.setLoading( true );
            MemEngine.setLoadProgress(0);
            MemEngine.ready = false;

            long begin = System.currentTimeMillis();

            switch( MemEngine.screen )
            {
                //------------------------------------------------------------------------
                case 6:
                    MemEngine.setLoadProgress(0);
                    // Six steps match the six advanceLoad calls below, so progress ends at the
                    // full count.
                    MemEngine.setLoadSteps(6);
                    // This creates 19 rows of two shorts each.
                    engine.slots = new short[19][2];
                    MemEngine.advanceLoad();
                    engine.cellCount = engine.loadImages( "cell_" );
                    // If no "cell_" image loads, the app is destroyed with true.
                    if( engine.cellCount == 0) engine.destroyApp(true);
                    MemEngine.advanceLoad();
                    MemEngine.advanceLoad();
                    engine.backgroundCount = engine.loadImages( "bg_" );
                    MemEngine.advanceLoad();
                    // initGame runs before initLevel, and both run after the images are loaded.
                    engine.initGame();
                    MemEngine.advanceLoad();
                    engine.initLevel();
                    MemEngine.advanceLoad();
                    break;


                case 13:
                    MemEngine.setLoadSteps(3);
                    // In mode 200 this switches to 201, resets timeBase to 0 and resumes. Any
                    // other mode restores savedMode. resume is then called again for both paths.
                    if( engine.mode == 200 )
                    {
                        engine.setMode(201);
                        MemEngine.timeBase = 0;
                        engine.resume();
                    }
                    else engine.setMode(engine.savedMode);

                    MemEngine.paused = false;
                    engine.resume();
                    // Three advanceLoad calls match the setLoadSteps(3) above.
                    MemEngine.advanceLoad();

                    MemEngine.advanceLoad();
                    MemEngine.advanceLoad();
                    // Music restarts only when options[2] is 2. All clips stop first, then a sound
                    // id from random(1,3) plays.
                    if( MemEngine.options[2] == 2)
                    {
                        MemEngine.sound.stopAll();
                        MemEngine.sound.play( MemEngine.random(1,3) );
                    }
                    break;
            }

            long sleep = System.currentTimeMillis() - begin;
            if( sleep < 0 ) try{ Thread.sleep( 0 - sleep ); }catch (Exception e){}

            // onLoaded gets the screen that was loaded. Loading is cleared only after it returns,
            // so callers see loading until it finishes.
            engine.onLoaded( MemEngine.screen );
            MemEngine.setLoading( false );
        }
    }
    //--------------------------------------------------------------------------------------------------------------||
}
//--------------------------------------------------------------------------------------------------------------||
