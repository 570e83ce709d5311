/*
 * Shows a modal loading dialog that, when closed through dismiss(listener), stays up at least one
 * second from show(), then swaps the spinner and wait text for a success view for 1.5 seconds
 * before closing and calling the listener. show() records the start time that dismiss(listener)
 * reads, and the dialog's own handler carries the delayed close.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltaza.crowdsourcing.R;

public class RouteLoadingDialog extends Dialog {
    /**
     * Minimum visible time in milliseconds, 1000; dismiss(listener) waits out whatever part of it
     * has not yet passed.
     */
    private final int LEAST_SHOW_TIME=(int)(1.0*1000);
    private final int DELAY_DISMISS=1;
    private Context mContext;
    private TextView mTextView;
    private TextView tv_success;
    private OnDismissListener mDismissListener;
    private ProgressBar progressBar;
    private long mStartTime;

    public RouteLoadingDialog(Context context) {
        super(context,R.style.selectorDialog);
        init(context);
    }

    public RouteLoadingDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    private void init(Context context){
        this.mContext=context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.route_loading_dialog,null);
        mTextView = view.findViewById(R.id.loading_text);
        tv_success=view.findViewById(R.id.tv_success);
        progressBar=view.findViewById(R.id.progressBar);
        mTextView.setText("请稍候...");
        setContentView(view);
        setCanceledOnTouchOutside(false);
    }
    @Override
    public void show(){
        // Resets to the loading state, so a dialog reused after a success close shows the spinner
        // again.
        progressBar.setVisibility(View.VISIBLE);
        tv_success.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        super.show();
        // Recorded after super.show(); if dismiss(listener) runs without a prior show(), this
        // stays 0 and the close is sent at once.
        mStartTime=System.currentTimeMillis();
    }
    public void dismiss(OnDismissListener listener){
        mDismissListener=listener;
        long endTime = System.currentTimeMillis();
        // Example: shown at 10000 ms and dismissed at 10300 ms gives a gap of 300, so the message
        // is delayed 700 ms.
        if(endTime-mStartTime<LEAST_SHOW_TIME){
            myHandler.sendEmptyMessageDelayed(DELAY_DISMISS, LEAST_SHOW_TIME-(endTime-mStartTime));
        }else{
            myHandler.sendEmptyMessage(DELAY_DISMISS);
        }
    }
    /**
     * Built without a looper argument, so messages run on the looper of the thread that constructs
     * the dialog.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == DELAY_DISMISS){
                // The context must be an Activity or this cast throws. If the activity is
                // finishing, the dialog is closed at once and the listener is not called.
                if(!((Activity)mContext).isFinishing()){
                    progressBar.setVisibility(View.GONE);
                    tv_success.setVisibility(View.VISIBLE);
                    mTextView.setVisibility(View.GONE);
                    // Keeps the success view for 1500 ms; the listener is called only after the
                    // window has closed.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RouteLoadingDialog.super.dismiss();
                            if(mDismissListener != null){
                                mDismissListener.onDismiss();
                            }
                        }
                    },1500);
                }else{
                    RouteLoadingDialog.super.dismiss();
                }
            }
        }
    };
    public interface OnDismissListener{
        void onDismiss();

    }
}
