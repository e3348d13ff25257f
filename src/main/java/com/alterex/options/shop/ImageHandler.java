package com.alterex.options.shop;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs a ShopMainFragment carousel by posting delayed messages through the fragment's handler. An
 * update message advances the pager one page and schedules the next update every 3000 ms; the
 * keep-silent message pauses simply by not rescheduling. The break-silent message restarts the
 * cycle after one delay, and the page-changed message resyncs the page counter.
 */
public class ImageHandler extends Handler {

    protected static final int MSG_UPDATE_IMAGE = 1;
    protected static final int MSG_KEEP_SILENT = 2;
    protected static final int MSG_BREAK_SILENT = 3;
    protected static final int MSG_PAGE_CHANGED = 4;

    // 轮播间隔时间
    protected static final long MSG_DELAY = 3000;

    // 使用弱引用避免Handler泄露.这里的泛型参数可以不是Activity，也可以是Fragment等
    private WeakReference<ShopMainFragment> weakReference;
    /**
     * Counts up without wrapping; each update sets the pager to this value plus one, for example 0
     * then 1 then 2.
     */
    private int currentItem = 0;

    protected ImageHandler(WeakReference<ShopMainFragment> wk) {
        weakReference = wk;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        ShopMainFragment fragment = weakReference.get();
        if (fragment == null) {
            // Activity已经回收，无需再处理UI了
            return;
        }
        // 检查消息队列并移除未发送的消息，这主要是避免在复杂环境下消息出现重复等问题。
        if (fragment.handler.hasMessages(MSG_UPDATE_IMAGE)) {
            fragment.handler.removeMessages(MSG_UPDATE_IMAGE);
        }
        switch (msg.what) {
            case MSG_UPDATE_IMAGE:
                currentItem++;
                fragment.mViewPager.setCurrentItem(currentItem);
                // 准备下次进行切换
                fragment.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_KEEP_SILENT:
                // 只要不发送消息就暂停了
                break;
            case MSG_BREAK_SILENT:
                fragment.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_PAGE_CHANGED:
                // 记录当前的页号，避免播放的时候页面显示不正确。
                currentItem = msg.arg1;
                break;
            default:
                break;
        }
    }

}
