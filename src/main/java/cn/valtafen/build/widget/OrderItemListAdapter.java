/*
 * Feeds a list view with order rows: setOrderItems stores and reverses the list, and getView
 * inflates or reuses a row, keeping its child views in a holder stored as the view's tag. Each row
 * then gets its title with page count and unit, its type name, its cover bitmap, its copy count
 * and its prices. Prices are held in hundredths and shown divided by 100. When an item has a
 * discount, the original price is struck through, a second row shows the reduced price and the
 * total uses it. setImageCallback must run before any row with a cover path is bound, since
 * getView uses the loader it creates.
 */
package cn.valtafen.build.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.entity.OrderItem;
import cn.valtafen.build.entity.Subject;
import cn.valtafen.build.entity.Templates;
import cn.valtafen.image.AsyncImage4OrderCover;
import cn.valtafen.image.AsyncImageFromHttpLoader;
import cn.valtafen.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class OrderItemListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;

    /**
     * Null until setOrderItems runs; getCount reports zero rows while it is null.
     */
    private ArrayList<OrderItem> items = null;
    
    private AsyncImage4OrderCover imageLoader;
    
	public OrderItemListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
	}
    
    /**
     * Reverses the given list in place rather than a copy, so the caller's list is reordered too
     * and its last element shows first.
     */
    public void setOrderItems(ArrayList<OrderItem> items) {
        this.items = items;
        Collections.reverse(this.items);
        notifyDataSetChanged();
    }

    /**
     * Each call replaces the loader; getView calls it for every item that has a cover path.
     */
    public void setImageCallback(AsyncImageFromHttpLoader.ImageCallback imageCallback) {
        imageLoader = new AsyncImage4OrderCover(imageCallback);        
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder = null;

        // With no view to reuse, a row is inflated and its children are looked up once and cached
        // in the holder, which later calls read back from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_orderitem, null);
            viewHolder = new GroupViewHolder();
            viewHolder.coverLayout = (LinearLayout) convertView
                    .findViewById(R.id.cover_layout);
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
            viewHolder.type_name = (TextView) convertView
                    .findViewById(R.id.type_name);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.single_price_label = (TextView) convertView
                    .findViewById(R.id.single_price_label);
            viewHolder.single_price = (TextView) convertView
                    .findViewById(R.id.single_price);
            viewHolder.single_discount_price = (TextView) convertView
                    .findViewById(R.id.single_discount_price);
            viewHolder.single_count = (TextView) convertView
                    .findViewById(R.id.single_count);
            viewHolder.single_total = (TextView) convertView
                    .findViewById(R.id.single_total);

            viewHolder.discountPriceRow = (TableRow) convertView.findViewById(R.id.discount_price_row);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        // Relies on setOrderItems having run; getCount keeps positions within the list.
        OrderItem item = (OrderItem) getItem(position);
        if(item!=null){
            // Hidden first because a reused row may still show the discount row of an earlier
            // item.
            viewHolder.discountPriceRow.setVisibility(View.GONE);

            Subject subject = item.getSubject();
            // The subject key must be an integer string, or parseInt throws NumberFormatException.
            int type = Integer.parseInt(subject.getKeyId());
            String name = subject.getName();

            String unit = "";
            if(Templates.isAlbum(type)||Templates.isCalendar(type)){
                unit = "页";
            }else{
                unit= "张";
            }

            String bookName = TextUtils.isEmpty(item.getName())?name:item.getName();


            // The shown page total adds the subject's correct count to the item's page count, e.g.
            // 20 pages plus 2 gives "[22页]" for an album.
            viewHolder.name.setText(String.format("%s [%d%s]",
                    bookName, item.getPageCount()+subject.getCorrectCount(), unit));

            viewHolder.type_name.setText(AppUtils.getName(type));


            String path = item.getCover();
            // Cleared first so a reused image view does not keep the previous row's cover, and its
            // tag then records the path this row now shows.
            viewHolder.cover.setImageBitmap(null);
            viewHolder.cover.setTag(null);
            if(path!=null){
                viewHolder.cover.setImageBitmap(null);
                viewHolder.cover.setTag(path);
                // The bitmap is set here only when the loader returns one at once; a null result
                // leaves the image empty.
                Bitmap bm = imageLoader.loadDrawable(path, type);
                if (bm != null) {
                    viewHolder.cover.setImageBitmap(bm);
                }
            }else{
                viewHolder.cover.setImageResource(R.drawable.uploading);
            }

            String singleTotal , discount ;

            if(Templates.isAlbum(type)||Templates.isCalendar(type)){
                singleTotal = "%s本";
            }else{
                singleTotal = "%s套";
            }

            viewHolder.single_count.setText(String.format(singleTotal,
                    item.getCount()));

            //原价
            float price = subject.getSingleFee(item.getPageCount());
            //优惠
            int d = item.getDiscount();

            // The "(" flag shows negative values in parentheses, and the text is built from the
            // undiscounted price before any discount is applied.
            SpannableString ss = new SpannableString(String.format("%(.2f元", price / 100f));
            if(d>0){
                // d is read as a percentage of the original, e.g. price 2000 with d 85 becomes
                // 1700 and shows "17.00元(8.5折)".
                price = Math.round(d/100f * price);//折算成多少钱
                ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                discount = "%(.2f元(%(.1f折)";

                viewHolder.single_price_label.setText("原价：");
                viewHolder.discountPriceRow.setVisibility(View.VISIBLE);
                viewHolder.single_discount_price.setText(String.format(discount, price / 100f, d / 10f));
            }else{
                viewHolder.single_price_label.setText("价格：");
            }

            viewHolder.single_price.setText(ss);
            // The total uses the price after any discount, e.g. 3 copies at 1700 give "51.00元".
            viewHolder.single_total.setText(String.format("%(.2f元", item.getCount() * price / 100f));
        }
        return convertView;
    }

	private class GroupViewHolder {
        LinearLayout coverLayout;
        ImageView cover;
        TextView type_name;

        TextView name;

        TextView single_price_label;
        TextView single_price;


        TextView single_discount_price;

        TextView single_count;
        TextView single_total;
        TableRow discountPriceRow;
    }

	/**
	 * Empties the list in place, which is also the caller's list, and nulls the loader and
	 * inflater, so getView must not run after this.
	 */
	public void clear() {
        if(items != null){            
            items.clear();
        }
        notifyDataSetChanged();
        if(imageLoader!=null) {
            imageLoader.clear();
        }
        imageLoader = null;
        layoutInflater = null;
    }

}
