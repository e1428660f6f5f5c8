/*
 * Plays game sounds from a fixed table in which each row maps an id to a bundled resource, a
 * format and playback flags. Players are created from those resources, prefetched and started by
 * row index. play looks up a row, stops and closes every existing player, then hands playback to a
 * SoundThread or starts the row itself. The class listens to its own players, so when a track ends
 * it picks another according to MemEngine state. The players array shares row indices with the
 * table.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener {
    // columns: id, resource number, preload, keep after start, format, loop count, -, play in thread, priority
    private byte[][] sounds = { 
    	{ 0, 0, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 1, 1, 0, 1, 6, -1, 0, 1, 0 }, 
		{ 2, 2, 0, 1, 6, -1, 0, 1, 0 }, 
		{ 3, 3, 0, 1, 6, -1, 0, 1, 0 }, 
		{ 4, 10, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 5, 11, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 6, 12, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 7, 13, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 8, 14, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 9, 20, 0, 1, 6, 0, 0, 1, 0 }, 
		{ 10, 15, 0, 1, 6, 0, 0, 1, 0 } 
    };
    /**
     * One Player per table row, or null when none has been created or after play closes them; each
     * slot is cast to Player on use.
     */
    Object[] players;
    /**
     * playingIndex starts at 0, so until something starts, startPlayer checks row 0's slot.
     */
    private int currentIndex, playingIndex;
    public int nextTrack = 1;

	public void initPlayers () {
		// No row in the current table sets the preload column, so this only allocates the empty
		// array.
		players = new Object[ sounds.length ];
		for ( int i = 0; i < sounds.length; i++ ) {
			if ( sounds[i][2] == 1 ) {
				createPlayer ( i );
			}
		}
	}

	public void play ( int id ) {

        currentIndex = findIndex ( id );
        if ( currentIndex < 0 ) return;

        for ( int i = 0; i < players.length; i++ ) {
            if ( sounds[i][8] <= sounds[currentIndex][8] ) {
                stopTrack ( i );
            }
        }

        // Closing and nulling every slot means each play call rebuilds its player from the
        // resource.
        for ( int i = 0; i < players.length; i++ ) {
            stopTrack( i );
            if ( players[i] != null ) {
                ((Player)players[i]).close();
                players[i] = null;
            }
        }

        // Every row currently sets this column, so play always takes the thread path.
        if ( sounds[currentIndex][7] == 1 ) {
            ( new SoundThread ( this )).start();
        }
		else {
			if ( sounds[currentIndex][2] == 1 ) {
				startPlayer ( currentIndex );
			}
			else {
				createPlayer ( currentIndex );
				startPlayer ( currentIndex );
			}
		}
	}

	public void stopTrack ( int id ) {

		int index = findIndex ( id );
		if ( index < 0 ) return;

		stopPlayer ( index );
	}

	public void stopAll() {

		for ( int i = sounds.length; --i >= 0; ) {
			stopPlayer ( i );
		}

	}

    private void stopPlayer( int index ) {

        // Only formats 6, 7 and 10 ever get players; any other code is ignored.
        switch ( sounds[index][4] ) {
            case 6:
            case 7:
            case 10:
                if ( players[index] != null ) {
                    Player player = (Player)players[index];
                    try {
                        player.stop();
                    }
                    catch ( Exception e ) {
                    }
                }
                break;
        }
    }

	private void createPlayer ( int index ) {

		if ( players[index] != null ) return;

		String extension = null;
		String mime = null;
		switch ( sounds[index][4] ) {
			case 6:
				extension = ".mid"; mime = "audio/midi"; break;
			case 7:
				extension = ".iml"; mime = "audio/imelody"; break;
			case 10:
				extension = ".amr"; mime = "audio/amr"; break;
		}

		if ( players[index] == null && extension != null && mime != null ) {
			InputStream is = null;
			// For row 4 (resource 10, format 6) this builds "/10.mid" and uses the type
			// audio/midi.
			try {
				is = getClass().getResourceAsStream ( new StringBuffer().append( "/" ).append ( sounds[index][1] ).append( extension ).toString() );
			}
			catch ( Exception e ) {
			}
			try {
				// A failed lookup or creation is swallowed and leaves the slot null; prefetch puts
				// the player in the PREFETCHED state that startPlayer requires.
				players[index] = Manager.createPlayer ( is, mime );
				if ( players[index] != null ) {
					((Player)players[index]).addPlayerListener ( this );
					((Player)players[index]).prefetch();
				}
			}
			catch ( Exception e ) {
			}
		}
	}

	private void startPlayer ( int index ) {

        switch ( sounds[index][4] ) {
            case 6:
            case 7:
            case 10:
            	if ( players[index] == null ) return;
            	Player player = (Player)players[index];
                if ( player.getState() == Player.PREFETCHED ) {
                    // A new sound starts only if the player at playingIndex is not running, so it
                    // never cuts off one already playing.
                    if ( players[playingIndex] == null || ((Player)players[playingIndex]).getState() != Player.STARTED ) {
                        // A negative count loops forever; otherwise the column counts repeats, so
                        // 0 gives setLoopCount(1), a single play.
                        if ( sounds[index][5] < 0 ) {
                            player.setLoopCount( -1 );
                        }
                        else {
                            player.setLoopCount( sounds[index][5] + 1 );
                        }
                        try {
                            player.start();
                            playingIndex = index;
                        }
                        catch ( Exception e ) {
                        }
                        // Rows whose keep flag is 0 drop the reference right after starting, so
                        // the next play must create a new player.
                        if ( sounds[index][3] == 0 ) {
                            players[index] = null;
                        }
                    }
                }
                break;
        }
	}

	private int findIndex ( int id ) {

		for ( int i = 0; i < sounds.length; i++ ) {
			// Linear search on the id column; -1 means unknown id, which callers treat as a no-op.
			if ( sounds[i][0] == id ) {
				return i; 
			}
		}

		return -1;
	}
	
    public void playerUpdate ( Player p, String event, Object data ) {

        // Track-end handling runs only when MemEngine.options[2] equals 2.
        if ( MemEngine.options[2] == 2 ) {
            
            if ( event.equals( PlayerListener.END_OF_MEDIA ) ) {
            
                try {
                    p.stop();

                    nextTrack = MemEngine.random ( 1, 3 );
                    // In state 13 the random id plays; in any other state id 1 restarts; nothing
                    // plays while paused.
                    if ( MemEngine.state == 13 && !MemEngine.paused ) {
                        play(nextTrack);
                    }
                    else
						if ( MemEngine.state != 13 && !MemEngine.paused ) {
                        play(1);
                    }
                }
                catch ( Exception e ) {
                }

            }
            
            else
				if ( event.equals ( PlayerListener.STOPPED ) || event.equals ( PlayerListener.ERROR ) ) {

                try {
                    p.stop();
                }
                catch ( Exception e ) {
                }

            }
            
        }

    }

	public SoundPlayer() {
		initPlayers();
	}

	/**
	 * These static accessors let code outside the class read the table and current row, and create
	 * or start a player by index.
	 */
	static byte[][] getSounds ( SoundPlayer soundPlayer ) {
		return soundPlayer.sounds;
	}

	static int getCurrentIndex ( SoundPlayer soundPlayer ) {
		return soundPlayer.currentIndex;
	}

	static void startPlayerFor ( SoundPlayer soundPlayer, int index ) {
		soundPlayer.startPlayer ( index );
	}

	static void createPlayerFor ( SoundPlayer soundPlayer, int index ) {
		soundPlayer.createPlayer ( index );
	}

}
