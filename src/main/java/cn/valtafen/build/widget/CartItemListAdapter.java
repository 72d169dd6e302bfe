/*
 * Adapts the app cart to an expandable list. Each cart item is a group row showing its name,
 * cover, count and prices, and has exactly one child row with delete and update buttons.
 * flushCartItems copies the cart's items into a reversed local list that every getter reads.
 * setReadyOrder stores the pricing data and refreshes. Prices are only filled in once a ReadyOrder
 * with subjects is present.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.valtafen.App;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.build.entity.Cart;
import cn.valtafen.build.entity.CartItem;
import cn.valtafen.build.entity.ReadyOrder;
import cn.valtafen.build.entity.Subject;
import cn.valtafen.build.entity.Subjects;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.AsyncImageLoader;
import cn.valtafen.ui.adapter.BasicExpandableListAdapter;
import cn.valtafen.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class CartItemListAdapter extends BasicExpandableListAdapter {
	/**
	 * Caches the views of an inflated group row, so recycled rows skip findViewById.
	 */
	class GroupViewHolder {
		public LinearLayout coverLayout;
		public TextView name;
		public TextView type_name;
		public TextView single_price_label;
		public TextView single_price;
		public TextView single_discount_price;
		public TextView single_count;
		public TextView single_total;
		public ImageView cover;
		public TableRow discountPriceRow;
	}

	private LayoutInflater layoutInflater;
	private ArrayList<CartItem> cartItems = null;
	private View.OnClickListener buttonClickListener;
	private ReadyOrder readyOrder;
	public CartItemListAdapter(Context context) {
		super(context);
		layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Rebuilds the local list as a reversed copy of the cart's items. Copying keeps the reversal
	 * from reordering the cart itself. If there is no cart, the previous list is kept.
	 */
	public void flushCartItems() {
		Cart cart = App.getInstance().getCart();
		if (cart != null) {
		    ArrayList<CartItem> arrayList = cart.getItems();
		    cartItems = new ArrayList<CartItem>(arrayList);
		    Collections.reverse(cartItems);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getGroupCount() {
		return cartItems != null ? cartItems.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return cartItems != null ? cartItems.get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, which shift on every refresh, so hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_cart, null);
			viewHolder = new GroupViewHolder();
			viewHolder.coverLayout = (LinearLayout)convertView.findViewById(R.id.cover_layout);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.single_price_label = (TextView) convertView.findViewById(R.id.single_price_label);
			viewHolder.single_price = (TextView) convertView.findViewById(R.id.single_price);
			viewHolder.single_discount_price = (TextView) convertView.findViewById(R.id.single_discount_price);
			viewHolder.single_count = (TextView) convertView.findViewById(R.id.single_count);
			viewHolder.single_total = (TextView) convertView.findViewById(R.id.single_total);
			viewHolder.discountPriceRow = (TableRow) convertView.findViewById(R.id.discount_price_row);
			viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
			viewHolder.type_name = (TextView) convertView
					.findViewById(R.id.type_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		CartItem cartItem = (CartItem) getGroup(groupPosition);
		if (cartItem != null) {
			// Recycled rows may have shown the discount row for another item, so it is hidden
			// before each bind.
			viewHolder.discountPriceRow.setVisibility(View.GONE);
			Book book = cartItem.coverToBook();
			if (book != null) {
				int type = book.getType();
				// Albums and calendars count pages and are sold per volume ("本"). Other types
				// count sheets and are sold per set ("套").
				String unit = Templates.isAlbum(type) || Templates.isCalendar(type) ? "页" : "张";
				if (Templates.isAlbum(type) || Templates.isCalendar(type)) {
					viewHolder.single_count.setText(String.format("%s本", cartItem.getCount()));
				} else {
					viewHolder.single_count.setText(String.format("%s套", cartItem.getCount()));
				}
				if (Templates.isCalendar(type)) {
					viewHolder.name.setText(book.getBookName());
				} else {
					viewHolder.name.setText(String.format("%s [%d%s]", 
							book.getBookName(), book.getPagersSize(), unit));
				}
				viewHolder.type_name.setText(AppUtils.getName(type));
				
				String path = book.getThumbnail();
				// The old bitmap and tag are cleared first, so a recycled row does not keep the
				// previous item's cover when this item has no thumbnail.
				viewHolder.cover.setImageBitmap(null);
				viewHolder.cover.setTag(null);
				if (path != null) {
					viewHolder.cover.setTag(path);
					loadBitmap(path, viewHolder.cover);
				}
				// Price fields stay blank unless a ReadyOrder with subjects is available.
				viewHolder.single_price.setText("");
				viewHolder.single_total.setText("");
				if (readyOrder != null) {
					Subjects subjects = readyOrder.getSubjects();
					if (subjects != null) {
						if(subjects.getSubjects()!=null){
							ArrayList<Subject> mSubjects = subjects.getSubjects();
							String bookid = book.keyId();
							int pagesize = book.size();
							// Amounts are in hundredths of a yuan. The "%(" flag puts negatives in
							// parentheses, so 12345 formats as "123.45元".
							int price = AppUtils.calculateSubject(mSubjects, bookid, pagesize);
							int discount = AppUtils.calculateSubjectDiscount(readyOrder.getSubjectDiscounts(), bookid);
							// The string is built from the undiscounted price, so it serves as the
							// struck-through original when a discount applies.
							SpannableString content = new SpannableString(String.format("%(.2f元", price / 100.0f));
							// Only 1 to 99 counts as a discount. For example, 85 turns 12345 into
							// round(10493.25) = 10493, shown as "104.93元(8.5折)".
							if (discount > 0 && discount < 100) {
								price = Math.round(price * (discount / 100.0f));
								content.setSpan(new StrikethroughSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								viewHolder.single_price_label.setText("原价：");
								viewHolder.discountPriceRow.setVisibility(View.VISIBLE);
								viewHolder.single_discount_price.setText(String.format("%(.2f元(%(.1f折)", price / 100.0f, discount / 10.0f));
							} else {
								viewHolder.single_price_label.setText("价格：");
							}
					
							viewHolder.single_price.setText(content);
							// The total uses the possibly discounted unit price. For example,
							// 10493 with count 2 gives "209.86元".
							viewHolder.single_total.setText(String.format("%(.2f元", (price * cartItem.getCount()) / 100.0f));
						}
					}	
				}
			}
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_cart_child, null);
		}
		// Both buttons carry the item's book path as a tag, so the single shared listener can tell
		// which item was clicked.
		Button del = (Button) convertView.findViewById(R.id.del);
		Button update = (Button) convertView.findViewById(R.id.update);
		CartItem cartItem = (CartItem) getGroup(groupPosition);
		if (cartItem != null) {
			String bookPath = cartItem.getBookPath();
			del.setTag(bookPath);
			update.setTag(bookPath);
			del.setOnClickListener(buttonClickListener);
			update.setOnClickListener(buttonClickListener);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public void setImageCallback(AsyncImageLoader.ImageCallback imageCallback) {
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		buttonClickListener = listener;
	}

	/**
	 * Setting the order re-reads the cart and redraws every row with the new prices.
	 */
	public void setReadyOrder(ReadyOrder mreadyOrder){
		readyOrder=null;
		this.readyOrder = mreadyOrder;
		flushCartItems();
	}
	
	/**
	 * The inflater is dropped after the list is cleared. getGroupView and getChildView need it
	 * whenever no recycled view is passed, so this must be the adapter's last use.
	 */
	public void release() {
		if (cartItems != null) {
			cartItems.clear();
		}
		notifyDataSetChanged();
		layoutInflater = null;
	}
}
