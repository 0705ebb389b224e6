/*
 * Sends cart, feedback and order-return requests as URL-encoded forms through runAccountCommand,
 * which puts auth, token and uid first and returns FAIL without a call when the stored account is
 * incomplete.
 */
package com.miviria.divestory.connects.mwapiv1;

import android.text.TextUtils;

import com.miviria.divestory.datas.OrderReturnForm;
import com.miviria.divestory.utils.prefs.MwPref;


import java.util.ArrayList;
import java.util.List;

/**
 * Store and customer-service requests. Every request starts with auth, token and uid; a method
 * returns FAIL without any network call when the stored account is incomplete.
 */
public class MwMall extends MwBase {

    public MwMall(MwPref pref) {
        super(pref);
    }

    public MwBase.RetVal getCartItems() {
        return runAccountCommand("getCartItems.php");
    }

    public MwBase.RetVal getCartItemsCount() {
        return runAccountCommand("getCartItemsCount.php");
    }

    public MwBase.RetVal getFeedbackReports(int start, int limit) {
        // start and limit are sent as decimal text, for example start 20 and limit 10 become "20"
        // and "10".
        return runAccountCommand("getFeedbackReports.php", "start", String.valueOf(start), "limit", String.valueOf(limit));
    }

    public MwBase.RetVal getOrderReturnForm(long orderId) {
        return runAccountCommand("getOrderReturnForm.php", "order_id", String.valueOf(orderId));
    }

    public MwBase.RetVal setOrderReturn(OrderReturnForm form, ArrayList<OrderReturnForm.Product> products) {
        // Product ids are joined with commas, so products 5 and 9 give "5,9"; an empty list gives
        // an empty string.
        List<String> productIds = new ArrayList<>();
        for (OrderReturnForm.Product product : products)
            productIds.add(String.valueOf(product.product_id));
        // runAccountCommand takes the fields two at a time, so the order here must stay name then
        // value for each of the seven pairs.
        return runAccountCommand("setOrderReturn.php",
                "order_id", String.valueOf(form.getOrderId()),
                "product_ids", TextUtils.join(",", productIds),
                "bank_account_name", form.getBank_account_name(),
                "bank_account_no", form.getBank_account_no(),
                "bank_name", form.getBank_name(),
                "bank_branch", form.getBank_branch(),
                "desc", form.getDesc());
    }
}
