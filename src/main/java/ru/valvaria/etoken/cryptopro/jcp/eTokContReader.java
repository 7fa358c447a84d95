/*
 * Gives CryptoPro's key store read, write and delete access to one container folder on a token
 * through APDUStub native calls. Most operations lock the terminal, open the folder on first use,
 * map the container file number to a token file name, call the native method and unlock in a
 * finally block. The folder-opened flag is the only state that changes between calls.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;

import ru.CryptoPro.JCP.KeyStore.ContainerChangePassword;
import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

public final class eTokContReader implements ContainerReaderInterface, ContainerChangePassword
{
    /**
     * Only stores its arguments and does not touch the card; the token handle must already exist.
     */
    public eTokContReader(String folderName, boolean bCreate, long tokenID, MediaInterface parent, CardService cardService )
	{
		m_folder = folderName;
		m_bCreate = bCreate;
		m_tokenID = tokenID;
		m_parent = parent;
		m_parentCardService = cardService;
	}
	
	/**
	 * A CardTerminalException from locking or unlocking is rethrown unchecked, because this method
	 * declares no checked exception.
	 */
	public void changePassword(char[] pOldPin, char[] pNewPin )
	{
		try
		{
	    	TerminalAutoLock term = new TerminalAutoLock();
			try
			{
		   		term.Lock(m_parentCardService);
		    	m_FS.changePin(m_parentCardService, m_tokenID, pOldPin, pNewPin);
	    	}
	    	finally
	    	{
	    		term.Unlock();
	    	}
        }
        catch (CardTerminalException ex)
        {
        	throw new UncheckedIOException(ex);
        }
    }

    public byte[] readFile(int fileId, int offset, int length) throws IOException
    {
    	// A length of zero or less means the whole file, and fileSize takes its own lock. For
    	// example, readFile(2, 0, 0) first asks for the size of file 0xF003.
    	OpenDir();
    	if( 0 >= length ) length = fileSize(fileId);
    	byte[] data = new byte[length];
    	TerminalAutoLock term = new TerminalAutoLock();
	    try
	    {
	    	term.Lock(m_parentCardService);		
    		m_FS.readFile(m_parentCardService, m_tokenID, this.GetFileName(fileId), offset, data);
    	}
    	finally
        {
    		term.Unlock();
        }
		return data;
	}
    
	public int fileSize(int fileId) throws IOException
	{
		int size = 0;
    	TerminalAutoLock term = new TerminalAutoLock();
	    try
	    {
	    	term.Lock(m_parentCardService);
	        OpenDir();
	        size = m_FS.getFileSize(m_parentCardService, m_tokenID, this.GetFileName(fileId));
		}
    	finally
        {
    		term.Unlock();
        }
		return size;
	}
	
    public void storeFile(int fileId, byte[] data, boolean overwrite) throws IOException 
    {
    	TerminalAutoLock term = new TerminalAutoLock();
	    try
	    {
    		term.Lock(m_parentCardService);		
    		OpenDir();
    		m_FS.storeFile( m_parentCardService, m_tokenID, this.GetFileName(fileId), data, overwrite );
    	}
    	finally
        {
    		term.Unlock();
        }
    }

	public void removeFile(int fileId) throws IOException
	{		
    	TerminalAutoLock term = new TerminalAutoLock();
	    try
	    {
    		term.Lock(m_parentCardService);		
    		OpenDir();
    		m_FS.deleteFile(m_parentCardService, m_tokenID, this.GetFileName(fileId) );
    	}
    	finally
        {
    		term.Unlock();
        }
    }

	/**
	 * The folder is opened first so that closeDir, called with its flag set, acts on this reader's
	 * folder.
	 */
	public void removeFolder() throws IOException
	{
    	TerminalAutoLock term = new TerminalAutoLock();
	    try
	    {
    		term.Lock(m_parentCardService);		
    		OpenDir();
    		m_FS.closeDir(m_parentCardService, m_tokenID, true);
    	}
    	finally
        {
    		term.Unlock();
        }
    }

	public String folder()
    {
		return m_folder;
	}

	public MediaInterface getMedia()
    {
		return m_parent;
	}

	/**
	 * No creation date is kept, so this always returns null.
	 */
	public Date getCreationDate() throws IOException
    {
		return null;
	}


    /**
     * Ends the token session without taking the terminal lock.
     */
    public void close()
	{
		m_FS.Logout(m_parentCardService, m_tokenID);
	}

	/**
	 * The null check runs after locking, so the finally block still unlocks. Native login failures
	 * surface as exceptions; otherwise the method returns true.
	 */
	public boolean login( char[] pin ) throws IOException, UnrecoverableKeyException
	{
    	TerminalAutoLock term = new TerminalAutoLock();
	    try
	    {
    		term.Lock(m_parentCardService);		
	    	// check inputs
	    	if( null == pin )
	    		throw new IOException("Password missing");
	    	m_FS.Login(m_parentCardService, m_tokenID, pin );
  	        return true;
    	}
    	finally
        {
    		term.Unlock();
        }
    }

    
    ///////////////////////////////////////////////////////////////
    // OCF filesystem access coded here
    //
    
    private void OpenDir() throws IOException
    {
		// The flag is set only after openDir returns, so a failed open is tried again on the next
		// call.
		if (!m_folderOpened)
        {
			m_FS.openDir(m_parentCardService, m_tokenID, m_folder, m_bCreate);
			m_folderOpened = true;
		}
	}
    
    // container files are numbered from 0xF001 upwards
    private int GetFileName( int iFileNo )
    {
    	// For example, fileId 2 gives 0xF000 + 2 + 1 = 0xF003.
    	return( 0xf000 + iFileNo + 1 );	
    }

    // fields
    //
    private APDUStub m_FS = new APDUStub();
    private String m_folder;
	private boolean m_bCreate;
	/**
	 * Set by OpenDir and never cleared.
	 */
	private boolean m_folderOpened = false;
    private long      m_tokenID = 0;
    private MediaInterface m_parent;
    private CardService m_parentCardService;
}
