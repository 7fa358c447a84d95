// Stand-in for CryptoPro JCP, the host that loads this plug-in: a container whose PIN can be changed.
package ru.CryptoPro.JCP.KeyStore;

public interface ContainerChangePassword
{
	void changePassword( char[] pOldPin, char[] pNewPin );
}
