// Stand-in for OpenCard Framework 1.2: the type a factory gives a card.
package opencard.core.service;

public class CardType
{
	public static final CardType UNSUPPORTED = new CardType( 0 );

	public CardType( int type )
	{
		m_type = type;
	}

	public int getType()
	{
		return m_type;
	}

	private int m_type;
}
