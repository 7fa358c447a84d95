// Stand-in for OpenCard Framework 1.2: a service on a card; it has a channel while the host holds the card's mutex.
package opencard.core.service;

public class CardService
{
	protected void initialize( CardServiceScheduler scheduler, SmartCard card, boolean blocking ) throws CardServiceException
	{
		m_card = card;
	}

	public final SmartCard getCard()
	{
		return m_card;
	}

	public final CardChannel getCardChannel()
	{
		return m_card.m_channel;
	}

	private SmartCard m_card;
}
