package com.alterex.util.view;

import android.widget.PopupWindow;

/**
 * 选择图片弹出框；UploadPicActivity只声明了这个字段，从不创建它
 */
public class PopupWindowSelectPic extends PopupWindow {
}
