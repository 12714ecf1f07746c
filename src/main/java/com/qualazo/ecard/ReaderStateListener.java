package com.qualazo.ecard;

import com.acs.smartcard.Reader;

/**
 * Card state in the reader's slot: a present card is powered, an absent one is told.
 */
class ReaderStateListener implements Reader.OnStateChangeListener {

	private final ECard card;

	ReaderStateListener(ECard card) {
		this.card = card;
	}

	public void onStateChange(int slotNum, int prevState, int currState) {
		if (currState == Reader.CARD_PRESENT) {
			ECard.powerOn(card);
		} else if (currState == Reader.CARD_ABSENT && card.listener != null) {
			card.listener.onNotFoundCard();
		}
	}
}
