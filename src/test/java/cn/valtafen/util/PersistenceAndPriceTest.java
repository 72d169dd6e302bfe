/*
 * Tests that Book and Cart survive a round trip through AppUtils' XML writing and reading. They
 * also check the fee and discount sums AppUtils works out from Subject and SubjectDiscount JSON.
 * The book helper builds a type-10 book in a folder from IOUtils.getFolder, with one page carrying
 * an image and a matrix and one empty page.
 */
package cn.valtafen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.App;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.CartItem;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Subject;
import cn.valtafen.build.entity.SubjectDiscount;

@RunWith(RobolectricTestRunner.class)
public class PersistenceAndPriceTest {

	private Book book(File folder) {
		Book book = new Book();
		book.setType(10);
		book.setPath(folder.getAbsolutePath());
		Pager pager = new Pager();
		// The first page points at an image inside the book's folder.
		pager.setImage(folder + "/1.jpg");
		pager.setMatrix(new float[] { 1, 0, 5, 0, 1, 6, 0, 0, 1 });
		book.add(pager);
		book.add(new Pager());
		return book;
	}

	@Test
	public void bookIsSavedAndReadBackWithItsPages() {
		File folder = IOUtils.getFolder("/book", "b1");
		Book book = book(folder);
		AppUtils.output(new File(folder, "book.xml"), book);

		Book read = AppUtils.readFromXML(new File(folder, "book.xml"), Book.class);
		assertEquals(2, read.size());
		assertEquals(book.get(0).getUuid(), read.get(0).getUuid());
		// The second pager never had its page or template set, yet it reads back as page 2 with
		// template -1.
		assertEquals(2, read.get(1).getPage());
		assertArrayEquals(book.get(0).getMatrix(), read.get(0).getMatrix(), 0f);
		assertEquals(-1, read.get(1).getTemplate());
	}

	@Test
	public void cartIsWrittenToTheCacheAndItsItemsFindTheirBooks() {
		File folder = IOUtils.getFolder("/book", "b2");
		Book book = book(folder);
		AppUtils.output(new File(folder, "book.xml"), book);
		// Adding the same book twice gives one cart item with a count of 2, not two items.
		App.getInstance().getCart().addBook(book);
		App.getInstance().getCart().addBook(book);

		// The cart is read back from the cache file the additions wrote, not from the in-memory
		// cart.
		Cart cart = AppUtils.readFromXML("cart.xml", Cart.class);
		CartItem item = cart.getItems().get(0);
		assertEquals(2, item.getCount());
		assertEquals(2, item.coverToBook().size());
		// The item now points at a folder holding no book.xml, so it can no longer make a book.
		item.setBookPath(IOUtils.getFolder("/book", "gone").getAbsolutePath());
		assertNull(item.coverToBook());
	}

	@Test
	public void cartSumsUseTheBasePriceThePagePriceAndTheDiscount() {
		Subject subject = new Subject();
		subject.setJson("{\"keyId\":\"009\",\"baseFee\":2000,\"baseCount\":16,\"fee\":100,\"correctCount\":0}");
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		subjects.add(subject);
		// 20 pages against a base of 16 pages: 2000 + (20 − 16) × 100 = 2400. 10 pages stays at
		// the base fee of 2000, and an unknown keyId gives 0.
		assertEquals(2400, AppUtils.calculateSubject(subjects, "009", 20));
		assertEquals(2000, AppUtils.calculateSubject(subjects, "009", 10));
		assertEquals(0, AppUtils.calculateSubject(subjects, "001", 20));

		SubjectDiscount discount = new SubjectDiscount();
		discount.setJson("{\"discountId\":\"d\",\"discount\":90,\"subjectKeyIds\":[\"009\"]}");
		ArrayList<SubjectDiscount> discounts = new ArrayList<SubjectDiscount>();
		discounts.add(discount);
		assertEquals(90, AppUtils.calculateSubjectDiscount(discounts, "009"));
		// A subject that the discount does not list gets 100, while the listed subject gets the
		// discount's 90.
		assertEquals(100, AppUtils.calculateSubjectDiscount(discounts, "001"));
	}
}
