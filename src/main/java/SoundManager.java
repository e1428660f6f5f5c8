/*
 * Plays, stops and caches AudioClip sounds from a fixed byte table built in the constructor. Each
 * row maps a sound id to a resource number, format, loop count and priority. The constructor calls
 * preload, which allocates the clip array and loads only rows flagged for preloading. Other clips
 * load on first play and stay cached when their keep flag is set. play finds the row by id, stops
 * every clip of equal or lower priority, then loads and starts the new one.
 */
import com.samsung.util.AudioClip;

final class SoundManager
{
    // Entry layout: [0]=id, [1]=resId, [2]=preloadFlag, [3]=keepLoadedFlag, [4]=soundType(8=mmf,9=mid), [5]=loopCount, [6]=unused, [7]=unused, [8]=priority
    private byte[][] entries;
    /**
     * Parallel to entries by row index. A slot holds an AudioClip once loaded, and null otherwise
     * or if loading failed.
     */
    Object[] clips;
    private int current;

    public void preload()
    {
        // play, stop and stopAll all index clips, so this allocation must happen before any of
        // them.
        this.clips = new Object[this.entries.length];
        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i][2] == 1) {
                loadClip(i);
            }
        }
    }

    public void play(int id)
    {
        this.current = indexOf(id);
        if (this.current < 0) {
            return;
        }
        // Stop every clip whose priority does not exceed the new one
        for (int i = 0; i < this.clips.length; i++) {
            // stop takes an id, and each row's id equals its row index, so this stops row i. For
            // example, playing id 4 (priority 3) stops rows with priority 0 to 3, including row 4
            // itself, but leaves priority 4 and 5 rows playing.
            if (this.entries[i][8] <= this.entries[this.current][8]) {
                stop(i);
            }
        }
        if (
            this.entries[ this.current ][ 2 ] == 1
        ) {
            playClip(this.current);
        } else {
            // loadClip returns at once if the clip is already cached, so repeat plays reuse it.
            loadClip(this.current);
            playClip(this.current);
        }
    }

    public void stop(int id)
    {
        int k = indexOf(id);
        if (k < 0) {
            return;
        }
        stopClip(k);
    }

    public void stopAll()
    {
        int len = this.entries.length;
        // Calls stopClip directly by row, so no id lookup is needed.
        while ((--len) >= 0) {
            stopClip(len);
        }
    }

    private void stopClip(int i)
    {
        // Formats 8 and 9 stop the same way. Rows of any other format are ignored.
        switch (this.entries[i][4]) {
          case 8:
              if (this.clips[i] != null)
                  ((AudioClip)this.clips[i]).stop();
              break;
          case 9:
              if (this.clips[i] != null)
                  ((AudioClip)this.clips[i]).stop();
              break;
          default:
          }
    }

    private void loadClip(int i)
    {
        if (this.clips[i] != null) {
            return;
        }
        switch (this.entries[i][4]) {
            case 8:
                try {
                    // The path is "/" plus the resource number plus the extension. For example,
                    // resource 10 gives "/10.mmf". Any exception leaves the slot null, and
                    // playClip then skips it.
                    this.clips[i] = new AudioClip(1, new StringBuffer().append("/").append(this.entries[i][1]).append(".mmf").toString());
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            case 9:
                try {
                    this.clips[i] = new AudioClip(1, new StringBuffer().append("/").append(this.entries[i][1]).append(".mid").toString());
                } catch (Exception ex2) {
                }
        }
    }

    private void playClip(int i)
    {
        switch (this.entries[i][4]) {
          case 8:
              if (this.clips[i] != null) {
                  // A negative loop count passes -1, 0 passes 1, and n>0 passes n+1. For example,
                  // 2 gives play(3, 5). The volume is always 5.
                  if (this.entries[i][5] < 0)
                      ((AudioClip)this.clips[i]).play(-1, 5);
                  else if (this.entries[i][5] == 0)
                      ((AudioClip)this.clips[i]).play(1, 5);
                  else
                      ((AudioClip)this.clips[i]).play(this.entries[i][5] + 1, 5);
              }
              // A keep flag of 0 drops the reference after playing, so the next play reloads the
              // clip.
              if (this.entries[i][3] == 0)
                  this.clips[i] = null;
              break;
          case 9:
              if (this.clips[i] != null) {
                  if (this.entries[i][5] < 0)
                      ((AudioClip)this.clips[i]).play(-1, 5);
                  else if (this.entries[i][5] == 0)
                      ((AudioClip)this.clips[i]).play(1, 5);
                  else
                      ((AudioClip)this.clips[i]).play(this.entries[i][5] + 1, 5);
              }
              if (this.entries[i][3] == 0)
                  this.clips[i] = null;
              break;
          default:
          }
    }

    private int indexOf(int id)
    {
        // This is a linear scan that returns the first matching id, or -1 if the id is not found.
        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    public SoundManager()
    {
        // In this table no row sets the preload flag, so every clip is loaded on its first play.
        this.entries = new byte[][] {
            {  0, 0, 0, 1, 8, 0, 0, 0, 0}, { 1, 1, 0, 1, 8, -1, 0, 0, 1}, { 2, 2, 0, 1, 8, -1, 0, 0, 1}, { 3, 3, 0, 1, 8, -1, 0, 0, 1}, { 4, 10, 0, 1, 8, 0, 0, 0, 3}, { 5, 11, 0, 1, 8, 0, 0, 0, 4}, { 6, 12, 0, 1, 8, 0, 0, 0, 4}, { 7, 13, 0, 1, 8, 0, 0, 0, 5}, { 8, 14, 0, 1, 8, 0, 0, 0, 5}, { 9, 20, 0, 1, 8, 0, 0, 0, 5}, { 10, 15, 0, 1, 8, 0, 0, 0, 2}
        };

        preload();
    }
}
