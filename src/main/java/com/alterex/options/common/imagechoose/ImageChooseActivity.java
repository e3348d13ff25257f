/*
 * Lets the user pick photos from external storage in two steps: this screen lists image folders,
 * and tapping a folder opens ImageListActivity to pick images from it. initialized() loads the
 * folders through ImageLoadTask, whose listener either fills the grid adapter or shows an empty or
 * failed state in the loading layout. The remaining selection count comes from the launching
 * intent (default 9) and is passed on to the list screen. The paths that screen returns are
 * forwarded to this activity's caller before it finishes. Page start and end are reported to
 * analytics on resume and pause.
 */
package com.alterex.options.common.imagechoose;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.util.TaskUtil;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ImageChooseActivity extends ParentActivity implements
		AdapterView.OnItemClickListener {
	private LoadingLayout mLoadingLayout = null;
	private GridView mGroupImagesGv = null;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	private ImageGroupAdapter mGroupAdapter = null;
	private ImageLoadTask mLoadTask = null;

	// 最多剩余可选数目
	private int canselectednum = 9;

	public int getCanselectednum() {
		return canselectednum;
	}

	public void setCanselectednum(int canselectednum) {
		this.canselectednum = canselectednum;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_image_choose;
	}

	@Override
	protected void setupViews() {
		initView();
	}

	@Override
	protected void initialized() {
		// The limit read below is only used in onItemClick, which can fire only after the folders
		// are shown.
		loadImages();
		// 查看可选数目
		if (getIntent().hasExtra("extra_photo_num")) {
			canselectednum = getIntent().getIntExtra(
					"extra_photo_num",
					9);
		}
	}

	private void initView() {
		super.setTitle("选择照片");
		btn_right.setVisibility(View.GONE);
		mLoadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
		mGroupImagesGv = (GridView) findViewById(R.id.images_gv);
	}

	/**
	 * 载入图片
	 */
	private void loadImages() {

		mLoadingLayout.showLoading(true);
		// Without mounted storage the task is not started, and the no-sdcard message is shown
		// instead.
		if (!hasExternalStorage()) {
			mLoadingLayout.showEmpty(getString(R.string.donot_has_sdcard));
		} else {
			// A new task starts only if none exists or the previous one is no longer running, so
			// repeated calls never run two loads at once.
			if (mLoadTask == null
					|| mLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
				mLoadTask = new ImageLoadTask(this,
						new OnTaskResultListener() {
							@Override
							public void onResult(boolean success, String message,
									Object arg) {
								mLoadingLayout.showLoading(false);
								// The result must be a non-null ArrayList of ImageGroup; any other
								// payload, or a failed load, shows the failure message.
								if (success && arg != null && arg instanceof ArrayList) {
									@SuppressWarnings({  "unchecked" })
									ArrayList<ImageGroup> imageGroups = (ArrayList<ImageGroup>) arg;
									setImageAdapter(imageGroups);
								} else {
									mLoadingLayout.showFailed(getString(R.string.loaded_fail));
								}
							}
						});
				TaskUtil.execute(mLoadTask);
			}
		}
	}

	/**
	 * 设置图片适配器
	 */
	private void setImageAdapter(ArrayList<ImageGroup> imageGroups) {
		// An empty list shows the no-images message, yet the adapter is still attached below.
		if (imageGroups == null || imageGroups.size() == 0) {
			mLoadingLayout.showEmpty(getString(R.string.no_images));
		}
		mGroupAdapter = new ImageGroupAdapter(this, imageGroups,
				mGroupImagesGv);
		mGroupImagesGv.setAdapter(mGroupAdapter);
		mGroupImagesGv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageGroup imageGroup = mGroupAdapter.getItem(position);
		if (imageGroup != null) {
			ArrayList<String> childList = imageGroup.getImages();
			Intent mIntent = new Intent(this, ImageListActivity.class);
			mIntent.putExtra("extra_title",
					imageGroup.getDirName());
			// Forwards the remaining limit read in initialized() to the list screen.
			mIntent.putExtra("extra_photo_num",
					canselectednum);
			mIntent.putStringArrayListExtra("extra_images",
					childList);
			// Request code 1 is the one matched in onActivityResult.
			startActivityForResult(mIntent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// 选择了图片
			if (resultCode == RESULT_OK) {
				// Paths picked in the folder screen are passed unchanged to this activity's caller
				// under the same extra key; a cancelled pick leaves this screen open.
				ArrayList<String> mImages = data
						.getStringArrayListExtra("extra_images");
				Intent intent = new Intent();
				intent.putExtra("extra_images", mImages);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断是否有SD卡
	 * 
	 * @return true：有
	 */
	public static boolean hasExternalStorage() {
		// True only when the state is exactly MEDIA_MOUNTED, so read-only media counts as absent.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("照片选择页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("照片选择页面");
		MobclickAgent.onPause(this);
	}

}
