/*
 * Lists books stored as book.xml files as square cover cells and lets the user delete books that
 * are neither in the cart nor uploading. setFiles parses the files into BookWrapper entries and
 * snapshots the cart and the upload log, and getView uses those snapshots to pick each book's
 * status badge. The overridden notifyDataSetChanged reloads the upload log on every refresh, but
 * the cart snapshot changes only in setFiles.
 */
package cn.valtafen.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.CartItem;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.upload.UploadLogService;
import cn.valtafen.uploader.services.UploadManager;
import cn.valtafen.uploader.services.UploadService;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.BookCache;
import cn.valtafen.util.DensityUtil;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends BaseAdapter {

	private ArrayList<BookWrapper> wrappers = null;
	private ArrayList<CartItem> cartItems = null;
	private List<String> uploadingList = null;
	private LayoutInflater inflater = null;

	private Context context;
	private BookListener bookListener;
	private AsyncImageLoader.ImageCallback imageCallback;
	private AsyncImageLoader imageLoader;

	/**
	 * Cells are square, a third of the screen width; for example, a 1080 px screen gives 360 x
	 * 360, and the image loader uses the same bounds.
	 */
	private int width;
	private int height;

	/**
	 * When true, status-0 cells show their delete icon; toggleDel only flips it, so callers must
	 * refresh the list to see the change.
	 */
	private boolean delFlag;

	public void setBookListener(BookListener bookListener) {
		this.bookListener = bookListener;
	}

	public BookAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		width = App.getInstance().screenWidth / 3;
		height = width;
		imageLoader = new AsyncImageLoader(width, height);
	}

	public void setImageCallback(AsyncImageLoader.ImageCallback imageCallback) {
		this.imageCallback = imageCallback;
	}

	/**
	 * Entries whose XML fails to parse are dropped, while null files are kept as null entries,
	 * which getView renders as empty cells.
	 */
	public void setFiles(ArrayList<File> files) {
		this.wrappers = new ArrayList<BookAdapter.BookWrapper>();
		for (File file : files) {
			if (file != null) {
				BookWrapper wrapper = new BookWrapper();
				wrapper.xml = file;
				wrapper.book = AppUtils.readFromXML(wrapper.xml, Book.class);
				if (wrapper.book != null) {
					wrappers.add(wrapper);
				}
			} else {
				wrappers.add(null);
			}
		}

		// The copy means inCart sees a fixed cart; later cart changes show only after setFiles
		// runs again.
		cartItems = new ArrayList<CartItem>(App.getInstance().getCart().getItems());
		uploadingList = UploadLogService.findUploadDatas();

		this.notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		uploadingList = UploadLogService.findUploadDatas();

		super.notifyDataSetChanged();
	}

	public void toggleDel() {
		delFlag = !delFlag;
	}

	public boolean isDelFlag() {
		return delFlag;
	}

	/**
	 * Empties the list and refreshes, so getCount reports zero, before the book cache and image
	 * loader are cleared.
	 */
	public void release() {
		if (wrappers != null) {
			wrappers.clear();
		}
		wrappers = null;
		this.notifyDataSetChanged();

		BookCache.clear();

		if (imageLoader != null) {
			imageLoader.clear();
		}
	}

	@Override
	public int getCount() {
		return wrappers != null ? wrappers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return wrappers != null ? wrappers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		convertView = inflater.inflate(R.layout.tz_item_zuopin, null);

		RelativeLayout contrainer = (RelativeLayout) convertView.findViewById(R.id.cover_layout);
		int margin = DensityUtil.px(4);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(-1, height);
		layoutparams.setMargins(margin, margin, margin, 0);
		contrainer.setLayoutParams(layoutparams);

		BookWrapper bookWrapper = (BookWrapper) this.getItem(position);
		if (bookWrapper != null) {
			Book book = bookWrapper.book;
			// A wrapper without a parsed book is read here and cached; if that fails, the cell is
			// returned without cover, name or badge.
			if (book == null) {
				book = AppUtils.readFromXML(bookWrapper.xml, Book.class);
				if (book == null) {
					return convertView;
				}
				bookWrapper.book = book;
			}

			// the big cover
			ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
			ImageView inCart = (ImageView) convertView.findViewById(R.id.in_cart);
			ImageView uploading = (ImageView) convertView.findViewById(R.id.uploading);
			ImageView del = (ImageView) convertView.findViewById(R.id.del);
			String path = book.getThumbnail();
			// The cover is cleared and tagged with the same thumbnail path handed to the loader;
			// only a bitmap returned at once is drawn here, and with no callback nothing is
			// loaded.
			cover.setTag(path);
			cover.setImageBitmap(null);
			if (imageCallback != null) {
				Bitmap bm = imageLoader.loadBitmap(path, imageCallback);
				if (bm != null) {
					cover.setImageBitmap(bm);
				}
			}

			// the description
			TextView textView = (TextView) convertView.findViewById(R.id.name);
			textView.setText(book.getBookName());

			// in cart
			if (this.inCart(book.getPath())) {
				// Status is chosen by priority: 2 if the book is in the cart, else 1 if it is in
				// the upload log, else 0. Only status 0 gets the delete handler, so cart and
				// uploading books can't be deleted here.
				book.setStatus(2);
				inCart.setVisibility(View.VISIBLE);
			} else if (this.checkTask(book.getPath(), book.getUuid())) {
				book.setStatus(1);
				uploading.setVisibility(View.VISIBLE);
				uploading.setTag("uploading:" + book.getPath());
			} else {
				// The 'del:' prefix carries the book folder to the shared delClick listener.
				del.setTag("del:" + book.getPath());
				del.setOnClickListener(delClick);
				book.setStatus(0);
				if (delFlag) {
					del.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	private boolean inCart(String bookPath) {
		if (cartItems != null && !cartItems.isEmpty()) {
			for (CartItem item : cartItems) {
				if (item.getBookPath().equals(bookPath)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The log holds path and uuid joined, so path /books/a with uuid 42 is looked up as
	 * /books/a42; a null path or uuid counts as not uploading.
	 */
	private synchronized boolean checkTask(String path, String uuid) {
		if (path != null && uuid != null) {
			return uploadingList.contains(path + uuid);
		} else {
			return false;
		}
	}

	/**
	 * Takes a book folder; nothing is sent when its book.xml is missing or BookCache returns no
	 * book.
	 */
	public void clearUpload(String path) {
		File xml = new File(path, "book.xml");
		if (xml.exists()) {
			Book book = BookCache.getBook(xml);
			if (book != null) {
				clearUpload(book);
			}
		}
	}

	/**
	 * Asks UploadService to DELETE the upload whose fpd_id UploadLogService cached for this path
	 * and uuid.
	 */
	public void clearUpload(Book book) {
		if (book != null) {
			App app = App.getInstance();

			Intent intent = new Intent(app, UploadService.class);
			intent.putExtra("type", UploadManager.DELETE);
			intent.putExtra("fpd_id", UploadLogService.getCacheFpdId(book.getPath(), book.getUuid()));
			app.startService(intent);
		}
	}

	private final View.OnClickListener delClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String path = ((String) v.getTag()).replace("del:", "");
			File oldXml = new File(path, "book.xml");
			if (!oldXml.exists()) {
				return;
			}

			Book book = AppUtils.readFromXML(oldXml, Book.class);
			// The title depends on the book type, or -1 if the XML can't be parsed, and is also
			// formatted into the confirmation message.
			String title = Templates.delTitle(book != null ? book.getType() : -1);
			new AlertDialog.Builder(context).setTitle(title)
					.setMessage(String.format("您确定要%s吗？", title))
					.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The upload is cleared before the folder is deleted because
							// clearUpload reads book.xml from that folder; reversed, it would find
							// no file and send nothing.
							clearUpload(path);

							IOUtils.deleteFolder(new File(path));
							// Only the first wrapper whose XML sits directly in the deleted folder
							// is removed, and the loop stops at once after removing it.
							for (BookWrapper wrapper : wrappers) {
								if (wrapper != null && wrapper.xml != null && wrapper.xml.getParent().equals(path)) {
									wrappers.remove(wrapper);
									break;
								}
							}
							if (bookListener != null) {
								if (wrappers != null && !wrappers.isEmpty()) {
									bookListener.onDelBook(wrappers.size());
								} else {
									bookListener.onNoBook();
								}
							}
							BookAdapter.this.notifyDataSetChanged();
						}

					})
					.setNegativeButton(R.string.dialog_btn_thanks, null)
					.create().show();
		}
	};

	public interface BookListener {

		public void onDelBook(int size);

		public void onNoBook();
	}

	public class BookWrapper {
		public File xml;
		public Book book;
	}

}
