/*
 * Builds a modal message dialog with no window title, a title view, a body text and one button
 * that closes it by default. Setters change text, size, color and window dimensions after
 * construction, and the two button setters return the dialog so calls can be chained.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltaza.crowdsourcing.R;

public class SysMonitorDialog extends Dialog {

    //自定义弹出框确定按钮
    TextView btnConfirm ;
    TextView title;
    TextView text;

    /**
     * SysMonitorDialog构造方法
     */
    public SysMonitorDialog(Context context) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.sys_monitor_dialog, null);
        // Android requires the no-title feature to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        title = view.findViewById(R.id.title);
        text  = view.findViewById(R.id.text);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        // Default action; setBtnClickListener replaces it, after which a tap closes the dialog
        // only if the new listener calls dismiss().
        btnConfirm.setOnClickListener(btnOnClick);
    }

    /**
     * 确认按钮点击事件，关闭弹出框
     */
    private View.OnClickListener btnOnClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * 设置自定义弹出框文本内容，并隐藏标题
     */
    public void setText(String text) {
        // The two-argument setText does not make the title visible again, so after this call it
        // stays hidden.
        title.setVisibility(View.GONE);
        this.text.setText(text);
    }

    public void setText(String title,String text){
        this.title.setText(title);
        this.text.setText(text);
    }

    public void setTileBoldText(boolean showText){
        // Fake bold thickens the regular glyphs through the paint, so no bold typeface is needed.
        this.title.getPaint().setFakeBoldText(showText);
    }

    public void setTileTextSize(int size){
        // Taken in scaled pixels, the TextView default unit.
        title.setTextSize(size);
    }

    public void setDetailTextSize(int size){
        text.setTextSize(size);
    }

    public void setTileTextColor(int color){
        title.setTextColor(color);
    }

    public void setDetailTextColor(int color){
        text.setTextColor(color);
    }

    //设置按钮string
    public SysMonitorDialog setBtnString(String name) {
        btnConfirm.setText(name);
        return SysMonitorDialog.this;
    }

    //重写点击事件
    public SysMonitorDialog setBtnClickListener(View.OnClickListener onClick) {
        btnConfirm.setOnClickListener(onClick);
        return SysMonitorDialog.this;
    }

    public void setDialogWindowAttr(int width,int height){
        Window window=getWindow();
        WindowManager.LayoutParams lp=window.getAttributes();
        // Values are pixels or layout constants such as MATCH_PARENT.
        lp.width=width;
        lp.height=height;
        window.setAttributes(lp);
    }
}
