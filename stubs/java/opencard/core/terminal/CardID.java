// Stand-in for OpenCard Framework 1.2: the ID of a card, its ATR.
package opencard.core.terminal;

public class CardID
{
	public CardID( byte[] atr )
	{
		m_atr = atr;
	}

	public byte[] getATR()
	{
		return m_atr;
	}

	private byte[] m_atr;
}
