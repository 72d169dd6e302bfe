package cn.valtafen.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.my.entity.UserCount;

@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {

	@Test
	public void visitReplyFillsNoticeVersionSubjectsAndUnreadCount() {
		AddVisitRecord record = new AddVisitRecord("{\"code\":200,\"systemNotice\":{\"content\":\"n\"},"
				+ "\"versionInfo\":{\"versionCode\":210,\"name\":\"2.1\",\"downloadURL\":\"http://h/a.apk\",\"time\":5},"
				+ "\"subjects\":[{\"keyId\":\"009\",\"fee\":30}],\"unreadCount\":{\"all\":3}}");
		assertTrue(record.isSuccess());
		assertEquals("n", record.getSystemNotice().getContent());
		assertEquals(210, record.getVersionInfo().getVersionCode());
		assertEquals("009", record.getSubjects().getSubjects().get(0).getKeyId());
		assertEquals(3, record.getUnreadCount().getAll());
	}

	@Test
	public void errorReplyKeepsCodeAndMessageOnly() {
		AddVisitRecord record = new AddVisitRecord("{\"code\":600,\"msg\":\"expired\"}");
		assertFalse(record.isSuccess());
		assertEquals("expired", record.getMessage());
		assertNull(record.getVersionInfo());
		assertNull(record.getUnreadCount());
	}

	@Test
	public void userCountIsReadFromTheUserNodeWithTheRootCode() {
		UserCount count = new UserCount();
		count.setJson("{\"code\":200,\"user\":{\"orderCount\":2,\"score\":40,\"unreadCount\":1}}", "user");
		assertTrue(count.isSuccess());
		assertEquals(2, count.getOrderCount());
		assertEquals(40, count.getScore());
	}

	@Test
	public void declinedVersionIsPostponedADay() {
		VersionInfo info = new VersionInfo();
		info.refresh();
		assertTrue(info.getTime() > System.currentTimeMillis() + 23 * 3600 * 1000L);
	}
}
