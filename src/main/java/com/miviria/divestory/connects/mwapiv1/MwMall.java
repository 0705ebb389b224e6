package com.miviria.divestory.connects.mwapiv1;

import android.text.TextUtils;

import com.miviria.divestory.datas.OrderReturnForm;
import com.miviria.divestory.utils.prefs.MwPref;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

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

    private MwBase.RetVal run(String php, String... fields) {
        if (_mw_pref.getSignature() == null || _mw_pref.getUid() == null || _mw_pref.getPassword() == null)
            return new MwBase.RetVal();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth", getAuth()));
        nameValuePairs.add(new BasicNameValuePair("token", getToken(_mw_pref.getSignature(), _mw_pref.getPassword())));
        nameValuePairs.add(new BasicNameValuePair("uid", _mw_pref.getUid()));
        for (int i = 0; i + 1 < fields.length; i += 2)
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        return runCommand(php, nameValuePairs);
    }

    public MwBase.RetVal getCartItems() {
        return run("getCartItems.php");
    }

    public MwBase.RetVal getCartItemsCount() {
        return run("getCartItemsCount.php");
    }

    public MwBase.RetVal getFeedbackReports(int start, int limit) {
        return run("getFeedbackReports.php", "start", String.valueOf(start), "limit", String.valueOf(limit));
    }

    public MwBase.RetVal getOrderReturnForm(long orderId) {
        return run("getOrderReturnForm.php", "order_id", String.valueOf(orderId));
    }

    public MwBase.RetVal setOrderReturn(OrderReturnForm form, ArrayList<OrderReturnForm.Product> products) {
        List<String> productIds = new ArrayList<>();
        for (OrderReturnForm.Product product : products)
            productIds.add(String.valueOf(product.product_id));
        return run("setOrderReturn.php",
                "order_id", String.valueOf(form.getOrderId()),
                "product_ids", TextUtils.join(",", productIds),
                "bank_account_name", form.getBank_account_name(),
                "bank_account_no", form.getBank_account_no(),
                "bank_name", form.getBank_name(),
                "bank_branch", form.getBank_branch(),
                "desc", form.getDesc());
    }
}
