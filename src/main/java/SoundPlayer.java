import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
* Plays the game's sounds through MMAPI players.
*
* Debug messages are built as strings but not printed.
*/
public final class SoundPlayer implements PlayerListener
{
    // maps sound IDs to sound slots, -1 when unmapped
    //
    private static int[] soundIndex = null;

    /**
     * Set once by the constructor run for the shared listener instance; playerUpdate checks them
     * to reapply the volume on these two phones.
     */
    public static boolean isSonyW910i = false, isSonyZ750i = false;

    // volume level applied to started players
    //
    private static int volume = 100;

    // sound data (byte[] or short[]) or the Player created from it
    public static Object[] sounds;

    /**
     * Indexed by the last byte of each sound blob, so the order of this array must match the sound
     * data: index 0 gives "audio/midi", index 1 "audio/x-wav".
     */
    private static final String[] mimeTypes =
    { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

    private static Player currentPlayer;
    public static volatile int currentSlot = -1;

    /**
     * The one listener added to and removed from every player; removePlayerListener calls work
     * only because the same object was added.
     */
    private static final SoundPlayer instance = new SoundPlayer();

    public SoundPlayer()
    {
        try
        {
            String platform;
            // Without the platform property all flags stay false and no device-specific handling
            // happens.
            if((platform = System.getProperty("microedition.platform")) == null) return;

            final boolean isK770 = platform.toUpperCase().startsWith("SONYERICSSONK770");
            final boolean isK850 = platform.toUpperCase().startsWith("SONYERICSSONK850I");
            isSonyW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            isSonyZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
        }
        catch (Exception exc)
        {
        }
    }

    private static final void setLoop(Player player, int soundId)
        throws Exception
    {
        int loop = 1;
        // Sound IDs 0 and 1 loop forever (-1); every other sound plays once.
        if (soundId <= 1) loop = -1;

        ("handleLoop() : " + loop).toString();

        player.setLoopCount(loop);
    }

    public static final void stop()
    {
        releasePlayer();
    }

    /**
     * Releases the current player.
     */
    private static final void releasePlayer()
    {
        if (currentPlayer != null)
        {
            // Each step has its own try so a failure in one still lets the player be stopped and
            // deallocated.
            try { currentPlayer.removePlayerListener(instance); } catch (Exception ex) { ("remove listener EXC: " + ex.toString()).toString(); }
            try { currentPlayer.stop();                         } catch (Exception ex) { ("stop EXC: " + ex.toString()).toString(); }
            try { currentPlayer.deallocate();                   } catch (Exception ex) { ("deallocate EXC: " + ex.toString()).toString(); }

            currentPlayer = null;
        }

        // Reset even when no player existed, so the next playSound does not see a stale sound as
        // playing.
        currentSlot = -1;
    }

    /**
     * resolves sound ID to its sound slot and plays the sound.
     *
     * doesn't play sound if:
     * <ul>
     * <li>the same sound is already playing</li>
     * <li>a sound effect would interrupt a playing sound</li>
     * </ul>
     */
    public static final void playSound(final int soundId)
    {
        if(GameCanvasScreen.musicOn == true)
        {
            // Guards the table lookup: IDs outside the four slots, or mapped to no sound (-1), are
            // ignored.
            if(soundIndex == null || soundId < 0 || soundId >= soundIndex.length || soundIndex[soundId] < 0)
            {
                ("Unknown snd id: " + soundId + ", returning").toString();
                return;
            }

            ("-- playSound(" + soundId + ") --").toString();

            // only sound IDs 0 and 1 are played
            //
            if((GameCanvasScreen.musicOn == true) && (soundId > 1))
            {
                return;
            }

            if((GameCanvasScreen.musicOn == false) && (soundId <= 1))
            {
                return;
            }

            // With only IDs 0 and 1 reaching this line, isSfx is always false here.
            final boolean isSfx = soundId >= 4;

            ("isSfx : " + isSfx).toString();

            final int slot = soundIndex[soundId];

            ("Sound ID " + soundId + " maps to #" + slot).toString();

            try
            {
                // currentSlot holds the slot index, not the sound ID, so it is compared with
                // slot below.
                if(currentSlot >= 0)
                {
                    // sound is still playing. return if it's the same sound
                    // or if we're attempting to SFX over a jingle
                    //
                    if(currentPlayer != null && currentPlayer.getState() == Player.STARTED)
                    {
                        // The same slot already playing is not restarted.
                        if(slot == currentSlot) return;
                        if(isSfx) return;

                        // need to stop
                        releasePlayer();
                    }

                    // A player that has ended but was not released stays referenced by
                    // currentPlayer and is reused below.
                    currentSlot = -1;
                }

                // load if not preloaded...
                //
                if(sounds[slot] instanceof byte[])
                {
                    final Player created = loadSound(slot);
                    // Creation failed; the slot keeps its data, so a later call tries again.
                    if(created == null) return;
                    sounds[slot] = created;
                }

                currentPlayer = (Player)sounds[slot];

                setLoop(currentPlayer, soundId);

                if(startPlayer(currentPlayer))
                {
                    currentSlot = slot;
                }
                else
                {
                    // sounds[slot] is guaranteed to be a player
                    ((Player)sounds[slot]).removePlayerListener(instance);

                    // startPlayer has already closed the player, so the slot is cleared instead of
                    // keeping a dead Player.
                    sounds[slot] = null;

                    currentSlot = -1;
                    currentPlayer = null;
                }
            }
            catch (Exception ex)
            {
                ("playSndEXC!!!: " + ex.toString()).toString();
            }
        }
    }

    /**
     * the startPlayer sequence
     */
    private static boolean startPlayer(final Player player)
    {
        if(player != null)
        {
            try
            {
                // The listener is added again on each start; releasePlayer removes it when the
                // sound is stopped.
                player.addPlayerListener(instance);

                ("STATE: " + player.getState()).toString();

                // Prefetch comes before the volume change so the control is available and the
                // level applies before sound starts.
                player.prefetch();

                if (volume >= 0)
                {
                    VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");

                    if (volumeControl != null)
                    {
                        volumeControl.setLevel(volume);

                        ("vol set: " + volume).toString();
                    }
                }
                player.start();
                return true;
            }
            catch (Exception e)
            {
                ("startsndEXC1: " + e.toString()).toString();
            }
        }

        // Reached only on failure: the player is closed and cannot be reused.
        if(player != null)
        {
            try { player.removePlayerListener(instance); } catch (Exception ex) { ("startsndEXC2: " + ex.toString()).toString(); }
            try { player.close();                         } catch (Exception ex) { ("startsndEXC3: " + ex.toString()).toString(); }
        }
        return false;
    }

    private static final Player loadSound(int slot)
    {
        ("loadSound(#" + slot + ")").toString();
        // get sound data
        byte[] data = (byte[])sounds[slot];

        // load
        return createPlayer(data);
    }

    /**
     * Creates the player (the sound data has already been loaded).
     */
    private static final Player createPlayer(final byte[] data)
    {
        Player snd = null;

        // the last byte holds the mime type index and is not part of the sound data
        InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
        try
        {
            // The last byte is signed; a value of 128 or more becomes negative, and the index
            // exception it throws is caught below, so no player is made.
            snd = Manager.createPlayer(is, "audio/" + mimeTypes[data[data.length - 1]]);

            snd.realize();

            snd.addPlayerListener(instance);
        }
        catch (Exception ex)
        {
            ("realize EXC: " + ex.toString()).toString();
            if(DebugFlags.stackTraceEnabled) ex.printStackTrace();

            if (snd != null)
            {
                try { snd.close(); snd = null; } catch (Exception e) { snd = null; }
            }
        }
        finally
        {
            // Closed in finally so the stream is released whether or not realize succeeded.
            try { is.close(); } catch (java.io.IOException ex) {}
        }

        return snd;
    }

    /**
     * Reads the sound table: each entry holds the sound data and the sound IDs mapped to it.
     */
    public static final void readSounds(final java.io.DataInputStream in)
        throws java.io.IOException
    {
        Object s = null;

        final int snds = in.readShort();

        ("- reading " + snds + " sounds -").toString();

        sounds     = new Object[snds];
        // Only sound IDs 0 to 3 can be mapped; a larger ID throws, and the catch below skips the
        // rest of that entry.
        soundIndex = new int[4];

        for(int i = 0; i < soundIndex.length; i++) soundIndex[i] = -1;

        for (int i = 0; i < snds; i++)
        {
            try
            {
                switch (in.readByte())
                {
                    case 5:
                    {
                        // Type 5 entries are kept as three shorts (byte, short, byte) and never
                        // become a Player.
                        final short[] gg = new short[3];

                        gg[0] = in.readByte();
                        gg[1] = in.readShort();
                        gg[2] = in.readByte();

                        s = gg;

                        break;
                    }
                    case 4:
                    {
                        // One byte more than the stored length: the extra byte is the mime type
                        // index that createPlayer reads.
                        final byte[] bb = new byte[in.readShort() + 1];

                        in.readFully(bb);

                        s = bb;

                        break;
                    }
                    default:
                    {
                        // An unknown entry type stops reading; later slots stay null.
                        return;
                    }
                }

                int idCount = in.readShort();
                sounds[i] = s;

                while(idCount-- > 0)
                {
                    final int soundId = in.readByte();

                    ("Sound ID:" + soundId + " maps to sound #" + i).toString();

                    soundIndex[soundId] = i;
                }

                // A trailing short per entry is read and discarded to keep the stream aligned.
                in.readShort();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * The volume is set to volume + 1, so after a volume change the check sees volume + 1 and does
     * not set it again.
     */
    public final void playerUpdate(final Player p, final String event, final Object data)
    {
        ("-- PLUPD: " + event + " at " + System.currentTimeMillis()).toString();

        // sony: reset the volume level when it was changed
        //
        if((isSonyW910i || isSonyZ750i) && event.equals(PlayerListener.VOLUME_CHANGED))
        {
            final VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");

            if (vc != null)
            {
                final int v = vc.getLevel();

                ("getLeveL: " + v).toString();

                if(v != (volume + 1))
                {
                    vc.setLevel(volume + 1);
                }
            }
        }
    }
}
