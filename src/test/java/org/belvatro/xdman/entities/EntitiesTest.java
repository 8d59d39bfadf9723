package org.belvatro.xdman.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EntitiesTest {

	@Test
	public void noticesSurviveToJsonArrayAndParseArray() throws Exception {
		Notice in = new Notice();
		in.parseArray("[{\"title\":\"t1\",\"url\":\"http://a/\",\"verTag\":2,\"startTime\":5,\"level\":3},{\"title\":\"t2\"}]");
		Notice out = new Notice();
		out.parseArray(in.toJsonArray(in.noticesList).toString());
		assertEquals(2, out.noticesList.size());
		Notice first = (Notice) out.noticesList.get(0);
		assertEquals("t1", first.getTitle());
		assertEquals("http://a/", first.getUrl());
		assertEquals(2, first.getVerTag());
		assertEquals(5, first.getStartTime());
		assertEquals(3, first.getLevel());
		Notice second = (Notice) out.noticesList.get(1);
		assertEquals(0, second.getVipTag());
		assertNull(second.getColor());
	}

	@Test
	public void updateVersionParsesMergesAndSelects() throws Exception {
		UpdateVersion old = new UpdateVersion();
		old.parse("{\"upVersion\":\"1.1\",\"upRemark\":\"a\",\"updateItemList\":"
				+ "\"[{\\\"filePath\\\":\\\"x.jar\\\",\\\"upType\\\":1,\\\"remark\\\":\\\"r\\\"}]\"}");
		assertEquals("1.1", old.getUpVersion());
		UpdateVersion newer = new UpdateVersion();
		assertNull(newer.getUpVersion());
		newer.setUpRemark("b");
		UpdateItem changed = new UpdateItem();
		changed.setFilePath("x.jar");
		changed.setUpType(2);
		changed.setRemark("r2");
		UpdateItem added = new UpdateItem();
		added.setFilePath("y.jar");
		added.setUpType(3);
		added.setRemark("new");
		newer.updateItemList = new java.util.ArrayList();
		newer.updateItemList.add(changed);
		newer.updateItemList.add(added);

		old.merge(newer);
		assertEquals("ab", old.getUpRemark());
		assertEquals(2, old.findItem("x.jar").getUpType());
		assertEquals("r2", old.findItem("x.jar").getRemark());
		UpdateItem copy = old.findItem("y.jar");
		assertEquals(3, copy.getUpType());
		assertNull(copy.getRemark());

		assertNull(old.findItem("z.jar"));
		old.deleteItem("x.jar");
		assertNull(old.findItem("x.jar"));
		assertSame(copy, old.selectItem("y.jar", false));
	}
}
