package com.alterex.options.common.imagechoose;

/**
 * 加载图片任务完成
 */
public interface OnTaskResultListener {


    /**
     * 获取执行结果
     *
     * @param success 成功或者失败
     * @param message 成功或者失败的信息
     * @param arg     result
     */
    void onResult(boolean success, String message, Object arg);
}
