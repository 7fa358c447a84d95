package ru.valvaria.etoken.cryptopro.jcp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;

import org.junit.Test;

import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/**
 * Factories come from the OpenCard.services system property, so these tests need the eToken
 * factory listed there.
 */
public class eTokenCardServiceFactoryTest
{
	@Test
	public void servesSupportedATRsOnly() throws Exception
	{
		// eToken R2: exact match
		assertTrue( serve( new byte[]{ 0x3B, (byte)0x81, 0x1F, 0x00, (byte)0xCC, 0x52 } ) instanceof eTokenM4Service );
		// eToken PRO M420 with other values in its masked bytes
		assertTrue( serve( new byte[]{ 0x3B, (byte)0xF2, 0x18, 0x00, 0x7F, (byte)0xC1, 0x0A, 0x31, (byte)0xFE, 0x55, (byte)0xC8, 0x06, 0x33 } ) instanceof eTokenM4Service );
		// unknown ATR of the same length, and one of another length
		assertNull( serve( new byte[]{ 0x3B, (byte)0x81, 0x1F, 0x00, (byte)0xCC, 0x53 } ) );
		assertNull( serve( new byte[]{ 0x3B, (byte)0x81, 0x1F } ) );
	}

	/**
	 * The card throws CardServiceException when no listed factory serves it; mapping that to null
	 * lets an unserved ATR be asserted with assertNull.
	 */
	private Object serve( byte[] atr ) throws Exception
	{
		try
		{
			return new SmartCard( new CardTerminal( "token" ), new CardID( atr ) ).getCardService( MediaInterface.class, true );
		}
		catch( CardServiceException ex )
		{
			return null;
		}
	}
}
