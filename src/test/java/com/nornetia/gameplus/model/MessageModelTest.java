/*
 * Checks that MessageModel survives its text round trip with the same save key, and that
 * deserialize rejects input it cannot use.
 */
package com.nornetia.gameplus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageModelTest {

	@Test
	public void serializedMessageComesBackAndKeepsItsKey() {
		MessageModel m = new MessageModel("9", "Title", "Text", "com.game", "4", "<b>page</b>", "7");
		MessageModel back = MessageModel.deserialize(m.serialize());

		assertEquals("Title", back.get_t());
		assertEquals("Text", back.get_c());
		assertEquals("com.game", back.get_p());
		assertEquals("4", back.get_tp());
		assertEquals("<b>page</b>", back.getExt());
		assertEquals("7", back.get_tid());
		// The round trip drops messageid, so it comes back null while the save key still matches.
		assertNull(back.getMessageid());
		// The save key joins _t, _c, _tp, ext, _p and _tid in that order, with no separators.
		assertEquals("TitleText4<b>page</b>com.game7", m.getSaveKey());
		assertEquals(m.getSaveKey(), back.getSaveKey());
	}

	@Test
	public void deserializeRefusesTooFewFieldsAndEmptyText() {
		// Five values separated by \r\n are too few fields.
		assertNull(MessageModel.deserialize("a\r\nb\r\nc\r\nd\r\ne"));
		assertNull(MessageModel.deserialize(""));
		assertNull(MessageModel.deserialize(null));
	}
}
