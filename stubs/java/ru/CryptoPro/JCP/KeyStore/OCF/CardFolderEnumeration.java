// Stand-in for CryptoPro JCP, the host that loads this plug-in: the folder names of a backslash-separated list.
package ru.CryptoPro.JCP.KeyStore.OCF;

import java.util.StringTokenizer;

public class CardFolderEnumeration extends StringTokenizer
{
	public CardFolderEnumeration( String folders )
	{
		super( folders, "\\" );
	}
}
