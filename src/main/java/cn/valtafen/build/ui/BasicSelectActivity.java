/*
 * Shows the images of one album folder as a list of day sections, each a header followed by rows
 * of square thumbnails, and returns the chosen image path to the caller. init() waits for the
 * list's first layout, then reads the album's cached XML from /cache/thumbnails; if that cache is
 * missing or empty the activity finishes. Otherwise loadThumbnails() rescans the folder and groups
 * images by day, and closeDialog() builds the SectionedGridViewAdapter and writes the regrouped
 * list back to the cache on a background thread. Tapping a cell finishes with its path; tapping
 * its enlarge icon opens SelectImageActivity_, whose result onActivityResult() either turns into a
 * pick or refreshes the list. Subclasses supply selection rules through the protected hooks near
 * the end.
 */
package cn.valtafen.build.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.AlbumDir;
import cn.valtafen.build.entity.MediaImage;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.image.util.BitmapUtils;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.FastDoubleClick;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BasicSelectActivity extends BaseActivity_ implements
		AbsListView.OnScrollListener {
	/**
	 * Request code for the SelectImageActivity_ preview; onActivityResult matches on it.
	 */
	protected static final int BIG_VIEW_MODE = 2;
	protected static final int ACTION_CAMERA = 1;
	protected SectionedGridViewAdapter mediaAdapter;
	protected ProgressDialog waitDialog;
	protected AsyncImageLoader imageLoader;
	/**
	 * Paths already chosen; cells whose tag is in this list show the "already" mark, and the list
	 * is passed to the preview.
	 */
	ArrayList<String> selectPaths;
	ListView listView;
	String album;
	/**
	 * List position sent back as "lastPos"; closeDialog scrolls to it when it is non-zero and
	 * click is false.
	 */
	int pos;
	/**
	 * Read when going back, where the "exit" extra is its negation, and by closeDialog to skip
	 * restoring pos.
	 */
	boolean click;
	boolean append;
	String path;
	int type;
	/**
	 * Cell size in pixels, set once in init() and handed to every MediaImage as its requested
	 * decode size.
	 */
	private int columnWidth;
	private int columnHeight;
	private File xmlFile;
	private AlbumDir albumDir;
	/**
	 * Last state from onScrollStateChanged, kept so onScroll can tell whether a fling is under
	 * way.
	 */
	int scrollState = SCROLL_STATE_IDLE;
	/**
	 * Lets the loader run again when the activity comes back to the foreground, provided init()
	 * has created it.
	 */
	protected void onStart() {
		super.onStart();
		if (imageLoader != null)
			imageLoader.setAllow(true);
	}

	protected void onBackEvent() {
		// The caller gets "exit" true unless click was set.
		setResult(RESULT_CANCELED, new Intent().putExtra("exit", !click));
		super.onBackEvent();
	}

	protected void onDestroy() {
		// Releases the loader's work and the selection list; the fields are nulled so later
		// callbacks see nothing to act on.
		if (imageLoader != null)
			imageLoader.clear();
		if (selectPaths != null)
			selectPaths.clear();
		waitDialog = null;
		selectPaths = null;
		albumDir = null;
		super.onDestroy();
	}

	void init() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A subclass may fill selectPaths before init(); it is only created when still null.
		if (selectPaths == null)
			selectPaths = new ArrayList<String>();
		// Three cells per screen width after a margin, minus 5; with a screen width of 1080 and a
		// 30-pixel margin this gives (1050 / 3) - 5 = 345.
		columnWidth = columnHeight = (App.getInstance().screenWidth
				- DensityUtil.px(10.0F)) / 3 - 5;
		imageLoader = new AsyncImageLoader(columnWidth, columnHeight);

		// A blank 40-pixel footer with 20-pixel margins leaves space under the last row; passing
		// false keeps it from being selectable.
		RelativeLayout footer = new RelativeLayout(getApplicationContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				-1, DensityUtil.px(40.0F));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		params.setMargins(0, DensityUtil.px(20.0F), 0, DensityUtil.px(20.0F));
		View line = new View(getApplicationContext());
		footer.addView(line, params);
		listView.addFooterView(footer, null, false);
		// The list's width and height are only known after layout, so loading waits for the first
		// layout pass and then removes the listener so it runs once.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						listView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						final int width = listView.getWidth();
						final int height = listView.getHeight();
						// Posting defers the file work to a later message on the UI thread, after
						// the layout pass has finished.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								// The cache file is named after the album, so each album keeps its
								// own image list.
								xmlFile = IOUtils.createFile(
										"/cache/thumbnails",
										album);
								List<MediaImage> loadedList = null;
								if (xmlFile.exists()) {
									try {
										// An OutOfMemoryError while parsing leaves albumDir null,
										// which ends in finish() below.
										albumDir = AppUtils.readFromXML(
												xmlFile, AlbumDir.class);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
									}
									if (albumDir != null) {
										loadedList = albumDir.imageList;
										String path = albumDir.path;
										// The title becomes the last path segment, e.g.
										// "/sdcard/DCIM/Camera" gives "Camera"; a path with no
										// slash past index 0 leaves the title unchanged.
										if (path != null && !path.equals("")) {
											int index = path.lastIndexOf("/");
											if (index > 0) {
												setTitleName(path
														.substring(index + 1));
											}
										}
										// Only a non-empty cached list triggers the wait dialog
										// and the rescan; loadThumbnails reuses the albumDir just
										// read.
										if (!albumDir.imageList.isEmpty()) {
											showDialog();
											loadThumbnails(width, height);
										}
									}
								} else {
									setTitleName(R.string.title_media);
								}
								// No cache file, a failed read or an empty cached list all close
								// the activity.
								if (loadedList == null || loadedList.isEmpty()) {
									finish();
								}
							}
						});
					}
				});
		listView.setOnScrollListener(this);
	}

	/**
	 * Reconciles the cached list with the folder on disk, groups it by day and hands the groups to
	 * closeDialog; width becomes the adapter's row width.
	 */
	void loadThumbnails(int width, int height) {
		ArrayList<MediaImageWrapper> mediaImageWrappers = new ArrayList<MediaImageWrapper>();
		try {
			// Without a cached albumDir, the path field is used as the folder.
			if (albumDir == null) {
				albumDir = new AlbumDir();
				albumDir.path = path;
			}
			if (albumDir.imageList == null)
				albumDir.imageList = new ArrayList<MediaImage>();
			int size = albumDir.imageList.size();
			File folder = new File(albumDir.path == null ? path : albumDir.path);
			if (folder.exists()) {
				// Case-insensitive extension match with at least one character before the dot, so
				// "IMG_1.JPG" passes and ".png" alone does not.
				File[] files = folder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.getName().matches(
								"(?i).+?\\.(jpg|jpeg|gif|bmp|png)");
					}
				});
				// Any exception during the scan is caught below, and the adapter is still built
				// from the groups made so far.
				int fileSize = files.length;
				// rebuild the cached list when the folder content changed
				if (size != fileSize) {
					albumDir.imageList.clear();
					// File compares by path name, so the reverse order puts "IMG_9.jpg" before
					// "IMG_1.jpg".
					Arrays.sort(files, Collections.reverseOrder());
					for (File file : files) {
						MediaImage mediaImage = new MediaImage();
						mediaImage.setData(file.getAbsolutePath());
						mediaImage.setDate(file.lastModified());
						albumDir.imageList.add(mediaImage);
					}
				}
				int index = 0;
				size = albumDir.imageList.size();
				// The formatted day plus a newline and weekday name is both the group key and the
				// header text.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nE");
				// group images by day
				for (int i = 0; i < size; i++) {
					MediaImage mediaImage = albumDir.imageList.get(i);
					mediaImage.setPos(index++);
					String dateFormat = sdf
							.format(new Date(mediaImage.getDate()));
					boolean flag = true;
					for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
						if (mediaImageWrapper.date.equals(dateFormat)) {
							mediaImageWrapper.mediaImages.add(mediaImage);
							flag = false;
							break;
						}
					}
					if (flag) {
						MediaImageWrapper mediaImageWrapper = new MediaImageWrapper();
						mediaImageWrapper.date = dateFormat;
						mediaImageWrapper.mediaImages.add(mediaImage);
						mediaImageWrappers.add(mediaImageWrapper);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called even after an exception, so the dialog is always dismissed and an adapter always
		// set.
		closeDialog(mediaImageWrappers, width, height);
	}

	/**
	 * Creates and shows the dialog only once; show() can throw when the window is no longer
	 * usable, which is caught.
	 */
	void showDialog() {
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.dialog_loading_media));
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Installs the adapter for the grouped images, restores the scroll position and saves the
	 * regrouped list to the cache file.
	 */
	void closeDialog(ArrayList<MediaImageWrapper> mediaImageWrappers,
			int width, int height) {
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.cancel();
		waitDialog = null;
		mediaAdapter = new SectionedGridViewAdapter(this, mediaImageWrappers,
				width, height, columnWidth);
		listView.setAdapter(mediaAdapter);
		// The vertical divider equals the horizontal gap, so cells are spaced evenly both ways.
		listView.setDividerHeight(mediaAdapter.gapBetweenChildrenInRow());
		if (pos != 0 && !click)
			listView.setSelection(pos);
		// write the regrouped list back to the cache file
		final AlbumDir dir = albumDir;
		final File file = xmlFile;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing is written unless the cache file already exists; the flattened list
				// keeps the day-group order.
				if (dir != null && dir.imageList != null && file != null && file.exists() && mediaImageWrappers!=null) {
					ArrayList<MediaImage> imageList = new ArrayList<MediaImage>();
					for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
						if (mediaImageWrapper.mediaImages != null
								&& !mediaImageWrapper.mediaImages.isEmpty()) {
							imageList
									.addAll(mediaImageWrapper.mediaImages);
						}
					}
					dir.imageList = imageList;
					AppUtils.output(file, dir);
					// After writing, the fields are cleared, so a later loadThumbnails call starts
					// from a new AlbumDir built from path.
					albumDir = null;
					xmlFile = null;
				}
			}
		}).start();
	}

	/**
	 * Only a successful return from the preview is handled; other request codes and cancelled
	 * results are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case BIG_VIEW_MODE:
				if (data != null) {
					// Missing extras default to single selection, no exit and position 0.
					boolean singleSelect= data.getBooleanExtra("singleSelect", true);
					boolean exit = data.getBooleanExtra("exit", false);
					int pos = data.getIntExtra("lastPos", 0);
					String lastPath = data.getStringExtra("lastPath");
					if (mediaAdapter != null) {
						// arr holds the 1-based section number and the list position of the row
						// holding lastPath, or {0, 0} when no image has that tag.
						int[] arr = mediaAdapter
								.arrayPositionInSection(lastPath);
						// In single-select mode with exit requested, the image at lastPos in the
						// flattened list is picked as if tapped, using the row position from arr.
						if (singleSelect && exit) {
							ArrayList<MediaImage> mediaImages =mediaAdapter.getMediaImages();
							MediaImage mediaImage =null;
							try {
								// An index outside the list leaves mediaImage null, so nothing is
								// picked.
								mediaImage = mediaImages.get(pos);
							} catch (Exception e) {}
							if(mediaImage!=null)
								gridMediaItemClick(null, mediaImage,
									arr[0], arr[1],true);
						} else {
							// Otherwise the selection marks are redrawn, and unless the preview
							// was in selected mode the list scrolls to the row of the last viewed
							// image.
							mediaAdapter.notifyDataSetChanged();
							boolean selectedMode = data.getBooleanExtra("selectedMode", false);
							if (!selectedMode){
								try {
									listView.setSelection(arr[1]);
								} catch (Exception e) {
								}
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A fling that reaches the top or bottom stops there, so loading resumes for the visible range
	 * without waiting for the idle state.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(scrollState == SCROLL_STATE_FLING){
			if(firstVisibleItem==0 || firstVisibleItem+visibleItemCount == totalItemCount){
				imageLoader.setLimit(firstVisibleItem, firstVisibleItem + visibleItemCount);
				imageLoader.setPause(false);
				imageLoader.setAllow(true);
			}
		}
	}

	/**
	 * During a fling away from the top the loader is paused; any other state limits loading to the
	 * visible positions and resumes it.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if(imageLoader!=null && mediaAdapter!=null){
			final int start = listView.getFirstVisiblePosition();
			final int end = listView.getLastVisiblePosition();
			if (scrollState == SCROLL_STATE_FLING && start>0 && end<=mediaAdapter.count) {
				imageLoader.setPause(true);
			}else {
				imageLoader.setLimit(start, end);
				imageLoader.setPause(false);
				imageLoader.setAllow(true);
			}
		}
	}

	void gridMediaItemClick(View v, MediaImage mediaImage, int groupPosition,
			int position) {
		gridMediaItemClick(v, mediaImage, groupPosition, position, false);
	}

	/**
	 * Picks the image and finishes; FastDoubleClick drops rapid repeat taps.
	 */
	void gridMediaItemClick(View v, MediaImage mediaImage, int groupPosition,
			int position, boolean useThisPosition) {
		if (mediaImage != null && !FastDoubleClick.isFastDoubleClick()) {
			String photoPath = mediaImage.getData();
			// An image with no stored file path is looked up by its id instead.
			if (photoPath == null || photoPath.equals(""))
				photoPath = BitmapUtils.queryImagePathById(this,
						mediaImage.getId());
			// A tap records the first visible list position; a pick from the preview uses the row
			// position it was given.
			if (!useThisPosition)
				pos = listView.getFirstVisiblePosition();
			else
				pos = position;
			finish(photoPath, pos);
		}
	}

	/**
	 * The result carries every extra of the starting intent plus the path, the album and the list
	 * position to restore.
	 */
	private void finish(String photoPath, int pos) {
		setResult(RESULT_OK, new Intent()
				.putExtras(getIntent())
				.putExtra("path", photoPath)
				.putExtra("album", album)
				.putExtra("lastPos", pos));
		finish();
	}

	private boolean hasSelected(String path) {
		return selectPaths.contains(path);
	}

	/**
	 * Default hooks: nothing is marked selected, the maximum is 0, selection is single and adding
	 * is refused; subclasses override them.
	 */
	protected boolean selected(MediaImage mediaImage) {return false;}

	protected int getMax() {return 0;}

	protected boolean singleSelect() {return true;}

	protected void setTipsText() {
	}

	protected boolean addImage(MediaImage mediaImage) {return false;}

	/**
	 * model
	 * 
	 */
	public class MediaImageWrapper {
		public String date;
		public ArrayList<MediaImage> mediaImages = new ArrayList<MediaImage>();
	}

	/**
	 * Adapter
	 * 
	 */
	private class SectionedGridViewAdapter extends BaseAdapter implements
			View.OnClickListener {

		private int listItemRowWidth = -1;
		private int gridItemSize = -1;
		private int listViewHeight = -1;
		private int numberOfChildrenInRow = -1;
		private int[] childrenSpacing = null;
		private int childSpacing = -1;
		private ArrayList<MediaImageWrapper> mediaImageWrappers = null;
		/**
		 * Rows per section keyed by day string, filled by getCount and read by every position
		 * lookup below.
		 */
		private LinkedHashMap<String, Integer> sectionRowsCount = new LinkedHashMap<String, Integer>();
		private Context mContext = null;
		/**
		 * Cached total of headers and rows; it is recomputed only while it is 0.
		 */
		private int count = 0;
		public static final int MIN_SPACING = 2;
		public static final int VIEW_TYPE_HEADER = 0;
		public static final int VIEW_TYPE_ROW = 1;

		/**
		 * Works out how many cells fit a row with at least MIN_SPACING pixels between them and
		 * spreads the leftover width over the gaps.
		 */
		SectionedGridViewAdapter(Context context,
				ArrayList<MediaImageWrapper> mediaImageWrappers,
				int listItemRowSize, int listViewHeight,
				int gridItemSquareSize) {
			super();
			this.mediaImageWrappers = mediaImageWrappers;
			this.listItemRowWidth = listItemRowSize;
			this.gridItemSize = gridItemSquareSize;
			this.listViewHeight = listViewHeight;
			if (this.gridItemSize > this.listItemRowWidth) {
				throw new IllegalArgumentException("Griditem size cannot be "
						+ "greater that list item row size");
			}
			this.numberOfChildrenInRow = this.listItemRowWidth
					/ this.gridItemSize;
			int widthReminder = this.listItemRowWidth % this.gridItemSize;
			// An exact fit leaves no room for gaps, so one cell is dropped and its width becomes
			// the leftover; a 900 row of 300 cells gives 2 cells and one 300-pixel gap.
			if (widthReminder == 0) {
				this.numberOfChildrenInRow--;
				widthReminder = this.gridItemSize;
			}
			int numberOfGaps = 0;
			int toReduce = 0;
			// drop children from the row until the gaps reach the minimum spacing
			while (this.childSpacing < MIN_SPACING) {
				this.numberOfChildrenInRow -= toReduce;
				widthReminder += (this.gridItemSize * toReduce);
				numberOfGaps = this.numberOfChildrenInRow - 1;
				this.childSpacing = (widthReminder / numberOfGaps);
				toReduce++;
			}
			// The leftover pixels go one each to the first gaps; a 1080 row of 345 cells leaves 45
			// over two gaps, giving 23 and 22.
			int spacingReminder = widthReminder % numberOfGaps;
			this.childrenSpacing = new int[numberOfGaps];
			int i;
			for (i = 0; i < numberOfGaps; i++) {
				this.childrenSpacing[i] = this.childSpacing;
			}
			for (i = 0; i < spacingReminder; i++) {
				this.childrenSpacing[i]++;
			}
			mContext = context;
		}

		/**
		 * Returns a new list of all images in group order, the same order used for the "lastPos"
		 * index in onActivityResult.
		 */
		public ArrayList<MediaImage> getMediaImages() {
			ArrayList<MediaImage> mediaImages = new ArrayList<MediaImage>();
			if (mediaImageWrappers != null)
				for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
					if (mediaImageWrapper.mediaImages != null
							&& !mediaImageWrapper.mediaImages.isEmpty()) {
						mediaImages.addAll(mediaImageWrapper.mediaImages);
					}
				}
			else
				return mediaImages;
			return mediaImages;
		}

		public int getCount() {
			if (this.count == 0) {
				this.sectionRowsCount.clear();
				this.count = this.mediaImageWrappers.size();
				for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
					ArrayList<MediaImage> mediaImages = mediaImageWrapper.mediaImages;
					if (mediaImages != null) {
						int numberOfChildren = mediaImages.size();
						// Rounds up, so 7 images at 3 per row take 3 rows.
						int numberOfRows = numberOfChildren
								/ this.numberOfChildrenInRow;
						if ((numberOfChildren % this.numberOfChildrenInRow) != 0) {
							numberOfRows++;
						}
						this.sectionRowsCount.put(mediaImageWrapper.date,
								numberOfRows);
						this.count += numberOfRows;
					}
				}
			}
			return this.count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Headers and rows are separate view types, so a recycled view always matches the kind
		 * requested; a new row holds numberOfChildrenInRow cells with a spacer between each pair.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			boolean isSectionheader = isSectionHeader(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isSectionheader) {
					v = vi.inflate(R.layout.item_album_group, null);
				} else {
					v = vi.inflate(R.layout.list_row, null);
					LinearLayout ll = (LinearLayout) (v.findViewById(R.id.row_item));
					for (int i = 0; i < this.numberOfChildrenInRow; i++) {
						View mView = vi.inflate(R.layout.build_select_item_media, null);
						ll.addView(mView, new LinearLayout.LayoutParams(this.gridItemSize, this.gridItemSize));
						ImageView bigView = (ImageView) mView.findViewById(R.id.big_view);
						// The enlarge icon is a third of the cell's size.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.gridItemSize / 3,this.gridItemSize / 3);
						bigView.setLayoutParams(params);
						if (i < (this.numberOfChildrenInRow - 1)) {
							View spaceItem = new View(mContext);
							ll.addView(spaceItem, new LinearLayout.LayoutParams(this.childrenSpacing[i],ll.getHeight()));
						}
					}
				}
			}
			MediaImageWrapper mediaImageWrapper = whichSection(position);
			if (mediaImageWrapper != null) {
				String sectionName = mediaImageWrapper.date;
				if (isSectionheader) {
					TextView tv = (TextView) v.findViewById(R.id.date);
					tv.setText(sectionName);
					tv = (TextView) v.findViewById(R.id.nums);
					tv.setText(String
							.valueOf(mediaImageWrapper.mediaImages == null ? 0
									: mediaImageWrapper.mediaImages.size()));
				} else {
					int groupPosition = 0;
					LinearLayout ll = (LinearLayout) v;
					LinearLayout rowPanel = (LinearLayout) ll
							.findViewById(R.id.row_item);
					boolean isLastRowInSection = isLastRowInSection(position);
					int positionInSection = positionInSection(position);
					// The first image index of this row; the third row of a section with 3 per row
					// starts at image 6.
					int cursorStartAt = this.numberOfChildrenInRow
							* (positionInSection);
					ArrayList<MediaImage> mediaImages = mediaImageWrapper.mediaImages;
					int size = mediaImages.size();
					// even indexes are image cells, odd indexes are spacers
					for (int i = 0; i < (this.numberOfChildrenInRow * 2) - 1; i++) {
						View mView = rowPanel.getChildAt(i);
						// Recycled rows may carry hidden cells and old holders from a previous
						// section, so both are reset first.
						mView.setVisibility(View.VISIBLE);
						mView.setTag(null);
						if ((i % 2) != 0) {
							continue;
						}
						if (cursorStartAt < size) {
							MediaImage mediaImage = null;
							try {
								mediaImage = mediaImages.get(cursorStartAt);
							} catch (Exception e) {
							}
							if (mediaImage != null) {
								ImageView image = (ImageView) mView.findViewById(R.id.media);
								ImageView selected = (ImageView) mView.findViewById(R.id.selected);
								ImageView already = (ImageView) mView.findViewById(R.id.already);
								ImageView bigView = (ImageView) mView.findViewById(R.id.big_view);
								bigView.setOnClickListener(bigViewClick);
								// The image's position becomes the list position of its row.
								mediaImage.setPos(position);
								mediaImage.setReqWidth(columnWidth);
								mediaImage.setReqHeight(columnHeight);
								// The tag lets the loader callback find this ImageView; the
								// enlarge icon's tag is prefixed with "image:" so that lookup
								// cannot match it, and bigViewClick strips the prefix.
								String tag = mediaImage.getTag();
								image.setTag(tag);
								bigView.setTag("image:"+tag);
								// Clearing first keeps a recycled cell from showing the previous
								// image while the loader works; a bitmap it already has is set at
								// once, otherwise the callback sets it later.
								image.setImageBitmap(null);
								Bitmap bm = imageLoader.loadBitmap(
										mediaImage, callback);
								if (bm != null) {
									image.setImageBitmap(bm);
								}
								// The "already" mark only shows for a path in selectPaths when the
								// selected hook does not mark the image.
								int selectedVisibility = View.VISIBLE;
								if (!selected(mediaImage)){
									selectedVisibility = View.GONE;
								}
								selected.setVisibility(selectedVisibility);
								already.setVisibility(hasSelected(tag)
										&& selectedVisibility == View.GONE ? View.VISIBLE
										: View.GONE);
								// The holder gives onClick the cell's image and list position;
								// groupPosition is 0 in every holder made here.
								ButtonViewHolder buttonViewHolder = new ButtonViewHolder();
								buttonViewHolder.view = mView;
								buttonViewHolder.position = position;
								buttonViewHolder.groupPosition = groupPosition;
								buttonViewHolder.mediaImage = mediaImage;
								mView.setTag(buttonViewHolder);
								mView.setOnClickListener(this);
								cursorStartAt += 1;
							}
						}
					}
					// hide the unused cells of a partially filled last row
					if (isLastRowInSection) {
						int sectionCount = mediaImages.size();
						int childrenInLastRow = sectionCount
								% this.numberOfChildrenInRow;
						if (childrenInLastRow > 0) {
							int gaps = childrenInLastRow - 1;
							for (int i = childrenInLastRow + gaps; i < rowPanel
									.getChildCount(); i++) {
								View mView = rowPanel.getChildAt(i);
								mView.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
			return v;
		}

		/**
		 * Each section spans its row count plus one header, so its last row sits at offset rows -
		 * 1 from the section start.
		 */
		private boolean isLastRowInSection(int position) {
			int tempPosition = position;
			for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
				int rows = this.sectionRowsCount.get(mediaImageWrapper.date)
						.intValue() + 1;
				if (tempPosition == (rows - 1)) {
					return true;
				}
				tempPosition -= rows;
			}
			return false;
		}

		/**
		 * True when the position lands exactly on a section start; a position past the last
		 * section returns false.
		 */
		private boolean isSectionHeader(int position) {
			int tempPosition = position;
			for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
				int rows = this.sectionRowsCount.get(mediaImageWrapper.date)
						.intValue() + 1;
				if (tempPosition == 0) {
					return true;
				}
				tempPosition -= rows;
			}
			return false;
		}

		/**
		 * Returns the section whose span contains the position, or null when the position is past
		 * every section.
		 */
		private MediaImageWrapper whichSection(int position) {
			int tempPosition = position;
			MediaImageWrapper mediaImageWrapperReturn = null;
			boolean found = false;
			for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
				int rows = this.sectionRowsCount.get(mediaImageWrapper.date)
						.intValue() + 1;
				if (tempPosition < rows) {
					mediaImageWrapperReturn = mediaImageWrapper;
					found = true;
					break;
				}
				tempPosition -= rows;
			}
			if (!found) {
				mediaImageWrapperReturn = null;
			}
			return mediaImageWrapperReturn;
		}

		/**
		 * Returns the row index within the section, -1 for the header, or -1 past the end.
		 */
		private int positionInSection(int position) {
			int tempPosition = position;
			for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
				int rows = this.sectionRowsCount.get(mediaImageWrapper.date)
						.intValue() + 1;
				if (tempPosition < rows) {
					return tempPosition - 1;
				}
				tempPosition -= rows;
			}
			return -1;
		}

		/**
		 * rows counts headers and rows up to the match; with sections of 5 and 2 images at 3 per
		 * row, the second image of B gives {2, 4}.
		 */
		public int[] arrayPositionInSection(String path) {
			int rows = 0, total = 0;
			int[] pos = new int[2];
			for (MediaImageWrapper mediaImageWrapper : mediaImageWrappers) {
				total++;
				rows++;
				ArrayList<MediaImage> mediaImages = mediaImageWrapper.mediaImages;
				if (mediaImages != null) {
					int size = mediaImages.size();
					for (int i = 0; i < size; i++) {
						if (i % this.numberOfChildrenInRow == 0) {
							rows++;
						}
						MediaImage mediaImage = mediaImages.get(i);
						if (path.equals(mediaImage.getTag())) {
							pos[0] = total;
							pos[1] = rows - 1;
							return pos;
						}
					}
				}
			}
			return pos;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			return isSectionHeader(position) ? VIEW_TYPE_HEADER
					: VIEW_TYPE_ROW;
		}

		/**
		 * Every position is disabled, so the list itself never handles item clicks; cells carry
		 * their own click listeners.
		 */
		public boolean isEnabled(int position) {
			if (getItemViewType(position) == VIEW_TYPE_HEADER) {
				return false;
			} else {
				return false;
			}
		}

		public int gapBetweenChildrenInRow() {
			return this.childSpacing;
		}

		/**
		 * 处理gridItem的点击事件
		 */
		private class ButtonViewHolder {
			View view;
			int groupPosition;
			int position;
			MediaImage mediaImage;
		}

		@Override
		public void onClick(View v) {
			ButtonViewHolder buttonViewHolder = (ButtonViewHolder) v.getTag();
			// Cells without an image have a null tag and ignore taps.
			if (buttonViewHolder != null) {
				gridMediaItemClick(buttonViewHolder.view,
						buttonViewHolder.mediaImage,
						buttonViewHolder.groupPosition,
						buttonViewHolder.position);
			}
		}
	}

	private AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
		public void imageLoader(Bitmap bm, int what, String imageUrl) {
			// A row recycled for another image has a different tag, so a late bitmap finds no view
			// and is dropped.
			ImageView mImageView = (ImageView) listView.findViewWithTag(imageUrl);
			if (mImageView != null)
				mImageView.setImageBitmap(bm);
		}
	};
	/**
	 * Opens the preview on the tapped image with all images, the current selection and the
	 * selection limits, expecting a result under BIG_VIEW_MODE.
	 */
	private final View.OnClickListener bigViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BasicSelectActivity.this,
					SelectImageActivity_.class);
			String image = (String) v.getTag();
			String clickImage = image.replace("image:", "");
			intent.putExtra("clickImage", clickImage);//点击的图片
			intent.putExtra("mediaImages", mediaAdapter.getMediaImages());//所有图片
			intent.putExtra("selectPaths", selectPaths);//已经选中的图片，查重
			intent.putExtra("type", type);
			intent.putExtra("max", getMax());
			intent.putExtra("singleSelect", singleSelect());
			startActivityForResult(intent, BIG_VIEW_MODE);
			overridePendingTransition(R.anim.push_up_in, R.anim.hold);
		}
	};

}
