/*
 * Wires the cart fragment's widgets and click handlers once its view exists, and defers order
 * handling onto a Handler. onCreateView keeps the superclass's view or inflates the cart layout
 * and stores it in contentView_. afterSetContentView_ then fills each widget field, attaches the
 * reload and post-fee listeners, and calls init() last. findViewById searches only contentView_,
 * so any lookup before onCreateView yields null. handleData reposts each call so the superclass
 * processes the ReadyOrder later on the handler's looper, and a RuntimeException from it is logged
 * rather than thrown to the caller.
 */
package cn.valtafen.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.valtafen.build.entity.ReadyOrder;
import cn.valtafen.build.widget.CartExpandableListView;

public final class CartFragment_
    extends CartFragment
{

    /**
     * Root view of this fragment; it stays null until onCreateView assigns it, and every lookup
     * below depends on it.
     */
    private View contentView_;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this fragment, so
     * posted work runs on that thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, so anything it set would already be in place during
        // the superclass's creation.
        init_();
        super.onCreate(savedInstanceState);
    }

    /**
     * Each lookup goes through the findViewById below, so this must run after contentView_ is set;
     * an id missing from the layout leaves its field null.
     */
    private void afterSetContentView_() {
        freeLabel = ((TextView) findViewById(cn.valtafen.R.id.free_label));
        preferential_row = ((TableRow) findViewById(cn.valtafen.R.id.preferential_row));
        payLayout = ((LinearLayout) findViewById(cn.valtafen.R.id.pay_layout));
        free_shipping_label = ((TextView) findViewById(cn.valtafen.R.id.free_shipping_label));
        orderUserScore = ((TextView) findViewById(cn.valtafen.R.id.order_user_score));
        payType = ((RadioGroup) findViewById(cn.valtafen.R.id.pay_type));
        cart_msg = ((TextView) findViewById(cn.valtafen.R.id.cart_msg));
        easyBuyMobile = ((TextView) findViewById(cn.valtafen.R.id.easy_buy_mobile));
        easyBuyContent = ((TextView) findViewById(cn.valtafen.R.id.easy_buy_content));
        easyBuyName = ((TextView) findViewById(cn.valtafen.R.id.easy_buy_name));
        orderSubmit = ((ImageView) findViewById(cn.valtafen.R.id.order_submit));
        freeRow = ((TableRow) findViewById(cn.valtafen.R.id.free_row));
        orderPayPrice = ((TextView) findViewById(cn.valtafen.R.id.order_pay_price));
        cartInfo = ((LinearLayout) findViewById(cn.valtafen.R.id.cart_info));
        preferential_content = ((TextView) findViewById(cn.valtafen.R.id.preferential_content));
        freeContent = ((TextView) findViewById(cn.valtafen.R.id.free_content));
        reload = ((Button) findViewById(cn.valtafen.R.id.reload));
        easyBuyInfo = ((LinearLayout) findViewById(cn.valtafen.R.id.easy_buy_info));
        free_shipping_row = ((TableRow) findViewById(cn.valtafen.R.id.free_shipping_row));
        cartNoItem = ((LinearLayout) findViewById(cn.valtafen.R.id.cart_no_item));
        order_pay_price_total = ((TextView) findViewById(cn.valtafen.R.id.order_pay_price_total));
        bookList = ((CartExpandableListView) findViewById(cn.valtafen.R.id.book_list));
        orderPostFee = ((TextView) findViewById(cn.valtafen.R.id.order_post_fee));
        easy_buy_layout = ((RelativeLayout) findViewById(cn.valtafen.R.id.easy_buy_layout));
        free_shipping_content = ((TextView) findViewById(cn.valtafen.R.id.free_shipping_content));
        preferential_label = ((TextView) findViewById(cn.valtafen.R.id.preferential_label));
        orderTotalPrice = ((TextView) findViewById(cn.valtafen.R.id.order_total_price));
        addEasyBuy = ((ImageView) findViewById(cn.valtafen.R.id.add_easy_buy));
        {
            // The listener is attached only when the view exists, so a layout without this id
            // skips it instead of failing; a click calls reload().
            View view = findViewById(cn.valtafen.R.id.reload);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        reload();
                    }

                }
                );
            }
        }
        {
            // Tapping the post-fee text runs orderPostFee(), under the same null check as the
            // reload button.
            View view = findViewById(cn.valtafen.R.id.order_post_fee);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        orderPostFee();
                    }

                }
                );
            }
        }
        // init() runs after every field and listener above is bound, so it sees a fully wired
        // view.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A null view from the superclass means it supplied none, so the cart layout is inflated
        // with attachToRoot false and the caller attaches it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(cn.valtafen.R.layout.tz_tab_fragment_cart, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        // Returns null instead of throwing while no content view exists.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    private void init_() {
    }

    @Override
    public void handleData(final ReadyOrder readyOrder) {
        // post returns at once; the superclass sees the order only when the looper runs this
        // Runnable, not during this call.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    CartFragment_.super.handleData(readyOrder);
                } catch (RuntimeException e) {
                    Log.e("CartFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
