/*
 * Shows the downloadable template categories for several template types as an expandable list,
 * with one group per type and a single grid of category thumbnails and download buttons in each
 * group. On view setup the activity registers a receiver for download-status broadcasts, sends
 * START to DownloadService and runs LoadRemoteData, which fetches and parses each type's category
 * JSON in the background and then builds the adapter on the UI thread. A download tap adds the
 * template URL to the shared Urls set and sends ADD to the service. Status broadcasts then find
 * the matching progress bar by its "<categoryId>.zip" tag and update that bar and its button.
 * Thumbnails load asynchronously and are matched back to their ImageView by a URL tag.
 */
package cn.valtafen.build.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.widget.ExpandableChildGridView;
import cn.valtafen.download.services.DownloadService;
import cn.valtafen.download.services.Urls;
import cn.valtafen.image.AsyncImageFromHttpLoader;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@EActivity(R.layout.tz_download_mutil_template_list)
public class DownloadMutilTemplateActivity extends cn.valtafen.ui.BaseActivity_ {

	@ViewById(R.id.adapter_view)
	ExpandableListView adapterView;

	/**
	 * Selects which set of template types Templates.getAll returns in refreshData.
	 */
	@Extra("type")
	int type;

	/**
	 * Replaced by a new list on each background load and read by the adapter on the UI thread. It
	 * only holds types whose category list was non-empty.
	 */
	public List<Categories> categoriesList;

	private ExpandableListAdapter adapter;

	protected AsyncImageFromHttpLoader imageLoader = null;

	@AfterViews
	void _afterViews() {
		setTitleName("下载模板");
		// Returning true consumes group clicks, so groups can't be collapsed; refreshAdapter
		// expands every group once.
		adapterView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		imageLoader = new AsyncImageFromHttpLoader(new AsyncImageFromHttpLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageDrawable, int what, String imageUrl) {
				// getView tags each thumbnail with its URL. If the cell was rebound to another
				// item, its tag has changed, no view matches, and the late bitmap is dropped.
				ImageView imageView = (ImageView) adapterView.findViewWithTag(imageUrl);
				if (imageView != null) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		});

		// Registered before the service starts and before data loads, so no status broadcast is
		// missed while the list builds; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadTemplateActivity.DOWNLOAD_STATUS);
		downloadBroadcastReceiver = new DownloadBroadcastReceiver();
		registerReceiver(downloadBroadcastReceiver, filter);

		Intent intent = new Intent(DownloadMutilTemplateActivity.this, DownloadService.class);
		intent.putExtra("type", DownloadService.START);
		startService(intent);

