/*
 * Shows the template categories of the inherited type as a grid of thumbnail cards, each with a
 * download control. The inherited onComplate hands over the fetched Categories, and
 * refreshCategory keeps that list. It then reads the locally stored categories through
 * AppUtils.readCategories(type) and redraws. onTemplateComplate re-reads only the local set, so
 * the download controls change without a new remote list. Tapping a card that has introduce images
 * starts an intent carrying them, and onDestroy empties both lists.
 */
package cn.valtafen.build.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.valtafen.R;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.download.services.Urls;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;

import com.googlecode.androidannotations.annotations.EActivity;

import java.util.ArrayList;

@EActivity(R.layout.build_download_template_grid)
public class DownloadTemplateGridActivity extends DownloadTemplateActivity_ {

	@Override
	protected void initChild() {
		// The adapter must exist before the click listener runs, because onItemClick reads
		// categories from it.
		listAdapter = new GridListAdapter();
		// adapterView is inherited, and this cast requires the activity's layout to supply a
		// GridView.
		GridView grid = (GridView) adapterView;
		grid.setColumnWidth(width);
		grid.setAdapter(listAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category category = (Category) listAdapter.getItem(position);
				// Only a category with a non-null introduce list reacts to a tap; otherwise the
				// click does nothing.
				if (category != null && category.getIntroduces() != null) {
					// This is an implicit intent addressed by an action string;
					// IntroduceTemplateActivity reads a string list from the same "introduces"
					// extra key.
					Intent intent = new Intent(".build.ui.IntroduceTemplateActivity");
					// Wrapping the value in a new ArrayList gives the ArrayList type this extra
					// method requires, whatever collection getIntroduces returns.
					intent.putCharSequenceArrayListExtra("introduces", new ArrayList<>(category.getIntroduces()));
					startActivity(intent);
				}
			}
		});
	}

	private GridListAdapter listAdapter;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is only created in initChild, so this guard covers the case where that never
		// ran.
		if (listAdapter != null) {
			listAdapter.release();
		}
	}

	@Override
	protected void onComplate(Categories entity) {
		// The inherited handling of the fetched entity runs first, then the grid is rebuilt from
		// the same entity.
		super.onComplate(entity);
		if (listAdapter != null) {
			listAdapter.refreshCategory(entity);
		}
	}

	@Override
	protected void onTemplateComplate() {
		if (listAdapter != null) {
			listAdapter.refreshLocal();
		}
	}

	class GridListAdapter extends BaseAdapter {
		/**
		 * list holds the remote categories, one card per entry; localCategories is the stored set
		 * passed to hasDownload to mark downloaded cards.
		 */
		private ArrayList<Category> list = null;
		private ArrayList<Category> localCategories = null;

		public void refreshCategory(Categories categories) {
			// A null result is ignored and the previous list stays shown. Otherwise the returned
			// list object is kept without copying, so release() clears that same object.
			if (categories != null) {
				list = categories.getCategories();
				refreshLocal();
			}
		}

		public void refreshLocal() {
			Categories local = AppUtils.readCategories(type);
			// If nothing is stored locally, the previous localCategories is kept, but the grid is
			// still redrawn.
			if (local != null) {
				localCategories = local.getCategories();
			}
			notifyDataSetChanged();
		}

		/**
		 * Only empties the two lists; it neither drops the references nor notifies the grid.
		 */
		public void release() {
			if (list != null) {
				list.clear();
			}

			if (localCategories != null) {
				localCategories.clear();
			}
		}

		@Override
		public int getCount() {
			// This returns zero until the first refreshCategory, so the grid is empty while
			// loading.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView pic;
			ProgressBar bar;
			ImageView download;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new cell is built in code as a vertical stack of three parts. The first is a row
			// holding the width×height image with a 6px left margin and a 6px-wide edge strip. The
			// second is a (width+6)×6 bottom strip. The third is a bar of DensityUtil.px(40)
			// height holding the download icon and a hidden horizontal progress bar.
			if (convertView == null) {
				holder = new ViewHolder();
				Context context = getApplicationContext();
				LinearLayout root = new LinearLayout(context);
				root.setOrientation(LinearLayout.VERTICAL);
				LinearLayout middle = new LinearLayout(context);
				ImageView pic = new ImageView(context);
				pic.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
				layoutParams.setMargins(6, 0, 0, 0);
				middle.addView(pic, layoutParams);
				View right = new View(context);
				right.setBackgroundResource(R.drawable.build_card_left);
				middle.addView(right, new LinearLayout.LayoutParams(6, height));
				View bottom = new View(context);
				bottom.setBackgroundResource(R.drawable.build_card_bottom);
				root.addView(middle);
				LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(width, height);
				bottomParams.setMargins(6, 0, 0, 0);
				root.addView(bottom, new LinearLayout.LayoutParams(width + 6, 6));
				RelativeLayout relativeLayout = new RelativeLayout(context);
				ImageView download = new ImageView(context);
				download.setAdjustViewBounds(true);
				// -1 is MATCH_PARENT for the height, and in addRule -1 is RelativeLayout.TRUE, so
				// the icon is centred.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, -1);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				relativeLayout.addView(download, params);
				ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				// The progress bar fills the width and is 10px tall, centred over the icon.
				RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(-1, 10);
				barParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				progressBar.setVisibility(View.GONE);
				relativeLayout.addView(progressBar, barParams);
				root.addView(relativeLayout, new LinearLayout.LayoutParams(-1, DensityUtil.px(40)));
				convertView = root;
				holder.pic = pic;
				holder.download = download;
				holder.bar = progressBar;
				// The holder is stored on the root so recycled cells skip the build step.
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			Category category = (Category) getItem(position);
			if (category != null) {
				// A recycled cell still carries the previous position's bitmap, tags and
				// visibility, so all of them are reset before binding.
				holder.pic.setImageBitmap(null);
				holder.pic.setTag(null);
				holder.bar.setTag(null);
				holder.bar.setVisibility(View.GONE);
				holder.download.setVisibility(View.VISIBLE);
				String thumbnail = category.getFirstThumbnail();
				if (thumbnail != null) {
					holder.pic.setTag(thumbnail);
					// loadDrawable's immediate return is set directly, and it may be null while
					// the image is still loading.
					holder.pic.setImageBitmap(imageLoader.loadDrawable(thumbnail));
				}
				int categoryId = category.getCategoryId();
				// Three states: downloaded (tag -1), queued in Urls (in progress), or
				// downloadable. In the last case the tag holds the category id for downloadClick,
				// and in the last two the bar tag is the archive name, e.g. id 12 → "12.zip".
				if (hasDownload(category, localCategories)) {
					holder.download.setImageResource(R.drawable.btn_download_ed);
					holder.download.setTag(-1);
					holder.download.setOnClickListener(null);
				} else if (Urls.contains(AppUtils.formatTempateUrl(type, categoryId))) {
					holder.download.setImageResource(R.drawable.tz_btn_download_ing);
					holder.bar.setTag(String.format("%d.zip", categoryId));
					holder.download.setOnClickListener(null);
				} else {
					holder.download.setImageResource(R.drawable.btn_download);
					holder.download.setTag(category.getCategoryId());
					holder.download.setOnClickListener(downloadClick);
					holder.bar.setTag(String.format("%d.zip", categoryId));
				}
			}
			return convertView;
		}
	}

}
