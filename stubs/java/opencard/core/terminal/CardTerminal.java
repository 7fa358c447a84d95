// Stand-in for OpenCard Framework 1.2: the card reader; its name is the folder that holds the emulated token.
package opencard.core.terminal;

import opencard.opt.terminal.Lockable;

/**
 * Concrete here, while the OCF CardTerminal is abstract.
 */
public class CardTerminal implements Lockable
{
	public CardTerminal( String name )
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public synchronized Object lock() throws CardTerminalException
	{
		if( null != m_handle )
			throw new CardTerminalException( "Terminal is locked" );
		m_handle = new Object();
		return m_handle;
	}

	public synchronized void unlock( Object handle ) throws CardTerminalException
	{
		if( handle != m_handle )
			throw new CardTerminalException( "Not the lock's handle" );
		m_handle = null;
	}

	private String m_name;
	private Object m_handle = null;
}
