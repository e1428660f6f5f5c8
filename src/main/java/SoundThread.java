//--------------------------------------------------------------------------------------------------------------||
class SoundThread extends Thread
{
    /**
     * Given by the creator; run reads the chosen index and the sound table through SoundPlayer's
     * static helpers.
     */
    private final SoundPlayer player;

    //--------------------------------------------------------------------------------------------------------------||
    SoundThread( SoundPlayer _player ) { this.player = _player; }
    //--------------------------------------------------------------------------------------------------------------||
    public void run()
    {
        // As the unthreaded branch of SoundPlayer.play, for the sound that play chose.
        int index = SoundPlayer.getCurrentIndex( player );
        // Unless the third entry of that sound's row is 1, a player is created for it before it
        // starts.
        if( SoundPlayer.getSounds( player )[index][2] != 1 ) SoundPlayer.createPlayerFor( player, index );
        // This runs on the new thread, so the caller of start does not wait for it.
        SoundPlayer.startPlayerFor( player, index );
    }
    //--------------------------------------------------------------------------------------------------------------||
}
//--------------------------------------------------------------------------------------------------------------||
