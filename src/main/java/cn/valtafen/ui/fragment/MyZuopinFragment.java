/*
 * Shows the user's saved works as a grid, lets them switch a delete mode on and off, and opens a
 * work when it is tapped. find() rescans the "/book" folder for subfolders holding a book.xml,
 * sorts them newest first and hands the list to BookAdapter. It runs 50 ms after onStart and again
 * whenever the adapter reports a deletion. A tap goes through clickBook, which may first take the
 * book out of the cart through a dialog or copy template assets in the background, then calls
 * clickBook again. When its checks pass, clickBook writes book.xml through AppUtils and starts a
 * viewer activity chosen by the book type.
 */
package cn.valtafen.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Categories;
import cn.valtafen.build.entity.Pager;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.build.ui.AlbumViewActivity_;
import cn.valtafen.build.ui.PicPreviewActivity_;
import cn.valtafen.build.widget.ExpandableChildGridView;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.ui.adapter.BookAdapter;
import cn.valtafen.ui.basic.BasicTabFragment;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.CopyAssert;
import cn.valtafen.util.CopyAssetsCallBack;
import cn.valtafen.util.IOUtils;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 我的作品
 * 
 */
@EFragment(R.layout.tz_tab_fragment_my_zuopin)
public class MyZuopinFragment extends BasicTabFragment{

	@ViewById(R.id.back)
	ImageView back;
	
	@ViewById(R.id.no_zuopin)
	TextView noZuopin;
	
	@ViewById(R.id.next)
	ImageView next;
	
	@ViewById(R.id.title_name)
	TextView titleName;
	
	@ViewById(R.id.gridview)
	ExpandableChildGridView gridview;
	
	private BookAdapter adapter;
	

	

