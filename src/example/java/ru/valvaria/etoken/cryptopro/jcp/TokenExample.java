/*
 * Stores the given text as file 0 of a container on the token in the given folder, then prints it
 * back. The media service is found for the card's ATR, and the container is opened, or created if
 * it is not listed yet, and logged into before writing.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import java.util.Collections;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

// Does the host's part: TokenExample <token folder> <PIN> <container folder> <text>
public class TokenExample
{
	public static void main( String[] args ) throws Exception
	{
		SmartCard card = new SmartCard( new CardTerminal( args[0] ), new CardID( new byte[]{ 0x3B, (byte)0x81, 0x1F, 0x00, (byte)0xCC, 0x52 } ) );
		MediaInterface media = (MediaInterface)card.getCardService( MediaInterface.class, true );
		card.beginMutex();
		System.out.println( media + ", serial " + media.mediaUnique() );
		boolean exists = Collections.list( media.enumExisting( null ) ).contains( args[2] );
		// Creating only when the folder is not listed lets a second run reuse the same container.
		ContainerReaderInterface reader = media.open( args[2], !exists );
		reader.login( args[1].toCharArray() );
		reader.storeFile( 0, args[3].getBytes(), true );
		// A length of 0 reads the whole file from the offset, as the test's readFile( 2, 0, 0 )
		// shows.
		System.out.println( "stored: " + new String( reader.readFile( 0, 0, 0 ) ) );
		System.out.println( "containers: " + Collections.list( media.enumExisting( null ) ) );
		reader.close();
		media.unlock();
	}
}
