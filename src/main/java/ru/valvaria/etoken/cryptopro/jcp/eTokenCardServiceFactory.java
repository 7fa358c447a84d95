/*
 * Connects OCF to eTokenConfig: a card's ATR selects a CardType, and that type selects the card
 * service classes to offer.
 */
package ru.valvaria.etoken.cryptopro.jcp;

import java.util.Enumeration;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;

public final class eTokenCardServiceFactory extends CardServiceFactory
{
	protected CardType getCardType(CardID cardID, CardServiceScheduler scheduler)
    {
        return config.GetTokenType( cardID.getATR() );
    }

	/**
	 * A type with no services gives an empty enumeration.
	 */
	protected Enumeration getClasses(CardType cardType)
    {
        return config.getCardServices(cardType).elements();
    }

    public String toString()
    {
        return "eTokenFactory";
    }

    private final eTokenConfig config = new eTokenConfig(); 
}
