/*
 * Binds Java to a native library that performs token operations for an OCF CardService. The static
 * block loads the library when the class initializes. Callers get a handle from createToken and
 * pass it, with the same CardService, to every other native method.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import opencard.core.service.CardService;

public class APDUStub
{
	/**
	 * Tries four library names in turn and stops at the first that loads. If all four fail, only
	 * the last error is printed and the class still initializes, so the native methods throw
	 * UnsatisfiedLinkError when called.
	 */
	static
	{
		try
		{
			System.loadLibrary("APDUStub");
		}
		catch(UnsatisfiedLinkError ex)
		{
			try
			{
				System.loadLibrary("APDUStubd");
			}
			catch(UnsatisfiedLinkError ex2)
			{
				try
				{
					System.loadLibrary("APDUStubx64");
				}
				catch(UnsatisfiedLinkError ex3)
				{
					try
					{
						System.loadLibrary("APDUStubx64d");
					}
					catch(UnsatisfiedLinkError ex4)
					{
						ex4.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the handle that the other methods take as tokenId.
	 */
	native long createToken( CardService cardService ); 
	native void destroyToken( CardService cardService, long tokenId ); 
	
	native void    Login( CardService cardService, long tokenId, char[] pin ); 
	native void    Logout( CardService cardService, long tokenId ); 
	native String  getTokenSerial( CardService cardService, long tokenId ); 
	native String  getDirList( CardService cardService, long tokenId ); 
	native void    openDir( CardService cardService, long tokenId, String folderName, boolean bCreate ); 
	native void    closeDir( CardService cardService, long tokenId, boolean bCreate ); 
	native void    deleteFile( CardService cardService, long tokenId, int iFileName ); 
	native void    storeFile( CardService cardService, long tokenId, int iFileName, byte[] data, boolean overwrite ); 

	native int     getFileSize( CardService cardService, long tokenId, int iFileName ); 
	native void    readFile( CardService cardService, long tokenId, int iFileName, int offset, byte[] data ); 
	native void    changePin(CardService cardService, long tokenId, char[] pOldPin, char[] pNewPin );
}
