/*
 * Shows the template categories for the current type in an expandable list and opens the intro
 * screen of the category the user taps. Each template type becomes one group whose only child is a
 * grid of that type's categories. Thumbnails load asynchronously and come back through a callback
 * that finds its ImageView by a path tag. A receiver listens for download completion, reloads the
 * groups and removes finished URLs from Urls, which onDestroy clears. A RESULT_OK returned from
 * the intro screen finishes this activity too.
 */
package cn.valtafen.build.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Category;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.widget.ExpandableChildGridView;
import cn.valtafen.download.services.DownloadService;
import cn.valtafen.download.services.Urls;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.ui.BaseActivity_;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AndroidAnnotations generates the SelectCategoryActivity_ subclass, which injects the extras and
 * views before init runs.
 */
@EActivity(R.layout.build_select_category)
public class SelectCategoryActivity extends BaseActivity_{
	/**
	 * Base template type; Templates.getAll expands it into the group types, and it is forwarded to
	 * the multi-template download screen.
	 */
	@Extra("type")
	int type;
	@ViewById(R.id.list)
	ExpandableListView list;
	/**
	 * Created on the first refreshData call, then released and set to null in onDestroy.
	 */
	private ExpandableListAdapter adapter;
	/**
	 * Registered in init and unregistered in onDestroy.
	 */
	private DownloadBroadcastReceiver broadcastReceiver;
	
	
	@AfterViews
	void init(){
		setTitleName(String.format("选择%s模板", AppUtils.getName(type)));
		// The receiver only hears DownloadService.FILTER_COMPLATE broadcasts; it calls
		// refreshData, so it must stay registered while the list exists.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.FILTER_COMPLATE);
		broadcastReceiver = new DownloadBroadcastReceiver();
		registerReceiver(broadcastReceiver, filter);
		
        final Context context = getApplicationContext();
        
        RelativeLayout headLayout = new RelativeLayout(context);
        
        ImageView btn = new ImageView(context);
        btn.setImageResource(R.drawable.btn_download_template_grid);
        btn.setAdjustViewBounds(true);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(context,DownloadMutilTemplateActivity_.class);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
		// A width of -1 is MATCH_PARENT; the button is 40 units tall with 20 above and below, all
		// converted by DensityUtil.px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1,DensityUtil.px(40));
		// -1 is RelativeLayout.TRUE here, so the rule centers the button.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		params.setMargins(0, DensityUtil.px(20), 0, DensityUtil.px(20));
		headLayout.addView(btn, params);
	
		// Passing false makes the header row unselectable, so the button's own listener handles
		// the tap instead of the list.
		list.addHeaderView(headLayout, null, false);
		
		// Returning true consumes group clicks, so groups cannot collapse; refreshData expands
		// them all.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {						
			@Override public boolean onGroupClick(
					ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		refreshData();
	}
	
	/**
	 * Any OK result closes this screen as well, whatever the request code; onItemClick uses code
	 * 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Unregisters the receiver, frees the adapter's images and clears the static Urls set that the
	 * receiver trims one URL at a time.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null) {unregisterReceiver(broadcastReceiver);}
		broadcastReceiver = null;
		if (adapter != null) adapter.release();
		adapter = null;
		Urls.clear();
	}



	
	
	/**
	 * Runs from init and again on each completed download; the adapter is reused, so only its
	 * group data is rebuilt.
	 */
	private void refreshData(){
		if (adapter == null) {
			adapter = new ExpandableListAdapter(getApplicationContext());
			list.setAdapter(adapter);
		}
        
        adapter.refreshCategory();
        
        // Every group is expanded again after a reload, because new groups start collapsed and
        // group clicks are swallowed.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
			list.expandGroup(i);
		}
        
	}
	
	
	

	  /**
	   * Groups are TreeNodes, one per template type that has categories, and getChildrenCount
	   * makes the whole grid a single child row.
	   */
	  private class ExpandableListAdapter extends BaseExpandableListAdapter{
		
		private Context context;
		private LayoutInflater layoutInflater;
        private AsyncImageLoader imageLoader;
        private List<TreeNode> treeNodes = new ArrayList<TreeNode>();

		ExpandableListAdapter(Context context){
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			DisplayMetrics metri = context.getResources().getDisplayMetrics();
			// Images are bounded to a third of the screen; a 1080x1920 display gives 360x640.
			imageLoader = new AsyncImageLoader(metri.widthPixels/3,metri.heightPixels/3);
		}
		
