/*
 * An LCDUI Command that also carries a character key code, set by callers.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class KeyCommand extends Command
{
    public char keyCode;

    public KeyCommand(String label, int commandType, int priority)
    {
        super(label, commandType, priority);
    }
}
