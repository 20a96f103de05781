package com.mirafen.serialize;

import static org.junit.Assert.assertEquals;

import com.mirafen.entities.BaseEntity;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class S2CSerializerTest {

	private static Snippet snippet() {
		Snippet s = new Snippet();
		s.setId(42);
		s.setName("Read a file");
		s.setCode("Files.readAllLines(p);");
		s.setCreated(new Date(1700000000000L));
		s.setTags(Arrays.asList("java", "read file"));
		s.setProperties(Arrays.asList(new SnippetProperty("Language", "Java"), new SnippetProperty("OS", "Linux")));
		return s;
	}

	private static void assertSameSnippet(Snippet expected, Snippet actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getCode(), actual.getCode());
		assertEquals(expected.getCreated(), actual.getCreated());
		assertEquals(expected.getTags(), actual.getTags());
		assertEquals(expected.getProperties(), actual.getProperties());
	}

	@Test
	public void responsesRoundTripInJsonAndXml() {
		for (SerialFormat format : new SerialFormat[] { SerialFormat.JSON, SerialFormat.XML }) {
			String text = new S2CSerializer(format, 0.5, ErrorCodes.OK, snippet()).serializeBaseEntity();
			S2CResBaseEntity<Snippet> one = S2CSerializer.deserializeBaseEntity(text, format, Snippet.class);
			assertEquals(ErrorCodes.OK, one.getStatus());
			assertSameSnippet(snippet(), one.getData());

			User user = new User();
			user.setId(7);
			user.setNickName("ann");
			HashMap<String, String> misc = new HashMap<String, String>();
			misc.put("fiel", "file,field");
			text = new S2CSerializer(format, 0.5, ErrorCodes.NOT_ALLOWED, 12, new BaseEntity[] { user }, misc).serializeBaseEntityList();
			S2CResListBaseEntity<User> list = S2CSerializer.deserializeBaseEntityList(text, format, User.class);
			assertEquals(format.name(), ErrorCodes.NOT_ALLOWED, list.getStatus());
			assertEquals(12, list.getTotNum());
			assertEquals("ann", list.getData()[0].getNickName());
			assertEquals(misc, list.getMisc());

			text = new S2CSerializer(format, 0.5, ErrorCodes.OK, 2, new Object[] { "a", "b" }).serializeListObj();
			assertEquals(Arrays.asList("a", "b"), Arrays.asList(S2CSerializer.deserializeObjList(text, format).getData()));
		}
	}

	@Test
	public void requestsRoundTripInJsonAndXml() {
		for (SerialFormat format : new SerialFormat[] { SerialFormat.JSON, SerialFormat.XML }) {
			String text = new S2CSerializer(format, 35, snippet()).serializeBaseEntity();
			S2CRequestBaseEntity<Snippet> one = S2CSerializer.deserializeReqBaseEntity(text, format, Snippet.class);
			assertEquals(35, one.getId());
			assertSameSnippet(snippet(), one.getData());

			text = new S2CSerializer(format, 35, new BaseEntity[] { snippet(), snippet() }).serializeBaseEntityList();
			S2CRequestListBaseEntity<Snippet> list = S2CSerializer.deserializeReqBaseEntityList(text, format, Snippet.class);
			assertEquals(2, list.getData().length);
			assertSameSnippet(snippet(), list.getData()[1]);

			text = new S2CSerializer(format, 35, "Java").serializeObj();
			assertEquals("Java", S2CSerializer.deserializeReqObj(text, format).getData().toString());
		}
	}
}
