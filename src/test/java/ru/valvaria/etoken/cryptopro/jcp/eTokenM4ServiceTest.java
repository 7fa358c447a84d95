/*
 * Tests the eToken media service against a token emulated in a temporary folder that holds its PIN
 * and serial. Each test gets the service through media(), which also begins the card's mutex, and
 * write() opens a container, logs in and stores one file. A second media() call builds a new card
 * and service on the same terminal, so data that survives it must live in the token folder.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

import opencard.core.service.CardService;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

public class eTokenM4ServiceTest
{
	/**
	 * Each test gets a fresh folder, so containers written by one test never show up in another.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Kept so that every media() call in a test shares one emulated token and the tests can lock
	 * the very terminal the service uses.
	 */
	private CardTerminal m_terminal;

	@Before
	public void makeToken() throws IOException
	{
		File token = m_tmp.newFolder( "token" );
		// Seeds the PIN that login checks; 1234 passes and 0000 is refused.
		Files.write( new File( token, "pin" ).toPath(), "1234".getBytes() );
		// The value mediaUnique must return.
		Files.write( new File( token, "serial" ).toPath(), "0042A7".getBytes() );
		m_terminal = new CardTerminal( token.getPath() );
	}

	private MediaInterface media() throws Exception
	{
		// The eToken R2 ATR, which the factory test shows is served by eTokenM4Service.
		SmartCard card = new SmartCard( m_terminal, new CardID( new byte[]{ 0x3B, (byte)0x81, 0x1F, 0x00, (byte)0xCC, 0x52 } ) );
		MediaInterface media = (MediaInterface)card.getCardService( MediaInterface.class, true );
		card.beginMutex();
		return media;
	}

	/**
	 * Returns the reader still logged in, so callers can store further files without a second
	 * login.
	 */
	private ContainerReaderInterface write( MediaInterface media, String folder, int fileId, String text ) throws Exception
	{
		ContainerReaderInterface reader = media.open( folder, true );
		reader.login( "1234".toCharArray() );
		reader.storeFile( fileId, text.getBytes(), true );
		return reader;
	}

	@Test
	public void serialAndContainerLists() throws Exception
	{
		MediaInterface media = media();
		assertEquals( "0042A7", media.mediaUnique() );
		assertTrue( Collections.list( media.enumExisting( null ) ).isEmpty() );
		write( media, "CC01", 0, "a" );
		write( media, "CC00", 0, "b" );
		// The names come back sorted, CC00 first, although CC01 was written first.
		assertEquals( "[CC00, CC01]", Collections.list( media.enumExisting( null ) ).toString() );
		// enumNew lists all ten names CC00 to CC09, the two taken ones included.
		assertEquals( "[CC00, CC01, CC02, CC03, CC04, CC05, CC06, CC07, CC08, CC09]", Collections.list( media.enumNew( null ) ).toString() );
	}

	@Test
	public void writtenContainerReadsBack() throws Exception
	{
		write( media(), "CC00", 2, "hello world" );
		ContainerReaderInterface reader = media().open( "CC00", false );
		assertEquals( 11, reader.fileSize( 2 ) );
		assertArrayEquals( "hello world".getBytes(), reader.readFile( 2, 0, 0 ) );
		// Offset 6 and length 5 pick bytes 6 to 10 of "hello world", which spell "world".
		assertArrayEquals( "world".getBytes(), reader.readFile( 2, 6, 5 ) );
	}

	@Test
	public void removesFileAndFolder() throws Exception
	{
		MediaInterface media = media();
		ContainerReaderInterface reader = write( media, "CC00", 0, "key" );
		// Overwrite false is enough here because file 1 does not exist yet.
		reader.storeFile( 1, "mask".getBytes(), false );
		reader.removeFile( 0 );
		assertEquals( 4, reader.fileSize( 1 ) );
		try
		{
			reader.fileSize( 0 );
			fail( "removed file still there" );
		}
		catch( IOException ex )
		{
		}
		// the token last opened CC01: a fresh reader must remove its own folder
		write( media, "CC01", 0, "other" );
		ContainerReaderInterface fresh = media.open( "CC00", false );
		fresh.login( "1234".toCharArray() );
		fresh.removeFolder();
		assertEquals( "[CC01]", Collections.list( media.enumExisting( null ) ).toString() );
	}

	@Test
	public void loginGuardsWriting() throws Exception
	{
		ContainerReaderInterface reader = media().open( "CC00", true );
		// A null PIN fails with IOException "Password missing", while a wrong PIN fails with
		// UnrecoverableKeyException; after either failure, storing is still refused.
		assertRefused( reader, null, IOException.class, "Password missing" );
		assertRefused( reader, "0000".toCharArray(), UnrecoverableKeyException.class, null );
		assertStoreRefused( reader );
		reader.login( "1234".toCharArray() );
		reader.storeFile( 0, "key".getBytes(), false );
		reader.close();
		// Close drops the login, so the reader refuses to store again.
		assertStoreRefused( reader );
	}

	@Test
	public void changedPinReplacesOld() throws Exception
	{
		eTokContReader reader = (eTokContReader)media().open( "CC00", true );
		reader.changePassword( "1234".toCharArray(), "5678".toCharArray() );
		assertTrue( reader.login( "5678".toCharArray() ) );
		assertRefused( reader, "1234".toCharArray(), UnrecoverableKeyException.class, null );
	}

	@Test
	public void operationsHoldTheReaderLock() throws Exception
	{
		ContainerReaderInterface reader = media().open( "CC00", true );
		Object handle = m_terminal.lock();
		// Login fails while the test holds the terminal lock, so login must take that lock itself.
		assertRefused( reader, "1234".toCharArray(), CardTerminalException.class, null );
		try
		{
			((eTokContReader)reader).changePassword( "1234".toCharArray(), "5678".toCharArray() );
			fail( "PIN change reported while the reader was locked" );
		}
		catch( UncheckedIOException ex )
		{
		}
		m_terminal.unlock( handle );
		reader.login( "1234".toCharArray() );
		// Locking succeeds again, which proves that the login released the lock it took.
		m_terminal.unlock( m_terminal.lock() );
	}

	@Test
	public void unlockHandsTheCardBack() throws Exception
	{
		MediaInterface media = media();
		media.unlock();
		assertNull( ((CardService)media).getCardChannel() );
	}

	private void assertRefused( ContainerReaderInterface reader, char[] pin, Class expected, String message ) throws Exception
	{
		try
		{
			reader.login( pin );
			fail( "login passed" );
		}
		catch( Exception ex )
		{
			// The class is compared exactly, so a CardTerminalException, itself an IOException,
			// does not pass where an IOException is expected.
			assertEquals( expected, ex.getClass() );
			if( null != message )
				assertEquals( message, ex.getMessage() );
		}
	}

	private void assertStoreRefused( ContainerReaderInterface reader ) throws Exception
	{
		try
		{
			// Overwrite is true, so the refusal can only come from the missing login, not from an
			// existing file.
			reader.storeFile( 1, "key".getBytes(), true );
			fail( "stored without login" );
		}
		catch( IOException ex )
		{
		}
	}
}
