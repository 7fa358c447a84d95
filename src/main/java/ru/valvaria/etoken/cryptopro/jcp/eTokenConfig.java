/*
 * Decides which cards this package serves. Each ATRInfo holds a reference ATR, a bit mask and a
 * CardType. GetTokenType walks cfgATR in order and returns the type of the first entry whose
 * masked comparison matches the card's ATR, or UNSUPPORTED. getCardServices then maps the type
 * value to service classes. Every cfgATR entry uses value 2, so any match leads to
 * eTokenM4Service.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import java.util.Vector;

import opencard.core.service.CardType;

public class eTokenConfig 
{
	// ATR info private helper class
	//
	class ATRInfo
	{
		/**
		 * The ATR and mask must have equal length. The arrays are kept by reference, not copied.
		 * Wherever a mask bit is zero, the stored ATR bit must also be zero, or the entry can
		 * never match.
		 */
		public ATRInfo( int tokenType, byte[] atr, byte[] atr_mask )
		{
			m_type = new CardType( tokenType );
			m_ATR = atr;
			m_ATR_mask = atr_mask;
		}

		/**
		 * Compares an ATR with this entry's ATR under its mask
		 * @param atr ATR of the card
		 * @return CardType of this entry, or CardType.UNSUPPORTED
		 */
		public CardType IsEqualATR( byte[] atr )
		{
			// Returned unchanged only if every masked byte matches.
			CardType type = m_type; // use set type as default
			// The lengths must be equal, so a mask cannot accept an ATR that is longer or shorter
			// than the stored one.
			if( atr.length == m_ATR.length )
			{
				// The loop stops at the first mismatch, because type then no longer equals m_type.
				for( int i = 0; i < atr.length && type == m_type; ++i )
				{
					// For example, with mask 0xF0 and stored 0x10, card byte 0x1A gives 0x1A &
					// 0xF0 = 0x10, which matches, while 0x2A gives 0x20, which does not. A mask
					// byte of 0x00 accepts any card byte.
					if( ( atr[i] & m_ATR_mask[i] ) != m_ATR[i] )
						type = CardType.UNSUPPORTED;
				}
			}
			else
				type = CardType.UNSUPPORTED;
			return type;
		}
		/**
		 * Each entry has its own CardType object, even when entries share a type value.
		 */
		private CardType m_type;
		private byte[] m_ATR;
		private byte[] m_ATR_mask;
	}
	
	/**
	 * Factory method returning CardType by ATR
	 * 
	 * @param atr ATR of the card
	 * @return CardType
	 */
	public CardType GetTokenType( byte[] atr )
	{
		// An empty ATR matches no entry, since none has length zero, so it stays UNSUPPORTED. A
		// null ATR throws NullPointerException at the length check.
		CardType type = CardType.UNSUPPORTED; // set UNSUPPORTED as default
		// Table order sets priority: the scan ends at the first entry that returns anything but
		// UNSUPPORTED.
		for( int i = 0; i < cfgATR.length && type == CardType.UNSUPPORTED; ++i )
			type = cfgATR[i].IsEqualATR(atr);
		return type;
	}
	
	/**
	 * Factory method returning card service classes by CardType
	 * 
	 * @param c card type
	 * @return Vector
	 */
	public Vector getCardServices(CardType c) 
	{
		// A new vector is built on every call, so callers can change it freely.
		Vector apps = new Vector(1);
		// Switches on the integer value of the CardType, not on the object.
		switch( c.getType() )
		{
		// USE eTOken M4 Service
		case ET_TYPE_OCFM4:
			// Adds the class itself; no service instance is created here.
			apps.add( eTokenM4Service.class );
			break;
		// Any other type value yields an empty vector.
		default:
			break;
		}
        return apps;
    }

    // card type served by eTokenM4Service
    private static final int ET_TYPE_OCFM4 = 2;
  
    // Global private helper structure keeping an ATR array for the differently configured
    // etokens.                                 (ATR)             (ATR MASK)
    private static byte[] ET_HS_R2_ATR       = {(byte)0x3B, (byte)0x81, (byte)0x1F, 0x00, (byte)0xCC, 0x52};
    /**
     * An all-0xFF mask makes this a six-byte exact match.
     */
    private static byte[] ET_HS_R2_ATRMASK   = { (byte)0xFF,  (byte)0xFF,  (byte)0xFF, (byte)0xFF,  (byte)0xFF,  (byte)0xFF};

    /**
     * Twelve bytes, matched exactly by the next all-0xFF mask.
     */
    private static byte[] ET_OS4_16K_ATR     = {(byte)0x3B, (byte)0xE2, 0x00, (byte)0xFF, (byte)0xC1, 0x10, 0x31, (byte)0xFE, 0x55, (byte)0xC8, 0x02, (byte)0x9C};
    private static byte[] ET_OS4_16K_ATRMASK = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    
    /**
     * Thirteen bytes, matched exactly.
     */
    private static byte[] ET_OS4_32K_ATR     = {(byte)0x3B, (byte)0xF2, (byte)0x98, 0x00, (byte)0xFF, (byte)0xC1, 0x10, 0x31, (byte)0xFE, (byte)0x55, (byte)0xC8, 0x03, (byte)0x15};
    private static byte[] ET_OS4_32K_ATRMASK = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};

    private static byte[] ET_PRO_M420_ATR     = {(byte) 0x3B, (byte)0xF2, (byte)0x18, 0x00, 0x00, (byte)0xC1, 0x0A, 0x31, (byte)0xFE, (byte)0x55, (byte)0xC8, 0x06, 0x00};
    /**
     * The 0x00 mask bytes at positions five and thirteen ignore those card bytes, and the stored
     * ATR has 0x00 there, so it can match.
     */
    private static byte[] ET_PRO_M420_ATRMASK = {(byte) 0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00};
    
    /**
     * Same length as the previous row, but compared exactly.
     */
    private static byte[] ET_PRO_M420B_ATR     = {(byte) 0x3B, (byte)0xF2, (byte)0x18, (byte)0x00, 0x02, (byte)0xC1, 0x0A, 0x31, (byte)0xFE, (byte)0x58, (byte)0xC8, 0x09, (byte)0x75};
    private static byte[] ET_PRO_M420B_ATRMASK = {(byte) 0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    
    /**
     * This row and the next are both fourteen bytes and differ only at positions seven and
     * fourteen.
     */
    private static byte[] ET_JAVA_10B_ATR     = { 0x3b, (byte)0xD5, 0x18, 0x00, (byte)0x81, 0x31, 0x3A, 0x7D, (byte)0x80, 0x73, (byte)0xC8, 0x21, 0x10, 0x30};
    private static byte[] ET_JAVA_10B_ATRMASK ={ (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    
    private static byte[] ET_JAVA_10_ATR     = { 0x3b, (byte)0xD5, 0x18, 0x00, (byte)0x81, 0x31, (byte)0xFE, 0x7D, (byte)0x80, 0x73, (byte)0xC8, 0x21, 0x10, (byte)0xF4};
    private static byte[] ET_JAVA_10_ATRMASK ={ (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    
    private static byte[] ATH_ATR     = {0x3B, (byte)0xD5, 0x00, (byte)0xFF, (byte)0x80, (byte)0x91, (byte)0xFE, 0x1F, (byte)0xC3, (byte)0x80, 0x73, (byte)0xC8, 0x21, 0x10, 0x00};
    /**
     * Position three and the last position accept any byte. Positions five and fourteen compare
     * only their high four bits, where the stored ATR holds 0x80 and 0x10.
     */
    private static byte[] ATH_ATRMASK ={(byte)0xFF, (byte)0xFF, 0x00, (byte)0xFF, (byte)0xF0, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xF0, 0x00};

    /**
     * Twenty-two bytes, matched exactly.
     */
    private static byte[] ATH_JACARTA_ATR = { 0x3B, (byte)0xDC, 0x18, (byte)0xFF, (byte)0x81, (byte)0x91, (byte)0xFE, 0x1F, (byte)0xC3, (byte)0x80, 0x73, (byte)0xC8, 0x21, 0x13, 0x66, 0x01, 0x06, 0x11, 0x59, 0x00, 0x01, 0x28};
    private static byte[] ATH_JACARTA_ATRMASK ={(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};

    /**
     * Twenty bytes, matched exactly.
     */
    private static byte[] ATH_JACARTA_LT_ATR     = { 0x3B, (byte)0xDC, 0x18, (byte)0xFF, (byte)0x81, 0x11, (byte)0xFE, (byte)0x80, 0x73, (byte)0xC8, 0x21, 0x13, 0x66, 0x01, 0x06, 0x01, 0x30, (byte)0x80, 0x01, (byte)0x8D};
    private static byte[] ATH_JACARTA_LT_ATRMASK ={(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};

    // Global parser for ATR accessing
    private ATRInfo[] cfgATR = new ATRInfo[]
    {
         new ATRInfo( ET_TYPE_OCFM4, ET_HS_R2_ATR, ET_HS_R2_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ET_OS4_16K_ATR, ET_OS4_16K_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ET_OS4_32K_ATR, ET_OS4_32K_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ET_PRO_M420_ATR, ET_PRO_M420_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ET_PRO_M420B_ATR, ET_PRO_M420B_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ET_JAVA_10B_ATR, ET_JAVA_10B_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ET_JAVA_10_ATR, ET_JAVA_10_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ATH_ATR, ATH_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ATH_JACARTA_ATR, ATH_JACARTA_ATRMASK ),
         new ATRInfo( ET_TYPE_OCFM4, ATH_JACARTA_LT_ATR, ATH_JACARTA_LT_ATRMASK )
    };
}
