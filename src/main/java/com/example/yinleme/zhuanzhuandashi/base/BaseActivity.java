/*
 * Shared base for screens. onCreate stores the App, the SPUtils store and a presenter from
 * createPresenter, then builds one horizontal progress dialog with a maximum of 100 that the back
 * button cannot close. Subclasses show, update and dismiss that dialog, and they must call
 * super.onCreate before any of these helpers, because dlg is null until then.
 */
package com.example.yinleme.zhuanzhuandashi.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.blankj.utilcode.util.SPUtils;
import com.example.yinleme.zhuanzhuandashi.App;

public abstract class BaseActivity<P extends BasePresent> extends Activity {
    public App mApp;
    public SPUtils spUtils;
    public P mPresent;
    // 加载框
    public ProgressDialog dlg;

    /**
     * Called once in onCreate; the result is kept in mPresent.
     */
    protected abstract P createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (App) getApplication();
        spUtils = SPUtils.getInstance();
        mPresent = createPresenter();
        dlg = new ProgressDialog(this);
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setMax(100);
        dlg.setMessage("加载中…");
        dlg.setCancelable(false);
    }

    public void showDialog() {
        // Skips an activity that is finishing, and skips a dialog already showing so that repeated
        // calls do not reset its progress.
        if (!isFinishing() && !dlg.isShowing()) {
            dlg.setProgress(0);
            dlg.show();
        }
    }

    public void dismissDialog() {
        if (dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    public void setDialogProgressBar(int percent) {
        dlg.setProgress(percent);
    }

    public void setDialogProgressText(String text) {
        dlg.setMessage(text);
    }

    /**
     * 非会员的免费次数用完了
     */
    public void showVipHintDialog1() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("免费次数已用完，开通会员后可继续保存")
                .setPositiveButton("知道了", null)
                .show();
    }

    public int dpTopx(int dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, so 28.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super so it is not left open over a destroyed activity.
        dismissDialog();
        super.onDestroy();
    }
}
