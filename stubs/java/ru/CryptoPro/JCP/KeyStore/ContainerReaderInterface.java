// Stand-in for CryptoPro JCP, the host that loads this plug-in: reads and writes the files of one key container.
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

public interface ContainerReaderInterface
{
	boolean login( char[] pin ) throws IOException, UnrecoverableKeyException;

	byte[] readFile( int fileId, int offset, int length ) throws IOException;

	int fileSize( int fileId ) throws IOException;

	void storeFile( int fileId, byte[] data, boolean overwrite ) throws IOException;

	void removeFile( int fileId ) throws IOException;

	void removeFolder() throws IOException;

	String folder();

	MediaInterface getMedia();

	Date getCreationDate() throws IOException;

	void close();
}
