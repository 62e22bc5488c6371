/*
 * Reads the descriptor's Extra-Link attribute once, trimmed, and marks it available only when
 * something is left. open hands that address to the platform and then asks the shared canvas to
 * stop running.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The address of the "more games" item, from the Extra-Link attribute of the descriptor.
 */
public final class ExtraLink
{

    public boolean available;
    private String address;
    private MIDlet midlet;

    ExtraLink(MIDlet owner)
    {
        midlet = owner;
        String value = owner.getAppProperty("Extra-Link");
        // A missing attribute becomes an empty string, so address is never null and available is
        // false.
        address = value != null ? value.trim() : "";
        available = address.length() > 0;
    }

    /**
     * Asks the platform to open the address, then ends the game on the next tick.
     */
    public final void open() throws ConnectionNotFoundException
    {
        midlet.platformRequest(address);
        GameCanvas.getInstance().stopRunning();
    }
}
