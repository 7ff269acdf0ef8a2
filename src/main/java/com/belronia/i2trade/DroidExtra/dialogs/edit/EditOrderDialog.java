package com.belronia.i2trade.DroidExtra.dialogs.edit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.format.ValueFormatter;

/**
 * Changes an open order: shows the order (number, side, symbol, send date, status) and lets the
 * user change its volume, price, publish volume and trust type; OK hands the new values to the
 * listener.
 */
public class EditOrderDialog extends Dialog {

    public interface EditOrderListener {
        void onConfirm(long orderNo, String side, long volume, String symbol, long publishVolume, String trustType, String price);

        void onCancel();
    }

    private final EditOrderListener listener;
    private long orderNo;
    private String side = "";
    private String symbol = "";
    private long volume;
    private String price = "";
    private long publishVolume;
    private String trustType = "";
    private String sendDate = "";
    private String status = "";

    public EditOrderDialog(Context context, EditOrderListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setOrderData(long orderNo, String side, String symbol, long volume, String price, long publishVolume,
                             String trustType, String sendDate, String status) {
        this.orderNo = orderNo;
        this.side = side;
        this.symbol = symbol;
        this.volume = volume;
        this.price = price;
        this.publishVolume = publishVolume;
        this.trustType = trustType;
        this.sendDate = sendDate;
        this.status = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_order);
        Button okButton = findViewById(R.id.btnEditOrderOk);
        okButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(orderNo, side,
                        ValueFormatter.toLong(((EditText) findViewById(R.id.txtEditOrderVolume)).getText().toString()),
                        symbol,
                        ValueFormatter.toLong(((EditText) findViewById(R.id.txtEditOrderPublishVolume)).getText().toString()),
                        ((EditText) findViewById(R.id.txtEditOrderTrustType)).getText().toString().trim(),
                        ((EditText) findViewById(R.id.txtEditOrderPrice)).getText().toString().trim());
            }
            dismiss();
        });
        Button cancelButton = findViewById(R.id.btnEditOrderCancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TextView) findViewById(R.id.txtEditOrderInfo)).setText("#" + orderNo + "  " + side + "  " + symbol
                + "\n" + sendDate + "  " + status);
        ((EditText) findViewById(R.id.txtEditOrderVolume)).setText(String.valueOf(volume));
        ((EditText) findViewById(R.id.txtEditOrderPrice)).setText(price);
        ((EditText) findViewById(R.id.txtEditOrderPublishVolume)).setText(String.valueOf(publishVolume));
        ((EditText) findViewById(R.id.txtEditOrderTrustType)).setText(trustType);
    }
}
