// Stand-in for CryptoPro JCP, the host that loads this plug-in: a key media that holds container folders.
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.util.Enumeration;

public interface MediaInterface
{
	Enumeration enumExisting( String folderType ) throws IOException;

	Enumeration enumNew( String folderType ) throws IOException;

	String mediaUnique() throws IOException;

	ContainerReaderInterface open( String folderName, boolean bCreate ) throws IOException;

	void unlock();
}
