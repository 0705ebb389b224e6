/*
 * Collects a return request for one order. After the view is created a loading panel shows while
 * GetOrderReturnFormTask fetches the form for orderId. A successful result is kept in
 * orderReturnForm and fills the pickup fields and product list, and it shows the bank section when
 * its needBank is 1. Tapping products toggles them in returnProducts, and tapping the bank field
 * opens a picker over the form's bank names. The return button validates the input, copies the
 * bank and reason text into the form and runs SetOrderReturnTask. On success it broadcasts
 * ACTION_REFRESH_ORDER_LIST locally and pops the back stack.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.AdapterReturnGoods;
import com.miviria.divestory.datas.OrderReturnForm;
import com.miviria.divestory.frgs.utils.GetOrderReturnFormTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.SetOrderReturnTask;

import java.util.ArrayList;

public class ReturnOrderFragment extends MWFragment {

    private static final String TAG = "ReturnOrderFragment";
    private LinearLayout layoutBack, layoutLoading;
    private EditText editTextName, editTextPhone, editTextAddress, editTextBankName, editTextReturnReason,
                    editTextBankBranch, editTextAccName, editTextAccNumber;
    private LinearLayout layoutBankInfo;
    private Button buttonReturn;
    private Context mContext;
    private RecyclerView recyclerView;

    private AdapterReturnGoods adapterReturnGoods;

    /**
     * Products the user has chosen to return. Toggling relies on Product equality through contains
     * and remove, and this same list is handed to SetOrderReturnTask.
     */
    private ArrayList<OrderReturnForm.Product> returnProducts = new ArrayList<>();

    /**
     * Set only by newInstance and read once, when the return form is requested.
     */
    private long orderId;
    /**
     * Stays null until the fetch succeeds. The bank picker does nothing while it is null, and
     * submission cannot pass validation without products, which only a loaded form supplies.
     */
    private OrderReturnForm orderReturnForm;

    public static ReturnOrderFragment newInstance(long orderId)
    {
        ReturnOrderFragment f = new ReturnOrderFragment();
        f.orderId = orderId;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity)getActivity()).removeFrag(this);
    }

    @Override
    public int msgId() {
        return 598084;
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_return_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        initViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void findViews(View view) {
        layoutBack = view.findViewById(R.id.fragReturnOrder_back);
        layoutLoading = view.findViewById(R.id.fragReturnOrder_loading);
        editTextName = view.findViewById(R.id.fragReturnOrder_userName);
        editTextPhone = view.findViewById(R.id.fragReturnOrder_userPhone);
        editTextAddress = view.findViewById(R.id.fragReturnOrder_userAddress);
        editTextBankName = view.findViewById(R.id.fragReturnOrder_bankName);
        editTextReturnReason = view.findViewById(R.id.fragReturnOrder_returnReason);
        editTextBankBranch = view.findViewById(R.id.fragReturnOrder_bankBranch);
        editTextAccName = view.findViewById(R.id.fragReturnOrder_accName);
        editTextAccNumber = view.findViewById(R.id.fragReturnOrder_accNunber);
        layoutBankInfo = view.findViewById(R.id.fragReturnOrder_bankInfo);
        buttonReturn = view.findViewById(R.id.fragReturnOrder_returnButton);
        recyclerView = view.findViewById(R.id.fragReturnOrder_returnGoods);
    }

    private void initViews() {
        // The loading panel stays up until the fetch callback hides it, whether the fetch
        // succeeded or not.
        layoutLoading.setVisibility(View.VISIBLE);
        layoutBack.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        buttonReturn.setOnClickListener(v -> checkReturnInfo());
        editTextBankName.setOnClickListener(v -> showBankList());
        recyclerView.setHasFixedSize(true);
        // The adapter starts empty and is filled only by refreshGoods once the form arrives.
        adapterReturnGoods = new AdapterReturnGoods(mContext, new ArrayList<>());
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapterReturnGoods);
        adapterReturnGoods.setAdapterListener(new AdapterReturnGoods.AdapterListener() {
            @Override
            public void onSelectProduct(OrderReturnForm.Product product, RadioButton radioButton) {

                // An item with returnable 0 only raises an alert, and its radio button is left
                // unchanged.
                if(product.returnable==0)
                {

                    showAlert(mContext.getString(R.string.item_none_return_tip));
                    return;
                }

                // The first tap adds the product and checks its button, and a second tap removes
                // it and unchecks it, so the list and the buttons stay in step.
                if(!returnProducts.contains(product))
                {
                    Log.e(TAG, "updateReturnProducts add");
                    returnProducts.add(product);
                    radioButton.setChecked(true);
                }
                else
                {
                    Log.e(TAG, "updateReturnProducts remove");
                    returnProducts.remove(product);
                    radioButton.setChecked(false);

                }
            }
        });
        getOrderReturnForm();
    }

    private void showBankList()
    {
        if(orderReturnForm!=null)
        {
            FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
            DialogFragmentTextPickers bankPickers= new DialogFragmentTextPickers();
            // The picker lists the form's bank names, so the pos1 it returns indexes the same
            // getBanks list that updateBankName reads.
            bankPickers.setupPickerSource(orderReturnForm.getBanks().toArray(new String[0]), null,0,0);

            bankPickers.setTextPickersListener(new DialogFragmentTextPickers.TextPickersListener()
            {
                @Override
                public void onConfirm(int pos1, int pos2) {
                    updateBankName(pos1);
                }
            });
            bankPickers.show(ft,TAG );
        }
    }

    private void updateBankName(int pos)
    {
        editTextBankName.setText(orderReturnForm.getBanks().get(pos));
    }

    private void checkReturnInfo()
    {

        // The button is hidden before validating so it cannot be tapped again mid-request, and
        // every failing path makes it visible again.
        buttonReturn.setVisibility(View.INVISIBLE);
        layoutLoading.setVisibility(View.VISIBLE);
        boolean pass=true;
        // At least one product must be chosen; an empty selection fails along with any blank
        // contact or reason field.
        if(returnProducts.size()==0)
            pass=false;

        if(TextUtils.isEmpty(editTextReturnReason.getText().toString())||
                TextUtils.isEmpty(editTextName.getText().toString())||
                TextUtils.isEmpty(editTextPhone.getText().toString())||
                TextUtils.isEmpty(editTextAddress.getText().toString()))
        {
            pass=false;
        }

        // Bank fields are required only when needBank is 1. Otherwise their text, possibly empty,
        // is still copied into the form below.
        if(orderReturnForm!=null && orderReturnForm.getNeedBank()==1)
        {
            Log.e(TAG, "check bank info");
            if(TextUtils.isEmpty(editTextBankName.getText().toString())||
                    TextUtils.isEmpty(editTextAccName.getText().toString()) ||
                    TextUtils.isEmpty(editTextAccNumber.getText().toString()) ||
                    TextUtils.isEmpty(editTextBankBranch.getText().toString()))
            {
                pass=false;
            }
        }

        if(!pass)
        {
            buttonReturn.setVisibility(View.VISIBLE);
            layoutLoading.setVisibility(View.GONE);
            showAlert(mContext.getString(R.string.item_please_complete_the_information));
        }
        else
        {
            // The typed values are written into the loaded form object itself, so the task sends
            // them together with the form's own data.
            orderReturnForm.setBank_account_name(editTextAccName.getText().toString());
            orderReturnForm.setBank_account_no(editTextAccNumber.getText().toString());
            orderReturnForm.setBank_name(editTextBankName.getText().toString());
            orderReturnForm.setBank_branch(editTextBankBranch.getText().toString());
            orderReturnForm.setDesc(editTextReturnReason.getText().toString());

            SetOrderReturnTask setOrderReturnTask = new SetOrderReturnTask(mContext, orderReturnForm, returnProducts);
            setOrderReturnTask.setTaskCallback(isSuccess -> {
                if(isSuccess)
                {
                    Log.e(TAG, "cancel order.");
                    // The order list is told to reload before this screen is popped, so it can
                    // show the new state when the user returns.
                    cancelOrderIntent();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else
                {
                    Log.e(TAG, "cancel failed.");
                    buttonReturn.setVisibility(View.VISIBLE);
                    layoutLoading.setVisibility(View.GONE);
                    // On failure the button and form come back, so the user can edit and retry.
                    showAlert("退貨失敗! 請聯絡客服人員");
                }
            });
            setOrderReturnTask.execute();
        }
    }

    // Asks the order list to reload
    private void cancelOrderIntent()
    {
        // LocalBroadcastManager delivers this only to receivers registered in this app's process
        // for that action string.
        Intent intent = new Intent();
        intent.setAction("ACTION_REFRESH_ORDER_LIST");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void showAlert(String content)
    {
        // The dialog's read listener does nothing, so closing it only dismisses the message.
        FragmentTransaction ft = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentMessage dialogFragmentMessage = new DialogFragmentMessage();
        dialogFragmentMessage.setDisplayContent(content);
        dialogFragmentMessage.setMessageReadListener(new DialogFragmentMessage.MessageReadListener() {
            @Override
            public void messageReadDone() {

            }
        });
        dialogFragmentMessage.show(ft, TAG);
    }

    private void getOrderReturnForm()
    {
        GetOrderReturnFormTask getOrderReturnFormTask = new GetOrderReturnFormTask(mContext, orderId);
        getOrderReturnFormTask.setTaskCallback((result, orderReturnFormResponse) -> {
            // On failure the form stays null and the product list stays empty, though the loading
            // panel is still hidden.
            if(result)
            {
                displayReturnForm(orderReturnFormResponse);
            }
            layoutLoading.setVisibility(View.GONE);
        });
        getOrderReturnFormTask.execute();
    }

    private void displayReturnForm(OrderReturnForm orderReturnForm)
    {
        this.orderReturnForm = orderReturnForm;
        // Pickup details prefill the contact fields, and the user may edit them before submitting.
        editTextName.setText(orderReturnForm.getPickup().pickup_name);
        editTextPhone.setText(orderReturnForm.getPickup().pickup_phone);
        editTextAddress.setText(orderReturnForm.getPickup().pickup_addr);
        refreshGoods(this.orderReturnForm.getProducts());
        // The bank section is hidden first and shown only when needBank is 1, so any other value
        // leaves it hidden.
        layoutBankInfo.setVisibility(View.GONE);
        if(this.orderReturnForm.getNeedBank()==1)
        {
            layoutBankInfo.setVisibility(View.VISIBLE);
        }

    }

    private void refreshGoods(ArrayList<OrderReturnForm.Product> products)
    {

        if(adapterReturnGoods != null) {
            adapterReturnGoods.add(products, true);
        }
    }
}
