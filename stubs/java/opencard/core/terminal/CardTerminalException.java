// Stand-in for OpenCard Framework 1.2: a failure of the card terminal.
package opencard.core.terminal;

import java.io.IOException;

public class CardTerminalException extends IOException
{
	public CardTerminalException( String message )
	{
		super( message );
	}
}
