// Stand-in for OpenCard Framework 1.2: a card in a terminal, served by the factories that OpenCard.services names.
package opencard.core.service;

import java.util.StringTokenizer;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;

public class SmartCard
{
	public SmartCard( CardTerminal terminal, CardID id )
	{
		m_terminal = terminal;
		m_id = id;
	}

	public Object getCardService( Class clazz, boolean block ) throws Exception
	{
		StringTokenizer factories = new StringTokenizer( System.getProperty( "OpenCard.services", "" ) );
		while( factories.hasMoreTokens() )
		{
			CardServiceFactory factory = (CardServiceFactory)Class.forName( factories.nextToken() ).getDeclaredConstructor().newInstance();
			CardService service = factory.getCardService( clazz, this );
			if( null != service )
				return service;
		}
		throw new CardServiceException( "No service for this card" );
	}

	public void beginMutex()
	{
		// Unlike OpenCard, whose beginMutex gains exclusive card access, this stub takes no lock
		// and only sets a fresh channel.
		m_channel = new CardChannel( m_terminal );
	}

	public void endMutex()
	{
		m_channel = null;
	}

	private CardTerminal m_terminal;
	CardID m_id;
	CardChannel m_channel = null;
}
