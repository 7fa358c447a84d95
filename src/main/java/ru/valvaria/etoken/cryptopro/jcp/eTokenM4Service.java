package ru.valvaria.etoken.cryptopro.jcp;

import java.io.IOException;
import java.util.Enumeration;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.OCF.CardFolderEnumeration;
import ru.CryptoPro.JCP.KeyStore.OCF.OCFReader;

public final class eTokenM4Service  extends CardService implements MediaInterface
{
	/**
	 * Fixed candidate names for new folders, separated by backslashes. Whether they already exist
	 * on the token is not checked here.
	 */
	private static final String FOLDERS_LIST = "CC00\\CC01\\CC02\\CC03\\CC04\\CC05\\CC06\\CC07\\CC08\\CC09";

   	/**
   	 * Releases the native token handle. If none was created yet, GetTokenID creates one first,
   	 * just before it is destroyed.
   	 */
   	public void finalize() throws CardServiceException
   	{
   		m_FS.destroyToken(this, GetTokenID());
   	}
	
	public Enumeration enumExisting(String folderType) throws IOException
	{
		// query the folder list from the token
		return new CardFolderEnumeration( m_FS.getDirList(this,GetTokenID()) );
	}

	/**
	* Get new enumeration
	* @param folderType
	* @return enumeration
	*/
	public Enumeration enumNew( String folderType ) throws IOException
	{
		// folderType is ignored, and the same ten names are always offered.
		return new CardFolderEnumeration(FOLDERS_LIST);
	}
    
	/**
    * Get token serial
    * @return String unique identifier of the media
    */
    @Override
    public String mediaUnique() throws IOException
    {
    	return m_FS.getTokenSerial(this, GetTokenID());
    }
	/**
	 * Open container folder by name
	 *
	 * 
	 * @return ContainerReaderInterface
	 * @exception IOException
	 */
	public ContainerReaderInterface open( String folderName, boolean bCreate )
		throws IOException
	{
		// This service is passed as both the media and the card service. The reader shares this
		// service's token handle, so all readers use one native token.
		return new eTokContReader( folderName, bCreate, GetTokenID(), this, this );
	}

	/**
	 * toString
	 * @return String
	 */
	public String toString()
	{
		return "eToken CardOS/M4";
	}

    public void unlock()
    {
        OCFReader.unlock(getCard());
    }


	// LOCAL HELPERS
	
	// creates the native token handle on first use
	private long GetTokenID() throws CardServiceException
	{
		// Zero marks "not created yet", so the handle is created on first use and reused
		// afterwards.
		if( 0 == m_tokenID )
			m_tokenID = m_FS.createToken( this );
		return m_tokenID;
	}
	
    private APDUStub m_FS = new APDUStub();
    private long      m_tokenID = 0;
}
