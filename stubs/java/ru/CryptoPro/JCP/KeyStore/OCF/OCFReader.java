// Stand-in for CryptoPro JCP, the host that loads this plug-in: the host's OCF reader, which lets go of a card.
package ru.CryptoPro.JCP.KeyStore.OCF;

import opencard.core.service.SmartCard;

public class OCFReader
{
	public static void unlock( SmartCard card )
	{
		card.endMutex();
	}
}
