// Stand-in for OpenCard Framework 1.2: a failure of a card service.
package opencard.core.service;

import java.io.IOException;

public class CardServiceException extends IOException
{
	public CardServiceException( String message )
	{
		super( message );
	}
}