		new LoadRemoteData().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.clear();
		}
		if (downloadBroadcastReceiver != null) {
			unregisterReceiver(downloadBroadcastReceiver);
		}
		downloadBroadcastReceiver = null;
	}

	/**
	 * Each group has exactly one child, and that child is a whole grid of the type's categories.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater layoutInflater;

		public ExpandableListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// getChildView reads from categoriesList directly, so nothing goes through this
			// method.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View itemView = layoutInflater.inflate(R.layout.item_template_grid, null);

			Categories categories = categoriesList.get(groupPosition);
			int type = categories.getType();
			ExpandableChildGridView gridView = (ExpandableChildGridView) itemView.findViewById(R.id.gridview);

			// Album types and TYPE_CALENDAR_2014_SMALL get 3 columns and the rest get 2. For
			// example, with a screen width of 1080 and DensityUtil.px(40) returning 120, this
			// gives 960 / 3 = 320 or 960 / 2 = 480 per cell.
			int width, columnCount = Templates.isAlbum(type) || type == Templates.TYPE_CALENDAR_2014_SMALL ? 3 : 2;
			width = (App.getInstance().screenWidth - DensityUtil.px(40)) / columnCount;
			gridView.setColumnWidth(width);
			GridListAdapter thumbnailAdapter = new GridListAdapter(categories, width);
			gridView.setAdapter(thumbnailAdapter);
			gridView.setOnItemClickListener(thumbnailAdapter);
			return itemView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return categoriesList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return categoriesList != null ? categoriesList.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View itemView;
			// The type name header only appears when there are two or more groups. A single group
			// gets an empty View, so no title row is shown.
			if (getGroupCount() > 1) {
				TextView textView = (TextView) (itemView = layoutInflater.inflate(R.layout.tz_item_template_group,
						null));
				textView.setText(categoriesList.get(groupPosition).getName());
			} else {
				itemView = new View(parent.getContext());
			}
			return itemView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Binds one type's categories into grid cells, starts downloads from each cell's button
		 * and opens the intro screen on cell taps.
		 */
		private class GridListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

			/**
			 * Categories from the remote JSON; these are what the grid shows.
			 */
			private ArrayList<Category> list = null;

			/**
			 * Categories stored locally for the same type; hasDownload compares against these.
			 */
			private ArrayList<Category> localCategories = null;

			// the button tag holds "type:categoryId"
			private View.OnClickListener downloadClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null tag means a download was already requested from this button. Clearing
					// the tag makes a second tap do nothing.
					String tag = (String) v.getTag();
					if (tag != null) {
						v.setTag(null);
						((ImageView) v).setImageResource(R.drawable.tz_btn_download_ing);
						// For example, the tag "5:12" gives type 5 and id 12.
						String[] typeAndId = tag.split(":");
						int categoryType = Integer.parseInt(typeAndId[0]);
						int categoryId = Integer.parseInt(typeAndId[1]);
						String url = AppUtils.formatTempateUrl(categoryType, categoryId);
						// The URL is added to Urls before the service is told, so a rebind during
						// the download shows the in-progress state.
						Urls.add(url);
						Intent intent = new Intent(DownloadMutilTemplateActivity.this, DownloadService.class);
						intent.putExtra("type", DownloadService.ADD);
						intent.putExtra("download_url", url);
						startService(intent);
					}
				}
			};

			/**
			 * width comes from the column width in getChildView; height is worked out from the
			 * first category's draw ratio.
			 */
			private int width;
			private int height;

			class ViewHolder {
				ImageView pic;
				ImageView btn;
				TextView name;
				ProgressBar bar;
			}

			GridListAdapter(Categories categories, int width) {
				this.width = width;

				Categories local = AppUtils.readCategories(categories.getType());
				if (local != null) {
					localCategories = local.getCategories();
				}

				list = new ArrayList<Category>();
				if (categories != null) {
					list.addAll(categories.getCategories());
				}

				if (!list.isEmpty()) {
					// Every cell uses the first category's ratio. For example, width 320 with
					// drawRatio 0.8 gives 400. On an empty list, height stays 0.
					height = (int) (width / list.get(0).drawRatio());
				}
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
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

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				// Each cell is a vertical LinearLayout holding a RelativeLayout (thumbnail plus a
				// bottom progress bar), a name TextView and a button ImageView at child index 2.
				// DownloadBroadcastReceiver walks this exact structure from the progress bar.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					Context context = getApplicationContext();
					LinearLayout itemLayout = new LinearLayout(context);
					itemLayout.setOrientation(LinearLayout.VERTICAL);

					RelativeLayout imageRl = new RelativeLayout(context);
					imageRl.setBackgroundColor(0xffe2e2e2);

					ImageView imageView = new ImageView(context);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					imageRl.addView(imageView, params);

					ProgressBar progressBar = new ProgressBar(context, null,
							android.R.attr.progressBarStyleHorizontal);
					// inner progress
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 10);
					// A thin bar sits on the bottom edge of the thumbnail, inset by 10 px on the
					// sides and bottom.
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					params.setMargins(10, 0, 10, 10);
					imageRl.addView(progressBar, params);

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
					itemLayout.addView(imageRl, layoutParams);

					TextView textView = new TextView(context);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
					textView.setTextColor(0xff8f8f8f);
					textView.setSingleLine();
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					itemLayout.addView(textView, layoutParams);

					// This is child index 2 of itemLayout, the index the receiver uses to find the
					// button.
					ImageView imageView1 = new ImageView(context);
					imageView1.setAdjustViewBounds(true);
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							DensityUtil.px(32));
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					itemLayout.addView(imageView1, layoutParams);

					convertView = itemLayout;
					viewHolder.name = textView;
					viewHolder.pic = imageView;
					viewHolder.btn = imageView1;
					viewHolder.bar = progressBar;

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				Category item = (Category) getItem(position);
				if (item != null) {
					viewHolder.name.setText(item.getName());

					// 重置数据
					viewHolder.pic.setImageBitmap(null);
					// Cells are recycled, so stale tags are cleared to stop late image callbacks
					// or status broadcasts from reaching a cell that now shows another item.
					viewHolder.pic.setTag(null);
					viewHolder.bar.setTag(null);
					viewHolder.bar.setVisibility(View.GONE);

					String url = item.getFirstThumbnail();
					if (url != null) {
						viewHolder.pic.setTag(url);
						// The bitmap loadDrawable returns is shown at once; the imageLoaded
						// callback sets the bitmap later through the URL tag.
						viewHolder.pic.setImageBitmap(imageLoader.loadDrawable(url));
					}

					int categoryId = item.getCategoryId();
					// There are three states: already downloaded, in progress (its URL is in
					// Urls), or downloadable.
					boolean exist = hasDownload(item, localCategories);
					if (exist) {
						viewHolder.btn.setImageResource(R.drawable.tz_btn_download_ed);
					} else {
						String urlTmplate = AppUtils.formatTempateUrl(item.getType(), categoryId);
						if (Urls.contains(urlTmplate)) {
							viewHolder.btn.setImageResource(R.drawable.tz_btn_download_ing);
							// For example, id 12 gives the tag "12.zip". The receiver looks for
							// the last path segment of the download URL, so it finds this bar when
							// that segment matches.
							viewHolder.bar.setTag(String.format("%d.zip", categoryId));
						} else {
							viewHolder.btn.setImageResource(R.drawable.tz_btn_download);
							// The tag carries "type:categoryId" for downloadClick to parse.
							viewHolder.btn.setTag(item.getType() + ":" + categoryId);
							viewHolder.btn.setOnClickListener(downloadClick);
							viewHolder.bar.setTag(String.format("%d.zip", categoryId));
						}
					}
				}
				return convertView;
			}

			/**
			 * A category counts as downloaded only when a local entry has the same id and the same
			 * version, and templates load from its folder build/<type>/<id>. A version change
			 * therefore shows the download button again.
			 */
			protected boolean hasDownload(Category category, ArrayList<Category> localCategories) {
				if (localCategories == null) {
					return false;
				}
				for (Category localCate : localCategories) {
					int categoryId = localCate.getCategoryId();
					if (categoryId == category.getCategoryId() && localCate.getVer() == category.getVer()) {
						File folderFile = IOUtils.getFolder("build", category.getType() + "/" + categoryId);
						String parent = folderFile.getAbsolutePath();
						ArrayList<Template> templates = AppUtils.loadFromDesc4sd(parent, 1.0f);
						if (templates != null && !templates.isEmpty()) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category item = (Category) getItem(position);
				if (item != null && item.getIntroduces() != null) {
					Intent intent = new Intent(DownloadMutilTemplateActivity.this, IntroduceTemplateActivity_.class);
					ArrayList<CharSequence> introduces = new ArrayList<CharSequence>(item.getIntroduces());
					intent.putCharSequenceArrayListExtra("introduces", introduces);
					startActivity(intent);
				}
			}
		}

	}

	/**
	 * Runs refreshData off the UI thread behind the dialog_wait message, then refreshAdapter on
	 * the UI thread.
	 */
	private class LoadRemoteData extends BaseActivity.BackgroundTask<Integer, Void, Integer> {

		LoadRemoteData() {
			super(R.string.dialog_wait);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			refreshData();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			refreshAdapter();

		}

		/**
		 * For each type from Templates.getAll, the type's category JSON is copied into a cache
		 * file under /download and then parsed. The type is stamped onto the container and onto
		 * every category, because getView and hasDownload read it from there. A failing type is
		 * logged and skipped, so the other types still load.
		 */
		void refreshData() {
			categoriesList = new ArrayList<Categories>();
			int[] typeArray = Templates.getAll(type);
			for (int i = 0; i < typeArray.length; i++) {
				// This local shadows the activity's type field inside the loop.
				int type = typeArray[i];
				try {
					File cache = IOUtils.createFile("/download", String.format("cateogry_%d.json", type));// 服务端的模板json文件
					String urlStr = String.format("%s/public/template/android/%d/category",
							"http://www.templates.example", type);
					URL remote = new URL(urlStr);
					IOUtils.copyURLToFile(remote, cache);

					Categories categories = AppUtils.readCategories(cache.getAbsolutePath());
					if (categories != null) {
						ArrayList<Category> list = categories.getCategories();
						if (list != null && !list.isEmpty()) {
							for (Category category : list) {
								category.setType(type);
							}
							categories.setType(type);
							categoriesList.add(categories);
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * When no type loaded, a toast is shown and the activity finishes. Otherwise the adapter
		 * is built and every group is expanded.
		 */
		void refreshAdapter() {
			int categoriesCount = categoriesList.size();
			if (categoriesCount > 0) {
				adapter = new ExpandableListAdapter(DownloadMutilTemplateActivity.this);
				adapterView.setAdapter(adapter);
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					adapterView.expandGroup(i);
				}
			} else {
				Toast.makeText(DownloadMutilTemplateActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
				DownloadMutilTemplateActivity.this.finish();
			}
		}
	}

	private class DownloadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// The tag is the last path segment of download_url; for example, ".../12.zip"
				// gives "12.zip". An empty URL leaves tag null, and a URL with no '/' after index
				// 0 is ignored.
				String tag = null, downloadUrl = intent.getStringExtra("download_url");
				int type = intent.getIntExtra("type", 0);
				if (!TextUtils.isEmpty(downloadUrl)) {
					int position = downloadUrl.lastIndexOf("/");
					if (position <= 0) {
						return;
					}
					tag = downloadUrl.substring(position + 1);
				}
				ProgressBar progressBar = (ProgressBar) adapterView.findViewWithTag(tag);
				if (progressBar != null) {
					RelativeLayout relativeLayout = (RelativeLayout) progressBar.getParent();
					// The button is child 2 of the cell LinearLayout, as built in getView.
					ImageView imageView = (ImageView) ((LinearLayout) relativeLayout.getParent()).getChildAt(2);
					if (type == DownloadService.ADD) {
						imageView.setImageResource(R.drawable.tz_btn_download_ing);
						progressBar.setVisibility(View.VISIBLE);
					} else if (type == DownloadService.PROCESS) {
						if (progressBar.getVisibility() == View.GONE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						int count = intent.getIntExtra("process_progress", 0);
						progressBar.setProgress(count);
					} else if (type == DownloadService.COMPLETE) {
						// The URL is removed from Urls so rebinds stop showing the in-progress
						// state. notifyDataSetChanged rebuilds each grid adapter, which rereads
						// the local categories so hasDownload sees the new download.
						Urls.remove(downloadUrl);
						progressBar.setVisibility(View.GONE);
						imageView.setImageResource(R.drawable.tz_btn_download_ed);
						imageView.setTag(null);
						imageView.setOnClickListener(null);

						adapter.notifyDataSetChanged();
					}
				}

			}
		}
	}

	private DownloadBroadcastReceiver downloadBroadcastReceiver;

}
