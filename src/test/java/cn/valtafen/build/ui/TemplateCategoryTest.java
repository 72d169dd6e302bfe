package cn.valtafen.build.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.valtafen.R;
import cn.valtafen.TestSupport;
import cn.valtafen.build.entity.SelectedTemplates;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.download.services.Urls;
import cn.valtafen.ui.MainTabActivity_;

/** Job: from the main screen's product overlay, choose a template category of an album. */
@RunWith(RobolectricTestRunner.class)
public class TemplateCategoryTest {

	/** An empty SD card, and the in-memory template state of a new process. */
	static void freshStart() {
		TestSupport.startServer();
		TestSupport.emptySdCard();
		Templates.clear();
		SelectedTemplates.clear();
		Urls.clear();
	}

	/** The main screen with its product overlay open. */
	static MainTabActivity_ mainWithProducts() {
		MainTabActivity_ main = Robolectric.buildActivity(MainTabActivity_.class).setup().get();
		main.findViewById(R.id.open_product).performClick();
		// the tiles take clicks once the overlay's slide-in has ended
		TestSupport.idle(1000);
		return main;
	}

	/** Taps a product tile (its view id is its drawable) and opens the screen it starts. */
	static <T extends Activity> T tap(MainTabActivity_ main, int tile) {
		main.findViewById(tile).performClick();
		T next = TestSupport.next(main);
		TestSupport.idle(300);
		return next;
	}

	static String texts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		for (TextView text : TestSupport.views(activity.getWindow().getDecorView(), TextView.class)) {
			texts.append(text.getText()).append('|');
		}
		return texts.toString();
	}

	@Test
	public void albumCategoryOpensItsProductPage() {
		freshStart();
		SelectCategoryActivity_ categories = tap(mainWithProducts(), R.drawable.tz_jingzhuangpingzhuangxiaofangshu);

		// one group per album type with bundled templates: 20 and 12
		List<GridView> grids = TestSupport.views(categories.getWindow().getDecorView(), GridView.class);
		assertEquals(2, grids.size());
		assertTrue(texts(categories), texts(categories).contains("竖版平装相册"));
		GridView vertical = grids.get(1);
		vertical.performItemClick(vertical.getChildAt(0), 0, 0);

		Intent intent = shadowOf(categories).getNextStartedActivityForResult().intent;
		assertEquals(ProductIntroduceActivity_.class.getName(), intent.getComponent().getClassName());
		assertEquals(12, intent.getIntExtra("type", 0));
		assertEquals(1, intent.getIntExtra("category", 0));
		// the product page's OK (a book was built) closes the category list too
		shadowOf(categories).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(categories.isFinishing());
	}
}
