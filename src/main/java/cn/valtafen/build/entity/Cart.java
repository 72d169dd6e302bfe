/*
 * Keeps a list of CartItem entries keyed by book path and calls flushCart on the App instance
 * after each change. Adding a book that is already present raises its count and refreshes its time
 * and new flag instead of adding a duplicate. checkItems drops entries whose book cannot be
 * rebuilt or has no id from UploadLogService.
 */
package cn.valtafen.build.entity;

import android.text.TextUtils;

import cn.valtafen.App;
import cn.valtafen.upload.UploadLogService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Cart implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private ArrayList<CartItem> items = null;
	
	public Cart(){
		items = new ArrayList<CartItem>();
	}
	
	public void addBook(Book book){
		if(items != null){
			CartItem cartItem = null;
			String bookPath = book.getPath();
			Iterator<CartItem> iter = items.iterator();
			while(iter.hasNext()){
				CartItem item = iter.next();
				if(bookPath.equals(item.getBookPath())){
					cartItem = item;
					break;
				}
			}
			if(cartItem != null){
				cartItem.setCount(cartItem.getCount() + 1);
				cartItem.setTime(System.currentTimeMillis());
				cartItem.setNew(true);
			}else{
				cartItem = new CartItem();
				cartItem.setBookPath(bookPath);
				cartItem.setCount(1);
				cartItem.setTime(System.currentTimeMillis());
				cartItem.setNew(true);
				items.add(cartItem);
			}
			App.getInstance().flushCart();
		}
	}
	
	/**
	 * Sets the count on the first item with that path; it flushes only when a match is found.
	 */
	public void updateBook(String path, int count){
		if(items != null){
			String bookPath = path;
			Iterator<CartItem> iter = items.iterator();
			while(iter.hasNext()){
				CartItem item = iter.next();
				if(item.getBookPath().equals(bookPath)){
					item.setCount(count);
					App.getInstance().flushCart();
					break;
				}
			}
		}
	}
	
	public void removeBook(Book book){
		if(items != null){
			String bookPath = book.getPath();
			Iterator<CartItem> iter = items.iterator();
			while(iter.hasNext()){
				CartItem item = iter.next();
				if(bookPath.equals(item.getBookPath())){
					// The loop breaks right after removing, so the iterator is never advanced over
					// the changed list.
					items.remove(item);
					App.getInstance().flushCart();
					break;
				}
			}
		}
	}
	
	public void clear(){
		if(items != null){
			items.clear();
			App.getInstance().flushCart();
		}
	}
	
	public ArrayList<CartItem> getItems(){
		if(items == null){
			items = new ArrayList<CartItem>();
		}
		return items;
		
	}
	
	/**
	 * Prunes the stored list in place and returns it, without flushing. Returns null when items is
	 * null, unlike getItems, which creates an empty list.
	 */
	public ArrayList<CartItem> checkItems(){
		if(items != null){
			ArrayList<CartItem> removeObj = new ArrayList<CartItem>();
			for(CartItem cartItem : items){
				Book book = cartItem.coverToBook();
				if(book != null){
					String fpdId = UploadLogService.getFpdId(book.getPath(), book.getUuid());
					if(TextUtils.isEmpty(fpdId)){
						removeObj.add(cartItem);
					}
				}else{
					removeObj.add(cartItem);
				}
			}
			if(!removeObj.isEmpty()){
				items.removeAll(removeObj);
			}
			
			return items;
		}
		
		return null;
	}
	
	public int getItemsSize(){
		return items != null ? items.size() : 0;
	}
	
	public void setItems(ArrayList<CartItem> items) {
		this.items = items;
	}

}
