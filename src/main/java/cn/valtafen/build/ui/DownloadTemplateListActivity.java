/*
 * Shows the same template categories as an expandable list. Each category is a group row with its
 * name and a download control, and its single child row holds a grid of that category's
 * thumbnails. Group taps are consumed, and onComplate rebuilds the groups and then expands every
 * one, so all groups stay open. onTemplateComplate re-reads only the locally stored categories,
 * and onDestroy releases the adapter.
 */
package cn.valtafen.build.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.widget.ExpandableChildGridView;
import cn.valtafen.download.services.Urls;
import cn.valtafen.util.AppUtils;

import com.googlecode.androidannotations.annotations.EActivity;

import java.util.ArrayList;

@EActivity(R.layout.build_download_template_list)
public class DownloadTemplateListActivity extends DownloadTemplateActivity_ {

	@Override
	protected void initChild() {
		// The adapter keeps its own type field, which shadows the inherited one inside the
		// adapter; it gets the value passed here.
		listAdapter = new ExpandableListAdapter(getApplicationContext(), type);
		ExpandableListView list = (ExpandableListView) adapterView;
		list.setAdapter(listAdapter);
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the tap, so a group cannot be collapsed or expanded by
				// the user.
				return true;
			}
		});
	}

	@Override
	protected void onComplate(Categories entity) {
		super.onComplate(entity);
		if (listAdapter != null) {
			listAdapter.updateTreeNode(entity);
			ExpandableListView list = (ExpandableListView) adapterView;
			// Since taps cannot expand groups, every group is expanded here after the update; with
			// 3 categories, groups 0 to 2 are opened.
			for (int i = 0; i < listAdapter.getGroupCount(); i++) {
				list.expandGroup(i);
			}
		}
	}

	class ExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public boolean hasStableIds() {
			// Group ids are group positions and child ids are child positions, matching the ids
			// given below.
			return true;
		}

		class ViewHolder {
			TextView name;
			ImageView download;
			ProgressBar bar;
		}

		private ArrayList<Category> categoriesList = null;
		private ArrayList<Category> localCategories = null;

		public void updateTreeNode(Categories entity) {
			// A fresh list is built on every update; a null entity leaves it empty, which gives
			// zero groups.
			categoriesList = new ArrayList<Category>();
			if (entity != null) {
				categoriesList.addAll(entity.getCategories());
			}
			refreshLocal();
		}

		public void refreshLocal() {
			Categories local = AppUtils.readCategories(type);
			if (local != null) {
				// Unlike the grid version, the stored list is copied, so release() does not clear
				// the list held by the Categories object.
				localCategories = new ArrayList<>(local.getCategories());
			}
			notifyDataSetChanged();
		}

		public void release() {
			if (categoriesList != null) {
				categoriesList.clear();
			}

			if (localCategories != null) {
				localCategories.clear();
			}
			notifyDataSetChanged();
			// With the inflater dropped, no new row can be inflated afterwards, so release must be
			// the last call on the adapter.
			layoutInflater = null;
		}

		private LayoutInflater layoutInflater;
		private int type;
		private Context context;

		public ExpandableListAdapter(Context context, int type) {
			this.type = type;
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// There is no child object; getChildView reads its data from the group instead.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_template_grid, null);
			}
			Category treeNode = (Category) getGroup(groupPosition);
			if (treeNode != null) {
				ExpandableChildGridView gridView = (ExpandableChildGridView) convertView.findViewById(R.id.gridview);
				gridView.setColumnWidth(width);
				// Each bind creates a new ThumbnailAdapter over the category's thumbnail list, so
				// a recycled child row never shows the previous group's images.
				ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter();
				thumbnailAdapter.setThumbnails(treeNode.getThumbnails());
				gridView.setAdapter(thumbnailAdapter);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group has exactly one child, the row holding the thumbnail grid.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// There is no bounds or null check here; callers stay within getGroupCount, which
			// returns zero before the first update.
			return categoriesList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return categoriesList == null ? 0 : categoriesList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_download_template_group, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.download = (ImageView) convertView.findViewById(R.id.download);
				holder.bar = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Category category = (Category) getGroup(groupPosition);
			if (category != null) {
				// Recycled group rows keep the previous category's state, so the bar and button
				// are reset first.
				holder.bar.setTag(null);
				holder.bar.setVisibility(View.GONE);
				holder.download.setVisibility(View.VISIBLE);
				holder.name.setText(category.getName());
				int categoryId = category.getCategoryId();
				if (hasDownload(category, localCategories)) {
					holder.download.setImageResource(R.drawable.btn_download_ed);
					holder.download.setTag(-1);
					holder.download.setOnClickListener(null);
				} else if (Urls.contains(AppUtils.formatTempateUrl(type, categoryId))) {
					// While the download is queued, the bar replaces the button and is tagged with
					// the archive name, for example id 7 gives "7.zip"; the hidden button keeps
					// the id tag.
					holder.bar.setVisibility(View.VISIBLE);
					holder.bar.setTag(String.format("%d.zip", categoryId));
					holder.download.setVisibility(View.GONE);
					holder.download.setTag(categoryId);
				} else {
					holder.download.setImageResource(R.drawable.btn_download);
					holder.download.setTag(categoryId);
					holder.download.setOnClickListener(downloadClick);
					// A downloadable row also tags its hidden bar with the archive name, ready for
					// progress to show.
					holder.bar.setTag(String.format("%d.zip", categoryId));
				}
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class ThumbnailAdapter extends BaseAdapter {
			private ArrayList<String> thumbnails = null;

			class ViewHolder {
				ImageView pic;
			}

			public void setThumbnails(ArrayList<String> thumbnails) {
				this.thumbnails = thumbnails;
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return thumbnails == null ? 0 : thumbnails.size();
			}

			@Override
			public Object getItem(int position) {
				// A null list yields null, and getView then leaves the cell blank.
				return thumbnails == null ? null : thumbnails.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					LinearLayout root = new LinearLayout(context);
					root.setOrientation(LinearLayout.VERTICAL);
					LinearLayout middle = new LinearLayout(context);
					ImageView pic = new ImageView(context);
					pic.setScaleType(ImageView.ScaleType.FIT_XY);
					// Unlike the grid activity's card, the image has no left margin here; the edge
					// strips are the same 6px.
					middle.addView(pic, new LinearLayout.LayoutParams(width, height));
					View right = new View(context);
					right.setBackgroundResource(R.drawable.build_card_left);
					middle.addView(right, new LinearLayout.LayoutParams(6, height));
					View bottom = new View(context);
					bottom.setBackgroundResource(R.drawable.build_card_bottom);
					root.addView(middle);
					root.addView(bottom, new LinearLayout.LayoutParams(width + 6, 6));
					convertView = root;
					holder.pic = pic;
					convertView.setTag(holder);
				}
				else
					holder = (ViewHolder) convertView.getTag();
				String url = (String) getItem(position);
				// The old bitmap is cleared first so a recycled cell shows nothing until its own
				// image loads.
				holder.pic.setImageBitmap(null);
				if (url != null) {
					holder.pic.setTag(url);
					holder.pic.setImageBitmap(imageLoader.loadDrawable(url));
				}
				return convertView;
			}
		}

	}

	private ExpandableListAdapter listAdapter;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listAdapter != null) {
			listAdapter.release();
		}
	}

	@Override
	protected void onTemplateComplate() {
		if (listAdapter != null) {
			listAdapter.refreshLocal();
		}
	}

}
