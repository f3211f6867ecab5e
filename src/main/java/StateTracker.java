/*
 * Plays one sound clip at a time from the /sounds/<id>.wav resources through the MIDP media API,
 * only while optionFlags[0] is set; stop closes and drops the player and sets playing to -1.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/* Sound: 0 title, 1 stage won, 2 stage lost, 3 small explosion, 4 big explosion, 5 click. */
public class StateTracker
{
    Player player;
    int playing = -1;

    public void stop(int id)
    {
        if (this.player != null)
        {
            try
            {
                this.player.close();
            }
            catch (Exception ex)
            {
            }
            this.player = null;
        }
        this.playing = -1;
    }

    public void play(int id)
    {
        if (!Strategy.optionFlags[0])
        {
            return;
        }
        // playing is set before the player is created, so it keeps the id even when the clip fails
        // to load.
        this.playing = id;
        try
        {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/sounds/").append(id).append(".wav").toString()), "audio/x-wav");
            this.player.start();
        }
        catch (Exception ex)
        {
        }
    }
}
