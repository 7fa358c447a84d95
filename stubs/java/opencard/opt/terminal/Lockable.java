// Stand-in for OpenCard Framework 1.2: a terminal that can be locked by one holder at a time.
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

public interface Lockable
{
	Object lock() throws CardTerminalException;

	void unlock( Object handle ) throws CardTerminalException;
}
