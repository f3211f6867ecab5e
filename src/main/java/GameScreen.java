/*
 * Runs a Canvas frame loop on its own thread, polling Strategy input and repainting while running,
 * then sleeping FRAME_TIME ms. Painting clears to black before delegating, and key events go
 * straight to the Strategy. A positive delay makes the loop end itself and report the stored
 * action.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable
{
    private static final int FRAME_TIME = 50;

    public boolean running;
    public boolean active;

    private Strategy midlet;
    private int delay;
    private int action;

    public GameScreen(Strategy midlet, int delay, int action)
    {
        this.midlet = midlet;
        this.delay = delay;
        this.action = action;
    }

    public void activate(boolean running, boolean active)
    {
        this.running = running;
        this.active = active;
        new Thread(this).start();
    }

    public void run()
    {
        long start = System.currentTimeMillis();
        while (this.active)
        {
            if (this.running)
            {
                this.midlet.updateInput();
                repaint();
                // Waits for the queued paint to finish, so the next input update never overlaps a
                // frame being drawn.
                serviceRepaints();
            }
            // Time counts from loop start even while not running; delay 3000 ends after at most
            // about 60 sleeps of 50 ms.
            if ((this.delay > 0) && (System.currentTimeMillis() - start >= this.delay))
            {
                this.active = false;
                this.midlet.handleAction(this.action, false);
                break;
            }
            try
            {
                Thread.sleep(FRAME_TIME);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    protected void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.midlet.paint(graphics);
    }

    protected void keyPressed(int key)
    {
        this.midlet.keyPressed(key);
    }

    protected void keyReleased(int key)
    {
        this.midlet.keyReleased(key);
    }

    protected void hideNotify()
    {
        this.midlet.paused = true;
    }
}
