/*
 * Base activity that runs a fixed setup from onCreate: content layout, status bar, then subclass
 * views and data. It also acts as click listener for views registered by id and as an HTTP
 * listener that toasts failures. It owns a main-thread Handler for delayed work, and any callbacks
 * still pending are dropped in onDestroy.
 */
package com.eltaza.crowdsourcing.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.eltaza.crowdsourcing.action.ToastAction;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.http.listener.OnHttpListener;

import java.io.Serializable;

/**
 * 界面基类：onCreate 调 initActivity()，依次设布局、状态栏，再 initView()、initData()
 */
public abstract class AppActivity extends AppCompatActivity
        implements ToastAction, OnHttpListener<Object>, View.OnClickListener {

    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    /**
     * initView follows setContentView so its findViewById calls find views, and initData follows
     * initView so the views exist when data is shown.
     */
    protected void initActivity() {
        setContentView(getLayoutId());
        createStatusBarConfig().init();
        initView();
        initData();
    }

    /** 状态栏配置，默认深色字体 */
    protected ImmersionBar createStatusBarConfig() {
        return ImmersionBar.with(this).statusBarDarkFont(true);
    }

    public Context getContext() {
        return this;
    }

    /** Intent 中的可序列化参数 */
    public Serializable getSerializable(String name) {
        return getIntent().getSerializableExtra(name);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public void hideKeyboard(View view) {
        // A null view is ignored. Otherwise the keyboard is hidden for the window the view is
        // attached to.
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /** 给这些 id 的 View 设置点击，回调 onClick */
    public void setOnClickListener(int... ids) {
        for (int id : ids) {
            // Each id must be in the current layout. Otherwise findViewById returns null and this
            // call throws a NullPointerException.
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {}

    /** 供 HttpCallback(activity) 使用：成功由回调自己处理，失败时提示 */
    @Override
    public void onSucceed(Object result) {}

    @Override
    public void onFail(Exception e) {
        toast(String.valueOf(e.getMessage()));
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable, so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
