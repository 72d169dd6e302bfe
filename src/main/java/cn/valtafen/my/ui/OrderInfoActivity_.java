/*
 * Extends OrderInfoActivity by filling its fields from the launching Intent and from the layout.
 * onCreate copies the backToMain, orderId and pay extras into fields before super.onCreate, then
 * sets the my_order_info layout. Each setContentView overload looks up every view field and then
 * calls _afterViews, so the views exist before that setup runs. setIntent reads the extras again,
 * and IntentBuilder_ builds an Intent for this class that carries the same extra keys.
 */
package cn.valtafen.my.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.valtafen.R;
import cn.valtafen.build.widget.OrderItemListView;

public final class OrderInfoActivity_
    extends OrderInfoActivity
{
    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    /**
     * Extras are copied before super.onCreate so the parent's creation code already sees them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_info);
    }

    /**
     * Runs after every setContentView call. A layout that lacks one of these ids leaves that field
     * null, and each later setContentView call runs _afterViews again.
     */
    private void afterSetContentView_() {
        this.easyBuyName = ((TextView) findViewById(R.id.easy_buy_name));
        this.preferential_row = ((TableRow) findViewById(R.id.preferential_row));
        this.order_info_pay_trade_no = ((TextView) findViewById(R.id.order_info_pay_trade_no));
        this.preferential_content = ((TextView) findViewById(R.id.preferential_content));
        this.free_shipping_content = ((TextView) findViewById(R.id.free_shipping_content));
        this.order_paytype_layout = ((TableLayout) findViewById(R.id.order_paytype_layout));
        this.serialNo = ((TextView) findViewById(R.id.serial_no));
        this.orderCopy = ((TextView) findViewById(R.id.order_copy));
        this.freeLabel = ((TextView) findViewById(R.id.free_label));
        this.status = ((TextView) findViewById(R.id.status));
        this.freeRow = ((TableRow) findViewById(R.id.free_row));
        this.preferential_label = ((TextView) findViewById(R.id.preferential_label));
        this.order_info_pay_type = ((TextView) findViewById(R.id.order_info_pay_type));
        this.orderTotalPrice = ((TextView) findViewById(R.id.order_total_price));
        this.easyBuyContent = ((TextView) findViewById(R.id.easy_buy_content));
        this.createTime = ((TextView) findViewById(R.id.create_time));
        this.orderPayPrice = ((TextView) findViewById(R.id.order_pay_price));
        this.bookList = ((OrderItemListView) findViewById(R.id.book_list));
        this.order_pay_price_total = ((TextView) findViewById(R.id.order_pay_price_total));
        this.orderPostFee = ((TextView) findViewById(R.id.order_post_fee));
        this.easyBuyMobile = ((TextView) findViewById(R.id.easy_buy_mobile));
        this.payType = ((RadioGroup) findViewById(R.id.pay_type));
        this.orderDeliveryLayout = ((TableLayout) findViewById(R.id.order_delivery_layout));
        this.deliveryDetail = ((TextView) findViewById(R.id.delivery_detail));
        this.free_shipping_row = ((TableRow) findViewById(R.id.free_shipping_row));
        this.pay_layout = ((LinearLayout) findViewById(R.id.pay_layout));
        this.deliveryNo = ((TextView) findViewById(R.id.delivery_no));
        this.freeContent = ((TextView) findViewById(R.id.free_content));
        this.deliveryCompany = ((TextView) findViewById(R.id.delivery_company));
        this.orderRepay = ((ImageView) findViewById(R.id.order_repay));
        this.free_shipping_label = ((TextView) findViewById(R.id.free_shipping_label));
        this.orderUserScore = ((TextView) findViewById(R.id.order_user_score));
        this.payInfo = ((TableLayout) findViewById(R.id.pay_info));
        this.scrollView = ((ScrollView) findViewById(R.id.scroll_view));
        _afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    /**
     * Shortcut for new IntentBuilder_(context), used as in
     * intent(ctx).orderId(id).pay(true).start().
     */
    public static OrderInfoActivity_.IntentBuilder_ intent(Context context) {
        return new OrderInfoActivity_.IntentBuilder_(context);
    }

    /**
     * Only keys present in the extras are assigned. A missing bundle or key leaves the field at
     * its current value, and a value of the wrong type is logged and skipped.
     */
    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("backToMain")) {
                try {
                    backToMain = ((Boolean) extras_.get("backToMain"));
                } catch (ClassCastException e) {
                    Log.e("OrderInfoActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("orderId")) {
                try {
                    orderId = cast_(extras_.get("orderId"));
                } catch (ClassCastException e) {
                    Log.e("OrderInfoActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("pay")) {
                try {
                    pay = ((Boolean) extras_.get("pay"));
                } catch (ClassCastException e) {
                    Log.e("OrderInfoActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    /**
     * Reads the extras again so the fields follow the new Intent; views are not looked up again
     * and _afterViews is not called.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @SuppressWarnings("unchecked")
    private<T >T cast_(Object object) {
        return ((T) object);
    }

    /**
     * Fluent builder: each setter stores an extra under the key injectExtras_ reads and returns
     * this for chaining.
     */
    public static class IntentBuilder_ {

        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, OrderInfoActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set earlier rather than adding to them.
         */
        public OrderInfoActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starts the activity with the context given to the constructor. When that context is not
         * an Activity, Android requires FLAG_ACTIVITY_NEW_TASK, which can be set through flags.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        public OrderInfoActivity_.IntentBuilder_ backToMain(boolean backToMain) {
            intent_.putExtra("backToMain", backToMain);
            return this;
        }

        /**
         * Stored as a String; injectExtras_ casts whatever it finds under this key to the type of
         * the orderId field.
         */
        public OrderInfoActivity_.IntentBuilder_ orderId(String orderId) {
            intent_.putExtra("orderId", orderId);
            return this;
        }

        public OrderInfoActivity_.IntentBuilder_ pay(boolean pay) {
            intent_.putExtra("pay", pay);
            return this;
        }

    }

}