		/**
		 * In the getAll call, type is still the activity field; inside the loop a local type
		 * shadows it with each group's own type.
		 */
		@SuppressLint("UseSparseArrays") public void refreshCategory() {
			if (treeNodes == null) treeNodes = new ArrayList<TreeNode>();
			treeNodes.clear();
			int[] types = Templates.getAll(type);
			for (int i = 0; i < types.length; i++) {
				int type = types[i];
				Categories categories = AppUtils.readCategories(type);
				if (categories != null){
					ArrayList<Category> categoriesList = categories.getCategories();
					// Types with no categories get no group, so group positions need not match
					// indices in types.
					if (categoriesList != null && !categoriesList.isEmpty()) {
						TreeNode node = new TreeNode();
						node.type = type;
						node.name = categories.getName();
						node.categories.addAll(categoriesList);
						treeNodes.add(node);
					}
				}
			}
			notifyDataSetChanged();
		}
		
		
		/**
		 * Empties the groups and refreshes the list before dropping the loader and inflater;
		 * getChildView and getGroupView need the inflater, so nothing may render afterwards.
		 */
		public void release(){
			treeNodes.clear();
			notifyDataSetChanged();
			if (imageLoader != null)imageLoader.clear();imageLoader = null;
			layoutInflater = null;
		}
		
		@Override public Object getChild(int groupPosition,
				int childPosition) {
			return null;
		}
		
		@Override public long getChildId(int groupPosition,
				int childPosition) {
			// Each group has exactly one child, so this id is always 0.
			return childPosition;
		}
		
		/**
		 * A new grid and adapter are built on every call, because convertView is not reused.
		 */
		@Override public View getChildView(int groupPosition,
				int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View view = layoutInflater.inflate(R.layout.item_template_grid, null);
	        TreeNode treeNode = (TreeNode) getGroup(groupPosition);
			if (treeNode != null) {
				int type = treeNode.type;
		        ExpandableChildGridView gridView = (ExpandableChildGridView) view.findViewById(R.id.gridview);
		        // Album types and the small 2014 calendar use 3 columns, the rest use 2. With a
		        // 1080-pixel screen and px(42) returning 126, 3 columns give (1080-126)/3 = 318.
		        int numColumns = Templates.isAlbum(type)||type == Templates.TYPE_CALENDAR_2014_SMALL?3:2;
		        int columnWidth = (App.getInstance().screenWidth-DensityUtil.px(42))/numColumns;
		        gridView.setColumnWidth(columnWidth);
		        TemplateAdapter templateAdapter = new TemplateAdapter(columnWidth,treeNode.type);
		        templateAdapter.setTemplates(treeNode.categories);
		        gridView.setAdapter(templateAdapter);
		        gridView.setOnItemClickListener(templateAdapter);
			}
	        return view;
		}
		
		@Override public int getChildrenCount(int groupPosition) {
			return 1;
		}
		
		@Override public Object getGroup(int groupPosition) {
			return treeNodes.get(groupPosition);
		}
		
		@Override public int getGroupCount() {
			return treeNodes.size();
		}
		
		@Override public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view;
			// Group headers show only when there are several groups; a single group gets an empty
			// View, so no title appears above the grid.
			if (getGroupCount() > 1) {
				view = layoutInflater.inflate(R.layout.tz_item_template_group, null);
				TextView name = (TextView) view;
				TreeNode treeNode = (TreeNode) getGroup(groupPosition);
				if (treeNode != null) {
					if (TextUtils.isEmpty(treeNode.name)) {
						name.setText("");
					}else {
						name.setText(treeNode.name);
					}
				}
			}else {
				view = new View(parent.getContext());
			}
			return view;
		}

		
		/**
		 * Ids are positions, which stay stable only until refreshCategory rebuilds the list.
		 */
		@Override public boolean hasStableIds() {
			return true;
		}
		
		@Override public boolean isChildSelectable(int groupPosition,
				int childPosition) {
			return true;
		}
		

		/**
		 * refreshCategory fills type, name and categories; category and sort keep their defaults.
		 */
		class TreeNode{
			//类别
			public int category;
			//模板类别
			public int type;
			//名称
			public String name;
			//排序值
			public int sort;
			//列表
			public List<Category> categories = new ArrayList<Category>();
			
		}
		
		
		/**
		 * This class is both the grid's adapter and its click listener, so positions resolve
		 * against the same category list.
		 */
		class TemplateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
			
			private List<Category> categories = null;
			private int width;
			private String path;

			
			/**
			 * width is the grid column width; it sets the thumbnail width and, through drawRatio,
			 * its height.
			 */
			public TemplateAdapter(int width,int type) {
				this.width = width;
				path = IOUtils.getFolder("build").getAbsolutePath();
			}
			
			
			/**
			 * The list is copied into this adapter's own list, so later changes to the TreeNode's
			 * list do not affect the grid.
			 */
			public void setTemplates(List<Category> categories) {
				if (this.categories == null)this.categories = new ArrayList<Category>();
				this.categories.clear();
				this.categories.addAll(categories);
			}
			
			@Override public int getCount() {
				return categories == null?0:categories.size();
			}
			
			@Override public Object getItem(int position) {
				return categories.get(position);
			}
			
			@Override public long getItemId(int position) {
				return 0;
			}
			
