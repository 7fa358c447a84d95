// Stand-in for OpenCard Framework 1.2: a factory types a card by its ID and creates the services for that type.
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;

public abstract class CardServiceFactory
{
	protected abstract CardType getCardType( CardID cardID, CardServiceScheduler scheduler );

	protected abstract Enumeration getClasses( CardType cardType );

	CardService getCardService( Class clazz, SmartCard card ) throws Exception
	{
		CardType type = getCardType( card.m_id, null );
		if( CardType.UNSUPPORTED == type )
			return null;
		for( Enumeration classes = getClasses( type ); classes.hasMoreElements(); )
		{
			Class service = (Class)classes.nextElement();
			if( clazz.isAssignableFrom( service ) )
			{
				CardService created = (CardService)service.getDeclaredConstructor().newInstance();
				created.initialize( new CardServiceScheduler(), card, true );
				return created;
			}
		}
		return null;
	}
}
