/*
 * Drives the template picker under Robolectric. One test reaches it from a product page, taps two
 * grid cells and checks the book that gets saved. The other opens it in append mode with a page
 * budget and checks how far selection may go. The grid and tap helpers take the first GridView in
 * the window and read each cell's selection mark from its second child, so both tests depend on
 * that cell layout. SelectedTemplates is static state that the picker fills and the book build
 * empties.
 */
package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.util.AppUtils;

/** Job: choose the templates of cards, posters and prints; the book is built from them. */
@RunWith(RobolectricTestRunner.class)
public class ChooseTemplateTest {

	/**
	 * Takes the first GridView found under the decor view, so the picker window must hold at least
	 * one.
	 */
	private static GridView grid(Activity picker) {
		return TestSupport.views(picker.getWindow().getDecorView(), GridView.class).get(0);
	}

	/** Taps a template cell and tells whether its "selected" mark shows. */
	private static boolean tap(GridView grid, int position) {
		// getChildAt indexes the visible children, so a position only matches an adapter position
		// while the grid sits at its top.
		ViewGroup cell = (ViewGroup) grid.getChildAt(position);
		grid.performItemClick(cell, position, 0);
		// Reads the mark after the click, so it shows the toggle's result: true after a first tap,
		// false after a second or a refused one.
		return cell.getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Test
	public void posterTemplatesChosenFromTheProductPageBuildTheBook() {
		TemplateCategoryTest.freshStart();
		ProductIntroduceActivity_ page = TemplateCategoryTest.tap(TemplateCategoryTest.mainWithProducts(), R.drawable.tz_haibao);
		page.findViewById(R.id.start_build).performClick();
		SelectTemplateActivity_ picker = TestSupport.next(page);
		// Lets the grid lay out before its children are read.
		TestSupport.idle(300);
		GridView grid = grid(picker);
		assertTrue(tap(grid, 0));
		assertTrue(tap(grid, 1));
		// The title counts the chosen templates, here 2 after two taps.
		assertEquals("选择海报模板 2", ((TextView) picker.findViewById(R.id.title_name)).getText().toString());

		picker.findViewById(R.id.next).performClick();
		// Gives the book build time before book.xml is read.
		TestSupport.idle(1000);
		assertEquals(PicPreviewActivity_.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		Book book = AppUtils.readFromXML("book.xml", Book.class);
		assertEquals(30, book.getType());
		assertEquals(2, book.size());
		// Cells 0 and 1 become templates 1 and 2 on the pages, in tap order.
		assertEquals(1, book.get(0).getTemplate());
		assertEquals(2, book.get(1).getTemplate());
		// Building the book empties the shared selection.
		assertEquals(0, SelectedTemplates.size());
	}

	@Test
	public void selectionStopsAtTheTypesLimitLessThePagesAlreadyInTheBook() {
		TemplateCategoryTest.freshStart();
		TemplateCategoryTest.mainWithProducts();
		// as the book preview's "add templates" opens it, over the main screen
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTemplateActivity_.class);
		// With selectedNums one short of App.getMaxSize(3), only one more template fits, so the
		// first tap is kept and the second is refused.
		intent.putExtra("type", 3).putExtra("append", true).putExtra("selectedNums", App.getMaxSize(3) - 1);
		SelectTemplateActivity_ picker = Robolectric.buildActivity(SelectTemplateActivity_.class, intent).setup().get();
		TestSupport.idle(300);
		GridView grid = grid(picker);
		assertTrue(tap(grid, 0));
		assertTrue(!tap(grid, 1));
		assertEquals(1, SelectedTemplates.size());
		// a second tap takes a template back out
		assertTrue(!tap(grid, 0));
		assertTrue(tap(grid, 1));

		picker.findViewById(R.id.next).performClick();
		// In append mode next finishes with RESULT_OK and leaves the selection in
		// SelectedTemplates for the caller; its one entry is the second cell's template, id 2.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(2, SelectedTemplates.getList().get(0).id);
	}
}