			/**
			 * The cell is built in code, a vertical LinearLayout with an image above a one-line
			 * label. The image height is width/drawRatio, so width 318 and ratio 1.5 give 212.
			 */
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				Category category = (Category) getItem(position);
				if (category != null) {
					ViewHolder holder;
					if (convertView == null) {
						holder = new ViewHolder();
						Context context = getApplicationContext();
						android.widget.LinearLayout.LayoutParams layoutParams;
						LinearLayout linearLayout = new LinearLayout(context);
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						
						ImageView pic = new ImageView(context);
						linearLayout.addView(pic, new LinearLayout.LayoutParams(width, (int) (width/category.drawRatio())));
						
						TextView name = new TextView(context);
						name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
						name.setTextColor(0xFF8F8F8F);
						name.setSingleLine(true);
						layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						linearLayout.addView(name, layoutParams);
						
						convertView = linearLayout;
						holder.pic = pic;
						holder.name = name;
						convertView.setTag(holder);
					}else {
						holder = (ViewHolder) convertView.getTag();
					}
					String file = getThumbnail(category);
					// A reused cell is cleared first, so it shows neither the old bitmap nor an
					// old tag that a late callback could match.
					holder.pic.setImageBitmap(null);
					holder.pic.setTag(null);
					if (file != null) {
						// The path is used as the tag; the callback finds this ImageView through
						// list.findViewWithTag(url).
						holder.pic.setTag(file);
						holder.pic.setImageBitmap(imageLoader.loadBitmap(file, callback));
					}
					holder.name.setText(category.getName());
				}
				return convertView;
			}
		
			
			
			/**
			 * Tries in order: the stored thumbnail, preview/cover/cover.png, the first sorted file
			 * in mode/cover, then the first sorted file in mode. The result is stored on the
			 * category, even when it is null.
			 */
			private String getThumbnail(Category category){
				String thumbnail = category.getThumbnail();
				if (TextUtils.isEmpty(thumbnail)) {
					int type = category.getType();
					File previewCover = IOUtils.getFolder("/build", String.valueOf(Templates.fixType(type)), String.valueOf(category.getCategoryId()),"preview","cover");
					if (previewCover != null) {
						File coverFile = new File(previewCover, "cover.png");
						if (coverFile.exists()) {
							thumbnail = coverFile.getAbsolutePath();
							category.setThumbnail(thumbnail);
							return thumbnail;
						}
					}
					File mode = IOUtils.getFolder("/build", String.valueOf(Templates.fixType(type)), String.valueOf(category.getCategoryId()),"mode");
					File cover = new File(mode, "cover");
					if (cover != null && cover.exists()) {
						File[] files = cover.listFiles();
						if (files != null && files.length>0) {
							thumbnail = getFirstFile(files);
						}
					}
					if (thumbnail == null) {
						File[] files = mode.listFiles();
						if (files != null && files.length>0) {
							thumbnail = getFirstFile(files);
						}
					}
					category.setThumbnail(thumbnail);
				}
				return thumbnail;
			}
			
			/**
			 * Arrays.sort orders File objects by pathname, so the thumbnail is the file that sorts
			 * first by name.
			 */
			private String getFirstFile(File[] files){
				String thumbnail = null;
				if (files != null && files.length>0) {
					Arrays.sort(files);
					thumbnail = files[0].getAbsolutePath();
				}
				return thumbnail;
			}
			
			
			private class ViewHolder{
				ImageView pic;
				TextView name;
			}
			
			/**
			 * Request code 1; a RESULT_OK from the intro screen finishes this activity in
			 * onActivityResult.
			 */
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category category = (Category) getItem(position);
				if (category != null) {
					Intent intent = new Intent(SelectCategoryActivity.this,ProductIntroduceActivity_.class);
					intent.putExtra("type", category.getType());
					intent.putExtra("category", category.getCategoryId());
					startActivityForResult(intent, 1);
				}
			}



		}
		
	}



	  
	  
	/**
	 * If the cell was rebound to another path before loading finished, no view carries the tag and
	 * the bitmap is not shown.
	 */
	private AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
		@Override public void imageLoader(Bitmap bit, int what, String url) {
			ImageView imageView = (ImageView) list.findViewWithTag(url);
			if (imageView != null) {
				imageView.setImageBitmap(bit);
			}
		}
	};
	
	
	
	
	/**
	 * A "type" extra equal to COMPLETE reloads the list and shows a toast, while any non-empty
	 * download_url is removed from Urls whatever the status.
	 */
	class DownloadBroadcastReceiver extends BroadcastReceiver{
		@Override public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int com = intent.getIntExtra("type", 0);
				if (com == DownloadService.COMPLETE) {
					refreshData();
					AppUtils.showText("已添加新的模板");
				}
				String url = intent.getStringExtra("download_url");
				if (!TextUtils.isEmpty(url)) {
					Urls.remove(url);
				}
			}
		}
	}
	
	
}
