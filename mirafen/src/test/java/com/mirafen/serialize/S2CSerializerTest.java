/*
 * Serializes requests and responses with S2CSerializer in JSON and XML, reads each text back with
 * the matching deserializer, and checks that status, totals, misc info and payload all survive.
 * Every round trip runs once per format from the same inputs, so a failure in one format shows up
 * even when the other passes. The XML test also reads payloads into typed holders through the
 * generic deserialize call.
 */
package com.mirafen.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirafen.entities.BaseEntity;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetComment;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

public class S2CSerializerTest {

	/**
	 * Builds a new snippet on each call, so the expected value and the serialized one are separate
	 * objects. It fills a list-valued tags field, in which one tag contains a space, and a
	 * properties field.
	 */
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

	/**
	 * Compares field by field rather than with equals. It covers each field that snippet() sets,
	 * including the date, the tags and the properties.
	 */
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
			// Response constructor: format, 0.5, status, then the entity. The text it gives is the
			// only input to the deserializer.
			String text = new S2CSerializer(format, 0.5, ErrorCodes.OK, snippet()).serializeBaseEntity();
			S2CResBaseEntity<Snippet> one = S2CSerializer.deserializeBaseEntity(text, format, Snippet.class);
			assertEquals(ErrorCodes.OK, one.getStatus());
			assertSameSnippet(snippet(), one.getData());

			User user = new User();
			user.setId(7);
			user.setNickName("ann");
			HashMap<String, String> misc = new HashMap<String, String>();
			misc.put("fiel", "file,field");
			// A non-OK status must still carry its total, its data and its misc map. Here the misc
			// map holds one misspelt word and its comma separated suggestions.
			text = new S2CSerializer(format, 0.5, ErrorCodes.NOT_ALLOWED, 12, new BaseEntity[] { user }, misc).serializeBaseEntityList();
			S2CResListBaseEntity<User> list = S2CSerializer.deserializeBaseEntityList(text, format, User.class);
			// Passing the format name as the message shows which of the two formats failed.
			assertEquals(format.name(), ErrorCodes.NOT_ALLOWED, list.getStatus());
			assertEquals(12, list.getTotNum());
			assertEquals("ann", list.getData()[0].getNickName());
			assertEquals(misc, list.getMisc());

			// A plain object list with total 2. The assertion turns the returned array into a list
			// so that order and content are compared together.
			text = new S2CSerializer(format, 0.5, ErrorCodes.OK, 2, new Object[] { "a", "b" }).serializeListObj();
			assertEquals(Arrays.asList("a", "b"), Arrays.asList(S2CSerializer.deserializeObjList(text, format).getData()));
		}
	}

	@Test
	public void requestsRoundTripInJsonAndXml() {
		for (SerialFormat format : new SerialFormat[] { SerialFormat.JSON, SerialFormat.XML }) {
			// Request constructor: format, 35, then the payload. The 35 is read back through
			// getId().
			String text = new S2CSerializer(format, 35, snippet()).serializeBaseEntity();
			S2CRequestBaseEntity<Snippet> one = S2CSerializer.deserializeReqBaseEntity(text, format, Snippet.class);
			assertEquals(35, one.getId());
			assertSameSnippet(snippet(), one.getData());

			text = new S2CSerializer(format, 35, new BaseEntity[] { snippet(), snippet() }).serializeBaseEntityList();
			S2CRequestListBaseEntity<Snippet> list = S2CSerializer.deserializeReqBaseEntityList(text, format, Snippet.class);
			assertEquals(2, list.getData().length);
			assertSameSnippet(snippet(), list.getData()[1]);

			// A plain string payload is compared through toString(), because the deserialized data
			// is typed as Object.
			text = new S2CSerializer(format, 35, "Java").serializeObj();
			assertEquals("Java", S2CSerializer.deserializeReqObj(text, format).getData().toString());
		}
	}

	@Test
	public void xmlPayloadsAreReadAsTheirClassAndANullOneStaysNull() {
		SerialFormat xml = SerialFormat.XML;
		S2CResObj<Integer> res = new S2CResObj<Integer>();
		// The (Object) cast picks the constructor overload that takes a plain object payload. The
		// test then expects deserialize to fill the holder with an Integer, not a string.
		S2CSerializer.deserialize(xml, new S2CSerializer(xml, 0.5, ErrorCodes.OK, (Object) 24).serializeObj(), res, Integer.class);
		assertEquals(Integer.valueOf(24), res.getData());
		S2CRequestObj<Long> req = new S2CRequestObj<Long>();
		S2CSerializer.deserialize(xml, new S2CSerializer(xml, 35, (Object) 24L).serializeObj(), req, Long.class);
		assertEquals(Long.valueOf(24), req.getData());
		S2CResListObj<Integer> resList = new S2CResListObj<Integer>();
		S2CSerializer.deserialize(xml, new S2CSerializer(xml, 0.5, ErrorCodes.OK, 2, new Object[] { 3, 7 }).serializeListObj(), resList, Integer.class);
		assertArrayEquals(new Integer[] { 3, 7 }, resList.getData());
		S2CRequestListObj<Integer> reqList = new S2CRequestListObj<Integer>();
		S2CSerializer.deserialize(xml, new S2CSerializer(xml, 35, new Object[] { 3, 7 }).serializeListObj(), reqList, Integer.class);
		assertArrayEquals(new Integer[] { 3, 7 }, reqList.getData());

		// A FAIL response with null data, written through getXMLContent, must read back with null
		// data, not an empty value.
		assertNull(S2CSerializer.deserializeObj(new S2CResObj<Object>(0.5, ErrorCodes.FAIL, null).getXMLContent(), xml).getData());
		assertNull(S2CSerializer.deserializeReqObj(new S2CRequestObj<Object>(35, null).getXMLContent(), xml).getData());
	}

	@Test
	public void dependenciesAndUndatedCommentsRoundTripAndEqualPropertiesHashAlike() {
		DefaultProperty jvm = new DefaultProperty();
		jvm.setName("JVM");
		jvm.setPossibleValues(Arrays.asList("17", "21"));
		// A dependency list of SnippetProperty objects must come back equal, so this check also
		// relies on SnippetProperty.equals.
		jvm.setDependsOn(Arrays.asList(new SnippetProperty("Language", "Java")));
		SnippetComment comment = new SnippetComment();
		comment.setContent("Nice one");
		for (SerialFormat format : new SerialFormat[] { SerialFormat.JSON, SerialFormat.XML }) {
			String text = new S2CSerializer(format, 0.5, ErrorCodes.OK, jvm).serializeBaseEntity();
			DefaultProperty read = S2CSerializer.deserializeBaseEntity(text, format, DefaultProperty.class).getData();
			assertEquals(format.name(), jvm.getPossibleValues(), read.getPossibleValues());
			assertEquals(format.name(), jvm.getDependsOn(), read.getDependsOn());

			// The comment is given content only and no date, and it must still serialize and read
			// back in both formats.
			text = new S2CSerializer(format, 0.5, ErrorCodes.OK, comment).serializeBaseEntity();
			assertEquals("Nice one", S2CSerializer.deserializeBaseEntity(text, format, SnippetComment.class).getData().getContent());
		}
		// Two properties that differ only in letter case must collapse to one entry in a HashSet.
		// This requires equals and hashCode that both ignore case.
		assertEquals(1, new HashSet<SnippetProperty>(Arrays.asList(new SnippetProperty("Language", "Java"),
				new SnippetProperty("language", "JAVA"))).size());
	}
}