	public void onStart() {
		super.onStart();
		// find runs 50 ms after onStart returns, on the thread that created this Handler, so the
		// folder scan is not part of onStart itself.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				find();
			}
		}, 50);
	}


	public void onDetach() {
		super.onDetach();
	}


	public void onStop() {
		super.onStop();
		// adapter stays null until _afterViews has run, hence the guard.
		if(adapter != null)adapter.release();
	}


	@AfterViews
	void _afterViews() {
		
		titleName.setText("我的作品");
		
		back.setVisibility(View.GONE);
		
		next.setImageResource(R.drawable.tz_shanchu);
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button's tag holds the delete-mode state: null means normal mode with the
				// tz_shanchu icon, 1 means delete mode with tz_wancheng. Each click flips the tag
				// and toggles the adapter, so the icon and the adapter's mode change together.
				Integer flag = (Integer) view.getTag();
				if(flag == null) {
					next.setImageResource(R.drawable.tz_wancheng);
					view.setTag(1);
				}else {
					next.setImageResource(R.drawable.tz_shanchu);
					view.setTag(null);
				}
				adapter.toggleDel();
				adapter.notifyDataSetChanged();
			}
		});
		
		adapter = new BookAdapter(getActivity());
		adapter.setBookListener(new BookAdapter.BookListener() {
			
			@Override
			public void onNoBook() {
				noZuopin.setVisibility(View.VISIBLE);
				next.setVisibility(View.GONE);
			}
			
			@Override
			public void onDelBook(int count) {
				// After a deletion the whole folder is rescanned instead of one item being
				// dropped, so the grid matches what is on disk.
				find();
			}
		});
		adapter.setImageCallback(new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoader(Bitmap bitmap, int element, String imageUrl) {
				// Images arrive asynchronously and are matched to the grid view tagged with their
				// URL; if no such view is currently attached, findViewWithTag returns null and the
				// bitmap is dropped.
				ImageView imageView = (ImageView) gridview.findViewWithTag(imageUrl);
				if(imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				BookAdapter.BookWrapper bookWrapper = (BookAdapter.BookWrapper) adapter.getItem(position);
				if(bookWrapper != null) {
					Book book = bookWrapper.book;
					if(book != null) {
						// A tap passes true, so a missing template set gets one background asset
						// copy before the book is opened.
						clickBook(book, true);
					}
				}
			}
		});
	}

	
	private void find() {
		adapter.notifyDataSetChanged();
		ArrayList<File> xmlFiles = new ArrayList<File>();
		
		// Each child of the book folder counts as a work only if it contains book.xml; for a plain
		// file the child path does not exist, so the file is skipped. listFiles gives null when
		// root is not a readable directory, which leaves the list empty.
		File root = IOUtils.getFolder("/book");
        File[] files = root.listFiles();
        File xmlFile;
        if(files != null) {
            int count = files.length;
            if (count > 0){
                for(int i = 0;i < files.length;i++){
                    File file = files[i];
                    xmlFile = new File(file, "book.xml");
                    if(xmlFile != null && xmlFile.exists()) {
                    	xmlFiles.add(xmlFile);
                    }
                }
                // newest first
                Collections.sort(xmlFiles, new Comparator<File>() {
					@Override
					public int compare(File file, File newFile) {
						// Comparing the sign of the difference avoids casting a long to int. For
						// example, file at 1000 and newFile at 2000 gives 1000 > 0, so the method
						// returns 1 and file sorts after the newer one.
						if(newFile.lastModified()-file.lastModified()> 0)
						    return 1;
						else if(newFile.lastModified()-file.lastModified()< 0)
						    return -1;
						else
						    return 0;
					}
				});
            }
        }

		// An empty list shows the empty-state text and hides the delete button; a non-empty list
		// does the reverse.
		if(xmlFiles == null || xmlFiles.isEmpty()) {
			noZuopin.setVisibility(View.VISIBLE);
			next.setVisibility(View.GONE);
		}else {
			next.setVisibility(View.VISIBLE);
			noZuopin.setVisibility(View.GONE);
		}
		if(adapter != null) {
			adapter.setFiles(xmlFiles);
			adapter.notifyDataSetChanged();
		}
	}


	private void clickBook(Book book, boolean handleNoTemplate) {
		// Books in the cart must leave it through the dialog first; uploading books ignore the
		// tap.
		if(book.isInCart()) {
			showInCartDialog(book);
		}else if(book.isUploading()) {
		}else {
			String path = book.getPath();
			if(book.isUploading()) {
			}else {
				File file = new File(path, "book.xml");
				// If the folder no longer has book.xml, the tap does nothing.
				if(file.exists()) {
			    	int type = book.getType();
					// Single-template types are checked first: categories must exist, pagers must
					// be non-empty, and each non-null pager's template id must appear in the
					// type's template list. Any failure shows a message and returns before
					// anything is written.
					if(Templates.isSingleTemplate(type)) {
						Categories categories = AppUtils.readCategories(type);
						if(categories == null || categories.getCategories() == null || categories.getCategories().isEmpty()) {
							// The retry after copying passes false, so a second miss shows a
							// message instead of starting another copy.
							if(handleNoTemplate) {
								handleNoTemplate(book);
							}else {
								AppUtils.showText("没有相应的模板！");
							}
							return;
						}
						ArrayList<Pager> pagers = book.getPagers();
						if(pagers == null || pagers.isEmpty()) {
							AppUtils.showText("作品已损坏！");
							return;
						}else {
							Templates templates2 = Templates.get(type, -1);
							ArrayList<Template> allTemplate = templates2.getAllTemplate();
							Template template;
							int id;
							boolean hasTemplate = false;
							for (Pager pager : pagers) {
								if(pager !=null) {
									id = pager.getTemplate();
									hasTemplate = false;
									// Each pager is matched by a linear scan over all templates;
									// the first missing id aborts the whole open.
									for (Iterator iterator = allTemplate.iterator(); iterator.hasNext();) {
										template = (Template) iterator.next();
										if(id == template.id) {
											hasTemplate = true;
											break;
										}
									}
									if(!hasTemplate) {
										AppUtils.showText("模板配置损坏！");
										return;
									}
								}
							}
						}
					}
					// book.xml is written only after every check has passed; the intent below
					// carries no extras.
					AppUtils.outputXML("book.xml", book, false);
					Activity context = getActivity();
					Intent intent;
					// Album types open AlbumViewActivity_ and all other types open
					// PicPreviewActivity_.
					if(Templates.isAlbum(type)) {
						intent = new Intent(context, AlbumViewActivity_.class);
					}else {
						intent = new Intent(context, PicPreviewActivity_.class);
					}
					context.startActivity(intent);
				}
				
			}
		}
	}
	
	
	private void handleNoTemplate(final Book book) {
		int type = book.getType();
		
		// The dialog cannot be cancelled, so the user waits until CopyAssert reports either finish
		// or error.
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("初始化模板数据...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		CopyAssert copyAssert = new CopyAssert();
		// Assets come from "build/" plus the type number; type 5, for example, gives "build/5".
		copyAssert.setFolder("build/" + type);
		copyAssert.setAssetsCallBack(new CopyAssetsCallBack() {
			public void onFinish() {
				progressDialog.dismiss();
				// The follow-up runs through runOnUiThread and is skipped when the fragment no
				// longer has an activity.
				Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							clickBook(book, false);
						}
					});
				}
			}
			
			@Override
			public void onError(Exception e) {
				progressDialog.dismiss();
				Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AppUtils.showText("没有相应的模板！");
						}
					});
				}
			}
		});
		copyAssert.start();
	}
	
	
	private void showInCartDialog(final Book book) {
		new AlertDialog.Builder(getActivity()).setTitle("移出购物车并打开编辑")
		.setMessage("必须将印品从购物车中移出，才可以打开编辑。")
		.setPositiveButton("移出,并打开", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				// The book leaves the cart, its upload state is cleared and its status is set to
				// 0. Only then does clickBook run again with true, so the book goes through the
				// same checks as a direct tap.
				App.getInstance().getCart().removeBook(book);
				if(adapter != null)adapter.clearUpload(book);
				dialog.cancel();
				book.setStatus(0);
				clickBook(book, true);
			}
		})
		.setNegativeButton("不,谢谢", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	
	public void refreshAdapter(){
		// Redraws the current items without rescanning the disk; adapter must already exist.
		adapter.notifyDataSetChanged();
	}
	
}
