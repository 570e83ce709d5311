/*
 * Hosts a two-page tab screen: a ViewPager filled by MyAdapter with RecordFragment and
 * FileViewerFragment, bound to a PagerSlidingTabStrip that shows the page titles. On creation it
 * shows a confirmation dialog whose cancel button closes the activity, and it requests microphone
 * permission through XXPermissions, with this activity as the result callback. A plain denial asks
 * again at once, while a permanent one sends the user to the system permission settings. When the
 * user comes back, onRestart checks the grant again.
 */
package com.eltaza.crowdsourcing.soundRecord;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.eltaza.base.BaseDialog;
import com.eltaza.base.FragmentPagerAdapter;
import com.eltaza.crowdsourcing.R;
import com.eltaza.crowdsourcing.app.AppActivity;
import com.eltaza.crowdsourcing.other.Constants;
import com.eltaza.crowdsourcing.ui.dialog.MessageDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;

import java.util.List;

public class SoundRecordActivity extends AppActivity implements OnPermissionCallback {

    private static final String LOG_TAG = "SoundRecordActivity";

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;

    /**
     * Puts taskId into the launch intent as an extra under Constants.INTENT_TASK_ID.
     */
    public static void start(Context context, String taskId) {
        Intent intent = new Intent(context, SoundRecordActivity.class);
        intent.putExtra(Constants.INTENT_TASK_ID, taskId);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_record_main);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new MyAdapter(getSupportFragmentManager()));

        tabs = findViewById(R.id.tabs);
        // The adapter is set before this call because setViewPager reads the pager's adapter to
        // build one tab per page, labelled by MyAdapter.getPageTitle.
        tabs.setViewPager(pager);

        // The dialog and the permission request start together; the permission prompt does not
        // wait for the user to confirm the dialog.
        showConfirmXYDialog();
        requestPermission();
    }

    private void requestPermission() {
        XXPermissions.with(this)
                .permission(
                        Manifest.permission.RECORD_AUDIO)
                .request(this);
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        // never is true when the denial is permanent, so asking again would no longer show the
        // system prompt.
        if (never) {
            ToastUtils.show("授权失败，请手动授予麦克风权限");
            // 如果是被永久拒绝就跳转到应用权限系统设置页面
            XXPermissions.startPermissionActivity(this, permissions);
        } else {
            ToastUtils.show("请先授予麦克风权限");
            // Re-requesting right away means the prompt repeats until the user grants it or denies
            // it permanently.
            requestPermission();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // This covers a return from the settings page opened in onDenied; onGranted is given null,
        // and its body does nothing with its arguments.
        if (XXPermissions.isGranted(this, Manifest.permission.RECORD_AUDIO)) {
            onGranted(null, true);
        } else {
            requestPermission();
        }
    }

    private void showConfirmXYDialog() {
        // Confirm only dismisses the dialog; Cancel also finishes the activity, so only a
        // confirming user stays on the screen.
        new MessageDialog.Builder(this)
                .setTitle("提示")
                .setMessage("这里是特定用户作业的页面，如果您非特定用户，请不要作业。当前任务不会结算。")
                .setCancel("退出")
                .setConfirm("我是指定用户")
                .setListener(new MessageDialog.OnListener() {
                    @Override
                    public void onConfirm(BaseDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                        dialog.dismiss();
                        SoundRecordActivity.this.finish();
                    }
                })
                .show();
    }

    @Override
    protected void initActivity() {
        super.initActivity();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sound_record_main;
    }

    /**
     * getCount returns titles.length, which is 2, so the pager only asks getItem for positions 0
     * and 1, and the null default is never reached.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        private String titles[] = {"语音录制", "录制列表"};

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each fragment receives its own page index.
                    return RecordFragment.newInstance(position);
                case 1:
                    return FileViewerFragment.newInstance(position);
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
