/*
 * Holds an optional lock on the terminal behind a CardService: Lock records the terminal and its
 * handle, and Unlock releases them.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;

public class TerminalAutoLock
{
	public TerminalAutoLock( )
	{
		super();
	}
		
	public void Lock( CardService service ) throws CardTerminalException 
	{ 
        opencard.core.terminal.CardTerminal terminal = service.getCardChannel().getCardTerminal();
        // A terminal that is not Lockable is used without a lock, and Unlock then does nothing.
        if( terminal instanceof opencard.opt.terminal.Lockable )
        {
        	_terminal = (opencard.opt.terminal.Lockable)terminal;
        	_handle = _terminal.lock(); 
        }
        
	} 
	public void Unlock( ) throws CardTerminalException 
	{ 
        if( null != _terminal && null != _handle )
       	    _terminal.unlock(_handle); 
	} 
	
	private opencard.opt.terminal.Lockable _terminal = null;
	private Object _handle = null;
}
