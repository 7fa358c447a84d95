// Stand-in for OpenCard Framework 1.2: the channel to the card's terminal.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

public class CardChannel
{
	public CardChannel( CardTerminal terminal )
	{
		m_terminal = terminal;
	}

	public CardTerminal getCardTerminal()
	{
		return m_terminal;
	}

	private CardTerminal m_terminal;
}
